/*
 * Builds the IF-OCO order form: one IF entry order followed by two legs on the opposite side. OCO1
 * always uses SASI, and OCO2 is either CSASI or TRAIL. setupLayout binds the views and wires each
 * OCO rate field to its pip field, so that editing or picking one recomputes the other and the
 * profit/loss estimate. The rate-input mode and both pip spreads are held on openOrderLayout and
 * shared by all of these handlers. initInputValue fills values from an existing order bundle or
 * from per-pair settings, setupRateInputArea decides which fields show and accept input, and
 * refreshRate keeps the derived values following new quotes. executeOrder validates the form,
 * fills either a new composite request or a correction request, and opens a confirmation screen
 * that sends it.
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
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.InputMode;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.OrderSubType;
import jp.ralvovik.model.Dates.OrderSubTypeB;
import jp.ralvovik.model.Dates.OrderType;
import jp.ralvovik.model.Dates.ReferenceFlag;
import jp.ralvovik.model.Dates.TimeField;
import jp.ralvovik.model.Dates.Validity;
import jp.ralvovik.model.JsonBuilders.JsonObjectBuilder;
import jp.ralvovik.model.OrderService.CompositeOrderRequest;
import jp.ralvovik.model.OrderService.CorrectOrderRequestWithRate;
import jp.ralvovik.model.OrderService.OrderMessage;
import jp.ralvovik.model.OrderService.OrderRequest;
import jp.ralvovik.model.OrderCache.OrderGroup;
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
import jp.ralvovik.v2.ui.order.common.OrderUtils.ORDER_CATEGORIES;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmDataInfo;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmLayout;

public class OpenOrderIFOPropertiesLayout extends OpenOrderPropertiesBaseLayout  {
	private static final String TAG = OpenOrderIFOPropertiesLayout.class.getSimpleName();

	/**
	 * CSASI and TRAIL, in the order they are put on the OCO2 type buttons; initOrderType2nd relies
	 * on this order when it maps a type back to button index 0 or 1.
	 */
	private OrderSubTypeB[] closeOrderTypes;

	/**
	 * OCO1 widgets: the type segment carries a single SASI button, and the rate and pip inputs are
	 * two views of one value, each derivable from the other through the IF rate.
	 */
	private CustomSegmentedGroup mOrderTypeSegOco1;
	private TextView mRateLabelOco1;
	private ImeSwitchableEditText mRateInputOco1;
	private TextView mPipLabelOco1;
	private ImeSwitchableEditText mPipInputOco1;
	private TextView profitLossLabelOco1;
	private TextView profitLossOco1;
	private CustomSegmentedGroup rateOco1Segment;

	/**
	 * OCO2 widgets mirror OCO1 and add a trail input, which replaces the rate and pip inputs when
	 * TRAIL is the OCO2 type.
	 */
	private CustomSegmentedGroup mOrderTypeSegOco2;
	private TextView mRateLabelOco2;
	private ImeSwitchableEditText mRateInputOco2;
	private TextView mPipLabelOco2;
	private ImeSwitchableEditText mPipInputOco2;
	private TextView mTrailLabelOco2;
	private ImeSwitchableEditText mTrailInputOco2;
	private TextView profitLossLabelOco2;
	private TextView profitLossOco2;
	private CustomSegmentedGroup rateOco2Segment;

	public OpenOrderIFOPropertiesLayout(MainActivity context, OrderGroup nw, ORDER_CATEGORIES mode) {
		super(context, nw, mode);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.open_order_ifo_properties_layout;
	}

	@Override
	protected void setupLayout() {
		// IF entry types offered by this form; each of NARI, SASI, CSASI and TRAIL gets its own
		// branch in executeOrder.
		this.openOrderTypes = new OrderSubTypeB[] {OrderSubTypeB.NARI, OrderSubTypeB.SASI, OrderSubTypeB.CSASI, OrderSubTypeB.TRAIL};

		// The inherited IF-section fields are bound to this layout's own view ids before
		// super.setupLayout() runs, so that call works on these views.
		this.orderTypeSegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_order_types_if);
		this.sellBuySegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_sell_buy);
		this.rateSegment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_rate_if);
		this.rateInput = (ImeSwitchableEditText) mView.findViewById(R.id.rate_input_if);
		this.rateDiffInput = (ImeSwitchableEditText) mView.findViewById(R.id.rate_diff_input_if);
		this.trailLabel = (TextView) mView.findViewById(R.id.trail_label_if);
		this.trailInput = (ImeSwitchableEditText) mView.findViewById(R.id.trail_input_if);
		this.orderExpireTypeSegment = (CustomSegmentedGroup) mView.findViewById(R.id.expire_type_segment);
		this.orderExpireInput = (DateView) mView.findViewById(R.id.expire_input);
		this.orderExpireTimeInput = (DateTimeView) mView.findViewById(R.id.expire_time_input);
		super.setupLayout();

		// Every input listener below writes the chosen IME mode back to these settings, so all
		// price fields share one IME preference.
		final AppSettings settings = mContext.getFXManager().getAppSettings();
		// Changing the IF type redoes visibility and enablement; default values are reapplied only
		// on a fresh setup, so text entered before a configuration change is kept.
		this.orderTypeSegment.setOnCheckedChangeListener((group, id) -> {
			clearFocus();

			setupRateInputArea();
			if (! isConfigurationChanged) {
				initInputValue();
			}
		});

		this.mOrderTypeSegOco1 = (CustomSegmentedGroup) mView.findViewById(R.id.seg_order_types_oco1);
		// OCO1 is fixed to SASI: its first button is relabeled and tagged with that type, and its
		// change listener does nothing.
		RadioButton radioButton = (RadioButton)mOrderTypeSegOco1.getChildAt(0);
		radioButton.setText(OrderSubTypeB.SASI.shortLabel);
		radioButton.setTag(OrderSubTypeB.SASI);
		this.mOrderTypeSegOco1.setOnCheckedChangeListener((group, id) -> {
		});

		this.rateOco1Segment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_rate_oco1);
		// The two OCO rate segments are kept in step. Index 0 activates the rate inputs and
		// deactivates the pip inputs, index 1 does the reverse, and the choice is stored as
		// rateInputType2nd. In pip mode, any pip text that parses is pushed back into the shared
		// pip spreads, so the next derived rate uses what is on screen.
		this.rateOco1Segment.setOnCheckedChangeListener((group, id) -> {
			clearFocus();
			if (( (RadioButton)rateOco1Segment.getChildAt(0)).isChecked()) {
				rateOco2Segment.setSelectedIndex(0, false);
				openOrderLayout.setRateInputType2nd(0);
				mRateInputOco1.setActivated(true);
				mPipInputOco1.setActivated(false);
				mRateInputOco2.setActivated(true);
				mPipInputOco2.setActivated(false);
			} else if (( (RadioButton)rateOco1Segment.getChildAt(1)).isChecked()) {
				rateOco2Segment.setSelectedIndex(1, false);
				openOrderLayout.setRateInputType2nd(1);
				mRateInputOco1.setActivated(false);
				mPipInputOco1.setActivated(true);
				mRateInputOco2.setActivated(false);
				mPipInputOco2.setActivated(true);
				DecimalField p = DecimalField.parse(mPipInputOco1.getText().toString()); ;
				if (p != null) {
					openOrderLayout.setPipSpread2nd(p);
				}
				p = DecimalField.parse(mPipInputOco2.getText().toString()); ;
				if (p != null) {
					openOrderLayout.setPipSpread3rd(p);
				}
			}
			// Enabled state follows activation only once a side is chosen; without a side,
			// setupRateInputArea keeps these inputs disabled.
			if (getSide() == null) return;
			mRateInputOco1.setEnabled(mRateInputOco1.isActivated());
			mPipInputOco1.setEnabled(mPipInputOco1.isActivated());
			mRateInputOco2.setEnabled(mRateInputOco2.isActivated());
			mPipInputOco2.setEnabled(mPipInputOco2.isActivated());
		});

		this.mRateLabelOco1 = (TextView) mView.findViewById(R.id.rate_label_oco1);

		// On a configuration change the old widget's text is saved before the field is rebound to
		// the new view and written back after setup, so user input survives re-inflation; the same
		// pattern repeats for each OCO input below.
		String rateInputOco1Text = null;
		if (isConfigurationChanged && mRateInputOco1 != null) rateInputOco1Text = mRateInputOco1.getText().toString();

		this.mRateInputOco1 = (ImeSwitchableEditText) mView.findViewById(R.id.rate_input_oco1);
		this.mRateInputOco1.setup(new ImeSwitchableEditTextListener() {
			@Override
			public String completeEditText(ImeSwitchableEditText editText, String text) {
		    	DecimalField p = calcOco1PipSpread();
		    	mPipInputOco1.setText(p == null ? "" : p.toString());
		    	openOrderLayout.setPipSpread2nd(p);
		        // Profit/loss treats the IF rate as the entry and the OCO1 rate as the exit.
		        DecimalField p2 = calcProfitLoss(getIfRate(), DecimalField.parse(text));
		        profitLossOco1.setText(p2 == null ? "" : p2.toGroupedString());
				return text;
			}

			@Override
			public String getSourceText(ImeSwitchableEditText editText) {
				return editText.getText().toString();
			}

			@Override
			public void onClick(View v) {
		    	// The picker counts whole steps of the pair's last effective digit. The current
		    	// rate is turned into a step count, a non-positive count starts the picker at 0,
		    	// and the upper bound is derived from that count and the current ask.
		    	int digit = openOrderLayout.getCP().decimalEffectiveDigit;
		    	int value = OrderUtils.rateToPips(mRateInputOco1.getValue(), digit);

		    	mContext.getHelper().showPicker(mContext.getResources().getString(R.string.ORDER_ACTIONSHEET_RATE_LABEL), digit, OrderUtils.pickerMaxPipsWithDigits(digit, value, mCurrentAskRateValue), value <=0 ? 0 : value, new PickerCallback() {
					@Override
					public void onRespondResultListener(String result) {
						// A picked rate runs the same recomputation as a typed rate.
						mRateInputOco1.setText(result);
				    	DecimalField p = calcOco1PipSpread();
				    	mPipInputOco1.setText(p == null ? "" : p.toString());
				    	openOrderLayout.setPipSpread2nd(p);
				    	DecimalField p2 = calcProfitLoss(getIfRate(), DecimalField.parse(result));
				    	profitLossOco1.setText(p2 == null ? "" : p2.toGroupedString());
					}

					@Override
					public void onCancelListener() {
					}
				}, mContext);
			}

			@Override
			public void setImeType(ImeSwitchableEditText editText,  InputMode imeType) {
				settings.setImeOnOrderPrice(imeType);
			}
		}, settings.getImeOnOrderPrice(), openOrderLayout.getCP().decimalEffectiveDigit);
		if (rateInputOco1Text != null) mRateInputOco1.setText(rateInputOco1Text);
		
		this.mPipLabelOco1 = (TextView) mView.findViewById(R.id.pip_label_oco1);
		String pipInputOco1Text = null;
		if (isConfigurationChanged && mPipInputOco1 != null) pipInputOco1Text = mPipInputOco1.getText().toString();

		this.mPipInputOco1 = (ImeSwitchableEditText) mView.findViewById(R.id.pip_input_oco1);
		this.mPipInputOco1.setup(new ImeSwitchableEditTextListener() {
			@Override
			public String completeEditText(ImeSwitchableEditText editText, String text) {
		    	openOrderLayout.setPipSpread2nd(DecimalField.parse(text));
		    	DecimalField p = calcOco1RateValue();
		    	mRateInputOco1.setText(p == null ? "" : p.toString());
		        DecimalField p2 = calcProfitLoss(getIfRate(), DecimalField.parse(mRateInputOco1.getText().toString()));
		        profitLossOco1.setText(p2 == null ? "" : p2.toGroupedString());
				return text;
			}

			@Override
			public String getSourceText(ImeSwitchableEditText editText) {
				return editText.getText().toString();
			}

			@Override
			public void onClick(View v) {
				// An empty pip field, for example after changeCP clears it, opens the picker at 0.
				String pipText = mPipInputOco1.getText().toString();
				// The range 0 to 99999 matches the five-character limit set on this field below.
				mContext.getHelper().showPicker(mContext.getString(R.string.ORDER_ACTIONSHEET_PIP_LABEL), 0, 99999, pipText.isEmpty() ? 0 : Integer.parseInt(pipText), new PickerCallback() {
					@Override
					public void onRespondResultListener(String result) {
						mPipInputOco1.setText(result);
				    	openOrderLayout.setPipSpread2nd(DecimalField.parse(result));
				    	DecimalField p = calcOco1RateValue();
				    	mRateInputOco1.setText(p == null ? "" : p.toString());
				    	// The rate text has just been rewritten from the new spread, so
				    	// profit/loss reads the updated OCO1 rate.
				    	DecimalField p2 = calcProfitLoss(getIfRate(), DecimalField.parse(mRateInputOco1.getText().toString()));
				    	profitLossOco1.setText(p2 == null ? "" : p2.toGroupedString());
					}

					@Override
					public void onCancelListener() {
					}
				}, mContext);
			}

			@Override
			public void setImeType(ImeSwitchableEditText editText,  InputMode imeType) {
				settings.setImeOnOrderPrice(imeType);
			}
		}, settings.getImeOnOrderPrice());
		this.mPipInputOco1.setMaxLength(5);
		if (pipInputOco1Text != null) mPipInputOco1.setText(pipInputOco1Text);


		this.profitLossLabelOco1 = (TextView) mView.findViewById(R.id.profit_loss_label_oco1);
		this.profitLossOco1 = (TextView) mView.findViewById(R.id.profit_loss_oco1);

		// Each OCO2 button gets the label and tag of its type, so getOrderType2nd can read the
		// type straight from the selected button's tag.
		this.closeOrderTypes = new OrderSubTypeB[] {OrderSubTypeB.CSASI, OrderSubTypeB.TRAIL};
		this.mOrderTypeSegOco2 = (CustomSegmentedGroup) mView.findViewById(R.id.seg_order_types_oco2);
		for (int i = 0; i < closeOrderTypes.length; i++) {
			radioButton = (RadioButton)mOrderTypeSegOco2.getChildAt(i);
			radioButton.setText(closeOrderTypes[i].shortLabel);
			radioButton.setTag(closeOrderTypes[i]);
		}
		// Switching the OCO2 type redoes the layout and, outside a configuration change, reloads
		// only the OCO2 values.
		this.mOrderTypeSegOco2.setOnCheckedChangeListener((group, id) -> {
			setupRateInputArea();
			if (! isConfigurationChanged) {
				initOco2InputValue();
			}
		});

		this.rateOco2Segment = (CustomSegmentedGroup) mView.findViewById(R.id.seg_rate_oco2);
		// Mirror of the OCO1 rate segment listener; whichever segment changes, both segments and
		// all four OCO inputs are updated.
		this.rateOco2Segment.setOnCheckedChangeListener((group, id) -> {
			clearFocus();
			if (( (RadioButton)rateOco2Segment.getChildAt(0)).isChecked()) {
				rateOco1Segment.setSelectedIndex(0, false);
				openOrderLayout.setRateInputType2nd(0);
				mRateInputOco1.setActivated(true);
				mPipInputOco1.setActivated(false);
				mRateInputOco2.setActivated(true);
				mPipInputOco2.setActivated(false);
			} else if (( (RadioButton)rateOco2Segment.getChildAt(1)).isChecked()) {
				rateOco1Segment.setSelectedIndex(1, false);
				openOrderLayout.setRateInputType2nd(1);
				mRateInputOco1.setActivated(false);
				mPipInputOco1.setActivated(true);
				mRateInputOco2.setActivated(false);
				mPipInputOco2.setActivated(true);
				DecimalField p = DecimalField.parse(mPipInputOco1.getText().toString()); ;
				if (p != null) {
					openOrderLayout.setPipSpread2nd(p);
				}
				p = DecimalField.parse(mPipInputOco2.getText().toString()); ;
				if (p != null) {
					openOrderLayout.setPipSpread3rd(p);
				}
			}
			if (getSide() == null) return;
			mRateInputOco1.setEnabled(mRateInputOco1.isActivated());
			mPipInputOco1.setEnabled(mPipInputOco1.isActivated());
			mRateInputOco2.setEnabled(mRateInputOco2.isActivated());
			mPipInputOco2.setEnabled(mPipInputOco2.isActivated());
		});

		this.mRateLabelOco2 = (TextView) mView.findViewById(R.id.rate_label_oco2);
		String rateInputOco2Text = null;
		if (isConfigurationChanged && mRateInputOco2 != null) rateInputOco2Text = mRateInputOco2.getText().toString();

		this.mRateInputOco2 = (ImeSwitchableEditText) mView.findViewById(R.id.rate_input_oco2);
		this.mRateInputOco2.setup(new ImeSwitchableEditTextListener() {
			@Override
			public String completeEditText(ImeSwitchableEditText editText, String text) {
		    	// Same derivation as for OCO1, but the gap is stored as the third pip spread and
		    	// the OCO2 profit/loss is updated.
		    	DecimalField p = calcOco2PipSpread();
		    	mPipInputOco2.setText(p == null ? "" : p.toString());
		    	openOrderLayout.setPipSpread3rd(p);
		        DecimalField p2 = calcProfitLoss(getIfRate(), DecimalField.parse(text));
		        profitLossOco2.setText(p2 == null ? "" : p2.toGroupedString());
				return text;
			}

			@Override
			public String getSourceText(ImeSwitchableEditText editText) {
				return editText.getText().toString();
			}

			@Override
			public void onClick(View v) {
		    	int digit = openOrderLayout.getCP().decimalEffectiveDigit;
		    	int value = OrderUtils.rateToPips(mRateInputOco2.getValue(), digit);
		    	mContext.getHelper().showPicker(mContext.getResources().getString(R.string.ORDER_ACTIONSHEET_RATE_LABEL), digit, OrderUtils.pickerMaxPipsWithDigits(digit, value, mCurrentAskRateValue), value <= 0 ? 0 : value , new PickerCallback() {
					@Override
					public void onRespondResultListener(String result) {
						mRateInputOco2.setText(result);
				    	DecimalField p = calcOco2PipSpread();
				    	mPipInputOco2.setText(p == null ? "" : p.toString());
				    	openOrderLayout.setPipSpread3rd(p);
				    	DecimalField p2 = calcProfitLoss(getIfRate(), DecimalField.parse(result));
				    	profitLossOco2.setText(p2 == null ? "" : p2.toGroupedString());
					}

					@Override
					public void onCancelListener() {
					}
				}, mContext);
			}

			@Override
			public void setImeType(ImeSwitchableEditText editText,  InputMode imeType) {
				settings.setImeOnOrderPrice(imeType);
			}
		}, settings.getImeOnOrderPrice(), openOrderLayout.getCP().decimalEffectiveDigit);
		if (mRateInputOco2 != null) mRateInputOco2.setText(rateInputOco2Text);

		this.mTrailLabelOco2 = (TextView) mView.findViewById(R.id.trail_label_oco2);
		String trailInputOco2Text = null;
		if (isConfigurationChanged && mTrailInputOco2 != null) trailInputOco2Text = mTrailInputOco2.getText().toString();

		this.mTrailInputOco2 = (ImeSwitchableEditText) mView.findViewById(R.id.trail_input_oco2);
		this.mTrailInputOco2.setup(new ImeSwitchableEditTextListener() {
			@Override
			public String completeEditText(ImeSwitchableEditText editText, String text) {
				return text;
			}

			@Override
			public String getSourceText(ImeSwitchableEditText editText) {
				return editText.getText().toString();
			}

			@Override
			public void onClick(View v) {
		    	int digit = openOrderLayout.getCP().decimalEffectiveDigit;
				// The trail picker starts from the current text converted to steps at the pair's
				// effective digit and allows up to 999999 steps.
				mContext.getHelper().showPicker(mContext.getString(R.string.ORDER_ACTIONSHEET_TRAIL_LABEL), digit, 999999, OrderUtils.rateToPips(mTrailInputOco2.getText().toString(), digit), new PickerCallback() {
					@Override
					public void onRespondResultListener(String result) {
						mTrailInputOco2.setText(result);
					}

					@Override
					public void onCancelListener() {
					}
				}, mContext);
			}

			@Override
			public void setImeType(ImeSwitchableEditText editText,  InputMode imeType) {
				settings.setImeOnOrderPrice(imeType);
			}
		}, settings.getImeOnOrderPrice(), openOrderLayout.getCP().decimalEffectiveDigit);
		if (trailInputOco2Text != null) mTrailInputOco2.setText(trailInputOco2Text);

		mPipLabelOco2 = (TextView) mView.findViewById(R.id.pip_label_oco2);
		String pipInputOco2Text = null;
		if (isConfigurationChanged && mPipInputOco2 != null) pipInputOco2Text = mPipInputOco2.getText().toString();

		mPipInputOco2 = (ImeSwitchableEditText) mView.findViewById(R.id.pip_input_oco2);
		mPipInputOco2.setup(new ImeSwitchableEditTextListener() {
			@Override
			public String completeEditText(ImeSwitchableEditText editText, String text) {
		    	// The OCO2 pip gap is stored before the rate is derived, because calcOco2RateValue
		    	// reads the third pip spread.
		    	openOrderLayout.setPipSpread3rd(DecimalField.parse(text));
		    	DecimalField p = calcOco2RateValue();
		    	mRateInputOco2.setText(p == null ? "" : p.toString());
		        DecimalField p2 = calcProfitLoss(getIfRate(), DecimalField.parse(mRateInputOco2.getText().toString()));
		        profitLossOco2.setText(p2 == null ? "" : p2.toGroupedString());
				return text;
			}

			@Override
			public String getSourceText(ImeSwitchableEditText editText) {
				return editText.getText().toString();
			}

			@Override
			public void onClick(View v) {
				// The same applies here. An empty OCO2 pip field opens the picker at 0.
				String pipText = mPipInputOco2.getText().toString();
				mContext.getHelper().showPicker(mContext.getString(R.string.ORDER_ACTIONSHEET_PIP_LABEL), 0, 99999, pipText.isEmpty() ? 0 : Integer.parseInt(pipText), new PickerCallback() {
					@Override
					public void onRespondResultListener(String result) {
						mPipInputOco2.setText(result);
				    	openOrderLayout.setPipSpread3rd(DecimalField.parse(result));
				    	DecimalField p = calcOco2RateValue();
				    	mRateInputOco2.setText(p == null ? "" : p.toString());
				        DecimalField p2 = calcProfitLoss(getIfRate(), DecimalField.parse(mRateInputOco2.getText().toString()));
				        profitLossOco2.setText(p2 == null ? "" : p2.toGroupedString());
					}

					@Override
					public void onCancelListener() {
					}
				}, mContext);
			}

			@Override
			public void setImeType(ImeSwitchableEditText editText,  InputMode imeType) {
				settings.setImeOnOrderPrice(imeType);
			}
		}, settings.getImeOnOrderPrice());
		this.mPipInputOco2.setMaxLength(5);
		if (pipInputOco2Text != null) mPipInputOco2.setText(pipInputOco2Text);

		this.profitLossLabelOco2 = (TextView) mView.findViewById(R.id.profit_loss_label_oco2);
		this.profitLossOco2 = (TextView) mView.findViewById(R.id.profit_loss_oco2);

		// Values are filled before setupRateInputArea decides which fields show and accept input.
		initCommonInputValue();
		initInputValue();
		setupRateInputArea();
	}

	@Override
	protected void setupLayoutWithOrderCategories(ORDER_CATEGORIES mode) {
		super.setupLayoutWithOrderCategories(mode);
		// When an existing open order is being changed, only the currently checked type button of
		// each OCO group is disabled; the other buttons keep their state.
		if (mOrderCategories == ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
			// disable order type
			for (int i = 0; i < mOrderTypeSegOco1.getChildCount(); i++) {
				if ( ((RadioButton)mOrderTypeSegOco1.getChildAt(i)).isChecked()) {
					mOrderTypeSegOco1.setSegmentEnabled(false, i);
					break;
				}
			}
			for (int i = 0; i < mOrderTypeSegOco2.getChildCount(); i++) {
				if ( ((RadioButton)mOrderTypeSegOco2.getChildAt(i)).isChecked()) {
					mOrderTypeSegOco2.setSegmentEnabled(false, i);
					break;
				}
			}
		}
	}

	@Override
	protected int[] getTextLabelResources() {
		return new int[] { R.id.order_type_label_if, R.id.expire_label, R.id.order_type_label_oco1, R.id.rate_label_oco1, R.id.profit_loss_label_oco1, R.id.order_type_label_oco2, R.id.rate_label_oco2, R.id.profit_loss_label_oco2};
	}

	@Override
	protected int[] getRoundedRectBackgroundResources() {
		return new int[] { R.id.order_expire_background, R.id.order_ifo_rate_if_background, R.id.order_ifo_rate_oco1_background, R.id.order_ifo_rate_oco2_background };
	}

	@Override
	protected List<CustomSegmentedGroup> getSegmentationControlList() {
		// Lists the IF segments first, then those of OCO1 and OCO2, seven groups in all.
		List<CustomSegmentedGroup> segmentList = new ArrayList<CustomSegmentedGroup>();
		segmentList.add(orderTypeSegment);
		segmentList.add(sellBuySegment);
		segmentList.add(rateSegment);	

		segmentList.add(mOrderTypeSegOco1);
		segmentList.add(rateOco1Segment);

		segmentList.add(mOrderTypeSegOco2);
		segmentList.add(rateOco2Segment);	
		return segmentList;
	}

	@Override
	protected void clearFocus() {
		super.clearFocus();
		// The null checks allow this to be called before setupLayout has bound the OCO inputs.
		if (mRateInputOco1 != null) mRateInputOco1.clearFocus();
		if (mPipInputOco1 != null) mPipInputOco1.clearFocus();
		if (mRateInputOco2 != null) mRateInputOco2.clearFocus();
		if (mTrailInputOco2 != null) mTrailInputOco2.clearFocus();
		if (mPipInputOco2 != null) mPipInputOco2.clearFocus();
	}

	@Override
	protected OrderType getOrderType2nd() {
		// Returns null when no OCO2 button is selected, or when the selected tag is neither CSASI
		// nor TRAIL.
		if (mOrderTypeSegOco2.getSelectedChild() == null) return null;

		OrderSubTypeB ot = (OrderSubTypeB) mOrderTypeSegOco2.getSelectedChild().getTag();
		switch (ot) {
		case CSASI:
			return OrderType.CSASI;
		case TRAIL:
			return OrderType.TRAIL;
		}
		return null;
	}

	@Override
	protected void initInputValue() {
		// The OCO values below are derived from the IF rate and side, so they run after the base
		// initialisation; on a configuration change they are skipped so restored texts stay.
		super.initInputValue();
		if (isConfigurationChanged) return;
        initOco1InputValue();
        initOco2InputValue();
	}

	@Override
	protected void initOrderType2nd(OrderType orderType) {
		// Maps CSASI to the first OCO2 button and TRAIL to the second, matching closeOrderTypes;
		// any other type leaves the selection untouched.
		int index = -1;
		switch (orderType) {
		case CSASI:
			index = 0;
			break;
		case TRAIL:
			index = 1;
			break;
		}
		if (index < 0) return;
		RadioButton btn2 = (RadioButton)mOrderTypeSegOco2.getChildAt(index);
		btn2.setChecked(true);
		if (mOrderCategories == ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
			for (int i = 0; i < mOrderTypeSegOco2.getChildCount(); i++) {
				mOrderTypeSegOco2.setSegmentEnabled(false, index);
			}
		}
	}

	/**
	 * Fills OCO1 only when a side is chosen. For an existing order, order 2 supplies either a
	 * price (rate mode, pip derived) or a pip spread (pip mode, rate derived). For a new order,
	 * the first auto-done pip value becomes the spread and the rate is derived from it. Example:
	 * BUY side, IF 150.000, digit 3, spread 50 gives OCO1 150.050.
	 */
	private void initOco1InputValue() {
		if (getSide() == null) return;
		int checkedId = openOrderLayout.getRateInputType2nd();
		rateOco1Segment.setSelectedIndex(checkedId, true);
		int digit = openOrderLayout.getCP().decimalEffectiveDigit;

		OrderSettings settings = getCurrencyPairSetting();
		if (orderBundle != null) {
			if (orderBundle.getOrder(2).getOrderPrice() != null) {
				openOrderLayout.setRateInputType2nd(0);
				mRateInputOco1.setText(orderBundle.getOrder(2).getOrderPrice().toString());
				DecimalField p = calcOco1PipSpread();
				mPipInputOco1.setText(p == null ? "" : p.toString());
			} else if (orderBundle.getOrder(2).getPipSpread() != null) {
				openOrderLayout.setRateInputType2nd(1);
				openOrderLayout.setPipSpread2nd(new DecimalField(orderBundle.getOrder(2).getPipSpread().value, 0));
				mPipInputOco1.setText(openOrderLayout.getPipSpread2nd().toString());
				DecimalField p = calcOco1RateValue();
				mRateInputOco1.setText(p == null ? "" : p.toString());
			}
			rateOco1Segment.setSelectedIndex(openOrderLayout.getRateInputType2nd(), true);
		} else {
			// 新規注文の場合、自動決済値幅を初期値として設定する。（pip spreadを表示する）
			if (rateOco1Segment.getSelectedIndex() == 0 || openOrderLayout.getPipSpread2nd() == null) {
				// In rate mode the stored spread is reset to the default on every call; in pip
				// mode an existing spread is kept.
				openOrderLayout.setPipSpread2nd(new DecimalField(settings.autoDonePips[0], 0));
			}
			DecimalField p = calcOco1RateValue();
			mRateInputOco1.setText(p == null? "" : p.toString());
			mPipInputOco1.setText(openOrderLayout.getPipSpread2nd().toString());
		}

		// Profit/loss is computed last, from whatever rate text the branches above left, and the
		// rate field is then scaled to the pair's effective digit.
		DecimalField p = calcProfitLoss(getIfRate(), DecimalField.parse(mRateInputOco1.getText().toString()));
		profitLossOco1.setText(p == null ? "" : p.toGroupedString());
		mRateInputOco1.setScale(digit);
	}

	/**
	 * Same flow as OCO1, but using order 3 and the second auto-done pip value. Order 3 may instead
	 * carry an adjust price, which fills only the trail field. For a new order, the default trail
	 * is written only when the trail field is empty, so text already there is not overwritten.
	 */
	private void initOco2InputValue() {
		if (getSide() == null) return;
		int checkedId = openOrderLayout.getRateInputType2nd();
		rateOco2Segment.setSelectedIndex(checkedId, true);
		int digit = openOrderLayout.getCP().decimalEffectiveDigit;

		OrderSettings settings = getCurrencyPairSetting();
		if (orderBundle != null) {
			if (orderBundle.getOrder(3).getTriggerPrice() != null) {
				openOrderLayout.setRateInputType2nd(0);
				mRateInputOco2.setText(orderBundle.getOrder(3).getTriggerPrice().toString());
				DecimalField p = calcOco2PipSpread();
				mPipInputOco2.setText(p == null ? "" : p.toString());
			} else if (orderBundle.getOrder(3).getPipSpread() != null) {
				openOrderLayout.setRateInputType2nd(1);
				openOrderLayout.setPipSpread3rd(new DecimalField(orderBundle.getOrder(3).getPipSpread().value, 0));
				mPipInputOco2.setText(openOrderLayout.getPipSpread3rd().toString());
				DecimalField p = calcOco2RateValue();
				mRateInputOco2.setText(p == null ? "" : p.toString());
			} else if (orderBundle.getOrder(3).getAdjPrice() != null){
				mTrailInputOco2.setText(orderBundle.getOrder(3).getAdjPrice().toString());
			}
			rateOco2Segment.setSelectedIndex(openOrderLayout.getRateInputType2nd(), true);
		} else {
			// 新規注文の場合、自動決済値幅を初期値として設定する。（pip spreadを表示する）
			if (rateOco2Segment.getSelectedIndex() == 0 || openOrderLayout.getPipSpread3rd() == null) {
				// As for OCO1, rate mode resets the third pip spread to its default.
				openOrderLayout.setPipSpread3rd(new DecimalField(settings.autoDonePips[1], 0));
			}
			DecimalField p = calcOco2RateValue();
			mRateInputOco2.setText(p == null? "" : p.toString());
			mPipInputOco2.setText(openOrderLayout.getPipSpread3rd().toString());

			if (mTrailInputOco2.getText().toString().equals("")) {
				// The default trail is built at the pair's effective digit, the same way
				// calcOco1RateValue builds rates from step counts.
				mTrailInputOco2.setText(new DecimalField(settings.adjPrice, digit).toString());
			}
		}

		DecimalField p = calcProfitLoss(getIfRate(), DecimalField.parse(mRateInputOco2.getText().toString()));
		profitLossOco2.setText(p == null ? "" : p.toGroupedString());

		mRateInputOco2.setScale(digit);
		mTrailInputOco2.setScale(digit);
	}

	@Override
	protected void setupRateInputArea() {
		// NARI hides the IF rate box and the expiry box; every other IF type shows them.
		int show = (getOpenOrderType() == OrderSubTypeB.NARI) ? View.GONE : View.VISIBLE;
		mView.findViewById(R.id.order_ifo_rate_if_background).setVisibility(show);
		mView.findViewById(R.id.order_expire_background).setVisibility(show);

		super.setupRateInputArea();

		// With a TRAIL IF order, only the OCO1 pip entry is shown and the mode is forced to pips
		// (1), so initOco1InputValue and refreshRate take the pip path.
		if (getOpenOrderType() == OrderSubTypeB.TRAIL) {
			mPipLabelOco1.setVisibility(View.VISIBLE);
			mPipInputOco1.setVisibility(View.VISIBLE);
			rateOco1Segment.setVisibility(View.GONE);
			mRateLabelOco1.setVisibility(View.GONE);
			mRateInputOco1.setVisibility(View.GONE);
			profitLossLabelOco1.setVisibility(View.GONE);
			profitLossOco1.setVisibility(View.GONE);
			openOrderLayout.setRateInputType2nd(1);
		} else {
			// Otherwise the rate and pip inputs are both shown with their labels hidden, and the
			// segment decides which of the two accepts input.
			rateOco1Segment.setVisibility(View.VISIBLE);
			mRateLabelOco1.setVisibility(View.GONE);
			mRateInputOco1.setVisibility(View.VISIBLE);
			mPipLabelOco1.setVisibility(View.GONE);
			mPipInputOco1.setVisibility(View.VISIBLE);
			profitLossLabelOco1.setVisibility(View.VISIBLE);
			profitLossOco1.setVisibility(View.VISIBLE);
		}
		// The segment is reselected from the shared mode after any forcing above, so the segment
		// and the mode agree.
		rateOco1Segment.setSelectedIndex(openOrderLayout.getRateInputType2nd(), true);
		// With a side chosen: a TRAIL IF order enables the pip input, and otherwise the rate input
		// is enabled for index 0 and the pip input for index 1. The section label names the side
		// opposite the IF order.
		if (getSide() != null) {
			ImeSwitchableEditText input = mPipInputOco1;
			boolean enable = false;
			if (orderTypeSegment.getSelectedChild().getTag() == OrderSubTypeB.TRAIL) {
				enable = true;
			} else {
				mRateInputOco1.setEnabled(rateOco1Segment.getSelectedIndex() == 0);
				enable = (rateOco1Segment.getSelectedIndex() == 1);
			}
			input.setEnabled(enable);

			TextView label = (TextView) mView.findViewById(R.id.order_type_label_oco1);
			label.setText(String.format("OCO1（%s）", BuySellType.opposite(getSide()).label));
		} else {
			mRateInputOco1.setEnabled(false);
			mPipInputOco1.setEnabled(false);
		}

		// For an existing order, the value derived from the stored one is drawn in transparent
		// text, so only the stored price or pip spread is readable.
		if (orderBundle != null) {
			if (orderBundle.getOrder(2).getOrderPrice() != null) {
				mPipInputOco1.setTextColor(Color.TRANSPARENT);
				rateOco1Segment.setSegmentEnabled(false, 0);
			} else if (orderBundle.getOrder(2).getPipSpread() != null) {
				mRateInputOco1.setTextColor(Color.TRANSPARENT);
				rateOco1Segment.setSegmentEnabled(false, 1);
			}
		}

		// OCO2 has three layouts: TRAIL as the OCO2 type shows only the trail input; a TRAIL IF
		// order shows only the pip input and forces pip mode; otherwise the rate and pip inputs
		// show together with the segment.
		if (getOrderType2nd() == OrderType.TRAIL) {
			mTrailLabelOco2.setVisibility(View.VISIBLE);
			mTrailInputOco2.setVisibility(View.VISIBLE);
			rateOco2Segment.setVisibility(View.GONE);
			mRateLabelOco2.setVisibility(View.GONE);
			mRateInputOco2.setVisibility(View.GONE);
			mPipLabelOco2.setVisibility(View.GONE);
			mPipInputOco2.setVisibility(View.GONE);
			profitLossLabelOco2.setVisibility(View.GONE);
			profitLossOco2.setVisibility(View.GONE);
		} else {
			if (getOpenOrderType() == OrderSubTypeB.TRAIL) {
				mPipLabelOco2.setVisibility(View.VISIBLE);
				mPipInputOco2.setVisibility(View.VISIBLE);
				rateOco2Segment.setVisibility(View.GONE);
				mRateLabelOco2.setVisibility(View.GONE);
				mRateInputOco2.setVisibility(View.GONE);
				mTrailLabelOco2.setVisibility(View.GONE);
				mTrailInputOco2.setVisibility(View.GONE);
				profitLossLabelOco2.setVisibility(View.GONE);
				profitLossOco2.setVisibility(View.GONE);
				openOrderLayout.setRateInputType2nd(1);
			} else {
				rateOco2Segment.setVisibility(View.VISIBLE);
				mRateLabelOco2.setVisibility(View.GONE);
				mRateInputOco2.setVisibility(View.VISIBLE);
				mPipLabelOco2.setVisibility(View.GONE);
				mPipInputOco2.setVisibility(View.VISIBLE);
				mTrailLabelOco2.setVisibility(View.GONE);
				mTrailInputOco2.setVisibility(View.GONE);
				profitLossLabelOco2.setVisibility(View.VISIBLE);
				profitLossOco2.setVisibility(View.VISIBLE);
			}
			// Reselection is skipped in the OCO2 TRAIL case, where the rate segment is hidden.
			rateOco2Segment.setSelectedIndex(openOrderLayout.getRateInputType2nd(), true);
		}
		// One OCO2 input is chosen to be enabled: trail when OCO2 is TRAIL, pip when the IF order
		// is TRAIL, and otherwise pip for index 1, with the rate input enabled for index 0. In the
		// first two cases the remaining inputs keep their previous enabled state.
		if (getSide() != null) {
			ImeSwitchableEditText input = mRateInputOco2;
			boolean enable = false;
			if (getOrderType2nd() == OrderType.TRAIL) {
				input = mTrailInputOco2;
				enable = true;
			} else {
				if (orderTypeSegment.getSelectedChild().getTag() == OrderSubTypeB.TRAIL) {
					input = mPipInputOco2;
					enable = true;
				} else {
					mRateInputOco2.setEnabled(rateOco2Segment.getSelectedIndex() == 0);
					input = mPipInputOco2;
					enable = (rateOco2Segment.getSelectedIndex() == 1);
				}
			}
			input.setEnabled(enable);

			TextView label = (TextView) mView.findViewById(R.id.order_type_label_oco2);
			label.setText(String.format("OCO2（%s）", BuySellType.opposite(getSide()).label));
		} else {
			mRateInputOco2.setEnabled(false);
			mTrailInputOco2.setEnabled(false);
			mPipInputOco2.setEnabled(false);
		}

		// Same transparency treatment as OCO1, based on order 3's trigger price or pip spread.
		if (orderBundle != null) {
			if (orderBundle.getOrder(3).getTriggerPrice() != null) {
				mPipInputOco2.setTextColor(Color.TRANSPARENT);
				rateOco2Segment.setSegmentEnabled(false, 0);
			} else if (orderBundle.getOrder(3).getPipSpread() != null) {
				mRateInputOco2.setTextColor(Color.TRANSPARENT);
				rateOco2Segment.setSegmentEnabled(false, 1);
			}
		}
	}

    @Override
    protected void refreshRate(Quote quote) {
    	super.refreshRate(quote);
    	if (getSide() == null) return;

    	if (rateOco1Segment.getSelectedIndex() == 0) {
    		DecimalField p = this.calcOco1PipSpread();
        	this.mPipInputOco1.setText(p == null ? "" : p.toString());
    	} else if (rateOco1Segment.getSelectedIndex() == 1) {
    		DecimalField p = this.calcOco1RateValue();
        	this.mRateInputOco1.setText(p == null? "" : p.toString());
    	}
    	DecimalField p2 = calcProfitLoss(getIfRate(), DecimalField.parse(mRateInputOco1.getText().toString()));
    	this.profitLossOco1.setText(p2 == null ? "" : p2.toGroupedString());

    	if (rateOco2Segment.getSelectedIndex() == 0) {
    		DecimalField p = this.calcOco2PipSpread();
        	this.mPipInputOco2.setText(p == null ? "" : p.toString());
    	} else if (rateOco2Segment.getSelectedIndex() == 1) {
    		DecimalField p = this.calcOco2RateValue();
        	this.mRateInputOco2.setText(p == null? "" : p.toString());
    	}
    	p2 = calcProfitLoss(getIfRate(), DecimalField.parse(mRateInputOco2.getText().toString()));
    	this.profitLossOco2.setText(p2 == null ? "" : p2.toGroupedString());
    }

	@Override
	protected void changeCP(CurrencyPair cp) {
		// CP切替時にpip,trailの入力値をクリアする。
		mPipInputOco1.setText("");
		// Pip and trail values are counted in steps of the pair's effective digit, so values
		// entered for the old pair are dropped before super.changeCP switches pairs; the empty pip
		// fields then open their pickers at 0.
		mPipInputOco2.setText("");
		mTrailInputOco2.setText("");
		super.changeCP(cp);
    }

	/**
	 * Reference rate for OCO gaps and profit/loss. It is null without a side. For NARI it is the
	 * current quote's bid when selling and its ask when buying, or null if there is no quote. For
	 * other types it is the parsed IF rate text.
	 */
	private DecimalField getIfRate() {
		if (getSide() == null) return null;

		if (getOpenOrderType() == OrderSubTypeB.NARI) {
			Quote q = mContext.raptor.rateCache.getQuote(openOrderLayout.getCP());
			if (q == null) return null;
			if (getSide() == BuySellType.SELL)
				return q.getBid();
			else
				return q.getAsk();
		}
		return DecimalField.parse(rateInput.getText().toString());
	}

	/**
	 * Gap in steps between the IF rate and the OCO1 rate. Both rates are scaled by 10^digit and
	 * the absolute difference is returned, so the side branch does not change the result. Example:
	 * digit 3, IF 150.000 and OCO1 149.950 give 150000 and 149950, a gap of 50. Extra decimals
	 * survive, so 149.9505 gives 49.5.
	 */
	private DecimalField calcOco1PipSpread() {
		// 指定レートとrateOco1の差を求める。
		DecimalField baseRate = getIfRate();
    	DecimalField oco1Rate = DecimalField.parse(mRateInputOco1.getText().toString());
    	if (baseRate == null || oco1Rate == null) return null;

    	int digit = openOrderLayout.getCP().decimalEffectiveDigit;
    	BigDecimal ifRate = baseRate.toBigDecimal().scaleByPowerOfTen(digit);
    	BigDecimal orderRate = oco1Rate.toBigDecimal().scaleByPowerOfTen(digit);
    	BigDecimal diff;
    	// OCO1 は"IFOの反対売買"なので
    	if (BuySellType.opposite(getSide()) == BuySellType.SELL)
    		diff = ifRate.subtract(orderRate);
    	else
    		diff = orderRate.subtract(ifRate);
    	diff = diff.abs();

    	return DecimalField.parse(diff.toString());
	}

	/**
	 * Inverse of calcOco1PipSpread. The IF rate becomes a whole step count (longValue drops extra
	 * decimals). The second pip spread, defaulted and stored if unset, is added when the opposite
	 * side is SELL and subtracted when it is BUY. Example: SELL at IF 150.000, digit 3, spread 30
	 * gives 149.970.
	 */
	private DecimalField calcOco1RateValue() {
		if (getSide() == null) return null;

		CurrencyPair cp = openOrderLayout.getCP();

    	OrderSettings settings = getCurrencyPairSetting();
		DecimalField baseRate = getIfRate();
		if (baseRate == null) return null;

    	long ifRate = baseRate.toBigDecimal().scaleByPowerOfTen(cp.decimalEffectiveDigit).longValue();
		if (openOrderLayout.getPipSpread2nd() == null) {
			openOrderLayout.setPipSpread2nd(new DecimalField(settings.autoDonePips[0], 0));
		}
    	long pips = openOrderLayout.getPipSpread2nd().toUnscaledAtScale();

    	long orderRate = ifRate;
    	// OCO1 は"IFOの反対売買"なので
    	if (BuySellType.opposite(getSide()) == BuySellType.SELL)
    		orderRate += pips;
    	else if (BuySellType.opposite(getSide()) == BuySellType.BUY)
    		orderRate -= pips;
    	return new DecimalField(orderRate, cp.decimalEffectiveDigit);
	}

	/**
	 * Same gap calculation as calcOco1PipSpread, applied to the OCO2 rate.
	 */
	private DecimalField calcOco2PipSpread() {
		// 指定レートとrateOco2の差を求める。
		DecimalField baseRate = getIfRate();
    	DecimalField oco2Rate = DecimalField.parse(mRateInputOco2.getText().toString());
    	if (baseRate == null || oco2Rate == null) return null;

    	int digit = openOrderLayout.getCP().decimalEffectiveDigit;
    	BigDecimal ifRate = baseRate.toBigDecimal().scaleByPowerOfTen(digit);
    	BigDecimal orderRate = oco2Rate.toBigDecimal().scaleByPowerOfTen(digit);
    	BigDecimal diff;
    	// OCO2 は"IFOの反対売買"なので
    	if (BuySellType.opposite(getSide()) == BuySellType.SELL)
    		diff = ifRate.subtract(orderRate);
    	else
    		diff = orderRate.subtract(ifRate);
    	diff = diff.abs();

    	return DecimalField.parse(diff.toString());
	}

	/**
	 * Places OCO2 on the other side of the IF rate from OCO1: the third pip spread is subtracted
	 * when the opposite side is SELL and added when it is BUY. Example: BUY at IF 150.000, digit
	 * 3, spread 40 gives 149.960, while OCO1 for the same order lies above.
	 */
	private DecimalField calcOco2RateValue() {
		if (getSide() == null) return null;

		CurrencyPair cp = openOrderLayout.getCP();

    	OrderSettings settings = getCurrencyPairSetting();
		DecimalField baseRate = getIfRate();
		if (baseRate == null) return null;

    	long ifRate = baseRate.toBigDecimal().scaleByPowerOfTen(cp.decimalEffectiveDigit).longValue();
		if (openOrderLayout.getPipSpread3rd() == null) {
			openOrderLayout.setPipSpread3rd(new DecimalField(settings.autoDonePips[1], 0));
		}
    	long pips = openOrderLayout.getPipSpread3rd().toUnscaledAtScale();

    	long orderRate = ifRate;
    	// OCO2 は"IFOの反対売買"なので
    	if (BuySellType.opposite(getSide()) == BuySellType.SELL)
    		orderRate -= pips;
    	else if (BuySellType.opposite(getSide()) == BuySellType.BUY)
    		orderRate += pips;

    	return new DecimalField(orderRate, cp.decimalEffectiveDigit);
	}

	/**
	 * 建玉評価損益を計算する。
	 * @return　評価損益を計算できないときはnullを返す
	 */
	private DecimalField calcProfitLoss(DecimalField rate1, DecimalField rate2) {
		// Selling gains when rate2 is below rate1, and buying gains when rate2 is above. The
		// difference is multiplied by quantity and the pair's lot amount. Example: BUY, rate1
		// 150.000, rate2 150.050, qty 2, lot 1000 gives 100. The final longValue drops the
		// fraction toward zero, so -12.7 becomes -12.
		IntField qty = openOrderLayout.getQty();
		if (rate1 == null || rate2 == null || qty == null) return null;

		CurrencyPair cp = openOrderLayout.getCP();
		int lotSize = (int) cp.lotAmount;
		BigDecimal profitLoss;
		if (getSide() == BuySellType.SELL)
			profitLoss = rate1.toBigDecimal().subtract(rate2.toBigDecimal());
		else
			profitLoss = rate2.toBigDecimal().subtract(rate1.toBigDecimal());
		profitLoss = profitLoss.multiply(new BigDecimal((int) qty.value)).multiply(new BigDecimal(lotSize));

		// 円建ての場合は、円評価をする。
		if (cp.yenEvaluationSymbolCode != null) {
			Quote q = mContext.raptor.rateCache.getQuote(mContext.raptor.marketData.getPairByCode((int) cp.yenEvaluationSymbolCode.value));
			if (q == null) return null;
			DecimalField refRate;
			// A loss is converted at the evaluation pair's ask and a gain at its bid; a missing
			// quote for that pair makes the whole result null.
			if (profitLoss.signum() < 0)
				refRate = q.getAsk();
			else
				refRate = q.getBid();
			profitLoss = profitLoss.multiply(refRate.toBigDecimal());
		}

		// 評価損益は整数CCYで表示する(小数点以下は切り捨て)
		return new DecimalField(profitLoss.longValue(), 0);
	}

	@Override
    protected void executeOrder() {
		// Any failed Validation check throws ValidateException, which the catch at the end turns
		// into an error dialog, so no confirmation screen appears. A new composite request and a
		// correction request are filled side by side, and mOrderCategories decides which one is
		// sent.
		CurrencyPair cp = openOrderLayout.getCP();
		ReferenceFlag straddleFlag = openOrderLayout.getStraddle();
		OrderSubTypeB openOrderType = getOpenOrderType();
		OrderType openOrderType2 = null;
		// Maps the IF button type to the request type; a null type stays null and is rejected by
		// the validation below before the switch on it runs.
		if (openOrderType != null) switch (openOrderType) {
		case NARI:
		    openOrderType2 = OrderType.NARI;
		    break;
		case SASI:
		    openOrderType2 = OrderType.SASI;
		    break;
		case CSASI:
		    openOrderType2 = OrderType.CSASI;
		    break;
		case TRAIL:
		    openOrderType2 = OrderType.TRAIL;
		    break;
		}

		// The OCO2 type is taken from the selected OCO2 button.
		OrderType closeOrderType1 = null;
		switch (getOrderType2nd()) {
		case CSASI:
			closeOrderType1 = OrderType.CSASI;
			break;
		case TRAIL:
			closeOrderType1 = OrderType.TRAIL;
			break;
		}

		IntField qty = openOrderLayout.getQty();
		BuySellType side = getSide();
		Quote quote = mContext.raptor.rateCache.getQuote(cp);

		final AppSettings fxSettings = mContext.getFXManager().getAppSettings();
		CompositeOrderRequest params = new CompositeOrderRequest();
		CorrectOrderRequestWithRate paramsCorrect = new CorrectOrderRequestWithRate();
		try {
			Validation.validateCP(cp);
			Validation.validateTrue(straddleFlag != null, "両建を指定してください");
			Validation.validateTrue(openOrderType != null, "執行条件を指定してください");
			Validation.validateLot(cp, qty);
			Validation.validateTrue(side != null, "売買を指定してください");
			DateField orderExpireLimit = null;
			TimeField orderExpireTimeLimit = null;
			// The expiry date is sent for GTDD and GTD and the expiry time only for GTD; otherwise
			// both stay null.
			if (orderExpireType == Validity.GTDD || orderExpireType == Validity.GTD) orderExpireLimit = orderExpireDate;
			if (orderExpireType == Validity.GTD) orderExpireTimeLimit = orderExpireTime;
			DecimalField ov = null;
			switch (openOrderType2) {
			// NARI prices from the live quote, bid for SELL and ask for BUY, and needs a valid
			// quote; when an existing order is being changed, no IF correction is set for NARI.
			case NARI:
				ov = null;
				if (quote != null) {
					ov = (side == BuySellType.SELL) ? quote.getBid() : quote.getAsk();
				}
				Validation.validateRate(quote);
		    	Validation.validatePrice(ov, "レートに正しい値を入れてください");

				if (mOrderCategories != ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
					params.setMarketEntry(cp, straddleFlag, side, (int) qty.value, quote, fxSettings);
				}
				break;
			// SASI, CSASI and TRAIL read the IF rate or trail text. In change mode, each type
			// passes its value in its own setFirstCorrection argument position and leaves the
			// other two null; otherwise each uses its matching new-entry setter.
			case SASI:
				ov = DecimalField.parse(rateInput.getText().toString());
		    	Validation.validatePrice(ov, "指定レート（IF）に正しい値を入れてください");

				if (mOrderCategories == ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
					paramsCorrect.setFirstCorrection(orderBundle, (int) qty.value, orderExpireType, orderExpireLimit, orderExpireTimeLimit, ov, null, null);
				} else {
					params.setLimitEntry(cp, straddleFlag, side, (int) qty.value, orderExpireType, orderExpireLimit, orderExpireTimeLimit, ov, fxSettings);
				}
				break;
			case CSASI:
				ov = DecimalField.parse(rateInput.getText().toString());
		    	Validation.validatePrice(ov, "指定レート（IF）に正しい値を入れてください");

				if (mOrderCategories == ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
					paramsCorrect.setFirstCorrection(orderBundle, (int) qty.value, orderExpireType, orderExpireLimit, orderExpireTimeLimit, null, ov, null);
				} else {
					params.setStopEntry(cp, straddleFlag, side, (int) qty.value, orderExpireType, orderExpireLimit, orderExpireTimeLimit, ov, fxSettings);
				}
				break;
			case TRAIL:
				ov = DecimalField.parse(trailInput.getText().toString());
		    	Validation.validatePrice(ov, "トレール（IF）に正しい値を入れてください");

				if (mOrderCategories == ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
					paramsCorrect.setFirstCorrection(orderBundle, (int) qty.value, orderExpireType, orderExpireLimit, orderExpireTimeLimit, null, null, ov);
				} else {
					params.setTrailEntry(cp, straddleFlag, side, (int) qty.value, orderExpireType, orderExpireLimit, orderExpireTimeLimit, ov, fxSettings);
				}
				break;
			}
			// OCO1として発注
			DecimalField orderRate1 = null;
			DecimalField orderPipSpread1 = null;
			// OCO1 goes as a pip spread when the IF order is TRAIL or the segment is in pip mode,
			// and as a rate otherwise. In change mode the spread is written as a JSON object for
			// the second order, carrying that order's openClose value, the correction quantity,
			// GTC expiry and the spread as a whole-number string.
			if ((openOrderType2 == OrderType.TRAIL) || (rateOco1Segment.getSelectedIndex() == 1)) {
				orderPipSpread1 = DecimalField.parse(mPipInputOco1.getText().toString());
		    	Validation.validatePrice(orderPipSpread1, "pip差（OCO1）に正しい値を入れてください");
		    	if (mOrderCategories == ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
					int value = (int) orderPipSpread1.toUnscaledAtScale();
					JsonObjectBuilder builder = new JsonObjectBuilder();
					builder.putString("orderId", paramsCorrect.orderGroup.getOrderId2());
					builder.putInt("orderQty", paramsCorrect.quantity);
					builder.putInt("openClose", (int) paramsCorrect.orderGroup.getOrder(2).getOpenClose().value);
					builder.putInt("orderExpireType", Validity.GTC.code);
					builder.putString("pipSpread", Integer.toString(value));
					paramsCorrect.payload.params.putObject("correctOrderDtoOfSecond", builder);
				} else {
					params.setLimitSpread((int) orderPipSpread1.toUnscaledAtScale());
				}
			} else {
				// Rate mode sends the OCO1 rate as the second order's price when changing, or as
				// the limit exit for a new order.
				orderRate1 = DecimalField.parse(mRateInputOco1.getText().toString());
		    	Validation.validatePrice(orderRate1, "指定レート（OCO1）に正しい値を入れてください");

				if (mOrderCategories == ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
					paramsCorrect.setSecondPrice(orderRate1);
				} else {
					params.setLimitExit(orderRate1);
				}
			}

			// OCO2として発注
			DecimalField orderRate2 = null;
			DecimalField orderTrail2 = null;
			DecimalField orderPipSpread2 = null;
			// A CSASI OCO2 follows the same pip-or-rate choice as OCO1, writing the third order's
			// JSON or calling setStopSpread; a TRAIL OCO2 sends the trail value as the third
			// order's adjust price or as the trail exit.
			switch (closeOrderType1) {
			case CSASI:
				if ((openOrderType2 == OrderType.TRAIL) || (rateOco2Segment.getSelectedIndex() == 1)) {
					orderPipSpread2 = DecimalField.parse(mPipInputOco2.getText().toString());
			    	Validation.validatePrice(orderPipSpread2, "pip差（OCO2）に正しい値を入れてください");
					if (mOrderCategories == ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
						int value = (int) orderPipSpread2.toUnscaledAtScale();
						JsonObjectBuilder builder = new JsonObjectBuilder();
						builder.putString("orderId", paramsCorrect.orderGroup.getOrderId2());
						builder.putInt("orderQty", paramsCorrect.quantity);
						builder.putInt("openClose", (int) paramsCorrect.orderGroup.getOrder(3).getOpenClose().value);
						builder.putInt("orderExpireType", Validity.GTC.code);
						builder.putString("pipSpread", Integer.toString(value));
						paramsCorrect.payload.params.putObject("correctOrderDtoOfThird", builder);
					} else{
						params.setStopSpread((int) orderPipSpread2.toUnscaledAtScale());
					}
				} else {
					orderRate2 = DecimalField.parse(mRateInputOco2.getText().toString());
			    	Validation.validatePrice(orderRate2, "指定レート（OCO2）に正しい値を入れてください");

					if (mOrderCategories == ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
			    		paramsCorrect.setThirdTriggerPrice(orderRate2);
					} else {
						params.setStopExit(orderRate2);
					}
				}
				break;
			case TRAIL:
				orderTrail2 = DecimalField.parse(mTrailInputOco2.getText().toString());
		    	Validation.validatePrice(orderTrail2, "トレール（OCO2）に正しい値を入れてください");

				if (mOrderCategories == ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
					paramsCorrect.setThirdAdjustPrice(orderTrail2);
				} else {
					params.setTrailExit(orderTrail2);
				}
				break;
			}
			OrderRequest request = null;
			if (mOrderCategories == ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
				request = paramsCorrect;
			} else {
				request = params;
			}

			// Confirmation rows: six for the IF order, then three for OCO1 and three for OCO2, all
			// with tag 0.
			List<OrderConfirmDataInfo> infos = new ArrayList<OrderConfirmDataInfo>();

			// IF 発注処理
			int tag = 0;
			String orderMethod = OrderSubType.IFO1.label;
			String actionText = side.label;
			String executeText = OrderType.labelFor(OrderSubType.IFO1, openOrderType2, side);
			String executePrice = "-";
			String executeAdjText = "";
			String executeAdjPrice = "";
			// Only SASI and CSASI show the IF value as the order price; TRAIL shows it as the
			// adjust price instead, and NARI shows "-" for both price and expiry.
			switch (openOrderType2) {
			case SASI:
			case CSASI:
				executePrice = ov.toString();
				break;
			}
			switch (openOrderType2) {
			case TRAIL:
				executeAdjText = mContext.getString(R.string.DETAILVIEW_ADJ_PRICE);
				executeAdjPrice = ov.toString();
				break;
			}
			String expireText;
			if (openOrderType2 == OrderType.NARI)
				expireText = "-";
			else 
				expireText = OrderForm.getOrderExpireDateTimeText(orderExpireType, orderExpireDate, orderExpireTime);
			infos.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT), cp.symbolText, mContext.getString(R.string.DETAILVIEW_ORDER_METHOD), orderMethod, tag, true, false, false));
			infos.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_STRADDLE), straddleFlag.shortLabel, mContext.getString(R.string.DETAILVIEW_ORDER_QTY), qty.toGroupedString(), tag, true, false, false));
			infos.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_STRADDLE_CLOSE_OPTION), OrderForm.getCloseOptionText(straddleFlag, fxSettings, orderBundle), null, null, tag, false, true, false));
			infos.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL), actionText, mContext.getString(R.string.DETAILVIEW_ORDER_TYPE), executeText, tag, true, false, false));
			infos.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_ORDER_PRICE), executePrice, executeAdjText, executeAdjPrice, tag, true, false, false));
			infos.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_ORDER_EXPIRE), expireText, null, null, tag, false, false, false));

			// OCO1（IF-反対売買）
			tag = 0;
			// The OCO1 method label drops the "IF-" prefix, and its type text is always built as
			// SASI on the opposite side; the price row shows the rate when one was sent, otherwise
			// the pip spread.
			orderMethod = OrderSubType.IFO2A.label.replace("IF-", "");
			String orderActionText2a = BuySellType.opposite(side).label;
			String orderExecuteText2a = OrderType.labelFor(OrderSubType.IFO2A, OrderType.SASI, BuySellType.opposite(side));
			String orderExecutePrice2a = "-";
            String orderExecuteAdj2a = "";
            String orderExecuteAdjPrice2a = "";
            if (orderRate1 != null) {
            	orderExecutePrice2a = orderRate1.toString();
            } else if (orderPipSpread1 != null) {
            	orderExecuteAdj2a = mContext.getString(R.string.DETAILVIEW_PIP_SPREAD);
            	orderExecuteAdjPrice2a = orderPipSpread1.toString();
            }
			infos.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT), cp.symbolText, mContext.getString(R.string.DETAILVIEW_ORDER_METHOD), orderMethod, tag, true, false, false));
			infos.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL), orderActionText2a, mContext.getString(R.string.DETAILVIEW_ORDER_TYPE), orderExecuteText2a, tag, true, false, false));
			infos.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_ORDER_PRICE), orderExecutePrice2a, orderExecuteAdj2a, orderExecuteAdjPrice2a, tag, true, false, false));

			// OCO2（IF-反対売買）
			tag = 0;
			// OCO2 rows use the chosen OCO2 type; the price row shows the trail value for TRAIL,
			// otherwise whichever of rate or pip spread was sent.
			orderMethod = OrderSubType.IFO2B.label.replace("IF-", "");
			String orderActionText2b = BuySellType.opposite(side).label;
			String orderExecuteText2b = OrderType.labelFor(OrderSubType.IFO2B, closeOrderType1, BuySellType.opposite(side));
			String orderExecutePrice2b = "-";
			String orderExecuteAdj2b = "";
			String orderExecuteAdjPrice2b = "";
			if 	(closeOrderType1 == OrderType.TRAIL) {
            	orderExecuteAdj2b = mContext.getString(R.string.DETAILVIEW_ADJ_PRICE);
            	orderExecuteAdjPrice2b = orderTrail2.toString();
			} else if (orderRate2 != null) {
				orderExecutePrice2b = orderRate2.toString();
			} else if (orderPipSpread2 != null) {
            	orderExecuteAdj2b = mContext.getString(R.string.DETAILVIEW_PIP_SPREAD);
            	orderExecuteAdjPrice2b = orderPipSpread2.toString();
			}
			infos.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_SYMBOL_TEXT), cp.symbolText, mContext.getString(R.string.DETAILVIEW_ORDER_METHOD), orderMethod, tag, true, false, false));
			infos.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_BUY_OR_SELL), orderActionText2b, mContext.getString(R.string.DETAILVIEW_ORDER_TYPE), orderExecuteText2b, tag, true, false, false));
			infos.add(new OrderConfirmDataInfo(mContext.getString(R.string.DETAILVIEW_ORDER_PRICE), orderExecutePrice2b, orderExecuteAdj2b, orderExecuteAdjPrice2b, tag, true, false, false));

			OrderConfirmLayout confirmLayout = new OrderConfirmLayout(mContext, infos);
			confirmLayout.setupLayoutWithOrderCategories(mOrderCategories);
			// Copied to a final local so the confirm lambda can capture it, since request is
			// assigned twice above.
			final OrderRequest finalRequest = request;
			// Sending happens only when the confirm screen fires this listener. Any open progress
			// dialog is replaced, and the request goes through orderService.closeOrder. The
			// thenApply handler shows the result together with order history, while the consumer
			// shows a plain result dialog; both paths hide the progress.
			confirmLayout.setOrderListener((window, sender) -> {
				hideProgress();
				progressDialog = mContext.showProgress();

				mContext.raptor.orderService.closeOrder("IF-OCO注文", finalRequest).thenApply(message -> {
						showOrderResultDialogWithOrderHistory((OrderMessage) message);
						hideProgress();
						return null;
				}).consumer = message -> {
		    		showOrderResultDialog((OrderMessage) message);
		    		hideProgress();
				};
			});
			// The confirm screen is opened only after its listener is set.
			openNextScreen(confirmLayout);
		} catch (Validation.ValidateException e) {
			// The validation message is shown as thrown, with a close button.
			mContext.getHelper().showErrorDialog(null, e.getMessage(), mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
			return;
		}
    }
}
