/*
 * Abstract base for an order-entry form that opens a new position or corrects an existing one. It
 * inflates a subclass layout and wires segment controls for order type, side,
 * price-versus-pip-difference and expiry. It keeps the limit price and its pip distance from the
 * live quote in step with each other. getView inflates the layout and binds the listeners, then
 * the init calls pick the type and side; the resulting listener calls run initInputValue, which
 * fills defaults and ends in refreshRate. The parent OpenOrderLayout is shared state: it supplies
 * the currency pair and stores the rate difference, so setOpenOrderLayout must be called before
 * getView. Subclasses provide the layout, the theming lists and order submission.
 */
package jp.ralvovik.v2.ui.order.open;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welsavex.lib.picker.PickerCallback;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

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
import jp.ralvovik.v2.ui.order.common.OrderUtils;
import jp.ralvovik.v2.util.NumberUtil;

/**
 * Subclasses supply the layout ID, the theming resource lists and executeOrder. They must also set
 * openOrderTypes, the segment groups and the input views that setupLayout reads without null
 * checks.
 */
public abstract class OpenOrderPropertiesBaseLayout {

    private static final String TAG = "OpenOrderPropertiesBaseLayout";
    /**
     * Source of theme formatting for backgrounds, labels and the confirm button in doTheming.
     */
    protected ThemeManager mThemeManager;
    protected MainActivity mContext;
    // デザイン系
    protected TextView trailLabel, spLabel;
    protected DateView orderExpireInput;
    protected DateTimeView orderExpireTimeInput;
    protected RateButtonView sellRateButton;
    protected RateButtonView buyRateButton;
    protected OrderLockSegmentedGroup orderLockSegmentedGroup;
    // FIXME: 各種初期化パラメータ
    protected boolean isConfigurationChanged;
    // FIXME: 利用するView
    protected View mView;
    protected CustomSegmentedGroup orderTypeSegment, sellBuySegment, rateSegment, orderExpireTypeSegment;
    protected ImeSwitchableEditText rateInput, rateDiffInput, trailInput;
    protected Button mConfirmBtn;
    /**
     * Order types for orderTypeSegment, where entry i labels and tags child i. setupLayout reads
     * it, so it must be set before getView.
     */
    protected Dates.OrderSubTypeB[] openOrderTypes;
    protected Dates.Validity[] orderExpireTypes;
    /**
     * Working expiry type, date and time. initCommonInputValue seeds them, the date pickers update
     * them, and the expiry segment listener pushes them into the views.
     */
    protected Dates.Validity orderExpireType;
    protected Dates.DateField orderExpireDate;
    protected Dates.TimeField orderExpireTime;
    /**
     * Parent screen that provides the currency pair and holds the shared rate difference; a null
     * difference means price mode.
     */
    protected OpenOrderLayout openOrderLayout;
    /**
     * Order being corrected, or null for a new order. When null, defaults come from AppSettings
     * and the per-pair OrderSettings. Every read here goes through getOrder(1).
     */
    protected OrderCache.OrderGroup orderBundle;
    // FIXME: 内部パラメータ
    protected OrderUtils.ORDER_CATEGORIES mOrderCategories;
    protected String mCurrentAskRateValue;
    protected AlertDialog progressDialog;
    /**
     * Guards the confirm button. A click is dropped while isBusy() is true, and each accepted
     * click stamps lastActionMillis before executeOrder runs.
     */
    protected final BusyGuard fireControlTimer = new BusyGuard();
    /**
     * Secondary order type passed to getView; it is only stored and returned here.
     */
    private Dates.OrderType orderType2nd;

    /**
     * Only stores collaborators. No views exist until getView inflates the layout.
     */
    public OpenOrderPropertiesBaseLayout(MainActivity context, OrderCache.OrderGroup orderBundle, OrderUtils.ORDER_CATEGORIES orderCategories) {
        mContext = context;
        this.mThemeManager = context.getThemeManager();
        this.mOrderCategories = orderCategories;
        this.orderBundle = orderBundle;
    }

    /*
     * FIXME: ランタイムテーマを適用するための処理
     */

    private void doTheming() {
        // Runs at the end of getView, after setupLayout, so every view formatted here is already
        // inflated. The order is backgrounds, text labels, segment groups, then the confirm
        // button.
        doThemingForBackground();
        doThemingForTextLabels();
        doThemingForSegmentationButtons();
        doThemingForExecutionButton();
    }

    private void doThemingForBackground() {
        // IDs that are not in the inflated layout are skipped, so one list can serve layouts that
        // lack some panels.
        for (int subview : this.getRoundedRectBackgroundResources()) {
            if (mView.findViewById(subview) != null) {
                ThemeManager.setBackground(mView.findViewById(subview), this.mThemeManager.formatOrderRectBackground());
            }
        }
    }

    private void doThemingForExecutionButton() {
        mThemeManager.formatOrderExecutionButton(mConfirmBtn);
    }

    private void doThemingForSegmentationButtons() {
        // Null entries in the subclass list are skipped, so optional segment groups can be listed
        // unconditionally.
        for (CustomSegmentedGroup subview : this.getSegmentationControlList()) {
            if (subview != null) {
                subview.doTheming();
            }
        }
    }

    private void doThemingForTextLabels() {
        for (int subview : this.getTextLabelResources()) {
            // Uses the same skip-when-absent rule as the background pass; each view that is found
            // is cast to TextView.
            if (this.mView.findViewById(subview) != null) mThemeManager.formatTextLabel((TextView) mView.findViewById(subview));
        }
    }

    protected abstract List<CustomSegmentedGroup> getSegmentationControlList();

    protected abstract int[] getRoundedRectBackgroundResources();

    protected abstract int[] getTextLabelResources();

    protected abstract void executeOrder();

    /*
     * FIXME: 共通プロパティ
     */

    protected void setupLayoutWithOrderCategories(OrderUtils.ORDER_CATEGORIES orderCategories) {
        // Runs after setupLayout in getView, so in correction mode this label replaces the one
        // from the layout.
        this.mOrderCategories = orderCategories;
        if (orderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
            mConfirmBtn.setText(R.string.SCREENNAME_CORRECT_ORDER_CONFIRM);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        mThemeManager = null; // FIXME: release for instance.
        mContext = null;
        super.finalize();
    }

    // 通貨ペアが変更されたときに、入力値を初期化する
    protected void changeCP(CurrencyPair cp) {
        // Clearing the trail field matters because initInputValue writes the pair's default trail
        // width only into an empty field. Without this, a new order would keep the previous pair's
        // width. Nothing is reset while isConfigurationChanged is true, since initInputValue
        // returns early.
        if (trailInput != null) trailInput.setText("");

        initInputValue();
    }

    protected void clearFocus() {
        if (rateInput != null) rateInput.clearFocus();
        if (rateDiffInput != null) rateDiffInput.clearFocus();
        if (trailInput != null) trailInput.clearFocus();
        // openOrderLayout must already be set. The three inputs may be null in layouts that do not
        // have them.
        this.openOrderLayout.clearFocus();
    }

    protected Dates.OrderSubTypeB getOpenOrderType() {
        // setupLayout tags each button with its OrderSubTypeB. Null means no type is selected yet.
        if (orderTypeSegment.getSelectedChild() != null) {
            return (Dates.OrderSubTypeB) orderTypeSegment.getSelectedChild().getTag();
        } else {
            return null;
        }
    }

    protected Dates.BuySellType getSide() {
        // setupLayout tags index 0 as SELL and index 1 as BUY. The result stays null until the
        // user or initSide picks a side, and many paths stop early on that null.
        if (sellBuySegment.getSelectedChild() != null) {
            return (Dates.BuySellType) sellBuySegment.getSelectedChild().getTag();
        } else {
            return null;
        }
    }

    protected Dates.OrderType getOrderType2nd() {
        return orderType2nd;
    }

    public void setOpenOrderLayout(OpenOrderLayout openOrderLayout) {
        this.openOrderLayout = openOrderLayout;
    }

    protected abstract int getLayoutId();

    /*
     * FIXME: オーバーライドするためのメソッド
     */

    public View getView() {
        // Each call inflates a fresh view tree and replaces mView and the view fields read here,
        // so the old tree's contents are lost. That is why the overload below copies the input
        // text first.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(getLayoutId(), null);
        mView = view;
        // サブクラスによっては注文実行ボタンが存在しない
        mConfirmBtn = (Button) view.findViewById(R.id.btn_order_confirm);
        if (mConfirmBtn != null) {
            mConfirmBtn.setOnClickListener(v -> {
                if (fireControlTimer.isBusy()) {
                    return;
                }
                fireControlTimer.lastActionMillis = System.currentTimeMillis();
                executeOrder();
            });
        }
        // setupLayout must run first: it attaches the listeners and tags that the category label,
        // theming and the later init calls rely on.
        setupLayout();
        setupLayoutWithOrderCategories(this.mOrderCategories);
        this.doTheming();
        return view;
    }

    public void onDestroy() {
    }

    public View getView(boolean isConfigurationChanged, Dates.OrderSubTypeB openOrderType, Dates.BuySellType side, Dates.OrderType orderType2nd) {
        // Snapshot of the current entries, taken only on a configuration change; a null entry
        // means there is nothing to restore for that field.
        String orderPriceStr = null;
        String rateDiffStr = null;
        String orderTrailPipsStr = null;
        Dates.DateField orderDateDay = null;
        if (isConfigurationChanged) {
            if (rateInput != null) {
                orderPriceStr = rateInput.getText().toString();
            }
            if (rateDiffInput != null) {
                rateDiffStr = rateDiffInput.getText().toString();
            }
            if (trailInput != null) {
                orderTrailPipsStr = trailInput.getText().toString();
            }
            if (orderExpireInput != null) {
                orderDateDay = orderExpireInput.getDate();
            }
        }
        // Set before getView so that the checked-change listeners fired by initOpenOrderType and
        // initSide skip initInputValue and do not fill in defaults. It is reset to false once the
        // selections are replayed.
        this.isConfigurationChanged = isConfigurationChanged;
        View view = getView();
        // 注文タイプ
        initOpenOrderType(openOrderType);
        // 買い・売り
        initSide(side);
        // 2次注文タイプ
        initOrderType2nd(orderType2nd);
        this.isConfigurationChanged = false;
        // Restoring after the selections means the saved text wins over anything the listeners
        // wrote. A null snapshot leaves the freshly built view as it is.
        if (rateInput != null && orderPriceStr != null) {
            rateInput.setText(orderPriceStr);
        }
        if (rateDiffInput != null && rateDiffStr != null) {
            rateDiffInput.setText(rateDiffStr);
        }
        if (trailInput != null && orderTrailPipsStr != null) {
            trailInput.setText(orderTrailPipsStr);
        }
        if (orderExpireInput != null && orderDateDay != null) {
            orderExpireInput.setDate(orderDateDay);
        }
        return view;

    }

    protected void hideProgress() {
        // Cleared after dismissal, so a second call does nothing and a new dialog can be stored.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected void initCommonInputValue() {
        AppSettings settings = mContext.getFXManager().getAppSettings();

        // レート差の有無に応じてレートセグメントを選択する
        Dates.IntField rateDiff = openOrderLayout.getRateDiff();
        // For example, a stored rate difference of 20 checks child 1. Checking it fires
        // rateSegment's listener, which enables the matching field once a side is chosen.
        int ix = (rateDiff == null ? 0 : 1); // 0:rate, 1:rateDiff で共通
        ((RadioButton) rateSegment.getChildAt(ix)).setChecked(true);

        // On a configuration change, the expiry fields keep their earlier values instead of being
        // reseeded.
        if (!isConfigurationChanged) {
            // 執行条件を実値に合わせる
            if (this.orderBundle != null) {
                // A correction copies the expiry type from the existing order. A new order maps
                // the saved setting code with Validity.fromCode.
                this.orderExpireType = this.orderBundle.getOrder(1).getOrderExpireType();
            } else {
                this.orderExpireType = Dates.Validity.fromCode(settings.getOrderExpireType());
            }
            // The calendar uses the Japan time zone, so "now" and the weekday check follow Japan
            // local time whatever the device zone is.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Japan"), java.util.Locale.JAPAN);
            if ((this.orderBundle != null) && (this.orderBundle.getOrder(1).getOrderExpireDate() != null)) {
                Dates.DateField day = orderBundle.getOrder(1).getOrderExpireDate();
                Dates.TimeField time;
                if (this.orderBundle.getOrder(1).getOrderExpireTime() != null) {
                    time = this.orderBundle.getOrder(1).getOrderExpireTime();
                } else {
                    // When the stored order has a date but no time, the current Japan hour and
                    // minute are combined with that date.
                    time = new Dates.TimeField(cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE), 0);
                }
                // Calendar months are zero-based and DateField months one-based, hence month - 1
                // here and + 1 when reading back below.
                cal.set(day.year, day.month - 1, day.day, time.hour, time.minute, time.second);
            } else {
                // 期限初期値設定
                //      設定の「期限日数」を加算し、土日になった場合は月曜にずらす
                cal.set(java.util.Calendar.SECOND, 0);
                // Example: an interval of 3 on a Thursday lands on Sunday, so one more day moves
                // it to Monday. Landing on Saturday adds two days. The hour and minute stay at the
                // current time.
                cal.add(java.util.Calendar.DATE, settings.getOrderExpireInterval());// 設定で定めてある "期間"を加算して有効期限とする
                int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                if (dayOfWeek == Calendar.SUNDAY) {
                    cal.add(java.util.Calendar.DATE, 1);// 有効期限が日曜になったら月曜にする
                } else if (dayOfWeek == Calendar.SATURDAY) {
                    cal.add(java.util.Calendar.DATE, 2);// 有効期限が土曜になったら月曜にする
                }
            }
            // Both branches meet here, and the stored time always has its seconds set to 0.
            orderExpireDate = new Dates.DateField(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH) + 1, cal.get(java.util.Calendar.DATE));
            orderExpireTime = new Dates.TimeField(cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE), 0);
        }

        if (orderExpireTypeSegment != null) {
            // Tags are compared by identity. If no button carries the current type, this loop
            // checks nothing.
            for (int i = 0; i < orderExpireTypeSegment.getChildCount(); i++) {
                RadioButton button = (RadioButton) orderExpireTypeSegment.getChildAt(i);
                if (button.getTag() == orderExpireType) {
                    button.setChecked(true);
                    break;
                }
            }
        }

    }

    /*
     * FIXME: 初期化処理
     */

    // 各種入力値を初期化する
    protected void initInputValue() {
        // Skipped during a configuration change so that restored text is not replaced.
        if (isConfigurationChanged) return;

        // レートの設定
        int digit = openOrderLayout.getCP().decimalEffectiveDigit;
        OrderSettings pairSettings = getCurrencyPairSetting();
        // Priority for the price field is as follows. A correction uses the order price, else its
        // trigger price. A new order with a side gets a price computed from the quote in price
        // mode, or a pip difference in difference mode. With no side, the fields are left
        // untouched.
        if (orderBundle != null) {
            // 注文の値段を設定する
            if (orderBundle.getOrder(1).getOrderPrice() != null) {
                this.rateInput.setText(orderBundle.getOrder(1).getOrderPrice().toString());
            } else if (orderBundle.getOrder(1).getTriggerPrice() != null) {
                this.rateInput.setText(orderBundle.getOrder(1).getTriggerPrice().toString());
            }
        } else if (this.getSide() == null) {
            // 売買区分が未選択の場合は何もしない
        } else if (rateInput.isEnabled()) {
            // レート入力が有効 → 現在のレートから指値を計算する
            Dates.DecimalField resultRate = this.calcRateValue();
            if (resultRate != null) {
                rateInput.setText(resultRate.toString());
            }
        } else {
            // In difference mode, the parent's stored difference is used, else the pair's default
            // orderPricePips; a default of 20 writes "20".
            String pipsStr = openOrderLayout.getRateDiff() != null ? openOrderLayout.getRateDiff().toString() : Integer.toString(pairSettings.orderPricePips);
            rateDiffInput.setText(pipsStr);
        }
        // setScale applies the pair's digits. refreshRate(null) then fetches the current quote and
        // derives whichever field was not written above.
        rateInput.setScale(digit);
        refreshRate(null);

        // トレール幅の設定
        if (trailInput != null) {
            // A correction takes the trail from the existing order's adjPrice. A new order gets
            // the pair default only when the field is empty, which keeps any width already typed.
            if (orderBundle != null) {
                if (orderBundle.getOrder(1).getAdjPrice() != null) {
                    trailInput.setText(orderBundle.getOrder(1).getAdjPrice().toString());
                }
            } else if (this.getSide() == null) {
                // 売買区分が未選択の場合は何もしない
            } else if (trailInput.getText().toString().equals("")) {
                trailInput.setText(new Dates.DecimalField(pairSettings.adjPrice, digit).toString());
            }
            trailInput.setScale(digit);
        }
    }

    // 注文タイプの初期化
    protected void initOpenOrderType(Dates.OrderSubTypeB openOrderType) {
        // Layouts without an order-type segment skip this.
        if (this.orderTypeSegment == null) {
            return;
        }
        // Falls back to the first button when no tag matches, for example for a null type.
        int ix = 0;
        // 同一タイプのボタンを選択状態にする（無い場合は先頭）
        for (int i = 0; i < this.orderTypeSegment.getChildCount(); i++) {
            RadioButton button = (RadioButton)this.orderTypeSegment.getChildAt(i);
            // In correction mode every non-matching button is disabled, which locks the choice to
            // the order's own type. Checking the button below fires the orderTypeSegment listener.
            if (button.getTag() == openOrderType) {
                ix = i;
            } else if (this.mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
                button.setEnabled(false); // 訂正発注の時、他の注文をdisableにする。
            }
        }
        RadioButton button = (RadioButton)this.orderTypeSegment.getChildAt(ix);
        button.setChecked(true);
    }

    // 売り・買いボタンの初期化
    protected void initSide(Dates.BuySellType side) {
        if (this.sellBuySegment == null) {
            return;
        }
        // A null side leaves both buttons unchecked. setupRateInputArea then keeps the rate fields
        // disabled.
        if (side == null) {
            return;
        }

        // This index mapping matches the sides array in setupLayout.
        int ix = (side == Dates.BuySellType.SELL ? 0 : 1);
        RadioButton button = (RadioButton)sellBuySegment.getChildAt(ix);
        button.setChecked(true);
        // getSide() here reads the button that was just checked above.
        if (this.mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
            // 訂正発注の時、他の注文をdisableにする。
            this.sellBuySegment.setSegmentEnabled(false, (this.getSide() == Dates.BuySellType.SELL ? 0 : 1));
        }
    }

    protected void initOrderType2nd(Dates.OrderType orderType2nd) {
        this.orderType2nd = orderType2nd;
    }

    /*
     * FIXME: イベントハンドリング
     */

    protected void openNextScreen(BaseContentGroupLayout layout) {
        this.openOrderLayout.openNextScreen(layout);
    }

    // レートの表示更新
    protected void refreshRate(RateCache.Quote quote) {
        if (quote == null) {
            // A null argument means the cached quote for the parent's pair is used, and that quote
            // can itself be null.
            quote = this.mContext.raptor.rateCache.getQuote(openOrderLayout.getCP());
        }
        if (sellRateButton != null) {
            sellRateButton.setRate(quote);
        }
        if (buyRateButton != null) {
            buyRateButton.setRate(quote);
        }
        if (spLabel != null) {
            spLabel.setText(quote != null ? quote.getSpreadText() : "");
        }

        // Recalculation stops when the rate area is hidden for TRAIL, when no side is chosen, or
        // when there is no quote. Only SASI and CSASI link price to pip distance; other types
        // return at the next check.
        if (this.rateSegment.getVisibility() == View.GONE) return;
        if (this.getSide() == null) return;
        if (quote == null) return;
        // レート差入力に応じて、他を更新する
        if (this.getOpenOrderType() != Dates.OrderSubTypeB.SASI && this.getOpenOrderType() != Dates.OrderSubTypeB.CSASI) {
            return;
        }
        int digit = openOrderLayout.getCP().decimalEffectiveDigit;
        // Bid and ask are converted to integer pip units at the pair's digits, so both branches
        // below work in whole pips.
        int bid = OrderUtils.rateToPips(quote.getBid().toString(), digit);
        int ask = OrderUtils.rateToPips(quote.getAsk().toString(), digit);

        // The enabled field is the source and the other is overwritten. Starting an edit in one
        // field disables the other via getSourceText, so the branch taken follows the field the
        // user touched.
        if (rateInput.isEnabled()) {
            // Non-empty text that is not numeric aborts the update, while empty text passes
            // through.
            if (!NumberUtil.tryParseFloat(rateInput.getText().toString()) && !rateInput.getText().toString().equals("")) {
                return;
            }
            // Rateが変更された場合、RateDiffを逆算して表示
            int sasine = OrderUtils.rateToPips(rateInput.getValue(), digit);
            int diff;
            if (this.getSide() == Dates.BuySellType.SELL) {//        売り注文
                if (this.getOpenOrderType() == Dates.OrderSubTypeB.SASI) {//      指値
                    diff = sasine - bid;
                } else {//                                              逆指値
                    diff = bid - sasine;
                }
            } else {//                                               買い注文
                if (this.getOpenOrderType() == Dates.OrderSubTypeB.SASI) {//      指値
                    diff = ask - sasine;
                } else {//                                              逆指値
                    diff = sasine - ask;
                }
            }
            rateDiffInput.setText(Integer.toString(diff));
        } else if (rateDiffInput.isEnabled()) {
            if (!NumberUtil.tryParseInt(rateDiffInput.getText().toString()) && !rateDiffInput.getText().toString().equals("")) {
                return;
            }
            // RateDiffが変更された場合、Rateを逆算して表示
            int sashine = Integer.parseInt(rateDiffInput.getValue());
            if (this.getSide() == Dates.BuySellType.SELL) {//        売り注文
                if (this.getOpenOrderType() == Dates.OrderSubTypeB.SASI) {//      指値
                    sashine = bid + sashine;
                } else {//                                              逆指値
                    sashine = bid - sashine;
                }
            } else {//                                               買い注文
                if (getOpenOrderType() == Dates.OrderSubTypeB.SASI) {//      指値
                    sashine = ask - sashine;
                } else {//                                              逆指値
                    sashine = ask + sashine;
                }
            }
            // Negative results are clamped to 0 before conversion back to a rate string.
            if (sashine <= 0) sashine = 0;
            String rateStr = OrderUtils.pipsToRate(sashine, digit);
            rateInput.setText(rateStr);
        }
    }

    protected OrderSettings getCurrencyPairSetting() {
        // The pair comes from the parent's selector rather than getCP(), and the match compares
        // symbolCode with ==.
        final CurrencyPair cp = this.openOrderLayout.cpSelector.getCP();
        OrderSettings pairSettings = CollectionUtils.findFirst(mContext.getFXManager()
            .getAppSettings()
            .getCurrencyPairs(), orderSettings -> orderSettings.symbolCode == cp.symbolCode);
        return pairSettings;
    }

    // Rate/Rate差分などの入力欄の設定
    protected void setupLayout() {
        // openOrderTypes, orderTypeSegment, sellBuySegment, rateSegment, rateInput, rateDiffInput,
        // orderExpireInput and orderExpireTimeInput must be non-null here. trailInput and
        // orderExpireTypeSegment are optional.
        AppSettings settings = mContext.getFXManager().getAppSettings();
        // 注文タイプセグメントコントロールの初期化
        for (int i = 0; i < this.openOrderTypes.length; i++) {
            // openOrderTypes[i] goes to child i, so the array must not be longer than the
            // segment's child count.
            RadioButton button = (RadioButton) orderTypeSegment.getChildAt(i);
            button.setText(openOrderTypes[i].shortLabel);
            button.setTag(openOrderTypes[i]);
        }
        // On a type change, visibility and enabled state are rebuilt first. During a replay, the
        // refill and the STREAM lock are skipped; otherwise setLock(true) applies only for STREAM.
        orderTypeSegment.setOnCheckedChangeListener((group, checkedId) -> {
            clearFocus();
            setupRateInputArea();
            if (!isConfigurationChanged) {
                initInputValue();
                if (orderLockSegmentedGroup != null) {
                    orderLockSegmentedGroup.setLock(getOpenOrderType() == Dates.OrderSubTypeB.STREAM);
                }
            }
        });

        // 売り・買いセグメントコントロールの初期化
        Dates.BuySellType[] sides = {Dates.BuySellType.SELL, Dates.BuySellType.BUY};
        for (int i = 0; i < sellBuySegment.getChildCount(); i++) {
            // Child 0 is SELL and child 1 is BUY. The sides array has two entries, so the segment
            // must have exactly two children.
            sellBuySegment.getChildAt(i).setTag(sides[i]);
        }
        sellBuySegment.setOnCheckedChangeListener((group, checkedId) -> {
            clearFocus();
            setupRateInputArea();
            if (!isConfigurationChanged) initInputValue();
        });

        // レートセグメントコントロールの初期化
        rateSegment.setOnCheckedChangeListener((group, checkedId) -> {
            // The activated state follows the checked button even with no side, but enabled
            // changes only after a side exists. Price mode clears the parent's difference.
            // Difference mode stores the typed value only when it is non-empty.
            clearFocus();
            rateInput.setActivated(((RadioButton) rateSegment.getChildAt(0)).isChecked());
            rateDiffInput.setActivated(((RadioButton) rateSegment.getChildAt(1)).isChecked());
            if (getSide() == null) {
                return;
            }
            if (((RadioButton) rateSegment.getChildAt(0)).isChecked()) {
                openOrderLayout.setRateDiff(null);
                rateInput.setEnabled(true);
                rateDiffInput.setEnabled(false);
            } else if (((RadioButton) rateSegment.getChildAt(1)).isChecked()) {
                if (!rateDiffInput.getText().toString().equals("")) {
                    openOrderLayout.setRateDiff(Dates.IntField.parse(rateDiffInput.getText().toString()));
                }
                rateInput.setEnabled(false);
                rateDiffInput.setEnabled(true);
            }
        });
        // The price picker works in pip units at the pair's digits, up to 999999. It starts at 0
        // when the current entry converts to zero or less.
        rateInput.setup(new ImeSwitchableEditTextListener() {

            @Override
            public String completeEditText(ImeSwitchableEditText editText, String text) {
                rateInput.setText(text);
                refreshRate(null);
                return text;
            }

            @Override
            public String getSourceText(ImeSwitchableEditText editText) {
                // Starting a price edit disables the difference field, which makes refreshRate
                // treat the price as the source.
                rateDiffInput.setEnabled(false);
                return editText.getText().toString();
            }

            @Override
            public void setImeType(ImeSwitchableEditText editText, Dates.InputMode imeType) {
                // The IME choice is saved to the same order-price setting for all three fields.
                settings.setImeOnOrderPrice(imeType);
            }

            @Override
            public void onClick(View v) {
                int digit = openOrderLayout.getCP().decimalEffectiveDigit;
                int pips = OrderUtils.rateToPips(rateInput.getValue(), digit);

                mContext.getHelper().showPicker(mContext.getString(R.string.ORDER_ACTIONSHEET_RATE_LABEL), digit, 999999, pips <= 0 ? 0 : pips, new PickerCallback() {

                    @Override
                    public void onRespondResultListener(String data) {
                        rateInput.setText(data);
                        refreshRate(null); // 現在のレートを表示する
                    }

                    @Override
                    public void onCancelListener() {
                    }

                }, mContext);
            }

        }, settings.getImeOnOrderPrice(), openOrderLayout.getCP().decimalEffectiveDigit);

        // Each accepted difference is also written to the parent, so calcRateValue and a later
        // initCommonInputValue see it.
        rateDiffInput.setup(new ImeSwitchableEditTextListener() {
            @Override
            public String completeEditText(ImeSwitchableEditText editText, String text) {
                rateDiffInput.setText(text);
                openOrderLayout.setRateDiff(Dates.IntField.parse(text));
                refreshRate(null); // 現在のレートを表示する
                return text;
            }

            @Override
            public String getSourceText(ImeSwitchableEditText editText) {
                rateInput.setEnabled(false);
                return editText.getText().toString();
            }

            @Override
            public void setImeType(ImeSwitchableEditText editText, Dates.InputMode imeType) {
                settings.setImeOnOrderPrice(imeType);
            }

            @Override
            public void onClick(View v) {
                int pips = Integer.parseInt(rateDiffInput.getValue());

                // The picker allows up to 9999999, but the text itself is capped at six characters
                // below.
                mContext.getHelper().showPickerLimitValue(mContext.getString(R.string.ORDER_ACTIONSHEET_RATE_DIFF_LABEL), 9999999, pips <= 0 ? 0 : pips, new PickerCallback() {

                    @Override
                    public void onRespondResultListener(String data) {
                        rateDiffInput.setText(data);
                        openOrderLayout.setRateDiff(Dates.IntField.parse(data));
                        refreshRate(null); // 現在のレートを表示する
                    }

                    @Override
                    public void onCancelListener() {

                    }
                }, mContext);
            }
        }, settings.getImeOnOrderPrice());
        rateDiffInput.setMaxLength(6);

        if (trailInput != null) {
            // Accepted trail text is returned unchanged and does not trigger refreshRate. The
            // picker starts from the current text converted to pips.
            trailInput.setup(new ImeSwitchableEditTextListener() {

                @Override
                public String completeEditText(ImeSwitchableEditText editText, String text) {
                    return text;
                }

                @Override
                public String getSourceText(ImeSwitchableEditText editText) {
                    return editText.getText().toString();
                }

                @Override
                public void setImeType(ImeSwitchableEditText editText, Dates.InputMode imeType) {
                    settings.setImeOnOrderPrice(imeType);
                }

                @Override
                public void onClick(View v) {
                    int digit = openOrderLayout.getCP().decimalEffectiveDigit;
                    mContext.getHelper()
                        .showPicker(mContext.getString(R.string.ORDER_ACTIONSHEET_TRAIL_LABEL), digit, 999999, OrderUtils.rateToPips(
                                trailInput.getText().toString(), digit), new PickerCallback() {

                                    @Override
                                    public void onRespondResultListener(String data) {
                                        trailInput.setText(data);
                                    }

                                    @Override
                                    public void onCancelListener() {

                                    }

                                }, mContext);
                }

            }, settings.getImeOnOrderPrice(), openOrderLayout.getCP().decimalEffectiveDigit);
        }

        // 有効期限セグメントコントロールの初期化
        if (orderExpireTypeSegment != null) {
            orderExpireTypeSegment.doTheming();
            // Four fixed types go to the first four children, so the segment needs at least four.
            this.orderExpireTypes = new Dates.Validity[]{Dates.Validity.DAY, Dates.Validity.GTC, Dates.Validity.GTDD, Dates.Validity.GTD};
            for (int i = 0; i < orderExpireTypes.length; i++) {
                RadioButton button = (RadioButton) orderExpireTypeSegment.getChildAt(i);
                button.setText(orderExpireTypes[i].shortLabel);
                button.setTag(orderExpireTypes[i]);
            }
            orderExpireTypeSegment.setOnCheckedChangeListener((group, checkedId) -> {
                clearFocus();

                if (orderExpireTypeSegment.getSelectedChild() == null) {
                    return;
                }
                orderExpireType = (Dates.Validity) orderExpireTypeSegment.getSelectedChild().getTag();
                // DAY and GTC show a blank, disabled date and hide the time. GTDD makes the date
                // editable. GTD swaps in the date-time view, and the hidden date view still
                // receives orderExpireDate.
                if (orderExpireType == Dates.Validity.DAY || orderExpireType == Dates.Validity.GTC) {
                    orderExpireInput.setVisibility(View.VISIBLE);
                    orderExpireInput.setEnabled(false);
                    orderExpireInput.setDate(null);
                    orderExpireTimeInput.setVisibility(View.INVISIBLE);
                    orderExpireTimeInput.setEnabled(false);
                    orderExpireTimeInput.setDateTime(null);
                } else if (orderExpireType == Dates.Validity.GTDD) {
                    orderExpireInput.setVisibility(View.VISIBLE);
                    orderExpireInput.setEnabled(true);
                    orderExpireInput.setDate(orderExpireDate);
                    orderExpireTimeInput.setVisibility(View.INVISIBLE);
                    orderExpireTimeInput.setEnabled(false);
                    orderExpireTimeInput.setDateTime(null);
                } else if (orderExpireType == Dates.Validity.GTD) {
                    orderExpireTimeInput.setVisibility(View.VISIBLE);
                    orderExpireTimeInput.setEnabled(true);
                    orderExpireTimeInput.setDateTime(Dates.combine(orderExpireDate, orderExpireTime));
                    orderExpireInput.setVisibility(View.INVISIBLE);
                    orderExpireInput.setEnabled(false);
                    orderExpireInput.setDate(orderExpireDate);
                }
            });
        }
        // Both pickers are limited to the range from the trade date to 100 days after it.
        orderExpireInput.dialogTitle =
            mContext.getString(R.string.ORDER_ACTIONSHEET_ORDER_EXPIRE);
        orderExpireInput.minDate = mContext.raptor.getClock()
            .getTradeDate();
        orderExpireInput.maxDate = mContext.raptor.getClock()
            .getTradeDate()
            .plusDays(100);
        // Picker results update the working fields, so switching expiry type later shows the last
        // picked values.
        orderExpireInput.listener = date -> {
            orderExpireDate = date;
            orderExpireInput.setDate(orderExpireDate);
        };
        orderExpireTimeInput.setDialogTitle("有効期限");
        orderExpireTimeInput.dateView.minDate = mContext.raptor.getClock().getTradeDate();
        orderExpireTimeInput.dateView.maxDate = mContext.raptor.getClock().getTradeDate().plusDays(100);
        orderExpireTimeInput.listener = dateTime -> {
            orderExpireDate = dateTime.toDateDay();
            orderExpireTime = dateTime.toTimeOfDay();
            orderExpireTimeInput.setDateTime(dateTime);
        };
    }

    protected Dates.DecimalField calcRateValue() {
        OrderSettings pairSettings = getCurrencyPairSetting();
        // The distance comes from the parent's stored difference, else the pair's default
        // orderPricePips.
        int sasine = openOrderLayout.getRateDiff() != null ?
            (int) openOrderLayout.getRateDiff().value : pairSettings.orderPricePips;
        RateCache.Quote quote = this.mContext.raptor.rateCache.getQuote(
            this.openOrderLayout.getCP());
        if (quote == null) {
            return null;// No quote for this.openOrderLayout.getCP()
        }
        long result;
        int digit = this.openOrderLayout.getCP().decimalEffectiveDigit;
        // Example with digit 3: a bid of 150.123 scales to 150123. SELL SASI with 20 gives 150143,
        // and a SELL stop gives 150103. BUY mirrors this from the ask: SASI subtracts the distance
        // and other types add it.
        if (this.getSide() == Dates.BuySellType.SELL) {
            long bid = quote.getBid()
                .toBigDecimal()
                .scaleByPowerOfTen(digit)
                .longValue();
            if (this.getOpenOrderType() == Dates.OrderSubTypeB.SASI) {
                result = bid + sasine;
            } else {
                result = bid - sasine;
            }
        } else if (this.getSide() == Dates.BuySellType.BUY) {
            long ask = quote.getAsk()
                .toBigDecimal()
                .scaleByPowerOfTen(digit)
                .longValue();
            if (this.getOpenOrderType() == Dates.OrderSubTypeB.SASI) {
                result = ask - sasine;
            } else {
                result = ask + sasine;
            }
        } else {
            // No side returns null, as a missing quote does. initInputValue then leaves the price
            // field unchanged.
            return null;
        }

        if (result < 0) {
            result = 0;
        }
        return new Dates.DecimalField(result, digit);
    }

    /**
     * Sets visibility and enabled state of the price, difference and trail fields from the current
     * type, side and rateSegment choice. It returns early when no type button is checked.
     */
    protected void setupRateInputArea() {
        // UpdateUI for tab index with rate area
        if (orderTypeSegment.getCheckedRadioButtonId() < 0) {
            return;
        }

        // TRAILのときはトレール幅入力、それ以外はレート入力エリアを表示する
        boolean isTrailTab = (orderTypeSegment.getSelectedChild() != null && orderTypeSegment.getSelectedChild()
            .getTag() == Dates.OrderSubTypeB.TRAIL);

        boolean isRate = ((RadioButton) rateSegment.getChildAt(0)).isChecked();
        boolean isRateDiff = ((RadioButton) rateSegment.getChildAt(1)).isChecked();

        // Without a side every field stays disabled. With a side, both fields are enabled first
        // and then narrowed at the end to the one checked in rateSegment.
        rateInput.setEnabled(this.getSide() != null);
        rateDiffInput.setEnabled(this.getSide() != null);

        if (trailLabel != null && trailInput != null) trailInput.setEnabled(this.getSide() != null);

        rateInput.setActivated(isRate);
        rateDiffInput.setActivated(isRateDiff);

        // TRAIL hides the price controls and shows the trail pair, but only when both trail views
        // exist.
        rateSegment.setVisibility(isTrailTab ? View.GONE : View.VISIBLE);
        rateInput.setVisibility(isTrailTab ? View.GONE : View.VISIBLE);
        rateDiffInput.setVisibility(isTrailTab ? View.GONE : View.VISIBLE);

        if (trailLabel != null && trailInput != null) {
            trailLabel.setVisibility(isTrailTab ? View.VISIBLE : View.GONE);
            trailInput.setVisibility(isTrailTab ? View.VISIBLE : View.GONE);
        }
        if (this.getSide() == null) return;

        rateInput.setEnabled(isRate);
        rateDiffInput.setEnabled(isRateDiff);
    }

    // 注文完了ダイアログ
    protected void showOrderResultDialog(OrderService.OrderMessage message) {
        // Shows a plain message dialog with a single close button.
        mContext.getHelper().showErrorDialog(null, message.text, mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
    }

    // 注文完了ダイアログ
    protected void showOrderResultDialogWithOrderHistory(OrderService.OrderMessage message) {
        // Confirm calls changeScreen with 7 to open the history. Close returns to the root screen
        // only in correction mode.
        mContext.getHelper().showConfirmDialog(null, message.text, mContext.getString(R.string.ALERTVIEW_BUTTON_GO_ORDER_HISTORY), mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE), new ConfirmDialogListener() {

            @Override
            public void onCancelAction() {
                // 注文訂正の場合はルート画面に戻る
                if (mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
                    openOrderLayout.backToRootScreen(Boolean.TRUE);
                }
            }

            @Override
            public void onConfirmAction() {
                mContext.changeScreen(7, false, false, null);
            }
        });
    }

    protected void showOrderResultDialogWithOrderHistoryOrToast(OrderService.OrderMessage message) {
        AppSettings appSettings = mContext.getFXManager()
            .getAppSettings();
        int callingType = appSettings.getYakujyoMessageType();
        // A setting of 0 shows the dialog, and any other value shows a toast.
        if (callingType == 0){ // ダイアログ
            showOrderResultDialogWithOrderHistory(message);
        } else { // トースト
            CustomToast.showToastOrderResult(mContext, message.text);
        }
    }

    public void updateCurrentAskRateValue(String currentAskRate) {
        this.mCurrentAskRateValue = currentAskRate;
    }
}
