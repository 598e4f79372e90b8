/*
 * Manages the popovers and dialogs shown over MainActivity and builds the content layout for a
 * numeric screen id. Each kind of dialog is tracked in its own field, so at most one reference per
 * kind is held; the show methods usually dismiss the tracked one before creating a replacement,
 * and closeAllDialogsAndPopover dismisses every kind. Dialogs go through showDialog, which drops
 * them once the activity is destroyed and, while it is paused, parks one in a backup field that
 * onResumeActivity shows later. Popovers are built, given a cleanup dismiss listener by
 * setupPopover, styled by applyPopoverTheme, and then optionally shown by the display methods. The
 * static pair getBaseContentGroupLayout and isSupportChangeScreenId accept exactly the same set of
 * screen ids.
 */
package jp.ralvovik.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import popover.GridPopover;
import popover.Popover;

import com.welsavex.lib.picker.NumericPickerDialog;
import com.welsavex.lib.picker.PickerCallback;
import com.welsavex.lib.picker.PickerDialog;
import com.welsavex.lib.view.ScreenUtils;
import com.welsavex.lib.view.ViewRecycler;
import com.welsavex.lib.views.ProgressDialog;

import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.account_transfer.AccountTransferLayout;
import jp.ralvovik.v2.ui.analysis_mo.AnalysisMoContentLayout;
import jp.ralvovik.v2.ui.application_init_setting.ApplicationInitSettingContentLayout;
import jp.ralvovik.v2.ui.auto_settlement.AutoSettlementContentLayout;
import jp.ralvovik.v2.ui.bank_account.BankAccountContentLayout;
import jp.ralvovik.v2.ui.cfd_new_account.CfdNewAccountContentLayout;
import jp.ralvovik.v2.ui.change_password.ChangePasswordContentLayout;
import jp.ralvovik.v2.ui.common.UIUtils;
import jp.ralvovik.v2.ui.currency_pair_order_setting.CurrencyPairOrderContentLayout;
import jp.ralvovik.v2.ui.currency_pair_setting.CurrencyPairContentLayout;
import jp.ralvovik.v2.ui.dealing_history.DealingHistoryContentLayout;
import jp.ralvovik.v2.ui.design_setting.DesignSettingContentLayout;
import jp.ralvovik.v2.ui.dialogs.ConfirmDialog;
import jp.ralvovik.v2.ui.dialogs.ErrorDialog;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;
import jp.ralvovik.v2.ui.download_report.DownloadReportMenuLayout;
import jp.ralvovik.v2.ui.economic_calendar.EconomicCalendar;
import jp.ralvovik.v2.ui.fx_keisan_tool.FXKeisanToolContentLayout;
import jp.ralvovik.v2.ui.home_page.HomePageContentLayout;
import jp.ralvovik.v2.ui.license.LicenseContentLayout;
import jp.ralvovik.v2.ui.mail_delivery_setting.MailDeliverySettingContentLayout;
import jp.ralvovik.v2.ui.manual.ManualContentLayout;
import jp.ralvovik.v2.ui.margin_status.MarginStatusContentLayout;
import jp.ralvovik.v2.ui.market_navi.MarketNaviContentLayout;
import jp.ralvovik.v2.ui.minimun_required_margin.MinimumRequiredMarginContentLayout;
import jp.ralvovik.v2.ui.my_number.MyNumberContentLayout;
import jp.ralvovik.v2.ui.newchart.ChartContentLayout;
import jp.ralvovik.v2.ui.news.NewsListContentLayout;
import jp.ralvovik.v2.ui.notification.NotificationContentLayout;
import jp.ralvovik.v2.ui.order.all_close.AllCloseOrderLayout;
import jp.ralvovik.v2.ui.order.open.OpenOrderLayout;
import jp.ralvovik.v2.ui.order.quick.QuickOrderLayout;
import jp.ralvovik.v2.ui.order_history.OrderHistoryContentLayout;
import jp.ralvovik.v2.ui.order_init_value_setting.OrderInitValueSettingContentLayout;
import jp.ralvovik.v2.ui.order_list.OrderListContentLayout;
import jp.ralvovik.v2.ui.position_list.PositionListContentLayout;
import jp.ralvovik.v2.ui.profit_loss_summary_search.ProfitLossMonthly;
import jp.ralvovik.v2.ui.profit_loss_summary_search.ProfitLossPeriod;
import jp.ralvovik.v2.ui.push_notification_setting.PushNotificationSettingContentLayout;
import jp.ralvovik.v2.ui.quick_deposit.QuickDepositContentLayout;
import jp.ralvovik.v2.ui.rate.RateContentLayout;
import jp.ralvovik.v2.ui.receipt_history.ReceiptHistoryListContentLayout;
import jp.ralvovik.v2.ui.secure_password_change.SecurePasswordChangeLayout;
import jp.ralvovik.v2.ui.secure_password_save_type_setting.SecurePasswordSaveTypeSettingContentLayout;
import jp.ralvovik.v2.ui.securities_liquidation_log.SecuritiesLiquidationLogContentLayout;
import jp.ralvovik.v2.ui.security_setting.SecuritySettingContentLayout;
import jp.ralvovik.v2.ui.server_saved_setting.ServerSavedSettingContentLayout;
import jp.ralvovik.v2.ui.specified_rate_setting.SpecifiedRateSettingContentLayout;
import jp.ralvovik.v2.ui.specified_rate_setting_pns.SpecifiedRateSettingPnsContentLayout;
import jp.ralvovik.v2.ui.swap_transfer.SwapTransferListContentLayout;
import jp.ralvovik.v2.ui.transfer_request.SecurePasswordRegistLayout;
import jp.ralvovik.v2.ui.transfer_request.TransferRequestLayout;

public class MainActivityHelper {
    static final String TAG = "MainActivityHelper";
    /**
     * Owning activity, used as the Context for every dialog and popover and queried for its
     * destroyed or paused state before anything is shown.
     */
    private MainActivity mMainActivity;
    /**
     * Holds the single dialog requested while the activity was paused; a second request during the
     * same pause replaces the first, so only the latest is shown on resume.
     */
    private Dialog mBackupDialg;
    /**
     * The popover currently tracked; the display methods dismiss it before replacing it, while the
     * create methods simply overwrite the reference.
     */
    private Popover mCustomPopover;
    /**
     * Each of these fields tracks the latest dialog of its kind, so the matching dismiss method
     * can close it without the caller keeping a reference.
     */
    private AlertDialog mActionSheetDlg;
    private ConfirmDialog mConfirmDlg;
    private PickerDialog mPickerDlg;
    private ProgressDialog mProgressDlg;
    private ErrorDialog mErrorDlg;

    public MainActivityHelper(MainActivity activity) {
        mMainActivity = activity;
    }

    /**
     * Clearing the reference after dismissing makes repeated calls, such as the one from
     * closeAllDialogsAndPopover, do nothing.
     */
    public void dismissPopover() {
        if (mCustomPopover == null) {
            return;
        }
        mCustomPopover.dismiss();
        mCustomPopover = null;
    }

    /**
     * The field is cleared even when it was already null, so afterwards no confirm dialog is
     * tracked.
     */
    public void dismissConfirmDlg() {
        if (mConfirmDlg != null) {
            mConfirmDlg.dismiss();
        }
        mConfirmDlg = null;
    }

    public void dismissErrorDlg() {
        if (mErrorDlg != null) {
            mErrorDlg.dismiss();
        }
        mErrorDlg = null;
    }

    public void dismissPicker() {
        if (mPickerDlg != null) {
            mPickerDlg.dismiss();
            mPickerDlg = null;
        }
    }

    public void dismissProgressDlg() {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            // Removing the key listener after dismissing means the dismissed dialog no longer
            // references it.
            mProgressDlg.setOnKeyListener(null);
            mProgressDlg = null;
        }
    }

    public void dismissActionSheet() {
        if (mActionSheetDlg != null) {
            mActionSheetDlg.dismiss();
            mActionSheetDlg = null;
        }
    }

    /**
     * Every dismiss method checks for null first, so this is safe to call whether or not anything
     * is open.
     */
    public void closeAllDialogsAndPopover() {
        dismissConfirmDlg();
        dismissErrorDlg();
        dismissPicker();
        dismissPopover();
        dismissProgressDlg();
        dismissActionSheet();
    }

    /** Popover起動処理 */
    public Popover createPopover(String title, List<String> menuArray,
                                       int width, View anchorView) {
        // Builds and styles the popover but does not show it; the caller shows the returned
        // object.
        mCustomPopover = new Popover(mMainActivity, title, menuArray, width);
        setupPopover(mCustomPopover, anchorView);
        // Must run after the field is assigned, because applyPopoverTheme styles mCustomPopover
        // rather than a parameter; the row count decides how many button backgrounds are created.
        applyPopoverTheme(menuArray.size());
        return mCustomPopover;
    }

    /** Popover起動処理（処理選択スイッチ付き） */
    public Popover createPopoverWithUseAlways(String title, List<String> menuArray,
                                                    int width, View anchorView) {
        // Same as createPopover but passes the switch label string to the Popover constructor.
        mCustomPopover = new Popover(mMainActivity, title, menuArray, width, mMainActivity.getString(R.string.POPOVER_SWITCH_LABEL));
        setupPopover(mCustomPopover, anchorView);
        applyPopoverTheme(menuArray.size());
        return mCustomPopover;
    }

    /** Popover起動処理 */
    public Popover displayPopover(String title, String[] menuArray,
                                        int width, View anchorView) {
        // The anchor stays unclickable while the popover is open; the dismiss listener from
        // setupPopover makes popover.anchor clickable again.
        anchorView.setClickable(false);
        dismissPopover();
        mCustomPopover = new Popover(mMainActivity, title, menuArray, width);
        setupPopover(mCustomPopover, anchorView);
        applyPopoverTheme(menuArray.length);
        // Limits the popover height to the content container's height; unlike
        // displayPopoverWithUseAlways, this does not check mContentGroupLayout for null.
        mCustomPopover.setHeightLimit(mMainActivity.mContentGroupLayout.getContainerHeight());

        Resources r = mMainActivity.getResources();
        int xOffset;
        // Despite its name this holds the full screen width, which sets the horizontal offset
        // below.
        int popoverWidth = ScreenUtils.getScreenWidth(mMainActivity);
        // The x offset is 75% of the screen width in portrait and 45% in landscape, plus 5 dp
        // converted to pixels; for a 1080 px wide portrait screen at density 3 this gives 810 + 15
        // = 825.
        if (r.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            xOffset = (int)(popoverWidth * 0.75);
        } else {
            xOffset = (int)(popoverWidth * 0.45);
        }
        // When the activity is destroyed the popover is not shown, but it is still tracked and
        // returned.
        if (!mMainActivity.isDestroyedActivity()) {
            mCustomPopover.showWithOffset(anchorView, xOffset + (int)(r.getDisplayMetrics().density * 5.0F), 0);
        }
        return mCustomPopover;
    }

    /** Popover起動処理 */
    public Popover displayPopoverWithUseAlways(String title, List<String> menuArray,
                                                     int width, View view, MotionEvent e) {
        // The view may be null here; it is still passed on to setupPopover and show.
        if (view != null) {
            view.setClickable(false);
        }
        dismissPopover();
        // createPopoverWithUseAlways already assigns mCustomPopover, so this assignment stores the
        // same object.
        mCustomPopover = createPopoverWithUseAlways(title, menuArray, width, view);
        // Keeps the touch event that opened the popover on the popover itself.
        mCustomPopover.lastTouch = e;
        if (mMainActivity.mContentGroupLayout != null) {
            mCustomPopover.setHeightLimit(mMainActivity.mContentGroupLayout.getContainerHeight());
        }
        if (!mMainActivity.isDestroyedActivity()) {
            mCustomPopover.show(view);
        }
        return mCustomPopover;
    }

    /**
     * Installs cleanup that runs on dismissal: it releases the button backgrounds, re-enables the
     * anchor and recycles the content view.
     */
    public void setupPopover(Popover popover, View anchorView) {
        if (popover == null) {
            return;
        }
        Popover.PopoverDismissListener dismissListener = new Popover.PopoverDismissListener() {
            @Override
            public void onDismiss(Popover popover) {
                // The inner popover parameter is the one being dismissed and shadows the method's
                // own parameter.
                if (popover.content != null) {
                    GridPopover titleView = popover.content;
                    // release button backgrounds
                    if (titleView.backgrounds != null) {
                        // Detaching callbacks and resetting the state of each StateListDrawable
                        // made by applyPopoverTheme stops the drawables from referring back to the
                        // views; dropping the array lets them be collected.
                        for (StateListDrawable drawable : titleView.backgrounds) {
                            drawable.setCallback(null);
                            drawable.setState(null);
                        }
                        titleView.backgrounds = null;
                    }
                }
                // The listener unhooks itself, so it does not outlive this dismissal.
                popover.dismissListener = null;
                if (popover.anchor != null) {
                    popover.anchor.setClickable(true);
                }
                // release content view
                ViewRecycler.recycleView(popover.getContentView(), false);
                // Asks the runtime for a collection after the content view has been recycled.
                System.gc();
            }
        };
        // The popover is registered as its own dismiss listener, and this helper's cleanup is
        // stored in its dismissListener field.
        popover.setOnDismissListener(popover);
        popover.dismissListener = dismissListener;
    }

    /**
     * Styles mCustomPopover, not an argument, and does nothing when it is null.
     */
    private void applyPopoverTheme(final int numOfRows) {
        // customize popover style
        if (mCustomPopover != null) {
            ThemeManager tm = mMainActivity.getThemeManager();
            Popover popover = mCustomPopover;
            ShapeDrawable bg = tm.getPopoverBg();
            // For the up/down arrows true gives the top arrow, and for the left/right arrows true
            // gives the left arrow.
            ShapeDrawable arrowTop = tm.getPopoverArrowUpDownBg(true);
            ShapeDrawable arrowBottom = tm.getPopoverArrowUpDownBg(false);
            ShapeDrawable arrowLeft = tm.getPopoverArrowLeftRightBg(true);
            ShapeDrawable arrowRight = tm.getPopoverArrowLeftRightBg(false);
            // View.setBackground exists only from API 16, so older devices use
            // setBackgroundDrawable with the same drawables.
            if (Build.VERSION.SDK_INT >= 16) {
                popover.scroller.setBackground(bg);
                popover.arrowUp.setBackground(arrowTop);
                popover.arrowDown.setBackground(arrowBottom);
                popover.arrowLeft.setBackground(arrowLeft);
                popover.arrowRight.setBackground(arrowRight);
            } else {
                popover.scroller.setBackgroundDrawable(bg);
                popover.arrowUp.setBackgroundDrawable(arrowTop);
                popover.arrowDown.setBackgroundDrawable(arrowBottom);
                popover.arrowLeft.setBackgroundDrawable(arrowLeft);
                popover.arrowRight.setBackgroundDrawable(arrowRight);
            }
            int titleColor = tm.getPopoverTitleColor();
            if (popover.content != null) {
                popover.content.setTitleColor(titleColor);
            }
            int count = numOfRows;
            // With zero rows no button backgrounds or text color are assigned and the GridPopover
            // keeps its own values.
            if (count > 0) {
                // The state-list backgrounds made here are the ones the dismiss listener later
                // detaches and drops.
                StateListDrawable[] buttonBgArray = tm.setupPopoverButtonBg(count);
                int buttonTextColor = tm.setupPopoverButtonTextColor();
                if (popover.content != null) {
                    GridPopover titleView = popover.content;
                    titleView.backgrounds = buttonBgArray;
                    titleView.textColor = buttonTextColor;
                }
            }
        }
    }

    public ConfirmDialog showConfirmDialog(String title, String message, String okBtnText, String cancelBtnText, final ConfirmDialogListener listener) {
        // createConfirmDialog assigns mConfirmDlg, so showing the field shows the returned dialog;
        // the previous confirm reference is replaced.
        ConfirmDialog dialog = createConfirmDialog(title, message, okBtnText, cancelBtnText, listener);
        showDialog(mConfirmDlg);
        return dialog;
    }

    public ConfirmDialog createConfirmDialog(String title, String message, String okBtnText, String cancelBtnText, final ConfirmDialogListener listener) {
        // Opening a confirm dialog first closes any error dialog.
        dismissErrorDlg();
        mConfirmDlg = new ConfirmDialog(mMainActivity);
        mConfirmDlg.setTitle(title);
        mConfirmDlg.setMessage(message);
        mConfirmDlg.setButtonOkLabel(okBtnText);
        mConfirmDlg.setButtonCancelLabel(cancelBtnText);
        mConfirmDlg.setOnClickBtnListener(listener);
        // Not cancelable, so the system does not cancel on back or an outside touch; the key
        // listener below handles back itself.
        mConfirmDlg.setCancelable(false);
        mConfirmDlg.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back dismisses the dialog and calls onCancelAction, so it acts like the cancel
                // button; returning true consumes the key so the activity does not also handle it.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onCancelAction();
                    }
                    return true;  //dont send back event after this handler
                }
                return false;
            }
        });
        return mConfirmDlg;
    }

    public ErrorDialog showErrorDialog(String title, String message, String okTitle, View.OnClickListener handler) {
        // Passing a null icon means no icon is set on the dialog.
        return showErrorDialog(title, message, okTitle, null, handler);
    }

    public ErrorDialog showErrorDialog(String title, String message, String okTitle, Integer icon, View.OnClickListener handler) {
        // Only one error dialog is tracked, so any current one is closed before the new one
        // replaces it.
        dismissErrorDlg();
        ErrorDialog errorDialog = createErrorDialog(title, message, okTitle, icon, handler);
        mErrorDlg = errorDialog;
        showDialog(mErrorDlg);
        return errorDialog;
    }

    /**
     * Builds the dialog without tracking or showing it; setCancelable(false) means only its button
     * closes it.
     */
    public ErrorDialog createErrorDialog(String title, String message, String okTitle, Integer icon, View.OnClickListener handler) {
        ErrorDialog errorDialog = new ErrorDialog(mMainActivity);
        errorDialog.setCancelable(false);
        errorDialog.setTitle(title);
        errorDialog.setMessage(message);
        errorDialog.setButtonText(okTitle);
        if (icon != null) {
            errorDialog.setIcon(icon);
        }
        errorDialog.mOnClickBtnListener = handler;
        return errorDialog;
    }

    /**
     * Variant with a second, visible button labelled okTitle2; only one click handler is stored
     * for the dialog.
     */
    public ErrorDialog showErrorDialog2(String title, String message, String okTitle, String okTitle2, View.OnClickListener handler) {
        dismissErrorDlg();
        ErrorDialog errorDialog = new ErrorDialog(mMainActivity);
        errorDialog.setCancelable(false);
        errorDialog.setTitle(title);
        errorDialog.setMessage(message);
        errorDialog.mButton.setText(okTitle);
        errorDialog.mEtcButton.setText(okTitle2);
        errorDialog.mEtcButton.setVisibility(View.VISIBLE);
        errorDialog.mOnClickBtnListener = handler;
        mErrorDlg = errorDialog;
        showDialog(mErrorDlg);
        return errorDialog;
    }

    public void showOpenUrlForBrowserDialog(final String url) {
        // The app name comes from AppConfig, with an empty string when unset, and fills the
        // browser prompt message; the dialog has no title.
        String applicationName = AppConfig.getString("applicationName", "");
        String title = null;
        String message = mMainActivity.getString(R.string.LAUNCH_BROWSER, applicationName);
        String okText = mMainActivity.getString(R.string.ALERTVIEW_BUTTON_PROCEES);
        String cancelText = mMainActivity.getString(R.string.ALERTVIEW_BUTTON_CANCEL);
        showConfirmDialog(title, message, okText, cancelText, new ConfirmDialogListener() {
            @Override
            public void onCancelAction() {
                // Do nothing
            }
            @Override
            public void onConfirmAction() {
                // The URL is opened only after the user confirms; cancel does nothing.
                openUrlInBrowser(url);
            }
        });
    }

    /**
     * Builds an ACTION_VIEW intent from the parsed URL; startActivity throws
     * ActivityNotFoundException when no app can handle it, and nothing here catches that.
     */
    public void openUrlInBrowser(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mMainActivity.startActivity(intent);
    }

    public AlertDialog displayActionSheet(String[] items, DialogInterface.OnClickListener handler, ThemeManager tm) {
        try {
            // Only one action sheet is tracked, so the old one is dismissed first.
            dismissActionSheet();
            mActionSheetDlg = UIUtils.createActionSheet(mMainActivity, items, handler, tm);
            showDialog(mActionSheetDlg);
            // After showing, the window attributes are copied and widened to the full width with
            // wrap-content height, which makes the sheet span the screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(mActionSheetDlg.getWindow().getAttributes());
            params.width  = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            mActionSheetDlg.getWindow().setAttributes(params);
        } catch (Exception e) {
            // Any failure, including while resizing the window, is only logged, and whatever is
            // then in the field is returned.
            Log.e(getClass().getSimpleName(), "displayActionSheet Exception: "+e.getMessage(), e);
        }
        return mActionSheetDlg;
    }

    /**
     * Configures the mPickerDlg field rather than its argument, so callers assign the field before
     * calling this; the picker gets done and cancel labels and cannot be cancelled by back or an
     * outside touch.
     */
    private void setupPicker(PickerDialog dialog) {
        mPickerDlg.setOkText(mMainActivity.getString(R.string.BUTTON_DONE));
        mPickerDlg.setCancelText(mMainActivity.getString(R.string.ALERTVIEW_BUTTON_CANCEL));
        mPickerDlg.setCancelable(false);
    }

    public NumericPickerDialog showPicker(String title, Integer min, Integer max, Integer selected, PickerCallback callback, Context context) {
        try {
            dismissPicker();
            // The picker comes from the library's showNumberPicker and does not go through
            // showDialog, so it is not deferred while the activity is paused.
            mPickerDlg = NumericPickerDialog.showNumberPicker(title, min, max, selected, callback, context);
            setupPicker(mPickerDlg);
        } catch (Exception e) {
            // If creation throws, the field is still null after dismissPicker and null is
            // returned; if only setupPicker throws, the new picker is returned.
            Log.e(this.getClass().getSimpleName(), "showPicker Exception: "+e.getMessage(), e);
        }
        return (NumericPickerDialog) mPickerDlg;
    }

    public NumericPickerDialog showPickerLimitValue(String title, Integer limitVal, Integer currentVal, PickerCallback callback, Context context) {
       // Passes false for showDecimalDigits and forwards currentVal as the decimal argument.
       return showPickerLimitValue(title, limitVal, false, currentVal, callback, context);
    }

    public NumericPickerDialog showPickerLimitValue(String title, Integer limitVal, boolean showDecimalDigits, Integer decimal, PickerCallback callback, Context context) {
        try {
            dismissPicker();
            // Uses the signed picker bounded by limitVal; failure handling matches showPicker.
            mPickerDlg = NumericPickerDialog.showSignedNumberPicker(title, limitVal, showDecimalDigits, decimal, callback, context);
            setupPicker(mPickerDlg);
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "showPickerLimitValue Exception: "+e.getMessage(), e);
        }
        return (NumericPickerDialog) mPickerDlg;
    }

    public void onResumeActivity() {
        try {
            // show the dialog that was requested while paused
            if (mBackupDialg != null) {
                // If show throws, the field is not cleared and the same dialog is tried again on
                // the next resume.
                mBackupDialg.show();
                mBackupDialg = null;
            }
        } catch (Exception e) {
            // Do nothing
        }
    }

    /**
     * Central show path: does nothing after destroy, defers while paused, and otherwise shows now,
     * logging any exception.
     */
    private void showDialog(Dialog dialog) {
        try {
            if (mMainActivity.isDestroyedActivity()) {
                return;
            }
            if (mMainActivity.isPausedActivity()) {
                // Only one deferred dialog is kept, so a later request during the same pause
                // replaces this one.
                mBackupDialg = dialog;
            } else {
                dialog.show();
            }
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "showDialog Exception: "+e.getMessage(), e);
        }
    }

    /**
     * The popover is dismissed on a configuration change but stays tracked; its height limit is
     * refreshed to the new container height.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (mCustomPopover != null) {
            mCustomPopover.dismiss();
            if (mMainActivity.mContentGroupLayout != null) {
                mCustomPopover.setHeightLimit(mMainActivity.mContentGroupLayout.getContainerHeight());
            }
        }
    }

    /**
     * Asks the user, with fixed Japanese text and no title, whether to restore default values; the
     * listener receives the answer.
     */
    public void showResetDialog(final ConfirmDialogListener listener) {
        showConfirmDialog(null,
                "既定値に戻します\nよろしいですか", "はい", "いいえ",
                listener);
    }

    /**
     * Builds the layout for a screen id; param is passed on as a Bundle only when it is one, else
     * as null, though the quick order and order list screens receive the raw object.
     */
    public static BaseContentGroupLayout getBaseContentGroupLayout(MainActivity activity, int screenId, Object param) {
        // Runs the UIUtils collection step before a new screen layout is built.
        UIUtils.gc();
        BaseContentGroupLayout layout = null;
        Bundle params = ((param != null) && (param instanceof Bundle))? (Bundle)param : null;
        switch (screenId) {
            case 0:
                layout = new RateContentLayout(activity, params);
                break;
            case 3:
                layout = new QuickOrderLayout(activity, param);
                break;
            case 4:
                layout = new OpenOrderLayout(activity, params);
                break;
            case 5:
                layout = new PositionListContentLayout(activity, params);
                break;
            case 6:
                layout = new OrderListContentLayout(activity, param);
                break;
            case 7:
                layout = new OrderHistoryContentLayout(activity, params);
                break;
            case 8:
                layout = new DealingHistoryContentLayout(activity);
                break;
            case 9:
                layout = new CurrencyPairContentLayout(activity);
                break;
            case 10:
                layout = new OrderInitValueSettingContentLayout(activity);
                break;
            case 11:
                layout = new CurrencyPairOrderContentLayout(activity);
                break;
            case 12:
                layout = new ApplicationInitSettingContentLayout(activity);
                break;
            case 14:
                layout = new ChartContentLayout(activity, params);
                break;
            case 15:
                layout = new NewsListContentLayout(activity, params);
                break;
            case 16:
                layout = new MarketNaviContentLayout(activity);
                break;
            case 17:
                layout = new MarginStatusContentLayout(activity);
                break;
            case 18:
                layout = new TransferRequestLayout(activity, params);
                break;
            case 19:
                layout = new NotificationContentLayout(activity);
                break;
            case 21:
                layout = new MinimumRequiredMarginContentLayout(activity);
                break;
            case 22:
                layout = new ReceiptHistoryListContentLayout(activity, params);
                break;
            case 23:
                layout = new AllCloseOrderLayout(activity, params);
                break;
            case 24:
                layout = new QuickDepositContentLayout(activity);
                break;
            case 27:
                layout = new LicenseContentLayout(activity);
                break;
            case 28:
                layout = new AutoSettlementContentLayout(activity);
                break;
            case 29:
                layout = new ServerSavedSettingContentLayout(activity);
                break;
            case 32:
                layout = new MyNumberContentLayout(activity);
                break;
            case 33:
                layout = new BankAccountContentLayout(activity);
                break;
            case 34:
                layout = new MailDeliverySettingContentLayout(activity, params);
                break;
            case 35:
                layout = new ProfitLossMonthly(activity);
                break;
            case 36:
                layout = new ProfitLossPeriod(activity);
                break;
            case 37:
                layout = new EconomicCalendar(activity);
                break;
            case 38:
                layout = new SecuritiesLiquidationLogContentLayout(activity);
                break;
            case 39:
                layout = new SpecifiedRateSettingContentLayout(activity);
                break;
            case 40:
                // shown as the all close order screen
                screenId = 23;
                layout = new AllCloseOrderLayout(activity, params);
                break;
            case 41:
                layout = new AnalysisMoContentLayout(activity);
                break;
            case 42:
                layout = new HomePageContentLayout(activity);
                break;
            case 43:
                layout = new ManualContentLayout(activity);
                break;
            case 46:
                // The push notification settings layout receives its own screen id, 46, as an
                // argument.
                layout = new PushNotificationSettingContentLayout(activity, 46);
                break;
            case 47:
                layout = new SpecifiedRateSettingPnsContentLayout(activity);
                break;
            case 48:
                layout = new ChangePasswordContentLayout(activity);
                break;
            case 49:
                layout = new DownloadReportMenuLayout(activity);
                break;
            case 51:
                layout = new FXKeisanToolContentLayout(activity);
                break;
            case 52:
                layout = new DesignSettingContentLayout(activity);
                break;
            case 55:
                layout = new SwapTransferListContentLayout(activity);
                break;
            case 58:
                layout = new CfdNewAccountContentLayout(activity);
                break;
            case 59:
                layout = new AccountTransferLayout(activity, params);
                break;
            case 60:
                layout = new SecurePasswordChangeLayout(activity, params);
                break;
            case 61:
                layout = new SecurePasswordSaveTypeSettingContentLayout(activity, params);
                break;
            case 62:
                layout = new SecuritySettingContentLayout(activity);
                break;
            case 63:
                // When no Bundle was given a new one is made; a caller's Bundle gets the two flags
                // written into it.
                if (params == null) {
                    params = new Bundle();
                }
                params.putBoolean("isShowTopLeftButton", true);
                params.putBoolean("isShowShortcutMenu", true);
                layout = new SecurePasswordRegistLayout(activity, params);
                break;
                default:
                screenId = -1;
                break;
        }
        // Stores the id, after any remapping, on the layout, then applies the orientation that the
        // layout's rotation option asks for to the activity.
        layout.setScreenId(screenId);
        activity.setRequestedOrientation(layout.getRotationOption().orientation);
        return layout;
    }

    /**
     * Returns true for exactly the ids that getBaseContentGroupLayout has a case for, including
     * 40, which it remaps to 23.
     */
    public static boolean isSupportChangeScreenId(int screenId) {
        switch (screenId) {
            case 0:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
            case 24:
            case 27:
            case 28:
            case 29:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 46:
            case 47:
            case 48:
            case 49:
            case 51:
            case 52:
            case 55:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
                return true;

                default:
                return false;
        }
    }

}
