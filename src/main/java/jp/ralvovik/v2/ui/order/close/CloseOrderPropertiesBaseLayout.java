/*
 * Builds the form for a close order against an existing position. It inflates a subclass layout
 * and wires segmented controls for order type, side, price mode and expiry, then applies theming.
 * The three price fields (rate, profit/loss, rate diff) are kept consistent: whichever one is
 * enabled drives a recalculation of the other two. That recalculation runs from the live quote or
 * the position's exec price, and refreshRate reruns it on each quote update. Values move between
 * these views and closeOrderLayout, which holds the shared rate, profit/loss, rate diff, expiry,
 * quantity and position. The config-aware getView rebuilds the views while keeping typed text,
 * lock state and selections. Subclasses supply the layout id, theming resource lists,
 * closeOrderTypes and executeOrder, and report results through the dialog or toast helpers.
 */
package jp.ralvovik.v2.ui.order.close;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import com.welsavex.lib.picker.PickerCallback;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.OrderService;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.ui.DateTimeView;
import jp.ralvovik.ui.DateView;
import jp.ralvovik.ui.OrderLockSegmentedGroup;
import jp.ralvovik.ui.RateButtonView;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.CustomToast;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditText;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditTextListener;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;
import jp.ralvovik.v2.ui.order.OrderForm;
import jp.ralvovik.v2.ui.order.common.OrderUtils;

/**
 * 指定决济单属性基类界面
 */
public abstract class CloseOrderPropertiesBaseLayout {

    private static final String TAG = "CloseOrderPropertiesBaseLayout";

    /**
     * Shared order state and navigation owner: the inputs here read and write its rate,
     * profit/loss, rate diff and expiry, and take its quantity, position and currency pair.
     */
    final protected CloseOrderLayout closeOrderLayout;

    // 当前界面指定决济单种类
    protected Dates.OrderSubTypeB[] closeOrderTypes;

    // 当前界面指定决济单执行条件有效期类型
    protected Dates.Validity[] orderExpireTypes;

    /**
     * The view fields below are dereferenced by setupLayout and the calc methods without null
     * checks (except trail, spread, rate buttons and the expiry type segment), so they must be
     * bound before those run.
     */
    protected RateButtonView buyRateButton;
    /**
     * Child i is tagged with closeOrderTypes[i] in setupLayout; getCloseOrderType reads the tag of
     * the selected child.
     */
    protected CustomSegmentedGroup orderTypeSegment;
    /**
     * Child 0 is tagged SELL and child 1 BUY; initSide relies on the same index order.
     */
    protected CustomSegmentedGroup sellBuySegment;
    /**
     * Three children in fixed order: 0 selects the rate field, 1 profit/loss, 2 rate diff.
     */
    protected CustomSegmentedGroup rateSegment;
    /**
     * Present only in some layouts; when non-null its children are tagged DAY, GTC, GTDD, GTD in
     * that order.
     */
    protected CustomSegmentedGroup orderExpireTypeSegment;
    protected DateView orderExpireInput;
    protected DateTimeView orderExpireTimeInput;
    protected RateButtonView sellRateButton;
    protected TextView spLabel;
    protected ImeSwitchableEditText trailInput;
    protected TextView trailLabel;
    protected ImeSwitchableEditText rateInput;
    protected ImeSwitchableEditText profitLossInput;
    protected ImeSwitchableEditText rateDiffInput;
    protected Button mConfirmBtn;
    protected View mView;
    /**
     * Ask text of the last quote seen by refreshRate, or null when no quote was available.
     */
    protected String mCurrentAskRateValue;

    /**
     * Currently selected validity; kept across a rebuild, where it is re-checked after the new
     * views exist.
     */
    protected Dates.Validity orderExpireType;

    /**
     * Date part of the expiry, updated by both the date picker and the date-time picker listeners.
     */
    protected Dates.DateField orderExpireDate;

    /**
     * Time part of the expiry, set only from the date-time picker or closeOrderLayout.
     */
    protected Dates.TimeField orderExpireTime;

    /**
     * Dismissed and cleared by hideProgress; nothing in this class creates it.
     */
    protected AlertDialog progressDialog;

    protected ThemeManager mThemeManager;
    protected MainActivity mContext;

    protected OrderUtils.ORDER_CATEGORIES mOrderCategories;

    /**
     * True only while the config-aware getView rebuilds views; it stops initInputValue and the
     * order-type listener from overwriting restored values.
     */
    protected boolean isConfigurationChanged;
    /**
     * When non-null, initInputValue takes the rate and trail width from its order at index 1
     * instead of from settings.
     */
    protected OrderCache.OrderGroup orderBundle;

    protected OrderLockSegmentedGroup orderLockSegmentedGroup;

    /**
     * Debounces the confirm button; the result dialogs also set its locked flag while they are
     * open.
     */
    final protected BusyGuard fireControlTimer = new BusyGuard();

    /**
     * constructor
     *
     * @param parentActivity スクリーンを含むマスタースクリーン
     */
    public CloseOrderPropertiesBaseLayout(MainActivity parentActivity, CloseOrderLayout closeOrderLayout,
            OrderCache.OrderGroup orderBundle, OrderUtils.ORDER_CATEGORIES orderCategories) {
        // Only references are stored here; no view exists until getView inflates the layout.
        mContext = parentActivity;
        mThemeManager = mContext.getThemeManager();
        mOrderCategories = orderCategories;
        this.orderBundle = orderBundle;
        this.closeOrderLayout = closeOrderLayout;
    }

    /**
     * Drops the activity and theme references when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable {

        mThemeManager = null;
        mContext = null;

        super.finalize();
    }

    /* getView(...)による再初期化中は true */
    private boolean isChangingCloseOrderMethod = false;

    /**
     * Applies theming after the layout is fully set up, since it looks up views in mView and the
     * segment list supplied by the subclass.
     */
    private void doTheming() {
        doThemingForBackground();
        doThemingForTextLabels();
        doThemingForSegmentationButtons();
        doThemingForExecutionButton();
    }

    private void doThemingForBackground() {
        // Ids missing from the current layout are skipped, so one resource list can serve layouts
        // with differing contents.
        for (int resId : getRoundedRectBackgroundResources()) {
            if (mView.findViewById(resId) != null) {
                ThemeManager.setBackground(mView.findViewById(resId), mThemeManager.formatOrderRectBackground());
            }
        }
    }

    private void doThemingForExecutionButton() {
        mThemeManager.formatOrderExecutionButton(mConfirmBtn);
    }

    private void doThemingForSegmentationButtons() {
        // Null entries are tolerated because some segment groups exist only in certain layouts.
        for (CustomSegmentedGroup group : getSegmentationControlList()) {
            if (group != null) {
                group.doTheming();
            }
        }
    }

    private void doThemingForTextLabels() {
        for (int resId : getTextLabelResources()) {
            if (mView.findViewById(resId) != null) {
                mThemeManager.formatTextLabel((TextView) mView.findViewById(resId));
            }
        }
    }

    /**
     * レイアウト
     *
     * @return View
     */
    public View getView() {
        // Each call inflates a fresh view tree, replacing mView; views bound by earlier calls
        // become stale.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent; the caller attaches the returned view.
        mView = inflater.inflate(getLayoutId(), null);

        mConfirmBtn = (Button) mView.findViewById(R.id.btn_order_confirm);
        if (mConfirmBtn != null) {
            // A click is ignored while the guard reports busy; otherwise the time is stamped
            // before executeOrder so an immediate second tap is ignored.
            mConfirmBtn.setOnClickListener(v -> {
                if (fireControlTimer.isBusy()) {
                    return;
                }
                fireControlTimer.lastActionMillis = System.currentTimeMillis();
                executeOrder();
            });
        }

        // 共通項目の設定
        setupLayout();
        // 注文区分でレイアウトの調整
        setupLayoutWithOrderCategories(mOrderCategories);
        // テーマ背景
        doTheming();

        // Returned after listeners, category-specific labels and theming are all applied.
        return mView;
    }

    /**
     * サイド、指定決済単タイプ、その他ボタンの状態を保持しながら
     * レイアウトを初期化する。
     */
    public View getView(boolean conf, Dates.OrderSubTypeB closeOrderType,
            Dates.BuySellType side, Dates.OrderSubTypeB closeOrderType2nd) {
        // Text captured from the old views before re-inflation; null means nothing to restore.
        String rateValue = null;
        String profitLossValue = null;
        String rateDiffValue = null;
        String trailValue = null;
        // Default button enablement follows the side: only the button matching the side starts
        // enabled.
        boolean sellLock = side == Dates.BuySellType.SELL;
        boolean buyLock = side == Dates.BuySellType.BUY;

        // On a configuration change the old fields still point at the previous views, so their
        // text and button enablement are read before getView replaces them.
        if (conf) {
            if (rateInput != null) {
                rateValue = rateInput.getText().toString();
            }
            if (profitLossInput != null) {
                profitLossValue = profitLossInput.getText().toString();
            }
            if (rateDiffInput != null) {
                rateDiffValue = rateDiffInput.getText().toString();
            }
            if (trailInput != null) {
                trailValue = trailInput.getText().toString();
            }
            if (sellRateButton != null) {
                sellLock = sellRateButton.isEnabled(); // ロック状態を保持する
            }
            if (buyRateButton != null) {
                buyLock = buyRateButton.isEnabled(); // ロック状態を保持する
            }
        }

        // Both flags must be set before getView, because inflating and reselecting the order type
        // fires the order-type listener.
        isChangingCloseOrderMethod = true;

        isConfigurationChanged = conf;
        // After this line every view field refers to the new layout.
        View view = getView();
        initSide(side);
        // Selecting the type fires the order-type listener; with the flags set it only switches
        // the input area.
        initCloseOrderType(closeOrderType);
        initCloseOrderType2nd(closeOrderType2nd);
        // Cleared before the text restore so later listener activity behaves normally.
        isConfigurationChanged = false;
        isChangingCloseOrderMethod = false;

        // Restored after initialisation so these captured values win over any defaults set during
        // it.
        if (rateInput != null && rateValue != null) {
            rateInput.setText(rateValue);
        }
        if (profitLossInput != null && profitLossValue != null) {
            profitLossInput.setText(profitLossValue);
        }
        if (rateDiffInput != null && rateDiffValue != null) {
            rateDiffInput.setText(rateDiffValue);
        }
        if (trailInput != null && trailValue != null) {
            trailInput.setText(trailValue);
        }
        // Expiry type is re-checked after the rebuild using the field kept from before; tags are
        // enum constants, so identity comparison matches.
        if (orderExpireTypeSegment != null && orderExpireType != null) {
            for (int i = 0; i < orderExpireTypeSegment.getChildCount(); i++) {
                RadioButton child = (RadioButton) orderExpireTypeSegment.getChildAt(i);
                if (child.getTag() == orderExpireType) {
                    child.setChecked(true);
                }
            }
        }
        // Restores the previous enablement; for example a SELL form whose sell button was disabled
        // before rotation stays disabled.
        if (sellRateButton != null) {
            sellRateButton.setEnabled(sellLock);
        }
        if (buyRateButton != null) {
            buyRateButton.setEnabled(buyLock);
        }

        return view;
    }

    // 注文区分に応じてレイアウトを調整する
    protected void setupLayoutWithOrderCategories(OrderUtils.ORDER_CATEGORIES orderCategories) {
        // Stores the category so later steps such as initCloseOrderType can check it.
        mOrderCategories = orderCategories;

        // In change-close mode the confirm button is relabelled with the correction screen name.
        if (orderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_CLOSE) {
            mConfirmBtn.setText(R.string.SCREENNAME_CORRECT_CLOSE_ORDER);
        }
    }

    protected abstract int getLayoutId();

    /**
     * 入力欄の初期値を設定する
     */
    protected void initInputValue() {
        // Skipped during a rebuild so restored text is not overwritten with defaults.
        if (isConfigurationChanged) {
            return;
        }

        // Number of decimal places of the current currency pair, used as the scale for rate and
        // trail inputs.
        int decimalEffectiveDigit = closeOrderLayout.getCP().decimalEffectiveDigit;
        OrderSettings orderSettings = getCurrencyPairSetting();

        // レートの設定
        if (orderBundle != null) {
            // For an existing order bundle, the order price is preferred and the trigger price is
            // the fallback; neither being set leaves the field unchanged.
            if (orderBundle.getOrder(1).getOrderPrice() != null) {
                rateInput.setText(orderBundle.getOrder(1).getOrderPrice().toString());
            } else if (orderBundle.getOrder(1).getTriggerPrice() != null) {
                rateInput.setText(orderBundle.getOrder(1).getTriggerPrice().toString());
            }
        } else if (getSide() != null) {
            // ボタンがアクティブの場合のみ
            if (rateInput.isEnabled()) {
                // A rate already stored on closeOrderLayout wins; otherwise a default is computed
                // from the configured pips offset, and a null result leaves the field as is.
                Dates.DecimalField rate = closeOrderLayout.getRate() != null ? closeOrderLayout.getRate() :
                    calcRateValue(getCloseOrderType(), orderSettings.orderPricePips);
                if(rate != null) rateInput.setText(rate.toString() );

            } else if (profitLossInput.isEnabled()) {
                // With no stored profit/loss, 0 is formatted, for example 0 becomes "  0" followed
                // by the yen label.
                String value = getProfitLossText(closeOrderLayout.getProfitLoss() != null ? closeOrderLayout.getProfitLoss().value : 0);
                profitLossInput.setText(value);

            } else if (rateDiffInput.isEnabled()) {
                // Rate diff falls back to the settings' orderPricePips as a plain integer string.
                String value = closeOrderLayout.getRateDiff() != null ? closeOrderLayout.getRateDiff().toString() : Integer
                    .toString(orderSettings.orderPricePips);
                rateDiffInput.setText(value);
            }
        }
        // Scale is applied after the text is set, for every branch including the order-bundle one.
        rateInput.setScale(decimalEffectiveDigit);

        // Refreshing with a null quote fetches the latest one, updates the rate buttons and
        // recalculates the two non-driving price fields.
        refreshRate(null);

        // トレール幅の設定
        if (trailInput != null) {
            // The trail width from an existing order is copied only when it is set; settings are
            // not consulted in that case.
            if (null != orderBundle) {
                if (orderBundle.getOrder(1).getAdjPrice() != null) {
                    trailInput.setText(orderBundle.getOrder(1).getAdjPrice().toString());
                }
            }
            else {
                if (getSide() != null) {
                    // The settings default is written only into an empty field, so a width typed
                    // earlier survives.
                    if (trailInput.getText().toString().equals("")) {
                        trailInput.setText(new Dates.DecimalField(orderSettings.adjPrice, decimalEffectiveDigit).toString());
                    }
                }
            }
            // Applied whenever the trail field exists, regardless of which branch filled it.
            trailInput.setScale(decimalEffectiveDigit);
        }
    }

    /**
     * Checks the side's segment child (0 for SELL, 1 for BUY) and enables only the matching rate
     * button; any side other than SELL maps to index 1.
     */
    protected void initSide(Dates.BuySellType side) {
        if (sellBuySegment != null) {
            ((RadioButton) sellBuySegment.getChildAt(side == Dates.BuySellType.SELL ? 0 : 1)).setChecked(true);
            sellBuySegment.setSegmentEnabled(false, side == Dates.BuySellType.SELL ? 0 : 1);
        }

        if (sellRateButton != null) {
            sellRateButton.setEnabled(side == Dates.BuySellType.SELL);
        }

        if (buyRateButton != null) {
            buyRateButton.setEnabled(side == Dates.BuySellType.BUY);
        }
    }

    /**
     * Selects the child whose tag equals the given type, falling back to child 0 when none
     * matches. In change-close mode every other type is disabled so the type cannot be changed.
     */
    protected void initCloseOrderType(Dates.OrderSubTypeB closeOrderType) {
        if (orderTypeSegment == null) {
            return;
        }

        int checkIndex = 0;
        for (int i = 0; i < orderTypeSegment.getChildCount(); i++) {
            RadioButton child = (RadioButton) orderTypeSegment.getChildAt(i);
            if (child.getTag() == closeOrderType) {
                checkIndex = i;
            } else {
                if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_CLOSE) {
                    child.setEnabled(false);
                }
            }
        }

        ((RadioButton) orderTypeSegment.getChildAt(checkIndex)).setChecked(true);
    }

    /**
     * Empty hook for layouts that offer a second order type; getCloseOrderType2nd is its
     * counterpart.
     */
    protected void initCloseOrderType2nd(Dates.OrderSubTypeB closeOrderType2nd) {
    }

    /**
     * Picks the price mode from closeOrderLayout: profit/loss if stored, else rate diff if stored,
     * else rate. Checking the child fires the rate-mode listener.
     */
    protected void initCommonInputValue() {
        int rateSegmentIndex = 0;
        if (closeOrderLayout.getProfitLoss() != null) {
            rateSegmentIndex = 1;

        } else if (closeOrderLayout.getRateDiff() != null) {
            rateSegmentIndex = 2;
        }
        ((RadioButton) rateSegment.getChildAt(rateSegmentIndex)).setChecked(true);

        // Expiry values are copied from closeOrderLayout only on a fresh build; a rebuild keeps
        // the fields already held.
        if (!isConfigurationChanged) {
            orderExpireType = closeOrderLayout.getOrderExpireType();
            orderExpireDate = closeOrderLayout.getOrderExpireDate();
            orderExpireTime = closeOrderLayout.getOrderExpireTime();

            if (orderExpireTypeSegment != null) {
                for (int i = 0; i < orderExpireTypeSegment.getChildCount(); i++) {
                    RadioButton child = (RadioButton) orderExpireTypeSegment.getChildAt(i);
                    if (child.getTag() == orderExpireType) {
                        child.setChecked(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the tag of the selected child, or null when nothing is selected.
     */
    protected Dates.OrderSubTypeB getCloseOrderType() {
        if (orderTypeSegment.getSelectedChild() != null) {
            return (Dates.OrderSubTypeB) orderTypeSegment.getSelectedChild().getTag();
        } else {
            return null;
        }
    }

    /**
     * Base forms have no second order type; overriding layouts return their own.
     */
    protected Dates.OrderSubTypeB getCloseOrderType2nd() {
        return null;
    }

    /**
     * Looks up the per-pair settings whose symbolCode equals the current pair's symbolCode.
     */
    protected OrderSettings getCurrencyPairSetting() {
        CurrencyPair cp = closeOrderLayout.getCP();
        return CollectionUtils.findFirst((Iterable) mContext.getFXManager().getAppSettings().getCurrencyPairs(),
            (CollectionUtils.Predicate<OrderSettings>) setting -> setting.symbolCode == cp.symbolCode);
    }

    /**
     * Reads the side from the selected child's tag; null when neither SELL nor BUY is checked,
     * which callers treat as "no defaults".
     */
    protected Dates.BuySellType getSide() {
        if (sellBuySegment.getSelectedChild() != null) {
            return (Dates.BuySellType) sellBuySegment.getSelectedChild().getTag();
        } else {
            return null;
        }
    }

    /**
     * Formats with a grouping separator and minimum width 3, then the yen label; for example
     * 1234567 gives "1,234,567" plus the label, and 5 gives "  5" plus the label.
     */
    protected String getProfitLossText(long value) {
        return String.format("%,3d" + mContext.getResources().getString(R.string.label_yen), Long.valueOf(value));
    }

    /**
     * Inverse of getProfitLossText: strips everything except digits and minus signs, so "-1,234"
     * plus the label becomes "-1234". An unparsable result gives 0.
     */
    protected long getProfitLossValue(ImeSwitchableEditText input) {
        String price = input.getText().toString().replaceAll("[^\\-\\d]", "");

        Dates.DecimalField parsed = Dates.DecimalField.parse(price);
        return parsed != null ? parsed.toUnscaledAtScale() : 0;
    }

    /**
     * 入力中の欄（レート・損益・値差）をもとに他の欄を計算する
     */
    protected void calcRateInput(RateCache.Quote inputRate) {
        // レート入力欄が非表示の場合は計算しない
        if (rateSegment.getVisibility() == View.GONE) {
            return;
        }
        // 指値決済以外は計算しない
        if (!(getCloseOrderType() == Dates.OrderSubTypeB.SASI || getCloseOrderType() == Dates.OrderSubTypeB.CSASI)) {
            return;
        }
        // Recalculation is skipped when the rate area is hidden (trail), when the type is neither
        // SASI nor CSASI, or when no quote exists and prices are based on the live rate. The quote
        // passed in from refreshRate is preferred over a new lookup.
        RateCache.Quote quote = inputRate != null ? inputRate : mContext.raptor.rateCache.getQuote(closeOrderLayout.getCP()); // 現在のRATE値(bid,ask, 等)
        // Without a quote there is nothing to calculate from when the price origin is the rate.
        if (quote == null && isCloseOrderPriceOriginRate()) {
            return;
        }

        // The enabled field is the source; only the other two are rewritten. The rate-mode
        // listener and each field's edit callback enable exactly one of them.
        if (rateInput.isEnabled()) {
            calcProfitLossAndRateDiff(quote, getCloseOrderType(), rateInput, profitLossInput, rateDiffInput);
        } else if (profitLossInput.isEnabled()) {
            // 損益からレートと値差を計算
            calcRateAndRateDiff(quote, getCloseOrderType(), rateInput, profitLossInput, rateDiffInput);
        } else if (rateDiffInput.isEnabled()) {
            // 値差からレートと損益を計算
            calcRateAndProfitLoss(quote, getCloseOrderType(), rateInput, profitLossInput, rateDiffInput);
        }
    }

    // レートから損益と値差を計算する
    protected void calcProfitLossAndRateDiff(RateCache.Quote quote, Dates.OrderSubTypeB closeOrderType,
            ImeSwitchableEditText rateText, ImeSwitchableEditText profitLossText, ImeSwitchableEditText rateDiffText) {
        // Base is the live bid for SELL or ask for BUY when the price-origin setting selects the
        // rate; otherwise it is the position's exec price.
        long qty = closeOrderLayout.getQty().value;
        BigDecimal rate = rateText.getValueAsDecimal().toBigDecimal();
        OrderForm.ClosePositionModel position = closeOrderLayout.position;
        BigDecimal base;
        BigDecimal diff;
        // The subtraction order flips with side and type so the diff sign follows the direction of
        // the close: SELL with SASI and BUY with non-SASI both use rate minus base.
        if (getSide() == Dates.BuySellType.SELL) {
            base = (isCloseOrderPriceOriginRate() ? quote.getBid() : position.getExecPrice()).toBigDecimal();
            if (closeOrderType == Dates.OrderSubTypeB.SASI) {
                diff = rate.subtract(base);
            } else {
                diff = base.subtract(rate);
            }
        } else {
            base = (isCloseOrderPriceOriginRate() ? quote.getAsk() : position.getExecPrice()).toBigDecimal();
            if (closeOrderType != Dates.OrderSubTypeB.SASI) {
                diff = rate.subtract(base);
            } else {
                diff = base.subtract(rate);
            }
        }
        // The decimal diff is shown through its unscaled digits; for example a BUY non-SASI close
        // at 150.25 against an ask of 150.00 gives a diff of 0.25, displayed by its unscaled
        // value.
        rateDiffText.setText(Long.toString(Dates.DecimalField.parse(diff.toString()).unscaled));
        // Profit/loss is computed from the position, the entered rate and the closing quantity,
        // then formatted with the yen label.
        profitLossText.setText(getProfitLossText(OrderForm.computeProfitByClosePosition(mContext.raptor,
            closeOrderLayout.position, rate, qty)));
    }

    // 値差からレートと損益を計算する
    protected void calcRateAndProfitLoss(RateCache.Quote quote, Dates.OrderSubTypeB closeOrderType,
            ImeSwitchableEditText rateText, ImeSwitchableEditText profitLossText, ImeSwitchableEditText rateDiffText) {
        long qty = closeOrderLayout.getQty().value;
        int decimalEffectiveDigit = closeOrderLayout.getCP().decimalEffectiveDigit;
        OrderForm.ClosePositionModel position = closeOrderLayout.position;
        // Converts the entered diff, an integer count of smallest units, to a decimal at the
        // pair's scale, so with 2 digits an input of 25 becomes 0.25.
        BigDecimal diff = new Dates.DecimalField(rateDiffText.getValueAsDecimal().toUnscaledAtScale(), decimalEffectiveDigit).toBigDecimal();
        BigDecimal base;
        BigDecimal rate;
        // Mirrors calcProfitLossAndRateDiff: SELL with SASI and BUY with non-SASI add the diff to
        // the base, the other cases subtract it.
        if (getSide() == Dates.BuySellType.SELL) {
            base = (isCloseOrderPriceOriginRate() ? quote.getBid() : position.getExecPrice()).toBigDecimal();
            if (closeOrderType == Dates.OrderSubTypeB.SASI) {
                rate = base.add(diff);
            } else {
                rate = base.subtract(diff);
            }
        } else {
            base = (isCloseOrderPriceOriginRate() ? quote.getAsk() : position.getExecPrice()).toBigDecimal();
            if (closeOrderType != Dates.OrderSubTypeB.SASI) {
                rate = base.add(diff);
            } else {
                rate = base.subtract(diff);
            }
        }
        // A negative rate is clamped to 0 before scaling; profit/loss below is still computed from
        // the unclamped rate.
        rateText.setText(Dates.DecimalField.parse(rate.signum() == -1 ? "0" : rate.toString()).withScale(decimalEffectiveDigit).toString());
        profitLossText.setText(getProfitLossText(OrderForm.computeProfitByClosePosition(mContext.raptor,
            closeOrderLayout.position, rate, qty)));
    }

    // 損益からレートと値差を計算する
    protected void calcRateAndRateDiff(RateCache.Quote quote, Dates.OrderSubTypeB closeOrderType,
            ImeSwitchableEditText rateText, ImeSwitchableEditText profitLossText, ImeSwitchableEditText rateDiffText) {
        // Derives the rate from the position's own side and exec price, regardless of the
        // price-origin setting.
        Dates.DecimalField profit = profitLossText.getValueAsDecimal();
        long qty = closeOrderLayout.getQty().value;
        Dates.DecimalField base = closeOrderLayout.position.getExecPrice();
        // The computed rate is written first; the diff is then measured from the base chosen by
        // side and origin.
        Dates.DecimalField rate = OrderForm.computeRateByProfit(mContext.raptor, closeOrderLayout.getCP(),
            closeOrderLayout.position.getSide(), base, profit.toUnscaledAtScale(), qty);
        rateText.setText(rate.toString());
        long minuend;
        long subtrahend;
        // When the origin is the live rate, the base switches from exec price to the bid (SELL) or
        // ask (BUY) for the diff only.
        if (getSide() == Dates.BuySellType.SELL) {
            if (isCloseOrderPriceOriginRate()) {
                base = quote.getBid();
            }
            if (closeOrderType == Dates.OrderSubTypeB.SASI) {
                minuend = rate.unscaled;
                subtrahend = base.unscaled;
            } else {
                minuend = base.unscaled;
                subtrahend = rate.unscaled;
            }
        } else {
            if (isCloseOrderPriceOriginRate()) {
                base = quote.getAsk();
            }
            if (closeOrderType != Dates.OrderSubTypeB.SASI) {
                minuend = rate.unscaled;
                subtrahend = base.unscaled;
            } else {
                minuend = base.unscaled;
                subtrahend = rate.unscaled;
            }
        }
        // The diff is the difference of unscaled values, so 150.25 against 150.00 at 2 digits
        // gives 25.
        rateDiffText.setText(Long.toString(minuend - subtrahend));
    }

    /**
     * 設定のpips幅から決済注文レートの初期値を計算する
     *
     * closeOrderType 指値決済、即決決済等
     **/
    protected Dates.DecimalField calcRateValue(Dates.OrderSubTypeB closeOrderType, int orderPricePips) {
        // No default can be derived without a quote, so null is returned and the caller leaves the
        // rate field unchanged.
        RateCache.Quote quote = mContext.raptor.rateCache.getQuote(closeOrderLayout.getCP());
        if (quote == null) {
            return null;
        }

        long resultValue = 0;

        // Arithmetic is done on unscaled integers, so orderPricePips is added in the same smallest
        // units.
        long execPrice = closeOrderLayout.position.getExecPrice().unscaled;

        // Example: SELL with SASI, base bid unscaled 14523 and 20 pips gives 14543; with a
        // non-SASI type it gives 14503.
        if (getSide() == Dates.BuySellType.SELL) {
            // value calculation when sell
            long base = isCloseOrderPriceOriginRate() ? quote.getBid().unscaled : execPrice;
            // value calculation when SASI
            if (closeOrderType == Dates.OrderSubTypeB.SASI) {
                resultValue = base + orderPricePips;
            } else {
                resultValue = base - orderPricePips;
            }
        } else if (getSide() == Dates.BuySellType.BUY) {
            // value calculation when buy
            long base = isCloseOrderPriceOriginRate() ? quote.getAsk().unscaled : execPrice;

            // value calculation when SASI
            if (closeOrderType != Dates.OrderSubTypeB.SASI) {
                resultValue = base + orderPricePips;
            } else {
                resultValue = base - orderPricePips;
            }
        } else {
            return null; // when side is null
        }

        // avoid result having minus
        if (resultValue < 0) {
            resultValue = 0;
        }

        // Rebuilt as a decimal at the pair's number of digits.
        return new Dates.DecimalField(resultValue, closeOrderLayout.getCP().decimalEffectiveDigit);
    }

    /**
     * Wires all listeners and labels; closeOrderTypes must already hold one entry per order-type
     * child, or the loop below runs past the children.
     */
    protected void setupLayout() {
        int currentIndex = 0;
        AppSettings appSettings = mContext.getFXManager().getAppSettings();

        for (int i = 0; i < closeOrderTypes.length; i++) {
            RadioButton child = (RadioButton) orderTypeSegment.getChildAt(i);
            child.setText(closeOrderTypes[i].shortLabel);
            child.setTag(closeOrderTypes[i]);
        }

        // Fires whenever the order type is checked, including during initCloseOrderType; switches
        // the visible input area before any recalculation.
        orderTypeSegment.setOnCheckedChangeListener((group, checkedId) -> {

            clearFocus();

            // 入力エリアの表示を切り替える
            setupRateInputArea();
            // 画面の再生成中は計算しない
            if (!isConfigurationChanged) {
                // 再初期化中以外はレートをクリアする
                if (!isChangingCloseOrderMethod) {
                    // A user-initiated type change discards the stored rate so initInputValue
                    // recomputes a default for the new type.
                    closeOrderLayout.setRate(null);
                }

                initInputValue();

                // ロックのタイプを切り替える

                if (orderLockSegmentedGroup != null) {
                    // The lock control is set to locked only for the STREAM type.
                    orderLockSegmentedGroup.setLock(getCloseOrderType() == Dates.OrderSubTypeB.STREAM);
                }
            }

        });

        // Fixed tag order that initSide and getSide rely on.
        Dates.BuySellType[] types = new Dates.BuySellType[] { Dates.BuySellType.SELL, Dates.BuySellType.BUY };
        for (int i = 0; i < sellBuySegment.getChildCount(); i++) {
            RadioButton child = (RadioButton) sellBuySegment.getChildAt(i);
            child.setTag(types[i]);
        }

        // Switching price mode stores the currently typed value of the newly selected field on
        // closeOrderLayout, clears the other two, enables only that field, then recalculates.
        rateSegment.setOnCheckedChangeListener((group, checkedId) -> {

            clearFocus();
            // 選択されている入力欄のみアクティブ化
            rateInput.setActivated(((RadioButton) rateSegment.getChildAt(0)).isChecked());
            profitLossInput.setActivated(((RadioButton) rateSegment.getChildAt(1)).isChecked());
            rateDiffInput.setActivated(((RadioButton) rateSegment.getChildAt(2)).isChecked());

            if (((RadioButton) rateSegment.getChildAt(0)).isChecked()) {
                if (!rateInput.getText().toString().equals("")) {
                    // An empty rate field keeps the previously stored rate rather than clearing
                    // it.
                    closeOrderLayout.setRate(Dates.DecimalField.parse(rateInput.getText().toString()));
                }
                closeOrderLayout.setProfitLoss(null);
                closeOrderLayout.setRateDiff(null);

                rateInput.setEnabled(true);
                profitLossInput.setEnabled(false);
                rateDiffInput.setEnabled(false);

            } else if (((RadioButton) rateSegment.getChildAt(1)).isChecked()) {
                closeOrderLayout.setRate(null);
                if (!profitLossInput.getText().toString().equals("")) {
                    closeOrderLayout.setProfitLoss(new Dates.IntField(getProfitLossValue(profitLossInput)));
                }
                closeOrderLayout.setRateDiff(null);

                rateInput.setEnabled(false);
                profitLossInput.setEnabled(true);
                rateDiffInput.setEnabled(false);

            } else if (((RadioButton) rateSegment.getChildAt(2)).isChecked()) {
                closeOrderLayout.setRate(null);
                closeOrderLayout.setProfitLoss(null);
                if (!rateDiffInput.getText().toString().equals("")) {
                    // Only non-empty text is parsed; an empty diff leaves the stored diff null.
                    closeOrderLayout.setRateDiff(Dates.IntField.parse(rateDiffInput.getText().toString()));
                }
                rateInput.setEnabled(false);
                profitLossInput.setEnabled(false);
                rateDiffInput.setEnabled(true);
            }

            // Null makes calcRateInput fetch the latest quote itself.
            calcRateInput(null);
        });

        rateInput.setup(new ImeSwitchableEditTextListener() {

            @Override
            public String completeEditText(ImeSwitchableEditText sender, String endEditValue) {
                // 入力されたレートから損益と値差を計算
                closeOrderLayout.setRate(Dates.DecimalField.parse(endEditValue));
                // The committed text is stored on closeOrderLayout and written back before the
                // other fields are recalculated.
                rateInput.setText(endEditValue);
                calcRateInput(null);

                return endEditValue;
            }

            @Override
            public String getSourceText(ImeSwitchableEditText sender) {
                // 損益決済と値差決済ボタン無効化
                profitLossInput.setEnabled(false);
                // Entering the rate field disables the other two inputs so calcRateInput treats
                // rate as the source.
                rateDiffInput.setEnabled(false);

                return sender.getText().toString();
            }

            @Override
            public void onClick(View view) {
                // ピッカー表示
                int effectiveDigit = closeOrderLayout.getCP().decimalEffectiveDigit;
                // The picker starts from the current rate converted to pips, with values at or
                // below 0 shown as 0.
                int currentValue = OrderUtils.rateToPips(rateInput.getValue(), effectiveDigit);
                mContext.getHelper().showPicker(
                    mContext.getString(R.string.ORDER_ACTIONSHEET_RATE_LABEL),
                    effectiveDigit,
                    999999,
                    currentValue <= 0 ? 0 : currentValue,
                    new PickerCallback() {
                        @Override
                        public void onRespondResultListener(String selectedItem) {
                            // A picker choice is handled like a typed value: stored, shown, then
                            // recalculated.
                            closeOrderLayout.setRate(Dates.DecimalField.parse(selectedItem));
                            rateInput.setText(selectedItem);
                            calcRateInput(null);
                        }

                        @Override
                        public void onCancelListener() {
                        }
                    }, mContext);
            }

            @Override
            public void setImeType(ImeSwitchableEditText sender, Dates.InputMode imeType) {
                // The chosen input mode is saved to the shared price IME setting, which all four
                // fields use.
                appSettings.setImeOnOrderPrice(imeType);
            }
        }, appSettings.getImeOnOrderPrice(), closeOrderLayout.getCP().decimalEffectiveDigit);

        // レート Textの最大文字数を設定
        rateInput.setMaxLength(7);

        // 損益決済注文のIMEキーボード
        profitLossInput.setup(new ImeSwitchableEditTextListener() {

            @Override
            public String completeEditText(ImeSwitchableEditText sender, String endEditValue) {
                closeOrderLayout.setProfitLoss(Dates.IntField.parse(endEditValue));
                // The committed text is reformatted with grouping and the yen label, and that
                // formatted text is returned.
                String text = getProfitLossText(Long.parseLong(endEditValue));
                profitLossInput.setText(text);
                calcRateInput(null);

                return text;
            }

            @Override
            public String getSourceText(ImeSwitchableEditText sender) {
                // 指値決済と値差決済ボタン無効化
                rateInput.setEnabled(false);
                rateDiffInput.setEnabled(false);

                // The edit session starts from the bare number, for example "-1234" rather than
                // "-1,234" plus the label.
                return Long.toString(getProfitLossValue(profitLossInput));
            }

            @Override
            public void onClick(View v) {
                // 損益決済がクリックされたときの処理
                mContext.getHelper().showPickerLimitValue(
                    mContext.getString(R.string.ORDER_ACTIONSHEET_PROFIT_LOSS_LABEL),
                    Integer.valueOf(9999999),
                    true,
                    Integer.valueOf((int) getProfitLossValue(profitLossInput)),
                    new PickerCallback() {
                        @Override
                        public void onRespondResultListener(String selectedItem) {
                            closeOrderLayout.setProfitLoss(Dates.IntField.parse(selectedItem));
                            // The display is rebuilt from the parsed value just stored, so the
                            // field always shows the formatted form.
                            profitLossInput.setText(getProfitLossText(closeOrderLayout.getProfitLoss().value));
                            calcRateInput(null);
                        }

                        @Override
                        public void onCancelListener() {
                        }
                    }, mContext);
            }

            @Override
            public void setImeType(ImeSwitchableEditText sender, Dates.InputMode imeType) {
                appSettings.setImeOnOrderPrice(imeType);
            }
        }, appSettings.getImeOnOrderPrice(), true);
        // Ten characters allows the grouped digits plus sign.
        profitLossInput.setMaxLength(10);

        // 値差決済注文IMEキーボード
        rateDiffInput.setup(new ImeSwitchableEditTextListener() {

            @Override
            public String completeEditText(ImeSwitchableEditText sender, String endEditValue) {
                closeOrderLayout.setRateDiff(Dates.IntField.parse(endEditValue));
                rateDiffInput.setText(endEditValue);
                calcRateInput(null);
                return endEditValue;
            }

            @Override
            public String getSourceText(ImeSwitchableEditText sender) {
                // 指値決済と損益決済ボタン無効化
                rateInput.setEnabled(false);
                profitLossInput.setEnabled(false);

                // A negative diff is replaced by 0 at the start of editing, so editing starts from
                // a non-negative value.
                Dates.IntField amount = Dates.IntField.parse(sender.getText().toString());
                if ((int) amount.value < 0) {
                    amount = new Dates.IntField(0);
                }

                return amount.toString();

            }

            @Override
            public void onClick(View v) {
                // Parses the field's value as an int for the picker start value; values at or
                // below 0 start at 0.
                int currentValue = Integer.parseInt(rateDiffInput.getValue());
                mContext.getHelper().showPickerLimitValue(
                    mContext.getString(R.string.ORDER_ACTIONSHEET_RATE_DIFF_LABEL),
                    Integer.valueOf(9999999),
                    Integer.valueOf(currentValue <= 0 ? 0 : currentValue),
                    new PickerCallback() {
                        @Override
                        public void onRespondResultListener(String selectedItem) {
                            closeOrderLayout.setRateDiff(Dates.IntField.parse(selectedItem));
                            rateDiffInput.setText(selectedItem);
                            calcRateInput(null);
                        }

                        @Override
                        public void onCancelListener() {
                        }
                    }, mContext);
            }

            @Override
            public void setImeType(ImeSwitchableEditText sender, Dates.InputMode imeType) {
                appSettings.setImeOnOrderPrice(imeType);
            }
        }, appSettings.getImeOnOrderPrice());
        // 値差Textの最大文字数を設定
        rateDiffInput.setMaxLength(6);

        // Trail注文 IMEキーボード
        if (trailInput != null) {
            // The trail listener only edits the field's text; unlike the price fields it stores
            // nothing on closeOrderLayout and triggers no recalculation.
            trailInput.setup(new ImeSwitchableEditTextListener() {
                @Override
                public String completeEditText(ImeSwitchableEditText sender, String endEditValue) {
                    return endEditValue;
                }

                @Override
                public String getSourceText(ImeSwitchableEditText sender) {
                    return sender.getText().toString();
                }

                @Override
                public void onClick(View v) {
                    int effectiveDigit = closeOrderLayout.getCP().decimalEffectiveDigit;

                    mContext.getHelper().showPicker(
                        mContext.getString(R.string.ORDER_ACTIONSHEET_TRAIL_LABEL),
                        effectiveDigit,
                        999999,
                        OrderUtils.rateToPips(trailInput.getText().toString(), effectiveDigit),
                        new PickerCallback() {
                            @Override
                            public void onRespondResultListener(String selectedItem) {
                                trailInput.setText(selectedItem);
                            }

                            @Override
                            public void onCancelListener() {
                            }
                        }, mContext);
                }

                @Override
                public void setImeType(ImeSwitchableEditText sender, Dates.InputMode imeType) {
                    appSettings.setImeOnOrderPrice(imeType);
                }
            }, appSettings.getImeOnOrderPrice(), closeOrderLayout.getCP().decimalEffectiveDigit);

            // Applied only when the layout has a trail field.
            trailInput.setMaxLength(7);
        }

        // オーダー期限
        if (orderExpireTypeSegment != null) {
            orderExpireTypeSegment.doTheming();

            // Order must match the expiry segment's children, since child i is tagged with entry
            // i.
            orderExpireTypes = new Dates.Validity[] {
                Dates.Validity.DAY,
                Dates.Validity.GTC,
                Dates.Validity.GTDD,
                Dates.Validity.GTD
            };

            for (int i = 0; i < orderExpireTypes.length; i++) {
                RadioButton child = (RadioButton) orderExpireTypeSegment.getChildAt(i);
                child.setText(orderExpireTypes[i].shortLabel);
                child.setTag(orderExpireTypes[i]);
            }

            // Shows the matching expiry input for the chosen validity and clears the inputs that
            // do not apply.
            orderExpireTypeSegment.setOnCheckedChangeListener((group, checkedId) -> {

                clearFocus();

                // A check change can leave no child selected; nothing is updated then.
                if (orderExpireTypeSegment.getSelectedChild() == null) {
                    return;
                }

                orderExpireType = (Dates.Validity) orderExpireTypeSegment.getSelectedChild().getTag();

                // 有効期限の種類に応じて期限日・期限日時の入力欄を切り替える
                if (orderExpireType == Dates.Validity.DAY || orderExpireType == Dates.Validity.GTC) {
                    // DAY and GTC have no user-chosen date, so the date field is shown disabled
                    // and emptied.
                    orderExpireInput.setVisibility(View.VISIBLE);
                    orderExpireInput.setEnabled(false);
                    orderExpireInput.setDate(null);

                } else if (orderExpireType == Dates.Validity.GTDD) {
                    // GTDD lets the user pick a date, pre-filled from the stored expiry date.
                    orderExpireInput.setVisibility(View.VISIBLE);
                    orderExpireInput.setEnabled(true);
                    orderExpireInput.setDate(orderExpireDate);

                } else if (orderExpireType == Dates.Validity.GTD) {
                    // GTD hides the date field and shows the combined date-time field built from
                    // the stored date and time.
                    orderExpireInput.setVisibility(View.INVISIBLE);
                    orderExpireInput.setEnabled(false);
                    orderExpireInput.setDate(orderExpireDate);
                    orderExpireTimeInput.setVisibility(View.VISIBLE);
                    orderExpireTimeInput.setEnabled(true);
                    orderExpireTimeInput.setDateTime(Dates.combine(orderExpireDate, orderExpireTime));

                } else {
                    // Any other validity changes no input, including the date-time field.
                    return;
                }

                // Every non-GTD choice hides, disables and empties the date-time field.
                if (orderExpireType != Dates.Validity.GTD) {
                    orderExpireTimeInput.setVisibility(View.INVISIBLE);
                    orderExpireTimeInput.setEnabled(false);
                    orderExpireTimeInput.setDateTime(null);
                }
            });
        }

        orderExpireInput.dialogTitle = mContext.getString(R.string.ORDER_ACTIONSHEET_ORDER_EXPIRE);
        // Both pickers allow dates from today up to 100 days ahead, taken from the clock obtained
        // through raptor.
        orderExpireInput.minDate = mContext.raptor.getClock().getToday();
        orderExpireInput.maxDate = mContext.raptor.getClock().getToday().plusDays(100);
        // Picking a date only updates the field; closeOrderLayout is not written here.
        orderExpireInput.listener = date -> orderExpireDate = date;

        orderExpireTimeInput.setDialogTitle("有効期限");
        orderExpireTimeInput.dateView.minDate = mContext.raptor.getClock().getToday();
        orderExpireTimeInput.dateView.maxDate = mContext.raptor.getClock().getToday().plusDays(100);
        // The date-time picker splits its result into the date and time fields.
        orderExpireTimeInput.listener = dateTime -> {
            orderExpireDate = dateTime.toDateDay();
            orderExpireTime = dateTime.toTimeOfDay();
        };
    }

    /**
     * Called from the order-type listener before any recalculation; with no type selected it
     * changes nothing.
     */
    protected void setupRateInputArea() {
        if (orderTypeSegment.getSelectedChild() == null) {
            return;
        }

        // TRAIL hides the whole price area and shows the trail width; every other type shows the
        // price area.
        boolean isTrail = orderTypeSegment.getSelectedChild().getTag() == Dates.OrderSubTypeB.TRAIL;

        boolean rateChecked = ((RadioButton) rateSegment.getChildAt(0)).isChecked();
        boolean profitLossChecked = ((RadioButton) rateSegment.getChildAt(1)).isChecked();
        boolean rateDiffChecked = ((RadioButton) rateSegment.getChildAt(2)).isChecked();

        rateInput.setActivated(rateChecked);
        profitLossInput.setActivated(profitLossChecked);
        rateDiffInput.setActivated(rateDiffChecked);

        // トレール注文の場合はレート入力欄を隠してトレール幅を表示
        rateSegment.setVisibility(isTrail ? View.GONE : View.VISIBLE);
        // Hiding the rate segment is what makes calcRateInput skip recalculation for trail orders.
        rateInput.setVisibility(isTrail ? View.GONE : View.VISIBLE);
        profitLossInput.setVisibility(isTrail ? View.GONE : View.VISIBLE);
        rateDiffInput.setVisibility(isTrail ? View.GONE : View.VISIBLE);
        if (trailLabel != null && trailInput != null) {
            trailLabel.setVisibility(isTrail ? View.VISIBLE : View.GONE);
            trailInput.setVisibility(isTrail ? View.VISIBLE : View.GONE);
        }

        // Enablement mirrors the rate segment selection, restoring a single source field after the
        // field edit callbacks disabled the others.
        rateInput.setEnabled(rateChecked);
        profitLossInput.setEnabled(profitLossChecked);
        rateDiffInput.setEnabled(rateDiffChecked);
    }

    /**
     * True when the close-order price-origin setting equals 0; in that case bases come from the
     * live bid or ask, otherwise from the position's exec price.
     */
    private boolean isCloseOrderPriceOriginRate() {
        AppSettings appSettings = mContext.getFXManager().getAppSettings();

        return appSettings.getCloseOrderPriceOrigin() == 0;
    }

    /**
     * Called before each selection change so a pending edit in any input loses focus before fields
     * are switched.
     */
    protected void clearFocus() {
        if (rateInput != null) {
            rateInput.clearFocus();
        }
        if (profitLossInput != null) {
            profitLossInput.clearFocus();
        }
        if (rateDiffInput != null) {
            rateDiffInput.clearFocus();
        }
        if (trailInput != null) {
            trailInput.clearFocus();
        }
        // Focus is also cleared on the parent layout.
        closeOrderLayout.clearFocus();
    }

    protected abstract void executeOrder();

    /**
     * Safe to call repeatedly; the reference is cleared after dismissal.
     */
    protected void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Empty hook for subclasses that hold resources.
     */
    public void onDestroy() {
    }

    protected void openNextScreen(BaseContentGroupLayout layout) {
        closeOrderLayout.openNextScreen(layout);
    }

    /**
     * Shows the message in the error-dialog style with a single close button.
     */
    protected void showOrderResultDialog(final OrderService.OrderMessage orderMessage) {
        mContext.getHelper().showErrorDialog(null, orderMessage.text,
            mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
    }

    /**
     * Locks the confirm guard while the dialog is open; closing unlocks it and stays on this form,
     * while the other button changes screen.
     */
    protected void showOrderResultDialogWithOrderHistoryDontBack(final OrderService.OrderMessage orderMessage) {
        fireControlTimer.locked = true;

        mContext.getHelper().showConfirmDialog(
            null,
            orderMessage.text,
            mContext.getString(R.string.ALERTVIEW_BUTTON_GO_ORDER_HISTORY),
            mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE),
            new ConfirmDialogListener() {
                @Override
                public void onConfirmAction() {
                    mContext.changeScreen(7, false, false, null);
                }

                @Override
                public void onCancelAction() {
                    // Unlocking here allows the form to be submitted again.
                    fireControlTimer.locked = false;
                }
            });
    }

    /**
     * Like the variant above, but closing returns to the root screen, and the guard stays locked
     * since the form is left either way.
     */
    protected void showOrderResultDialogWithOrderHistory(final OrderService.OrderMessage orderMessage) {
        fireControlTimer.locked = true;

        mContext.getHelper().showConfirmDialog(
            null,
            orderMessage.text,
            mContext.getString(R.string.ALERTVIEW_BUTTON_GO_ORDER_HISTORY),
            mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE),
            new ConfirmDialogListener() {
                @Override
                public void onConfirmAction() {
                    mContext.changeScreen(7, false, false, null);
                }

                @Override
                public void onCancelAction() {
                    closeOrderLayout.backToRootScreen(Boolean.TRUE);
                }
            });
    }

    /**
     * Shows the dialog when the yakujyo message type setting is 0; any other value shows a toast
     * and returns to the root screen at once.
     */
    protected void showOrderResultDialogWithOrderHistoryOrToast(
            final OrderService.OrderMessage orderMessage) {
        AppSettings appSettings = mContext.getFXManager().getAppSettings();

        if (appSettings.getYakujyoMessageType() == 0) {
            showOrderResultDialogWithOrderHistory(orderMessage);
        } else {
            CustomToast.showToastOrderResult(mContext, orderMessage.text);
            closeOrderLayout.backToRootScreen(Boolean.TRUE);
        }
    }

    /**
     * Ids of views that get the rounded background; absent ids are skipped.
     */
    protected abstract int[] getRoundedRectBackgroundResources();

    protected abstract List<CustomSegmentedGroup> getSegmentationControlList();

    protected abstract int[] getTextLabelResources();

    /**
     * Runs on initialisation and presumably on quote updates; a null argument fetches the current
     * quote, which may itself be null.
     */
    protected void refreshRate(RateCache.Quote currentRate) {
        if (currentRate == null) {
            currentRate = mContext.raptor.rateCache.getQuote(closeOrderLayout.getCP());
        }

        // The rate buttons are given the quote even when it is null.
        if (sellRateButton != null) {
            sellRateButton.setRate(currentRate);
        }

        if (buyRateButton != null) {
            buyRateButton.setRate(currentRate);
        }

        if (spLabel != null) {
            // An empty spread label is shown when no quote is available, and the stored ask text
            // is cleared to null in the same case.
            spLabel.setText(currentRate != null ? currentRate.getSpreadText() : "");
        }

        // 現在のask値を保持
        mCurrentAskRateValue = currentRate != null ? currentRate.getAskText() : null;

        // 入力値を再計算
        calcRateInput(currentRate);
    }
}
