/*
 * Drives the settlement-order form for an OCO close: the first leg is a limit order held in
 * inherited base-class fields, and the second leg is either a stop order or a trailing order held
 * in the fields declared here. setupLayout binds the views, keeps earlier text and selections when
 * the layout is rebuilt after a configuration change, wires the listeners, then fills initial
 * values and sets which inputs are visible and enabled. For a stop second leg, the rate,
 * profit/loss and rate-difference inputs are linked: the single enabled input is the source, and
 * calcRateInputOco2 derives the other two from it and the current quote. executeOrder validates
 * the inputs and builds one of three request kinds based on the order category. It then opens a
 * confirmation screen, and only that screen's confirmation sends the request and shows the result.
 */
package jp.ralvovik.v2.ui.order.close;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.welsavex.lib.picker.PickerCallback;
import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.OrderService;
import jp.ralvovik.model.OrderService.CorrectOrderRequest;
import jp.ralvovik.model.OrderService.ExitOrderRequest;
import jp.ralvovik.model.OrderService.OrderMessage;
import jp.ralvovik.model.OrderService.PositionExitRequest;
import jp.ralvovik.model.RateCache.Quote;
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.InputMode;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.OrderSubType;
import jp.ralvovik.model.Dates.OrderType;
import jp.ralvovik.model.Dates.TimeField;
import jp.ralvovik.model.Dates.OrderSubTypeB;
import jp.ralvovik.model.Dates.Validity;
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

/**
 * Holds the second-leg views; setupLayout assigns the first-leg and expiry views to inherited
 * fields before the base setup runs.
 */
public class CloseOrderOCOPropertiesLayout extends CloseOrderPropertiesBaseLayout {
    private static final String TAG = "CloseOrderOCOPropertiesLayout";

    /**
     * Second-leg type selector, filled from trailOrderTypes in setupLayout: the stop button
     * (CSASI) is index 0 and the trailing button (TRAIL) is index 1, each tagged with its
     * OrderSubTypeB.
     */
    private CustomSegmentedGroup mOco2OrderTypeSeg;
    /**
     * Chooses which second-leg input the user edits: index 0 is the rate, 1 is profit/loss and 2
     * is the rate difference; the two unchosen inputs are disabled and filled by calculation.
     */
    private CustomSegmentedGroup mOco2RateSeg;
    private ImeSwitchableEditText mOco2RateInput;
    private ImeSwitchableEditText mOco2ProfitLossInput;
    private ImeSwitchableEditText mOco2RateDiffInput;

    /**
     * Shown only when the second leg is a trailing order, in place of the rate selector and its
     * three inputs.
     */
    private TextView mOco2TrailLabel;
    private ImeSwitchableEditText mOco2TrailInput;

    /**
     * All arguments go to the base layout, which holds the pair, position and order category used
     * throughout.
     */
    public CloseOrderOCOPropertiesLayout(MainActivity context, CloseOrderLayout closeOrderLayout, OrderCache.OrderGroup orderGroup, OrderUtils.ORDER_CATEGORIES orderCategories) {
        super(context, closeOrderLayout, orderGroup, orderCategories);
    }

    @Override
    protected  void setupLayout() {
        // The first leg offers only a limit order.
        closeOrderTypes = new OrderSubTypeB[] {
                OrderSubTypeB.SASI
        };

        // These first-leg and expiry views come from this layout's own ids and are bound before
        // super.setupLayout() is called.
        orderTypeSegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_order_types_oco1);
        sellBuySegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_sell_buy_oco1);
        rateSegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_oco1_rate);
        rateInput = (ImeSwitchableEditText) mView.findViewById(R.id.oco1_rate_input);
        profitLossInput = (ImeSwitchableEditText) mView.findViewById(R.id.oco1_profit_loss_input);
        rateDiffInput = (ImeSwitchableEditText) mView.findViewById(R.id.oco1_rate_diff_input);
        orderExpireTypeSegment = (CustomSegmentedGroup)mView.findViewById(R.id.expire_type_segment);
        orderExpireInput = (DateView) mView.findViewById(R.id.expire_input);
        orderExpireTimeInput = (DateTimeView) mView.findViewById(R.id.expire_time_input);

        super.setupLayout();

        final AppSettings appSettings = mContext.getFXManager().getAppSettings();
        // Decimal places of the current pair; used as the scale of the rate and trail inputs and
        // as the digit count for their pickers.
        final int digit = closeOrderLayout.getCP().decimalEffectiveDigit;

        // The array order fixes the segment indexes that initCloseOrderType2nd relies on: CSASI at
        // 0 and TRAIL at 1.
        final OrderSubTypeB[] trailOrderTypes = { OrderSubTypeB.CSASI, OrderSubTypeB.TRAIL };

        // OCO2注文種別選択UI
        {
            // Reads the selected type from the previous view before the field is replaced, so a
            // rebuilt layout can select it again; on first setup the field is null and nothing is
            // restored.
            OrderSubTypeB orderType = null;
            if (mOco2OrderTypeSeg != null) {
                RadioButton radioButton = (RadioButton)mOco2OrderTypeSeg.getSelectedChild();
                if (radioButton != null) {
                    orderType = (OrderSubTypeB)radioButton.getTag();
                }
            }

            mOco2OrderTypeSeg = (CustomSegmentedGroup) mView.findViewById(R.id.seg_order_types_oco2);
            for (int i = 0; i < trailOrderTypes.length; i++) {
                RadioButton radioButton = (RadioButton)mOco2OrderTypeSeg.getChildAt(i);
                radioButton.setText(trailOrderTypes[i].shortLabel);
                radioButton.setTag(trailOrderTypes[i]);
            }
            // A type change re-runs the visibility and enable logic, and reloads the second-leg
            // defaults only when the layout is not being rebuilt after a configuration change.
            mOco2OrderTypeSeg.setOnCheckedChangeListener((group, checkedId) -> {
                clearFocus();
                setupRateInputArea();
                if (!isConfigurationChanged) {
                    // 構成変更時は初期値を設定しない
                    initOco2InputValue();
                }
            });

            // Enum tags are compared by identity; the loop stops at the first button whose tag
            // matches the remembered type.
            if (mOco2OrderTypeSeg != null && orderType != null) {
                for (int i = 0; i < mOco2OrderTypeSeg.getChildCount(); i++) {
                    RadioButton rb = (RadioButton)mOco2OrderTypeSeg.getChildAt(i);
                    if (rb.getTag() == orderType) {
                        rb.setChecked(true);
                        break;
                    }
                }
            }
        }


        // OCO2レート指定方法選択UI
        {
            // Index of the checked rate-method button in the previous view, or -1 on first setup
            // or when none was checked.
            int oco2ActiveItemIndex = -1;
            if (mOco2RateSeg != null && mOco2RateSeg.getChildCount() > 0) {
                for (int i = 0; i < mOco2RateSeg.getChildCount(); i ++) {
                    if (((RadioButton)mOco2RateSeg.getChildAt(i)).isChecked()) {
                        oco2ActiveItemIndex = i;
                        break;
                    }
                }
            }

            mOco2RateSeg = (CustomSegmentedGroup) mView.findViewById(R.id.seg_oco2_rate);
            // Marks and enables only the chosen input so the other two become derived fields, then
            // recalculates.
            mOco2RateSeg.setOnCheckedChangeListener((group, checkedId) -> {
                clearFocus();

                mOco2RateInput.setActivated(((RadioButton)mOco2RateSeg.getChildAt(0)).isChecked());
                mOco2ProfitLossInput.setActivated(((RadioButton)mOco2RateSeg.getChildAt(1)).isChecked());
                mOco2RateDiffInput.setActivated(((RadioButton)mOco2RateSeg.getChildAt(2)).isChecked());

                if (((RadioButton)mOco2RateSeg.getChildAt(0)).isChecked()) {
                    mOco2RateInput.setEnabled(true);
                    mOco2ProfitLossInput.setEnabled(false);
                    mOco2RateDiffInput.setEnabled(false);
                } else if (((RadioButton)mOco2RateSeg.getChildAt(1)).isChecked()) {
                    mOco2RateInput.setEnabled(false);
                    mOco2ProfitLossInput.setEnabled(true);
                    mOco2RateDiffInput.setEnabled(false);
                } else if (((RadioButton)mOco2RateSeg.getChildAt(2)).isChecked()) {
                    mOco2RateInput.setEnabled(false);
                    mOco2ProfitLossInput.setEnabled(false);
                    mOco2RateDiffInput.setEnabled(true);
                }

                // Recalculation goes through the base method with no quote passed.
                calcRateInput(null);
            });

            // Restores the rate method that was checked before the rebuild.
            if (oco2ActiveItemIndex >= 0) {
                ((RadioButton)mOco2RateSeg.getChildAt(oco2ActiveItemIndex)).setChecked(true);
            }
        }

        // OCO2レート指定
        {
            // Earlier text is carried over only when rebuilding after a configuration change;
            // otherwise initInputValue supplies the value later.
            String oco2RateInputText = null;
            if (isConfigurationChanged && mOco2RateInput != null) {
                oco2RateInputText = mOco2RateInput.getText().toString();
            }

            mOco2RateInput = (ImeSwitchableEditText) mView.findViewById(R.id.oco2_rate_input);
            mOco2RateInput.setup(new ImeSwitchableEditTextListener() {
                @Override
                public String completeEditText(ImeSwitchableEditText v, String text) {
                    // A committed rate is written back and then drives the calculation of
                    // profit/loss and rate difference.
                    mOco2RateInput.setText(text);
                    calcRateInputOco2();
                    return text;
                }

                @Override
                public String getSourceText(ImeSwitchableEditText v) {
                    // While this input is being edited it is the only source, so the two derived
                    // inputs are disabled.
                    mOco2ProfitLossInput.setEnabled(false);
                    mOco2RateDiffInput.setEnabled(false);

                    return v.getText().toString();
                }

                @Override
                public void setImeType(ImeSwitchableEditText v, InputMode imeType) {
                    // All four second-leg inputs store their keyboard choice in the same
                    // order-price setting, so switching it in one changes the default for the
                    // others.
                    appSettings.setImeOnOrderPrice(imeType);
                }

                @Override
                public void onClick(View v) {
                    int numDec = digit;
                    // The picker works in integer pips at the pair's digit count; a value that is
                    // not positive makes the picker start at 0.
                    int rateValue = OrderUtils.rateToPips(mOco2RateInput.getValue(), numDec);

                    // The picker's upper bound comes from pickerMaxPipsWithDigits, using the
                    // current value and the current ask rate.
                    mContext.getHelper().showPicker(mContext.getResources().getString(R.string.ORDER_ACTIONSHEET_RATE_LABEL), numDec, OrderUtils.pickerMaxPipsWithDigits(numDec, rateValue, mCurrentAskRateValue), rateValue > 0 ? rateValue : 0, new PickerCallback() {
                        @Override
                        public void onCancelListener() {

                        }

                        @Override
                        public void onRespondResultListener(String value) {
                            // A picked value is handled like typed input: written back, then the
                            // derived fields are recomputed.
                            mOco2RateInput.setText(value);
                            calcRateInputOco2();
                        }
                    }, mContext);
                }
            }, appSettings.getImeOnOrderPrice(), digit);

            mOco2RateInput.setMaxLength(7);

            if (oco2RateInputText != null) {
                mOco2RateInput.setText(oco2RateInputText);
            }
        }

        // OCO2損益指定
        {
            String oco2ProfitLossInputText = null;
            if (isConfigurationChanged && mOco2ProfitLossInput != null) {
                oco2ProfitLossInputText = mOco2ProfitLossInput.getText().toString();
            }

            mOco2ProfitLossInput = (ImeSwitchableEditText) mView.findViewById(R.id.oco2_profit_loss_input);
            mOco2ProfitLossInput.setup(new ImeSwitchableEditTextListener() {
                @Override
                public String completeEditText(ImeSwitchableEditText v, String text) {
                    // Committed text is parsed as a plain integer and reformatted by
                    // getProfitLossText; the formatted text is both displayed and returned.
                    String inputText = getProfitLossText(Long.parseLong(text));

                    mOco2ProfitLossInput.setText(inputText);
                    calcRateInputOco2();
                    return inputText;
                }

                @Override
                public String getSourceText(ImeSwitchableEditText v) {
                    mOco2RateInput.setEnabled(false);
                    mOco2RateDiffInput.setEnabled(false);
                    // Editing starts from the number extracted from the formatted text, not from
                    // the displayed string.
                    return Long.toString(getProfitLossValue(mOco2ProfitLossInput));
                }

                @Override
                public void setImeType(ImeSwitchableEditText v, InputMode imeType) {
                    appSettings.setImeOnOrderPrice(imeType);
                }

                @Override
                public void onClick(View v) {
                    // Upper limit for the profit/loss picker.
                    int max = 9999999;

                    mContext.getHelper().showPickerLimitValue(
                            mContext.getString(R.string.ORDER_ACTIONSHEET_PROFIT_LOSS_LABEL),
                            max,
                            true,
                            (int) getProfitLossValue(mOco2ProfitLossInput),
                            new PickerCallback() {
                                @Override
                                public void onCancelListener() {

                                }

                                @Override
                                public void onRespondResultListener(String value) {
                                    // The picker result is parsed as a decimal and turned into its
                                    // unscaled long before it is formatted for display.
                                    mOco2ProfitLossInput.setText(getProfitLossText(DecimalField.parse(value).toUnscaledAtScale()));
                                    calcRateInputOco2();
                                }
                            }, mContext);
                }
            }, appSettings.getImeOnOrderPrice(), true);

            mOco2ProfitLossInput.setMaxLength(10);
            if (oco2ProfitLossInputText != null) {
                mOco2ProfitLossInput.setText(oco2ProfitLossInputText);
            }
        }

        // OCO2差値指定
        {
            String oco2RateDiffInputText = null;
            if (isConfigurationChanged && mOco2RateDiffInput != null) {
                oco2RateDiffInputText = mOco2RateDiffInput.getText().toString();
            }

            mOco2RateDiffInput = (ImeSwitchableEditText) mView.findViewById(R.id.oco2_rate_diff_input);
            mOco2RateDiffInput.setup(new ImeSwitchableEditTextListener() {
                @Override
                public String completeEditText(ImeSwitchableEditText v, String text) {
                    // A committed difference is written back and drives the calculation of rate
                    // and profit/loss.
                    mOco2RateDiffInput.setText(text);
                    calcRateInputOco2();
                    return text;
                }

                @Override
                public String getSourceText(ImeSwitchableEditText v) {
                    // While this input is the source, the rate and profit/loss inputs are
                    // disabled.
                    mOco2RateInput.setEnabled(false);
                    mOco2ProfitLossInput.setEnabled(false);

                    // Negative differences are clamped before editing, so -5 is offered as 0 and a
                    // positive value such as 12 is kept.
                    IntField rateDiff = IntField.parse(v.getText().toString());
                    if ((int) rateDiff.value < 0) {
                        rateDiff = new IntField(0L);
                    }

                    return rateDiff.toString();
                }

                @Override
                public void setImeType(ImeSwitchableEditText v, InputMode imeType) {
                    appSettings.setImeOnOrderPrice(imeType);
                }

                @Override
                public void onClick(View v) {
                    // The picker starts from the current integer value, or from 0 when that value
                    // is not positive.
                    int value = Integer.parseInt(mOco2RateDiffInput.getValue());
                    int max = 9999999;

                    mContext.getHelper().showPickerLimitValue(
                            mContext.getString(R.string.ORDER_ACTIONSHEET_RATE_DIFF_LABEL),
                            max,
                            value > 0 ? value : 0,
                            new PickerCallback() {
                                @Override
                                public void onCancelListener() {

                                }

                                @Override
                                public void onRespondResultListener(String value) {
                                    // A picked difference is written back and the rate and
                                    // profit/loss are recomputed.
                                    mOco2RateDiffInput.setText(value);
                                    calcRateInputOco2();
                                }
                            }, mContext);
                }
            }, appSettings.getImeOnOrderPrice());

            mOco2RateDiffInput.setMaxLength(6);
            if (oco2RateDiffInputText != null) {
                mOco2RateDiffInput.setText(oco2RateDiffInputText);
            }
        }

        // トレール
        {
            // Bound on every setup because setupRateInputArea toggles its visibility.
            mOco2TrailLabel = (TextView) mView.findViewById(R.id.oco2_trail_label);

            String oco2TrailInputText = null;
            if (isConfigurationChanged || mOco2TrailInput != null) {
                oco2TrailInputText = mOco2TrailInput.getText().toString();
            }

            mOco2TrailInput = (ImeSwitchableEditText) mView.findViewById(R.id.oco2_trail_input);
            mOco2TrailInput.setup(new ImeSwitchableEditTextListener() {
                @Override
                public String completeEditText(ImeSwitchableEditText v, String text) {
                    // The trail amount has no derived fields, so committing it only returns the
                    // text and triggers no calculation.
                    return text;
                }

                @Override
                public String getSourceText(ImeSwitchableEditText v) {
                    return v.getText().toString();
                }

                @Override
                public void setImeType(ImeSwitchableEditText v, InputMode imeType) {
                    appSettings.setImeOnOrderPrice(imeType);
                }

                @Override
                public void onClick(View v) {
                    int numDec = digit;
                    // The current trail value is converted to pips at the pair's digit count and
                    // passed to the picker as is.
                    int rateValue = OrderUtils.rateToPips(mOco2TrailInput.getValue(), numDec);

                    // Unlike the rate picker, the trail picker uses a fixed upper bound of 999999.
                    mContext.getHelper().showPicker(mContext.getString(R.string.ORDER_ACTIONSHEET_TRAIL_LABEL), numDec, 999999, rateValue, new PickerCallback() {
                        @Override
                        public void onCancelListener() {

                        }

                        @Override
                        public void onRespondResultListener(String value) {
                            // A picked trail value is only written back; nothing else is
                            // recalculated.
                            mOco2TrailInput.setText(value);
                        }
                    }, mContext);
                }
            }, appSettings.getImeOnOrderPrice(), digit);

            // Same length limit as the second-leg rate input.
            mOco2TrailInput.setMaxLength(7);
            if (oco2TrailInputText != null) {
                mOco2TrailInput.setText(oco2TrailInputText);
            }
        }

        // Initial values are applied only after every input is bound, because initInputValue
        // writes into the second-leg inputs; visibility and enable state are set last, once the
        // values are in place.
        initCommonInputValue();

        initInputValue();
        setupRateInputArea();
    }

    @Override
    protected int getLayoutId() {
        // Layout inflated by the base class for this form.
        return R.layout.close_order_oco_properties_layout;
    }

    @Override
    protected int[] getTextLabelResources() {
        // Label view ids passed to the base for common styling: two for the first leg, one for the
        // expiry, one for the second leg.
        return new int[] {
                R.id.order_type_label_oco1,
                R.id.rate_label_oco1,
                R.id.expire_label,
                R.id.rate_label_oco2
        };
    }

    @Override
    protected int[] getRoundedRectBackgroundResources() {
        // Background view ids for the first-leg rate, the expiry and the second-leg rate areas.
        return new int[] {
                R.id.order_rate_oco1_background,
                R.id.order_expire_background,
                R.id.order_rate_oco2_background
        };
    }

    @Override
    protected List<CustomSegmentedGroup> getSegmentationControlList() {
        // Collects all six segment controls for the base, including the two second-leg selectors
        // created in setupLayout.
        List<CustomSegmentedGroup> segList = new ArrayList<>();
        segList.add(orderTypeSegment);
        segList.add(sellBuySegment);
        segList.add(rateSegment);
        segList.add(mOco2OrderTypeSeg);
        segList.add(orderExpireTypeSegment);
        segList.add(mOco2RateSeg);

        return segList;
    }

    /**
     * 初期値決定
     */
    @Override
    protected void initCloseOrderType2nd(OrderSubTypeB orderType) {
        // 注文種別
        int i;
        // Maps the second-leg subtype to its segment index, matching the order of trailOrderTypes;
        // any other subtype leaves the form unchanged.
        switch(orderType) {
            case CSASI:
                i = 0;
                break;
            case TRAIL:
                i = 1;
                break;
            default:
                i = -1;
                break;
        }
        if (i < 0) return;
        ((RadioButton)mOco2OrderTypeSeg.getChildAt(i)).setChecked(true);



        // When an existing order is being changed, every type segment is disabled so the
        // second-leg type cannot change.
        if(mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_CLOSE) {
            // 注文変更では注文種別は編集不可にする
            for (int j = 0; j < mOco2OrderTypeSeg.getChildCount(); j++) {
                mOco2OrderTypeSeg.setSegmentEnabled(false, j);
            }
        }

        // With no rate method chosen, the rate input is selected by default and the second-leg
        // defaults are loaded.
        if (mOco2RateSeg.getSelectedChild() == null) {
            // 指定レート
            ((RadioButton)mOco2RateSeg.getChildAt(0)).setChecked(true);
            initOco2InputValue();
        }

    }

    @Override
    protected OrderSubTypeB getCloseOrderType2nd() {
        // Returns the tag of the selected button, or null before setup or when nothing is
        // selected.
        if (mOco2OrderTypeSeg != null && mOco2OrderTypeSeg.getSelectedChild() != null) {
            return (OrderSubTypeB)mOco2OrderTypeSeg.getSelectedChild().getTag();
        }
        return null;
    }

    @Override
    protected void initInputValue() {
        super.initInputValue();

        // After a configuration change the restored text is kept and no defaults are written.
        if (isConfigurationChanged) {
            return;
        }

        initOco2InputValue();
    }

    /**
     * OCO2の注文パラメータの初期値を設定する
     */
    private void initOco2InputValue() {
        // Without a side no rate can be computed, so nothing is filled in.
        final BuySellType side = getSide();
        if (side == null) {
            return;
        }

        if (isConfigurationChanged) {
            // 変更時は前回値を保持
            return;
        }

        OrderSettings orderSetting = getCurrencyPairSetting();
        int digit = closeOrderLayout.getCP().decimalEffectiveDigit;

        // A non-null orderBundle means an existing order is being changed: order 2 of the bundle
        // supplies the rate, taking the order price first and the trigger price only when there is
        // no order price.
        if (orderBundle != null) { // 注文変更
            /* ************************************
                OCO2指定レート初期値
                注文変更のとき、変更元注文の指定レートを設定する。
            ************************************ */
            if (orderBundle.getOrder(2).getOrderPrice() != null ) {
                mOco2RateInput.setText(orderBundle.getOrder(2).getOrderPrice().toString());
            } else if (orderBundle.getOrder(2).getTriggerPrice() != null) { // 逆指値の場合
                mOco2RateInput.setText(orderBundle.getOrder(2).getTriggerPrice().toString());
            }
        } else { // 新規注文
            /* ************************************
                OCO2指定レート初期値
                指定レート入力が有効な場合は算出したレートを初期表示する。
            ************************************ */
            if (mOco2RateInput.isEnabled()) {
                // For a new order, a default rate is computed from the pair's default pips
                // setting, but only when the rate input is the enabled source.
                DecimalField rate = calcRateValue(getCloseOrderType2nd(), orderSetting.orderPricePips);
                if (rate != null) {
                    mOco2RateInput.setText(rate.toString());
                }
            }
        }

        // The scale is set after the text, using the pair's digit count.
        mOco2RateInput.setScale(digit);

        // Runs the base refresh with no quote, and this class's override then recomputes the
        // derived second-leg fields.
        refreshRate(null);


        if (orderBundle != null) { // 注文変更
            /* ************************************
                トレール初期値
                注文変更の場合、変更元注文のトレールを設定する。
            ************************************ */
            if (orderBundle.getOrder(2).getAdjPrice() != null) {
                // For a changed order the trail comes from the original second leg's adjustment
                // price, when it has one.
                mOco2TrailInput.setText(orderBundle.getOrder(2).getAdjPrice().toString());
            }
        } else { // 新規
            // For a new order the default trail is written only into an empty input, so a value
            // the user already entered is kept.
            if (mOco2TrailInput.getText().toString().equals("")) {
                // The default trail is the stored adjustment price set to the pair's decimal
                // places.
                mOco2TrailInput.setText((new DecimalField(orderSetting.adjPrice, digit)).toString());
            }
        }
        mOco2TrailInput.setScale(digit);
    }

    private void calcRateInputOco2() {
        CurrencyPair cp = closeOrderLayout.getCP();
        // Fetches the latest quote for the pair from the shared rate cache.
        Quote quote = mContext.raptor.rateCache.getQuote(cp);
        // OCO2が逆指値の場合のみ算出する
        if (getCloseOrderType2nd() != OrderSubTypeB.CSASI) {
            return;
        }
        // The enabled input is the source and the other two are derived from it and the quote; if
        // none is enabled, nothing changes.
        if (mOco2RateInput.isEnabled()) {
            calcProfitLossAndRateDiff(quote, getCloseOrderType2nd(), mOco2RateInput, mOco2ProfitLossInput, mOco2RateDiffInput);
		} else if (mOco2ProfitLossInput.isEnabled()) {
            calcRateAndRateDiff(quote, getCloseOrderType2nd(), mOco2RateInput, mOco2ProfitLossInput, mOco2RateDiffInput);
		} else if (mOco2RateDiffInput.isEnabled()) {
            calcRateAndProfitLoss(quote, getCloseOrderType2nd(), mOco2RateInput, mOco2ProfitLossInput, mOco2RateDiffInput);
		}
    }

    @Override
    protected void refreshRate(Quote quote) {
        // Each quote refresh in the base is followed by a recalculation of the second leg, so its
        // derived values follow the market.
        super.refreshRate(quote);

        calcRateInputOco2();
    }

    @Override
    protected void setupRateInputArea() {
        super.setupRateInputArea();

        // A trailing second leg hides the rate selector and its three inputs and shows the trail
        // label and input; any other type does the reverse.
        boolean isTrail = (getCloseOrderType2nd() == OrderSubTypeB.TRAIL);
        boolean isRadio1OCO2 = ((RadioButton)mOco2RateSeg.getChildAt(0)).isChecked();
        boolean isRadio2OCO2 = ((RadioButton)mOco2RateSeg.getChildAt(1)).isChecked();
        boolean isRadio3OCO2 = ((RadioButton)mOco2RateSeg.getChildAt(2)).isChecked();

        // The activated state mirrors the checked rate method, so the chosen input is marked.
        mOco2RateInput.setActivated(isRadio1OCO2);
        mOco2ProfitLossInput.setActivated(isRadio2OCO2);
        mOco2RateDiffInput.setActivated(isRadio3OCO2);

        mOco2RateSeg.setVisibility(isTrail ? View.GONE : View.VISIBLE);
        mOco2RateInput.setVisibility(isTrail ? View.GONE : View.VISIBLE);
        mOco2ProfitLossInput.setVisibility(isTrail ? View.GONE : View.VISIBLE);
        mOco2RateDiffInput.setVisibility(isTrail ? View.GONE : View.VISIBLE);

        mOco2TrailLabel.setVisibility(isTrail ? View.VISIBLE : View.GONE);
        mOco2TrailInput.setVisibility(isTrail ? View.VISIBLE : View.GONE);

        // Enable state follows the checked method even when the inputs are hidden; with no method
        // checked, all three are disabled.
        mOco2RateInput.setEnabled(isRadio1OCO2);
        mOco2ProfitLossInput.setEnabled(isRadio2OCO2);
        mOco2RateDiffInput.setEnabled(isRadio3OCO2);
    }


    /**
     * 注文実行確認画面を表示する. (OCO注文)
     */
    @Override
    protected void executeOrder() {
        CurrencyPair cp = closeOrderLayout.getCP();
        OrderSubTypeB closeOrderType = getCloseOrderType2nd();
        // Stays null when no second-leg type is selected; in that case neither the second-leg rate
        // nor the trail is parsed or validated.
        OrderType subordinateCloseOrderType = null;
        if (closeOrderType != null) {
            subordinateCloseOrderType = getCloseOrderType2nd().orderType;
        }
        IntField qty = closeOrderLayout.getQty();
        BuySellType side = getSide();

        DecimalField oco1Rate;
        DecimalField oco2Rate = null;
        DecimalField adjPrice = null;

        // Checks run in order, and the first failure shows its message in an error dialog and
        // stops before any request is built.
        try {
            Validation.validateCP(cp);
            Validation.validateLotForClose(cp, closeOrderLayout.position, qty);

            // The first-leg limit rate is always required.
            oco1Rate = DecimalField.parse(rateInput.getText().toString());
            Validation.validatePrice(oco1Rate, "\u6307\u5b9a\u30ec\u30fc\u30c8\uff08OCO1\uff09\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");
            // Only the input that matches the second-leg type is parsed and validated: the rate
            // for a stop order, the trail for a trailing order; the other stays null.
            if (subordinateCloseOrderType == OrderType.CSASI) {
                oco2Rate = DecimalField.parse(mOco2RateInput.getText().toString());
                Validation.validatePrice(oco2Rate, "\u6307\u5b9a\u30ec\u30fc\u30c8\uff08OCO2\uff09\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");
            } else if (subordinateCloseOrderType == OrderType.TRAIL) {
                adjPrice = DecimalField.parse(mOco2TrailInput.getText().toString());
                Validation.validatePrice(adjPrice, "\u30c8\u30ec\u30fc\u30eb\uff08OCO2\uff09\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");
            }
        } catch (Validation.ValidateException ex) {
            mContext.getHelper().showErrorDialog(null, ex.getMessage(), mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
            return;
        }

        // The expiry date is sent for GTDD and GTD, and the time only for GTD; any other validity
        // sends both as null.
        DateField expireDate = orderExpireType == Validity.GTDD || orderExpireType == Validity.GTD ? orderExpireDate : null;
        TimeField expireTime = orderExpireType == Validity.GTD ? orderExpireTime : null;

        // サーバーリクエスト
        OrderService.OrderRequest request;
        // Bulk settlement sends the position list; a change of an existing order sends the second
        // order id; any other category exits one position by its id.
        if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_BULK_SETTLEMENT_ORDER) {
            PositionExitRequest r = new PositionExitRequest();
            request = r;
            r.setOcoExit(closeOrderLayout.position.getBulkSettlementParamList(), orderExpireType, expireDate, expireTime, oco1Rate, subordinateCloseOrderType, oco2Rate, adjPrice);
        } else if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_CLOSE) {
            CorrectOrderRequest r = new CorrectOrderRequest();
            request = r;
            // The change request passes no second-leg type, only the rates, trail, quantity and
            // expiry.
            r.setCorrectOcoOrder(orderBundle.getOrderId2(), (int)qty.value, orderExpireType, expireDate, expireTime, oco1Rate, oco2Rate, adjPrice);

        } else {
            ExitOrderRequest r = new ExitOrderRequest();
            request = r;
            r.setOcoExit(closeOrderLayout.position.getPositionId(), (int)qty.value, orderExpireType, expireDate, expireTime, oco1Rate, subordinateCloseOrderType, oco2Rate, adjPrice);
        }
        // Final copy so the confirmation callback can send the same request.
        final OrderService.OrderRequest finalRequest = request;

        // Confirmation rows list the first leg first, then the expiry, then the second leg.
        List<OrderConfirmDataInfo> infos = new ArrayList<>();
        infos.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT),
                cp.symbolText,
                mContext.getString(R.string.DETAILVIEW_ORDER_METHOD),
                OrderSubType.OCOA.label,
                0,
                true,
                false,
                false));
        // Bulk settlement shows the number of positions being closed; other categories show the
        // straddle label with no value.
        if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_BULK_SETTLEMENT_ORDER) {
            // 一括決済注文
            infos.add(new OrderConfirmDataInfo(
                    "決済ポジション数",
                    closeOrderLayout.position.getPositionCount().toGroupedString(),
                    mContext.getString(R.string.DETAILVIEW_ORDER_QTY),
                    qty.toGroupedString(),
                    0,
                    true,
                    false,
                    false));
        } else {
            // 通常注文
            infos.add(new OrderConfirmDataInfo(
                    mContext.getString(R.string.DETAILVIEW_STRADDLE),
                    null,
                    mContext.getString(R.string.DETAILVIEW_ORDER_QTY),
                    qty.toGroupedString(),
                    0,
                    true,
                    false,
                    false));
        }
        // The first-leg order type label is always built from OCOA with a limit order and the
        // chosen side.
        infos.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL),
                side.label,
                mContext.getString(R.string.DETAILVIEW_ORDER_TYPE),
                OrderType.labelFor(OrderSubType.OCOA, OrderType.SASI, side),
                0,
                true,
                false,
                false));
        infos.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_ORDER_PRICE),
                oco1Rate.toString(),
                null,
                null,
                0,
                true,
                false,
                false));
        infos.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_ORDER_EXPIRE),
                OrderForm.getOrderExpireDateTimeText(orderExpireType, orderExpireDate, orderExpireTime),
                null,
                null,
                0,
                false,
                false,
                false));
        // The second-leg order method uses the OCOB label with any "IF-" text removed.
        infos.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT),
                cp.symbolText,
                mContext.getString(R.string.DETAILVIEW_ORDER_METHOD),
                OrderSubType.OCOB.label.replace("IF-", ""),
                0,
                true,
                false,
                false));
        infos.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL),
                side.label,
                mContext.getString(R.string.DETAILVIEW_ORDER_TYPE),
                OrderType.labelFor(OrderSubType.OCOB, subordinateCloseOrderType, side),
                0,
                true,
                false,
                false));

        // Defaults for the last row: a stop second leg replaces "-" with its rate, and a trailing
        // second leg keeps "-" as the rate and adds the trail label and value.
        String oco2RateValue = "-";
        String adjPriceLabel = "";
        String adjPriceValue = "";
        if (subordinateCloseOrderType == OrderType.CSASI) {
            // 逆指値
            oco2RateValue = oco2Rate.toString();
        } else if (subordinateCloseOrderType == OrderType.TRAIL) {
            // トレール
            adjPriceLabel = mContext.getString(R.string.DETAILVIEW_ADJ_PRICE);
            adjPriceValue = adjPrice.toString();
        }
        infos.add(new OrderConfirmDataInfo(
                mContext.getString(R.string.DETAILVIEW_ORDER_PRICE),
                oco2RateValue,
                adjPriceLabel,
                adjPriceValue,
                0,
                true,
                false,
                false));

        OrderConfirmLayout view = new OrderConfirmLayout(mContext, infos);
        view.setupLayoutWithOrderCategories(mOrderCategories);
        // Confirming hides any progress dialog still shown, opens a new one and sends the prebuilt
        // request.
        view.setOrderListener((type, tag) -> {
            hideProgress();

            progressDialog = mContext.showProgress();
            mContext.raptor.orderService.closeOrder("OCO決済注文", finalRequest)
                    .thenApply(resultParam -> {
                        OrderMessage result = (OrderMessage) resultParam;
                        showOrderResultDialogWithOrderHistory(result);
                        hideProgress();
                        return null;
                    })
                    .consumer = error -> {
                        OrderMessage result = (OrderMessage) error;
                        showOrderResultDialog(result);
                        hideProgress();
                    };
        });
        // Opens the confirmation screen; nothing is sent until the user confirms there.
        openNextScreen(view);
    }
}
