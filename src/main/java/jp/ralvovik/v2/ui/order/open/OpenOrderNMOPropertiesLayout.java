/*
 * Drives the new-order form, or the form for changing an open order, whose type segment offers
 * NARI, STREAM, SASI, CSASI and TRAIL. It extends OpenOrderPropertiesBaseLayout with a slippage
 * field, an order-confirm switch, two auto-exit switches and a lock segment for the sell and buy
 * rate buttons. setupLayout looks up every view, carries widget state across configuration
 * changes, then runs initInputValue and setupRateInputArea, which shows only the panels for the
 * selected type. A rate-button tap runs executeOrderForNariStream, which picks one of three
 * request shapes from the pair's auto-exit setting and sends it at once or after a confirmation
 * screen. executeOrder builds a priced request and always passes through OrderConfirmLayout; both
 * paths share the progressDialog field.
 */
package jp.ralvovik.v2.ui.order.open;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.welsavex.lib.picker.PickerCallback;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Generator;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.OrderService;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Debouncer;
import jp.ralvovik.ui.RateButtonView;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.orderform.Validation;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditText;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditTextListener;
import jp.ralvovik.v2.ui.order.OrderForm;
import jp.ralvovik.v2.ui.order.common.OrderUtils;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmDataInfo;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmLayout;

import org.backport.android.widget.switchview.ToggleSwitch;

public class OpenOrderNMOPropertiesLayout extends OpenOrderPropertiesBaseLayout implements RateButtonView.LockListener {

    private static final String TAG = "OpenOrderNMOPropertiesLayout";
    /**
     * Writes to openOrderLayout's market-order-confirm flag. That flag is read at send time, and
     * only for NARI orders.
     */
    private ToggleSwitch mConfirmSwitcher;
    /**
     * Holds the slippage as integer text. It is cleared on a pair change and refilled from the
     * pair's OrderSettings.slippage in initInputValue, and it is only validated and sent for
     * STREAM orders.
     */
    private ImeSwitchableEditText mSlippageInput;
    /**
     * Shows the same text as mAutoDoneStreamingLabel, both built in initInputValue from the pair's
     * exit setting.
     */
    private TextView mAutoDoneMarketLabel;
    /**
     * Read only when the order type is NARI, to decide whether exit orders are attached to the
     * entry.
     */
    private ToggleSwitch mAutoDoneMarketSwitch;
    private TextView mAutoDoneStreamingLabel;
    /**
     * Read only when the order type is STREAM; its default comes from
     * OrderSettings.autoDoneOnOpenStreaming.
     */
    private ToggleSwitch mAutoDoneStreamingSwitch;

    /**
     * mOrderCategories, set from orderCategories, later decides between correcting orderBundle and
     * placing a new order in executeOrderForSasiCSasiTrail.
     */
    public OpenOrderNMOPropertiesLayout(
            MainActivity activity,
            OrderCache.OrderGroup orderBundle,
            OrderUtils.ORDER_CATEGORIES orderCategories) {
        super(activity, orderBundle, orderCategories);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.open_order_nmo_properties_layout;
    }

    /**
     * Five of these backgrounds are also shown or hidden per order type in setupRateInputArea;
     * order_expire_background and order_rate_background are not toggled there.
     */
    @Override
    protected int[] getRoundedRectBackgroundResources() {
        return new int[]{
                R.id.slippage_price_background,
                R.id.order_confirm_background,
                R.id.order_expire_background,
                R.id.order_rate_background,
                R.id.auto_done_market_background,
                R.id.auto_done_streaming_background,
                R.id.allow_order_background
        };
    }

    /**
     * Returns the three segment fields that setupLayout assigns; before those assignments the list
     * simply holds nulls.
     */
    @Override
    protected List<CustomSegmentedGroup> getSegmentationControlList() {
        List<CustomSegmentedGroup> list = new ArrayList<>();
        list.add(orderTypeSegment);
        list.add(sellBuySegment);
        list.add(rateSegment);
        return list;
    }

    @Override
    protected int[] getTextLabelResources() {
        return new int[]{
                R.id.order_type_label,
                R.id.order_confirm_label,
                R.id.slippage_price_label,
                R.id.expire_label,
                R.id.order_lock_label
        };
    }

    /**
     * When the currency pair changes, slippage is emptied because initInputValue only fills an
     * empty field. Both rate buttons rebind to the new pair, and the auto-exit switches take the
     * new pair's defaults before the base class handles the rest.
     */
    @Override
    protected void changeCP(CurrencyPair newCP) {

        // reset slippage
        mSlippageInput.setText("");

        if (sellRateButton != null)
            sellRateButton.bind(newCP, mContext.raptor);

        if (buyRateButton != null)
            buyRateButton.bind(newCP, mContext.raptor);

        OrderSettings orderSetting = getCurrencyPairSetting();

        // reset auto done button status
        mAutoDoneMarketSwitch.setChecked(orderSetting.autoDoneOnOpenMarket);
        mAutoDoneStreamingSwitch.setChecked(orderSetting.autoDoneOnOpenStreaming);
        super.changeCP(newCP);
    }

    /**
     * mSlippageInput is only assigned partway through setupLayout, after the confirm switch
     * listener that calls this method is installed, so it can still be null here.
     */
    @Override
    protected void clearFocus() {
        super.clearFocus();
        if (mSlippageInput != null)
            mSlippageInput.clearFocus();
    }

    /**
     * The auto-exit labels are refreshed on every call, but the slippage default is only applied
     * on a fresh setup.
     */
    @Override
    protected void initInputValue() {
        super.initInputValue();

        OrderSettings orderSetting = getCurrencyPairSetting();

        // Both labels use ExitOrderSetting.describe for the current pair, so the NARI and STREAM
        // panels show identical text.
        String label = mContext.getString(R.string.ORDER_AUTO_DONE_LABEL,
                (new AppSettings.ExitOrderSetting(orderSetting)).describe(openOrderLayout.getCP()));

        mAutoDoneMarketLabel.setText(label);
        mAutoDoneStreamingLabel.setText(label);

        // On a configuration change setupLayout has already restored the previous slippage text,
        // so the default is not applied.
        if (isConfigurationChanged) {
            return;
        }

        // スリッページ初期値セット
        String amount = mSlippageInput.getText().toString();
        // For example, if the pair's slippage setting is 3, an empty field becomes "3", while a
        // field already holding "5" is left alone.
        if (amount.equals("")) {
            mSlippageInput.setText(Integer.toString(orderSetting.slippage));
        }
    }

    /**
     * Used for both SASI and CSASI. It puts the entered rate under the order-price label and
     * leaves the second column empty.
     */
    OrderConfirmDataInfo createConfirmOrderTypeSASI(Context context, Dates.DecimalField rate) {
        return new OrderConfirmDataInfo(
                context.getString(R.string.DETAILVIEW_ORDER_PRICE),
                rate.toString(),
                "",
                "",
                0,
                true,
                false,
                false);
    }

    /**
     * For TRAIL the price column shows "-" and the trail width appears under the adjusted-price
     * label.
     */
    OrderConfirmDataInfo createConfirmOrderTypeTRAIL(Context context, Dates.DecimalField adjRate) {
        return new OrderConfirmDataInfo(
                context.getString(R.string.DETAILVIEW_ORDER_PRICE),
                "-",
                mContext.getString(R.string.DETAILVIEW_ADJ_PRICE),
                adjRate.toString(),
                0,
                true,
                false,
                false);
    }

    /**
     * Delegates to executeOrderForSasiCSasiTrail, whereas the rate-button taps wired in
     * setupLayout go to executeOrderForNariStream.
     */
    @Override
    protected void executeOrder() {
        getOpenOrderType();
        executeOrderForSasiCSasiTrail();
    }

    /**
     * Reads the shared form state from openOrderLayout and the base-class fields, then validates
     * inside a try so any ValidateException becomes an error dialog and nothing is sent. It then
     * builds the request and the confirmation rows. The request only goes to orderService after
     * the user confirms in OrderConfirmLayout.
     */
    private void executeOrderForSasiCSasiTrail() {

        CurrencyPair cp = openOrderLayout.getCP();
        Dates.ReferenceFlag straddle = openOrderLayout.getStraddle();
        OrderService.OrderRequest request;
        OrderConfirmDataInfo orderTypeSashiFrame;

        // 注文種別
        Dates.OrderSubTypeB openOrderType = getOpenOrderType();
        // At most one of these three prices is set by the switch below. The request setters
        // receive all three, with null for the unused ones.
        Dates.DecimalField sasiValue = null;
        Dates.DecimalField csasiValue = null;
        Dates.DecimalField trailValue = null;

        // ロット数
        Dates.IntField qty = openOrderLayout.getQty();

        // 売り買い
        Dates.BuySellType side = getSide();

        AppSettings settings = mContext.getFXManager().getAppSettings();

        // 確認画面
        Context applicationContext = mContext;

        try {
            Validation.validateCP(cp);
            Validation.validateTrue(straddle != null, "両建を指定してください");
            Validation.validateTrue(openOrderType != null, "執行条件を指定してください");
            Validation.validateLot(cp, qty);
            Validation.validateTrue(side != null, "売買を指定してください");

            // A date is sent only for GTDD or GTD, and a time only for GTD. For example, GTDD
            // sends a date with a null time, and any other validity type sends both as null.
            Dates.DateField _orderExpireDate = null;

            if (orderExpireType == Dates.Validity.GTDD || orderExpireType == Dates.Validity.GTD) {
                _orderExpireDate = orderExpireDate;
            }

            Dates.TimeField _orderExpireTime = null;

            if (orderExpireType == Dates.Validity.GTD) {
                _orderExpireTime = orderExpireTime;
            }

            // SASI and CSASI read rateInput, TRAIL reads trailInput, and each parsed value must
            // pass validatePrice before a confirmation row is made for it.
            switch (openOrderType) {
                case SASI:
                    sasiValue = Dates.DecimalField.parse(rateInput.getText().toString());
                    Validation.validatePrice(sasiValue, "指定レートに正しい値を入れてください");
                    orderTypeSashiFrame = createConfirmOrderTypeSASI(applicationContext, sasiValue);
                    break;
                case CSASI:
                    csasiValue = Dates.DecimalField.parse(rateInput.getText().toString());
                    Validation.validatePrice(csasiValue, "指定レートに正しい値を入れてください");
                    orderTypeSashiFrame = createConfirmOrderTypeSASI(applicationContext, csasiValue);
                    break;
                case TRAIL:
                    trailValue = Dates.DecimalField.parse(trailInput.getText().toString());
                    Validation.validatePrice(trailValue, "トレールに正しい値を入れてください");
                    orderTypeSashiFrame = createConfirmOrderTypeTRAIL(applicationContext, trailValue);
                    break;

                default:
                    orderTypeSashiFrame = null;
                    break;
            }

            // When the form changes an existing order, only the edited bundle, quantity, expiry
            // and prices go to setFirstCorrection; pair, straddle and side are not passed.
            if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {

                OrderService.CorrectOrderRequestWithRate req_ = new OrderService.CorrectOrderRequestWithRate();
                req_.setFirstCorrection(this.orderBundle, (int) qty.value, orderExpireType,
                        _orderExpireDate, _orderExpireTime, sasiValue, csasiValue, trailValue);
                request = req_;

            } else {

                OrderService.NormalOrderRequest req_ = new OrderService.NormalOrderRequest();
                req_.setOrder(
                        cp, straddle, side, (int) qty.value, openOrderType.orderType, orderExpireType,
                        _orderExpireDate, _orderExpireTime, sasiValue, csasiValue, trailValue, settings);

                request = req_;
            }

        } catch (Validation.ValidateException e) {
            mContext.getHelper().showErrorDialog(null, e.getMessage(), mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
            return;
        }

        // Rows in display order: pair and order method, straddle and quantity, close option, side
        // and order type, price, expiry. The method column always shows the NORMAL label on this
        // path.
        List<OrderConfirmDataInfo> orderConfirmList = new ArrayList<>();
        orderConfirmList.add(
                new OrderConfirmDataInfo(
                        mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT),
                        cp.symbolText,
                        mContext.getString(R.string.DETAILVIEW_ORDER_METHOD),
                        Dates.OrderSubType.NORMAL.label,
                        0,
                        true,
                        false,
                        false));
        orderConfirmList.add(
                new OrderConfirmDataInfo(
                        mContext.getString(R.string.DETAILVIEW_STRADDLE),
                        straddle.shortLabel,
                        mContext.getString(R.string.DETAILVIEW_ORDER_QTY),
                        qty.toGroupedString(),
                        0,
                        true,
                        false,
                        false));
        // The close option text is computed with orderBundle here, whereas
        // executeOrderForNariStream passes null.
        orderConfirmList.add(
                new OrderConfirmDataInfo(
                        mContext.getString(R.string.DETAILVIEW_STRADDLE_CLOSE_OPTION),
                        OrderForm.getCloseOptionText(straddle, settings, orderBundle),
                        null,
                        null,
                        0,
                        false,
                        true,
                        false));
        orderConfirmList.add(
                new OrderConfirmDataInfo(
                        mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL),
                        side.label,
                        mContext.getString(R.string.DETAILVIEW_ORDER_TYPE),
                        Dates.OrderType.labelFor(Dates.OrderSubType.NORMAL, openOrderType.orderType, side),
                        0,
                        true,
                        false,
                        false));
        // This is null when the type is none of SASI, CSASI or TRAIL.
        orderConfirmList.add(
                orderTypeSashiFrame
        );
        // Formatted from the validity type with the raw date and time fields; only the filtered
        // copies above go into the request.
        orderConfirmList.add(
                new OrderConfirmDataInfo(
                        mContext.getString(R.string.DETAILVIEW_ORDER_EXPIRE),
                        OrderForm.getOrderExpireDateTimeText(orderExpireType, orderExpireDate, orderExpireTime),
                        null,
                        null,
                        0,
                        false,
                        false,
                        false));

        OrderConfirmLayout layout = new OrderConfirmLayout(mContext, orderConfirmList);
        layout.setupLayoutWithOrderCategories(mOrderCategories);
        // Runs when the user confirms the order. thenApply's function reports through
        // showOrderResultDialogWithOrderHistory, and the consumer field set on the returned object
        // reports through showOrderResultDialog. Both end by hiding the progress dialog.
        layout.setOrderListener((types, caller) -> {

            hideProgress();
            progressDialog = mContext.showProgress();

            final Generator async = mContext.raptor.orderService.closeOrder("通常注文", request);

            async.thenApply(m -> {
                showOrderResultDialogWithOrderHistory((OrderService.OrderMessage) m);
                hideProgress();
                return null;
            }).consumer = m -> {
                showOrderResultDialog((OrderService.OrderMessage) m);
                hideProgress();
            };
        });

        openNextScreen(layout);
    }

    /**
     * Called from the rate-button tap listener with the button's side, quote, valid price and
     * debouncer. Validation here is not caught, so a ValidateException propagates to that
     * listener, which shows it in an error dialog before any request is built or sent.
     */
    private void executeOrderForNariStream(Dates.BuySellType buySellType, RateCache.Quote quote, Dates.DecimalField validPrice, Debouncer debouncer) {

        CurrencyPair cp = openOrderLayout.getCP();
        Dates.ReferenceFlag straddle = openOrderLayout.getStraddle();
        Dates.OrderSubTypeB openOrderType = getOpenOrderType();
        Dates.IntField qty = openOrderLayout.getQty();
        Dates.IntField slippagePrice = Dates.IntField.parse(mSlippageInput.getText().toString());

        AppSettings settings = mContext.getFXManager().getAppSettings();

        // 自動利確（成行）
        boolean autoDoneOnOpenSetting = false;
        switch (openOrderType) {
            case NARI:
                autoDoneOnOpenSetting = mAutoDoneMarketSwitch.isChecked();
                break;
            case STREAM:
                autoDoneOnOpenSetting = mAutoDoneStreamingSwitch.isChecked();
                break;
        }

        AppSettings.ExitOrderSetting exitOrderSetting = null;

        // The exit setting comes from the settings entry whose symbolCode matches the current
        // pair, and is only looked up when the relevant switch is on.
        if (autoDoneOnOpenSetting) {
            OrderSettings orderSetting = CollectionUtils.findFirst(settings.getCurrencyPairs(),
                    (orderSettings) -> orderSettings.symbolCode == cp.symbolCode);
            exitOrderSetting = new AppSettings.ExitOrderSetting(orderSetting);
        }

        // バリデーション
        Validation.validateCP(cp);
        Validation.validateTrue(straddle != null, "両建を指定してください");
        Validation.validateTrue(openOrderType != null, "執行条件を指定してください");
        Validation.validateLot(cp, qty);
        Validation.validateTrue(buySellType != null, "売買を指定してください");

        // スリッページ
        if (openOrderType == Dates.OrderSubTypeB.STREAM) {
            Validation.validateSlippage(slippagePrice);
        }

        Validation.validateRate(quote);
        Validation.validatePrice(validPrice, "レートに正しい値を入れてください");

        // The request shape depends on the exit setting. With no setting it is a
        // NormalOrderRequest. With only a first leg it is a DerivativeCompositeRequest with one
        // exit, and with both legs it is a CompositeOrderRequest with two exits.
        OrderService.OrderRequest request = null;

        // 通常注文のみ自動決済は設定されていない
        if (exitOrderSetting == null) {

            OrderService.NormalOrderRequest req_ = new OrderService.NormalOrderRequest();
            request = req_;

            // NARI calls setMarketOrder with the quote alone; STREAM also passes the slippage and
            // validPrice to setStreamingOrder.
            switch (openOrderType) {

                case NARI:
                    req_.setMarketOrder(cp, straddle, buySellType, (int) qty.value, quote, settings);
                    break;

                case STREAM:
                    req_.setStreamingOrder(cp, straddle, buySellType, (int) qty.value, (int) slippagePrice.value, validPrice, quote, settings);
                    break;
                default:
                    break;
            }

        }
        // 一方だけの自動決済設定は通新規注文＋決済注文派生注文
        else if (exitOrderSetting.hasOnlyFirst()) {

            OrderService.DerivativeCompositeRequest req_ = new OrderService.DerivativeCompositeRequest();
            request = req_;

            switch (openOrderType) {
                case NARI: //nari
                    req_.setMarketEntry(cp, straddle, buySellType, (int) qty.value, quote, settings);
                    break;
                case STREAM: //streaming
                    req_.setStreamingEntry(cp, straddle, buySellType, (int) qty.value, (int) slippagePrice.value, validPrice, quote, settings);
                    break;
            }

            // SASI and CSASI exits are sent as integer spreads after validatePip. A TRAIL exit is
            // wrapped in a DecimalField using the pair's decimalEffectiveDigit.
            switch (exitOrderSetting.firstType) {
                case SASI:
                    Validation.validatePip(exitOrderSetting.firstValue, "決済指値に正しい値を入れてください");
                    req_.setSpreadExit(exitOrderSetting.firstType, (int) exitOrderSetting.firstValue.value);
                    break;
                case CSASI:
                    Validation.validatePip(exitOrderSetting.firstValue, "決済逆指に正しい値を入れてください");
                    req_.setSpreadExit(exitOrderSetting.firstType, (int) exitOrderSetting.firstValue.value);
                    break;
                case TRAIL:
                    Validation.validatePip(exitOrderSetting.firstValue, "決済トレールに正しい値を入れてください");
                    req_.setTrailExit(new Dates.DecimalField((int) exitOrderSetting.firstValue.value, cp.decimalEffectiveDigit));
                    break;
            }

        }
        // 2方向の自動決済設定はOCO注文派生注文
        else if (exitOrderSetting.hasBoth()) {

            OrderService.CompositeOrderRequest req_ = new OrderService.CompositeOrderRequest();
            request = req_;

            // Any type other than NARI takes the streaming entry here.
            if (openOrderType == Dates.OrderSubTypeB.NARI) {
                req_.setMarketEntry(cp, straddle, buySellType, (int) qty.value, quote, settings);
            } else {
                req_.setStreamingEntry(cp, straddle, buySellType, (int) qty.value, (int) slippagePrice.value, validPrice, quote, settings);
            }

            // In the two-leg shape the first leg is only handled as SASI. The second is handled as
            // either CSASI or TRAIL, with the same pip validation as the single-leg case.
            switch (exitOrderSetting.firstType) {
                case SASI:
                    Validation.validatePip(exitOrderSetting.firstValue, "決済指値に正しい値を入れてください");
                    req_.setLimitSpread((int) exitOrderSetting.firstValue.value);
                    break;
            }

            switch (exitOrderSetting.secondType) {
                case CSASI:
                    Validation.validatePip(exitOrderSetting.secondValue, "決済逆指に正しい値を入れてください");
                    req_.setStopSpread((int) exitOrderSetting.secondValue.value);
                    break;
                case TRAIL:
                    Validation.validatePip(exitOrderSetting.secondValue, "決済トレールに正しい値を入れてください");
                    req_.setTrailExit(new Dates.DecimalField(exitOrderSetting.secondValue.value, cp.decimalEffectiveDigit));
                    break;
            }

        }

        // The first three rows match the other order path. The type row labels STREAM orders with
        // OrderSubType.STREAM and NARI with NORMAL, price and expiry always show "-", and an
        // auto-exit row is added only when an exit setting was found.
        List<OrderConfirmDataInfo> orderConfirmList = new ArrayList<>();
        orderConfirmList.add(
                new OrderConfirmDataInfo(
                        mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT),
                        cp.symbolText,
                        mContext.getString(R.string.DETAILVIEW_ORDER_METHOD),
                        Dates.OrderSubType.NORMAL.label,
                        0,
                        true,
                        false,
                        false));
        orderConfirmList.add(
                new OrderConfirmDataInfo(
                        mContext.getString(R.string.DETAILVIEW_STRADDLE),
                        straddle.shortLabel,
                        mContext.getString(R.string.DETAILVIEW_ORDER_QTY),
                        qty.toGroupedString(),
                        0,
                        true,
                        false,
                        false));
        // No bundle is passed here, unlike the SASI/CSASI/TRAIL path, which passes orderBundle.
        orderConfirmList.add(
                new OrderConfirmDataInfo(
                        mContext.getString(R.string.DETAILVIEW_STRADDLE_CLOSE_OPTION),
                        OrderForm.getCloseOptionText(straddle, settings, null),
                        null,
                        null,
                        0,
                        false,
                        true,
                        false));

        switch (openOrderType) {
            case NARI: //nari
                orderConfirmList.add(
                        new OrderConfirmDataInfo(
                                mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL),
                                buySellType.label,
                                mContext.getString(R.string.DETAILVIEW_ORDER_TYPE),
                                Dates.OrderType.labelFor(Dates.OrderSubType.NORMAL, openOrderType.orderType, buySellType),
                                0,
                                true,
                                false,
                                false));
                break;
            case STREAM: //streaming
                orderConfirmList.add(
                        new OrderConfirmDataInfo(
                                mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL),
                                buySellType.label,
                                mContext.getString(R.string.DETAILVIEW_ORDER_TYPE),
                                Dates.OrderType.labelFor(Dates.OrderSubType.STREAM, openOrderType.orderType, buySellType),
                                0,
                                true,
                                false,
                                false));
                break;
            default:
                orderConfirmList.add(null);
                break;
        }

        orderConfirmList.add(
                new OrderConfirmDataInfo(
                        mContext.getString(R.string.DETAILVIEW_ORDER_PRICE),
                        "-",
                        "",
                        "-",
                        0,
                        true,
                        false,
                        false));
        orderConfirmList.add(
                new OrderConfirmDataInfo(
                        mContext.getString(R.string.DETAILVIEW_ORDER_EXPIRE),
                        "-",
                        null,
                        null,
                        0,
                        false,
                        false,
                        false));
        if (exitOrderSetting != null) {
            orderConfirmList.add(
                    new OrderConfirmDataInfo(
                            mContext.getString(R.string.ORDER_CONFIRM_AUTO_DONE_LABEL),
                            exitOrderSetting.describe(cp),
                            null,
                            null,
                            0,
                            false,
                            false,
                            false));
        }

        // Both handlers are shared by the immediate send and the confirmed send. They end with
        // debouncer.finishIfIdle, the counterpart of the restart call made before an immediate
        // send, because the tap listener ignores taps while debouncer.running is set.
        Generator.Transform transformer = m -> {
            showOrderResultDialogWithOrderHistoryOrToast((OrderService.OrderMessage) m);
            hideProgress();
            debouncer.finishIfIdle();
            return null;
        };

        Generator.Consumer consumer = m -> {
            showOrderResultDialogWithOrderHistory((OrderService.OrderMessage) m);
            hideProgress();
            debouncer.finishIfIdle();
        };

        // request is assigned in more than one place, so it is not effectively final and cannot be
        // captured by the lambda below; this single-assignment copy can be.
        OrderService.OrderRequest req = request;

        // A confirmation screen appears only for NARI with the confirm switch on. For example,
        // STREAM is sent immediately even when the switch is on, and so is NARI with the switch
        // off.
        boolean showConfirm = openOrderType == Dates.OrderSubTypeB.NARI && openOrderLayout.isMarketOrderConfirm();

        // 注文確認なしで注文送信
        if (!showConfirm) {

            // Only this immediate path restarts the debouncer; the confirmed path below sends
            // without calling restart.
            debouncer.restart();
            hideProgress();
            progressDialog = mContext.showProgress();

            Generator async = mContext.raptor.orderService.sendNamedOrder("通常注文", request);
            async.thenApply(transformer).consumer = consumer;
            return;
        }

        // 確認画面
        OrderConfirmLayout layout = new OrderConfirmLayout(mContext, orderConfirmList);
        layout.setupLayoutWithOrderCategories(mOrderCategories);
        layout.setOrderListener((types, caller) -> {

            hideProgress();
            progressDialog = mContext.showProgress();

            Generator async = mContext.raptor.orderService.sendNamedOrder("通常注文", req);
            async.thenApply(transformer).consumer = consumer;
        });

        openNextScreen(layout);
    }

    /**
     * Old button enabled states are read before the fields point at the new views, so a lock
     * applied through onLock survives a rebuild. The base-class fields are assigned before
     * super.setupLayout. initInputValue and setupRateInputArea run last, once every widget they
     * touch exists.
     */
    @Override
    protected void setupLayout() {

        // 前の設定を一時保存
        RateButtonView oldSellBtn = sellRateButton;
        RateButtonView oldBuyBtn = buyRateButton;

        // With no previous button, as on the first setup, both buttons start enabled.
        boolean sellRateButtonEnabledOld = true;
        boolean buyRateButtonEnabledOld = true;

        if (oldSellBtn != null) {
            sellRateButtonEnabledOld = sellRateButton.isEnabled();
        }

        if (oldBuyBtn != null) {
            buyRateButtonEnabledOld = buyRateButton.isEnabled();
        }

        sellRateButton = mView.findViewById(R.id.id_order_rate_sell_btn);
        buyRateButton = mView.findViewById(R.id.id_order_rate_buy_btn);

        spLabel = mView.findViewById(R.id.id_order_text_sp);

        // The five order types offered by this form, in this order.
        openOrderTypes = new Dates.OrderSubTypeB[]{Dates.OrderSubTypeB.NARI, Dates.OrderSubTypeB.STREAM, Dates.OrderSubTypeB.SASI, Dates.OrderSubTypeB.CSASI, Dates.OrderSubTypeB.TRAIL};
        orderTypeSegment = mView.findViewById(R.id.seg_order_types);
        sellBuySegment = mView.findViewById(R.id.seg_sell_buy);

        rateSegment = mView.findViewById(R.id.seg_rate);
        rateInput = mView.findViewById(R.id.rate_input);
        rateDiffInput = mView.findViewById(R.id.rate_diff_input);

        trailLabel = mView.findViewById(R.id.trail_label);
        trailInput = mView.findViewById(R.id.trail_input);
        orderExpireTypeSegment = mView.findViewById(R.id.expire_type_segment);
        orderExpireInput = mView.findViewById(R.id.expire_input);
        orderExpireTimeInput = mView.findViewById(R.id.expire_time_input);
        super.setupLayout();

        AppSettings settings = mContext.getFXManager().getAppSettings();
        OrderSettings orderSetting = getCurrencyPairSetting();

        // One listener serves both buttons, and the tapped button supplies the side. A
        // ValidateException from the order path becomes an error dialog instead of reaching the
        // button.
        RateButtonView.TapListener listener = (Dates.BuySellType buySellType, RateCache.Quote quote, Dates.DecimalField validPrice, Debouncer debouncer) -> {
            // ignore taps while a previous order is still running
            if (debouncer.running) return;
            try {
                executeOrderForNariStream(buySellType, quote, validPrice, debouncer);

            } catch (Validation.ValidateException e) {
                mContext.getHelper().showErrorDialog(null, e.getMessage(), mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
            }
        };

        sellRateButton.init(Dates.BuySellType.SELL, settings.design, 1.33);
        sellRateButton.bind(openOrderLayout.getCP(), mContext.raptor);
        sellRateButton.setOnTapListener(listener);
        // This class's onLock and onUnlock disable or enable both buttons together, whichever
        // button reports the lock.
        sellRateButton.setLockListener(this);
        sellRateButton.setEnabled(sellRateButtonEnabledOld);

        buyRateButton.init(Dates.BuySellType.BUY, settings.design, 1.33);
        buyRateButton.bind(openOrderLayout.getCP(), mContext.raptor);
        buyRateButton.setOnTapListener(listener);
        buyRateButton.setLockListener(this);
        buyRateButton.setEnabled(buyRateButtonEnabledOld);

        // 注文確認
        mConfirmSwitcher = mView.findViewById(R.id.confirm_switcher);

        // The listener is installed before setChecked, and it writes the flag back to
        // openOrderLayout, which executeOrderForNariStream reads at send time.
        mConfirmSwitcher.setOnCheckedChangeListener((buttonView, isChecked) -> {
            clearFocus();
            openOrderLayout.setMarketOrderConfirm(isChecked);
        });
        mConfirmSwitcher.setChecked(openOrderLayout.isMarketOrderConfirm());

        // スリッページ
        String oldValue = null;

        // The old widget still holds the user's text at this point; the field is repointed to the
        // new view just below.
        if (isConfigurationChanged && mSlippageInput != null) {
            oldValue = mSlippageInput.getText().toString();
        }

        mSlippageInput = mView.findViewById(R.id.slippage_price_input);
        // The listener returns the typed text unchanged, opens a picker on click, and persists the
        // chosen input mode in AppSettings, which is read back as the initial mode on every setup.
        mSlippageInput.setup(new ImeSwitchableEditTextListener() {
            @Override
            public String completeEditText(ImeSwitchableEditText ime, String newValue) {
                return newValue;
            }

            @Override
            public String getSourceText(ImeSwitchableEditText ime) {
                return ime.getText().toString();
            }

            @Override
            public void onClick(View v) {
                // The picker's range is 0 to 999. An empty field starts from the pair's default
                // slippage, and Integer.parseInt of the current text fails if it is not a number.
                mContext.getHelper().showPicker(mContext.getResources().getString(R.string.ORDER_ACTIONSHEET_SLIPPAGE_LABEL),
                        0, 999, mSlippageInput.getText().toString().isEmpty() ? getCurrencyPairSetting().slippage : Integer.parseInt(mSlippageInput.getText().toString()),
                        new PickerCallback() {
                            @Override
                            public void onCancelListener() {
                            }

                            @Override
                            public void onRespondResultListener(String str) {
                                mSlippageInput.setText(str);
                            }
                        }, mContext);
            }

            @Override
            public void setImeType(ImeSwitchableEditText tag, Dates.InputMode newType) {
                settings.setImeOnSlippage(newType);
            }
        }, settings.getImeOnSlippage());

        if (oldValue != null) {
            mSlippageInput.setText(oldValue);
        }

        // 自動利確（市場）
        mAutoDoneMarketLabel = mView.findViewById(R.id.auto_done_market_label);

        // Defaults come from the pair's settings, but after a configuration change the previous
        // switch's state wins. The states are applied only after initCommonInputValue has run.
        boolean autoDoneOnOpenMarketOldStatus = orderSetting.autoDoneOnOpenMarket;
        if (isConfigurationChanged && mAutoDoneMarketSwitch != null) {
            autoDoneOnOpenMarketOldStatus = mAutoDoneMarketSwitch.isChecked();
        }

        mAutoDoneMarketSwitch = mView.findViewById(R.id.switch_auto_done_market);
        mAutoDoneMarketSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> clearFocus());

        // 自動利確（ストリーミング）
        mAutoDoneStreamingLabel = mView.findViewById(R.id.auto_done_streaming_label);

        boolean autoDoneOnOpenStreamingOldStatus = orderSetting.autoDoneOnOpenStreaming;
        if (isConfigurationChanged && mAutoDoneStreamingSwitch != null) {
            autoDoneOnOpenStreamingOldStatus = mAutoDoneStreamingSwitch.isChecked();
        }

        mAutoDoneStreamingSwitch = mView.findViewById(R.id.switch_auto_done_streaming);
        mAutoDoneStreamingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> clearFocus());

        initCommonInputValue();

        mAutoDoneMarketSwitch.setChecked(autoDoneOnOpenMarketOldStatus);
        mAutoDoneStreamingSwitch.setChecked(autoDoneOnOpenStreamingOldStatus);

        // 両建注文ロック
        int orderLockSegmentStatus = 0;

        if (isConfigurationChanged && orderLockSegmentedGroup != null) {
            orderLockSegmentStatus = orderLockSegmentedGroup.getSelectedIndex();
        }

        orderLockSegmentedGroup = mView.findViewById(R.id.order_lock_segment);
        // Changing the segment pushes the new lock state to both rate buttons.
        orderLockSegmentedGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // ボタン選択変更時の制御
            boolean isLocked = orderLockSegmentedGroup.isOrderLocked();

            sellRateButton.setLocked(isLocked);
            buyRateButton.setLocked(isLocked);
        });

        // index 0 is the locked state
        orderLockSegmentedGroup.setLock(orderLockSegmentStatus == 0);

        // initInputValue writes to the labels and slippage field assigned above, and
        // setupRateInputArea then applies the visibility for the current order type.
        initInputValue();
        setupRateInputArea();
    }

    /**
     * Both buttons are disabled together; setupLayout reads isEnabled back, so this state carries
     * into a rebuilt layout.
     */
    @Override
    public void onLock() {
        sellRateButton.setEnabled(false);
        buyRateButton.setEnabled(false);
    }

    @Override
    public void onUnlock() {
        sellRateButton.setEnabled(true);
        buyRateButton.setEnabled(true);
    }

    /**
     * Shows the panels for the selected type. NARI shows the confirm switch and the NARI auto-exit
     * panel. STREAM shows slippage, allow_order_background and the STREAM auto-exit panel. SASI,
     * CSASI and TRAIL show the limit and stop content instead.
     */
    @Override
    protected void setupRateInputArea() {
        super.setupRateInputArea();

        boolean nari = getOpenOrderType() == Dates.OrderSubTypeB.NARI;
        boolean streaming = getOpenOrderType() == Dates.OrderSubTypeB.STREAM;
        boolean needMarketConfirm = getOpenOrderType() == Dates.OrderSubTypeB.STREAM;

        // Exactly one of nari and streaming is true for NARI or STREAM, so this is visible for
        // those two types; for TRAIL both are false, hiding it and showing limit_stoploss_content.
        mView.findViewById(R.id.market_streaming_content).setVisibility(nari != streaming ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.limit_stoploss_content).setVisibility(!nari && !streaming ? View.VISIBLE : View.GONE);

        // 注文確認
        mView.findViewById(R.id.order_confirm_background).setVisibility(nari ? View.VISIBLE : View.GONE);

        // スリッページ
        mView.findViewById(R.id.slippage_price_background).setVisibility(streaming ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.allow_order_background).setVisibility(needMarketConfirm ? View.VISIBLE : View.GONE);

        // 市場自動決済
        mView.findViewById(R.id.auto_done_market_background).setVisibility(nari ? View.VISIBLE : View.GONE);

        // ストリーミング自動決済
        mView.findViewById(R.id.auto_done_streaming_background).setVisibility(streaming ? View.VISIBLE : View.GONE);
    }
}
