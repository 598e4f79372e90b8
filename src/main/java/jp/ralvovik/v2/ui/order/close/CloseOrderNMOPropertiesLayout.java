/*
 * Builds the close-order property panel and turns its input into exit orders for market (NARI),
 * streaming (STREAM), limit (SASI), stop (CSASI) and trail (TRAIL) types. Market and streaming
 * orders start from a tap on a rate button: executeOrderForNariStream validates the tap and builds
 * either one bulk PositionExitRequest or a single-position ExitOrderRequest. It then sends the
 * request at once, or shows a confirm screen first when the market-order confirm switch is on. The
 * base class's executeOrder hook leads to executeOrderForSasiCSasiTrail, which also builds
 * correction requests and, on valid input, opens a confirm screen before sending. closeOrderLayout
 * holds the shared state read and written here: currency pair, quantity, position, slippage and
 * the confirm flag.
 */
package jp.ralvovik.v2.ui.order.close;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Generator;
import jp.ralvovik.model.OrderCache.OrderGroup;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.OrderSubType;
import jp.ralvovik.model.Dates.OrderType;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.TimeField;
import jp.ralvovik.model.Dates.OrderSubTypeB;
import jp.ralvovik.model.Dates.Validity;
import jp.ralvovik.model.RateCache.Quote;
import jp.ralvovik.model.OrderService;
import jp.ralvovik.util.Debouncer;
import jp.ralvovik.ui.DateTimeView;
import jp.ralvovik.ui.DateView;
import jp.ralvovik.ui.OrderLockSegmentedGroup;
import jp.ralvovik.ui.RateButtonView;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.orderform.Validation;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditText;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditTextListener;
import jp.ralvovik.v2.ui.order.OrderForm;
import jp.ralvovik.v2.ui.order.common.OrderListener;
import jp.ralvovik.v2.ui.order.common.OrderUtils;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmDataInfo;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmLayout;

import org.backport.android.widget.switchview.ToggleSwitch;

import com.welsavex.lib.picker.PickerCallback;

/**
 * 決済注文プロパティ
 *
 * ・成行注文
 * ・ストリーミング注文
 * ・指値注文・逆指値注文・トレール注文
 *
 */
public class CloseOrderNMOPropertiesLayout extends CloseOrderPropertiesBaseLayout implements RateButtonView.LockListener {

    private static final String TAG = CloseOrderNMOPropertiesLayout.class.getSimpleName();

    /**
     * Mirrors closeOrderLayout's market-order-confirm flag. Its change listener writes that flag,
     * and executeOrderForNariStream reads the flag back to decide whether a NARI order needs a
     * confirm screen.
     */
    private ToggleSwitch mConfirmSwitcher;
    /**
     * Slippage field, limited to three characters and to 0–999 in the picker. For STREAM orders
     * its text is parsed again when the order is built. Each edit or picker choice also stores the
     * normalised value in closeOrderLayout.
     */
    private ImeSwitchableEditText mSlippageInput;

    public CloseOrderNMOPropertiesLayout(MainActivity context,
                                         CloseOrderLayout closeOrderLayout,
                                         OrderGroup orderBundle,
                                         OrderUtils.ORDER_CATEGORIES mOrderCategories) {
        // The category passed here is later compared with E_BULK_SETTLEMENT_ORDER and
        // E_ORDER_CHANGE_CLOSE to choose which request class is built.
        super(context, closeOrderLayout, orderBundle, mOrderCategories);
    }

    /**
     * Confirm-screen price row used for both SASI and CSASI. The left pair holds the order-price
     * title and the entered price, and the right pair is left blank.
     */
    private OrderConfirmDataInfo createConfirmOrderTypeSASI(Context context, DecimalField limitPrice) {
        return new OrderConfirmDataInfo(
                context.getString(R.string.DETAILVIEW_ORDER_PRICE),
                limitPrice.toString(),
                "",
                "",
                0,
                true,
                false,
                false);
    }

    /**
     * Confirm-screen price row for TRAIL. The order-price column shows "-", and the trail value
     * sits in the second pair under the DETAILVIEW_ADJ_PRICE title.
     */
    private OrderConfirmDataInfo createConfirmOrderTypeTRAIL(Context context, DecimalField trailPrice) {

        return new OrderConfirmDataInfo(
                context.getString(R.string.DETAILVIEW_ORDER_PRICE),
                "-",
                mContext.getString(R.string.DETAILVIEW_ADJ_PRICE),
                trailPrice.toString(),
                0,
                true,
                false,
                false);
    }

    /**
     * Handles a rate-button tap for NARI or STREAM, using the side, quote and price that came with
     * the tap. Validation failures are thrown as ValidateException rather than caught here; the
     * tap listener in setupLayout turns them into an error dialog, so nothing is sent and no
     * screen opens.
     */
    private void executeOrderForNariStream(BuySellType mBuySellType, Quote quote, DecimalField limitOrStopValue, Debouncer debouncer) {
        CurrencyPair cp = closeOrderLayout.getCP();
        OrderSubTypeB closeOrderType = getCloseOrderType();
        IntField qty = closeOrderLayout.getQty();
        // Slippage is parsed from the field's current text, not from closeOrderLayout. It is
        // parsed for every type, but only the STREAM branches below use it.
        IntField slippage = IntField.parse(mSlippageInput.getText().toString());

        Validation.validateCP(cp);
        // Quantity is checked against the position being closed, so a lot larger than the position
        // is rejected before any request is built.
        Validation.validateLotForClose(cp, closeOrderLayout.position, qty);
        Validation.validateTrue(mBuySellType != null, "売買を指定してください");

        // NARI orders ignore slippage, so only STREAM checks it.
        if (closeOrderType == OrderSubTypeB.STREAM) {
            Validation.validateSlippage(slippage);
        }

        // The quote and the tapped price are checked for both types, even though the NARI builders
        // below never read limitOrStopValue.
        Validation.validateRate(quote);
        Validation.validatePrice(limitOrStopValue, "レートに正しい値を入れてください");

        OrderService.OrderRequest mOrderRequest = null;
        //全返済時または一括決済時
        if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_BULK_SETTLEMENT_ORDER) {
            OrderService.PositionExitRequest mPositionExitRequest = new OrderService.PositionExitRequest();
            switch (closeOrderType) {
                //成行
                case NARI: {
                    List<OrderService.PositionQty> mPositionQtyList = closeOrderLayout.position.getBulkSettlementParamList();
                    // For bulk NARI the payload is built by hand: the service path,
                    // cancelOtherOrder set to "1", and an exitOrderDtos array holding one object
                    // per position.
                    mPositionExitRequest.payload.url = "/condor-server-ws/services/positionExitOrderService/executePositionExitOrder";
                    mPositionExitRequest.payload.params.putString("cancelOtherOrder", "1");
                    JsonBuilders.JsonArrayBuilder exitOrderDtos = new JsonBuilders.JsonArrayBuilder();
                    for (OrderService.PositionQty positionQty : mPositionQtyList) {
                        JsonBuilders.JsonObjectBuilder exitOrderDto = new JsonBuilders.JsonObjectBuilder();
                        exitOrderDto.putString("positionId", positionQty.positionId);
                        JsonBuilders.JsonObjectBuilder inputOrderDto = new JsonBuilders.JsonObjectBuilder();
                        inputOrderDto.putInt("orderSubId", OrderSubType.NORMAL.code);
                        inputOrderDto.putString("orderQty", positionQty.quantity.toString());
                        inputOrderDto.putInt("orderType", OrderType.NARI.code);
                        // The client tick price depends on the side: BUY sends the ask and SELL
                        // sends the bid. For example, with bid 150.10 and ask 150.13, a BUY sends
                        // "150.13". The tick id is the quote's sequence number.
                        if (quote != null) {
                            inputOrderDto.putString("clientTickPrice",
                                    (mBuySellType == BuySellType.BUY ? quote.getAsk() : quote.getBid()).toString());
                            inputOrderDto.putString("clientTickId", Long.toString(quote.getSeq()));
                        }
                        exitOrderDto.putObject("inputOrderDtoOfFirst", inputOrderDto);
                        exitOrderDtos.addObject(exitOrderDto);
                    }
                    mPositionExitRequest.payload.params.putArray("exitOrderDtos", exitOrderDtos);
                    break;
                }
                //ストリーミング
                case STREAM: {
                    List<OrderService.PositionQty> mPositionQtyList = closeOrderLayout.position.getBulkSettlementParamList();
                    // Bulk STREAM hands the list, the slippage narrowed to int, the tapped price
                    // and the quote to setStreamingExit.
                    mPositionExitRequest.setStreamingExit(mPositionQtyList, (int) slippage.value, limitOrStopValue, quote);
                    break;
                }
                default:
                    break;
            }

            mOrderRequest = mPositionExitRequest;

        }
        //全返済時または一括決済以外の場合
        else {
            // Outside bulk settlement, the request is keyed by the single position's id. The
            // IntField quantity and slippage are cast to int.
            OrderService.ExitOrderRequest mExitOrderRequest = new OrderService.ExitOrderRequest();
            String positionId = closeOrderLayout.position.getPositionId();
            switch (closeOrderType) {
                //成行
                case NARI:
                    // A market exit carries the side and the quote. The streaming exit below
                    // carries slippage and the tapped price instead of the side.
                    mExitOrderRequest.setMarketExit(positionId, mBuySellType, (int) qty.value, quote);
                    break;
                //ストリーミング
                case STREAM:
                    mExitOrderRequest.setStreamingExit(positionId, (int) qty.value, (int) slippage.value, limitOrStopValue, quote);
                    break;
                default:
                    break;
            }

            mOrderRequest = mExitOrderRequest;
        }

        // 注文詳細画面作成
        List<OrderConfirmDataInfo> sections = new ArrayList<OrderConfirmDataInfo>();
        // The first confirm row pairs the symbol with the order method, which is always the NORMAL
        // label here, STREAM included.
        sections.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT),
                cp.symbolText,
                mContext.getString(R.string.DETAILVIEW_ORDER_METHOD),
                OrderSubType.NORMAL.label,
                0,
                true,
                false,
                false));

        String categoryTitle = "";
        String categoryCount = null;
        // In bulk settlement the second row shows the position count, for example "3" for three
        // positions. Other categories show the straddle title with a null count; quantity fills
        // the right pair in both cases.
        if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_BULK_SETTLEMENT_ORDER) {
            categoryTitle = "決済ポジション数";
            categoryCount = closeOrderLayout.position.getPositionCount().toGroupedString();
        } else {
            categoryTitle = mContext.getString(R.string.DETAILVIEW_STRADDLE);
        }
        sections.add(new OrderConfirmDataInfo(
                categoryTitle,
                categoryCount,
                mContext.getString(R.string.DETAILVIEW_ORDER_QTY),
                qty.toGroupedString(),
                0,
                true,
                false,
                false));

        OrderConfirmDataInfo closeData;

        // Third row: side and order-type label. STREAM asks labelFor with OrderSubType.STREAM and
        // NARI with NORMAL, so the label can differ for the same OrderType. Any other subtype adds
        // a null row.
        switch (closeOrderType) {
            //成行
            case NARI: {
                String title = mBuySellType.label;
                closeData = new OrderConfirmDataInfo(
                        mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL),
                        title,
                        mContext.getString(R.string.DETAILVIEW_ORDER_TYPE),
                        OrderType.labelFor(OrderSubType.NORMAL, closeOrderType.orderType, mBuySellType),
                        0,
                        true,
                        false,
                        false);
                break;
            }
            //ストリーミング
            case STREAM: {
                String title = mBuySellType.label;
                closeData = new OrderConfirmDataInfo(
                        mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL),
                        title,
                        mContext.getString(R.string.DETAILVIEW_ORDER_TYPE),
                        OrderType.labelFor(OrderSubType.STREAM, closeOrderType.orderType, mBuySellType),
                        0,
                        true,
                        false,
                        false);
                break;
            }
            default:
                closeData = null;
                break;
        }
        sections.add(closeData);

        // Market and streaming orders have no fixed order price or expiry on this screen, so both
        // rows show "-".
        String limitPriceValue = "-";
        String slippageValue = "-";
        sections.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_ORDER_PRICE),
                limitPriceValue,
                "",
                slippageValue,
                0,
                true,
                false,
                false));
        String expire = "-";
        sections.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_ORDER_EXPIRE),
                expire,
                null,
                null,
                0,
                false,
                false,
                false));

        // Final copy so the anonymous confirm listener can capture the request built above.
        final OrderService.OrderRequest mFinalOrderRequest = mOrderRequest;
        // Chained with thenApply on the send result. It shows the result dialog with order
        // history, or a toast, then hides progress and releases the debouncer.
        final Generator.Transform xNextHandler = new Generator.Transform() {
            @Override
            public Object func(Object response) {

                showOrderResultDialogWithOrderHistoryOrToast(
                        (OrderService.OrderMessage) response);
                hideProgress();
                debouncer.finishIfIdle();
                return null;
            }
        };

        // Assigned to the consumer field of the send result. It shows the result dialog with
        // history in its "DontBack" form, hides progress and releases the debouncer like
        // xNextHandler does.
        final Generator.Consumer xHandler = new Generator.Consumer() {
            @Override
            public void func(Object response) {
                showOrderResultDialogWithOrderHistoryDontBack(
                        (OrderService.OrderMessage) response);
                hideProgress();
                debouncer.finishIfIdle();
            }
        };

        // A confirm screen appears only for NARI with the confirm switch on. STREAM, and NARI with
        // the switch off, are sent at once. For example, STREAM with the switch on still sends
        // immediately.
        boolean isMarketOrderConfirm = closeOrderType == OrderSubTypeB.NARI && closeOrderLayout.isMarketOrderConfirm();
        if (!isMarketOrderConfirm) {

            // The debouncer is restarted before sending; a tap is dropped while its debouncer
            // reports running, and finishIfIdle in both handlers ends this. Any earlier progress
            // dialog is hidden before a new one is stored in progressDialog, so hideProgress can
            // dismiss it later.
            debouncer.restart();
            hideProgress();
            progressDialog = mContext.showProgress();
            mContext.raptor.orderService.sendNamedOrder("決済注文", mOrderRequest)
                    .thenApply(xNextHandler).consumer = xHandler;

        } else {

            // The confirm path does not restart the debouncer. The request is sent whenever the
            // listener fires, and the action type is not inspected.
            OrderConfirmLayout orderConfirmLayout = new OrderConfirmLayout(mContext, sections);
            orderConfirmLayout.setupLayoutWithOrderCategories(mOrderCategories);
            orderConfirmLayout.setOrderListener(new OrderListener() {
                @Override
                public void doAction(OrderListener.ACTION_TYPES action, Object orderData) {
                    hideProgress();

                    progressDialog = mContext.showProgress();

                    mContext.raptor.orderService.sendNamedOrder("決済注文", mFinalOrderRequest)
                            .thenApply(xNextHandler).consumer = xHandler;
                }
            });
            openNextScreen(orderConfirmLayout);
        }

    }

    /**
     * Handles SASI, CSASI and TRAIL. Unlike the tap path, it catches its own validation errors,
     * shows a dialog and returns before any request is built. The side comes from getSide(), not
     * from a rate button.
     */
    private void executeOrderForSasiCSasiTrail() {
        CurrencyPair cp = closeOrderLayout.getCP();
        OrderSubTypeB closeOrderType = getCloseOrderType();
        IntField qty = closeOrderLayout.getQty();
        BuySellType mBuySellType = getSide();

        DecimalField limitPrice = null;
        DecimalField cSasiPrice = null;
        DecimalField trailPrice = null;

        OrderService.OrderRequest mOrderRequest = null;
        OrderConfirmDataInfo mOrderConfirmDataInfo = null;
        try {

            Validation.validateCP(cp);
            // Type and side are checked here, while the tap path never checks the type.
            Validation.validateTrue(closeOrderType != null, "執行条件を指定してください");
            Validation.validateLotForClose(cp, closeOrderLayout.position, qty);
            Validation.validateTrue(mBuySellType != null, "売買を指定してください");

            // The date is passed for GTDD and GTD and the time only for GTD; other validities pass
            // both as null. For example, GTDD sends a date with a null time.
            DateField date = (orderExpireType == Validity.GTDD || orderExpireType == Validity.GTD) ? orderExpireDate : null;
            TimeField time = (orderExpireType == Validity.GTD) ? orderExpireTime : null;

            String value = null;
            // Exactly one of limitPrice, cSasiPrice and trailPrice is filled, matching the type.
            // The other two stay null but are still passed to whichever request builder is chosen.
            // SASI and CSASI both read rateInput, and TRAIL reads trailInput.
            switch (closeOrderType) {
                case SASI:
                    value = rateInput.getText().toString();
                    limitPrice = DecimalField.parse(value);
                    Validation.validatePrice(limitPrice, "指定レートに正しい値を入れてください");
                    mOrderConfirmDataInfo = createConfirmOrderTypeSASI(mContext, limitPrice);
                    break;
                case CSASI:
                    value = rateInput.getText().toString();
                    cSasiPrice = DecimalField.parse(value);
                    Validation.validatePrice(cSasiPrice, "指定レートに正しい値を入れてください");
                    mOrderConfirmDataInfo = createConfirmOrderTypeSASI(mContext, cSasiPrice);
                    break;
                case TRAIL:
                    value = trailInput.getText().toString();
                    trailPrice = DecimalField.parse(value);
                    Validation.validatePrice(trailPrice, "トレールに正しい値を入れてください");
                    mOrderConfirmDataInfo = createConfirmOrderTypeTRAIL(mContext, trailPrice);
                    break;
                default:
                    break;
            }

            //全返済時
            if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_BULK_SETTLEMENT_ORDER) {
                OrderService.PositionExitRequest mPositionExitRequest = new OrderService.PositionExitRequest();
                List<OrderService.PositionQty> mPositionQtyList = closeOrderLayout.position.getBulkSettlementParamList();
                mPositionExitRequest.setExit(mPositionQtyList, closeOrderType.orderType, orderExpireType, date, time, limitPrice, cSasiPrice, trailPrice);
                mOrderRequest = mPositionExitRequest;

            }
            //注文訂正時
            else if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_CLOSE) {
                OrderService.CorrectOrderRequest correctOrderRequest = new OrderService.CorrectOrderRequest();
                String orderId = orderBundle.getOrderId2();
                correctOrderRequest.setCorrectOrder(orderId, (int) qty.value, orderExpireType, date, time, limitPrice, cSasiPrice, trailPrice);
                mOrderRequest = correctOrderRequest;

            }
            //全返済または一括決済以外の場合
            else {
                OrderService.ExitOrderRequest mExitOrderRequest = new OrderService.ExitOrderRequest();
                String positionId = closeOrderLayout.position.getPositionId();

                // A single-position exit sends the position id, the quantity cast to int, the
                // type, the expiry and the three price slots.
                mExitOrderRequest.setExit(positionId, (int) qty.value, closeOrderType.orderType, orderExpireType, date, time, limitPrice, cSasiPrice, trailPrice);
                mOrderRequest = mExitOrderRequest;
            }

        } catch (Validation.ValidateException e) {
            mContext.getHelper().showErrorDialog(null, e.getMessage(),
                    mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
            return;
        }

        // 注文詳細画面作成
        List<OrderConfirmDataInfo> sections = new ArrayList<OrderConfirmDataInfo>();
        sections.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT),
                cp.symbolText,
                mContext.getString(R.string.DETAILVIEW_ORDER_METHOD),
                OrderSubType.NORMAL.label,
                0,
                true,
                false,
                false));

        String categoryTitle = "";
        String categoryCount = null;
        if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_BULK_SETTLEMENT_ORDER) {
            categoryTitle = "決済ポジション数";
            categoryCount = closeOrderLayout.position.getPositionCount().toGroupedString();
        } else {
            categoryTitle = mContext.getString(R.string.DETAILVIEW_STRADDLE);
        }
        sections.add(new OrderConfirmDataInfo(
                categoryTitle,
                categoryCount,
                mContext.getString(R.string.DETAILVIEW_ORDER_QTY),
                qty.toGroupedString(),
                0,
                true,
                false,
                false));

        // The side row here always asks labelFor with the NORMAL subtype.
        String title = mBuySellType.label;
        OrderConfirmDataInfo buySellData = new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL),
                title,
                mContext.getString(R.string.DETAILVIEW_ORDER_TYPE),
                OrderType.labelFor(OrderSubType.NORMAL, closeOrderType.orderType, mBuySellType),
                0,
                true,
                false,
                false);
        sections.add(buySellData);

        // Price row built in the switch above; it stays null only if the type matched no case.
        sections.add(mOrderConfirmDataInfo);

        // The expiry text is formatted from the raw expiry fields, not from the date and time
        // nulled above. It passes false for the first boolean, where the other rows pass true.
        sections.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_ORDER_EXPIRE),
                OrderForm.getOrderExpireDateTimeText(orderExpireType, orderExpireDate, orderExpireTime),
                null,
                null,
                0,
                false,
                false,
                false));

        OrderConfirmLayout orderConfirmLayout = new OrderConfirmLayout(mContext, sections);
        orderConfirmLayout.setupLayoutWithOrderCategories(mOrderCategories);
        final OrderService.OrderRequest mFinalOrderRequest = mOrderRequest;
        orderConfirmLayout.setOrderListener(new OrderListener() {
            @Override
            public void doAction(OrderListener.ACTION_TYPES action, Object orderData) {

                hideProgress();

                progressDialog = mContext.showProgress();

                // This path sends with closeOrder rather than sendNamedOrder and takes no
                // debouncer. Its Transform shows the result with order history, and its consumer
                // shows the plain result dialog.
                mContext.raptor.orderService.closeOrder("決済注文", mFinalOrderRequest)
                        .thenApply(new Generator.Transform() {
                            @Override
                            public Object func(Object response) {
                                showOrderResultDialogWithOrderHistory(
                                        (OrderService.OrderMessage) response);
                                hideProgress();
                                return null;
                            }
                        }).consumer = new Generator.Consumer() {
                            @Override
                            public void func(Object response) {
                                showOrderResultDialog((OrderService.OrderMessage) response);
                                hideProgress();
                            }
                        };
            }
        });
        openNextScreen(orderConfirmLayout);
    }

    @Override
    protected void executeOrder() {
        // Whatever type is selected, this hook runs executeOrderForSasiCSasiTrail. Within this
        // class, NARI and STREAM orders are sent only from the rate-button tap listener.
        getCloseOrderType();
        executeOrderForSasiCSasiTrail();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.close_order_nmo_properties_layout;
    }

    @Override
    protected int[] getTextLabelResources() {
        return new int[]{
                R.id.order_type_label,
                R.id.order_confirm_label,
                R.id.slippage_price_label,
                R.id.trail_label,
                R.id.expire_label,
                R.id.order_lock_label,
        };
    }

    @Override
    protected int[] getRoundedRectBackgroundResources() {
        return new int[]{
                R.id.slippage_price_background,
                R.id.order_confirm_background,
                R.id.order_expire_background,
                R.id.order_rate_background,
                R.id.allow_order_background
        };
    }

    @Override
    protected List<CustomSegmentedGroup> getSegmentationControlList() {

        // Segment groups are listed in the order type, side, rate; they are assigned in
        // setupLayout.
        List<CustomSegmentedGroup> list = new ArrayList<CustomSegmentedGroup>();
        list.add(orderTypeSegment);
        list.add(sellBuySegment);
        list.add(rateSegment);

        return list;
    }


    @Override
    protected void setupRateInputArea() {
        // The base area is set up first; then each block's visibility follows the type. NARI shows
        // the market/streaming block and the confirm switch. STREAM shows that block, slippage and
        // the order lock. SASI, CSASI and TRAIL show only the limit/stop block.
        super.setupRateInputArea();

        boolean isNari = getCloseOrderType() == OrderSubTypeB.NARI;
        boolean isStream = getCloseOrderType() == OrderSubTypeB.STREAM;

        mView.findViewById(R.id.market_streaming_content).setVisibility(isNari || isStream ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.order_confirm_background).setVisibility(isNari ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.slippage_price_background).setVisibility(isStream ? View.VISIBLE : View.GONE);

        mView.findViewById(R.id.limit_stoploss_content).setVisibility(isNari || isStream ? View.GONE : View.VISIBLE);

        mView.findViewById(R.id.allow_order_background).setVisibility(isStream ? View.VISIBLE : View.GONE);

    }

    @Override
    protected void setupLayout() {
        // These are the order types this panel offers, in this order.
        closeOrderTypes = new OrderSubTypeB[]{
                OrderSubTypeB.NARI,
                OrderSubTypeB.STREAM,
                OrderSubTypeB.SASI,
                OrderSubTypeB.CSASI,
                OrderSubTypeB.TRAIL
        };

        // Inherited view fields are filled before super.setupLayout() runs, so any use of them in
        // the base setup finds the views rather than null.
        orderTypeSegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_order_types);
        sellBuySegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_sell_buy);
        rateSegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_rate);
        rateInput = (ImeSwitchableEditText) mView.findViewById(R.id.rate_input);
        profitLossInput = (ImeSwitchableEditText) mView.findViewById(R.id.profit_loss_input);
        rateDiffInput = (ImeSwitchableEditText) mView.findViewById(R.id.rate_diff_input);
        trailLabel = (TextView) mView.findViewById(R.id.trail_label);
        trailInput = (ImeSwitchableEditText) mView.findViewById(R.id.trail_input);
        orderExpireTypeSegment = (CustomSegmentedGroup) mView.findViewById(R.id.expire_type_segment);
        orderExpireInput = (DateView) mView.findViewById(R.id.expire_input);
        orderExpireTimeInput = (DateTimeView) mView.findViewById(R.id.expire_time_input);

        super.setupLayout();

        final AppSettings appSettings = mContext.getFXManager().getAppSettings();

        final CloseOrderNMOPropertiesLayout self  = this;

        RateButtonView.TapListener tapListener = new RateButtonView.TapListener() {
            @Override
            public void onTap(BuySellType bs, Quote quote, DecimalField price, Debouncer debouncer) {
                // A tap is ignored while its debouncer is running, which stops a second send while
                // the first is still in flight.
                if (debouncer.running) return;

                // ValidateException from the tap path is caught here and shown as an error dialog,
                // so a bad tap sends nothing.
                try {
                    self.executeOrderForNariStream( bs, quote, price, debouncer);
                } catch (Validation.ValidateException e) {
                    mContext.getHelper().showErrorDialog(null, e.getMessage(),
                            mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
                }
            }
        };

        sellRateButton = (RateButtonView) mView.findViewById(R.id.id_order_rate_sell_btn);
        sellRateButton.init(BuySellType.SELL, appSettings.design, 1.33);
        sellRateButton.bind( closeOrderLayout.getCP(), mContext.raptor);
        // Both rate buttons share one tap listener and report lock changes to this class through
        // onLock and onUnlock.
        sellRateButton.setOnTapListener(tapListener);
        sellRateButton.setLockListener(this);

        buyRateButton = (RateButtonView) mView.findViewById(R.id.id_order_rate_buy_btn);
        buyRateButton.init(BuySellType.BUY, appSettings.design, 1.33);
        buyRateButton.bind(closeOrderLayout.getCP(), mContext.raptor);
        buyRateButton.setOnTapListener(tapListener);
        buyRateButton.setLockListener(this);

        spLabel = (TextView) mView.findViewById(R.id.id_order_text_sp);

        mConfirmSwitcher = (ToggleSwitch)mView.findViewById(R.id.confirm_switcher);
        mConfirmSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Focus is cleared before the flag is stored, then the new state is written to
                // closeOrderLayout so the next NARI tap reads it.
                clearFocus();
                closeOrderLayout.setMarketOrderConfirm(isChecked);
            }
        });
        // The switch starts from the stored flag. Setting it after the listener is attached may
        // call the listener, which only writes the same value back.
        mConfirmSwitcher.setChecked(closeOrderLayout.isMarketOrderConfirm());

        mSlippageInput = (ImeSwitchableEditText)mView.findViewById(R.id.slippage_price_input);
        mSlippageInput.setup(new ImeSwitchableEditTextListener() {
            @Override
            public String completeEditText(ImeSwitchableEditText editText, String value) {

                // Text that fails to parse yields null and is stored as 0; the stored value's text
                // is returned for display. For example, "abc" is stored as 0 and shown as "0".
                IntField mVal = IntField.parse(value);
                closeOrderLayout.setSlippage(mVal != null ? mVal : new IntField( 0 ));
                return closeOrderLayout.getSlippage().toString();
            }

            @Override
            public String getSourceText(ImeSwitchableEditText editText) {
                return editText.getText().toString();
            }

            @Override
            public void onClick(View v) {

                // The picker runs from 0 to 999 and opens on the value parsed from the current
                // text.
                mContext.getHelper().showPicker(
                        mContext.getResources().getString(R.string.ORDER_ACTIONSHEET_SLIPPAGE_LABEL),
                        0, 999,
                        (int) IntField.parse(mSlippageInput.getText().toString()).value,
                        new PickerCallback() {
                            @Override
                            public void onRespondResultListener(final String value) {

                                // A picker choice is normalised the same way as typed text, then
                                // written back both to closeOrderLayout and to the field.
                                IntField mVal = IntField.parse(value);
                                closeOrderLayout.setSlippage(mVal != null ? mVal : new IntField( 0 ));
                                mSlippageInput.setText(closeOrderLayout.getSlippage().toString());
                            }

                            @Override
                            public void onCancelListener() {
                            }

                    },
                    mContext);
            }

            @Override
            public void setImeType(ImeSwitchableEditText editText, Dates.InputMode imeMode) {
                // The chosen input mode is saved in app settings; getImeOnSlippage supplies it
                // again when the field is next set up.
                appSettings.setImeOnSlippage(imeMode);
            }
        }, appSettings.getImeOnSlippage());
         // Three characters match the picker's upper bound of 999.
         mSlippageInput.setMaxLength(3);

        // A slippage already held by closeOrderLayout is shown again instead of being left blank.
        if (closeOrderLayout.getSlippage() != null) {
            mSlippageInput.setText(closeOrderLayout.getSlippage().toString());
        }

        // 回転前のロックインデックス
        final int lockSegmentIndex = (isConfigurationChanged && orderLockSegmentedGroup != null) ?
                orderLockSegmentedGroup.getSelectedIndex() : 0;

        // The index above is read before this line replaces orderLockSegmentedGroup with the new
        // view; afterwards the old selection would be lost.
        orderLockSegmentedGroup = (OrderLockSegmentedGroup) mView.findViewById(R.id.order_lock_segment);
        orderLockSegmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each change in the lock segment sends the same locked state to both rate
                // buttons.
                boolean isLocked = orderLockSegmentedGroup.isOrderLocked();
                sellRateButton.setLocked(isLocked);
                buyRateButton.setLocked(isLocked);
            }
        });
        // Index 0 means locked, and a fresh layout starts at 0. After a rotation with index 1
        // selected, setLock(false) restores the unlocked state.
        orderLockSegmentedGroup.setLock(lockSegmentIndex == 0);

        // Input values are set before visibility, and the slippage default in initInputValue runs
        // after the common values.
        initCommonInputValue();
        initInputValue();
        setupRateInputArea();
    }

    @Override
    protected void initInputValue() {
        // After the base values are set, a configuration change returns early so restored text is
        // kept.
        super.initInputValue();

        if (isConfigurationChanged) {
            return;
        }

        String mVal = mSlippageInput.getText().toString();

        // An empty slippage field gets the currency pair's default slippage, which is also stored
        // in closeOrderLayout.
        if (mVal.equals("")) {
            IntField amount = new IntField(getCurrencyPairSetting().slippage);
            mSlippageInput.setText(amount.toString());
            closeOrderLayout.setSlippage(amount);
        }

    }

    @Override
    public void onLock() {
        // While locked, both rate buttons are disabled whatever side is selected.
        sellRateButton.setEnabled(false);
        buyRateButton.setEnabled(false);
    }

    @Override
    public void onUnlock() {

        // On unlock, only the button for the selected side is enabled. SELL enables sell; BUY or a
        // null side enables buy.
        if (getSide() == BuySellType.SELL) {

            sellRateButton.setEnabled(true);
            buyRateButton.setEnabled(false);

        } else {

            sellRateButton.setEnabled(false);
            buyRateButton.setEnabled(true);
        }
    }
}
