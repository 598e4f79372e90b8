/*
 * Settings panel for quick orders. It inflates its layout into itself and wires input fields and
 * switches for straddle restriction, lot, take-profit/stop-loss, slippage and auto settlement.
 * applySetting loads a QuickOrderSettingParam into the widgets and stores it. getSetting reads the
 * widgets back into a new param that keeps the stored currency pair. The lot and slippage fields
 * open number pickers when clicked and save the IME mode the user picks into app settings. The
 * close button is reported through QuickOrderSettingListener.
 */
package jp.ralvovik.v2.ui.newchart.quickOrder;

import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welsavex.lib.picker.PickerCallback;
import com.welsavex.lib.picker.PresetPickerDialog;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditText;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditTextListener;
import jp.ralvovik.v2.ui.newchart.ChartToolkit;

import org.backport.android.widget.switchview.ToggleSwitch;

/**
 * 発注設定
 */
@SuppressWarnings("WeakerAccess")
public class QuickOrderSetting extends RelativeLayout {
    private ChartToolkit chartToolkit;
    private QuickOrderSettingListener listener;

    /**
     * Last param accepted by applySetting. getSetting copies its cp and the lot picker reads cp's
     * maximum, so both expect applySetting to have stored a param first.
     */
    private QuickOrderSettingParam param;

    private Button closeBtn;

    private ToggleSwitch straddleSwitch;
    private TextView lotLabel;
    private ImeSwitchableEditText lotText;
    private TextView pipDoneLabel;
    private ToggleButton pipDoneSwitch;
    private ImeSwitchableEditText slippageText;
    private ToggleSwitch autoSettlementConfirmSwitch;
    private ToggleSwitch autoSettlementEnableSwitch;

    public QuickOrderSetting(ChartToolkit chartToolkit) {
        this(chartToolkit, null);
    }

    public QuickOrderSetting(ChartToolkit chartToolkit, AttributeSet attrs) {
        this(chartToolkit, attrs, 0);
    }

    public QuickOrderSetting(ChartToolkit chartToolkit, AttributeSet attrs, int defStyle) {
        super(chartToolkit.getMainActivity(), attrs, defStyle);
        this.chartToolkit = chartToolkit;
        init();
    }

    /**
     * レイアウト初期化
     */
    private void init() {
        chartToolkit.getChartCommonSetting();
        LayoutInflater.from(getContext()).inflate(R.layout.chart_order_settings_layout, this, true);

        closeBtn = (Button) findViewById(R.id.btn_close);
        // The click is dropped when no listener has been set.
        closeBtn.setOnClickListener((View v) -> {
            if (listener != null) {
                listener.onCloseBtnClick();
            }
        });

        chartToolkit.getMainActivity().getThemeManager().setBgTable(findViewById(R.id.table));

        straddleSwitch = (ToggleSwitch) findViewById(R.id.chart_cross_switcher);
        // The labels mean "none" and "yes". A checked switch corresponds to ReferenceFlag.ARI in
        // both applySetting and getSetting.
        straddleSwitch.setTextOff("なし");
        straddleSwitch.setTextOn("あり");

        lotLabel = (TextView) findViewById(R.id.chart_order_lot_label);
        lotText = (ImeSwitchableEditText) findViewById(R.id.chart_order_lot_input);
        // Passes the field text through unchanged and saves the IME mode the user chooses into app
        // settings. lotText.setup below restores that saved mode.
        ImeSwitchableEditTextListener l1 = new ImeSwitchableEditTextListener() {
            @Override
            public String getSourceText(ImeSwitchableEditText input) {
                return input.getText().toString();
            }

            @Override
            public String completeEditText(ImeSwitchableEditText input, String source) {
                return source;
            }

            @Override
            public void setImeType(ImeSwitchableEditText view, Dates.InputMode type) {
                chartToolkit.getAppSettings().setImeOnOrderQty(type);
            }

            @Override
            public void onClick(View v) {
                // The picker's upper bound is the pair's orderMaxLot truncated to int, or
                // Integer.MAX_VALUE when no pair is set. Its start value is parsed from the
                // current field text, and a confirmed value replaces that text.
                PresetPickerDialog dialog = PresetPickerDialog.showPresetPicker(
                        chartToolkit.getMainActivity().getString(R.string.ORDER_ACTIONSHEET_LOT_LABEL),
                        param.cp != null ? (int) param.cp.orderMaxLot : (Integer.MAX_VALUE),
                        (int) Dates.IntField.parse(lotText.getValue()).value,
                        CollectionUtils.mapInts(chartToolkit.getAppSettings().getPresetQuantities(), i -> i),
                        new PickerCallback() {
                            @Override
                            public void onCancelListener() {
                            }

                            @Override
                            public void onRespondResultListener(String value) {
                                lotText.setText(value);
                            }
                        }, chartToolkit.getMainActivity());
                dialog.setOkText(chartToolkit.getMainActivity().getString(R.string.BUTTON_DONE));
                dialog.setCancelText(chartToolkit.getMainActivity().getString(R.string.ALERTVIEW_BUTTON_CANCEL));
                dialog.setCancelable(false);
            }
        };
        lotText.setup(l1, chartToolkit.getAppSettings().getImeOnOrderQty());

        pipDoneLabel = (TextView) findViewById(R.id.auto_done_label);
        pipDoneSwitch = (ToggleButton) findViewById(R.id.chart_switch_auto_done);

        slippageText = (ImeSwitchableEditText) findViewById(R.id.chart_slippage_price_input);
        // Same pass-through behaviour as the lot listener, but the IME mode is saved under the
        // slippage setting.
        ImeSwitchableEditTextListener l2 = new ImeSwitchableEditTextListener() {

            @Override
            public String getSourceText(ImeSwitchableEditText input) {
                return input.getText().toString();
            }

            @Override
            public String completeEditText(ImeSwitchableEditText input, String source) {
                return source;
            }

            @Override
            public void setImeType(ImeSwitchableEditText view, Dates.InputMode type) {
                chartToolkit.getAppSettings().setImeOnSlippage(type);
            }

            @Override
            public void onClick(View v) {
                // The picker range is 0 to 999. If a NumberFormatException occurs while the picker
                // is being built, it is logged and the click ends there.
                try {
                    chartToolkit.getMainActivity().getHelper().showPicker(
                            getResources().getString(R.string.ORDER_ACTIONSHEET_SLIPPAGE_LABEL), 0, 999,
                            (int) Dates.IntField.parse(slippageText.getValue()).value,
                            new PickerCallback() {
                                @Override
                                public void onCancelListener() {
                                }

                                @Override
                                public void onRespondResultListener(String value) {
                                    slippageText.setText(value);
                                }
                            }, getContext());
                } catch (NumberFormatException e) {
                    Log.e("ChartContentLayout2", "chart_slippage_price_input" + e.toString(), e);
                }
            }
        };
        slippageText.setup(l2, chartToolkit.getAppSettings().getImeOnSlippage());

        autoSettlementConfirmSwitch = (ToggleSwitch) findViewById(R.id.chart_autosettlement_confirmation_switcher);
        autoSettlementEnableSwitch = (ToggleSwitch) findViewById(R.id.chart_autosettlement_switcher);
    }

    /**
     * 設定値を反映
     */
    public void applySetting(QuickOrderSettingParam param) {
        // Finds the stored order settings whose symbolCode equals the pair's. If none matches, the
        // method returns without storing param, so the earlier param and widget values remain.
        // param.cp is read throughout, so it must be non-null.
        OrderSettings orderSettings = CollectionUtils.findFirst(chartToolkit.getAppSettings().getCurrencyPairs(),
                t -> t.symbolCode == param.cp.symbolCode);
        if (orderSettings == null) {
            return;
        }

        this.param = param;

        straddleSwitch.setChecked(param.straddle == Dates.ReferenceFlag.ARI);

        // The lot label embeds the pair's lotAmount, shown as a grouped integer.
        String labelText = String.format(chartToolkit.getMainActivity().getString(R.string.CHART_ORDER_LOT_LABEL),
                new Dates.IntField(param.cp.lotAmount).toGroupedString());
        lotLabel.setText(labelText);
        // A null lot shows as an empty field, and getSetting turns an empty field back into null;
        // slippage works the same way.
        lotText.setText(param.lot != null ? param.lot.toString() : "");

        // The take-profit/stop-loss label describes the exit settings built from the matched order
        // settings for this pair.
        String text = chartToolkit.getMainActivity().getString(R.string.ORDER_AUTO_DONE_LABEL,
                new AppSettings.ExitOrderSetting(orderSettings).describe(param.cp));
        pipDoneLabel.setText(text);
        pipDoneSwitch.setChecked(param.pipDone);

        slippageText.setText(param.slippage != null ? param.slippage.toString() : "");

        autoSettlementConfirmSwitch.setChecked(param.autoSettlementConfirm);
        autoSettlementEnableSwitch.setChecked(param.autoSettlementEnable);
    }

    public QuickOrderSettingParam getSetting() {
        // Builds a fresh param from the widgets. Empty lot or slippage text becomes null, and any
        // other text is parsed. The pair is carried over from the last param that applySetting
        // stored.
        QuickOrderSettingParam param = new QuickOrderSettingParam(
                this.param.cp,
                straddleSwitch.isChecked() ? Dates.ReferenceFlag.ARI : Dates.ReferenceFlag.NASI,
                lotText.getText().toString().equals("") ? null : Dates.IntField.parse(lotText.getText().toString()),
                pipDoneSwitch.isChecked(),
                slippageText.getText().toString().equals("") ? null : Dates.IntField.parse(slippageText.getText().toString()),
                autoSettlementConfirmSwitch.isChecked(),
                autoSettlementEnableSwitch.isChecked());
        return param;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setQuickOrderSettingListener(QuickOrderSettingListener listener) {
        this.listener = listener;
    }

    public interface QuickOrderSettingListener {
        /**
         * クローズボタンが押下されたことを通知します。
         */
        void onCloseBtnClick();
    }

    /**
     * Immutable snapshot passed between applySetting and getSetting. lot and slippage are null
     * when the matching field is empty.
     */
    public static class QuickOrderSettingParam {
        public final CurrencyPair cp;
        // 両建制限
        public final Dates.ReferenceFlag straddle;
        // 数量
        public final Dates.IntField lot;
        // 利食い/損切り
        public final boolean pipDone;
        // スリッページ
        public final Dates.IntField slippage;
        // 自動決済確認設定
        public final boolean autoSettlementConfirm;
        // 自動決済設定
        public final boolean autoSettlementEnable;

        public QuickOrderSettingParam(CurrencyPair cp, Dates.ReferenceFlag straddle, Dates.IntField lot,
                                      boolean pipDone, Dates.IntField slippage,
                                      boolean autoSettlementConfirm, boolean autoSettlementEnable) {
            this.cp = cp;
            this.straddle = straddle;
            this.lot = lot;
            this.pipDone = pipDone;
            this.slippage = slippage;
            this.autoSettlementConfirm = autoSettlementConfirm;
            this.autoSettlementEnable = autoSettlementEnable;
        }
    }
}
