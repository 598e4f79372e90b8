/*
 * Runs the screen for closing one position, amending an existing close order, or settling several
 * positions at once. onCreateContentLayout reads the bundle to choose the category and fill the
 * position model. setupViewWithOrientation then inflates the portrait or landscape layout, wires
 * the lot field and the three-button order-method segment, and checks a default button. That
 * button's listener swaps in the matching properties sub-layout. Quotes, position changes,
 * profit/loss results and reconnects arrive through subscriptions that onResumeScreen registers
 * and onPauseScreen or onDestroy disposes, and the sub-layout reads and writes expiry, rate,
 * slippage and quantity through the public accessors.
 */
package jp.ralvovik.v2.ui.order.close;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welsavex.lib.picker.NumericPickerDialog;
import com.welsavex.lib.picker.PickerCallback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.InputMode;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.OrderTiming;
import jp.ralvovik.model.Dates.TimeField;
import jp.ralvovik.model.Dates.OrderSubTypeB;
import jp.ralvovik.model.Dates.Validity;
import jp.ralvovik.model.KaikeiCalculator.KaikeiResult;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.PositionCache.PositionRecord2;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditText;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditTextListener;
import jp.ralvovik.v2.ui.common.RateView;
import jp.ralvovik.v2.ui.order.OrderForm;
import jp.ralvovik.v2.ui.order.common.OrderAnimationUtils;
import jp.ralvovik.v2.ui.order.common.OrderUtils.ORDER_CATEGORIES;

@SuppressLint("ViewConstructor")
public class CloseOrderLayout extends BaseContentGroupLayout {
    private static final String TAG = CloseOrderLayout.class.getSimpleName();

		/**
		 * Outer container, inflated only once; its children are replaced on every orientation
		 * setup, so every view reference below is fetched again each time.
		 */
		private LinearLayout mView;
		private RateView rateView;
		private LinearLayout mContentContainer;
		private TextView mLotLabel;
		private ImeSwitchableEditText mLotValue;
		/**
		 * Holds the NORMAL, TIMED and OCO buttons; the tag of the checked button decides which
		 * properties sub-layout is shown.
		 */
		CustomSegmentedGroup mOrderMethodSeg;
        /**
         * Cleared while the default method is checked in code, so the first content appears
         * without the slide-down, and set back to true so later user taps animate.
         */
        private boolean mIsShowContentWithAnimation;

		/**
		 * True only while onConfigurationChanged rebuilds the views; initInputValue and the
		 * sub-layout's getView use it to keep what the user typed instead of filling defaults.
		 */
		private boolean isConfigurationChanged;
		/**
		 * Replaced only when the selected method needs a different class, so a rotation keeps the
		 * same instance and its entered values.
		 */
		private CloseOrderPropertiesBaseLayout mCurrentMethodContent;

        private boolean isMarketOrderConfirm;

        /**
         * Holds either a single position or, for bulk settlement, the lot map; the display and
         * quantity methods branch on which one it holds.
         */
        public OrderForm.ClosePositionModel position;
        private CurrencyPair cp;
        private ORDER_CATEGORIES mOrderCategories;
        /**
         * Non-null only when the screen was opened with an orderId; it then supplies the initial
         * order types, expiry and default method.
         */
        private OrderCache.OrderGroup orderBundle;

        /* Input data */
        private Validity orderExpireType;
        private DateField orderExpireDate;
        private TimeField orderExpireTime;
        private IntField profitLoss;
        private IntField rateDiff;
        private IntField slippage;
        private DecimalField rate;

        /**
         * Every handler added in onResumeScreen goes here, so disposeAll in onPauseScreen and
         * onDestroy removes them all at once.
         */
        private Message.DisposableBag mHandlerList = new Message.DisposableBag();

        public CloseOrderLayout(MainActivity activity, Bundle b) {
            super(activity, b);

            this.setRequireLogin(true);
            this.setEnabledFXService(false);
            this.setShowTopBar(true);
            this.setShowSecondBar(false);
            this.setEnabledTopRightBtn(false);

            int screenId;

            if (mOrderCategories == ORDER_CATEGORIES.E_ORDER_CLOSE) screenId = 5;
            else if (mOrderCategories == ORDER_CATEGORIES.E_ORDER_CHANGE_CLOSE) screenId = 6;
            else if (mOrderCategories == ORDER_CATEGORIES.E_BULK_SETTLEMENT_ORDER) {
                screenId = 40;
            }
            else {
                return;
            }

            this.setRootScreenId(screenId);
        }

		@Override
		public View onCreateContentLayout(Bundle data) {
			// mView is created on the first call only; later calls reuse it and
			// setupViewWithOrientation replaces its children.
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (mView == null) {
				mView = (LinearLayout) inflater.inflate(R.layout.close_order_layout, null);
			}

			// Must run before setupViewWithOrientation, which reads mOrderCategories, cp and
			// orderBundle.
			this.initDataWithBundle(data);

			this.setupViewWithOrientation(getResources().getConfiguration().orientation);

            // Returns without effect when no quote is cached for cp or no sub-layout exists yet.
            this.displayRate(cp);

			return mView;
		}

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            // Any open picker is dismissed because its callbacks write into views that the rebuild
            // below replaces.
            mMainActivity.getHelper().dismissPicker();

            // The flag is true only during this rebuild, so a later plain setup fills defaults
            // again.
            this.isConfigurationChanged = true;
            this.setupViewWithOrientation(newConfig.orientation);
            this.isConfigurationChanged = false;

            super.onConfigurationChanged(newConfig);
        }

        @Override
        public void onPrepareTopRightPopover(ArrayList<String> list) {
            // Only the plain close category adds the inherited popover items; the loop then drops
            // the first item whose text equals the position-list label, and other categories leave
            // the list as given.
            if (mOrderCategories == ORDER_CATEGORIES.E_ORDER_CLOSE) {
                super.onPrepareTopRightPopover(list);

                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).equals(this.getString(R.string.POPOVER_ITEM_POSITION_LIST))) {
                        list.remove(i);
                        break;
                    }
                }
            }
        }

        @Override
        public String getCurrentCPCode() {
            return cp.symbolCodeText;
        }

        /**
         * The category comes from the first key found: positionId gives a close, orderId an
         * amendment, positionIdMap a bulk settlement; with none of them the method returns before
         * cp and the confirmation flag are set.
         */
        private void initDataWithBundle(Bundle data) {

            AppContext raptor = this.getMainActivity().raptor;

            // Data from position screen
            position = new OrderForm.ClosePositionModel(raptor);
            if (data.getString("positionId", null) != null) {
                String positionId = data.getString("positionId");
                position.setPosition(raptor.positionCache.positions.get(positionId));

                mOrderCategories = ORDER_CATEGORIES.E_ORDER_CLOSE;
            }
            // Data from order list screen
            else if (data.getString("orderId", null) != null) {
                String orderId = data.getString("orderId");
                orderBundle = raptor.orderCache.findGroup(orderId);
                // For an amendment, the position is looked up through the position id of the
                // group's first order.
                position.setPosition(raptor.positionCache.positions.get(orderBundle.first.getPositionId()));

                mOrderCategories = ORDER_CATEGORIES.E_ORDER_CHANGE_CLOSE;
            }

            else if (data.getSerializable("positionIdMap") != null) {
                // The serialized map of lot amounts keyed by string is passed to the model as is;
                // its totals later feed displayPosition and getQty.
                HashMap<String, IntField> positionlotsMap = (HashMap<String, IntField>) data.getSerializable("positionIdMap");
                position.setBulkSettlementLotAmountMap(positionlotsMap);

                mOrderCategories = ORDER_CATEGORIES.E_BULK_SETTLEMENT_ORDER;
            }

            else {
                return;
            }

            // cp is taken from the model only after one of the branches above has filled it.
            cp = position.getCP();

            // The market-order confirmation preference is copied once, at load.
            this.setMarketOrderConfirm(this.getMainActivity().getFXManager().getAppSettings().isMarketOrderConfirmOn());
        }

        private void initInputValue() {
            // The label gets the pair's lot unit with grouping, so a lotAmount of 10000 becomes
            // "10,000".
            mLotLabel.setText(String.format(getString(R.string.ORDER_LOT_LABEL), String.format("%1$,3d", cp.lotAmount)));

            // After a rotation only the label is refreshed; the lot text comes back from
            // restoreStr instead.
            if (this.isConfigurationChanged) return;

            // An amendment prefills the smaller of the ordered and the closable quantity, so an
            // order of 5 on a position with 3 closable shows "3"; a new close shows the full
            // closable quantity.
            mLotValue.setText(orderBundle != null ? Integer.toString(Math.min((int) orderBundle.getOrderQty2().value, (int) position.getExitPossibleQty().value)) : position.getExitPossibleQty().toString());

        }

        /**
         * Runs last in setup, so the default method is already checked: an amendment disables
         * every unchecked method button, fixing the method, and bulk hides the lot row.
         */
        private void setupViewForCategories(ORDER_CATEGORIES aCategories) {
            switch (aCategories) {
                case E_ORDER_CLOSE:
                    this.setTitle(R.string.SCREENNAME_CLOSE_ORDER);
                    break;
                case E_ORDER_CHANGE_CLOSE:
                    this.setTitle(R.string.SCREENNAME_CORRECT_CLOSE_ORDER);

                    for (int ix = 0; ix < this.mOrderMethodSeg.getChildCount(); ix++) {
                        RadioButton rb = (RadioButton) this.mOrderMethodSeg.getChildAt(ix);
                        if (!rb.isChecked()) {
                            rb.setEnabled(false);
                        }
                    }

                    break;
                // The row holding the lot input is hidden because getQty takes the map's total for
                // this category; the case then falls into default, which does nothing.
                case E_BULK_SETTLEMENT_ORDER:
                    this.setTitle(R.string.SCREENNAME_CLOSE_ORDER);
                    ((View) mLotValue.getParent()).setVisibility(View.GONE);
                default:
                    break;
            }
        }

        /**
         * Rebuilds all child views for the given orientation, carrying over the typed lot text and
         * the selected method when called during a rotation.
         */
        private void setupViewWithOrientation(int anOrientation) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            getThemeManager();

            int layoutId = 0;

            // Views of the previous orientation are removed before the new layout is added.
            if (mView != null) {
                mView.removeAllViews();
            }

            switch (anOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    layoutId = R.layout.close_order_layout_port;
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    layoutId = R.layout.close_order_layout_land;
                    break;
                default:
                    layoutId = 0;
                    break;
            }

            View layoutView = inflater.inflate(layoutId, null);

            mView.addView(layoutView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

            rateView = (RateView) mView.findViewById(R.id.rate_view);
            rateView.setCPState(RateView.CPState.READ_ONLY);
            // The bulk category uses the all-settlement mode, which displayPosition pairs with
            // setAllSettlementPosition.
            rateView.setViewMode(mOrderCategories == ORDER_CATEGORIES.E_BULK_SETTLEMENT_ORDER ? RateView.ViewMode.ALL_SETTLEMENT : RateView.ViewMode.CLOSE_ORDER);
            rateView.setRate(getMainActivity().raptor.rateCache.getQuote(cp));
            mContentContainer = (LinearLayout) mView.findViewById(R.id.open_order_content);

            mLotLabel = (TextView) mView.findViewById(R.id.close_order_lot_label);

            // Read before mLotValue is reassigned, and only during a rotation, so a fresh load
            // keeps initInputValue's prefill.
            String restoreStr = null;
            if (this.mLotValue != null) {
                if (this.isConfigurationChanged) {
                    restoreStr = this.mLotValue.getText().toString();
                }
            }

            mLotValue = (ImeSwitchableEditText) mView.findViewById(R.id.close_order_lot_input);
            mLotValue.setup(new ImeSwitchableEditTextListener() {

                @Override
                public String completeEditText(ImeSwitchableEditText editText, String string) {
                    displayRate(cp);
                    return string;
                }

                @Override
                public String getSourceText(ImeSwitchableEditText etText) {
                    return mLotValue.getText().toString();
                }

                @Override
                public void setImeType(ImeSwitchableEditText etText, InputMode mode) {
                    // The chosen input mode is saved and read back when the field is set up again
                    // at the end of this call.
                    getFXManager().getAppSettings().setImeOnOrderQty(mode);
                }

                @Override
                public void onClick(View v) {

                    // The picker ranges from 0 to the closable quantity; if the field does not
                    // parse, it starts at the maximum, so a blank field with 7 closable opens at
                    // 7.
                    final int maxQty = (int) position.getExitPossibleQty().value;
                    final int minQty = 0;

                    IntField iV = IntField.parse(mLotValue.getText().toString());
                    iV = iV == null ? new IntField(maxQty) : iV;

                    NumericPickerDialog dialog = NumericPickerDialog.showNumberPicker(
                        getString(R.string.ORDER_ACTIONSHEET_LOT_LABEL),
                        minQty,
                        maxQty,
                        (int) iV.value,
                        new PickerCallback() {
                            @Override
                            public void onCancelListener() {

                            }

                            @Override
                            public void onRespondResultListener(String numberPicker) {
                                // A picked value is handled like a typed one: written to the
                                // field, then the rate is refreshed.
                                mLotValue.setText(numberPicker);
                                displayRate(cp);
                            }
                        },
                        getContext());

                    dialog.setOkText(getString(R.string.BUTTON_DONE));
                    dialog.setCancelText(getString(R.string.ALERTVIEW_BUTTON_CANCEL));
                    // The dialog can be closed only through its two buttons.
                    dialog.setCancelable(false);
                }
            }, this.getFXManager().getAppSettings().getImeOnOrderQty());

            // At most four characters, so the largest typed quantity is 9999.
            mLotValue.setMaxLength(4);

            // Put back after setup so the rotated field shows what the user had typed.
            if (restoreStr != null) {
                this.mLotValue.setText(restoreStr);
            }

            // The array order matches the segment's children by index; each button gets its label
            // and its enum as a tag.
            final OrderTiming[] orderMthTypes = {OrderTiming.NORMAL,
                OrderTiming.TIMED, OrderTiming.OCO};

            // Read from the old segment before the reference is replaced, so a rotation keeps the
            // selected method.
            OrderTiming currentOrderMthType = null;
            if (mOrderMethodSeg != null) {
                RadioButton radioButton = mOrderMethodSeg.getSelectedChild();
                if (radioButton != null) {
                    currentOrderMthType = (OrderTiming) radioButton.getTag();
                }
            }

            mOrderMethodSeg = (CustomSegmentedGroup) mView.findViewById(R.id.seg_order_methods);
            for (int idx = 0; idx < mOrderMethodSeg.getChildCount(); idx++) {
                RadioButton rb = (RadioButton) mOrderMethodSeg.getChildAt(idx);
                rb.setText(orderMthTypes[idx].label);
                rb.setTag(orderMthTypes[idx]);
            }
            // Builds the sub-layout for the checked method, picks initial order types and expiry,
            // swaps the view in, and refreshes rate, position and profit/loss.
            mOrderMethodSeg.setOnCheckedChangeListener((group, checkedId) -> {
                OrderTiming checkedMethod;
                RadioButton orderMethodRadioButton = CloseOrderLayout.this.mOrderMethodSeg.getSelectedChild();

                CloseOrderPropertiesBaseLayout newContent = null;

                checkedMethod = (OrderTiming) orderMethodRadioButton.getTag();

                if (checkedMethod == OrderTiming.NORMAL) {
                    newContent = new CloseOrderNMOPropertiesLayout(getMainActivity(), CloseOrderLayout.this, orderBundle, mOrderCategories);
                }
                else if (checkedMethod == OrderTiming.TIMED) {
                    newContent = new CloseOrderSTOPropertiesLayout(getMainActivity(), CloseOrderLayout.this, orderBundle, mOrderCategories);
                }
                else if (checkedMethod == OrderTiming.OCO) {
                    newContent = new CloseOrderOCOPropertiesLayout(getMainActivity(), CloseOrderLayout.this, orderBundle, mOrderCategories);
                }
                else {
                    return;
                }

                AppSettings settings = getMainActivity().getFXManager().getAppSettings();

                OrderSubTypeB buyOrderType = null;
                BuySellType sellSide = null;
                OrderSubTypeB sellOrderType2nd = null;
                // Priority: the current sub-layout's values first, including on rotation, then the
                // amended order group, then the saved settings.
                if (mCurrentMethodContent != null) {
                    buyOrderType = mCurrentMethodContent.getCloseOrderType();
                    sellSide = mCurrentMethodContent.getSide();
                    sellOrderType2nd = mCurrentMethodContent.getCloseOrderType2nd();

                    orderExpireType = mCurrentMethodContent.orderExpireType;
                    orderExpireDate = mCurrentMethodContent.orderExpireDate;
                    orderExpireTime = mCurrentMethodContent.orderExpireTime;
                }
                else if (orderBundle != null) {

                    // Timed and plain variants of the first order fold into one subtype: TNARI to
                    // NARI, TSASI or SASI to SASI, CSASI or TCSASI to CSASI, TRAIL to TRAIL; any
                    // other type leaves it null.
                    switch (orderBundle.getOrder(1).getOrderType()) {
                        case TNARI: buyOrderType = OrderSubTypeB.NARI; break;
                        case TSASI: case SASI: buyOrderType = OrderSubTypeB.SASI; break;
                        case CSASI: case TCSASI: buyOrderType = OrderSubTypeB.CSASI; break;
                        case TRAIL: buyOrderType = OrderSubTypeB.TRAIL; break;
                        default: break;
                    }
                    sellSide = orderBundle.getBuySellType2();
                    // The second order's type is used only when OCO is checked.
                    if (checkedMethod == OrderTiming.OCO) {
                        switch (orderBundle.getOrder(2).getOrderType()) {
                            case CSASI: sellOrderType2nd = OrderSubTypeB.CSASI; break;
                            case TRAIL: sellOrderType2nd = OrderSubTypeB.TRAIL; break;
                            default: break;
                        }
                    }

                    orderExpireType = orderBundle.getOrder(1).getOrderExpireType();
                    orderExpireDate = orderBundle.getOrder(1).getOrderExpireDate();
                    orderExpireTime = orderBundle.getOrder(1).getOrderExpireTime();
                }
                else {
                    buyOrderType = OrderSubTypeB.fromCode(getFXManager().getAppSettings().getCloseOrderType());
                    // A new close order starts on the side opposite to the position.
                    sellSide = (BuySellType.opposite(position.getSide()));

                    orderExpireType = Validity.fromCode(settings.getOrderExpireType());
                }

                // Default expiry is now in Japan time with seconds zeroed, plus the configured
                // number of days, moved off a weekend; Thursday plus 2 days is Saturday, which
                // moves 2 more days to Monday at the same hour and minute.
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Japan"),
                            Locale.JAPAN);
                c.set(Calendar.SECOND,0);
                int i = settings.getOrderExpireInterval();
                c.add(Calendar.DAY_OF_MONTH, i);

                // Expiry falling on a weekend moves to the following Monday
                switch (c.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.SUNDAY: c.add(Calendar.DAY_OF_MONTH, 1); break;
                    case Calendar.SATURDAY: c.add(Calendar.DAY_OF_MONTH, 2); break;
                    default: break;
                }

                // Date and time are filled from the calendar only when neither the sub-layout nor
                // the order group supplied them.
                if (orderExpireDate == null) {
                    orderExpireDate = new DateField(c.get(Calendar.YEAR), (c.get(Calendar.MONTH) + 1), c.get(Calendar.DAY_OF_MONTH));
                }
                if (orderExpireTime == null) {
                    orderExpireTime = new TimeField(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), 0);
                }

                // When the class is unchanged the existing instance is kept and newContent is
                // dropped, so values entered in it survive.
                if (mCurrentMethodContent == null
                    || (mCurrentMethodContent.getClass() != newContent.getClass())) {
                    mCurrentMethodContent = newContent;
                }

                // The second leg defaults to CSASI when no earlier source chose a type.
                if (sellOrderType2nd == null) sellOrderType2nd = OrderSubTypeB.CSASI;

                // The old content is removed and any running slide cancelled, so the new view does
                // not start mid-animation.
                mContentContainer.removeAllViews();
                if (mContentContainer.getAnimation() != null) mContentContainer.getAnimation().cancel();

                mContentContainer.clearAnimation();
                mContentContainer.addView(
                    mCurrentMethodContent.getView(isConfigurationChanged,
                        buyOrderType,
                        sellSide,
                        sellOrderType2nd),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.FILL_PARENT));

                // These refreshes now reach the sub-layout, since mCurrentMethodContent was set
                // above.
                displayRate(cp);
                displayPosition();
                displayProfitLoss(getMainActivity().raptor.kaikeiCalculator.result);

                // Skipped when the default method is checked in code during setup.
                if (mIsShowContentWithAnimation){
                    OrderAnimationUtils.setLayoutAnim_slidedownfromtop(mContentContainer, getContext(), new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            // disable button
                            if (mOrderMethodSeg != null) {
                                // The segment ignores taps while the new content slides in and
                                // takes them again when it ends, so a second switch cannot start
                                // mid-animation.
                                mOrderMethodSeg.setClickable(false);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // enable button
                            if (mOrderMethodSeg != null) {
                                mOrderMethodSeg.setClickable(true);
                            }
                        }
                    });
                }

            });

            mOrderMethodSeg.doTheming();

            // Runs after mLotValue is set up and before the default method is checked.
            this.initInputValue();

            OrderTiming defaultOrderMethod;
            // For an amendment, a two-order group opens as OCO, otherwise TIMED if its first order
            // type is timed, else NORMAL; other categories reuse the method carried over from
            // rotation or the saved setting.
            if (orderBundle != null) {
                if (orderBundle.countOrders() == 2) {
                    defaultOrderMethod = OrderTiming.OCO;
                }
                else {
                    defaultOrderMethod = orderBundle.getOrder(1).getOrderType().timed ? OrderTiming.TIMED : OrderTiming.NORMAL;
                }
            }
            else {
                defaultOrderMethod = (currentOrderMthType == null
                                          ? OrderTiming.fromCode(this.getFXManager().getAppSettings().getCloseOrderMethod())
                                          : currentOrderMthType);
            }
            for (int ix = 0; ix < mOrderMethodSeg.getChildCount(); ix++) {
                RadioButton rb = (RadioButton) mOrderMethodSeg.getChildAt(ix);
                // Tags are enum constants, so identity comparison finds the button; checking it
                // fires the listener above, which builds the content.
                if (rb.getTag() == defaultOrderMethod) {
                    mIsShowContentWithAnimation = false;
                    rb.setChecked(true);
                    mIsShowContentWithAnimation = true;
                }
            }

            // Runs after the check, so an amendment disables exactly the unchecked buttons.
            setupViewForCategories(mOrderCategories);

        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            // The sub-layout is torn down before the subscriptions are disposed.
            if (mCurrentMethodContent != null) {
                mCurrentMethodContent.onDestroy();
            }

            mHandlerList.disposeAll();

        }

        @Override
        public void onResumeScreen() {
            super.onResumeScreen();

            AppContext raptor = getMainActivity().raptor;

            // Quote events carry a map by pair; a quote for cp refreshes the display, otherwise a
            // quote for cp's yen evaluation pair makes the sub-layout recompute its rate input
            // with no quote passed.
            mHandlerList.add(raptor.rateCache.broker.subscribe(e -> {
                Map<CurrencyPair, RateCache.Quote> quotes = (Map)e.extra;
                RateCache.Quote quote = quotes.get(cp);
                if (quote != null) {
                    displayRate(quote);
                }
                else if (cp.yenEvaluationSymbolCode != null) {
                    if (quotes.get(raptor.marketData.getPairByCode((int) cp.yenEvaluationSymbolCode.value)) != null) {

                        if (mCurrentMethodContent != null) mCurrentMethodContent.calcRateInput(null);
                    }
                }
            }));

            // Position events update only a single-position model: insert or update replaces a
            // matching record, remove disables the model when the removed list contains its id.
            mHandlerList.add(raptor.positionCache.notifier.subscribe(ev -> {
                new StringBuilder().append("position event [")
                .append(ev.name)
                .append("].");

                String positionId = position.getPositionId();

                switch (ev.name)
                {
                    case "insert":
                    case "update":
                    {
                        PositionRecord2 record = (PositionRecord2)ev.extra;
                        if (position.isSingle() && record.getPositionId().equals(positionId)) {
                            position.setPosition(record);
                            displayPosition();
                        }
                    }

                        break;
                    case "remove":
                    {

                        List<PositionRecord2> removePositions = Arrays.asList((PositionRecord2[])ev.extra);
                        if (position.isSingle() &&
                            CollectionUtils.indexOf(removePositions, x -> x.getPositionId().equals(positionId)) >= 0) {
                            position.disable();
                            displayPosition();
                        }
                    }

                    break;
                }
            }));

            // Every calculator result recomputes the total profit/loss shown in the rate view.
            mHandlerList.add(raptor.kaikeiCalculator.eventBus.subscribe(ev -> {
                new StringBuilder().append("kaikei event [")
                    .append(ev.name)
                    .append("].");

                KaikeiResult kaikeiResult = (KaikeiResult)ev.extra;
                displayProfitLoss(kaikeiResult);
            }));

            // On reconnect a single position is reloaded from the cache, or disabled if it is
            // gone; the position display is refreshed for every category.
            mHandlerList.add(raptor.subscribe(ev -> {
               switch (ev.name) {
                   case "connected":
                       if (position.isSingle()) {
                           PositionRecord2 record = raptor.positionCache.positions.get(position.getPositionId());
                           if (record != null) {
                               position.setPosition(record);
                           }
                           else {
                               position.disable();
                           }
                       }

                       displayPosition();
                       break;
               }
            }));
        }

        @Override
        public void onPauseScreen() {
            // Subscriptions are dropped here and added again on resume, so repeated pause and
            // resume do not stack handlers.
            mHandlerList.disposeAll();
            // When the current close type is STREAM, its lock segment is set back to locked on
            // pause.
            if (mCurrentMethodContent.orderLockSegmentedGroup != null
                && mCurrentMethodContent.getCloseOrderType() == OrderSubTypeB.STREAM) {
                mCurrentMethodContent.orderLockSegmentedGroup.setLock(true);
            }
        }

        private void displayPosition() {
            // Bulk settlement shows position count and total lots; close and amend show execution
            // time and closable quantity.
            switch (mOrderCategories) {
                case E_BULK_SETTLEMENT_ORDER: {
                    rateView.setAllSettlementPosition(position.getSide(), position.getExecPrice(), position.getPositionCount(), position.getTotalLotAmount());
                    break;
                }
                case E_ORDER_CLOSE:
                case E_ORDER_CHANGE_CLOSE: {
                    rateView.setCloseOrderPosition(position.getSide(), position.getExecPrice(), position.getExecDateTime(), position.getExitPossibleQty());
                    break;
                }
                default: break;
            }
        }

        private void displayProfitLoss(KaikeiResult aKaikeiResult) {
            if (aKaikeiResult == null || this.position == null) return;

            BigDecimal profit = this.position.computeTotalProfitLoss(aKaikeiResult);
            // A null result shows an empty text; otherwise longValue cuts off the fraction before
            // grouping, so 12345.6 shows as "12,345".
            this.rateView.setTotalProfitLossText( profit == null ? "" : String.format("%,3d", profit.longValue()));
        }

        private void displayRate(CurrencyPair aCurrencyPair) {
            AppContext raptor = getMainActivity().raptor;
            RateCache.Quote quote = raptor.rateCache.getQuote(aCurrencyPair);
            // The call does nothing unless a quote is cached for the pair.
            if (quote == null) return;

            displayRate(quote);
        }

        private void displayRate(RateCache.Quote aQuote) {
            // Needs both a quote and a sub-layout; the rate view is updated first, then the
            // sub-layout.
            if (aQuote == null || mCurrentMethodContent == null) return;

            this.rateView.setRate(aQuote);

            this.mCurrentMethodContent.refreshRate(aQuote);
        }

        @Override
        public void clearFocus() {
            super.clearFocus();

            // Focus is cleared on the activity's focused view and on the lot field, which may be
            // different views.
            View currentFocusView = mMainActivity.getCurrentFocus();
            if (currentFocusView != null) {
                currentFocusView.clearFocus();
            }

            if (mLotValue != null) mLotValue.clearFocus();
        }

        /**
         * Opens the next screen with no data bundle.
         */
        public void openNextScreen(BaseContentGroupLayout aLayout) {
            super.openNextScreen(aLayout, null);
        }

        public CurrencyPair getCP() {
            return this.cp;
        }

        public Validity getOrderExpireType() {
            return orderExpireType;
        }

        public void setOrderExpireType(Validity orderExpireType) {
            this.orderExpireType = orderExpireType;
        }

        public DateField getOrderExpireDate() {
            return orderExpireDate;
        }

        public void setOrderExpireDate(DateField orderExpireDate) {
            this.orderExpireDate = orderExpireDate;
        }

        public TimeField getOrderExpireTime() {
            return orderExpireTime;
        }

        public void setOrderExpireTime(TimeField orderExpireTime) {
            this.orderExpireTime = orderExpireTime;
        }

        public IntField getProfitLoss() {
            return profitLoss;
        }

        public void setProfitLoss(IntField profitLoss) {
            this.profitLoss = profitLoss;
        }

        public IntField getRateDiff() {
            return rateDiff;
        }

        public void setRateDiff(IntField rateDiff) {
            this.rateDiff = rateDiff;
        }

        public IntField getSlippage() {
            return slippage;
        }

        public void setSlippage(IntField slippage) {
            this.slippage = slippage;
        }

        public boolean isMarketOrderConfirm() {
            return isMarketOrderConfirm;
        }

        public void setMarketOrderConfirm(boolean marketOrderConfirm) {
            isMarketOrderConfirm = marketOrderConfirm;
        }

        /**
         * Close and amend read the lot field as a decimal and keep its unscaled value; bulk
         * settlement returns the total lot amount from the map, since its field is hidden.
         */
        public IntField getQty() {
            if (mOrderCategories != ORDER_CATEGORIES.E_BULK_SETTLEMENT_ORDER) {
                return new IntField(mLotValue.getValueAsDecimal().toUnscaledAtScale());
            }

            return this.position.getTotalLotAmount();
        }

        public DecimalField getRate() {
            return rate;
        }

        public void setRate(DecimalField rate) {
            this.rate = rate;
        }
}
