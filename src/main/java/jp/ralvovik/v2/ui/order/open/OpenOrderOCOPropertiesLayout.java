/*
 * Builds the form for a two-leg OCO order on a new position, or for changing one, on top of
 * OpenOrderPropertiesBaseLayout. The first leg reuses the inherited segments and inputs, bound
 * here to the oco1 views, while the second leg has its own type segment, rate, pip-difference and
 * trail widgets held in this class. The second leg's buy/sell side is not chosen by the user but
 * derived from the first leg's side and the two execution types. refreshRate keeps the second
 * leg's absolute rate and its pip distance from the current bid or ask in step, whichever of the
 * two is being edited. executeOrder validates the form, builds either a correction request or a
 * new OCO request, and opens a confirmation screen that sends the request only when the user
 * confirms there.
 */
package jp.ralvovik.v2.ui.order.open;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.welsavex.lib.picker.PickerCallback;
import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.InputMode;
import jp.ralvovik.model.Dates.OrderSubType;
import jp.ralvovik.model.Dates.OrderSubTypeB;
import jp.ralvovik.model.Dates.OrderType;
import jp.ralvovik.model.Dates.ReferenceFlag;
import jp.ralvovik.model.Dates.Validity;
import jp.ralvovik.model.OrderCache.OrderGroup;
import jp.ralvovik.model.OrderService.CorrectOrderRequestWithRate;
import jp.ralvovik.model.OrderService.NormalOrderRequest;
import jp.ralvovik.model.OrderService.OrderMessage;
import jp.ralvovik.model.OrderService.OrderRequest;
import jp.ralvovik.model.RateCache.Quote;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.ui.DateTimeView;
import jp.ralvovik.ui.DateView;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.orderform.Validation;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditText;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditTextListener;
import jp.ralvovik.v2.ui.order.OrderForm;
import jp.ralvovik.v2.ui.order.common.OrderUtils;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmDataInfo;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmLayout;
import jp.ralvovik.v2.util.NumberUtil;

/**
 * Leg-specific OCO2 state lives in the fields below; OCO1 state lives in inherited fields such as
 * rateInput, rateDiffInput and trailInput.
 */
public class OpenOrderOCOPropertiesLayout extends OpenOrderPropertiesBaseLayout {

    private static final String TAG = OpenOrderOCOPropertiesLayout.class
            .getSimpleName();

    private CustomSegmentedGroup mOco2OrderTypeSeg;		// OCO2条件
    /**
     * Chooses how the OCO2 rate is entered: child 0 selects the absolute rate input and child 1
     * the pip-difference input, as both the listener in setupLayout and setupRateInputArea read
     * it.
     */
    private CustomSegmentedGroup mOco2RateSeg;
    private ImeSwitchableEditText mOco2RateInput;
    /**
     * Distance in whole pips between the OCO2 rate and the current bid or ask; refreshRate
     * converts between this value and mOco2RateInput.
     */
    private ImeSwitchableEditText mOco2RateDiffInput;
    private TextView mOco2TrailLabel;
    /**
     * Trail amount for OCO2, used as the order value only when OCO2's type is TRAIL.
     */
    private ImeSwitchableEditText mOco2TrailInput;

    public OpenOrderOCOPropertiesLayout(MainActivity activity,
                                        OrderGroup orderBundle,
                                        OrderUtils.ORDER_CATEGORIES orderCategories) {
        super(activity, orderBundle, orderCategories);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.open_order_oco_properties_layout;
    }

    @Override
    protected void initInputValue() {
        // Base values are filled first; on a configuration change the OCO2 fields keep the text
        // that setupLayout copied from the previous widgets, so no defaults are written over it.
        super.initInputValue();

        if (isConfigurationChanged) return;

        initOco2InputValue();
    }

    /**
     * OCO2の売買方向を取得する
     */
    private BuySellType getOco2Side() {
        // Without a first-leg side there is nothing to derive the second side from, so callers get
        // null.
        if (getSide() == null) return null;

        // The second side matches the first when exactly one leg is SASI, and is the opposite
        // otherwise. For example, a buy SASI first leg with a CSASI second leg gives buy, while
        // SASI on both legs gives sell.
        if ((getOpenOrderType() == OrderSubTypeB.SASI &&
                getOpenOrderTypeOco2() != OrderSubTypeB.SASI) ||
                (getOpenOrderType() != OrderSubTypeB.SASI &&
                        getOpenOrderTypeOco2() == OrderSubTypeB.SASI)) {
            return getSide();
        } else {
            return BuySellType.opposite(getSide());
        }
    }

    /**
     * OCO2の執行条件
     */
    private OrderSubTypeB getOpenOrderTypeOco2() {
        // Returns null before setupLayout has bound the segment or while no type is selected;
        // otherwise returns the OrderSubTypeB tag that setupLayout put on each button.
        if (mOco2OrderTypeSeg == null) return null;
        if (mOco2OrderTypeSeg.getSelectedChild() == null) return null;
        return (OrderSubTypeB)mOco2OrderTypeSeg.getSelectedChild().getTag();
    }

    /**
     * OCO2の表示を初期化
     */
    private void initOco2InputValue() {
        // Every default below depends on the side, so nothing is filled until a side is chosen.
        if (getSide() == null) return;

        if (isConfigurationChanged) return;

        OrderSettings setting = getCurrencyPairSetting();
        int digit = openOrderLayout.getCP().decimalEffectiveDigit;

        // When an existing order group is being changed, order 2 of the group supplies the rate:
        // its order price if present, otherwise its trigger price.
        if (orderBundle != null) {
            if (orderBundle.getOrder(2).getOrderPrice() != null) {
                mOco2RateInput.setText(orderBundle.getOrder(2).getOrderPrice().toString());
            } else if (orderBundle.getOrder(2).getTriggerPrice() != null) {
                mOco2RateInput.setText(orderBundle.getOrder(2).getTriggerPrice().toString());
            }
        } else if (getSide() != null) {
            // For a new order the rate field gets a market-derived default when it is the active
            // entry mode; otherwise the pip-difference field gets the configured orderPricePips,
            // and only when it is empty, so text the user already typed is kept.
            if (mOco2RateInput.isEnabled()) {
                final DecimalField price = calcOco2RateValue();
                if (price != null) {
                    mOco2RateInput.setText(price.toString());
                }
            } else if (mOco2RateDiffInput.getText().toString().equals("")) {
                mOco2RateDiffInput.setText(Integer.toString(setting.orderPricePips));
            }
        }
        mOco2RateInput.setScale(digit);

        // Syncs the other rate field with whichever one was just filled, using the cached quote
        // for the current pair.
        refreshRate(null);

        // The trail default is order 2's adjusted price when changing an order; for a new order it
        // is setting.adjPrice read as an integer count of the pair's smallest unit, as in
        // calcOco2RateValue, e.g. 50 at three digits stands for 0.050, and it is written only into
        // an empty field.
        if (orderBundle != null) {
            if (orderBundle.getOrder(2).getAdjPrice() != null) {
                mOco2TrailInput.setText(orderBundle.getOrder(2).getAdjPrice().toString());
            }
        } else {
            if (getSide() != null && mOco2TrailInput.getText().toString().equals("")) {
                mOco2TrailInput.setText(new DecimalField(setting.adjPrice, digit).toString());
            }
        }
        mOco2TrailInput.setScale(digit);
    }

    /**
     * OCO2レートの値を算出する
     */
    protected DecimalField calcOco2RateValue() {
        // Returns a zero price when the side or the OCO2 type is missing, and null when no quote
        // is cached for the pair, which initOco2InputValue treats as nothing to fill.
        final BuySellType side = getSide();
        if (side == null || getOpenOrderTypeOco2() == null) {
            return new DecimalField(0L, 0);
        }

        final CurrencyPair cp = openOrderLayout.getCP();
        final int pips = this.getCurrencyPairSetting().orderPricePips;
        final Quote quote = mContext.raptor.rateCache.getQuote(cp);
        if (quote == null) return null;

        // v holds the quote as an integer in units of the pair's last effective digit; bid 150.123
        // with three digits becomes 150123.
        long v;
        // A sell leg starts from the bid and a buy leg from the ask. SASI shifts a sell price up
        // and a buy price down by orderPricePips, and any other type shifts it the other way.
        // Example: sell SASI, bid 150.123, pips 10 gives 150133, returned as 150.133 at three
        // digits.
        if (getOco2Side() == BuySellType.SELL) {
            v = quote.getBid().toBigDecimal()
                    .scaleByPowerOfTen(cp.decimalEffectiveDigit)
                    .longValue();
            if(getOpenOrderTypeOco2() == OrderSubTypeB.SASI)
                v = v + pips;
            else
                v = v - pips;
        }
        else {
            v = quote.getAsk().toBigDecimal()
                    .scaleByPowerOfTen(cp.decimalEffectiveDigit)
                    .longValue();
            if(getOpenOrderTypeOco2() == OrderSubTypeB.SASI)
                v = v - pips;
            else
                v = v + pips;
        }
        // Clamped at zero so a pip offset larger than a low price cannot produce a negative rate.
        if (v < 0) v = 0;
        return new DecimalField(v, cp.decimalEffectiveDigit);
    }

    @Override
    protected void changeCP(CurrencyPair cp) {
        // Both OCO2 fields are cleared before the base class switches pairs, so text formatted for
        // the old pair's digits is not carried over, and the trail default in initOco2InputValue,
        // which fills only an empty field, can apply again.
        mOco2RateInput.setText("");
        mOco2TrailInput.setText("");

        super.changeCP(cp);
    }

    @Override
    protected void clearFocus() {
        // The null checks let this run before setupLayout has bound the OCO2 inputs.
        super.clearFocus();

        if (mOco2RateInput != null) mOco2RateInput.clearFocus();
        if (mOco2RateDiffInput != null) mOco2RateDiffInput.clearFocus();
        if (mOco2TrailInput != null) mOco2TrailInput.clearFocus();
    }

    /**
     * 注文の実行
     */
    @Override
    protected void executeOrder() {
        // The pair, straddle flag, quantity, both legs' types and both sides are read from the
        // form first; validation below checks them in a fixed order.
        final CurrencyPair cp = openOrderLayout.getCP();
        final ReferenceFlag straddle = openOrderLayout.getStraddle();
        final OrderType type1st;
        // This switch is skipped when no type is selected, because Java's switch on a null enum
        // throws; validation then rejects the null.
        if (getOpenOrderType() == null) type1st = null;
        else switch (getOpenOrderType()) {
            case SASI:
                type1st = OrderType.SASI;
                break;
            case CSASI:
                type1st = OrderType.CSASI;
                break;
            case TRAIL:
                type1st = OrderType.TRAIL;
                break;
            default:
                type1st = null;
                break;
        }
        // The OCO2 type maps the same way: SASI, CSASI and TRAIL to the OrderType of the same
        // name, and any other tag to null.
        final OrderType type2nd;
        switch (getOpenOrderTypeOco2()) {
            case SASI:
                type2nd = OrderType.SASI;
                break;
            case CSASI:
                type2nd = OrderType.CSASI;
                break;
            case TRAIL:
                type2nd = OrderType.TRAIL;
                break;
            default:
                type2nd = null;
                break;
        }
        final IntField qty = openOrderLayout.getQty();
        final BuySellType side1st = getSide();
        // OCO2's side is derived rather than entered, so it is computed only when a first side
        // exists.
        final BuySellType side2nd = (side1st == null) ? null : getOco2Side();
        final DecimalField rate1st;
        final DecimalField rate2nd;

        final AppSettings appSettings = mContext.getFXManager().getAppSettings();

        // Each Validation call throws ValidateException on failure, so later checks run only after
        // earlier ones pass, and the first failing message is the one shown in the error dialog
        // before returning.
        try {
            String errorMessage;
            Validation.validateCP(cp);
            Validation.validateTrue(straddle != null, "両建を指定してください");
            Validation.validateTrue(type1st != null, "執行条件を指定してください");
            Validation.validateLot(cp, qty);
            Validation.validateTrue(side1st != null, "売買を指定してください");
            // SASI and CSASI take their value from the rate field and TRAIL from the trail field;
            // when the request is built, the same value is placed in the slot matching its type.
            if (type1st == OrderType.SASI || type1st == OrderType.CSASI) {
                rate1st = DecimalField.parse(rateInput.getText().toString());
                errorMessage = "指定レート（OCO1）に正しい値を入れてください";
                Validation.validatePrice(rate1st, errorMessage);
            } else if (type1st == OrderType.TRAIL) {
                rate1st = DecimalField.parse(trailInput.getText().toString());
                errorMessage = "トレール（OCO1）に正しい値を入れてください";
                Validation.validatePrice(rate1st, errorMessage);
            } else {
                rate1st = null;
            }
            if (type2nd == OrderType.SASI || type2nd == OrderType.CSASI) {
                rate2nd = DecimalField.parse(mOco2RateInput.getText().toString());
                errorMessage = "指定レート（OCO2）に正しい値を入れてください";
                Validation.validatePrice(rate2nd, errorMessage);
            } else if (type2nd == OrderType.TRAIL) {
                rate2nd = DecimalField.parse(mOco2TrailInput.getText().toString());
                errorMessage = "トレール（OCO2）に正しい値を入れてください";
                Validation.validatePrice(rate2nd, errorMessage);
            } else {
                rate2nd = null;
            }
        } catch (Validation.ValidateException e) {
            mContext.getHelper().showErrorDialog(null, e.getMessage(),
                    mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
            return;
        }

        // r is assigned exactly once in each branch, so the confirm listener lambda below can
        // capture it.
        OrderRequest r;

        // Changing an existing open order sends a correction for the whole group with new
        // quantity, expiry and prices; every other category sends a new OCO order, which also
        // carries the pair, straddle flag, app settings and both sides and types.
        if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
            CorrectOrderRequestWithRate oco = new CorrectOrderRequestWithRate();
            // The expiry date is passed only for GTDD and GTD and the time only for GTD; each
            // leg's value goes into exactly one of its SASI, CSASI or TRAIL slots, and the other
            // two are null.
            oco.setCorrectionPair(orderBundle, (int) qty.value,
                    orderExpireType,
                    (orderExpireType == Validity.GTDD || orderExpireType == Validity.GTD) ?
                            (orderExpireDate) : null,
                    orderExpireType == Validity.GTD ? orderExpireTime : null,
                    type1st == OrderType.SASI ? rate1st : null,
                    type1st == OrderType.CSASI ? rate1st : null,
                    type1st == OrderType.TRAIL ? rate1st : null,
                    type2nd == OrderType.SASI ? rate2nd : null,
                    type2nd == OrderType.CSASI ? rate2nd : null,
                    type2nd == OrderType.TRAIL ? rate2nd : null);

            r = oco;
        }
        else {
            NormalOrderRequest oco = new NormalOrderRequest();
            oco.setOcoOrder(
                    cp, straddle, (int) qty.value,
                    orderExpireType,
                    (orderExpireType == Validity.GTDD || orderExpireType == Validity.GTD) ?
                            (orderExpireDate) : null,
                    orderExpireType == Validity.GTD ? orderExpireTime : null,
                    appSettings,
                    side1st, type1st,
                    type1st == OrderType.SASI ? rate1st : null,
                    type1st == OrderType.CSASI ? rate1st : null,
                    type1st == OrderType.TRAIL ? rate1st : null,
                    side2nd, type2nd,
                    type2nd == OrderType.SASI ? rate2nd : null,
                    type2nd == OrderType.CSASI ? rate2nd : null,
                    type2nd == OrderType.TRAIL ? rate2nd : null);

            r = oco;
        }

        // Rows for the confirmation screen: the first six describe the pair, straddle, close
        // option and the OCO1 leg, and the last three describe the OCO2 leg.
        List<OrderConfirmDataInfo> dataList = new ArrayList<>();
        dataList.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT),
                cp.symbolText,
                mContext.getString(R.string.DETAILVIEW_ORDER_METHOD),
                OrderSubType.OCOA.label, 0, true, false, false));
        dataList.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_STRADDLE),
                straddle.shortLabel,
                mContext.getString(R.string.DETAILVIEW_ORDER_QTY),
                qty.toGroupedString(), 0, true, false, false));
        dataList.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_STRADDLE_CLOSE_OPTION),
                OrderForm.getCloseOptionText(straddle, appSettings, orderBundle),
                null, null, 0, false, true, false));
        dataList.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL),
                side1st.label,
                mContext.getString(R.string.DETAILVIEW_ORDER_TYPE),
                OrderType.labelFor(OrderSubType.OCOA, type1st, side1st), 0,
                true, false, false));
        // The price column shows the rate for SASI or CSASI and "-" otherwise; for TRAIL the
        // second label and value hold the adjusted-price label and the trail value instead.
        dataList.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_ORDER_PRICE),
                (type1st == OrderType.SASI || type1st == OrderType.CSASI) ? rate1st.toString() : "-",
                (type1st == OrderType.TRAIL) ? mContext.getString(R.string.DETAILVIEW_ADJ_PRICE) : "",
                (type1st == OrderType.TRAIL) ? rate1st.toString() : "",
                0, true, false, false));
        dataList.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_ORDER_EXPIRE),
                (type1st == OrderType.NARI) ?
                        "-" : OrderForm.getOrderExpireDateTimeText(orderExpireType, orderExpireDate, orderExpireTime),
                null,
                null,
                0, false, false, false));
        // The OCO2 block repeats the pair row under the OCOB method label, with any "IF-" text
        // removed from it.
        dataList.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT),
                cp.symbolText,
                mContext.getString(R.string.DETAILVIEW_ORDER_METHOD),
                OrderSubType.OCOB.label.replace("IF-", ""), 0, true, false, false));
        dataList.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL),
                side2nd.label,
                mContext.getString(R.string.DETAILVIEW_ORDER_TYPE),
                OrderType.labelFor(OrderSubType.OCOB, type2nd, side2nd), 0,
                true, false, false));
        dataList.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_ORDER_PRICE),
                (type2nd == OrderType.SASI || type2nd == OrderType.CSASI) ? rate2nd.toString() : "-",
                (type2nd == OrderType.TRAIL) ? mContext.getString(R.string.DETAILVIEW_ADJ_PRICE) : "",
                (type2nd == OrderType.TRAIL) ? rate2nd.toString() : "",
                0, true, false, false));

        // Nothing is sent from this method itself; sending happens in the confirmation screen's
        // listener after openNextScreen shows it.
        OrderConfirmLayout orderConfirm = new OrderConfirmLayout(mContext, dataList);
        orderConfirm.setupLayoutWithOrderCategories(mOrderCategories);
        orderConfirm.setOrderListener((ACTION_TAG, currentMethod) -> {
            // Any progress dialog still showing is dismissed before the new one is stored in
            // progressDialog.
            hideProgress();
            progressDialog = mContext.showProgress();
            // The request goes through orderService.closeOrder with the label OCO注文; the thenApply
            // callback handles success with the order-history result dialog, the consumer handles
            // failure, and both dismiss the progress dialog.
            mContext.raptor.orderService.closeOrder("OCO注文", r)
                    .thenApply(message -> {
                        // 成功
                        showOrderResultDialogWithOrderHistory((OrderMessage)message);
                        hideProgress();
                        return null;
                    })
                    .consumer = message -> {
                        // 失敗
                        showOrderResultDialog((OrderMessage)message);
                        hideProgress();
                    };
        });
        openNextScreen(orderConfirm);
    }

    @Override
    protected Dates.OrderType getOrderType2nd() {
        // Returns null when no OCO2 type is selected; tags other than SASI, CSASI and TRAIL also
        // give null, because orderType keeps its initial value.
        if ((mOco2OrderTypeSeg.getSelectedChild()) == null) return null;
        Dates.OrderSubTypeB type = (Dates.OrderSubTypeB)mOco2OrderTypeSeg.getSelectedChild().getTag();
        Dates.OrderType orderType = null;
        switch (type) {
            case SASI:
                orderType = Dates.OrderType.SASI;
                break;
            case CSASI:
                orderType = Dates.OrderType.CSASI;
                break;
            case TRAIL:
                orderType = Dates.OrderType.TRAIL;
                break;
        }
        return orderType;
    }

    @Override
    protected  int[] getRoundedRectBackgroundResources() {
        // Resource ids handed to the base class for rounded-rectangle backgrounds: both legs' rate
        // areas and the expiry area.
        return new int[] {
                R.id.oco1_order_rate_background,
                R.id.oco2_order_rate_background,
                R.id.order_expire_background,
        };
    }

    @Override
    protected List<CustomSegmentedGroup> getSegmentationControlList() {
        // The two OCO2 segments are listed with the inherited ones, so the base class receives all
        // six segmented controls of this layout.
        List<CustomSegmentedGroup> list = new ArrayList<>();
        list.add(orderTypeSegment);
        list.add(sellBuySegment);
        list.add(rateSegment);
        list.add(orderExpireTypeSegment);
        list.add(mOco2OrderTypeSeg);
        list.add(mOco2RateSeg);
        return list;
    }

    @Override
    protected int[] getTextLabelResources() {
        return new int[] {
                R.id.oco1_order_type_label,
                R.id.expire_label,
        };
    }

    @Override
    protected void initOrderType2nd(Dates.OrderType type) {
        // Indexes 0, 1 and 2 match the SASI, CSASI, TRAIL order in which setupLayout tags the
        // buttons from openOrderTypes; any other type leaves -1 and the method returns without
        // selecting anything.
        int index = -1;
        switch (type) {
            case SASI:
                index = 0;
                break;
            case CSASI:
                index = 1;
                break;
            case TRAIL:
                index = 2;
                break;
        }
        if (index < 0) return;

        RadioButton button = (RadioButton)mOco2OrderTypeSeg.getChildAt(index);
        button.setChecked(true);
        // When changing an existing order, the selected type's segment is disabled through
        // setSegmentEnabled.
        if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
            for (int i = 0; i < mOco2OrderTypeSeg.getChildCount(); i++) {
                mOco2OrderTypeSeg.setSegmentEnabled(false, index);
            }
        }

        // If no rate entry mode is chosen yet, absolute-rate mode is selected and defaults are
        // filled for the new type.
        if (mOco2RateSeg.getSelectedChild() == null) {
            button = (RadioButton)mOco2RateSeg.getChildAt(0);
            button.setChecked(true);

            initOco2InputValue();
        }
    }

    @Override
    protected void refreshRate(Quote quote) {
        // The base class refreshes OCO1 first; a null quote is then replaced with the cached quote
        // for the current pair.
        super.refreshRate(quote);

        if (quote == null) quote = mContext.raptor.rateCache.getQuote(openOrderLayout.getCP());

        // Only SASI and CSASI have a rate and a pip difference to sync; TRAIL and an empty
        // selection return here.
        if (getOpenOrderTypeOco2() != OrderSubTypeB.SASI &&
                getOpenOrderTypeOco2() != OrderSubTypeB.CSASI) {
            return;
        }

        if (getSide() == null || quote == null) return;

        // Bid and ask are converted to integer pips at the pair's digits, so all arithmetic below
        // is in whole pips.
        final int digit = openOrderLayout.getCP().decimalEffectiveDigit;
        final int bidPips = OrderUtils.rateToPips(quote.getBid().toString(), digit);
        final int askPips = OrderUtils.rateToPips(quote.getAsk().toString(), digit);
        final BuySellType side2nd = getOco2Side();

        int pips;
        // The branch follows which field is enabled: the rate field drives the difference, or the
        // difference drives the rate. Editing one field disables the other through getSourceText
        // in setupLayout, so only one branch applies at a time.
        if (mOco2RateInput.isEnabled()) {
            // Text that is neither numeric nor empty leaves both fields unchanged.
            if (NumberUtil.tryParseFloat(mOco2RateInput.getText().toString()) == false &&
                    mOco2RateInput.getText().toString().equals("") == false) return;

            pips = OrderUtils.rateToPips(mOco2RateInput.getValue(), digit);
            // The difference is signed to match calcOco2RateValue: sell SASI is rate minus bid,
            // sell CSASI bid minus rate, buy SASI ask minus rate, and buy CSASI rate minus ask, so
            // a default rate shows orderPricePips. Example: sell SASI, bid 150.123, rate 150.200
            // at three digits gives 150200 − 150123 = 77.
            if (side2nd == BuySellType.SELL) {
                if (getOpenOrderTypeOco2() == OrderSubTypeB.SASI) {
                    pips = pips - bidPips;
                } else {
                    pips = bidPips - pips;
                }
            } else {
                if (getOpenOrderTypeOco2() == OrderSubTypeB.SASI) {
                    pips = askPips - pips;
                } else {
                    pips = pips - askPips;
                }
            }
            mOco2RateDiffInput.setText(Integer.toString(pips));

        } else if (mOco2RateDiffInput.isEnabled()) {
            if (NumberUtil.tryParseInt(mOco2RateDiffInput.getText().toString()) == false &&
                    mOco2RateDiffInput.getText().toString().equals("") == false) return;

            pips = Integer.parseInt(mOco2RateDiffInput.getValue());
            // The inverse of the branch above rebuilds the rate from the difference and clamps it
            // at zero. Example: buy CSASI, ask 150.130, difference 20 gives 150150 pips, which
            // pipsToRate turns back into a rate at three digits.
            if (side2nd == BuySellType.SELL) {
                if (getOpenOrderTypeOco2() == OrderSubTypeB.SASI) {
                    pips = bidPips + pips;
                } else {
                    pips = bidPips - pips;
                }
            } else {
                if (getOpenOrderTypeOco2() == OrderSubTypeB.SASI) {
                    pips = askPips - pips;
                } else {
                    pips = askPips + pips;
                }
            }
            if (pips <= 0) pips = 0;
            mOco2RateInput.setText(OrderUtils.pipsToRate(pips, digit));
        }
    }


    @Override
    protected void setupLayout() {
        // This order fixes the buttons of the OCO2 type segment and the indexes that
        // initOrderType2nd selects by.
        openOrderTypes = new OrderSubTypeB[] {
                OrderSubTypeB.SASI,
                OrderSubTypeB.CSASI,
                OrderSubTypeB.TRAIL
        };

        // These assignments come before super.setupLayout, so the inherited fields already refer
        // to this layout's oco1 views when it runs.
        orderTypeSegment = (CustomSegmentedGroup)mView.findViewById(R.id.oco1_seg_order_types);
        sellBuySegment = (CustomSegmentedGroup)mView.findViewById(R.id.seg_sell_buy);
        rateSegment = (CustomSegmentedGroup)mView.findViewById(R.id.oco1_seg_rate);
        rateInput = (ImeSwitchableEditText)mView.findViewById(R.id.oco1_rate_input);
        rateDiffInput = (ImeSwitchableEditText)mView.findViewById(R.id.oco1_rate_diff_input);
        trailLabel = (TextView)mView.findViewById(R.id.oco1_trail_label);
        trailInput = (ImeSwitchableEditText)mView.findViewById(R.id.oco1_trail_input);
        orderExpireTypeSegment = (CustomSegmentedGroup)mView.findViewById(R.id.expire_type_segment);
        orderExpireInput = (DateView)mView.findViewById(R.id.expire_input);
        orderExpireTimeInput = (DateTimeView)mView.findViewById(R.id.expire_time_input);

        super.setupLayout();

        final AppSettings appSettings = mContext.getFXManager().getAppSettings();

        // When setupLayout runs again on a re-inflated view, the old OCO2 segment still holds the
        // user's type; it is read here and reapplied to the new segment below.
        RadioButton button;
        OrderSubTypeB oco2type = null;
        if (mOco2OrderTypeSeg != null) {
            button = mOco2OrderTypeSeg.getSelectedChild();
            if (button != null) {
                oco2type = (OrderSubTypeB)button.getTag();
            }
        }
        mOco2OrderTypeSeg = (CustomSegmentedGroup)mView.findViewById(R.id.oco2_seg_order_types);
        for (int i = 0; i < openOrderTypes.length; i++) {
            button = (RadioButton)mOco2OrderTypeSeg.getChildAt(i);
            button.setText(openOrderTypes[i].shortLabel);
            button.setTag(openOrderTypes[i]);
        }
        // Changing the OCO2 type refreshes visibility and labels, then refills defaults, except
        // during a configuration change, when the restored text is kept.
        mOco2OrderTypeSeg.setOnCheckedChangeListener((group, checkedId) -> {
            clearFocus();
            setupRateInputArea();
            if (isConfigurationChanged == false) {
                initOco2InputValue();
            }
        });
        if (mOco2OrderTypeSeg != null && oco2type != null) {
            for (int i = 0; i < mOco2OrderTypeSeg.getChildCount(); i++) {
                button = (RadioButton) mOco2OrderTypeSeg.getChildAt(i);
                if (button.getTag() == oco2type) {
                    button.setChecked(true);
                    break;
                }
            }
        }

        // The OCO2 rate mode is carried over the same way, stored as the index of the checked
        // child.
        int rate2ndIndex = -1;
        if (mOco2RateSeg != null) {
            for (int i = 0; i < mOco2RateSeg.getChildCount(); i++) {
                if (((RadioButton) mOco2RateSeg.getChildAt(i)).isChecked()) {
                    rate2ndIndex = i;
                    break;
                }
            }
        }
        mOco2RateSeg = (CustomSegmentedGroup) mView.findViewById(R.id.oco2_seg_rate);
        // The activated state follows the selection even without a side, but enabling waits for a
        // side; once one exists, exactly one of the two inputs is enabled.
        mOco2RateSeg.setOnCheckedChangeListener((group, checkedId) -> {
            clearFocus();

            mOco2RateInput.setActivated(((RadioButton) mOco2RateSeg.getChildAt(0)).isChecked());
            mOco2RateDiffInput.setActivated(((RadioButton) mOco2RateSeg.getChildAt(1)).isChecked());

            if (getSide() == null) return;

            if (((RadioButton) mOco2RateSeg.getChildAt(0)).isChecked()) {
                mOco2RateInput.setEnabled(true);
                mOco2RateDiffInput.setEnabled(false);
            } else if (((RadioButton) mOco2RateSeg.getChildAt(1)).isChecked()) {
                mOco2RateInput.setEnabled(false);
                mOco2RateDiffInput.setEnabled(true);
            }
        });
        if (rate2ndIndex >= 0) ((RadioButton) mOco2RateSeg.getChildAt(rate2ndIndex)).setChecked(true);

        // Rate text is carried over only on a configuration change; otherwise initInputValue fills
        // the new field later in this method.
        String rate2nd = null;
        if (isConfigurationChanged && mOco2RateInput != null) {
            rate2nd = mOco2RateInput.getText().toString();
        }
        mOco2RateInput = (ImeSwitchableEditText)mView.findViewById(R.id.oco2_rate_input);
        mOco2RateInput.setup(
                new ImeSwitchableEditTextListener() {

                    @Override
                    public String completeEditText(ImeSwitchableEditText editText, String text) {
                        mOco2RateInput.setText(text);
                        refreshRate(null);
                        return text;
                    }

                    @Override
                    public void onClick(View view) {
                        // The picker opens at the current rate in pips, clamped at zero, with an
                        // upper limit of 999999, and its result is synced the same way as typed
                        // input.
                        final int digit = openOrderLayout.getCP().decimalEffectiveDigit;
                        int pips = OrderUtils.rateToPips(mOco2RateInput.getValue(), digit);
                        mContext.getHelper().showPicker(mContext.getString(R.string.ORDER_ACTIONSHEET_RATE_LABEL), digit, 999999,
                                (pips < 0) ? 0 : pips,
                                new PickerCallback() {

                            @Override
                            public void onCancelListener() {
                            }

                            @Override
                            public void onRespondResultListener(String result) {
                                mOco2RateInput.setText(result);
                                refreshRate(null);
                            }
                        }, mContext);
                    }

                    @Override
                    public void setImeType(ImeSwitchableEditText editText, InputMode inputMode) {
                        // The input mode chosen on any of the three OCO2 fields is stored in the
                        // same order-price setting that all three are set up with.
                        appSettings.setImeOnOrderPrice(inputMode);
                    }

                    @Override
                    public String getSourceText(ImeSwitchableEditText editText) {
                        // While the rate is being edited, the difference field is disabled, so
                        // only the rate is treated as input.
                        mOco2RateDiffInput.setEnabled(false);
                        return editText.getText().toString();
                    }
                },
                appSettings.getImeOnOrderPrice(), openOrderLayout.getCP().decimalEffectiveDigit);
        if (rate2nd != null) {
            mOco2RateInput.setText(rate2nd);
        }

        String pips2nd = null;
        if (isConfigurationChanged && mOco2RateDiffInput != null) {
            pips2nd = mOco2RateDiffInput.getText().toString();
        }
        mOco2RateDiffInput = (ImeSwitchableEditText)mView.findViewById(R.id.oco2_rate_diff_input);
        mOco2RateDiffInput.setup(
                new ImeSwitchableEditTextListener() {

                    @Override
                    public String completeEditText(ImeSwitchableEditText editText, String text) {
                        mOco2RateDiffInput.setText(text);
                        refreshRate(null);
                        return text;
                    }

                    @Override
                    public void onClick(View view) {
                        // The picker opens at the current difference clamped at zero, with a limit
                        // of 9999999.
                        int value = Integer.parseInt(mOco2RateDiffInput.getValue());

                        mContext.getHelper().showPickerLimitValue(mContext.getString(R.string.ORDER_ACTIONSHEET_RATE_DIFF_LABEL),
                                9999999, (value < 0) ? 0 : value, new PickerCallback() {

                            @Override
                            public void onCancelListener() {
                            }

                            @Override
                            public void onRespondResultListener(String result) {
                                mOco2RateDiffInput.setText(result);
                                refreshRate(null);
                            }
                        }, mContext);
                    }

                    @Override
                    public void setImeType(ImeSwitchableEditText editText, InputMode inputMode) {
                        appSettings.setImeOnOrderPrice(inputMode);
                    }

                    @Override
                    public String getSourceText(ImeSwitchableEditText editText) {
                        // Disabling the rate field here is what makes refreshRate, which checks
                        // the rate field first, take the difference branch.
                        mOco2RateInput.setEnabled(false);
                        return editText.getText().toString();
                    }
                },
                appSettings.getImeOnOrderPrice());
        // Typed differences are limited to six characters.
        mOco2RateDiffInput.setMaxLength(6);
        if (pips2nd != null) {
            mOco2RateDiffInput.setText(pips2nd);
        }

        mOco2TrailLabel = (TextView)mView.findViewById(R.id.oco2_trail_label);
        // Trail text from the previous trail widget is reapplied after rebinding to the new view.
        String adj2nd = null;
        if (isConfigurationChanged || mOco2TrailInput != null) {
            adj2nd = mOco2TrailInput.getText().toString();

        }
        mOco2TrailInput = (ImeSwitchableEditText)mView.findViewById(R.id.oco2_trail_input);
        mOco2TrailInput.setup(
                new ImeSwitchableEditTextListener() {

                    @Override
                    public String completeEditText(ImeSwitchableEditText editText, String text) {
                        // Trail text is accepted as typed; the trail is not tied to the quote, so
                        // nothing else is refreshed.
                        return text;
                    }

                    @Override
                    public void onClick(View view) {
                        // The trail picker opens at the current trail in pips, without clamping,
                        // and its result is written without a refresh.
                        final int digit = openOrderLayout.getCP().decimalEffectiveDigit;
                        int pips = OrderUtils.rateToPips(mOco2TrailInput.getText().toString(), digit);

                        mContext.getHelper().showPicker(mContext.getString(R.string.ORDER_ACTIONSHEET_TRAIL_LABEL), digit, 999999, pips, new PickerCallback() {

                            @Override
                            public void onCancelListener() {
                            }

                            @Override
                            public void onRespondResultListener(String result) {
                                mOco2TrailInput.setText(result);
                            }
                        }, mContext);
                    }

                    @Override
                    public void setImeType(ImeSwitchableEditText editText, InputMode inputMode) {
                        appSettings.setImeOnOrderPrice(inputMode);
                    }

                    @Override
                    public String getSourceText(ImeSwitchableEditText editText) {
                        return editText.getText().toString();
                    }
                },
                appSettings.getImeOnOrderPrice(), openOrderLayout.getCP().decimalEffectiveDigit);
        if (adj2nd != null) {
            mOco2TrailInput.setText(adj2nd);
        }

        // Order matters: common values first, then per-field values, then visibility and enabling,
        // which reads the selections just restored.
        initCommonInputValue();

        initInputValue();

        setupRateInputArea();
    }

    @Override
    protected void setupRateInputArea() {
        super.setupRateInputArea();

        // Shows either the rate segment with the rate and difference inputs or the trail label and
        // input, depending on whether OCO2 is TRAIL; inputs are first enabled only when a side
        // exists.
        final OrderSubTypeB type2nd = getOpenOrderTypeOco2();
        final boolean isTrail2nd = (type2nd == OrderSubTypeB.TRAIL);
        boolean rateEnabled = ((RadioButton) mOco2RateSeg.getChildAt(0)).isChecked();
        boolean rateDiffEnabled = ((RadioButton) mOco2RateSeg.getChildAt(1)).isChecked();

        mOco2RateInput.setEnabled(getSide() != null);
        mOco2RateDiffInput.setEnabled(getSide() != null);
        mOco2TrailInput.setEnabled(getSide() != null);
        mOco2RateInput.setActivated(rateEnabled);
        mOco2RateDiffInput.setActivated(rateDiffEnabled);
        mOco2RateSeg.setVisibility(isTrail2nd ? View.GONE : View.VISIBLE);
        mOco2RateInput.setVisibility(isTrail2nd ? View.GONE : View.VISIBLE);
        mOco2RateDiffInput.setVisibility(isTrail2nd ? View.GONE : View.VISIBLE);
        mOco2TrailLabel.setVisibility(isTrail2nd ? View.VISIBLE : View.GONE);
        mOco2TrailInput.setVisibility(isTrail2nd ? View.VISIBLE : View.GONE);

        // Without a side the button labels are not rewritten and all three inputs stay disabled.
        if (getSide() == null) return;

        RadioButton button;
        OrderSubTypeB type;
        // Each OCO2 type button is labelled with the side that choosing it would give, by the same
        // rule as getOco2Side. Example: with a buy SASI first leg, the CSASI button shows the buy
        // label and the SASI button shows the sell label.
        for (int i = 0; i < mOco2OrderTypeSeg.getChildCount(); i++) {
            button = (RadioButton)mOco2OrderTypeSeg.getChildAt(i);
            type = (OrderSubTypeB)button.getTag();
            button.setText(
                    ((getOpenOrderType() == OrderSubTypeB.SASI && type != OrderSubTypeB.SASI) ||
                            (getOpenOrderType() != OrderSubTypeB.SASI && type == OrderSubTypeB.SASI)) ?
                            getSide().label + "・" + type.shortLabel :
                            BuySellType.opposite(getSide()).label + "・" + type.shortLabel);
        }

        // The final state follows the rate segment and overrides the side-based enabling above for
        // the rate and difference inputs; the trail input keeps the side-based state.
        mOco2RateInput.setEnabled(rateEnabled);
        mOco2RateDiffInput.setEnabled(rateDiffEnabled);
    }

}
