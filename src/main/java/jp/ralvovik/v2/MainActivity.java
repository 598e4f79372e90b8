/*
 * Runs the whole app inside one activity: a sliding menu drawer whose content area shows either a
 * screen group or a login layout, with a push-status overlay on top. onCreate builds the drawer,
 * theme, settings and the AppContext `raptor`, shows a splash view and starts FirstInitAsyncTask,
 * which loads theme and market data off the UI thread and then, once the activity counts as
 * resumed, swaps the splash for the content frame and opens the first screen. Screen switches go
 * through openScreen; when a screen needs login and the user is logged out, a login layout is
 * shown instead and its listener finishes the switch. onResume subscribes to connection and error
 * events and onPause disposes them, saves settings and stops the watchers; mContentGroupLayout,
 * mLoginContent and isInLoginProcess are the state these paths share.
 */
package jp.ralvovik.v2;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.FragmentActivity;


import com.emilsjolander.components.stickylistheaders.StickyListHeadersListView;
import com.welsavex.lib.view.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.SlidingDrawer;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.NetWatcher;
import jp.ralvovik.settings.PushNotification;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.Logger;
import jp.ralvovik.util.SlotFactory;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.base.network.ConnectivityReceiver;
import jp.ralvovik.v2.base.network.OnNetworkStateChangedListener;
import jp.ralvovik.v2.menu.MenuAdapter;
import jp.ralvovik.v2.menu.MenuItemInfo;
import jp.ralvovik.v2.menu.ShortcutIconCache;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.common.UIUtils;
import jp.ralvovik.v2.ui.dialogs.ConfirmDialog;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;
import jp.ralvovik.v2.ui.login.LoginContentLayout;
import jp.ralvovik.v2.ui.newchart.trend_line.TrendLineModel;
import jp.ralvovik.v2.ui.rate.data.ERateType;

public class MainActivity extends FragmentActivity implements OnNetworkStateChangedListener {
    private static final String TAG = "MainActivity";

    /**
     * Created and registered anew in each onResume and unregistered in onPause, so each
     * registration is paired with exactly one unregister.
     */
    private ConnectivityReceiver mConnectivityReceiver;

    /**
     * Its onConnected callback restarts raptor's connection; it is started in onResume and stopped
     * in onPause, and its notify mode comes from the settings once they are loaded.
     */
    private NetWatcher netWatcher;

    // ネットワーク・Activityの状態フラグ
    private boolean mIsNetworkConnected;
    /**
     * isResumedActivity combines these two flags; onResume sets both back to false, so before the
     * first onResume the activity already counts as resumed.
     */
    private boolean mIsPausedActivity = false;
    private boolean mIsDestroyedActivity = false;

    /**
     * サイドメニュー
     */
    public MenuDrawer mMenuDrawer;

    /**
     * スライドメニューのアダプター
     */
    private MenuAdapter mMenuAdapter;

    /**
     * The screen group currently shown; null before the first screen opens and between openScreen
     * destroying the old group and the new one being assigned, including while a login layout
     * waits to show a deferred screen.
     */
    public BaseContentGroupLayout mContentGroupLayout;
    /**
     * Non-null only while a login layout is alive; destroyLoginScreen destroys it and clears the
     * field, which the back key, the drawer listener and showReLoginAfterResume rely on.
     */
    private LoginContentLayout mLoginContent;

    // ログイン・画面遷移を適切に行うためのヘルパークラス
    private MainActivityHelper mHelper;

    // テーマを管理するクラス
    private ThemeManager mThemeManager;

    /**
     * Created in onCreate before anything that uses it; it holds the login state, connection,
     * event buses and caches used throughout the activity.
     */
    public AppContext raptor;

    private FXManager mFXManager;

    private AppCompatCheckBox showConfirmCheckBox;

    /**
     * Kept so repeated taps on the version menu item reuse one fragment; the isAdded check stops
     * it being shown twice.
     */
    private VersionMenu.MenuDialogFragment versionMenuDialogFragment;

    private Object lock = new Object();

    private PushNotification pushNotificationManager;

    /**
     * Matched in onRequestPermissionsResult to run the callback stored by
     * applyWriteExternalStoragePermission.
     */
    private final static int REQ_CODE_WRITE_EXTERNAL_STORAGE = 99999;

    /**
     * Holds the current content with pushInfoView layered above it; it replaces the splash in the
     * drawer only after initialisation succeeds.
     */
    private FrameLayout contentFrameLayout = null;

    // サーバー接続状態を表示するビュー
    public PushInfoView pushInfoView = null;

    /**
     * Built by FirstInitAsyncTask and saved on a background thread in onPause.
     */
    public TrendLineModel trendLineModel = null;

    public ShortcutIconCache shortcutIconCache = null;

    // 現在ログイン処理中のフラグ
    private boolean isInLoginProcess = false;

    public jp.ralvovik.v2.util.Progress progress = null;

    /**
     * Holds the init completion when FirstInitAsyncTask finishes while the activity is not
     * resumed; onResume runs it once and clears it.
     */
    private Runnable onPostExecuteFunc = null;

    /**
     * Disconnect and error dialogs shown by this activity; onResume dismisses and clears all of
     * them so dialogs from before a pause do not linger.
     */
    private final List<Dialog> pushDisconnectDialogList = new ArrayList<>();

    /**
     * Event subscriptions made in onResume; onPause disposes them all, so each resume subscribes
     * fresh without stacking duplicate handlers.
     */
    private final Message.DisposableBag handlerList = new Message.DisposableBag();

    /**
     * Callback waiting for the storage permission result; it runs only if the permission is
     * granted.
     */
    private Runnable runnable = null;

    @SuppressLint("StaticFieldLeak")
    class FirstInitAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "FirstInitAsyncTask";

        /**
         * Carries the outcome of loadMarketConditions from its callbacks to doInBackground:
         * set(true, null) on success and set(false, arg) on failure, where arg is later read with
         * peekSecond for the error text.
         */
        private final SlotFactory.Slot launchRaptorSignal = SlotFactory.create();

        private FirstInitAsyncTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // A theme that fails to initialise ends the task with false before any data loading,
            // which leads to the retry dialog.
            if (!mThemeManager.initTheme())
                return false;

            shortcutIconCache.setup(MainActivity.this);

            // モデル作り直し
            trendLineModel = TrendLineModel.build(MainActivity.this);

            // Both the success callback and the failure consumer feed the same slot, so take()
            // below receives whichever outcome arrives.
            raptor.loadMarketConditions().thenApply(arg -> {
                launchRaptorSignal.set(true, null);
                return null;
            }).consumer = arg -> launchRaptorSignal.set(false, arg);

            // A null value is treated the same as false, so anything but an explicit true counts
            // as failure.
            Boolean result = (Boolean) launchRaptorSignal.take();
            if (result != null && result.booleanValue()) {
                return true;
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // All UI setup is wrapped in a runnable so it can be deferred until the activity is
            // resumed, as decided at the end of this method.
            Runnable onPostExecuteFunc = () -> {
                // 初期データの取得に失敗した場合
                if (!result.booleanValue()) {
                    // peekSecond returns the failure argument stored by the consumer above, which
                    // describeError turns into display text.
                    String error = AppContext.describeError(launchRaptorSignal.peekSecond());
                    getHelper().showErrorDialog2(
                            "データ取得失敗",
                            error,
                            "再接続", "アプリ終了",
                            v -> {
                                switch (v.getId()) {
                                    case R.id.btn_ok:
                                        // An AsyncTask instance can be executed only once, so a
                                        // retry starts a new task rather than reusing this one.
                                        new FirstInitAsyncTask().execute();
                                        break;
                                    case R.id.btn_etc:
                                        MainActivity.this.finish();
                                        break;
                                }
                            });
                    // Skipping the rest leaves the splash view in place and the drawer's touch
                    // mode at 0.
                    return;
                }

                // A non-null loadError means the settings were reset during loading; the dialog
                // only informs the user.
                if (getFXManager().getAppSettings().loadError != null) {
                    String error = "設定が壊れていたため初期化しました。";
                    getHelper().showErrorDialog(getString(R.string.dialog_title_error),
                            error,
                            getString(R.string.label_close), null);
                }
                // Shown when loading the settings or the technical parameters recorded errors.
                if (!getFXManager().getAppSettings().errors.isEmpty()
                        || !getFXManager().getAppSettings().getTechnicalSettings().errorStack.isEmpty()) {
                    String msg = "テクニカル設定に問題があったため一部を初期化しました。";
                    getHelper().showErrorDialog(getString(R.string.dialog_title_error), msg,
                            getString(R.string.label_close), null);
                }
                Exception e = trendLineModel.getBuildException();
                if (e != null) {
                    String msg;
                    // A ClassCastException selects the "partly reset" message; any other exception
                    // selects the "fully reset" one.
                    if (e instanceof ClassCastException) {
                        msg = "トレンドラインの設定が壊れているため一部を初期化しました。";
                    } else {
                        msg = "トレンドラインの設定が壊れているため初期化しました。";
                    }
                    getHelper().createErrorDialog(getString(R.string.dialog_title_error), msg,
                            getString(R.string.label_close), null, null).show();
                }

                // add FrameLayout to MenuDrawer
                ViewGroup contentViewGroup = (ViewGroup) mMenuDrawer.findViewById(R.id.md__content);
                // Removing the splash first leaves contentFrameLayout as the only child, and all
                // later content changes go through setMenuContentView into that frame.
                contentViewGroup.removeAllViews();
                contentViewGroup.addView(contentFrameLayout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                ImageView logo = (ImageView) findViewById(R.id.img_logo_header);
                // The demo environment uses a separate logo key; the background image is the same
                // in both cases.
                Bitmap bitmapLogo = AppConfig.isDemoEnv() ? mThemeManager.getBitmapFromKey("menu_header_logo_demo") : mThemeManager.getBitmapFromKey("menu_header_logo");
                logo.setImageBitmap(bitmapLogo);
                logo.setBackground(mThemeManager.getImageFromKey("menu_header_background"));

                // Creates mMenuAdapter, which the login listeners and shortcut handling use, so it
                // runs before any screen is opened.
                setupMenuList();

                // check and init first screen
                final int launchView = getFXManager().getAppSettings().getLaunchView();

                // Replaces the touch mode 0 set during the splash in onCreate.
                mMenuDrawer.setTouchMode(1);
                Intent intent = getIntent();
                Bundle bundle = intent.getExtras();
                // A screenId passed in the launching intent takes priority over the launch
                // setting; -1 means none, and such a screen is not saved as the last screen.
                int screenId = -1;
                if (bundle != null)
                    screenId = bundle.getInt("screenId", -1);
                if (screenId >= 0) {
                    openScreen(screenId, false, null);
                } else {
                    // Maps the launch setting to a first screen: 0 opens the rate screen in its
                    // saved style, 4 reopens the last screen, and 1, 2, 3 and 5 open fixed screen
                    // ids that are also saved as the last screen. For example, launchView 2 calls
                    // openScreen(5, true, null), which stores "5". Any other value opens nothing
                    // and leaves the frame empty.
                    switch (launchView) {
                        case 0:// openRateList
                            openRateScreen();
                            break;
                        case 1:
                            openScreen(14, true, null);
                            break;
                        case 2:
                            openScreen(5, true, null);
                            break;
                        case 3:
                            openScreen(3, true, null);
                            break;
                        case 4:// openLast
                            openLastScreen();
                            break;
                        case 5:
                            openScreen(23, true, null);
                            break;
                        default:
                            break;
                    }
                }
                // Connect Push,HBT
                raptor.connectPushAsync();

                // The update intervals are read from settings only here, after the first screen
                // has been requested.
                raptor.kaikeiCalculator.setInterval(getFXManager().getAppSettings().getKaikeiUpdateInterval());
                raptor.rateCache.setInterval(getFXManager().getAppSettings().getAutoUpdateInterval());
                // check to show update info
                VersionUpInfoDialog.showDialogIfNeeded(MainActivity.this);
            };

            // The local runnable shadows the field of the same name, hence the MainActivity.this
            // qualifier; a deferred runnable is picked up at the end of onResume.
            if (isResumedActivity()) {
                onPostExecuteFunc.run();
            } else {
                MainActivity.this.onPostExecuteFunc = onPostExecuteFunc;
            }
        }
    }

    /**
     * ログイン画面_破棄
     */
    private void destroyLoginScreen() {
        // Safe to call repeatedly; clearing the field after destroy lets later null checks treat
        // the login screen as gone.
        if (mLoginContent != null) {
            mLoginContent.destroy();
            mLoginContent = null;
        }
    }

    /**
     * ログアウト処理を実行する
     *
     * @param silent trueの場合、進捗ダイアログを閉じず、再ログイン画面も開かない
     */
    final void doLogout(boolean silent) {
        // Tidies the visible screen first: dialogs and popovers close only when that screen needs
        // login, and it returns to its root when it reports that logout should do so.
        // getCurrentDisplayContent is used without a null check here.
        if (mContentGroupLayout != null) {
            BaseContentGroupLayout currentScreen = mContentGroupLayout.getCurrentDisplayContent();
            // If logout to login screen, then close all dialogs and popover of current screen.
            if (currentScreen.isRequireLogin()) {
                mHelper.closeAllDialogsAndPopover();
            }

            if (currentScreen.wasLogoutToRootScreen()) {
                currentScreen.backToRootScreen(null);
            }
        }

        // Silent logouts, such as the background logout from onStop, leave the progress dialog as
        // it is.
        if (!silent) {
            mHelper.dismissProgressDlg();
        }

        mMenuAdapter.onFinishLogOut();
        mMenuAdapter.notifyDataSetChanged();

        // setupMenuList installs a new MenuAdapter on the list, replacing the one just notified.
        setupMenuList();

        // Only a non-silent logout with a screen group present and a user now reported as logged
        // out goes on to reopen login.
        if (silent) {
            return;
        }
        if (mContentGroupLayout == null) {
            return;
        }
        if (!raptor.userInfo.isLoggedOut()) {
            return;
        }

        // When logout button has tapped at current screen
        // then we could switch to root screen after login because it is root screen.
        BaseContentGroupLayout currentScreen = mContentGroupLayout.getCurrentDisplayContent();
        currentScreen.onLogouted();
        if (!currentScreen.isRequireLogin()) {
            return;
        }

        // The root screen id is reopened after login when supported; otherwise the content
        // overload with null shows the existing mContentGroupLayout again once login succeeds.
        int screenId = currentScreen.getRootScreenId();

        if (MainActivityHelper.isSupportChangeScreenId(screenId)) {
            // With isReLogin true, the drawer opens first and the login layout is swapped in when
            // the drawer reports state 8.
            processLoginAndOpenScreen(screenId, false, true, true);
        } else {
            processLoginAndOpenScreen(null, false, true);
        }
    }

    /**
     * 最後に開いた画面を起動
     */
    private void openLastScreen() {
        // The value is written by saveLastScreenMenu as a decimal string; an empty value opens the
        // rate screen.
        String lastScreenName = mFXManager.getAppSettings().getString("last_viewcontroller_name", "");
        if (lastScreenName == null || lastScreenName.length() == 0) {
            openRateScreen();
            return;
        }
        try {
            int screenId = Integer.parseInt(lastScreenName);
            boolean isScreen = MainActivityHelper.isSupportChangeScreenId(screenId);
            // Screen 0 goes through openRateScreen because it needs the rate_key bundle. For
            // example, "5" opens screen 5 and saves it again, while "0" or an unsupported id opens
            // the rate screen.
            if (screenId == 0 || !isScreen) {
                openRateScreen();
            } else {
                openScreen(screenId, true, null);
            }
        } catch (Exception e) {
            Log.e("MainActivity", "initScreen exception: " + e.getMessage(), e);
            openRateScreen();
        }
    }

    /**
     * Open rate screen base on the view type from settings.
     */
    private void openRateScreen() {
        // Maps the stored style to a rate type: 1 becomes E_RATEPANEL_SMALL, 2 becomes
        // E_RATEPANEL_LARGE, and 0 or any unknown value becomes E_RATELIST.
        int rateViewType = getFXManager().getAppSettings().getInt("rate_view_type", 0);
        ERateType eRateType;

        switch (rateViewType) {
            case 1:
                eRateType = ERateType.E_RATEPANEL_SMALL;
                break;
            case 2:
                eRateType = ERateType.E_RATEPANEL_LARGE;
                break;
            case 0:
            default:
                eRateType = ERateType.E_RATELIST;
                break;
        }
        // The ordinal depends on the enum's declaration order, so reordering ERateType changes the
        // number screen 0 receives under rate_key.
        int rateType = eRateType.ordinal();
        Bundle b = new Bundle();
        b.putInt("rate_key", rateType);
        openScreen(0, true, b);
    }

    /**
     * 画面を起動する
     */
    private void openScreen(int screenId, boolean isKeepLastScreenName, Object viewModel) {
        // Unsupported ids are ignored and the current screen stays as it is.
        if (!MainActivityHelper.isSupportChangeScreenId(screenId)) {
            return;
        }

        // The old group and any login layout are destroyed before the new group is built, so at
        // most one content layout is alive at a time.
        if (mContentGroupLayout != null) {
            mContentGroupLayout.destroy();
            mContentGroupLayout = null;
        }

        destroyLoginScreen();

        // Built before the login check so the same instance can be shown once login succeeds.
        BaseContentGroupLayout content = MainActivityHelper.getBaseContentGroupLayout(this, screenId, viewModel);
        if (content.isRequireLogin()) {
            if (raptor.userInfo.isLoggedOut()) {
                // Returns without assigning mContentGroupLayout; it stays null until the login
                // listener installs this content, and the last screen is saved there only if
                // isKeepLastScreenName was true.
                processLoginAndOpenScreen(content, isKeepLastScreenName, true);
                return;
            }
        }

        mContentGroupLayout = content;
        // Replaces the frame's content and closes the drawer.
        setMenuContentView(mContentGroupLayout, true);
        if (isKeepLastScreenName) {
            saveLastScreenMenu(screenId);
        }
    }

    /**
     * URLを開く
     */
    private void openUrl(final Uri uri, final boolean isRequireLogin) {
        final AppSettings appSettings = getFXManager().getAppSettings();

        // ブラウザ起動確認表示
        ConfirmDialog urlDialog = getHelper().createConfirmDialog(
                getResources().getString(R.string.dialog_title_caution),
                getResources().getString(R.string.message_opening_browser),
                getResources().getString(R.string.label_ok),
                getResources().getString(R.string.label_cancel),
                new ConfirmDialogListener() {
                    @Override
                    public void onConfirmAction() {
                        // A checked "do not show next time" box turns off the confirmation from
                        // then on.
                        if (showConfirmCheckBox != null && showConfirmCheckBox.isChecked()) {
                            appSettings.putObject("is_confirm_when_opening_browser", Boolean.valueOf(false));
                        }
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                        mMenuDrawer.closeMenu();
                        // When login was needed, the login layout replaced the content, so the
                        // last screen is reopened after the browser starts or the dialog is
                        // cancelled.
                        if (isRequireLogin) {
                            openLastScreen();
                        }
                    }

                    @Override
                    public void onCancelAction() {
                        if (isRequireLogin) {
                            openLastScreen();
                        }
                    }
                });

        // A new checkbox is made on each call and added to the parent of the dialog's message
        // view, which must be a LinearLayout for the cast to succeed.
        showConfirmCheckBox = new AppCompatCheckBox(this);
        showConfirmCheckBox.setText(R.string.label_do_not_show_next_time);

        View txtConfirm = urlDialog.findViewById(R.id.txt_confirm_msg);
        LinearLayout layoutMain = (LinearLayout) txtConfirm.getParent();
        layoutMain.addView(showConfirmCheckBox);

        // Without login, the setting decides between asking first and opening the browser at once;
        // nothing else changes on screen.
        if (!isRequireLogin) {
            if (appSettings.isConfirmWhenOpeningBrowser()) {
                urlDialog.show();
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                mMenuDrawer.closeMenu();
            }
            return;
        }

        // With login required, the login layout is shown now and the URL is opened from its
        // listener after a successful login.
        isInLoginProcess = true;

        // The login layout is registered with the application and read back from it before use.
        getMainApplication().setLoginContentLayout(new LoginContentLayout(this));
        mLoginContent = getMainApplication().getLoginContentLayout();
        mLoginContent.setLoginListener(loginScreenId -> {
            // clear state is in login process
            isInLoginProcess = false;

            destroyLoginScreen();

            mMenuAdapter.onFinishLogIn();
            mMenuAdapter.notifyDataSetChanged();

            if (appSettings.isConfirmWhenOpeningBrowser()) {
                urlDialog.show();
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
                mMenuDrawer.closeMenu();
                // A non-negative loginScreenId means the login flow asked for a specific screen;
                // otherwise the last opened screen is restored.
                if (loginScreenId >= 0) {
                    changeScreen(loginScreenId, false, false, null);
                } else {
                    openLastScreen();
                }
            }
        });
        setMenuContentView(mLoginContent, true);
    }

    /**
     * 最後に開いた画面を保存
     */
    private void saveLastScreenMenu(int screenId) {
        // Stored as a string so openLastScreen can parse it back, e.g. screen 5 becomes "5".
        mFXManager.getAppSettings().putObject("last_viewcontroller_name", String.valueOf(screenId));
    }

    /**
     * 画面を表示
     */
    private void setMenuContentView(View content, boolean isClose) {
        // setOnDrawerStateChangeListener
        MenuDrawer.OnDrawerStateChangeListener listener = new MenuDrawer.OnDrawerStateChangeListener() {
            // A new forwarding listener is set on each call, so drawer state changes go to the
            // active login screen when there is one and otherwise to the current screen group.
            @Override
            public void onDrawerStateChange(int oldState, int newState) {
                if (mLoginContent != null && mLoginContent.isActiveScreen()) {
                    mLoginContent.getCurrentDisplayContent().onMenuDrawerStateChange(oldState, newState);
                } else if (mContentGroupLayout != null) {
                    mContentGroupLayout.getCurrentDisplayContent().onMenuDrawerStateChange(oldState, newState);
                }
            }
        };
        mMenuDrawer.setOnDrawerStateChangeListener(listener);

        // add content view
        contentFrameLayout.removeAllViews();
        contentFrameLayout.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // pushInfoView is added after the content so it draws on top, filling the frame.
        contentFrameLayout.addView(pushInfoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        contentFrameLayout.invalidate();

        // With isClose false the drawer is left in its current state.
        if (isClose) {
            mMenuDrawer.closeMenu();
        }
    }

    /**
     * 画面を切り替える
     */
    public void changeScreen(int screenId, boolean isKeepLastScreenName, boolean isAnimatingClose, Object viewModel) {
        // Without animation the switch happens at once; otherwise it waits for the drawer.
        if (!isAnimatingClose) {
            openScreen(screenId, isKeepLastScreenName, viewModel);
            return;
        }
        final int fscreenId = screenId;
        final boolean fIsKeepLastScreenName = isKeepLastScreenName;
        final Object finalViewModel = viewModel;

        // setOnDrawerStateChangeListener
        MenuDrawer.OnDrawerStateChangeListener listener = new MenuDrawer.OnDrawerStateChangeListener() {
            @Override
            public void onDrawerStateChange(int oldState, int newState) {
                // Acts once the drawer reports state 8, removing itself first so the screen opens
                // only once.
                if (newState == 8) {
                    mMenuDrawer.setOnDrawerStateChangeListener(null);
                    openScreen(fscreenId, fIsKeepLastScreenName, finalViewModel);
                }
            }
        };
        mMenuDrawer.setOnDrawerStateChangeListener(listener);
        mMenuDrawer.openMenu(false);
    }

    /**
     * ショートカットのタップから画面を起動
     */
    public void changeScreenAtTapShortcut(int screenId) {
        // Ids 0 and 14 open directly; other ids are looked up in the menu so items that have a URI
        // open in the browser.
        if (screenId == 0) {
            openRateScreen();
        } else if (screenId == 14) {
            openScreen(screenId, true, null);
        } else {
            // URLを持つメニューはブラウザで開く
            MenuItemInfo itemInfo = mMenuAdapter.getItemInfoByScreenId(screenId);
            if (itemInfo != null && itemInfo.getUri() != null) {
                // Login is requested only when the item requires it and the user is logged out;
                // e.g. a login-only item tapped while logged in goes straight to the confirm
                // dialog or the browser.
                openUrl(itemInfo.getUri(), itemInfo.isRequireLogin() && raptor.userInfo.isLoggedOut());
            } else {
                openScreen(screenId, true, null);
            }
        }
    }

    /**
     * ログイン画面を作成し、ログイン後に次の画面を開く
     */
    public BaseContentGroupLayout createLoginWithPushScreen(final BaseContentGroupLayout contentGroupLayout,
                                                            final BaseContentGroupLayout currentScreen,
                                                            final Bundle args,
                                                            final boolean isKeepLastScreenName) {
        // Returns the login layout for the caller to show and does not store it in mLoginContent,
        // so destroyLoginScreen here and in the listener acts on whatever mLoginContent holds.
        mHelper.closeAllDialogsAndPopover();

        if (currentScreen != null) {
            currentScreen.pauseAllScreen();
        } else if (mContentGroupLayout != null) {
            mContentGroupLayout.pauseAllScreen();
        }

        destroyLoginScreen();

        isInLoginProcess = true;

        LoginContentLayout content = new LoginContentLayout(this);
        content.setLoginListener(loginScreenId -> {
            // clear state is in login process
            isInLoginProcess = false;

            // The listener dereferences currentScreen, so the success path needs a non-null
            // currentScreen from the caller.
            destroyLoginScreen();

            currentScreen.dispatchConfigurationChanged(getResources().getConfiguration());
            currentScreen.reset();

            // The caller-supplied group opens its next screen from currentScreen with the given
            // args once login succeeds.
            contentGroupLayout.doOpenNextScreenFromLogin(currentScreen, args);

            // notify to screen
            mMenuAdapter.onFinishLogIn();
            mMenuAdapter.notifyDataSetChanged();

            if (loginScreenId >= 0) {
                changeScreen(loginScreenId, false, false, null);
            } else if (isKeepLastScreenName) {
                // Save the screen id to settings.
                saveLastScreenMenu(mContentGroupLayout.getScreenId());
            }
        });
        return content;
    }

    public FXManager getFXManager() {
        return mFXManager;
    }

    public MainActivityHelper getHelper() {
        return mHelper;
    }

    public MainApplication getMainApplication() {
        return (MainApplication) getApplication();
    }

    public NetWatcher getNetWatcher() {
        return netWatcher;
    }

    public PushNotification getPushNotificationManager() {
        return pushNotificationManager;
    }

    public MenuDrawer getSlidingMenuManager() {
        return mMenuDrawer;
    }

    public ThemeManager getThemeManager() {
        return mThemeManager;
    }

    public boolean isDestroyedActivity() {
        return mIsDestroyedActivity;
    }

    /**
     * ネットワークに繋がっているかのフラグ
     */
    public boolean isNetworkConnected() {
        return mIsNetworkConnected;
    }

    public boolean isPausedActivity() {
        return mIsPausedActivity;
    }

    /**
     * True only when neither flag is set; both flags are cleared in onResume and set in onPause
     * and onDestroy.
     */
    public boolean isResumedActivity() {
        return !mIsDestroyedActivity && !mIsPausedActivity;
    }

    // implement OnNetworkStateChangedListener
    @Override
    public void onChangedToMobile() {
        // Mobile and Wi-Fi both count as connected; the flag is false until the first callback
        // arrives.
        mIsNetworkConnected = true;
    }

    @Override
    public void onChangedToOffline() {
        mIsNetworkConnected = false;
    }

    @Override
    public void onChangedToWifi() {
        mIsNetworkConnected = true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The helper is notified before the menu width is recalculated for the new orientation.
        mHelper.onConfigurationChanged(newConfig);

        // メニューの幅を調整
        updateMenuSize(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; the second call further down
        // also comes before it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Logger.init(this);
        Logger.info("MainActivity", "onCreate");

        // Created first because the NetWatcher callback and the rest of setup refer to it.
        raptor = new AppContext();

        // Net感知
        netWatcher = new NetWatcher();
        // Notifications stay off until the saved setting is applied once the FXManager exists.
        netWatcher.notifyEnabled = false;
        netWatcher.onConnected = () -> {
            Log.i("MainActivity", "setOnChangeWiFi_Mobile by NetWatcher");
            raptor.restartConnectionAsync();
        };

        // The return value is discarded.
        UIUtils.isRooted();

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // メニューの初期化
        mHelper = new MainActivityHelper(this);
        // The drawer is the root view; its menu panel receives the activity_main layout, which
        // holds the list set up by setupMenuList.
        mMenuDrawer = new SlidingDrawer(this);
        mMenuDrawer.setDragMode(1);
        mMenuDrawer.setId(R.id.md__layout);
        setContentView(mMenuDrawer);

        ViewGroup menuContent = (ViewGroup) mMenuDrawer.findViewById(R.id.md__menu);
        menuContent.removeAllViews();
        View menu = getLayoutInflater().inflate(R.layout.activity_main, menuContent, false);
        menuContent.addView(menu);

        updateMenuSize(getResources().getConfiguration().orientation);

        progress = new jp.ralvovik.v2.util.Progress(this);

        mThemeManager = new ThemeManager(this);

        contentFrameLayout = new FrameLayout(this);
        pushInfoView = new PushInfoView(this);

        // This chart preference is reset to false on every launch; commit writes it synchronously.
        SharedPreferences.Editor chartSetting = getSharedPreferences("Chart_Settings_prfs", 0).edit();
        chartSetting.putBoolean("ChartOrderSetting", false);
        chartSetting.commit();

        // raptorの処理をUIスレッドで実行させる
        raptor.mainThread = runnable -> runOnUiThread(runnable);

        String companyId = AppConfig.getStringOrNull("companyId");
        String channel = AppConfig.getStringOrNull("channel");
        String freePullUrl = AppConfig.getString("freePullServerURL", "null");
        String pullUrl = AppConfig.getString("pullServerURL", "null");
        String freePushUrl = AppConfig.getString("freePushServerURL", "null");
        String pushUrl = AppConfig.getString("pushServerURL", "null");
        StringBuilder info = new StringBuilder();
        info.append("information\n");
        info.append("company=" + companyId + "\n");
        info.append("channel=" + channel + "\n");
        info.append("freePull=" + freePullUrl + "\n");
        info.append("freePush=" + freePushUrl + "\n");
        info.append("pull=" + pullUrl + "\n");
        info.append("push=" + pushUrl + "\n");

        // raptorの処理を開始
        AppContext fx = raptor;
        // Both task loopers start before FirstInitAsyncTask issues raptor's first asynchronous
        // call.
        fx.taskLooper.start();
        fx.connectionTask.taskLooper.start();

        // 残っているダイアログを削除
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        // Removes a leftover fragment tagged "dialog" from the framework fragment manager; the
        // version menu uses the support manager under the same tag.
        if (prev != null) {
            getFragmentManager().beginTransaction().remove(prev).commit();
        }

        shortcutIconCache = new ShortcutIconCache();

        pushNotificationManager = new PushNotification(this, AppConfig.isDemoEnv());
        pushNotificationManager.setup();

        // The settings receive raptor as chartSettings, and the NetWatcher notify mode and screen
        // orientation are then read from those settings.
        mFXManager = getMainApplication().createFxManager(this);
        mFXManager.getAppSettings().chartSettings = raptor;
        netWatcher.notifyEnabled = mFXManager.getAppSettings().isNetWatcherNotifyMode();

        // スクリーンの回転を制御
        setRequestedOrientation(mFXManager.getAppSettings().getRotationOption().orientation);

        // スプラッシュ画面表示
        ViewGroup contentViewGroup = (ViewGroup) mMenuDrawer.findViewById(R.id.md__content);
        // The splash fills the drawer content until the init task completes successfully.
        contentViewGroup.removeAllViews();
        View splash = getLayoutInflater().inflate(R.layout.splash, contentViewGroup, false);
        contentViewGroup.addView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Swipe禁止
        mMenuDrawer.setTouchMode(0);

        //　初回アクセス時の処理をバックグラウンドで実行
        FirstInitAsyncTask task = new FirstInitAsyncTask();
        // Started last so every field the task reads has been assigned.
        task.execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("MainActivity", "onDestroy");

        // raptor is reset before the destroyed flag is set and before the screen group is
        // destroyed.
        raptor.reset();

        mIsDestroyedActivity = true;

        if (mContentGroupLayout != null) {
            mContentGroupLayout.destroy();
        }
        pushNotificationManager.destroy();
        shortcutIconCache.dispose();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pops within the screen group when it is not empty; the login layout is considered
        // only when no screen group exists. Otherwise the exit dialog appears, and the key is
        // always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mContentGroupLayout != null) {
                if (!mContentGroupLayout.isEmptyGroup()) {
                    mContentGroupLayout.backToPreviousScreenByLastChild(null);
                    return true;
                }
            } else if (mLoginContent != null) {
                if (!mLoginContent.isEmptyGroup()) {
                    mLoginContent.backToPreviousScreenByLastChild(null);
                    return true;
                }
            }
            showAppExitConfirmDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private Intent intent;

    @Override
    public void onNewIntent(Intent intent) {
        // Stored only; onResume, which follows a new intent, reads its screenId and clears it.
        this.intent = intent;
    }

    @Override
    public void onPause() {
        Logger.info("MainActivity", "onPause");
        super.onPause();

        // Watchers and event subscriptions stop before the paused flag is set, so no handler
        // reacts during the rest of the pause.
        this.netWatcher.stop();
        this.handlerList.disposeAll();
        this.raptor.pause();
        this.pushInfoView.stop();
        mIsPausedActivity = true;

        // 表示用スクリーンをpause
        if (mContentGroupLayout != null) {
            mContentGroupLayout.getCurrentDisplayContent().pauseScreen();
        }
        if (mLoginContent != null) {
            mLoginContent.getCurrentDisplayContent().pauseScreen();
        }

        // Registered again with a new receiver in onResume.
        if (mConnectivityReceiver != null) {
            unregisterReceiver(mConnectivityReceiver);
        }

        // The trend lines and settings are saved on a new thread so the pause does not wait for
        // them.
        Runnable priorDestructorFunc = () -> {
            if (this.trendLineModel != null) {
                this.trendLineModel.save();
            }
            if (this.getFXManager() != null) {
                this.getFXManager().getAppSettings().save(this);
            }
        };
        new Thread(priorDestructorFunc).start();
        // Logging resumes with Logger.start in onResume.
        Logger.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_CODE_WRITE_EXTERNAL_STORAGE:
                // An empty result array, as after a cancelled request, counts as a denial, and the
                // callback is not run.
                boolean succeeded = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (this.runnable != null && succeeded) {
                    this.runnable.run();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        Logger.info("MainActivity", "onResume");
        super.onResume();
        Logger.start();

        // clear
        for (Dialog dialog : pushDisconnectDialogList) {
            dialog.dismiss();
        }
        pushDisconnectDialogList.clear();

        // ネットワークの監視を開始
        netWatcher.start(this);

        // Connection events drive the status overlay: "connecting" and "reconnecting" show text,
        // "connected" hides it, "disconnected" does nothing, and "cantreconnect" hides it and
        // shows the reconnect dialog.
        Message.Disposable h = this.raptor.eventBus.subscribe(message -> {
            switch (message.name) {
                case "connecting":
                    pushInfoView.showInfo("サーバーに接続中...");
                    break;
                case "connected":
                    pushInfoView.stop();
                    break;
                case "reconnecting":
                    pushInfoView.showInfo("サーバーに再接続中...");
                case "disconnected":
                    break;
                case "cantreconnect":
                    pushInfoView.stop();
                    showPushDisconnectErrorDialog("接続に失敗しました。\n通信環境をご確認のうえ、再接続をお試しください。");
                    break;
            }
        });

        this.handlerList.add(h);

        // Starts from the forced-logout title and a generic message, then adjusts them per event.
        // For example, onReceiveErrorMessage while logged in appends the extra text and a
        // logged-out note; while logged out it switches to the disconnect title instead.
        Message.Disposable h2 = this.raptor.eventQueue.eventBus.subscribe(errorMessage -> {
            String title = "強制ログアウト";
            String message = "予期しないエラーが発生しました";
            switch (errorMessage.name) {
                case "onARSRejected":
                    message = "接続に失敗しました。\n通信環境をご確認ください。(ARS)";
                    break;
                case "onReceiveErrorMessage":
                    message = "接続に失敗しました。\n通信環境をご確認ください。(ERR)\n" + errorMessage.extra;
                    if (raptor.userInfo.loggedIn) {
                        message += "\nログアウトしました。";
                    } else {
                        title = "通信切断";
                    }
                    break;
                case "onOnlineStatus":
                    message = "日次処理のためログアウトしました";
                    break;
                case "onDoNotGetHBT":
                    // When logged out, a missing heartbeat stops the connection and offers a
                    // reconnect without any logout, returning before the logout below.
                    if (raptor.userInfo.loggedIn) {
                        message = "接続に失敗しました。\n通信環境をご確認ください。(NOHBT)\nログアウトしました。";
                    } else {
                        // メッセージを表示して再接続
                        Logger.error(TAG, "pushDisconnect by onDoNotGetHBT");
                        raptor.stopConnectionAsync();
                        message = "接続に失敗しました。\n通信環境をご確認のうえ、再接続をお試しください。(NOHBT)";
                        showPushDisconnectErrorDialog(message);
                        return;
                    }
                    break;
                case "onChangeServerSetting":
                    message = "サーバー保存設定変更のためログアウトしました";
                    break;
                // Also returns early: the connection stops and a reconnect dialog appears, with no
                // logout.
                case "onFailedUpdateAccount":
                    Logger.error(TAG, "pushDisconnect by onFailedUpdateAccount");
                    raptor.stopConnectionAsync();
                    message = "口座データの取得に失敗しました。\n通信環境をご確認のうえ、再接続をお試しください。";
                    showPushDisconnectErrorDialog(message);
                    return;
                case "onRequestLogoutOfPull":
                case "onRequestLogoutOfPush":
                    message = AppContext.describeError(errorMessage.extra);
                    break;
                default:
                    break;
            }

            Logger.error(TAG, "fatal error=" + message);

            final String fMessage = message;
            final String fTitle = title;
            // Every case that reaches here logs the user out, with the non-silent doLogout run as
            // the completion.
            raptor.logout(() -> doLogout(false));

            // The dialog's button reconnects push.
            final Dialog dialog = getHelper().createErrorDialog(fTitle, fMessage, "OK", null, v -> raptor.connectPushAsync());
            // ダイアログを表示(遅延する場合があるため)
            new Handler().postDelayed(() -> {
                if (isResumedActivity()) {
                    pushDisconnectDialogList.add(dialog);
                    dialog.show();
                }
            }, 200L);
        });

        this.handlerList.add(h2);

        // resume
        this.raptor.resume();
        // The flags are cleared after raptor resumes and before showReLoginAfterResume, which may
        // start login.
        mIsPausedActivity = false;
        mIsDestroyedActivity = false;

        // ダイアログ
        mHelper.onResumeActivity();

        showReLoginAfterResume();

        // BroadcastReceiver
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mConnectivityReceiver = new ConnectivityReceiver(this);
        registerReceiver(mConnectivityReceiver, filter);

        // 新しいIntentで画面IDが指定された場合
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            int screenId = -1;
            if (bundle != null) {
                screenId = bundle.getInt("screenId", -1);
            }
            if (screenId >= 0) {
                openScreen(screenId, false, null);
            }
            this.intent = null;
        }

        // The field is cleared before the deferred init runs so it can run only once; it runs
        // after every other resume step.
        if (onPostExecuteFunc != null) {
            final Runnable f = onPostExecuteFunc;
            onPostExecuteFunc = null;
            f.run();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        Logger.info("MainActivity", "onStop");
        // Background logout happens only when logged in, enabled in settings and not during a
        // login.
        if (raptor.userInfo.isLoggedOut()) {
            return;
        }
        // ログアウトを実行する
        if (mFXManager != null) {
            if (!mFXManager.getAppSettings().isLogoutAtEnterBackground()) {
                return;
            }
            if (raptor.userInfo.loggedIn) {
                if (!isInLoginProcess) {
                    // The silent logout leaves the screen as it is; the next onResume sees the
                    // logged-out state and opens login through showReLoginAfterResume.
                    raptor.logout(() -> doLogout(true));
                }
            }
        }
    }

    /**
     * ログイン処理開始
     */
    public void processLoginAndOpenScreen(final int screenId, final boolean isKeepLastScreenName,
                                          final boolean isAnimatingClose, final boolean isReLogin) {

        // Shows a login layout and, after success, switches to screenId via changeScreen, using
        // isReLogin as the animation flag.
        mHelper.closeAllDialogsAndPopover();

        if (mContentGroupLayout != null) {
            mContentGroupLayout.pauseAllScreen();
        }

        destroyLoginScreen();

        isInLoginProcess = true;

        mLoginContent = new LoginContentLayout(this);
        mLoginContent.setLoginListener(loginScreenId -> {
            // clear state is in login process
            isInLoginProcess = false;

            destroyLoginScreen();
            mMenuAdapter.onFinishLogIn();
            mMenuAdapter.notifyDataSetChanged();

            if (loginScreenId >= 0) {
                changeScreen(loginScreenId, false, false, null);
            } else {
                changeScreen(screenId, isKeepLastScreenName, isReLogin, null);
            }
        });

        // When this is not a re-login or the drawer is already visible, login shows at once and
        // the drawer closes only if isAnimatingClose is set.
        if (!isReLogin || mMenuDrawer.isMenuVisible()) {
            setMenuContentView(mLoginContent, isAnimatingClose);
            return;
        }

        MenuDrawer.OnDrawerStateChangeListener listener = new MenuDrawer.OnDrawerStateChangeListener() {
            @Override
            public void onDrawerStateChange(int oldState, int newState) {
                // Otherwise the drawer opens first and the login layout is swapped in once it
                // reports state 8, with the listener removing itself.
                if (newState == 8) {
                    mMenuDrawer.setOnDrawerStateChangeListener(null);
                    setMenuContentView(mLoginContent, true);
                }
            }
        };
        mMenuDrawer.setOnDrawerStateChangeListener(listener);
        mMenuDrawer.openMenu(false);
    }

    /**
     * ログイン処理
     */
    public void processLoginAndOpenScreen(final BaseContentGroupLayout content, final boolean isKeepLastScreenName,
                                          final boolean isAnimatingClose) {
        // A null content means re-login for the current screen group; a non-null one is a screen
        // waiting to be shown after login.
        mHelper.closeAllDialogsAndPopover();

        if (content != null) {
            content.pauseAllScreen();
        } else if (mContentGroupLayout != null) {
            mContentGroupLayout.pauseAllScreen();
        }

        destroyLoginScreen();

        isInLoginProcess = true;

        getMainApplication().setLoginContentLayout(new LoginContentLayout(this));
        mLoginContent = getMainApplication().getLoginContentLayout();
        mLoginContent.setLoginListener(screenId -> {
            // clear state is in login process
            isInLoginProcess = false;

            destroyLoginScreen();

            // The waiting content gets the current configuration, is reset, is registered with the
            // application and becomes mContentGroupLayout.
            if (content != null) {
                content.dispatchConfigurationChanged(getResources().getConfiguration());

                content.reset();

                getMainApplication().setContentGroupLayout(content);
                mContentGroupLayout = getMainApplication().getContentGroupLayout();
            }
            // With null content this shows the existing mContentGroupLayout again.
            setMenuContentView(mContentGroupLayout, true);

            mMenuAdapter.onFinishLogIn();
            mMenuAdapter.notifyDataSetChanged();
            // A non-negative id from the login flow takes priority over saving the last screen.
            if (screenId >= 0) {
                changeScreen(screenId, false, false, null);
            } else {
                if (isKeepLastScreenName) {
                    // Save the screen id to settings.
                    saveLastScreenMenu(mContentGroupLayout.getScreenId());
                }
            }
        });

        setMenuContentView(mLoginContent, true);
    }

    private void showReLoginAfterResume() {
        // A live login layout is resumed and kept, with the drawer closed; a login layout that
        // reports destroyed falls through to the checks below.
        if (mLoginContent != null) {
            mLoginContent.getCurrentDisplayContent().resumeScreen();

            if (!mLoginContent.isDestroyed()) {
                mMenuDrawer.closeMenu();
                return;
            }
        }

        // ログインが必要な画面ならログイン画面を開く
        if (mContentGroupLayout != null) {
            BaseContentGroupLayout baseContentGroupLayout = mContentGroupLayout.getCurrentDisplayContent();

            boolean isRequireLogin = baseContentGroupLayout.isRequireLogin();
            int screenId = baseContentGroupLayout.getRootScreenId();

            boolean isLoginNeeded = raptor.userInfo.isLoggedOut();
            // A screen that needs login while the user is logged out opens login instead of
            // resuming; only the other case resumes the screen.
            if (isRequireLogin && isLoginNeeded) {
                if (MainActivityHelper.isSupportChangeScreenId(screenId)) {
                    processLoginAndOpenScreen(screenId, false, true, true);
                } else {
                    processLoginAndOpenScreen(null, false, true);
                }
                return;
            }
            baseContentGroupLayout.resumeScreen();
        }
    }

    /**
     * サイドメニューをセット
     */
    public void setupMenuList() {
        // Called at init and after every logout; each call styles the list and installs a new
        // adapter and click listener.
        StickyListHeadersListView list = (StickyListHeadersListView) findViewById(R.id.list);
        list.setSelector(mThemeManager.getItemBgSlideMenu());
        list.setDividerHeight(1);
        list.setBackgroundColor(mThemeManager.getColorFromKey("MENU_BACKGROUND_COLOR"));
        int colorId = mThemeManager.getColorFromKey("MENU_SEPARATOR_COLOR");
        list.setDivider(new ColorDrawable(colorId));

        mMenuAdapter = new MenuAdapter(this);
        list.setAdapter(mMenuAdapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final MenuItemInfo itemInfo = mMenuAdapter.getItemInfo(position);
                // The item id is used as the screen id.
                int screenId = (int) id;

                // Id 13 shows the logout confirmation only when logged in and never opens a
                // screen.
                if (screenId == 13) {
                    if (raptor.userInfo.isLoggedOut()) {
                        return;
                    }

                    showConfirmLogout();
                    return;
                }
                // Id 25 shows the version dialog and then continues into the checks below.
                if (screenId == 25) {
                    if (versionMenuDialogFragment == null)
                        versionMenuDialogFragment = new VersionMenu.MenuDialogFragment();
                    if (!versionMenuDialogFragment.isAdded())
                        versionMenuDialogFragment.show(getSupportFragmentManager(), "dialog");
                }

                if (id == 0L) {
                    openRateScreen();
                    return;

                } else if (id == 14L) {
                    openScreen(14, true, null);
                    return;

                } else if (id == 101L) {
                    getHelper();
                    getString(R.string.ALERTVIEW_BUTTON_CLOSE);
                    return;

                } else if (id == 102L) {
                    return;

                } else if (itemInfo.getUri() != null) {
                    // Login is required only for items that need it while the user is logged out.
                    openUrl(itemInfo.getUri(), itemInfo.isRequireLogin() && raptor.userInfo.isLoggedOut());
                } else {
                    // ネイティブの画面を開く
                    openScreen(screenId, true, null);
                }
            }
        });
    }

    /**
     * アプリ終了時のダイアログを表示
     */
    public void showAppExitConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_caution)
                .setMessage(R.string.message_quit_application)
                .setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The activity finishes and its task is moved to the back.
                        MainActivity.this.finish();
                        MainActivity.this.moveTaskToBack(true);
                    }
                })
                .setNegativeButton(R.string.label_cancel, null)
                .show();
    }

    /**
     * 画面の向きに応じてメニューの幅を設定する
     *
     * @param orientation スクリーンの向き
     */
    private void updateMenuSize(int orientation) {
        // For example, a width of 1080 gives a 756-pixel menu in landscape (0.7) and 972 pixels in
        // other orientations (0.9).
        double screenWidth = ScreenUtils.getScreenWidth(this);
        int menuWidth;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            menuWidth = (int) (screenWidth * 0.7);
        } else {
            menuWidth = (int) (screenWidth * 0.9);
        }

        mMenuDrawer.setMenuWidth(menuWidth);
    }

    /**
     * 進捗ダイアログを表示する
     */
    public AlertDialog showProgress() {
        // The dialog cannot be cancelled by the user, so the caller must dismiss the returned
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.progress_dialog);
        View v = getLayoutInflater().inflate(R.layout.progress_dialog, null);
        builder.setView(v);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setOwnerActivity(this);
        dialog.show();
        return dialog;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void applyWriteExternalStoragePermission(Runnable onAllowFunc) {
        // checkSelfPermission and requestPermissions exist from API 23, which the TargetApi
        // annotation marks.
        int permissionId;
        permissionId = checkSelfPermission(WRITE_EXTERNAL_STORAGE);
        if (permissionId != PackageManager.PERMISSION_GRANTED) { // 未許可
            // Only the latest pending callback is kept; onRequestPermissionsResult runs it if the
            // permission is granted.
            this.runnable = onAllowFunc;
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, REQ_CODE_WRITE_EXTERNAL_STORAGE);
            return;
        }
        // Already granted: the callback runs at once, and a null callback is skipped.
        if (onAllowFunc != null) {
            onAllowFunc.run();
        }
    }

    /**
     * プッシュ再接続待ちエラーダイアログを表示(ログアウトなし)
     *
     * @param errorMessage 表示するエラーメッセージ
     */
    private void showPushDisconnectErrorDialog(String errorMessage) {
        final MainActivity activity = this;
        // The dialog is created before the state checks; when the activity is destroyed or paused
        // it is neither shown nor tracked.
        final Dialog dialog = getHelper().createErrorDialog("通信切断", errorMessage, "再接続", null, v -> activity.raptor.connectPushAsync());
        if (isDestroyedActivity()) return;
        if (isPausedActivity()) return;
        pushDisconnectDialogList.add(dialog);
        dialog.show();
    }

    /**
     * ログアウト確認ダイアログを表示
     */
    private void showConfirmLogout() {
        getHelper().showConfirmDialog(
                null,
                getString(R.string.LOGOUT_CONFIRM),
                getString(R.string.LOGOUT_EXECUTE_BUTTON),
                getString(R.string.ALERTVIEW_BUTTON_CANCEL),
                new ConfirmDialogListener() {
                    @Override
                    public void onConfirmAction() {
                        // The completion runs a non-silent doLogout, and push reconnection is
                        // requested right after the logout call.
                        raptor.logout(() -> doLogout(false));
                        raptor.connectPushAsync();
                    }

                    @Override
                    public void onCancelAction() {

                    }
                });
    }
}
