/*
 * Chart-side quick-order panel that inflates one of two layouts, wires the sell and buy rate
 * buttons to streaming orders and three close buttons to settlement requests, and shows the
 * position summary, the quote and the active quick-order settings. setCP binds a currency pair,
 * builds a QuickOrderSettingParam from a one-shot saved view setting or the pair's stored
 * OrderSettings, and hands it to applySetting, which stores it in param. The order, close and
 * position methods all read param, so setCP or applySetting must succeed first. Rate taps run
 * through fireQuickOrder and a per-button Debouncer, close taps through one shared BusyGuard and
 * an optional confirmation sheet. A segmented lock group locks all five buttons together.
 */
package jp.ralvovik.v2.ui.newchart.quickOrder;

import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.KaikeiCalculator;
import jp.ralvovik.model.OrderService;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Debouncer;
import jp.ralvovik.ui.LockableButton;
import jp.ralvovik.ui.OrderLockSegmentedGroup;
import jp.ralvovik.ui.RateButtonView;
import jp.ralvovik.v2.orderform.Validation;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.newchart.ChartLandscapeQuickOrderContentLayout;
import jp.ralvovik.v2.ui.newchart.ChartOrderToolKit;
import jp.ralvovik.v2.ui.newchart.ChartToolkit;
import jp.ralvovik.v2.ui.newchart.setting.ChartCommonSettings;

/**
 * チャート クイック注文
 */
public class QuickOrderForChart extends RelativeLayout implements
        RateButtonView.LockListener {

    /**
     * 外部のライスナー
     *
     */
    public interface QuickOrderForChartListener {
        /**
         * Invoked from the settings text view's click handler set in init; the tap is ignored
         * while no listener has been registered.
         */
        void onSettingBtnClick();
    }

    /** 外部パラメータ */
    private CurrencyPair cp;
    private ChartToolkit chartToolkit;
    private ChartOrderToolKit chartOrderToolkit;

    /**
     * Active settings; null until applySetting gets past its OrderSettings lookup, and read by
     * fireQuickOrder, both close methods and the non-null path of displayPositionSummary.
     */
    private QuickOrderSetting.QuickOrderSettingParam param;

    /**
     * Optional receiver for settings-view taps; may stay null.
     */
    private QuickOrderForChartListener listener;

    // UI部品
    private ImageView cpFlag1;

    private ImageView cpFlag2;

    private TextView cpText;

    private TextView spread;

    /**
     * The two rate buttons share one tap listener; the side passed back to fireQuickOrder comes
     * from each button's own init call.
     */
    private RateButtonView sellRateButton;

    private RateButtonView buyRateButton;

    /**
     * The three close buttons are locked by the segmented group, enabled by applySetting and
     * displayPositionSummary, and throttled by fireControlTimer.
     */
    private LockableButton allSellButton;

    private LockableButton allBuyButton;

    private LockableButton allCloseButton;

    private TextView settingStr;

    private TextView sellLotValue;

    private TextView sellRateValue;

    private TextView sellPipValue;

    private TextView sellPnValue;

    private TextView buyLotValue;

    private TextView buyRateValue;

    private TextView buyPipValue;

    private TextView buyPnValue;

    /**
     * Its checked-change listener in init pushes isOrderLocked() to all five order buttons at
     * once.
     */
    private OrderLockSegmentedGroup orderLockSegmentedGroup;

    /** 二重注文抑制するタイマー */
    private final BusyGuard fireControlTimer = new BusyGuard();

    /**
     * Chains to the four-argument constructor with no attributes and a default style of 0.
     */
    public QuickOrderForChart(ChartToolkit ct, ChartOrderToolKit chartOrderToolKit) {
        this(ct, chartOrderToolKit, null);
    }

    /**
     * Chains with a default style of 0.
     */
    public QuickOrderForChart(ChartToolkit ct, ChartOrderToolKit chartOrderToolKit,
                              AttributeSet attrs) {
        this(ct, chartOrderToolKit, attrs, 0);
    }

    /**
     * The view's Context is the chart's main activity; init runs last because it needs both
     * toolkits to pick a layout and read app settings.
     */
    public QuickOrderForChart(ChartToolkit ct, ChartOrderToolKit toolKit,
                              AttributeSet attrs, int defStyle) {

        super(ct.getMainActivity(), attrs, defStyle);
        this.chartToolkit = ct;
        this.chartOrderToolkit = toolKit;
        init();
    }

    /**
     * Sends a settlement for every position in cp, optionally after a one-item confirmation sheet;
     * shares fireControlTimer with fireAllCloseOrderBySide, so a busy guard from either close
     * method blocks both.
     */
    private void fireAllCloseOrder() {
        if (fireControlTimer.isBusy()) {
            return;
        }
        // Stamped before the confirmation sheet is shown, so the time is recorded even if the user
        // never picks the item.
        fireControlTimer.lastActionMillis = System.currentTimeMillis();

        final QuickOrderForChart self = this;
        // Deferred in a Runnable so the same send code runs either straight away or from the
        // action sheet's item callback.
        Runnable orderFunc = () -> {
            self.chartToolkit.getMainActivity().progress.show("order");
            // The thenApply handler and the consumer assigned on the returned object both show the
            // message text and hide the "order" progress, so the indicator shown above is hidden
            // on either path.
            self.chartToolkit.getMainActivity().raptor.orderService.sendCurrencyPairSettlement(cp)
                    .thenApply(obj -> {
                        OrderService.OrderMessage message = (OrderService.OrderMessage) obj;
                        self.chartOrderToolkit.showMessage(message.text);
                        self.chartToolkit.getMainActivity().progress.hide("order");
                        return null;
                    }).consumer = obj -> {
                        OrderService.OrderMessage message = (OrderService.OrderMessage) obj;
                        self.chartOrderToolkit.showMessage(message.text);
                        self.chartToolkit.getMainActivity().progress.hide("order");
                    };
        };

        // When param.autoSettlementConfirm is true the order only goes out if the sheet's single
        // item is chosen; otherwise it is sent right away.
        if (param.autoSettlementConfirm) {
            String title = QuickOrderForChart.this.chartToolkit.getMainActivity().getString(R.string.CONFIRM_ALLCLOSE_BUTTON);
            String[] items = { title };
            QuickOrderForChart.this.chartToolkit.getMainActivity().getHelper()
                    .displayActionSheet(items, (dialog, which) -> {
                        orderFunc.run();
                    }, this.chartToolkit.getMainActivity().getThemeManager());
        } else {
            orderFunc.run();
        }

    }

    /**
     * Same flow as fireAllCloseOrder, but it settles only the given side of cp and uses the raptor
     * from chartToolkit.getRaptor().
     */
    private void fireAllCloseOrderBySide(final Dates.BuySellType side) {
        if (fireControlTimer.isBusy()) {
            return;
        }
        // Shared guard: a tap on any of the three close buttons sets it, so one busy period covers
        // all of them.
        fireControlTimer.lastActionMillis = System.currentTimeMillis();

        final QuickOrderForChart self = this;
        Runnable orderFunc = () -> {
            self.chartToolkit.getMainActivity().progress.show("order");
            self.chartToolkit.getRaptor().orderService.sendSideSettlement(cp, side)
                    .thenApply(obj -> {
                        OrderService.OrderMessage message = (OrderService.OrderMessage) obj;
                        self.chartOrderToolkit.showMessage(message.text);
                        self.chartToolkit.getMainActivity().progress.hide("order");
                        return null;
                    }).consumer = obj -> {
                        OrderService.OrderMessage message = (OrderService.OrderMessage) obj;
                        self.chartOrderToolkit.showMessage(message.text);
                        self.chartToolkit.getMainActivity().progress.hide("order");
                    };
        };

        if (param.autoSettlementConfirm) {
            // BUY selects the buy confirmation label; every other side value falls back to the
            // sell label.
            int titleId = side.equals(Dates.BuySellType.BUY)
                    ? R.string.CONFIRM_BUY_ALLCLOSE_BUTTON
                    : R.string.CONFIRM_SELL_ALLCLOSE_BUTTON;
            String title = QuickOrderForChart.this.chartToolkit.getMainActivity().getString(titleId);
            String[] items = { title };
            QuickOrderForChart.this.chartToolkit.getMainActivity().getHelper()
                    .displayActionSheet(items, (dialog, which) -> {
                        orderFunc.run();
                    }, this.chartToolkit.getMainActivity().getThemeManager());
        } else {
            orderFunc.run();
        }

    }

    /**
     * Validates the inputs, builds a normal, derivative or composite streaming request from param
     * and the per-pair exit settings, and sends it; thresholdRate and quoteForOrder come from the
     * tapped RateButtonView, and the debouncer belongs to that button.
     */
    private void fireQuickOrder(final Dates.BuySellType side,
                                final RateCache.Quote quoteForOrder, final Dates.DecimalField thresholdRate,
                                final Debouncer debouncer) {
        // A debouncer still running from an earlier order makes the tap do nothing.
        if (debouncer.running) {
            return;
        }

        final OrderService.OrderRequest orderRequest;
        try {
            // Checks run in this order and the first ValidateException stops the order; its
            // message is shown by the catch below.
            Validation.validateCP(cp);
            Validation.validateLot(cp, param.lot);
            Validation.validateSlippage(param.slippage);
            Validation.validateRate(quoteForOrder);
            Validation.validatePrice(thresholdRate, "\u30ec\u30fc\u30c8\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");

            // Stays null unless pipDone, which selects the plain NormalOrderRequest branch.
            AppSettings.ExitOrderSetting advancedOrderSetting = null;
            // Exit settings come from the OrderSettings whose symbolCode matches cp, the same
            // lookup applySetting and setCP use.
            if (param.pipDone) {
                final OrderSettings orderSettings = CollectionUtils.findFirst(chartToolkit.getAppSettings().getCurrencyPairs(),
                        new CollectionUtils.Predicate<OrderSettings>() {
                            @Override
                            public boolean apply(OrderSettings orderSettings) {
                                return orderSettings.symbolCode == QuickOrderForChart.this.cp.symbolCode;
                            }
                        });
                advancedOrderSetting = new AppSettings.ExitOrderSetting(orderSettings);
            }

            // No exit settings means a single streaming order with param.straddle, lot and
            // slippage.
            if (advancedOrderSetting == null) {
                final OrderService.NormalOrderRequest nor = new OrderService.NormalOrderRequest();
                nor.setStreamingOrder(
                        cp,
                        param.straddle,
                        side,
                        (int) param.lot.value,
                        (int) param.slippage.value,
                        thresholdRate,
                        quoteForOrder,
                        this.chartToolkit.getAppSettings());
                orderRequest = nor;
            } else {
                // Only a first exit leg: TRAIL becomes a trail exit whose DecimalField uses
                // cp.decimalEffectiveDigit, SASI and CSASI become a spread exit of that type, and
                // any other type leaves the entry without an exit.
                if (advancedOrderSetting.hasOnlyFirst()) {
                    final OrderService.DerivativeCompositeRequest der = new OrderService.DerivativeCompositeRequest();
                    der.setStreamingEntry(cp, param.straddle, side, (int) param.lot.value, (int) param.slippage.value,
                            thresholdRate, quoteForOrder, this.chartToolkit.getAppSettings());
                    // Each leg's pip value is validated just before it is applied, inside the try,
                    // so an invalid leg still lands in the error dialog and nothing is sent.
                    switch (advancedOrderSetting.firstType) {
                        case TRAIL:
                            Validation.validatePip(advancedOrderSetting.firstValue,
                                    "\u6c7a\u6e08\u30c8\u30ec\u30fc\u30eb\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");
                            der.setTrailExit(new Dates.DecimalField((int) advancedOrderSetting.firstValue.value, cp.decimalEffectiveDigit));
                            break;
                        case SASI:
                        case CSASI:
                            Validation.validatePip(advancedOrderSetting.firstValue,
                                    "\u6c7a\u6e08\u9006\u6307\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");
                            der.setSpreadExit(advancedOrderSetting.firstType, (int) advancedOrderSetting.firstValue.value);
                            break;
                        default:
                            break;
                    }
                    orderRequest = der;
                } else if (advancedOrderSetting.hasBoth()) {
                    final OrderService.CompositeOrderRequest composite = new OrderService.CompositeOrderRequest();
                    composite.setStreamingEntry(cp, param.straddle, side, (int) param.lot.value, (int) param.slippage.value,
                            thresholdRate, quoteForOrder, this.chartToolkit.getAppSettings());
                    switch (advancedOrderSetting.firstType) {
                        case SASI:
                            Validation.validatePip(advancedOrderSetting.firstValue,
                                    "\u6c7a\u6e08\u6307\u5024\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");
                            composite.setLimitSpread((int) advancedOrderSetting.firstValue.value);
                            break;
                        default:
                            break;
                    }
                    switch (advancedOrderSetting.secondType) {
                        case TRAIL:
                            Validation.validatePip(advancedOrderSetting.secondValue,
                                    "\u6c7a\u6e08\u30c8\u30ec\u30fc\u30eb\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");
                            composite.setTrailExit(new Dates.DecimalField(advancedOrderSetting.secondValue.value, cp.decimalEffectiveDigit));
                            break;
                        case CSASI:
                            Validation.validatePip(advancedOrderSetting.secondValue,
                                    "\u6c7a\u6e08\u9006\u6307\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");
                            composite.setStopSpread((int) advancedOrderSetting.secondValue.value);
                            break;
                        default:
                            break;
                    }
                    orderRequest = composite;
                } else {
                    orderRequest = null;
                }
            }
        } catch (Validation.ValidateException e) {
            // Returning here, before debouncer.restart, leaves the debouncer idle, so the user can
            // fix the setting and tap again at once.
            chartToolkit.getMainActivity().getHelper()
                    .showErrorDialog(null, e.getMessage(), chartToolkit.getMainActivity().getString(R.string.ALERTVIEW_BUTTON_CLOSE),null);
            return;
        }

        //以下発注
        debouncer.restart();

        // The debouncer is restarted just before this, so further taps on that button are dropped
        // until a completion handler calls finishIfIdle.
        final QuickOrderForChart self = this;
        chartToolkit.getMainActivity().progress.show("order");
        // Sent under a fixed order name; both handlers hide the progress shown above and call
        // debouncer.finishIfIdle.
        chartToolkit.getRaptor().orderService.sendNamedOrder("\u30af\u30a4\u30c3\u30af\u6ce8\u6587", orderRequest).thenApply(obj -> {
            OrderService.OrderMessage o = (OrderService.OrderMessage) obj;
            // Only the thenApply path honours the user's dialog-or-toast preference; the consumer
            // below always uses showMessage.
            self.showOrderResultDialogOrToast(o.text);
            self.chartToolkit.getMainActivity().progress.hide("order");
            debouncer.finishIfIdle();
            return null;
        }).consumer = obj -> {
            OrderService.OrderMessage o = (OrderService.OrderMessage) obj;
            self.chartOrderToolkit.showMessage(o.text);
            self.chartToolkit.getMainActivity().progress.hide("order");
            debouncer.finishIfIdle();
        };
    }

    /**
     * Builds the view tree and wires listeners; it runs in the constructor, before setCP, so
     * nothing here reads cp or param.
     */
    private void init() {

        // 横画面クイック注文の場合はレイアウトを分ける
        int contentId = R.layout.chart_order_layout;
        // Landscape quick-order hosts get their own layout, and below the settings frame's mark
        // moves from LEFT to BOTTOM for the same host type.
        if (chartToolkit.getContentLayout() instanceof ChartLandscapeQuickOrderContentLayout) {
            contentId = R.layout.chart_order_layout_for_landscape_quick_order;
        }
        LayoutInflater.from(getContext()).inflate(contentId, this, true);

        settingStr = (TextView) findViewById(R.id.settings_view);

        DQFrameDrawable.MarkPosition pos = DQFrameDrawable.MarkPosition.LEFT;
        if (this.chartToolkit.getContentLayout() instanceof ChartLandscapeQuickOrderContentLayout) {
            pos = DQFrameDrawable.MarkPosition.BOTTOM;
        }
        this.settingStr.setBackground(new DQFrameDrawable(getContext(), pos));

        // Settings taps go only to the registered QuickOrderForChartListener.
        settingStr.setOnClickListener(view -> {
            //クイック注文詳細設定にリスナが存在すれば以下の処理を実行
            if (listener != null) {
                listener.onSettingBtnClick();
            }
        });

        // 初期化
        // 全決済ボタン
        allSellButton = findViewById(R.id.btn_sell_all_close_order_for_chart);
        allSellButton.setBackground(AllKessaiDrawable.createSell(getContext()));

        // Each close button calls its own close method: sell and buy settle one side, the middle
        // button settles the whole pair.
        allSellButton.setOnClickListener(view -> fireAllCloseOrderBySide(Dates.BuySellType.SELL));
        // 全決済ボタン
        allCloseButton = findViewById(R.id.btn_all_close_order_for_chart);
        allCloseButton.setBackground(AllKessaiDrawable.create(getContext()));

        allCloseButton.setOnClickListener(view -> fireAllCloseOrder());
        // 全決済ボタン
        allBuyButton = findViewById(R.id.btn_buy_all_close_order_for_chart);
        allBuyButton.setBackground(AllKessaiDrawable.createBuy(getContext()));

        allBuyButton.setOnClickListener(view -> {
            QuickOrderForChart.this.fireAllCloseOrderBySide(Dates.BuySellType.BUY);
        });
        // 建玉欄
        sellLotValue = (TextView) findViewById(R.id.sell_pos_lot_value);
        sellRateValue = (TextView) findViewById(R.id.sell_pos_rate);
        sellPipValue = (TextView) findViewById(R.id.sell_pos_pip_pn_value);
        sellPnValue = (TextView) findViewById(R.id.sell_pos_pn_value);

        buyLotValue = (TextView) findViewById(R.id.buy_pos_lot_value);
        buyRateValue = (TextView) findViewById(R.id.buy_pos_rate_value);
        buyPipValue = (TextView) findViewById(R.id.buy_pos_pip_pn_value);
        buyPnValue = (TextView) findViewById(R.id.buy_pos_pn_value);

        // One listener for both rate buttons; it just forwards to fireQuickOrder with the side,
        // quote, threshold rate and debouncer the button supplies.
        RateButtonView.TapListener onRateBtnSellTapAction = (side, quote, thresholdRate, debouncer) -> {
            fireQuickOrder(side, quote, thresholdRate, debouncer);
        };

        // 売ボタン
        sellRateButton = (RateButtonView) findViewById(R.id.id_chart_order_rate_sell_btn);
        sellRateButton.setOnTapListener(onRateBtnSellTapAction);
        // Binds this button to SELL and the app design; setLockListener(this) then routes the
        // button's lock events to onLock and onUnlock.
        sellRateButton.init(Dates.BuySellType.SELL, this.chartToolkit.getAppSettings().design, 0.95d);
        sellRateButton.setLockListener(this);
        // 買ボタン
        buyRateButton = (RateButtonView) findViewById(R.id.id_chart_order_rate_buy_btn);
        buyRateButton.setOnTapListener(onRateBtnSellTapAction);
        buyRateButton.init(Dates.BuySellType.BUY, this.chartToolkit.getAppSettings().design, 0.92d);
        buyRateButton.setLockListener(this);

        spread = (TextView) findViewById(R.id.chart_order_spread);

        cpFlag1 = findViewById(R.id.currency_pair_flag_1);

        cpFlag2 = findViewById(R.id.currency_pair_flag_2);

        cpText = findViewById(R.id.currency_pair_text);

        // ロックするラジオグループ
        orderLockSegmentedGroup = (OrderLockSegmentedGroup) findViewById(R.id.order_lock_segment);
        // Locking is all-or-nothing: one checked change sets the same flag on both rate buttons
        // and all three close buttons. setLock(true) is called after this listener is registered,
        // so any checked change it raises reaches this handler and the panel starts locked.
        orderLockSegmentedGroup.setOnCheckedChangeListener((group, checkId) -> {
            boolean isOrderLocked = orderLockSegmentedGroup.isOrderLocked();
            sellRateButton.setLocked(isOrderLocked);
            buyRateButton.setLocked(isOrderLocked);
            allSellButton.setLocked(isOrderLocked);
            allCloseButton.setLocked(isOrderLocked);
            allBuyButton.setLocked(isOrderLocked);
        });

        // ロックするラジオグループ
        orderLockSegmentedGroup.setLock(true);
    }

    /**
     * Order results take one of two forms: a getYakujyoMessageQuickType() of 0 shows a dialog, and
     * any other value shows a toast placed just above the all-close button.
     */
    private void showOrderResultDialogOrToast(String msg) {
        if (chartToolkit.getAppSettings().getYakujyoMessageQuickType() == 0) {
            // ダイアログ表示
            this.chartOrderToolkit.showMessage(msg);
        } else {
            // トースト表示
            //ズレ調整
            int[] location = new int[2];
            // The toast's y is the button's top in window coordinates minus 25 dp in pixels; with
            // density 3.0 and a top of 1500 px it is 1500 - 75 = 1425.
            allCloseButton.getLocationInWindow(location);

            float density = this.chartToolkit.getMainActivity().getResources().getDisplayMetrics().density;
            int offsetY = 25;

            int yPos = location[1] - (int) (offsetY * density);

            this.chartOrderToolkit.showToast(msg, yPos);
        }
    }

    /**
     * QuickOrderの設定値を反映
     */
    public void applySetting(QuickOrderSetting.QuickOrderSettingParam param) {
        // 現在の銘柄の注文設定を取得
        OrderSettings orderSettings = CollectionUtils.findFirst(chartToolkit.getAppSettings().getCurrencyPairs(),
                new CollectionUtils.Predicate<OrderSettings>() {
                    @Override
                    public boolean apply(OrderSettings orderSettings) {
                        return orderSettings.symbolCode == QuickOrderForChart.this.cp.symbolCode;
                    }
                });
        // No OrderSettings for the current pair returns before anything is stored, so param, the
        // straddle flag and the buttons keep their old state.
        if (orderSettings == null) {
            return;
        }

        // Param is stored first; the straddle choice is also written to the FX manager, which
        // setCP reads back as ARI or NASI the next time it builds a param.
        this.param = param;

        // 両建設定を保持
        this.chartToolkit.getMainActivity().getFXManager().setQuickOrderStraddle(param.straddle == Dates.ReferenceFlag.ARI);

        // The confirm and enable flags are copied into the shared chart settings, where setCP
        // picks them up for the next pair.
        ChartCommonSettings chartCommonSettings = this.chartToolkit.getChartCommonSetting();
        chartCommonSettings.autosettlement_confirmation = param.autoSettlementConfirm;
        chartCommonSettings.autosettlement = param.autoSettlementEnable;
        // The three close buttons follow autoSettlementEnable here; displayPositionSummary may
        // then narrow them to the sides that hold lots.
        allSellButton.setEnabled(param.autoSettlementEnable);
        allBuyButton.setEnabled(param.autoSettlementEnable);
        allCloseButton.setEnabled(param.autoSettlementEnable);

        Button[] array = {
                allSellButton,
                allCloseButton,
                allBuyButton
        };
        // Text colour tracks the enabled state: white when enabled, dark grey when disabled.
        for (Button b : array) {
            b.setTextColor(b.isEnabled() ? Color.WHITE : Color.DKGRAY);
        }

        String msg;
        // Built from the same per-pair OrderSettings as fireQuickOrder, so the summary matches
        // what an order would carry.
        AppSettings.ExitOrderSetting advancedOrderSetting = new AppSettings.ExitOrderSetting(orderSettings);
        // 横画面の場合、改行表示する
        if (this.chartToolkit.getContentLayout() instanceof ChartLandscapeQuickOrderContentLayout) {

            // Landscape shows one setting per line; a null slippage or lot is shown as a
            // placeholder dash.
            List<String> messgeList = new ArrayList<>();

            // 両建設定を表示
            messgeList.add(String.format("\u4e21\u5efa\uff1a%s", param.straddle.shortLabel));
            // 許容スリップを表示
            messgeList.add(String.format("\u8a31\u5bb9\u30b9\u30ea\u30c3\u30d7\uff1a%s", param.slippage != null ? param.slippage.toGroupedString() : "\u2212"));
            // Lot数を表示
            messgeList.add(String.format("Lot\u6570\uff1a%s", param.lot != null ? param.lot.toGroupedString() : "\u2212"));

            // Exit legs appear only when pipDone; a first leg of SASI, CSASI or TRAIL adds one
            // line, and a second leg adds a line only for CSASI or TRAIL.
            if (param.pipDone) {
                if (advancedOrderSetting.firstType == Dates.OrderType.SASI) {
                    // A value string longer than three characters, such as "1234", is moved to its
                    // own line after the label; "50" stays on the label's line.
                    String firstValue = advancedOrderSetting.firstValue.toGroupedString();
                    //xx桁以上だと改行が必要
                    String tmpStr = "\u6c7a\u6e08\u6307\u5024\uff1a" + (firstValue.length() > 3 ? "\n" : "") + "%spips";
                    messgeList.add(String.format(tmpStr, firstValue));
                } else if (advancedOrderSetting.firstType == Dates.OrderType.CSASI) {
                    String firstValue = advancedOrderSetting.firstValue.toGroupedString();
                    //xx桁以上だと改行が必要
                    String tmpStr = "\u6c7a\u6e08\u9006\u6307\uff1a" + (firstValue.length() > 3 ? "\n" : "") + "%spips";
                    messgeList.add(String.format(tmpStr, firstValue));
                } else if (advancedOrderSetting.firstType == Dates.OrderType.TRAIL) {
                    messgeList.add(String.format("\u6c7a\u6e08\u30c8\u30ec\u30fc\u30eb\uff1a\n%s",
                            new Dates.DecimalField((int) advancedOrderSetting.firstValue.value, param.cp.decimalEffectiveDigit).toString()));
                }

                // The second leg has no SASI case here, matching fireQuickOrder, which only reads
                // CSASI and TRAIL from the second leg.
                if (advancedOrderSetting.secondType == Dates.OrderType.CSASI) {
                    String secondValue = advancedOrderSetting.secondValue.toGroupedString();
                    //xx桁以上だと改行が必要
                    String tmpStr = "\u6c7a\u6e08\u9006\u6307\uff1a" + (secondValue.length() > 3 ? "\n" : "") + "%spips";
                    messgeList.add(String.format(tmpStr, secondValue));
                } else if (advancedOrderSetting.secondType == Dates.OrderType.TRAIL) {
                    messgeList.add(String.format("\u6c7a\u6e08\u30c8\u30ec\u30fc\u30eb\uff1a\n%s",
                            new Dates.DecimalField((int) advancedOrderSetting.secondValue.value, param.cp.decimalEffectiveDigit).toString()));
                }

            } else {
                // pipDone off shows a single fixed line in place of the exit legs.
                messgeList.add("\u6c7a\u6e08\uff1a\u30aa\u30d5");
            }

            // 全決済確認
            messgeList.add("\u5168\u6c7a\u6e08\u78ba\u8a8d\uff1a" + (param.autoSettlementConfirm ? "\u30aa\u30f3" : "\u30aa\u30d5"));

            // Lines are joined with newline separators into one block.
            msg = CollectionUtils.join(messgeList, null, "\n", null);
        } else {
            // Portrait uses one template with five %s slots filled in order, with a line break
            // after the lot slot, giving two rows.
            String quickSettingsStatement = new StringBuilder()
                    .append("\u25b6\u4e21\u5efa\uff1a%s")
                    .append(" \u25b6\u8a31\u5bb9\u30b9\u30ea\u30c3\u30d7\uff1a%s")
                    .append(" \u25b6Lot\u6570\uff1a%s\n")
                    .append("\u25b6\u6c7a\u6e08\u6ce8\u6587\uff1a%s")
                    .append(" \u25b6\u5168\u6c7a\u6e08\u78ba\u8a8d\uff1a%s").toString();

            String settingStr1 = param.straddle.shortLabel;
            String settingStr2 = param.slippage != null ? param.slippage.toGroupedString() : "\u2212";
            String settingStr3 = param.lot != null ? param.lot.toGroupedString() : "\u2212";
            // The exit text comes from ExitOrderSetting.describe for the pair, or a fixed word
            // when pipDone is off.
            String settingStr4 = param.pipDone ? advancedOrderSetting.describe(param.cp) : "\u30aa\u30d5";
            String settingStr5 = param.autoSettlementConfirm ? "\u30aa\u30f3" : "\u30aa\u30d5";

            // 設定の動作
            msg = String.format(quickSettingsStatement, settingStr1, settingStr2, settingStr3, settingStr4, settingStr5);
        }
        // Shown on the settings view, which is also the tap target that calls the listener.
        settingStr.setText(msg);
    }

    /**
     * 建玉を表示
     */
    public void displayPositionSummary(KaikeiCalculator.CommodityProfitInfo model) {
        // A null model zeroes all eight position fields and disables the three close buttons
        // regardless of param.
        if (model == null) {
            Button[] b = {
                    this.allSellButton,
                    this.allCloseButton,
                    this.allBuyButton
            };
            for (Button button : b) {
                button.setEnabled(false);
                button.setTextColor(Color.DKGRAY);
            }

            sellLotValue.setText("0");
            sellRateValue.setText("0");
            sellPipValue.setText("0");
            sellPnValue.setText("0");

            buyLotValue.setText("0");
            buyRateValue.setText("0");
            buyPipValue.setText("0");
            buyPnValue.setText("0");
            return;
        }

        // With close buttons enabled, each side button is enabled only when that side's lot total
        // is above zero, and the all-close button when either side is; e.g. a sell total of 0 and
        // a buy total of 3 enable buy and all-close but not sell. With autoSettlementEnable off
        // the buttons keep the state applySetting gave them.
        if (param.autoSettlementEnable) {
            this.allSellButton.setEnabled(model.sellLotTotal.signum() > 0);
            this.allBuyButton.setEnabled(model.buyLotTotal.signum() > 0);
            this.allCloseButton.setEnabled(this.allSellButton.isEnabled() || this.allBuyButton.isEnabled());
        }

        Button[] b = {
                this.allSellButton,
                this.allCloseButton,
                this.allBuyButton
        };
        for (Button button : b) {
            button.setTextColor(button.isEnabled() ? Color.WHITE : Color.DKGRAY);
        }

        // Lot totals are formatted with the default-locale number format; rate, pip and profit
        // arrive already formatted as text.
        Format f = NumberFormat.getNumberInstance();

        //sell
        String totalValue = f.format(model.sellLotTotal);
        String rate = model.sellAvgPriceText;
        String pip = model.sellPipText;
        String pn = model.sellEvalPLText;
        sellLotValue.setText(totalValue);
        sellRateValue.setText(rate);
        sellPipValue.setText(pip);
        sellPnValue.setText(pn);

        //buy
        totalValue = f.format(model.buyLotTotal);
        rate = model.buyAvgPriceText;
        pip = model.buyPipText;
        pn = model.buyEvalPLText;
        buyLotValue.setText(totalValue);
        buyRateValue.setText(rate);
        buyPipValue.setText(pip);
        buyPnValue.setText(pn);
    }

    /**
     * レートとスプレッドを表示
     */
    public void displayRate(RateCache.Quote q) {
        // A null quote is ignored, leaving the last rates and spread on screen.
        if (q == null) {
            return;
        }
        this.sellRateButton.setRate(q);
        this.buyRateButton.setRate(q);
        // A quote without a spread shows a dash.
        spread.setText(q.getSpread() != null ? q.getSpreadText() : "-");
    }

    /**
     * 注文ロックのラジオグループ取得
     */
    public OrderLockSegmentedGroup getOrderLockSegmentedGroup() {
        return orderLockSegmentedGroup;
    }

    /**
     * May be null if no setting has been applied yet.
     */
    public QuickOrderSetting.QuickOrderSettingParam getSetting() {
        return param;
    }

    @Override
    public void onLock() {
        // LockListener callbacks from the rate buttons registered in init; they toggle only the
        // two rate buttons, not the close buttons.
        sellRateButton.setEnabled(false);
        buyRateButton.setEnabled(false);
    }

    @Override
    public void onUnlock() {
        sellRateButton.setEnabled(true);
        buyRateButton.setEnabled(true);
    }

    /**
     * 通貨ペアを設定する
     */
    public void setCP(CurrencyPair cp2) {
        // Sets the pair, binds both rate buttons to it, updates flags and name, then derives and
        // applies settings; applySetting is skipped if the pair has no OrderSettings.
        this.cp = cp2;

        this.sellRateButton.bind(cp, this.chartToolkit.getRaptor());
        this.buyRateButton.bind(cp, this.chartToolkit.getRaptor());

        //画面表示の設定
        ThemeManager themeManager = this.chartToolkit.getMainActivity().getThemeManager();
        // Flag and name views are null-checked because findViewById can return null when the
        // inflated layout lacks them.
        if (cpFlag1 != null)
            this.cpFlag1.setImageBitmap(cp.currencyFlags.baseFlag.getSmallFlag(themeManager));
        if (cpFlag2 != null)
            this.cpFlag2.setImageBitmap(cp.currencyFlags.quoteFlag.getSmallFlag(themeManager));
        if (cpText != null)
            this.cpText.setText(cp.symbolText);

        final AppSettings appSettings = this.chartToolkit.getAppSettings();
        ChartCommonSettings chartCommonSettings = this.chartToolkit.getChartCommonSetting();
        // 現在の銘柄の注文設定を取得
        OrderSettings orderSettings = CollectionUtils.findFirst(appSettings.getCurrencyPairs(),
                new CollectionUtils.Predicate<OrderSettings>() {
                    @Override
                    public boolean apply(OrderSettings orderSettings) {
                        return orderSettings.symbolCode == cp2.symbolCode;
                    }
                });
        if (orderSettings == null) {
            return;
        }

        Dates.IntField lot;
        Dates.IntField slippage;
        boolean pipDone;
        // A saved CHART_QUICK_ORDER map overrides the pair's stored lot, slippage and exit flag; a
        // missing lot or slippage key gives a null field, which the settings summary shows as a
        // dash.
        Map<String, Object> map = appSettings.getViewSettings("CHART_QUICK_ORDER");
        if (map != null) {
            lot = (map.get("lot") != null) ? Dates.IntField.parse(map.get("lot").toString()) : null;
            pipDone = (Boolean) map.get("pipDone");
            slippage = (map.get("slippage") != null) ? Dates.IntField.parse(map.get("slippage").toString()) : null;
            // The saved map is cleared once read, so it applies to one setCP only and later calls
            // fall back to the stored OrderSettings.
            appSettings.setViewSettings("CHART_QUICK_ORDER", null);
        } else {
            // Fallback defaults for the pair: order quantity, auto-done flag and slippage from its
            // OrderSettings.
            lot = new Dates.IntField(orderSettings.orderQty);
            pipDone = orderSettings.autoDoneOnQuick;
            slippage = new Dates.IntField(orderSettings.slippage);
        }

        // Straddle comes from the FX manager, and the confirm and enable flags from the shared
        // chart settings that applySetting last wrote.
        QuickOrderSetting.QuickOrderSettingParam param = new QuickOrderSetting.QuickOrderSettingParam(
                cp2,
                chartToolkit.getMainActivity().getFXManager().getQuickOrderStraddle() ? Dates.ReferenceFlag.ARI : Dates.ReferenceFlag.NASI,
                lot, // Lot数
                pipDone, // 決済注文
                slippage, // 許容スリップ
                chartCommonSettings.autosettlement_confirmation, // 全注文確認
                chartCommonSettings.autosettlement // 全注文ボタン有け無し
        );

        this.applySetting(param);
    }

    /**
     * 詳細設定ボタンのリスナーを設定する
     *
     * @param listener リスナー
     */
    public void setQuickOrderForChartListener(QuickOrderForChartListener listener) {
        // Replaces any earlier listener; passing null turns off settings-tap handling.
        this.listener = listener;
    }
}
