/*
 * Settings screen for app-wide preferences. It fills chooser controls from tables of code and
 * label items and selects the stored value in each. Most choices are written to AppSettings at
 * once by selection listeners. When the screen pauses or is destroyed, saveSetting stores the
 * logout and fingerprint switches and applies the stored intervals to the rate cache and the
 * kaikei calculator. The constructor sets up the base layout and then calls setupView, which wires
 * every control and ends with setupValues. Taps on the shortcut and design rows or buttons open
 * sub-screens; on return, the shortcut pane is rebuilt.
 */
package jp.ralvovik.v2.ui.application_init_setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import androidx.biometric.BiometricManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.ui.ChooserView;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.design_setting.DesignSettingContentLayout;
import jp.ralvovik.v2.ui.shortcut_setting.ShortcutSettingContentLayout;

import org.backport.android.widget.switchview.ToggleSwitch;

/**
 * The only constructor takes a MainActivity rather than the standard Context and AttributeSet
 * forms, which the lint check for custom view constructors reports.
 */
@SuppressLint("ViewConstructor")
public class ApplicationInitSettingContentLayout extends BaseContentGroupLayout implements View.OnClickListener {
    private static final String TAG = "ApplicationInitSettingContentLayout";
    private ChooserView mSelectedLaunchView, mAutoUpdateInterval, mChartUpdateInterval, mKaikeiUpdateInterval;
    private ChooserView mOnTapRateCell, mOnTapPositionCell, mRotationOptions, mOnTapOrderListCell;
    private ChooserView mImeTypeOrderQty, mImeTypeSlippage, mImeTypeOrderPrice;
    private ToggleSwitch mSwitchLogoutAtEnterBg;
    private ToggleSwitch mSwitchFingerprintAuthentication;
    /**
     * Set at the start of onClick to the id of the clicked view, before the switch chooses which
     * screen to open.
     */
    private int mType;

    /**
     * Java runs the item-array field initializers right after super(...) returns, so the tables
     * are filled before setupView reads them at the end of this constructor.
     */
    public ApplicationInitSettingContentLayout(MainActivity mainActivity) {
        super(mainActivity);

        setEnabledFXService(false);
        setShowSecondBar(false);
        setRootScreenId(12);
        setTitle(R.string.MENUITEM_APPLICATION_SETTING);
        setEnabledTopRightBtn(false);

        setupView();
    }

    /**
     * List order is the display order and codes are not indices: code 5 comes before 4.
     * setSelectedItemByCode matches by code, so a stored launch_view of 4 selects the last entry.
     */
    private SortOrderItem[] launchViewItems = new SortOrderItem[] {
            new SortOrderItem(0, "レート一覧"),
            new SortOrderItem(1, "チャート"),
            new SortOrderItem(2, "ポジション一覧"),
            new SortOrderItem(3, "クイック注文"),
            new SortOrderItem(5, "ポジション集計"),
            new SortOrderItem(4, "最後に開いた画面"),
    };

    /**
     * Codes are milliseconds, as the labels show (500 is 0.5秒). Code 0 is the real-time option,
     * and saveSetting passes the value to the rate cache.
     */
    private SortOrderItem[] autoUpdateIntervalItems = new SortOrderItem[] {
            new SortOrderItem(0, "リアルタイム"),
            new SortOrderItem(500, "0.5秒"),
            new SortOrderItem(1000, "1秒"),
            new SortOrderItem(2000, "2秒"),
    };
    /**
     * Unlike the auto-update list, there is no real-time entry here; 500 ms is the shortest
     * interval.
     */
    private SortOrderItem[] chartUpdateIntervalItems = new SortOrderItem[] {
            new SortOrderItem(500, "0.5秒"),
            new SortOrderItem(1000, "1秒"),
            new SortOrderItem(2000, "2秒"),
    };

    /**
     * saveSetting applies the stored value from this range (500 to 5000 ms) to the kaikei
     * calculator.
     */
    private SortOrderItem[] kaikeiUpdateIntervalItems = new SortOrderItem[] {
            new SortOrderItem(500, "0.5秒"),
            new SortOrderItem(1000, "1秒"),
            new SortOrderItem(2000, "2秒"),
            new SortOrderItem(3000, "3秒"),
            new SortOrderItem(4000, "4秒"),
            new SortOrderItem(5000, "5秒"),
    };

    /**
     * Code 0 means no fixed action, so the user chooses each time; codes 1 to 5 each name a screen
     * opened on tap.
     */
    private SortOrderItem[] onTapRateCellItems = new SortOrderItem[] {
            new SortOrderItem(0, "なし（都度選択）"),
            new SortOrderItem(1, "チャート"),
            new SortOrderItem(2, "クイック注文"),
            new SortOrderItem(3, "注文"),
            new SortOrderItem(4, "決済注文"),
            new SortOrderItem(5, "全決済注文"),
    };

    /**
     * This is only the base list: setupView copies it and may append code 5 before handing it to
     * the chooser.
     */
    private SortOrderItem[] onTapPositionCellItems = new SortOrderItem[] {
            new SortOrderItem(0, "なし（都度選択）"),
            new SortOrderItem(1, "ポジション詳細"),
            new SortOrderItem(2, "決済注文一覧"),
            new SortOrderItem(3, "決済注文入力"),
            new SortOrderItem(4, "チャート"),
    };

    /**
     * Codes and labels come from Dates.ScreenOrientation, so the stored code round-trips through
     * fromCode in the rotation listener.
     */
    private SortOrderItem[] rotationItems = new SortOrderItem[] {
            new SortOrderItem(Dates.ScreenOrientation.ROTATABLE.code, Dates.ScreenOrientation.ROTATABLE.label),
            new SortOrderItem(Dates.ScreenOrientation.PORTRAIT.code, Dates.ScreenOrientation.PORTRAIT.label),
    };

    private SortOrderItem[] onTapOrderListCellItems = new SortOrderItem[] {
            new SortOrderItem(0, "なし（都度選択）"),
            new SortOrderItem(1, "注文詳細"),
            new SortOrderItem(2, "注文変更"),
            new SortOrderItem(3, "注文取消"),
    };

    /**
     * All three input-method choosers share this table; listeners convert the code with
     * Dates.InputMode.fromCode before storing it.
     */
    private SortOrderItem[] imeTypeItems = new SortOrderItem[] {
            new SortOrderItem(0, "ピッカー"),
            new SortOrderItem(1, "キーパッド"),
    };

    /**
     * Queried again on each call, so the result reflects the current hardware and enrollment
     * state, not a cached one.
     */
    private int canBiometricAuthenticate(){
        BiometricManager mBiometricManager = BiometricManager.from(getContext());
        int status = mBiometricManager.canAuthenticate();
        return status;
    }

    /**
     * Only the two switches are written here, because the choosers persist on selection. The
     * intervals are read back from AppSettings after the listeners have already stored them.
     */
    private void saveSetting() {
        AppSettings as = getFXManager().getAppSettings();
        as.putObject("logout_at_enter_background", mSwitchLogoutAtEnterBg.isChecked());
        // Applies the stored intervals to the live rate cache and kaikei calculator, so a new
        // choice takes effect when the screen is left.
        getMainActivity().raptor.rateCache.setInterval(as.getAutoUpdateInterval());
        getMainActivity().raptor.kaikeiCalculator.setInterval(as.getKaikeiUpdateInterval());
        // The switch is null when there is no biometric hardware, and disabled when biometrics
        // were not usable at setup. In both cases the stored preference and notification state are
        // left unchanged.
        if (mSwitchFingerprintAuthentication != null && mSwitchFingerprintAuthentication.isEnabled()) {
            as.setFingerprintAuthentication(mSwitchFingerprintAuthentication.isChecked());
            as.clearFingerprintNotification();
        }
    }

    /**
     * Must run after setupView has assigned every chooser and switch field; it only pushes stored
     * values into the controls and writes nothing back.
     */
    private void setupValues() {
        AppSettings as = getFXManager().getAppSettings();
        int launchView = as.getLaunchView();
        mSelectedLaunchView.setSelectedItemByCode(launchView);
        int updateInterval = as.getAutoUpdateInterval();
        mAutoUpdateInterval.setSelectedItemByCode(updateInterval);
        int chartUpdateInterval = as.getChartUpdateInterval();
        mChartUpdateInterval.setSelectedItemByCode(chartUpdateInterval);
        int kaikeiUpdateInterval = as.getKaikeiUpdateInterval();
        mKaikeiUpdateInterval.setSelectedItemByCode(kaikeiUpdateInterval);
        mRotationOptions.setSelectedItemByCode(as.getRotationOption().code);
        mOnTapRateCell.setSelectedItemByCode(as.getOnTapRateCell());
        mOnTapPositionCell.setSelectedItemByCode(as.getOnTapPositionCell());
        mOnTapOrderListCell.setSelectedItemByCode(as.getOnTapOrderListCell());
        mImeTypeOrderQty.setSelectedItemByCode(as.getImeOnOrderQty());
        mImeTypeOrderPrice.setSelectedItemByCode(as.getImeOnOrderPrice());
        mImeTypeSlippage.setSelectedItemByCode(as.getImeOnSlippage());
        mSwitchLogoutAtEnterBg.setChecked(as.isLogoutAtEnterBackground());
        // The switch shows on only when the stored flag is true and biometrics are usable now. A
        // stored true with nothing enrolled displays off, and because the switch is disabled,
        // saveSetting keeps the stored true.
        if (mSwitchFingerprintAuthentication != null) {
            mSwitchFingerprintAuthentication.setChecked(as.isFingerprintAuthentication()
                    && canBiometricAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS);
        }
        // These log lines read AppSettings again, not the controls, so they show stored values.
        Log.d(TAG, "launch_view: " + as.getLaunchView());
        Log.d(TAG, "auto_update_interval: " + as.getAutoUpdateInterval());
        Log.d(TAG, "chart_update_interval: " + as.getChartUpdateInterval());
        Log.d(TAG, "kaikei_update_interval: " + as.getKaikeiUpdateInterval());
        Log.d(TAG, "on_tap_rate_cell: " + as.getOnTapRateCell());
        Log.d(TAG, "on_tap_position_cell: " + as.getOnTapPositionCell());
        Log.d(TAG, "on_tap_order_list_cell: " + as.getOnTapOrderListCell());
        Log.d(TAG, "ime_type_order_qty: " + as.getImeOnOrderQty());
        Log.d(TAG, "ime_type_slippage: " + as.getImeOnSlippage());
        Log.d(TAG, "ime_type_order_price: " + as.getImeOnOrderPrice());
        Log.d(TAG, "fingerprint_authentication: " + as.isFingerprintAuthentication());
        Log.d(TAG, "logout_at_enter_background: " + as.isLogoutAtEnterBackground());
        Log.d(TAG, "rotation_option: " + as.getRotationOption());
    }

    /**
     * If any listed table view is missing, the whole method returns at once. The chooser fields
     * are then never assigned and setupValues does not run.
     */
    private void setupView() {
        int [] ids = {
                R.id.table1, R.id.table2, R.id.table3,
                R.id.table4, R.id.table5, R.id.table_shortcut,
                R.id.table_fingerprint_authentication,
                R.id.table_design
        };

        View ve;
        for(int id : ids) {
            ve = findViewById(id);
            if (ve == null) {return;}
            getThemeManager().setBgTable(ve);

            // Only these two rows act as buttons; they share onClick with the disclosure buttons
            // below.
            if (id == R.id.table_shortcut || id == R.id.table_design) {
                ve.setClickable(true);
                ve.setOnClickListener(this);
            }
        }

        mSelectedLaunchView = (ChooserView)findViewById(R.id.btn_defaultScreen);
        mSelectedLaunchView.setItems(launchViewItems);
        mSelectedLaunchView.setDialogTitle(getResources().getString(R.string.SETTING_LABEL_LAUNCH_VIEW));
        // Each chooser persists its selection immediately under its own key, rather than waiting
        // for saveSetting.
        mSelectedLaunchView.itemSelectedListener = item -> getFXManager().getAppSettings().putInt("launch_view", item.code);

        mAutoUpdateInterval = (ChooserView)findViewById(R.id.btn_timeAutoUpdate);
        mAutoUpdateInterval.setItems(autoUpdateIntervalItems);
        mAutoUpdateInterval.setDialogTitle(getResources().getString(R.string.SETTING_LABEL_AUTO_REFRESH_INTERVAL));
        mAutoUpdateInterval.itemSelectedListener = item -> getFXManager().getAppSettings().putInt("auto_update_interval", item.code);

        mChartUpdateInterval = (ChooserView)findViewById(R.id.btn_chartUpdateInterval);
        mChartUpdateInterval.setItems(chartUpdateIntervalItems);
        mChartUpdateInterval.setDialogTitle(getResources().getString(R.string.SETTING_LABEL_CHART_REFRESH_INTERVAL));
        mChartUpdateInterval.itemSelectedListener = item -> getFXManager().getAppSettings().putInt("chart_update_interval", item.code);

        mKaikeiUpdateInterval = (ChooserView)findViewById(R.id.btn_kaikeiUpdateInterval);
        mKaikeiUpdateInterval.setItems(kaikeiUpdateIntervalItems);
        mKaikeiUpdateInterval.setDialogTitle(getResources().getString(R.string.SETTING_LABEL_KAIKEI_REFRESH_INTERVAL));
        mKaikeiUpdateInterval.itemSelectedListener = item -> getFXManager().getAppSettings().putInt("kaikei_update_interval", item.code);

        mOnTapRateCell = (ChooserView)findViewById(R.id.btn_on_tap_rate_cell);
        mOnTapRateCell.setItems(onTapRateCellItems);
        mOnTapRateCell.setDialogTitle(getString(R.string.SETTING_LABEL_ON_TAP_RATE_CELL));
        mOnTapRateCell.itemSelectedListener = item -> getFXManager().getAppSettings().setOnTapRateCell(item.code);

        mRotationOptions = (ChooserView)findViewById(R.id.btn_rotation_options);
        mRotationOptions.setItems(rotationItems);
        mRotationOptions.setDialogTitle(getString(R.string.SETTING_LABEL_ROTATION_OPTIONS));
        // Besides storing the code, this applies the matching orientation to the activity at once,
        // so rotation changes before the screen is left.
        mRotationOptions.itemSelectedListener = item -> {
            getFXManager().getAppSettings().putInt("rotation_option", Dates.ScreenOrientation.fromCode(item.code).code);
            mMainActivity.setRequestedOrientation(Dates.ScreenOrientation.fromCode(item.code).orientation);
        };

        // The copy is an ArrayList because the list from Arrays.asList is fixed-size and add would
        // throw UnsupportedOperationException.
        List<SortOrderItem> tmpPositionItems = new ArrayList<>(Arrays.asList(onTapPositionCellItems));
        // Code 5 is offered only when this flag is set. Otherwise a stored 5 matches no item when
        // setupValues selects by code.
        if (getFXManager().getAppSettings().isMarketOrderFromPositionList()) {
            tmpPositionItems.add(new SortOrderItem(5, "即時成行決済"));
        }

        mOnTapPositionCell = (ChooserView)findViewById(R.id.btn_on_tap_position_cell);
        // Converts the possibly extended list back to the array form that setItems takes.
        mOnTapPositionCell.setItems(tmpPositionItems.toArray(new SortOrderItem[tmpPositionItems.size()]));
        mOnTapPositionCell.setDialogTitle(getString(R.string.SETTING_LABEL_ON_TAP_POSITION_CELL));
        mOnTapPositionCell.itemSelectedListener = item -> getFXManager().getAppSettings().setOnTapPositionCell(item.code);

        mOnTapOrderListCell = (ChooserView)findViewById(R.id.btn_on_tap_order_list_cell);
        mOnTapOrderListCell.setItems(onTapOrderListCellItems);
        mOnTapOrderListCell.setDialogTitle(getString(R.string.SETTING_LABEL_ON_TAP_ORDER_LIST_CELL));
        mOnTapOrderListCell.itemSelectedListener = item -> getFXManager().getAppSettings().setOnTapOrderListCell(item.code);

        mImeTypeOrderQty = (ChooserView)findViewById(R.id.btn_ime_type_order_qty);
        mImeTypeOrderQty.setItems(imeTypeItems);
        mImeTypeOrderQty.setDialogTitle(getString(R.string.SETTING_LABEL_IMETYPE_ORDER_QTY));
        mImeTypeOrderQty.itemSelectedListener = item -> getFXManager().getAppSettings().setImeOnOrderQty(Dates.InputMode.fromCode(item.code));

        mImeTypeSlippage = (ChooserView)findViewById(R.id.btn_ime_type_slippage);
        mImeTypeSlippage.setItems(imeTypeItems);
        mImeTypeSlippage.setDialogTitle(getString(R.string.SETTING_LABEL_IMETYPE_SLIPPAGE));
        mImeTypeSlippage.itemSelectedListener = item -> getFXManager().getAppSettings().setImeOnSlippage(Dates.InputMode.fromCode(item.code));

        mImeTypeOrderPrice = (ChooserView)findViewById(R.id.btn_ime_type_order_price);
        mImeTypeOrderPrice.setItems(imeTypeItems);
        mImeTypeOrderPrice.setDialogTitle(getString(R.string.SETTING_LABEL_IMETYPE_ORDER_PRICE));
        mImeTypeOrderPrice.itemSelectedListener = item -> getFXManager().getAppSettings().setImeOnOrderPrice(Dates.InputMode.fromCode(item.code));

        // One drawable from the theme manager serves as background for both disclosure buttons.
        Drawable img = getThemeManager().getImageFromKey("detail_disclosure_button");
        int[] btnIds = {
                R.id.btn_setting_shortcut, R.id.btn_setting_design
        };
        for(int btnId: btnIds) {
            ImageButton btn = (ImageButton)findViewById(btnId);
            btn.setOnClickListener(this);
            btn.setBackground(img);
        }

        mSwitchLogoutAtEnterBg = (ToggleSwitch)findViewById(R.id.btn_autoLogout);

        // There are three outcomes. With no hardware, the row is hidden and the switch field stays
        // null, which the null checks elsewhere rely on. With hardware but no success status, the
        // switch is shown disabled. With success, it stays enabled.
        if (canBiometricAuthenticate() == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) { //not supported
            findViewById(R.id.table_fingerprint_authentication).setVisibility(View.GONE);
        } else {
            mSwitchFingerprintAuthentication = (ToggleSwitch)findViewById(R.id.switch_fingerprint_authentication);
            //未登録の場合は設定switchをバリア状態に設定
            if (canBiometricAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) {
                mSwitchFingerprintAuthentication.setEnabled(false); //バリア状態
            }
        }

        // Called last so every field, including the fingerprint switch decision, is in place
        // before values are loaded.
        setupValues();
    }

    /**
     * Called when returning from a sub-screen; refreshes the shortcut pane.
     */
    @Override
    public void onBackFromNextScreen(Object result) {
        // The result is not inspected, so the shortcut pane is rebuilt after returning from either
        // sub-screen.
        super.onBackFromNextScreen(result);
        getShortcutPane().setup(mMainActivity);
    }

    @Override
    public void onClick(View v) {
        mType = v.getId();
        switch (v.getId()) {
            // Fall-through cases send the disclosure button and its table row to the same screen.
            case R.id.btn_setting_shortcut:
            case R.id.table_shortcut:
                // Open the shortcut setting screen
                ShortcutSettingContentLayout sc = new ShortcutSettingContentLayout(getMainActivity());
                // A fresh screen instance is built on every tap and opened with a null argument.
                openNextScreen(sc, null);
                break;
            case R.id.btn_setting_design:
            case R.id.table_design:
                DesignSettingContentLayout ds = new DesignSettingContentLayout(getMainActivity());
                openNextScreen(ds, null);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        // Inflating with a null parent means the root element's layout attributes from the XML are
        // not applied to a parent here.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.application_init_setting, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unlike onPauseScreen, saving during teardown is wrapped so any exception is logged
        // instead of escaping onDestroy.
        try {
            saveSetting();
        } catch(Exception e) {
            Log.e("ApplicationInitSetting", "saveSetting exception: " + e.getMessage(), e);
        }
    }

    @Override
    public void onPauseScreen() {
        // Saving on pause as well as on destroy means the switches and intervals are applied
        // whenever the screen stops being active.
        super.onPauseScreen();
        saveSetting();
    }
}
