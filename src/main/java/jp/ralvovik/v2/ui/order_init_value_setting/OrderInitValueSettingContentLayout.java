/*
 * Builds the screen for default order settings: pickers for new-order and close-order kinds,
 * expiry, settlement sequence, carry-over and fill-message style, switches for straddle and
 * confirmation prompts, and three preset quantities. setupView wires each control to AppSettings
 * and then calls setupValues to load the stored values into them. Chooser selections are written
 * to AppSettings as soon as they are picked. Switch states and the expiry-day count are written
 * only by saveSetting, which runs on back navigation and on destroy. A button click records the
 * pending picker in mType, and onRespondResultListener uses it to decide which button and value
 * the picked number goes to.
 */
package jp.ralvovik.v2.ui.order_init_value_setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import com.welsavex.lib.picker.PickerCallback;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.model.Dates;
import jp.ralvovik.ui.ChooserView;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

import org.backport.android.widget.switchview.ToggleSwitch;

/**
 * 注文初期値設定画面.
 */
@SuppressLint("ViewConstructor")
public class OrderInitValueSettingContentLayout extends BaseContentGroupLayout implements View.OnClickListener, PickerCallback {
    /**
     * Log tag used by setupView, onClick and onRespondResultListener; onDestroy logs under its own
     * literal tag instead.
     */
    private static final String TAG = "OrderInitValueSettingContentLayout";

    // 新規注文方法
    private ChooserView mOrderMethod;
    // 執行条件
    private ChooserView mOpenOrderType;
    // 有効期限
    private ChooserView mOrderExpireType;
    // 有効日設定
    private Button mInitDateSpecify;
    // 両建て設定
    private ToggleSwitch mSwitchStraddle;
    // 決済順序設定
    private ChooserView mCloseSeq;
    // 繰越設定
    private ChooserView mCloseOption;
    // 成行注文の確認画面を表示する
    private ToggleSwitch mSwitchMarketOrderConfirmDisplay;
    // 全決済ボタンを表示する
    private ToggleSwitch mSwitchEnableAllCloseOrder;
    // 全決済時に確認画面を表示する
    private ToggleSwitch mSwitchConfirmAllCloseOrder;
    // ポジションロック時に確認画面を表示する
    private ToggleSwitch mSwitchConfirmPositionLock;
    // 成行決済を保有一覧で出すか否か
    private ToggleSwitch switchMarketOrderFromPositionList;
    // 決済注文方法
    private ChooserView mCloseOrderMethod;
    // 決済注文タイプ
    private ChooserView mCloseOrderType;
    // 決済注文価格の基準
    private ChooserView mCloseOrderPriceOrigin;
    // プリセット数量１
    private Button mPresetQty1;
    // プリセット数量２
    private Button mPresetQty2;
    // プリセット数量３
    private Button mPresetQty3;
    // クイック注文の約定メッセージ表示タイプ
    private ChooserView mYakujyoMessageQuickType;
    // 約定メッセージ表示タイプ
    private ChooserView mYakujyoMessageType;
    // 現在のイベント内容
    private EventType mType;

    /**
     * Records which picker is open: onClick sets it before showing the picker, and
     * onRespondResultListener switches on it to route the result.
     */
    enum EventType {
        // 新規注文有効日
        ORDER_EXPIRE_DAYS,
        // プリセット数量１
        PRESET_QTY_1,
        // プリセット数量２
        PRESET_QTY_2,
        // プリセット数量３
        PRESET_QTY_3
    }

    /**
     * The base-screen flags are set first, and setupView runs last, so every control is found and
     * loaded with stored values before the constructor returns.
     */
    public OrderInitValueSettingContentLayout(MainActivity mainActivity) {
        super(mainActivity);

        setEnabledFXService(false);
        // 第2階層バーを表示しない
        setShowSecondBar(false);
        // ルート画面を設定する
        setRootScreenId(10);
        // 画面タイトルを設定する
        setTitle(R.string.MENUITEM_ORDER_SETTING);
        // ログインが必要な画面とする
        setRequireLogin(true);
        // 右上ボタン無効状態とする.
        setEnabledTopRightBtn(false);

        // Also calls setupValues, so the fields are filled from AppSettings here and not only on
        // reset.
        setupView();
    }

    /**
     * Writes back only the values that live in the views (switches, the expiry button's tag, the
     * preset button texts); chooser values were already stored by their listeners. Parse failures
     * and null views are not caught here, so they reach the caller; onDestroy catches and logs
     * them.
     */
    private void saveSetting() {
        AppSettings appSettings = getFXManager().getAppSettings();

        // 有効日指定
        if (mInitDateSpecify.getTag() != null) {
            // The tag is non-null only after a pick in onRespondResultListener (setupValues clears
            // it), so an untouched expiry button leaves the stored interval as it was; the Integer
            // tag is read back through toString and parseInt.
            appSettings.putInt("order_expire_interval", Integer.parseInt(mInitDateSpecify.getTag().toString()));
        }

        // 両建て設定
        boolean isStraddle = mSwitchStraddle.isChecked();
        // Straddle is stored as 1 for on and 2 for off; setupValues treats only 1 as on, so any
        // other stored value shows the switch off.
        appSettings.setStraddle(isStraddle ? 1 : 2);
        // The same flag is also pushed to the FX manager for both normal and quick orders, so
        // those take the change without rereading AppSettings.
        getFXManager().setOrderStraddle(isStraddle);
        getFXManager().setQuickOrderStraddle(isStraddle);

        // 成行注文の確認画面を表示する
        appSettings.putObject("market_order_confirm_on", mSwitchMarketOrderConfirmDisplay.isChecked());
        // 全決済ボタンを表示する
        appSettings.putObject("enable_all_close_button", mSwitchEnableAllCloseOrder.isChecked());
        // 全決済時に確認画面を表示する
        appSettings.putObject("confirm_all_close", mSwitchConfirmAllCloseOrder.isChecked());
        // ポジションロック時に確認画面を表示する
        appSettings.putObject("confirm_position_lock", mSwitchConfirmPositionLock.isChecked());
        // 成行決済を保有一覧で出すか否か
        appSettings.putObject("market_order_from_position_list", switchMarketOrderFromPositionList.isChecked());
        // if off remove action marketOrder from positionList
        if (!appSettings.isMarketOrderFromPositionList() &&
                appSettings.getOnTapPositionCell() == 5) {
            // Runs after the switch value has been stored above; when that option is off and the
            // position-cell tap action is 5, the action is set to 0.
            appSettings.setOnTapPositionCell(0);
        }
        // プリセット数量設定
        int[] presetQtyArray = {
                Integer.parseInt(mPresetQty1.getText().toString()),
                Integer.parseInt(mPresetQty2.getText().toString()),
                Integer.parseInt(mPresetQty3.getText().toString())
        };
        // The three quantities come from the button texts, which setupValues and
        // onRespondResultListener always set to plain integers; for example texts "1", "10", "100"
        // give {1, 10, 100}.
        appSettings.setPresetQuantities(presetQtyArray);
    }

    /**
     * Copies AppSettings into the controls; called at the end of setupView and again from reset.
     * Choosers are matched by stored code; switches and buttons take the value directly.
     */
    private void setupValues() {
        AppSettings appSettings = getFXManager().getAppSettings();

        int orderMethod = appSettings.getOrderMethod();
        // Selection is by item code, so the stored int must be one of the codes passed to setItems
        // in setupView.
        mOrderMethod.setSelectedItemByCode(orderMethod);

        int openOrderType = appSettings.getOpenOrderType();
        mOpenOrderType.setSelectedItemByCode(openOrderType);

        int orderExpireType = appSettings.getOrderExpireType();
        mOrderExpireType.setSelectedItemByCode(orderExpireType);

        int interval = appSettings.getOrderExpireInterval();
        // Clearing the tag marks "no pending pick", so a later saveSetting keeps the stored
        // interval; reset therefore drops an expiry pick that was not yet saved.
        this.mInitDateSpecify.setTag(null);
        // The count goes in front of the unit string, e.g. an interval of 5 shows as "5 " followed
        // by the days label.
        this.mInitDateSpecify.setText(String.format("%d " + getResources().getString(R.string.setting_init_order_expire_days), interval));

        // Only the stored value 1 turns the switch on; see the encoding in saveSetting.
        mSwitchStraddle.setChecked(appSettings.getStraddle() == 1);

        int closeSeq = appSettings.getCloseSeq();
        mCloseSeq.setSelectedItemByCode(closeSeq);

        int closeOption = appSettings.getCloseOption();
        mCloseOption.setSelectedItemByCode(closeOption);

        mSwitchMarketOrderConfirmDisplay.setChecked(appSettings.isMarketOrderConfirmOn());

        mSwitchEnableAllCloseOrder.setChecked(appSettings.isEnableAllCloseButton());

        mSwitchConfirmAllCloseOrder.setChecked(appSettings.isConfirmAllClose());

        mSwitchConfirmPositionLock.setChecked(appSettings.isConfirmPositionLock());
        // The listener is attached after setChecked, so loading a stored "on" value shows no
        // dialog; each reset call replaces it. Turning the switch on only shows an informational
        // dialog with a close button, and the value is still stored by saveSetting.
        mSwitchConfirmPositionLock.setOnCheckedChangeListener((buttonView,isChecked) -> {
            if (isChecked) {
                mMainActivity.getHelper().showErrorDialog(null, getString(R.string.message_confirm_position_lock_setting), getString(R.string.ALERTVIEW_BUTTON_CLOSE),null);
            }
        });

        switchMarketOrderFromPositionList.setChecked(appSettings.isMarketOrderFromPositionList());

        int closeOrderMethod = appSettings.getCloseOrderMethod();
        mCloseOrderMethod.setSelectedItemByCode(closeOrderMethod);

        int closeOrderType = appSettings.getCloseOrderType();
        mCloseOrderType.setSelectedItemByCode(closeOrderType);

        int closeOrderPriceOrigin = appSettings.getCloseOrderPriceOrigin();
        mCloseOrderPriceOrigin.setSelectedItemByCode(closeOrderPriceOrigin);

        // Indexes 0 to 2 are read, so getPresetQuantities must return at least three entries.
        this.mPresetQty1.setText(Integer.toString(appSettings.getPresetQuantities()[0]));
        this.mPresetQty2.setText(Integer.toString(appSettings.getPresetQuantities()[1]));
        this.mPresetQty3.setText(Integer.toString(appSettings.getPresetQuantities()[2]));

        int yakujyoMessageQuickType = appSettings.getYakujyoMessageQuickType();
        mYakujyoMessageQuickType.setSelectedItemByCode(yakujyoMessageQuickType);

        int yakujyoMessageType = appSettings.getYakujyoMessageType();
        mYakujyoMessageType.setSelectedItemByCode(yakujyoMessageType);

        new StringBuilder("order_method: ").append(orderMethod);
        new StringBuilder("open_order_type: ").append(openOrderType);
        new StringBuilder("order_expire_type: ").append(orderExpireType);
        new StringBuilder("order_expire_interval: ").append(interval);
        new StringBuilder("straddle: ").append(appSettings.getStraddle());
        new StringBuilder("close_seq: ").append(closeSeq);
        new StringBuilder("close_option: ").append(closeOption);
        new StringBuilder("is_market_order_confirm_on: ").append(appSettings.isMarketOrderConfirmOn());
        new StringBuilder("is_enable_all_close_btn: ").append(appSettings.isEnableAllCloseButton());
        new StringBuilder("is_confirm_all_close: ").append(appSettings.isConfirmAllClose());
        new StringBuilder("is_confirm_position_lock: ").append(appSettings.isConfirmPositionLock());
        new StringBuilder("close_order_method: ").append(appSettings.getCloseOrderMethod());
        new StringBuilder("close_order_type: ").append(appSettings.getCloseOrderType());
        new StringBuilder("close_order_price_origin: ").append(appSettings.getCloseOrderPriceOrigin());
        new StringBuilder("preset_qty_1: ").append(appSettings.getPresetQuantities()[0]);
        new StringBuilder("preset_qty_2: ").append(appSettings.getPresetQuantities()[1]);
        new StringBuilder("preset_qty_3: ").append(appSettings.getPresetQuantities()[2]);
        new StringBuilder("yakujyo_message_quick_type: ").append(appSettings.getYakujyoMessageQuickType());
        new StringBuilder("yakujyo_message_type: ").append(appSettings.getYakujyoMessageType());
    }

    /**
     * Everything is inside one try block: if any lookup or setup throws, the exception is logged
     * and the remaining steps, including setupValues, are skipped, leaving later fields null. This
     * relies on the views of R.layout.order_init_value_setting already being in this layout's
     * tree.
     */
    private void setupView() {
        try {
            TableLayout tb = findViewById(R.id.tb_order_init_value_setting);
            // Applies the theme's table background to the main table and to tables 3, 4 and 5.
            getThemeManager().setBgTable(tb);

            TableLayout tb3 = findViewById(R.id.table3);
            getThemeManager().setBgTable(tb3);
            TableLayout tb4 = findViewById(R.id.table4);
            getThemeManager().setBgTable(tb4);
            TableLayout tb5 = findViewById(R.id.table5);
            getThemeManager().setBgTable(tb5);

            // All twelve separator views get the same theme color key.
            findViewById(R.id.view1).setBackgroundColor(getThemeManager().getColorFromKey("TABLEVIEW_SEPARATOR_COLOR"));
            findViewById(R.id.view2).setBackgroundColor(getThemeManager().getColorFromKey("TABLEVIEW_SEPARATOR_COLOR"));
            findViewById(R.id.view3).setBackgroundColor(getThemeManager().getColorFromKey("TABLEVIEW_SEPARATOR_COLOR"));
            findViewById(R.id.view4).setBackgroundColor(getThemeManager().getColorFromKey("TABLEVIEW_SEPARATOR_COLOR"));
            findViewById(R.id.view5).setBackgroundColor(getThemeManager().getColorFromKey("TABLEVIEW_SEPARATOR_COLOR"));
            findViewById(R.id.view6).setBackgroundColor(getThemeManager().getColorFromKey("TABLEVIEW_SEPARATOR_COLOR"));
            findViewById(R.id.view7).setBackgroundColor(getThemeManager().getColorFromKey("TABLEVIEW_SEPARATOR_COLOR"));
            findViewById(R.id.view8).setBackgroundColor(getThemeManager().getColorFromKey("TABLEVIEW_SEPARATOR_COLOR"));
            findViewById(R.id.view9).setBackgroundColor(getThemeManager().getColorFromKey("TABLEVIEW_SEPARATOR_COLOR"));
            findViewById(R.id.view10).setBackgroundColor(getThemeManager().getColorFromKey("TABLEVIEW_SEPARATOR_COLOR"));
            findViewById(R.id.view11).setBackgroundColor(getThemeManager().getColorFromKey("TABLEVIEW_SEPARATOR_COLOR"));
            findViewById(R.id.view12).setBackgroundColor(getThemeManager().getColorFromKey("TABLEVIEW_SEPARATOR_COLOR"));

            /*
             * 新規注文方法
             */
            mOrderMethod = findViewById(R.id.btn_order_methods);

            mOrderMethod.setDialogTitle(getString(R.string.SETTING_LABEL_ORDER_METHOD));
            // Each item pairs the code that is stored with the label that is shown; the order here
            // is the order in the selection dialog.
            mOrderMethod.setItems(new SortOrderItem[]{
                    new SortOrderItem(Dates.OrderKind.NORMAL.code,  Dates.OrderKind.NORMAL.label),
                    new SortOrderItem(Dates.OrderKind.TIMED.code,   Dates.OrderKind.TIMED.label),
                    new SortOrderItem(Dates.OrderKind.OCO.code,     Dates.OrderKind.OCO.label),
                    new SortOrderItem(Dates.OrderKind.IFDONE.code,  Dates.OrderKind.IFDONE.label),
                    new SortOrderItem(Dates.OrderKind.IFOCO.code,   Dates.OrderKind.IFOCO.label)
            });

            // Persists immediately under "order_method" using the selected item's code, so leaving
            // the screen does not need to save this value again.
            mOrderMethod.itemSelectedListener = item -> getFXManager().getAppSettings().putInt("order_method", mOrderMethod.getSelectedItem().code);

            /*
             * 執行条件
             */
            mOpenOrderType = findViewById(R.id.btn_open_order_types);

            mOpenOrderType.setDialogTitle(getString(R.string.SETTING_LABEL_OPEN_ORDER_TYPE));
            mOpenOrderType.setItems(new SortOrderItem[]{
                    new SortOrderItem(Dates.OrderSubTypeB.NARI.code,    Dates.OrderSubTypeB.NARI.label),
                    new SortOrderItem(Dates.OrderSubTypeB.STREAM.code,  Dates.OrderSubTypeB.STREAM.label),
                    new SortOrderItem(Dates.OrderSubTypeB.SASI.code,    Dates.OrderSubTypeB.SASI.label),
                    new SortOrderItem(Dates.OrderSubTypeB.CSASI.code,   Dates.OrderSubTypeB.CSASI.label),
                    new SortOrderItem(Dates.OrderSubTypeB.TRAIL.code,   Dates.OrderSubTypeB.TRAIL.label)
            });
            // Stored at once under "open_order_type"; the same five sub-types are offered later
            // for close orders.
            mOpenOrderType.itemSelectedListener = item -> getFXManager().getAppSettings().putInt("open_order_type", mOpenOrderType.getSelectedItem().code);

            /*
             * 有効期限
             */
            mOrderExpireType = findViewById(R.id.btn_order_expire_types);
            mOrderExpireType.setDialogTitle(getString(R.string.SETTING_LABEL_ORDER_EXPIRE));
            mOrderExpireType.setItems(new SortOrderItem[]{
                    // 当日中
                    new SortOrderItem(Dates.Validity.DAY.code,  Dates.Validity.DAY.label),
                    // 期日なし
                    new SortOrderItem(Dates.Validity.GTC.code,  Dates.Validity.GTC.label),
                    new SortOrderItem(Dates.Validity.GTDD.code,  Dates.Validity.GTDD.label),
                    // 期日指定
                    new SortOrderItem(Dates.Validity.GTD.code,  Dates.Validity.GTD.label)
            });
            // Stored at once under "order_expire_type"; the number of expiry days is a separate
            // value set through the button below.
            mOrderExpireType.itemSelectedListener = item -> getFXManager().getAppSettings().putInt("order_expire_type", mOrderExpireType.getSelectedItem().code);

            /*
             * 有効日設定
             */
            mInitDateSpecify = findViewById(R.id.btn_init_date_specify);
            // Clicks go to onClick, which opens a 0 to 39 day picker.
            mInitDateSpecify.setOnClickListener(this);
            /*
             * 両建て設定
             */
            mSwitchStraddle = findViewById(R.id.btn_crossOrder);
            // Only the on and off labels are set here; the checked state comes from setupValues
            // and is read back in saveSetting.
            mSwitchStraddle.setTextOff(getString(R.string.SETTING_LABEL_STRADDLE_OFF));
            mSwitchStraddle.setTextOn(getString(R.string.SETTING_LABEL_STRADDLE_ON));

            /*
             * 決済順序設定
             */
            mCloseSeq = findViewById(R.id.btn_close_seq);
            mCloseSeq.setDialogTitle(getString(R.string.SETTING_LABEL_CLOSE_SEQ));
            mCloseSeq.setItems(new SortOrderItem[]{
                    // 古い順
                    new SortOrderItem(Dates.SettlementOrder.FIFO.code,  Dates.SettlementOrder.FIFO.label),
                    // 新しい順
                    new SortOrderItem(Dates.SettlementOrder.LIFO.code,  Dates.SettlementOrder.LIFO.label),
                    new SortOrderItem(Dates.SettlementOrder.PLLH.code,  Dates.SettlementOrder.PLLH.label),
                    new SortOrderItem(Dates.SettlementOrder.PLHL.code,  Dates.SettlementOrder.PLHL.label)
            });

            // Unlike the other choosers, this one goes through the dedicated setter setCloseSeq
            // with the item's code. The smaller text size is set only on this chooser and on the
            // price-origin chooser.
            mCloseSeq.itemSelectedListener = item -> getFXManager().getAppSettings().setCloseSeq(item.code);
            mCloseSeq.textSize = 13;

            /*
             * 繰越設定
             */
            mCloseOption = findViewById(R.id.btn_close_option);
            mCloseOption.setDialogTitle(getString(R.string.SETTING_LABEL_CLOSE_OPTION));
            mCloseOption.setItems(new SortOrderItem[]{
                    // しない
                    new SortOrderItem(Dates.PostponeType.NOT.code,  Dates.PostponeType.NOT.label),
                    // する
                    new SortOrderItem(Dates.PostponeType.POSTPONE.code,  Dates.PostponeType.POSTPONE.label)
            });

            // Stored at once through setCloseOption.
            mCloseOption.itemSelectedListener = item -> getFXManager().getAppSettings().setCloseOption(item.code);

            /*
             * 成行注文の確認画面を表示する
             */
            mSwitchMarketOrderConfirmDisplay = findViewById(R.id.btn_marketOrderConfirmDisplay);

            /*
             * 全決済ボタンを表示する
             */
            mSwitchEnableAllCloseOrder = findViewById(R.id.btn_enable_all_close);

            /*
             * 全決済時に確認画面を表示する
             */
            mSwitchConfirmAllCloseOrder = findViewById(R.id.btn_confirm_all_close);

            /*
             * ポジションロック時に確認画面を表示する
             */
            mSwitchConfirmPositionLock = findViewById(R.id.btn_confirm_position_lock);

            /*
             * 成行決済を保有一覧で出すか否か
             */
            switchMarketOrderFromPositionList = findViewById(R.id.switch_market_order_from_position_list);

            /*
             * 決済注文方法
             */
            mCloseOrderMethod = findViewById(R.id.btn_close_order_methods);
            mCloseOrderMethod.setDialogTitle(getString(R.string.SETTING_LABEL_CLOSE_ORDER_METHOD));
            // Close orders offer three kinds, taken from OrderTiming rather than the five
            // OrderKind values used for new orders.
            mCloseOrderMethod.setItems(new SortOrderItem[]{
                    new SortOrderItem(Dates.OrderTiming.NORMAL.code,    Dates.OrderTiming.NORMAL.label),
                    new SortOrderItem(Dates.OrderTiming.TIMED.code,   Dates.OrderTiming.TIMED.label),
                    new SortOrderItem(Dates.OrderTiming.OCO.code,     Dates.OrderTiming.OCO.label)
            });

            // Stored at once under "close_order_method".
            mCloseOrderMethod.itemSelectedListener = item -> getFXManager().getAppSettings().putInt("close_order_method", item.code);

            /*
             * 決済注文タイプ
             */
            mCloseOrderType = findViewById(R.id.btn_close_order_types);
            mCloseOrderType.setDialogTitle(getString(R.string.SETTING_LABEL_CLOSE_ORDER_TYPE));
            mCloseOrderType.setItems(new SortOrderItem[]{
                    // 成行
                    new SortOrderItem(Dates.OrderSubTypeB.NARI.code,   Dates.OrderSubTypeB.NARI.label),
                    // ストリーミング
                    new SortOrderItem(Dates.OrderSubTypeB.STREAM.code, Dates.OrderSubTypeB.STREAM.label),
                    // 指値
                    new SortOrderItem(Dates.OrderSubTypeB.SASI.code,   Dates.OrderSubTypeB.SASI.label),
                    new SortOrderItem(Dates.OrderSubTypeB.CSASI.code,  Dates.OrderSubTypeB.CSASI.label),
                    new SortOrderItem(Dates.OrderSubTypeB.TRAIL.code,  Dates.OrderSubTypeB.TRAIL.label)
            });
            // Stored at once under "close_order_type".
            mCloseOrderType.itemSelectedListener = item -> getFXManager().getAppSettings().putInt("close_order_type", item.code);

            /*
             * 決済注文価格の基準
             */
            mCloseOrderPriceOrigin = findViewById(R.id.btn_close_order_price_origin);
            mCloseOrderPriceOrigin.setDialogTitle(getString(R.string.SETTING_LABEL_CLOSE_ORDER_PRICE_ORIGIN));
            mCloseOrderPriceOrigin.setItems(new SortOrderItem[]{
                    // 現在値
                    new SortOrderItem(Dates.PriceType.NOW.code,  Dates.PriceType.NOW.label),
                    // 新値
                    new SortOrderItem(Dates.PriceType.NEW.code,  Dates.PriceType.NEW.label),
            });

            // Stored at once under "close_order_price_origin".
            mCloseOrderPriceOrigin.itemSelectedListener = item -> getFXManager().getAppSettings().putInt("close_order_price_origin", item.code);
            mCloseOrderPriceOrigin.textSize = 13;

            mPresetQty1 = findViewById(R.id.btn_preset_qty_1);
            // All three preset buttons share onClick, which tells them apart by view id.
            mPresetQty1.setOnClickListener(this);

            mPresetQty2 = findViewById(R.id.btn_preset_qty_2);
            mPresetQty2.setOnClickListener(this);

            mPresetQty3 = findViewById(R.id.btn_preset_qty_3);
            mPresetQty3.setOnClickListener(this);

            /*
             * クイック注文の約定メッセージ表示タイプ
             */
            mYakujyoMessageQuickType = findViewById(R.id.btn_yakujyo_message_quick_type);
            mYakujyoMessageQuickType.setDialogTitle(getString(R.string.SETTING_LABEL_YAKUJYO_MESSAGE_QUICK_TYPE));
            // Both message-type choosers offer the same two items but are stored under separate
            // keys, so quick orders and normal orders can differ.
            mYakujyoMessageQuickType.setItems(new SortOrderItem[]{
                    // アラート
                    new SortOrderItem(Dates.NotifyType.ALERT.code,  Dates.NotifyType.ALERT.label),
                    // トースト
                    new SortOrderItem(Dates.NotifyType.TOAST.code,  Dates.NotifyType.TOAST.label)
            });
            // Stored at once under "yakujyo_message_quick_type".
            mYakujyoMessageQuickType.itemSelectedListener = item -> getFXManager().getAppSettings().putInt("yakujyo_message_quick_type", item.code);

            /*
             * 約定メッセージ表示タイプ
             */
            mYakujyoMessageType = findViewById(R.id.btn_yakujyo_message_type);
            mYakujyoMessageType.setDialogTitle(getString(R.string.SETTING_LABEL_YAKUJYO_MESSAGE_TYPE));
            mYakujyoMessageType.setItems(new SortOrderItem[]{
                    // アラート
                    new SortOrderItem(Dates.NotifyType.ALERT.code,  Dates.NotifyType.ALERT.label),
                    // トースト
                    new SortOrderItem(Dates.NotifyType.TOAST.code,  Dates.NotifyType.TOAST.label)
            });
            // Stored at once under "yakujyo_message_type".
            mYakujyoMessageType.itemSelectedListener = item -> getFXManager().getAppSettings().putInt("yakujyo_message_type", item.code);

            // Must come after every field above is assigned, because setupValues uses all of them.
            setupValues();
        }
        catch(Exception ex) {
            // The whole exception is logged along with its message; the screen stays up with
            // whatever was set before the failure.
            Log.e(TAG, "setupView exception: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onBackToPreviousScreen() {
        // Saves after the base handling; an exception from saveSetting is not caught on this path.
        super.onBackToPreviousScreen();
        saveSetting();
    }

    @Override
    public View onCreateContentLayout(Bundle state) {
        // Inflates with a null root, so the view is returned detached for the caller to attach.
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.order_init_value_setting,null);
    }

    @Override
    public void onDestroy() {
        // Saves again here, so the switch and preset values are kept even when the screen is
        // destroyed without going back; saving after a back navigation just writes the same values
        // again.
        super.onDestroy();

        try {
            // 現在値を保存する
            saveSetting();
        }
        catch(Exception ex) {
            Log.e("OrderInitValueSetting", "saveSettings exception: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void onPauseScreen() {
        // Only delegates; nothing is saved on pause.
        super.onPauseScreen();
    }

    @Override
    public void onClick(View v) {
        // Each case sets mType before opening the picker, because the result arrives later in
        // onRespondResultListener, which relies on mType alone.
        switch (v.getId()) {
            case R.id.btn_init_date_specify:
                mType = EventType.ORDER_EXPIRE_DAYS;

                // The picker covers 0 to 39 days and starts at the pending pick if the tag holds
                // one, or else at the stored interval.
                this.getMainActivity().getHelper().showPicker(
                        getString(R.string.SETTING_LABEL_ORDER_EXPIRE_DAYS),
                        0,
                        39,
                        this.mInitDateSpecify.getTag() != null ? Integer.parseInt(this.mInitDateSpecify.getTag().toString()) : getFXManager().getAppSettings().getOrderExpireInterval(),
                        this, getContext());
                break;
            case R.id.btn_preset_qty_1:
                mType = EventType.PRESET_QTY_1;
                // Preset pickers cover 0 to 3000 and start from the number currently shown on the
                // clicked button.
                showPicker(
                        getString(R.string.SETTING_LABEL_PRESET_QTY_1),
                        0,
                        3000,
                        Integer.parseInt(((Button) v).getText().toString()),
                        this,
                        getContext());
                break;
            case R.id.btn_preset_qty_2:
                mType = EventType.PRESET_QTY_2;
                showPicker(
                        getString(R.string.SETTING_LABEL_PRESET_QTY_2),
                        0,
                        3000,
                        Integer.parseInt(((Button) v).getText().toString()),
                        this,
                        getContext());
                break;
            case R.id.btn_preset_qty_3:
                mType = EventType.PRESET_QTY_3;
                showPicker(
                        getString(R.string.SETTING_LABEL_PRESET_QTY_3),
                        0,
                        3000,
                        Integer.parseInt(((Button) v).getText().toString()),
                        this,
                        getContext());
                break;
            default:
                // Reached only if another view registers this listener.
                Log.w(TAG, "Specify View#id not defined. id=" + v.getId());
                break;
        }
    }

    /**
     * Picker result callback: the string is parsed as an int, stored for the target chosen by
     * mType, and shown on that button.
     */
    @Override
    public void onRespondResultListener(String result) { // pick
        // A null or empty result counts as 0, so parseInt below gets "0" instead of failing.
        if (result == null || result.length() == 0) {
            result = "0";
        }
        // get setting
        AppSettings appSetting = getFXManager().getAppSettings();
        // The array read from settings is changed in place for preset picks and written back at
        // the end.
        int[] presetQty = appSetting.getPresetQuantities();
        Button bt;
        switch (mType){
            case ORDER_EXPIRE_DAYS:
                // The number goes only into the tag, to be stored later by saveSetting; the shown
                // text adds the unit, e.g. "7" becomes "7 " plus the days label.
                this.mInitDateSpecify.setTag(Integer.parseInt(result));
                result += " " + getString(R.string.setting_init_order_expire_days);
                bt = this.mInitDateSpecify;
                break;
            case PRESET_QTY_1:
                // Each preset case writes its own index: PRESET_QTY_1 goes to 0, 2 goes to 1, 3
                // goes to 2.
                presetQty[0] = Integer.parseInt(result);
                bt = this.mPresetQty1;
                break;
            case PRESET_QTY_2:
                presetQty[1] = Integer.parseInt(result);
                bt = this.mPresetQty2;
                break;
            case PRESET_QTY_3:
                presetQty[2] = Integer.parseInt(result);
                bt = this.mPresetQty3;
                break;
            default:
                Log.w(TAG, "Specify type not defined. mType=" + mType);
                // Returns before setText and the store, so an unexpected type changes nothing.
                return;
        }
        // Preset buttons show just the number, which saveSetting later parses back.
        bt.setText(result);
        // Presets are stored at once; in the expiry case the unchanged array is written back as it
        // was.
        appSetting.setPresetQuantities(presetQty);
    }

    /**
     * A cancelled picker leaves the button, its tag and the settings as they were.
     */
    @Override
    public void onCancelListener() {
        // do nothing
    }

    /**
     * Reloads every control from AppSettings, which also clears any unsaved expiry pick (see
     * setupValues).
     */
    @Override
    public void reset() {
        // 各設定値反映
        setupValues();
    }
}
