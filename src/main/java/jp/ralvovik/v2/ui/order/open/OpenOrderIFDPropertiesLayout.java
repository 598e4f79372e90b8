/*
 * Builds the form for an IF-DONE order. It has an opening IF order (NARI, SASI, CSASI or TRAIL)
 * and a DONE order on the opposite side (SASI, CSASI or TRAIL). Shared state sits in
 * openOrderLayout: the currency pair, quantity, straddle, the second order's pip spread and its
 * rate input mode. The done rate field, pip field, picker callbacks and refreshRate all read and
 * write this state, so whichever of rate or pips was entered derives the other, and profit/loss
 * follows. setupLayout looks up the widgets and wires the listeners, then loads initial values and
 * calls setupRateInputArea, which decides what is visible and editable. executeOrder maps and
 * validates the choices, fills either a new composite request or a correction request, and opens a
 * confirmation screen whose listener sends it.
 */
package jp.ralvovik.v2.ui.order.open;

import android.graphics.Color;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.welsavex.lib.picker.PickerCallback;
import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.OrderService;
import jp.ralvovik.model.RateCache;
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

public class OpenOrderIFDPropertiesLayout extends OpenOrderPropertiesBaseLayout {
    private static final String TAG = "OpenOrderIFDPropertiesLayout";

    /**
     * Done-side widgets. The rate, pip, trail and profit/loss pairs are shown, hidden and enabled
     * together by setupRateInputArea, according to the done type, the IF type and whether a side
     * is chosen.
     */
    private TextView mRateLabelDone;
    private ImeSwitchableEditText mRateInputDone;
    private TextView mTrailLabelDone;
    private ImeSwitchableEditText mTrailInputDone;
    private TextView mPipLabelDone;
    private ImeSwitchableEditText mPipInputDone;
    private TextView profitLossLabelDone;
    private TextView profitLossDone;
    /**
     * Each radio button in this segment carries its OrderSubTypeB from closeOrderTypes as its tag.
     * getCloseOrderTypeDone and getOrderType2nd read the selection back through that tag.
     */
    private CustomSegmentedGroup orderTypeDoneSegment;
    /**
     * Index 0 means the done rate is typed and the pip spread is derived from it; index 1 means
     * the reverse. The index is kept in step with openOrderLayout's second rate input type.
     */
    private CustomSegmentedGroup rateDoneSegment;
    /**
     * Order of the done types. It matches child positions 0 to 2 of orderTypeDoneSegment and the
     * indexes used by initOrderType2nd.
     */
    private Dates.OrderSubTypeB[] closeOrderTypes;

    public OpenOrderIFDPropertiesLayout(MainActivity context, OrderCache.OrderGroup ordgroup, OrderUtils.ORDER_CATEGORIES oc) {
        super(context, ordgroup, oc);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.open_order_ifd_properties_layout;
    }

    @Override
    protected void setupLayout() {
        // This order fixes which sub type each IF segment child stands for. NARI appears only
        // here; closeOrderTypes below leaves it out of the done side.
        openOrderTypes = new Dates.OrderSubTypeB[] {
                Dates.OrderSubTypeB.NARI, Dates.OrderSubTypeB.SASI, Dates.OrderSubTypeB.CSASI, Dates.OrderSubTypeB.TRAIL
        };
        orderTypeSegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_order_types_if);
        sellBuySegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_sell_buy);
        rateSegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_rate_if);
        rateInput = (ImeSwitchableEditText) mView.findViewById(R.id.rate_input_if);
        rateDiffInput = (ImeSwitchableEditText) mView.findViewById(R.id.rate_diff_input_if);
        trailLabel = (TextView) mView.findViewById(R.id.trail_label_if);
        trailInput = (ImeSwitchableEditText) mView.findViewById(R.id.trail_input_if);
        orderExpireTypeSegment = (CustomSegmentedGroup) mView.findViewById(R.id.expire_type_segment);
        orderExpireInput = (DateView) mView.findViewById(R.id.expire_input);
        orderExpireTimeInput = (DateTimeView) mView.findViewById(R.id.expire_time_input);
        // The base fields above are assigned first, so they are already set when the base setup
        // runs.
        super.setupLayout();
        
        final AppSettings settings = mContext.getFXManager().getAppSettings();

        // Changing the IF type lays out both rate areas again. Initial values are reloaded only
        // when the view is not being rebuilt after a configuration change, so text restored from
        // the old view survives.
        orderTypeSegment.setOnCheckedChangeListener((group, checkId) -> {
            clearFocus();
            setupRateInputArea();
            if (!isConfigurationChanged) {
                initInputValue();
            }
        });

        closeOrderTypes = new Dates.OrderSubTypeB[] {
                Dates.OrderSubTypeB.SASI, Dates.OrderSubTypeB.CSASI, Dates.OrderSubTypeB.TRAIL
        };
        orderTypeDoneSegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_order_types_done);
        // This loop assumes the done segment has at least as many children as closeOrderTypes.
        // Each button's label comes from shortLabel and the enum itself goes into the tag.
        for (int i = 0; i < closeOrderTypes.length; i++) {
            RadioButton rb = (RadioButton) orderTypeDoneSegment.getChildAt(i);
            rb.setText(closeOrderTypes[i].shortLabel);
            rb.setTag(closeOrderTypes[i]);
        }
        // Changing the done type reinitialises only the done values; the IF inputs are left as
        // they are.
        orderTypeDoneSegment.setOnCheckedChangeListener((group, checkId) -> {
            clearFocus();
            setupRateInputArea();
            if (!isConfigurationChanged) {
                initDoneInputValue();
            }
        });

        rateDoneSegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_rate_done);
        rateDoneSegment.setOnCheckedChangeListener((group, checkId) -> {
            clearFocus();
            // The activated state follows the checked segment even when no side is chosen. This
            // keeps the highlight correct before the fields become editable.
            mRateInputDone.setActivated(((RadioButton) rateDoneSegment.getChildAt(0)).isChecked());
            mPipInputDone.setActivated(((RadioButton) rateDoneSegment.getChildAt(1)).isChecked());
            // Without a side, neither done field is enabled and the shared rate input mode stays
            // unchanged, which matches setupRateInputArea.
            if (getSide() == null) {
                return;
            }
            if (((RadioButton) rateDoneSegment.getChildAt(0)).isChecked()) {
                openOrderLayout.setRateInputType2nd(0);
                mRateInputDone.setEnabled(true);
                mPipInputDone.setEnabled(false);
            } else if (((RadioButton) rateDoneSegment.getChildAt(1)).isChecked()) {
                openOrderLayout.setRateInputType2nd(1);
                mRateInputDone.setEnabled(false);
                mPipInputDone.setEnabled(true);
                // Switching to pip mode pushes the pip text already on screen into the shared pip
                // spread, so the next derived rate uses it. Text that does not parse leaves the
                // previous spread in place.
                Dates.DecimalField dp2 = Dates.DecimalField.parse(mPipInputDone.getText().toString());
                if (dp2 != null) {
                    openOrderLayout.setPipSpread2nd(dp2);
                }
            }
        });

        mRateLabelDone = (TextView) mView.findViewById(R.id.rate_label_done);
        // Keep the entered text across a configuration change.
        final String deferText = isConfigurationChanged && mRateInputDone != null ?
                mRateInputDone.getText().toString() : null;
        // The old view's text is read before this reassignment. After this line the field points
        // at the newly inflated view.
        mRateInputDone = (ImeSwitchableEditText) mView.findViewById(R.id.rate_input_done);
        mRateInputDone.setup(new ImeSwitchableEditTextListener() {
            @Override
            public String completeEditText(ImeSwitchableEditText view, String value) {
                // The typed rate drives the rest. Pips are derived from the IF rate and this rate,
                // shown and stored as the shared pip spread, and then profit/loss is recomputed
                // from the IF rate and the typed value. The value itself is returned unchanged.
                Dates.DecimalField dp = calcDonePipSpread();
                mPipInputDone.setText(dp != null ? dp.toString() : "");
                openOrderLayout.setPipSpread2nd(dp);
                Dates.DecimalField profitLoss = calcProfitLoss(
                        getIfRate(), Dates.DecimalField.parse(value));
                profitLossDone.setText(profitLoss != null ? profitLoss.toGroupedString() : "");
                return value;
            }
            @Override
            public String getSourceText(ImeSwitchableEditText view) {
                return mRateInputDone.getText().toString();
            }
            @Override
            public void onClick(View view) {
                // The picker works in integer pips at the pair's digit count, so the current text
                // is converted with rateToPips. A non-positive result starts the picker at 0, and
                // the upper bound is derived from the current ask value.
                int scale = openOrderLayout.getCP().decimalEffectiveDigit;
                int pips = OrderUtils.rateToPips(mRateInputDone.getText().toString(), scale);
                mContext.getHelper().showPicker(
                        mContext.getResources().getString(R.string.ORDER_ACTIONSHEET_RATE_LABEL),
                        scale,
                        OrderUtils.pickerMaxPipsWithDigits(scale, pips, mCurrentAskRateValue),
                        pips <= 0 ? 0 : pips,
                        new PickerCallback() {
                            @Override
                            public void onCancelListener() {
                            }

                            @Override
                            public void onRespondResultListener(String value) {
                                // Same recomputation as completeEditText, run after the picked
                                // value has been written into the field.
                                mRateInputDone.setText(value);
                                Dates.DecimalField dp = calcDonePipSpread();
                                mPipInputDone.setText(dp != null ? dp.toString() : "");
                                openOrderLayout.setPipSpread2nd(dp);
                                Dates.DecimalField profitLoss = calcProfitLoss(
                                        getIfRate(), Dates.DecimalField.parse(value));
                                profitLossDone.setText(profitLoss != null ? profitLoss.toGroupedString() : "");
                            }
                        }, mContext);
            }
            @Override
            public void setImeType(ImeSwitchableEditText view, Dates.InputMode mode) {
                // Each of the three done fields stores its IME choice in the same order-price
                // setting, so changing it on one field changes the saved mode for all of them.
                settings.setImeOnOrderPrice(mode);
            }
        }, settings.getImeOnOrderPrice(), openOrderLayout.getCP().decimalEffectiveDigit);
        // Restored after setup so the new field shows what the old one held before the
        // configuration change.
        if (deferText != null) {
            mRateInputDone.setText(deferText);
        }

        mPipLabelDone = (TextView) mView.findViewById(R.id.pip_label_done);
        // Keep the entered text across a configuration change.
        final String deferPipText = isConfigurationChanged && mPipInputDone != null ?
                mPipInputDone.getText().toString() : null;
        mPipInputDone = (ImeSwitchableEditText) mView.findViewById(R.id.pip_input_done);
        mPipInputDone.setup(new ImeSwitchableEditTextListener() {
            @Override
            public String completeEditText(ImeSwitchableEditText view, String value) {
                // Pip entry drives the opposite direction. The spread is stored first because
                // calcDoneRateValue reads it back from openOrderLayout. The rate is then derived,
                // and profit/loss uses the newly written rate text.
                openOrderLayout.setPipSpread2nd(Dates.DecimalField.parse(value));
                Dates.DecimalField dp = calcDoneRateValue();
                mRateInputDone.setText(dp != null ? dp.toString() : "");
                Dates.DecimalField profitLoss = calcProfitLoss(
                        getIfRate(),
                        Dates.DecimalField.parse(mRateInputDone.getText().toString()));
                profitLossDone.setText(profitLoss != null ? profitLoss.toGroupedString() : "");
                return value;
            }
            @Override
            public String getSourceText(ImeSwitchableEditText view) {
                return mPipInputDone.getText().toString();
            }
            @Override
            public void onClick(View view) {
                // The picker is limited to 0–99999, which matches the 5-character limit below.
                // Empty or non-integer text starts the picker at 0.
                int pipValue;
                try {
                    pipValue = Integer.parseInt(mPipInputDone.getText().toString());
                } catch (NumberFormatException e) {
                    pipValue = 0;
                }
                mContext.getHelper().showPicker(
                        mContext.getString(R.string.ORDER_ACTIONSHEET_PIP_LABEL),
                        0, 99999,
                        pipValue,
                        new PickerCallback() {
                            @Override
                            public void onCancelListener() {
                            }

                            @Override
                            public void onRespondResultListener(String value) {
                                mPipInputDone.setText(value);
                                openOrderLayout.setPipSpread2nd(Dates.DecimalField.parse(value));
                                Dates.DecimalField dp = calcDoneRateValue();
                                mRateInputDone.setText(dp != null ? dp.toString() : "");
                                Dates.DecimalField profitLoss = calcProfitLoss(
                                        getIfRate(),
                                        Dates.DecimalField.parse(mRateInputDone.getText().toString()));
                                profitLossDone.setText(profitLoss != null ? profitLoss.toGroupedString() : "");
                            }
                        }, mContext);
            }
            @Override
            public void setImeType(ImeSwitchableEditText view, Dates.InputMode mode) {
                settings.setImeOnOrderPrice(mode);
            }
        }, settings.getImeOnOrderPrice());
        mPipInputDone.setMaxLength(5);
        if (deferPipText != null) {
            mPipInputDone.setText(deferPipText);
        }

        mTrailLabelDone = (TextView) mView.findViewById(R.id.trail_label_done);
        // Keep the entered text across a configuration change.
        final String deferTrailText = isConfigurationChanged && mTrailInputDone != null ?
                mTrailInputDone.getText().toString() : null;
        mTrailInputDone = (ImeSwitchableEditText) mView.findViewById(R.id.trail_input_done);
        mTrailInputDone.setup(new ImeSwitchableEditTextListener() {
            @Override
            public String completeEditText(ImeSwitchableEditText view, String value) {
                // Trail text has no derived fields, so the value is accepted exactly as entered.
                return value;
            }
            @Override
            public String getSourceText(ImeSwitchableEditText view) {
                return mTrailInputDone.getText().toString();
            }
            @Override
            public void onClick(View view) {
                // The trail picker uses the pair's digit count and an upper bound of 999999. Its
                // start value is the current text converted with rateToPips.
                int scale = openOrderLayout.getCP().decimalEffectiveDigit;
                mContext.getHelper().showPicker(
                        mContext.getString(R.string.ORDER_ACTIONSHEET_TRAIL_LABEL),
                        scale,
                        999999,
                        OrderUtils.rateToPips(mTrailInputDone.getText().toString(), scale),
                        new PickerCallback() {
                            @Override
                            public void onCancelListener() {
                            }

                            @Override
                            public void onRespondResultListener(String value) {
                                mTrailInputDone.setText(value);
                            }
                        }, mContext);
            }
            @Override
            public void setImeType(ImeSwitchableEditText view, Dates.InputMode mode) {
                settings.setImeOnOrderPrice(mode);
            }
        }, settings.getImeOnOrderPrice(), openOrderLayout.getCP().decimalEffectiveDigit);
        if (deferTrailText != null) {
            mTrailInputDone.setText(deferTrailText);
        }

        profitLossLabelDone = (TextView) mView.findViewById(R.id.profit_loss_label_done);
        profitLossDone = (TextView) mView.findViewById(R.id.profit_loss_done);

        // Values are loaded before setupRateInputArea runs. That method then sets visibility and
        // enabled state from the current type selections and side.
        initCommonInputValue();
        initInputValue();
        setupRateInputArea();
    }

    @Override
    protected void setupRateInputArea() {
        // NARI has no IF price or expiry, so both of those boxes are hidden for it.
        boolean isNari = (getOpenOrderType() == Dates.OrderSubTypeB.NARI);
        mView.findViewById(R.id.order_ifd_rate_if_background).setVisibility(isNari ? View.GONE : View.VISIBLE);
        mView.findViewById(R.id.order_expire_background).setVisibility(isNari ? View.GONE : View.VISIBLE);
        super.setupRateInputArea();

        // There are three done layouts. A done TRAIL shows only the trail field. A TRAIL IF with a
        // SASI or CSASI done shows only the pip field. Every other case shows the rate/pip switch,
        // both fields and profit/loss.
        if (getCloseOrderTypeDone() == Dates.OrderSubTypeB.TRAIL) {
            mTrailLabelDone.setVisibility(View.VISIBLE);
            mTrailInputDone.setVisibility(View.VISIBLE);
            rateDoneSegment.setVisibility(View.GONE);
            mRateLabelDone.setVisibility(View.GONE);
            mRateInputDone.setVisibility(View.GONE);
            mPipLabelDone.setVisibility(View.GONE);
            mPipInputDone.setVisibility(View.GONE);
            profitLossLabelDone.setVisibility(View.GONE);
            profitLossDone.setVisibility(View.GONE);
        } else {
            // A TRAIL IF leaves only the pip field. The shared rate input mode is forced to 1 so
            // that the segment index set below and the pip path in executeOrder agree.
            if (orderTypeSegment.getSelectedChild() != null
                    && orderTypeSegment.getSelectedChild().getTag() == Dates.OrderSubTypeB.TRAIL) {
                mTrailLabelDone.setVisibility(View.GONE);
                mTrailInputDone.setVisibility(View.GONE);
                rateDoneSegment.setVisibility(View.GONE);
                mRateLabelDone.setVisibility(View.GONE);
                mRateInputDone.setVisibility(View.GONE);
                mPipLabelDone.setVisibility(View.VISIBLE);
                mPipInputDone.setVisibility(View.VISIBLE);
                profitLossLabelDone.setVisibility(View.GONE);
                profitLossDone.setVisibility(View.GONE);

                openOrderLayout.setRateInputType2nd(1);
            } else {
                mTrailLabelDone.setVisibility(View.GONE);
                mTrailInputDone.setVisibility(View.GONE);
                rateDoneSegment.setVisibility(View.VISIBLE);
                mRateLabelDone.setVisibility(View.GONE);
                mRateInputDone.setVisibility(View.VISIBLE);
                mPipLabelDone.setVisibility(View.GONE);
                mPipInputDone.setVisibility(View.VISIBLE);
                profitLossLabelDone.setVisibility(View.VISIBLE);
                profitLossDone.setVisibility(View.VISIBLE);
            }

            // The segment is selected from the shared mode, so it matches openOrderLayout after
            // every relayout.
            rateDoneSegment.setSelectedIndex(openOrderLayout.getRateInputType2nd(), true);
        }

        // Done fields become editable only once a side is chosen, since every derived value needs
        // it. The done label shows the side opposite to the IF side.
        if (getSide() != null) {
            if (getCloseOrderTypeDone() == Dates.OrderSubTypeB.TRAIL) {
                mTrailInputDone.setEnabled(true);
            } else if (orderTypeSegment.getSelectedChild() != null
                    && orderTypeSegment.getSelectedChild().getTag() == Dates.OrderSubTypeB.TRAIL) {
                mPipInputDone.setEnabled(true);
            } else {
                mRateInputDone.setEnabled(rateDoneSegment.getSelectedIndex() == 0);
                mPipInputDone.setEnabled(rateDoneSegment.getSelectedIndex() == 1);
            }
            ((TextView) mView.findViewById(R.id.order_type_label_done))
                    .setText(String.format("DONE（%s）", Dates.BuySellType.opposite(getSide()).label));
        } else {
            mRateInputDone.setEnabled(false);
            mTrailInputDone.setEnabled(false);
            mPipInputDone.setEnabled(false);
        }

        // When an existing order bundle is loaded, the second order's stored field decides the
        // rest. Whichever of order price, trigger price or pip spread it carries sets which done
        // text is drawn transparent and which rate segment is disabled.
        if (orderBundle != null) {
            OrderCache.Order order2nd = orderBundle.getOrder(2);
            if (order2nd.getOrderPrice() != null) {
                mPipInputDone.setTextColor(Color.TRANSPARENT);
                rateDoneSegment.setSegmentEnabled(false, 0);
            } else if (order2nd.getTriggerPrice() != null) {
                mPipInputDone.setTextColor(Color.TRANSPARENT);
                rateDoneSegment.setSegmentEnabled(false, 0);
            } else if (order2nd.getPipSpread() != null) {
                mRateInputDone.setTextColor(Color.TRANSPARENT);
                rateDoneSegment.setSegmentEnabled(false, 1);
            } else {
                order2nd.getAdjPrice();
            }
        }
    }

    @Override
    protected void changeCP(CurrencyPair cp) {
        // Pip and trail text is cleared before the base switches pairs, because both are read at
        // the old pair's digit count.
        mPipInputDone.setText("");
        mTrailInputDone.setText("");
        super.changeCP(cp);
    }

    @Override
    protected List<CustomSegmentedGroup> getSegmentationControlList() {
        // Lists all five segmented controls of this form, IF and done ones alike, for the base
        // layout.
        List<CustomSegmentedGroup> segList = new ArrayList<CustomSegmentedGroup>();
        segList.add(orderTypeSegment);
        segList.add(orderTypeDoneSegment);
        segList.add(sellBuySegment);
        segList.add(rateSegment);
        segList.add(rateDoneSegment);
        return segList;
    }

    @Override
    protected int[] getRoundedRectBackgroundResources() {
        // Ids of the three rounded boxes, including the done rate box.
        return new int[] { R.id.order_expire_background, R.id.order_ifd_rate_if_background, R.id.order_ifd_rate_done_background };
    }

    @Override
    protected int[] getTextLabelResources() {
        return new int[] { R.id.order_type_label_if, R.id.expire_label, R.id.order_type_label_done, R.id.profit_loss_label_done };
    }

    @Override
    protected void refreshRate(RateCache.Quote quote) {
        // After the base refresh, the done field that is not the input source is derived again. In
        // rate mode (0) the pips follow the quote; in pip mode (1) the rate does. Profit/loss is
        // recomputed in both cases.
        super.refreshRate(quote);
        // With no side there is no IF rate, so nothing can be derived.
        if (getSide() == null) {
            return;
        }

        if (rateDoneSegment.getSelectedIndex() == 0) {
            Dates.DecimalField dp = calcDonePipSpread();
            mPipInputDone.setText(dp == null ? "" : dp.toString());
        } else if (rateDoneSegment.getSelectedIndex() == 1) {
            Dates.DecimalField dp = calcDoneRateValue();
            mRateInputDone.setText(dp == null ? "" : dp.toString());
        }

        Dates.DecimalField profitLoss = calcProfitLoss(getIfRate(),
                Dates.DecimalField.parse(mRateInputDone.getText().toString()));
        profitLossDone.setText(profitLoss != null ? profitLoss.toGroupedString() : "");
    }

    @Override
    protected void executeOrder() {
        CurrencyPair cp = openOrderLayout.getCP();
        Dates.ReferenceFlag straddle = openOrderLayout.getStraddle();
        // Maps the IF sub type to an order type. It stays null when nothing is selected, and the
        // validation below reports that case.
        Dates.OrderType orderTypeIF = null;
        if (getOpenOrderType() != null) switch (getOpenOrderType()) {
            case NARI:
                orderTypeIF = Dates.OrderType.NARI;
                break;
            case SASI:
                orderTypeIF = Dates.OrderType.SASI;
                break;
            case CSASI:
                orderTypeIF = Dates.OrderType.CSASI;
                break;
            case TRAIL:
                orderTypeIF = Dates.OrderType.TRAIL;
                break;
        }
        Dates.OrderType orderTypeDone = null;
        // getCloseOrderTypeDone() returns null when nothing is selected, so the switch is skipped
        // and the null is caught by the validation below.
        if (getCloseOrderTypeDone() != null) switch (getCloseOrderTypeDone()) {
            case SASI:
                orderTypeDone = Dates.OrderType.SASI;
                break;
            case CSASI:
                orderTypeDone = Dates.OrderType.CSASI;
                break;
            case TRAIL:
                orderTypeDone = Dates.OrderType.TRAIL;
                break;
        }
        Dates.IntField qty = openOrderLayout.getQty();

        Dates.BuySellType side = getSide();
        Dates.DecimalField rate = null;
        Dates.DecimalField doneRate = null;
        Dates.DecimalField donePip = null;

        // Quote used for the NARI price. It may be null, which validateRate checks before the
        // price is used.
        RateCache.Quote quote = mContext.raptor.rateCache.getQuote(cp);
        AppSettings settings = mContext.getFXManager().getAppSettings();

        // Both requests are created up front. In the change-open category the correction calls
        // fill correctRequest and that request is sent; otherwise the entry and exit calls fill
        // request.
        OrderService.DerivativeCompositeRequest request = new OrderService.DerivativeCompositeRequest();
        OrderService.CorrectOrderRequestWithRate correctRequest = new OrderService.CorrectOrderRequestWithRate();

        // Each Validation call reports failure through ValidateException. The first failing rule
        // stops building, and its message is shown by the catch below.
        try {
            // Common

            Validation.validateCP(cp);
            Validation.validateTrue(straddle != null, "両建を指定してください");
            Validation.validateTrue(orderTypeIF != null && orderTypeDone != null, "執行条件を指定してください");

            // Open Order
            Validation.validateLot(cp, qty);
            Validation.validateTrue(side != null, "売買を指定してください");

            // The expiry date is kept for GTDD and GTD validity, the time only for GTD. Any other
            // validity sends neither.
            Dates.DateField orderDate = (orderExpireType == Dates.Validity.GTDD
                    || orderExpireType == Dates.Validity.GTD) ? orderExpireDate : null;
            Dates.TimeField orderTime = (orderExpireType == Dates.Validity.GTD) ? orderExpireTime : null;

            switch (orderTypeIF) {
                case NARI:
                    // A market IF uses the bid for a sell and the ask for a buy, the same choice
                    // getIfRate makes for the done calculations.
                    rate = (quote != null ?
                            (side == Dates.BuySellType.SELL ? quote.getBid() : quote.getAsk()) : null);
                    Validation.validateRate(quote);
                    Validation.validatePrice(rate, "レートに正しい値を入れてください");
                    if (mOrderCategories != OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
                        request.setMarketEntry(cp, straddle, side, (int) qty.value, quote, settings);
                    }
                    break;
                case SASI:
                    // SASI and CSASI both read the IF rate field. They differ in which
                    // setFirstCorrection slot takes the rate and in whether setLimitEntry or
                    // setStopEntry is called.
                    rate = Dates.DecimalField.parse(rateInput.getText().toString());
                    Validation.validatePrice(rate, "指定レート（IF）に正しい値を入れてください");
                    if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
                        correctRequest.setFirstCorrection(
                                orderBundle, (int) qty.value, orderExpireType, orderDate, orderTime,
                                rate, null, null);
                    } else {
                        request.setLimitEntry(cp, straddle, side, (int) qty.value, orderExpireType, orderDate, orderTime, rate, settings);
                    }
                    break;
                case CSASI:
                    rate = Dates.DecimalField.parse(rateInput.getText().toString());
                    Validation.validatePrice(rate, "指定レート（IF）に正しい値を入れてください");
                    if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
                        correctRequest.setFirstCorrection(
                                orderBundle, (int) qty.value, orderExpireType, orderDate, orderTime,
                                null, rate, null);
                    } else {
                        request.setStopEntry(cp, straddle, side, (int) qty.value, orderExpireType, orderDate, orderTime, rate, settings);
                    }
                    break;
                case TRAIL:
                    // A TRAIL IF reads trailInput rather than the rate field and sends it in the
                    // third correction slot.
                    rate = Dates.DecimalField.parse(trailInput.getText().toString());
                    Validation.validatePrice(rate, "トレール（IF）に正しい値を入れてください");
                    if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
                        correctRequest.setFirstCorrection(
                                orderBundle, (int) qty.value, orderExpireType, orderDate, orderTime,
                                null, null, rate);
                    } else {
                        request.setTrailEntry(cp, straddle, side, (int) qty.value, orderExpireType, orderDate, orderTime, rate, settings);
                    }
                    break;
            }

            // Done Order
            switch (orderTypeDone) {
                case SASI:
                    // The pip path applies when the IF is TRAIL, where only the pip field is
                    // shown, or when segment index 1 is selected. The pip text is sent as its
                    // unscaled int value. Otherwise the done rate field is validated and sent as a
                    // price.
                    if (orderTypeIF == Dates.OrderType.TRAIL ||
                            rateDoneSegment.getSelectedIndex() == 1) {
                        donePip = Dates.DecimalField.parse(mPipInputDone.getText().toString());
                        Validation.validatePrice(donePip, "pip差（DONE）に正しい値を入れてください");
                        if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
                            correctRequest.setSecondPipSpread((int) donePip.toUnscaledAtScale());
                        } else {
                            request.setSpreadExit(orderTypeDone, (int) donePip.toUnscaledAtScale());
                        }
                    } else {
                        doneRate = Dates.DecimalField.parse(mRateInputDone.getText().toString());
                        Validation.validatePrice(doneRate, "指定レート（DONE）に正しい値を入れてください");
                        if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
                            // The argument position in setSecondPrices picks the price kind: first
                            // for SASI, second for CSASI, third for TRAIL.
                            correctRequest.setSecondPrices(doneRate, null, null);
                        } else {
                            request.setLimitExit(doneRate);
                        }
                    }
                    break;
                case CSASI:
                    if (orderTypeIF == Dates.OrderType.TRAIL ||
                            rateDoneSegment.getSelectedIndex() == 1) {
                        donePip = Dates.DecimalField.parse(mPipInputDone.getText().toString());
                        Validation.validatePrice(donePip, "pip差（DONE）に正しい値を入れてください");
                        if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
                            correctRequest.setSecondPipSpread((int) donePip.toUnscaledAtScale());
                        } else {
                            request.setSpreadExit(orderTypeDone, (int) donePip.toUnscaledAtScale());
                        }
                    } else {
                        doneRate = Dates.DecimalField.parse(mRateInputDone.getText().toString());
                        Validation.validatePrice(doneRate, "指定レート（DONE）に正しい値を入れてください");
                        if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
                            correctRequest.setSecondPrices(null, doneRate, null);
                        } else {
                            request.setStopExit(doneRate);
                        }
                    }
                    break;
                case TRAIL:
                    // A done TRAIL always uses the trail field, whatever the rate segment shows.
                    doneRate = Dates.DecimalField.parse(mTrailInputDone.getText().toString());
                    Validation.validatePrice(doneRate, "トレール（DONE）に正しい値を入れてください");
                    if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
                        correctRequest.setSecondPrices(null, null, doneRate);
                    } else {
                        request.setTrailExit(doneRate);
                    }
                    break;
            }
        } catch (Validation.ValidateException ve) {
            // A failed check ends here with an error dialog, so no confirmation screen is opened.
            mContext.getHelper().showErrorDialog(null, ve.getMessage(),
                    mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
            return;
        }

        // Confirmation

        OrderService.OrderRequest orderRequest = (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) ? correctRequest : request;

        // Rows 1 to 6 describe the IF order and rows 7 to 9 the done order. Each row holds up to
        // two label/value pairs.
        List<OrderConfirmDataInfo> list = new ArrayList<>();
        list.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT), cp.symbolText,
                mContext.getString(R.string.DETAILVIEW_ORDER_METHOD), Dates.OrderSubType.IFD1.label,
                0, true, false, false));
        list.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_STRADDLE), straddle.shortLabel,
                mContext.getString(R.string.DETAILVIEW_ORDER_QTY), qty.toGroupedString(),
                0, true, false, false));
        list.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_STRADDLE_CLOSE_OPTION),
                OrderForm.getCloseOptionText(straddle, settings, orderBundle), null, null,
                0, false, true, false));
        list.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL), side.label,
                mContext.getString(R.string.DETAILVIEW_ORDER_TYPE), Dates.OrderType.labelFor(Dates.OrderSubType.IFD1, orderTypeIF, side),
                0, true, false, false));
        // The price column shows the IF rate only for SASI and CSASI. For TRAIL the value moves to
        // the adjustment-price column, and NARI shows a dash.
        list.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_ORDER_PRICE),
                (orderTypeIF == Dates.OrderType.SASI || orderTypeIF == Dates.OrderType.CSASI) ? rate.toString() : "-",
                orderTypeIF == Dates.OrderType.TRAIL ? mContext.getString(R.string.DETAILVIEW_ADJ_PRICE) : "",
                orderTypeIF == Dates.OrderType.TRAIL ? rate.toString() : "",
                0, true, false, false));
        list.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_ORDER_EXPIRE),
                orderTypeIF == Dates.OrderType.NARI ? "-" : OrderForm.getOrderExpireDateTimeText(
                        orderExpireType, orderExpireDate, orderExpireTime), null, null,
                0, false, false, false));

        // The done order's method label is the IFD2 label with its IF- prefix removed.
        list.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT), cp.symbolText,
                mContext.getString(R.string.DETAILVIEW_ORDER_METHOD), Dates.OrderSubType.IFD2.label.replace("IF-", ""),
                0, true, false, false));
        Dates.BuySellType nextSide = Dates.BuySellType.opposite(side);
        list.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL), nextSide.label,
                mContext.getString(R.string.DETAILVIEW_ORDER_TYPE), Dates.OrderType.labelFor(Dates.OrderSubType.IFD2, orderTypeDone, nextSide),
                0, true, false, false));
        // A done TRAIL shows its trail value under the adjustment-price label. Otherwise the price
        // shows doneRate when the rate path was taken, and the second column shows donePip under
        // the pip-spread label when the pip path was taken.
        list.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_ORDER_PRICE),
                orderTypeDone == Dates.OrderType.TRAIL ? "-" : (doneRate != null ? doneRate.toString() : "-"),
                orderTypeDone == Dates.OrderType.TRAIL ? mContext.getString(R.string.DETAILVIEW_ADJ_PRICE) : (donePip != null ? mContext.getString(R.string.DETAILVIEW_PIP_SPREAD) : ""),
                orderTypeDone == Dates.OrderType.TRAIL ? doneRate.toString() : (donePip != null ? donePip.toString() : ""),
                0, true, false, false));

        OrderConfirmLayout confirmLayout = new OrderConfirmLayout(mContext, list);
        confirmLayout.setupLayoutWithOrderCategories(mOrderCategories);
        // Runs when the user confirms. Any earlier progress dialog is hidden before a new one is
        // shown, and then the request chosen above is sent.
        confirmLayout.setOrderListener((type, value) -> {
            hideProgress();
            progressDialog = mContext.showProgress();

            // The thenApply handler shows the result together with the order history. The handler
            // stored in consumer shows the plain result dialog. Each hides the progress dialog
            // afterwards.
            mContext.raptor.orderService.closeOrder("IF-DONE注文", orderRequest).thenApply(response -> {
                showOrderResultDialogWithOrderHistory((OrderService.OrderMessage) response);
                hideProgress();
                return null;
            }).consumer = response -> {
                showOrderResultDialog((OrderService.OrderMessage) response);
                hideProgress();
            };
        });
        openNextScreen(confirmLayout);
    }

    @Override
    protected Dates.OrderType getOrderType2nd() {
        // Returns null when no done type is selected. The default branch also returns null for any
        // tag other than SASI, CSASI or TRAIL.
        if (orderTypeDoneSegment.getSelectedChild() == null) {
            return null;
        }
        switch ((Dates.OrderSubTypeB) orderTypeDoneSegment.getSelectedChild().getTag()) {
            case SASI:
                return Dates.OrderType.SASI;
            case CSASI:
                return Dates.OrderType.CSASI;
            case TRAIL:
                return Dates.OrderType.TRAIL;
            default:
                return null;
        }
    }

    private Dates.OrderSubTypeB getCloseOrderTypeDone() {
        // Also handles a segment that is not assigned yet, since setupLayout looks it up only
        // after the base setup has run and the IF listener is registered.
        if (orderTypeDoneSegment == null
                || orderTypeDoneSegment.getSelectedChild() == null) {
            return null;
        }
        return (Dates.OrderSubTypeB) orderTypeDoneSegment.getSelectedChild().getTag();
    }

    private Dates.DecimalField getIfRate() {
        // The IF rate needs a side. For NARI it is the live bid (sell) or ask (buy) of the current
        // pair, and null when there is no quote. For the other types it is whatever the IF rate
        // field parses to.
        if (getSide() == null) {
            return null;
        }
        if (getOpenOrderType() == Dates.OrderSubTypeB.NARI) {
            RateCache.Quote quote = mContext.raptor.rateCache.getQuote(openOrderLayout.getCP());
            if (quote == null) {
                return null;
            }
            return (getSide() == Dates.BuySellType.SELL
                    ? quote.getBid() : quote.getAsk());
        } else {
            return Dates.DecimalField.parse(rateInput.getText().toString());
        }
    }

    private Dates.DecimalField calcDonePipSpread() {
        // Returns null unless both rates are present. Example with 2 digits: IF 110.25 and done
        // 110.75 scale to 11025 and 11075. For a buy IF (done side SELL), 11025 − 11075 = −50, and
        // abs gives 50. Because of abs, the result is non-negative whichever way the side
        // subtracts.
        Dates.DecimalField rate1 = getIfRate();
        Dates.DecimalField rate2 = Dates.DecimalField.parse(mRateInputDone.getText().toString());
        if (rate1 == null || rate2 == null) {
            return null;
        }
        CurrencyPair cp = openOrderLayout.getCP();
        int unit = cp.decimalEffectiveDigit;

        BigDecimal bi1 = rate1.toBigDecimal().scaleByPowerOfTen(unit);
        BigDecimal bi2 = rate2.toBigDecimal().scaleByPowerOfTen(unit);
        BigDecimal perPip =
                (Dates.BuySellType.opposite(getSide()) == Dates.BuySellType.SELL)
                ? bi1.subtract(bi2) : bi2.subtract(bi1);
        return Dates.DecimalField.parse(perPip.abs().toString());
    }

    private Dates.DecimalField calcDoneRateValue() {
        // Needs a side and a done type. For a done TRAIL neither branch below applies, so the IF
        // rate comes back unchanged.
        if (getSide() == null
                || getOrderType2nd() == null) {
            return null;
        }
        CurrencyPair cp = openOrderLayout.getCP();
        OrderSettings setting = getCurrencyPairSetting();

        Dates.DecimalField rate1 = getIfRate();
        if (rate1 == null) {
            return null;
        }
        // longValue drops any digits beyond the pair's digit count.
        long ans = rate1.toBigDecimal().scaleByPowerOfTen(cp.decimalEffectiveDigit).longValue();
        // When no spread is stored yet, the pair's first autoDonePips value is stored as a side
        // effect. Later calls and the pip field then see the same default.
        if (openOrderLayout.getPipSpread2nd() == null) {
            openOrderLayout.setPipSpread2nd(new Dates.DecimalField(setting.autoDonePips[0], 0));
        }
        // Done SELL with SASI, or done BUY with CSASI, places the done rate above the IF rate; the
        // other two combinations place it below. Example with 2 digits: IF 110.25 gives 11025, and
        // done SELL SASI with 50 pips gives 11075, returned as 11075 at scale 2.
        long pips = Math.abs(openOrderLayout.getPipSpread2nd().toUnscaledAtScale());
        if (Dates.BuySellType.opposite(getSide()) == Dates.BuySellType.SELL) {
            if (getOrderType2nd() == Dates.OrderType.SASI) {
                ans += pips;
            } else if (getOrderType2nd() == Dates.OrderType.CSASI) {
                ans -= pips;
            }
        } else if (Dates.BuySellType.opposite(getSide()) == Dates.BuySellType.BUY) {
            if (getOrderType2nd() == Dates.OrderType.SASI) {
                ans -= pips;
            } else if (getOrderType2nd() == Dates.OrderType.CSASI) {
                ans += pips;
            }
        }
        return new Dates.DecimalField(ans, cp.decimalEffectiveDigit);
    }

    private Dates.DecimalField calcProfitLoss(Dates.DecimalField rate1, Dates.DecimalField rate2) {
        // Returns null unless both rates and the quantity are present.
        Dates.IntField qty = openOrderLayout.getQty();
        if (rate1 == null || rate2 == null || qty == null) {
            return null;
        }
        CurrencyPair cp = openOrderLayout.getCP();
        int unit = (int) cp.lotAmount;
        BigDecimal ans;
        // A sell IF gains when the done rate is lower, a buy IF when it is higher. Example: sell
        // at 110.25, done at 110.00, qty 2 and lotAmount 10000 give 0.25 × 2 × 10000 = 5000.
        if (getSide() == Dates.BuySellType.SELL) {
            ans = rate1.toBigDecimal().subtract(rate2.toBigDecimal());
        } else {
            ans = rate2.toBigDecimal().subtract(rate1.toBigDecimal());
        }
        ans = ans.multiply(new BigDecimal((int) qty.value)).multiply(new BigDecimal(unit));
        // A pair with a yen evaluation symbol is converted by that pair's quote. A loss uses the
        // ask and a gain uses the bid. Without an evaluation quote no amount is returned.
        if (cp.yenEvaluationSymbolCode != null) {
            RateCache.Quote evalQuote = mContext.raptor.rateCache.getQuote(
                    mContext.raptor.marketData.getPairByCode((int) cp.yenEvaluationSymbolCode.value));
            if (evalQuote == null) {
                return null;
            }
            Dates.DecimalField evalRate = (ans.signum() < 0) ? evalQuote.getAsk() : evalQuote.getBid();
            ans = ans.multiply(evalRate.toBigDecimal());
        }
        // longValue drops any fraction, so the amount comes back as a whole number at scale 0.
        return new Dates.DecimalField(ans.longValue(), 0);
    }

    @Override
    protected void initInputValue() {
        super.initInputValue();
        // On a configuration change the restored done texts are kept rather than reset.
        if (isConfigurationChanged) {
            return;
        }
        initDoneInputValue();
    }

    private void initDoneInputValue() {
        // Both a done type and a side are needed before any done value can be derived.
        if (getCloseOrderTypeDone() == null
                || getSide() == null) {
            return;
        }
        // The segment is set from the shared mode first, so the index check below sees the right
        // value. It is set again at the end, because an existing order may have changed the mode.
        rateDoneSegment.setSelectedIndex(openOrderLayout.getRateInputType2nd(), true);

        OrderSettings setting = getCurrencyPairSetting();
        int scale = openOrderLayout.getCP().decimalEffectiveDigit;

        // For an existing order, the second order's fields are tried in this order: order price,
        // trigger price, pip spread, adjustment price. The first one present fills its field and
        // sets the mode, and the counterpart field is derived from it.
        if (orderBundle != null) {
            OrderCache.Order order2nd = orderBundle.getOrder(2);
            if (order2nd.getOrderPrice() != null) {
                openOrderLayout.setRateInputType2nd(0);
                mRateInputDone.setText(orderBundle.getOrder(2).getOrderPrice().toString());
                Dates.DecimalField dp = calcDonePipSpread();
                mPipInputDone.setText(dp != null ? dp.toString() : "");
            } else if (order2nd.getTriggerPrice() != null) {
                openOrderLayout.setRateInputType2nd(0);
                mRateInputDone.setText(orderBundle.getOrder(2).getTriggerPrice().toString());
                Dates.DecimalField dp = calcDonePipSpread();
                mPipInputDone.setText(dp != null ? dp.toString() : "");
            } else if (order2nd.getPipSpread() != null) {
                openOrderLayout.setRateInputType2nd(1);
                // The stored spread is wrapped again at scale 0 before it is stored and shown.
                openOrderLayout.setPipSpread2nd(new Dates.DecimalField(orderBundle.getOrder(2).getPipSpread().value, 0));
                mPipInputDone.setText(openOrderLayout.getPipSpread2nd().toString());
                Dates.DecimalField rate2nd = calcDoneRateValue();
                mRateInputDone.setText((rate2nd != null) ? rate2nd.toString() : "");
            } else if (order2nd.getAdjPrice() != null) {
                Dates.DecimalField adjPrice = order2nd.getAdjPrice();
                mTrailInputDone.setText(adjPrice.toString());
            }
            rateDoneSegment.setSelectedIndex(openOrderLayout.getRateInputType2nd(), true);
        } else {
            // For a new order, the spread is reset to the pair's first autoDonePips value when in
            // rate mode or when no spread is stored; in pip mode an existing spread is kept. The
            // rate is then derived from that spread.
            if (rateDoneSegment.getSelectedIndex() == 0 ||
                    openOrderLayout.getPipSpread2nd() == null) {
                openOrderLayout.setPipSpread2nd(new Dates.DecimalField(setting.autoDonePips[0], 0));
            }
            Dates.DecimalField rate2nd = calcDoneRateValue();
            mRateInputDone.setText((rate2nd != null) ? rate2nd.toString() : "");
            mPipInputDone.setText(openOrderLayout.getPipSpread2nd().toString());

            // The trail default comes from the pair's adjPrice setting at the pair's digits, and
            // is applied only while the field is still empty.
            if (mTrailInputDone.getText().toString().equals("")) {
                mTrailInputDone.setText(new Dates.DecimalField(setting.adjPrice, scale).toString());
            }
        }

        Dates.DecimalField profitLoss = calcProfitLoss(getIfRate(),
                Dates.DecimalField.parse(mRateInputDone.getText().toString()));
        profitLossDone.setText(profitLoss != null ? profitLoss.toGroupedString() : "");

        // Scales are set last so both fields match the current pair's digit count.
        mRateInputDone.setScale(scale);
        mTrailInputDone.setScale(scale);
    }

    @Override
    protected void initOrderType2nd(Dates.OrderType ot) {
        // The index follows closeOrderTypes (SASI 0, CSASI 1, TRAIL 2). Any other type leaves the
        // selection as it is.
        int index = -1;
        switch (ot) {
            case SASI:
                index = 0;
                break;
            case CSASI:
                index = 1;
                break;
            case TRAIL:
                index = 2;
                break;
            default:
                break;
        }
        if (index < 0) {
            return;
        }
        ((RadioButton) orderTypeDoneSegment.getChildAt(index)).setChecked(true);
        // When an existing open order is being changed, every done segment is disabled so the done
        // type cannot be switched.
        if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
            for (int i=0; i<orderTypeDoneSegment.getChildCount(); i++) {
                orderTypeDoneSegment.setSegmentEnabled(false, i);
            }
        }
    }

    @Override
    protected void clearFocus() {
        // The fields are null-checked because the segment listeners that call this are registered
        // before the done fields are looked up.
        super.clearFocus();
        if (mRateInputDone != null) {
            mRateInputDone.clearFocus();
        }
        if (mTrailInputDone != null) {
            mTrailInputDone.clearFocus();
        }
        if (mPipInputDone != null) {
            mPipInputDone.clearFocus();
        }
    }
}
