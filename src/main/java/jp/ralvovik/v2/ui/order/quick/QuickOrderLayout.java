/*
 * Quick-order screen: shows the live quote for one selected currency pair on a sell and a buy rate
 * button, along with spread, high, low and change figures and a per-side summary of open
 * positions, and sends a streaming order when a rate button is tapped. The constructor picks the
 * pair and then calls setupView, which inflates the portrait or landscape layout and binds every
 * view field, followed by theming, per-pair input defaults and a first rate display.
 * onResumeScreen subscribes to rate, connection and position events, and those subscriptions are
 * disposed on pause and on destroy. A segmented lock control gates the rate buttons and the three
 * close-all buttons, and the screen locks itself again shortly after it is paused. Close-all
 * buttons send settlement requests for the whole pair or for one side, with an optional
 * confirmation sheet first.
 */
package jp.ralvovik.v2.ui.order.quick;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welsavex.lib.picker.PickerCallback;
import com.welsavex.lib.picker.PresetPickerDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.KaikeiCalculator;
import jp.ralvovik.model.OrderService;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.ui.LockableButton;
import jp.ralvovik.ui.OrderLockSegmentedGroup;
import jp.ralvovik.ui.RateButtonView;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Debouncer;
import jp.ralvovik.util.Message;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.orderform.CPSelector;
import jp.ralvovik.v2.orderform.Validation;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.common.CustomToast;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditText;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditTextListener;
import jp.ralvovik.v2.ui.common.UIUtils;
import jp.ralvovik.v2.ui.currency_pair_order_setting.layout.CurrencyPairOrderDetailContentLayout;
import jp.ralvovik.v2.ui.design_setting.DesignOrderSettingContentLayout;
import jp.ralvovik.v2.ui.design_setting.RDesign;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;
import jp.ralvovik.v2.ui.order_init_value_setting.OrderInitValueSettingContentLayout;

/**
 * Acts as its own listener for the close buttons, the lot and slippage inputs, the two toggle
 * switches, rate-button lock events and IME-mode changes, so the handlers below branch on view id.
 */
@SuppressLint("ViewConstructor")
public class QuickOrderLayout extends BaseContentGroupLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, RateButtonView.LockListener, ImeSwitchableEditTextListener {
    private static final String TAG = "QuickOrderLayout";
    private final BusyGuard fireControlTimer;
    /**
     * Holds every event subscription made in onResumeScreen; disposeAll in onPauseScreen and
     * onDestroy releases them, so each resume adds a fresh set without piling up duplicates.
     */
    private final Message.DisposableBag handlerList;
    private RateButtonView buyRateButton;
    private CPSelector cpSelector;
    private LockableButton mAllCloseOrderButton;
    private TextView mAutoDoneLabel;
    private org.backport.android.widget.switchview.ToggleSwitch mAutoDoneSwitch;
    private LockableButton mBuyAllCloseOrderButton;
    private TextView mBuyPosLotValue;
    private TextView mBuyPosPipPnValue;
    private TextView mBuyPosPnValue;
    private TextView mBuyPosRateValue;
    private org.backport.android.widget.switchview.ToggleSwitch mCrossSwitch;
    /**
     * Change-direction icons, sized in setupView to the height of a digit in the high label;
     * displayRate swaps between them according to the sign of the change ratio.
     */
    private Drawable mDiffMinus;
    private Drawable mDiffPlus;
    private TextView mDiffValue;
    private TextView mHighValue;
    private TextView mLotLabel;
    private ImeSwitchableEditText mLotText;
    private TextView mLowValue;
    private MainActivity mMainActivity;
    private LockableButton mSellAllCloseOrderButton;
    private TextView mSellPosLotValue;
    private TextView mSellPosPipPnValue;
    private TextView mSellPosPnValue;
    private TextView mSellPosRateValue;
    private ImeSwitchableEditText mSlippageText;
    private ThemeManager mThemeManager;
    /**
     * Root of the orientation-specific layout currently inflated into quickOrderLinear; it is
     * replaced on every setupView call, so views looked up from an older instance must not be
     * kept.
     */
    private View mView;
    private OrderLockSegmentedGroup orderLockSegmentedGroup;
    /**
     * At most one progress dialog is tracked; hideProgress dismisses it and clears the field
     * before a new one is shown.
     */
    private AlertDialog progressDialog;
    /**
     * Container created in onCreateContentLayout whose only child is swapped for each orientation
     * layout.
     */
    private LinearLayout quickOrderLinear;
    private RateButtonView sellRateButton;
    private TextView spLabel;

    /**
     * Relies on onCreateContentLayout having already assigned cpSelector, mThemeManager and
     * quickOrderLinear, because all three are used here without being created.
     */
    public QuickOrderLayout(MainActivity context, Object argument) {
        super(context, argument);
        this.handlerList = new Message.DisposableBag();
        this.fireControlTimer = new BusyGuard();
        this.mMainActivity = context;
        setRequireLogin(true);
        setRootScreenId(3);
        setupTopBar();
        setShowSecondBar(false);
        // Registered before the initial setCP calls below, so any pair change, including one made
        // from the selector UI later, stores the pair as the latest, rebinds both rate buttons to
        // it and reloads the inputs and displays.
        this.cpSelector.setCPChangeListener((selector, newCP) -> {
            QuickOrderLayout.this.getFXManager().getAppSettings().setLatestCurrencyPairCode(selector.getCP().symbolCode);
            QuickOrderLayout.this.sellRateButton.bind(selector.getCP(), QuickOrderLayout.this.getMainActivity().raptor);
            QuickOrderLayout.this.buyRateButton.bind(selector.getCP(), QuickOrderLayout.this.getMainActivity().raptor);
            QuickOrderLayout.this.initInputValue();
            QuickOrderLayout.this.reset();
        });
        // A String argument is taken as the pair's code text, which lets callers open the screen
        // on a specific pair.
        if (argument instanceof String) {
            this.cpSelector.setCP(this.mMainActivity.raptor.marketData.getPairByCodeText(argument.toString()));
        }
        // Fallback when there is no argument or no pair matched it: the last stored pair code is
        // used, and a stored code of 0 selects the first configured pair instead.
        if (this.cpSelector.getCP() == null) {
            int code;
            AppSettings cfg = getFXManager().getAppSettings();
            if (cfg.getLatestCurrencyPairCode() == 0) {
                code = ((OrderSettings) cfg.getCurrencyPairs().get(0)).symbolCode;
            } else {
                code = cfg.getLatestCurrencyPairCode();
            }
            this.cpSelector.setCP(this.mMainActivity.raptor.marketData.getPairByCode(code));
        }
        // The view has to exist before theming, input defaults and rate display, since each of
        // those writes into fields that setupView binds.
        setupView(this.mMainActivity.getResources().getConfiguration().orientation);
        doTheming();
        initInputValue();
        displayRate();
    }

    /**
     * Clears all eight position cells first, so they stay blank when no calculation result exists
     * yet and show "0" when the current pair has no entry or no sell total.
     */
    private void displayPositionSummary() {
        setAllPositionText("");
        if (this.mMainActivity.raptor.kaikeiCalculator.result == null) {
            return;
        }
        KaikeiCalculator.CommodityProfitInfo profit = (KaikeiCalculator.CommodityProfitInfo) this.mMainActivity.raptor.kaikeiCalculator.result.getCommodityProfits().get(this.cpSelector.getCP());
        // Only sellLotTotal is null-checked, and the buy side below reads buyLotTotal directly, so
        // a non-null sell total is treated as meaning the buy total is present too.
        if (profit == null || profit.sellLotTotal == null) {
            setAllPositionText("0");
            return;
        }
        // The pattern groups thousands with commas and pads to at least three characters, so 12345
        // becomes "12,345" and 5 becomes "  5".
        String s2 = String.format("%1$,3d", new Object[]{Long.valueOf(profit.sellLotTotal.longValue())});
        String s3 = profit.sellAvgPriceText;
        String s4 = profit.sellPipText;
        String s = profit.sellEvalPLText;
        this.mSellPosLotValue.setText(s2);
        this.mSellPosRateValue.setText(s3);
        this.mSellPosPipPnValue.setText(s4);
        this.mSellPosPnValue.setText(s);
        s2 = String.format("%1$,3d", new Object[]{Long.valueOf(profit.buyLotTotal.longValue())});
        s3 = profit.buyAvgPriceText;
        s4 = profit.buyPipText;
        s = profit.buyEvalPLText;
        this.mBuyPosLotValue.setText(s2);
        this.mBuyPosRateValue.setText(s3);
        this.mBuyPosPipPnValue.setText(s4);
        this.mBuyPosPnValue.setText(s);
    }

    /**
     * Looks up the cached quote for the current pair and delegates to the overload; a missing
     * quote clears the labels.
     */
    private void displayRate() {
        displayRate(this.mMainActivity.raptor.rateCache.getQuote(this.cpSelector.getCP()));
    }

    /**
     * Both rate buttons receive the same quote, and each reads its own side from it.
     */
    private void displayRate(RateCache.Quote rate) {
        this.sellRateButton.setRate(rate);
        this.buyRateButton.setRate(rate);
        this.spLabel.setText(rate != null ? rate.getSpreadText() : "");
        if (rate != null) {
            this.mHighValue.setText(rate.getHighPriceText());
            this.mLowValue.setText(rate.getLowPriceText());
        } else {
            this.mHighValue.setText("");
            this.mLowValue.setText("");
        }
        // With no quote or no change ratio the change label is hidden but keeps its layout space,
        // because INVISIBLE is used rather than GONE.
        if (rate == null || rate.getChangeRatio() == null) {
            this.mDiffValue.setVisibility(View.INVISIBLE);
            return;
        }
        // A ratio of exactly zero takes the plus icon, since the test is unscaled >= 0.
        Drawable drawable = this.mDiffMinus;
        if (rate.getChangeRatio().unscaled >= 0) {
            drawable = this.mDiffPlus;
        }
        this.mDiffValue.setCompoundDrawables(drawable, null, null, null);
        // Every "-" is removed from the text, so the direction is shown only by the icon; for
        // example, a negative ratio is drawn with the minus icon next to its unsigned digits.
        this.mDiffValue.setText(rate.getChangeRatio().toString().replace("-", ""));
        this.mDiffValue.setVisibility(View.VISIBLE);
    }

    /**
     * Applies the theme to whatever layout setupView last inflated, so it must be run again after
     * every re-inflation, as onConfigurationChanged does.
     */
    private void doTheming() {
        doThemingForBackground();
        doThemingForExecutionButtons();
        doThemingForCurrencyPairButton();
        doThemingForTextLabels();
        doThemingForNumberLabels();
    }

    /**
     * Each pane gets its own ShapeDrawable from formatOrderRectBackground, and ids that are not in
     * the current layout are skipped.
     */
    private void doThemingForBackground() {
        for (int backgroundPaneId : new int[]{R.id.rect_left, R.id.rect_right, R.id.id_order_slippage_background, R.id.row_pos_lot, R.id.row_pos_pip_pn, R.id.row_pos_pn, R.id.row_pos_rate, R.id.auto_done_background, R.id.allow_order_background}) {
            ShapeDrawable shape = this.mThemeManager.formatOrderRectBackground();
            if (this.mView.findViewById(backgroundPaneId) != null) {
                ThemeManager.setBackground(this.mView.findViewById(backgroundPaneId), shape);
            }
        }
        // This header view is looked up without a null check, so both orientation layouts must
        // contain it.
        this.mView.findViewById(R.id.id_currency_pair_background).setBackgroundColor(this.mThemeManager.getColorFromKey("ORDER_HEADER_BACKGROUND_COLOR"));
    }

    private void doThemingForCurrencyPairButton() {
        Button mButtonSelectCurrencyPair = (Button) this.mView.findViewById(R.id.selected_currency_btn);
        this.mThemeManager.formatCurrencyPairSelectButton(mButtonSelectCurrencyPair);
    }

    /**
     * Each id is both null-checked and type-checked before the cast, so a missing view or one of
     * another type is simply left unthemed.
     */
    private void doThemingForExecutionButtons() {
        for (int labelId : new int[]{R.id.btn_sell_all_close_order, R.id.btn_all_close_order, R.id.btn_buy_all_close_order}) {
            if (this.mView.findViewById(labelId) != null && (this.mView.findViewById(labelId) instanceof Button)) {
                this.mThemeManager.formatOrderExecutionButton((Button) this.mView.findViewById(labelId));
            }
        }
    }

    private void doThemingForNumberLabels() {
        for (int labelId : new int[]{R.id.buy_pos_pn_value, R.id.sell_pos_pn_value, R.id.buy_pos_pip_pn_value, R.id.sell_pos_pip_pn_value, R.id.buy_pos_rate_value, R.id.sell_pos_rate, R.id.buy_pos_lot_value, R.id.sell_pos_lot_value}) {
            if (this.mView.findViewById(labelId) != null && (this.mView.findViewById(labelId) instanceof TextView)) {
                this.mThemeManager.formatTextLabel((TextView) this.mView.findViewById(labelId));
            }
        }
        // High, low and change values use the header text colour, unlike the position figures
        // above, which use the default label formatting.
        for (int labelId : new int[]{R.id.high_value, R.id.low_value, R.id.diff_value}) {
            if (this.mView.findViewById(labelId) != null && (this.mView.findViewById(labelId) instanceof TextView)) {
                this.mThemeManager.formatTextLabel((TextView) this.mView.findViewById(labelId), this.mThemeManager.getColorFromKey("ORDER_HEADER_TEXT_COLOR"));
            }
        }
    }

    private void doThemingForTextLabels() {
        for (int labelId : new int[]{R.id.pos_pn_label, R.id.pos_pip_pn_label, R.id.sell_pos_rate_label, R.id.pos_lot_label, R.id.sell_header_label, R.id.buy_header_label, R.id.slippage_price_title, R.id.cross_title_label, R.id.order_lot_label, R.id.auto_done_label, R.id.order_lock_label}) {
            if (this.mView.findViewById(labelId) != null && (this.mView.findViewById(labelId) instanceof TextView)) {
                this.mThemeManager.formatTextLabel((TextView) this.mView.findViewById(labelId));
            }
        }
    }

    /**
     * Validates the inputs, builds one of three request kinds depending on the auto-exit setting,
     * then sends it with a progress dialog shown; the debouncer both blocks repeat taps while an
     * order is running and is released from the result handlers.
     */
    private void executeOrder(Dates.BuySellType buysell, RateCache.Quote rate, Dates.DecimalField slippage, Debouncer debouncer) {
        OrderService.OrderRequest order;
        // A tap that arrives while an earlier order from this debouncer is still running is
        // dropped without any feedback.
        if (debouncer.running) {
            return;
        }
        AppSettings cfg = getFXManager().getAppSettings();
        CurrencyPair cp = this.cpSelector.getCP();
        // The straddle switch picks the reference flag: ARI when it is on, NASI when it is off.
        Dates.ReferenceFlag refFlag = this.mCrossSwitch.isChecked() ? Dates.ReferenceFlag.ARI : Dates.ReferenceFlag.NASI;
        // Lot and slippage are parsed from the raw text on every tap, so edits made through the
        // keyboard or a picker are both picked up.
        Dates.IntField lot = Dates.IntField.parse(this.mLotText.getText().toString());
        Dates.IntField slip = Dates.IntField.parse(this.mSlippageText.getText().toString());
        // Validation runs in order: pair, lot, slippage, quote, tapped price, and then any exit
        // pip values; the first failure ends in the catch below, and nothing is sent.
        try {
            Validation.validateCP(cp);
            Validation.validateLot(cp, lot);
            Validation.validateSlippage(slip);
            Validation.validateRate(rate);
            Validation.validatePrice(slippage, "\u30ec\u30fc\u30c8\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");
            AppSettings.ExitOrderSetting exitOrderSetting = null;
            // The exit setting comes from the stored per-pair OrderSettings, not from the inputs
            // on screen, and is used only while the auto-done switch is on.
            if (this.mAutoDoneSwitch.isChecked()) {
                OrderSettings orderSettings = CollectionUtils.findFirst(cfg.getCurrencyPairs(), (CollectionUtils.Predicate<OrderSettings>) item -> item.symbolCode == cp.symbolCode);
                exitOrderSetting = new AppSettings.ExitOrderSetting(orderSettings);
            }
            // With the switch off, a plain streaming order is sent carrying lot, slippage, tapped
            // price and quote.
            if (exitOrderSetting == null) {
                OrderService.NormalOrderRequest request0 = new OrderService.NormalOrderRequest();
                order = request0;
                request0.setStreamingOrder(cp, refFlag, buysell, (int) lot.value, (int) slip.value, slippage, rate, cfg);
            } else if (exitOrderSetting.hasOnlyFirst()) {
                OrderService.DerivativeCompositeRequest request = new OrderService.DerivativeCompositeRequest();
                order = request;
                request.setStreamingEntry(cp, refFlag, buysell, (int) lot.value, (int) slip.value, slippage, rate, cfg);
                // With a single exit leg, SASI and CSASI become a spread exit of the given pip
                // count, TRAIL becomes a trail distance scaled by the pair's decimal digits, and
                // any other type leaves the entry with no exit.
                switch (exitOrderSetting.firstType) {
                    case SASI:
                    case CSASI:
                        Validation.validatePip(exitOrderSetting.firstValue, "\u6c7a\u6e08\u9006\u6307\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");
                        request.setSpreadExit(exitOrderSetting.firstType, (int) exitOrderSetting.firstValue.value);
                        break;
                    case TRAIL:
                        Validation.validatePip(exitOrderSetting.firstValue, "\u6c7a\u6e08\u30c8\u30ec\u30fc\u30eb\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");
                        request.setTrailExit(new Dates.DecimalField((int) exitOrderSetting.firstValue.value, cp.decimalEffectiveDigit));
                        break;
                    default:
                        break;
                }
            } else if (exitOrderSetting.hasBoth()) {
                OrderService.CompositeOrderRequest request2 = new OrderService.CompositeOrderRequest();
                order = request2;
                request2.setStreamingEntry(cp, refFlag, buysell, (int) lot.value, (int) slip.value, slippage, rate, cfg);
                // With both legs, the first leg only sets a limit spread when it is SASI; the
                // second becomes either a stop spread for CSASI or a trail exit for TRAIL.
                switch (exitOrderSetting.firstType) {
                    case SASI:
                        Validation.validatePip(exitOrderSetting.firstValue, "\u6c7a\u6e08\u6307\u5024\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");
                        request2.setLimitSpread((int) exitOrderSetting.firstValue.value);
                        break;
                    default:
                        break;
                }
                switch (exitOrderSetting.secondType) {
                    case CSASI:
                        Validation.validatePip(exitOrderSetting.secondValue, "\u6c7a\u6e08\u9006\u6307\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");
                        request2.setStopSpread((int) exitOrderSetting.secondValue.value);
                        break;
                    case TRAIL:
                        Validation.validatePip(exitOrderSetting.secondValue, "\u6c7a\u6e08\u30c8\u30ec\u30fc\u30eb\u306b\u6b63\u3057\u3044\u5024\u3092\u5165\u308c\u3066\u304f\u3060\u3055\u3044");
                        request2.setTrailExit(new Dates.DecimalField(exitOrderSetting.secondValue.value, cp.decimalEffectiveDigit));
                        break;
                    default:
                        break;
                }
            } else {
                order = null;
            }
        } catch (Validation.ValidateException err) {
            this.mMainActivity.getHelper().showErrorDialog(null, err.getMessage(), getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
            return;
        }
        // The debouncer restarts only after validation succeeds, so a rejected input never blocks
        // a later tap.
        debouncer.restart();
        // Any leftover progress dialog is dismissed first, so the new one replaces it rather than
        // stacking.
        hideProgress();
        this.progressDialog = this.mMainActivity.showProgress();
        // The thenApply handler shows either a dialog or a toast according to the user's setting,
        // and the handler stored in consumer always shows the dialog; both dismiss progress and
        // let the debouncer finish.
        this.mMainActivity.raptor.orderService.sendNamedOrder("クイック注文", order).thenApply(param -> {
            QuickOrderLayout.this.showOrderResultDialogWithOrderHistoryOrToast((OrderService.OrderMessage) param);
            QuickOrderLayout.this.hideProgress();
            debouncer.finishIfIdle();
            return null;
        }).consumer = param -> {
            QuickOrderLayout.this.showOrderResultDialogWithOrderHistory((OrderService.OrderMessage) param);
            QuickOrderLayout.this.hideProgress();
            debouncer.finishIfIdle();
        };
    }

    private void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Loads the lot and slippage defaults, the exit description and the auto-done default from the
     * stored per-pair settings, and the straddle state from the global quick-order setting.
     */
    private void initInputValue() {
        if (this.cpSelector == null) {
            return;
        }
        CurrencyPair cp = this.cpSelector.getCP();
        AppSettings appSettings = getFXManager().getAppSettings();
        OrderSettings orderSettings = CollectionUtils.findFirst(appSettings.getCurrencyPairs(), (CollectionUtils.Predicate<OrderSettings>) item -> item.symbolCode == cp.symbolCode);
        // When the pair has no stored settings the fields keep whatever they held before,
        // including values from a previously selected pair.
        if (orderSettings == null) {
            return;
        }
        // The lot label is formatted with the pair's lot amount, grouped with commas, so an amount
        // of 10000 is inserted as "10,000".
        this.mLotLabel.setText(String.format(getString(R.string.ORDER_LOT_LABEL), new Object[]{new DecimalFormat("#,###").format(cp.lotAmount)}));
        this.mLotText.setText(Integer.toString(orderSettings.orderQty));
        this.mSlippageText.setText(Integer.toString(orderSettings.slippage));
        AppSettings.ExitOrderSetting exitOrderSetting = new AppSettings.ExitOrderSetting(orderSettings);
        this.mAutoDoneLabel.setText(getString(R.string.ORDER_AUTO_DONE_LABEL, exitOrderSetting.describe(cp)));
        // Resets the auto-done switch to the stored default every time, which discards any manual
        // toggle when the pair changes or the screen returns from a sub-screen.
        this.mAutoDoneSwitch.setChecked(orderSettings.autoDoneOnQuick);
        this.mCrossSwitch.setChecked(getFXManager().getQuickOrderStraddle());
    }

    /**
     * Redraws the position figures and the close-button states; the quote is left alone.
     */
    private void refresh() {
        displayPositionSummary();
        updateButtonState();
    }

    private void setAllPositionText(String label) {
        this.mSellPosLotValue.setText(label);
        this.mSellPosRateValue.setText(label);
        this.mSellPosPipPnValue.setText(label);
        this.mSellPosPnValue.setText(label);
        this.mBuyPosLotValue.setText(label);
        this.mBuyPosRateValue.setText(label);
        this.mBuyPosPipPnValue.setText(label);
        this.mBuyPosPnValue.setText(label);
    }

    /**
     * The settings popover offers three items; positions 0 and 1 build a screen that is opened at
     * the end, while position 2 opens the design screen directly and leaves nextScreen null so it
     * is not opened twice.
     */
    private void setupTopBar() {
        setSettingForTopBar(v -> QuickOrderLayout.this.displayPopover(QuickOrderLayout.this.getString(R.string.POPOVER_TITLE_SETTINGS), new String[]{QuickOrderLayout.this.getString(R.string.MENUITEM_ORDER_FOR_CURRENCY_PAIR_SETTING), QuickOrderLayout.this.getString(R.string.MENUITEM_ORDER_SETTING), "注文画面のデザイン設定"}, 1, v).setOnGridItemClickListener((parent, view, position, id, enabled) -> {
            BaseContentGroupLayout nextScreen = null;
            if (position == 0) {
                CurrencyPair cp = QuickOrderLayout.this.cpSelector.getCP();
                Bundle args = new Bundle();
                // The detail screen receives the current pair's code text and display text under
                // these bundle keys.
                args.putString("symbol_code_key", cp.symbolCodeText);
                args.putString("symbol_text_key", cp.symbolText);
                nextScreen = new CurrencyPairOrderDetailContentLayout(QuickOrderLayout.this.getMainActivity(), args);
            } else if (position == 1) {
                nextScreen = new OrderInitValueSettingContentLayout(QuickOrderLayout.this.getMainActivity());
            } else if (position == 2) {
                QuickOrderLayout.this.openNextScreen(new DesignOrderSettingContentLayout(QuickOrderLayout.this.getMainActivity(), QuickOrderLayout.this.getScreenId(), true), null);
            }
            if (nextScreen != null) {
                QuickOrderLayout.this.openNextScreen(nextScreen, null);
            }
        }));
    }

    /**
     * Rebuilds the whole orientation-specific UI: it inflates the layout, binds every view field,
     * wires listeners and rate buttons, restores the lock choice, and redraws rate and button
     * state; it runs at construction and on every configuration change.
     */
    private void setupView(int orientation) {
        int layoutId;
        AppSettings appSettings = getFXManager().getAppSettings();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        // An orientation of 1 is Configuration.ORIENTATION_PORTRAIT; every other value, including
        // undefined, uses the landscape layout.
        if (orientation == 1) {
            layoutId = R.layout.quick_order_layout_port;
        } else {
            layoutId = R.layout.quick_order_layout_land;
        }
        this.mView = inflater.inflate(layoutId, null);
        // Removing the old children first means only one orientation layout is ever attached; the
        // two -1 values below are MATCH_PARENT for width and height.
        this.quickOrderLinear.removeAllViews();
        this.quickOrderLinear.addView(this.mView, new LinearLayout.LayoutParams(-1, -1));
        int color = this.mThemeManager.getColorFromKey("ORDER_HEADER_TEXT_COLOR");
        this.mHighValue = (TextView) this.mView.findViewById(R.id.high_value);
        this.mThemeManager.formatNumberLabel(this.mHighValue, color);
        this.mLowValue = (TextView) this.mView.findViewById(R.id.low_value);
        this.mThemeManager.formatNumberLabel(this.mLowValue, color);
        this.mDiffValue = (TextView) this.mView.findViewById(R.id.diff_value);
        this.mThemeManager.formatNumberLabel(this.mDiffValue, color);
        this.mCrossSwitch = (org.backport.android.widget.switchview.ToggleSwitch) this.mView.findViewById(R.id.cross_switcher);
        this.mCrossSwitch.setTextOff(getString(R.string.SETTING_LABEL_STRADDLE_OFF));
        this.mCrossSwitch.setTextOn(getString(R.string.SETTING_LABEL_STRADDLE_ON));
        // The switch listeners are attached near the end of this method, so this initial
        // setChecked does not write the straddle setting back.
        this.mCrossSwitch.setChecked(getFXManager().getQuickOrderStraddle());
        this.mLotLabel = (TextView) this.mView.findViewById(R.id.order_lot_label);
        // The lot label is null-checked here, yet doTheming and onConfigurationChanged use it
        // without a check.
        if (this.mLotLabel != null) {
            this.mLotLabel.setText(String.format(getMainActivity().getString(R.string.ORDER_LOT_LABEL), new Object[]{""}));
        }
        this.mLotText = (ImeSwitchableEditText) this.mView.findViewById(R.id.order_lot_input);
        // Each input is set up with this screen as its listener and the IME mode last stored for
        // that field, which setImeType keeps up to date.
        this.mLotText.setup(this, appSettings.getImeOnOrderQty());
        this.mSlippageText = (ImeSwitchableEditText) this.mView.findViewById(R.id.slippage_price_input);
        this.mSlippageText.setup(this, appSettings.getImeOnSlippage());
        RDesign design = getFXManager().getAppSettings().design;
        AppContext raptor = getMainActivity().raptor;
        // Both rate buttons share one tap listener and pass it their own side, quote, tapped price
        // and debouncer, so executeOrder handles both sides.
        RateButtonView.TapListener tapListener = (buySellType, rate, slippage, debouncer) -> QuickOrderLayout.this.executeOrder(buySellType, rate, slippage, debouncer);
        // The rate buttons and spread label are found from this layout rather than from mView,
        // which works because mView has already been added beneath it.
        this.sellRateButton = (RateButtonView) findViewById(R.id.id_order_rate_sell_btn);
        this.sellRateButton.init(Dates.BuySellType.SELL, design, 1.33d);
        this.sellRateButton.bind(this.cpSelector.getCP(), raptor);
        this.sellRateButton.setOnTapListener(tapListener);
        this.sellRateButton.setLockListener(this);
        this.buyRateButton = (RateButtonView) findViewById(R.id.id_order_rate_buy_btn);
        this.buyRateButton.init(Dates.BuySellType.BUY, design, 1.33d);
        this.buyRateButton.bind(this.cpSelector.getCP(), raptor);
        this.buyRateButton.setOnTapListener(tapListener);
        this.buyRateButton.setLockListener(this);
        this.spLabel = (TextView) findViewById(R.id.id_order_text_sp);
        this.mAutoDoneLabel = (TextView) this.mView.findViewById(R.id.auto_done_label);
        this.mAutoDoneSwitch = (org.backport.android.widget.switchview.ToggleSwitch) this.mView.findViewById(R.id.switch_auto_done);
        this.mSellPosLotValue = (TextView) this.mView.findViewById(R.id.sell_pos_lot_value);
        this.mSellPosRateValue = (TextView) this.mView.findViewById(R.id.sell_pos_rate);
        this.mSellPosPipPnValue = (TextView) this.mView.findViewById(R.id.sell_pos_pip_pn_value);
        this.mSellPosPnValue = (TextView) this.mView.findViewById(R.id.sell_pos_pn_value);
        this.mBuyPosLotValue = (TextView) this.mView.findViewById(R.id.buy_pos_lot_value);
        this.mBuyPosRateValue = (TextView) this.mView.findViewById(R.id.buy_pos_rate_value);
        this.mBuyPosPipPnValue = (TextView) this.mView.findViewById(R.id.buy_pos_pip_pn_value);
        this.mBuyPosPnValue = (TextView) this.mView.findViewById(R.id.buy_pos_pn_value);
        this.mSellAllCloseOrderButton = (LockableButton) this.mView.findViewById(R.id.btn_sell_all_close_order);
        this.mBuyAllCloseOrderButton = (LockableButton) this.mView.findViewById(R.id.btn_buy_all_close_order);
        this.mAllCloseOrderButton = (LockableButton) this.mView.findViewById(R.id.btn_all_close_order);
        // The icons are made square with the pixel height of the digit "0" in the high label's
        // paint, so they scale with that label's text size.
        Rect bounds = new Rect();
        this.mHighValue.getPaint().getTextBounds("0", 0, 1, bounds);
        int size = bounds.height();
        bounds.set(0, 0, size, size);
        Drawable drawable = this.mThemeManager.getImageFromKey("high");
        drawable.setBounds(bounds);
        this.mHighValue.setCompoundDrawables(drawable, null, null, null);
        drawable = this.mThemeManager.getImageFromKey("low");
        drawable.setBounds(bounds);
        this.mLowValue.setCompoundDrawables(drawable, null, null, null);
        this.mDiffPlus = this.mThemeManager.getImageFromKey("diff_plus");
        this.mDiffPlus.setBounds(bounds);
        this.mDiffMinus = this.mThemeManager.getImageFromKey("diff_minus");
        this.mDiffMinus.setBounds(bounds);
        // Starts with the plus icon and empty texts until displayRate supplies a quote.
        this.mDiffValue.setCompoundDrawables(this.mDiffPlus, null, null, null);
        this.mHighValue.setText("");
        this.mLowValue.setText("");
        this.mDiffValue.setText("");
        this.mCrossSwitch.setOnCheckedChangeListener(this);
        this.mAutoDoneSwitch.setOnCheckedChangeListener(this);
        this.mSellAllCloseOrderButton.setOnClickListener(this);
        this.mBuyAllCloseOrderButton.setOnClickListener(this);
        this.mAllCloseOrderButton.setOnClickListener(this);
        this.cpSelector.setView(getMainActivity(), (Button) this.mView.findViewById(R.id.selected_currency_btn));
        // keep the previous lock selection across re-layout; locked when there was none
        int selectedIndex = this.orderLockSegmentedGroup != null ? this.orderLockSegmentedGroup.getSelectedIndex() : 0;
        this.orderLockSegmentedGroup = (OrderLockSegmentedGroup) findViewById(R.id.order_lock_segment);
        // Every lock change is pushed to all five order buttons, so none of them can send while
        // the control is on the locked choice.
        this.orderLockSegmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                boolean check = QuickOrderLayout.this.orderLockSegmentedGroup.isOrderLocked();
                QuickOrderLayout.this.sellRateButton.setLocked(check);
                QuickOrderLayout.this.buyRateButton.setLocked(check);
                QuickOrderLayout.this.mSellAllCloseOrderButton.setLocked(check);
                QuickOrderLayout.this.mAllCloseOrderButton.setLocked(check);
                QuickOrderLayout.this.mBuyAllCloseOrderButton.setLocked(check);
            }
        });
        // Index 0 is treated as the locked choice, so a first layout with no previous selection
        // starts locked.
        this.orderLockSegmentedGroup.setLock(selectedIndex == 0);
        displayRate();
        updateButtonState();
    }

    /**
     * The confirm button leads to the screen with id 7 through changeScreen, and the cancel button
     * only closes the dialog.
     */
    private void showOrderResultDialogWithOrderHistory(OrderService.OrderMessage result) {
        this.mMainActivity.getHelper().showConfirmDialog(null, result.text, getString(R.string.ALERTVIEW_BUTTON_GO_ORDER_HISTORY), getString(R.string.ALERTVIEW_BUTTON_CLOSE), new ConfirmDialogListener() {
            @Override
            public void onConfirmAction() {
                QuickOrderLayout.this.changeScreen(7, new Bundle());
            }

            @Override
            public void onCancelAction() {
            }
        });
    }

    /**
     * A stored message type of 0 selects the dialog; every other value shows a toast instead.
     */
    private void showOrderResultDialogWithOrderHistoryOrToast(OrderService.OrderMessage result) {
        if (getFXManager().getAppSettings().getYakujyoMessageQuickType() == 0) {
            showOrderResultDialogWithOrderHistory(result);
        } else {
            showOrderResultToast(result.text);
        }
    }

    /**
     * Places the toast 25dp above the slippage field, or 25dp above the auto-done label when that
     * spot would be less than 45dp from the top of the screen.
     */
    private void showOrderResultToast(String messageToast) {
        int[] pos = new int[2];
        this.mSlippageText.getLocationOnScreen(pos);
        int y = pos[1];
        float scale = getMainActivity().getResources().getDisplayMetrics().density;
        y -= (int) (25.0f * scale);
        // For example, at density 2 with the slippage field at y=120, y becomes 120-50=70, which
        // is below 90, so the label's position is used instead.
        if (((float) y) < 45.0f * scale) {
            pos = new int[2];
            this.mAutoDoneLabel.getLocationOnScreen(pos);
            y = pos[1] - ((int) (25.0f * scale));
        }
        CustomToast.showToastOrderResult(getContext(), messageToast, y);
    }

    /**
     * All three close buttons start disabled and stay that way unless a calculation result exists
     * and the all-close setting is enabled.
     */
    private void updateButtonState() {
        this.mAllCloseOrderButton.setEnabled(false);
        this.mBuyAllCloseOrderButton.setEnabled(false);
        this.mSellAllCloseOrderButton.setEnabled(false);
        if (this.mMainActivity.raptor.kaikeiCalculator.result == null) {
            return;
        }
        if (!getFXManager().getAppSettings().isEnableAllCloseButton()) {
            return;
        }
        KaikeiCalculator.CommodityProfitInfo profit = (KaikeiCalculator.CommodityProfitInfo) this.mMainActivity.raptor.kaikeiCalculator.result.getCommodityProfits().get(this.cpSelector.getCP());
        // Each side is enabled only with a positive lot total, and the whole-pair button when
        // either side is positive; for example, buy 0 and sell 3 enables sell and all but leaves
        // buy disabled.
        if (profit != null && profit.sellLotTotal != null) {
            Boolean buyActive = Boolean.valueOf(profit.buyLotTotal.longValue() > 0);
            Boolean sellActive = Boolean.valueOf(profit.sellLotTotal.longValue() > 0);
            this.mSellAllCloseOrderButton.setEnabled(sellActive.booleanValue());
            this.mBuyAllCloseOrderButton.setEnabled(buyActive.booleanValue());
            LockableButton lockableButton = this.mAllCloseOrderButton;
            boolean z = buyActive.booleanValue() || sellActive.booleanValue();
            lockableButton.setEnabled(z);
        }
    }

    @Override
    public String completeEditText(ImeSwitchableEditText obj, String str) {
        return str;
    }

    @Override
    public String getCurrentCPCode() {
        return this.cpSelector.getCP().symbolCodeText;
    }

    @Override
    public String getSourceText(ImeSwitchableEditText obj) {
        return obj.getText().toString();
    }

    @Override
    public void onBackFromNextScreen(Object obj) {
        super.onBackFromNextScreen(obj);
        RDesign design = getMainActivity().getFXManager().getAppSettings().design;
        this.sellRateButton.setDesign(design);
        this.buyRateButton.setDesign(design);
        initInputValue();
        displayRate();
        this.mCrossSwitch.setChecked(getFXManager().getQuickOrderStraddle());
        refresh();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        UIUtils.gc();
        switch (buttonView.getId()) {
            case R.id.cross_switcher:
                getFXManager().setQuickOrderStraddle(isChecked);
                return;
            case R.id.switch_auto_done:
                return;
            default:
                Log.w("QuickOrderLayout", "Invalid CompoundButton. id=" + buttonView.getId());
                return;
        }
    }

    @Override
    public void onClick(View v) {
        View focusView = this.mMainActivity.getCurrentFocus();
        if (focusView != null) {
            focusView.clearFocus();
        }
        // The confirmation setting is read once here and applies to all three close buttons.
        boolean withConfirm = getFXManager().getAppSettings().isConfirmAllClose();
        int id = v.getId();
        switch (id) {
            case R.id.btn_all_close_order: {
                // A locked button ignores clicks even when it is enabled.
                if (this.mAllCloseOrderButton.locked) {
                    return;
                }
                String confirmMsg = getString(R.string.CONFIRM_ALLCLOSE_BUTTON);
                final CurrencyPair cp = this.cpSelector.getCP();
                // The settlement request for the whole pair is wrapped in a Runnable so the same
                // code can run either at once or from the confirmation sheet.
                final Runnable requestAllClose = new Runnable() {
                    @Override
                    public void run() {
                        QuickOrderLayout.this.hideProgress();
                        QuickOrderLayout.this.progressDialog = QuickOrderLayout.this.mMainActivity.showProgress();
                        QuickOrderLayout.this.getMainActivity().raptor.orderService.sendCurrencyPairSettlement(cp).thenApply(param -> {
                            QuickOrderLayout.this.showOrderResultDialogWithOrderHistory((OrderService.OrderMessage) param);
                            QuickOrderLayout.this.hideProgress();
                            return null;
                        }).consumer = param -> {
                            QuickOrderLayout.this.showOrderResultDialogWithOrderHistory((OrderService.OrderMessage) param);
                            QuickOrderLayout.this.hideProgress();
                        };
                    }
                };
                // Without confirmation the request goes out at once; otherwise the single sheet
                // item runs it, and dismissing the sheet sends nothing.
                if (!withConfirm) {
                    requestAllClose.run();
                    return;
                } else {
                    displayActionSheet(new String[]{confirmMsg}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int index) {
                            requestAllClose.run();
                        }
                    }, this.mThemeManager);
                    return;
                }
            }
            case R.id.btn_buy_all_close_order:
            case R.id.btn_sell_all_close_order: {
                Dates.BuySellType buysell;
                String confirmMsg;
                // Buy and sell share one flow, with only the lock check, the side and the
                // confirmation text chosen by id.
                if (id == R.id.btn_buy_all_close_order) {
                    if (this.mBuyAllCloseOrderButton.locked) {
                        return;
                    }
                    buysell = Dates.BuySellType.BUY;
                    confirmMsg = getString(R.string.CONFIRM_BUY_ALLCLOSE_BUTTON);
                } else {
                    if (this.mSellAllCloseOrderButton.locked) {
                        return;
                    }
                    buysell = Dates.BuySellType.SELL;
                    confirmMsg = getString(R.string.CONFIRM_SELL_ALLCLOSE_BUTTON);
                }
                final CurrencyPair cp = this.cpSelector.getCP();
                final Dates.BuySellType buySellType = buysell;
                final Runnable requestAllClose = new Runnable() {
                    @Override
                    public void run() {
                        QuickOrderLayout.this.hideProgress();
                        QuickOrderLayout.this.progressDialog = QuickOrderLayout.this.mMainActivity.showProgress();
                        QuickOrderLayout.this.getMainActivity().raptor.orderService.sendSideSettlement(cp, buySellType).thenApply(param -> {
                            QuickOrderLayout.this.showOrderResultDialogWithOrderHistory((OrderService.OrderMessage) param);
                            QuickOrderLayout.this.hideProgress();
                            return null;
                        }).consumer = param -> {
                            QuickOrderLayout.this.showOrderResultDialogWithOrderHistory((OrderService.OrderMessage) param);
                            QuickOrderLayout.this.hideProgress();
                        };
                    }
                };
                if (!withConfirm) {
                    requestAllClose.run();
                    return;
                }
                displayActionSheet(new String[]{confirmMsg}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index) {
                        requestAllClose.run();
                    }
                }, this.mThemeManager);
                return;
            }
            case R.id.order_lot_input: {
                // The lot picker is capped at the pair's maximum lot, starts at the current input
                // value, and offers the stored presets; it cannot be cancelled by tapping outside.
                PresetPickerDialog picker = PresetPickerDialog.showPresetPicker(getString(R.string.ORDER_ACTIONSHEET_LOT_LABEL), Integer.valueOf((int) this.cpSelector.getCP().orderMaxLot), Integer.valueOf((int) Dates.IntField.parse(this.mLotText.getValue()).value), CollectionUtils.mapInts(getFXManager().getAppSettings().getPresetQuantities(), preset -> preset), new PickerCallback() {
                    @Override
                    public void onCancelListener() {
                    }

                    @Override
                    public void onRespondResultListener(String value) {
                        QuickOrderLayout.this.mLotText.setText(value);
                    }
                }, getContext());
                picker.setOkText(getString(R.string.BUTTON_DONE));
                picker.setCancelText(getString(R.string.ALERTVIEW_BUTTON_CANCEL));
                picker.setCancelable(false);
                return;
            }
            case R.id.slippage_price_input:
                try {
                    // Slippage is picked from 0 to 999, starting at the current value; a
                    // NumberFormatException raised while opening the picker is logged and the
                    // picker is skipped.
                    this.mMainActivity.getHelper().showPicker(getResources().getString(R.string.ORDER_ACTIONSHEET_SLIPPAGE_LABEL), 0, 999, (int) Dates.IntField.parse(this.mSlippageText.getValue()).value, new PickerCallback() {
                        @Override
                        public void onCancelListener() {
                        }

                        @Override
                        public void onRespondResultListener(String value) {
                            QuickOrderLayout.this.mSlippageText.setText(value);
                        }
                    }, getContext());
                    return;
                } catch (NumberFormatException err) {
                    Log.e("QuickOrderLayout", "slippage_price_input:" + err.getMessage(), err);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        this.mMainActivity.getHelper().dismissPicker();
        super.onConfigurationChanged(newConfig);
        // Texts, switch state and button enablement are captured before setupView rebuilds the
        // views, which would otherwise reset them, and are restored onto the new views afterwards.
        String lotLabelText = this.mLotLabel.getText().toString();
        String highText = this.mHighValue.getText().toString();
        String lowText = this.mLowValue.getText().toString();
        String diffText = this.mDiffValue.getText().toString();
        String oderLotText = this.mLotText.getText().toString();
        String slippageText = this.mSlippageText.getText().toString();
        String autoDoneText = this.mAutoDoneLabel.getText().toString();
        boolean isAutoDoneStatus = this.mAutoDoneSwitch.isChecked();
        boolean sellRateButtonEnabled = this.sellRateButton.isEnabled();
        boolean buyRateButtonEnabled = this.buyRateButton.isEnabled();
        setupView(newConfig.orientation);
        doTheming();
        this.mHighValue.setText(highText);
        this.mLowValue.setText(lowText);
        this.mDiffValue.setText(diffText);
        this.mLotLabel.setText(lotLabelText);
        this.mLotText.setText(oderLotText);
        this.mSlippageText.setText(slippageText);
        this.mAutoDoneLabel.setText(autoDoneText);
        this.mAutoDoneSwitch.setChecked(isAutoDoneStatus);
        this.sellRateButton.setEnabled(sellRateButtonEnabled);
        this.buyRateButton.setEnabled(buyRateButtonEnabled);
        displayPositionSummary();
        updateButtonState();
    }

    @Override
    public View onCreateContentLayout(Object argument) {
        this.cpSelector = new CPSelector();
        this.mThemeManager = getThemeManager();
        View view = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.quick_order_layout, null);
        this.quickOrderLinear = (LinearLayout) view.findViewById(R.id.quick_order_linear);
        setTitle(R.string.MENUITEM_QUICK_ORDER);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.handlerList.disposeAll();
    }

    @Override
    public void onLock() {
        this.sellRateButton.setEnabled(false);
        this.buyRateButton.setEnabled(false);
    }

    @Override
    public void onPauseScreen() {
        this.handlerList.disposeAll();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                QuickOrderLayout.this.orderLockSegmentedGroup.setLock(true);
            }
        }, 200);
    }

    @Override
    public void onPrepareTopRightPopover(ArrayList<String> itemList) {
        super.onPrepareTopRightPopover(itemList);
        for (int i = 0; i < itemList.size(); i++) {
            if (((String) itemList.get(i)).equals(getString(R.string.POPOVER_ITEM_QUICK_ORDER))) {
                itemList.remove(i);
                return;
            }
        }
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
        getFXManager().getAppSettings().setLatestCurrencyPairCode(this.cpSelector.getCP().symbolCode);
        AppContext raptor = getMainActivity().raptor;
        // The rate broker sends a map of quotes; only the quote for the currently selected pair is
        // drawn, and updates without one are ignored.
        this.handlerList.add(raptor.rateCache.broker.subscribe(param -> {
            RateCache.Quote rate = (RateCache.Quote) ((Map) param.extra).get(QuickOrderLayout.this.cpSelector.getCP());
            if (rate != null) {
                QuickOrderLayout.this.displayRate(rate);
            }
        }));
        // Of the context's events only "connected" is handled, and it refreshes positions and
        // close buttons.
        this.handlerList.add(raptor.subscribe(param -> {
            switch (param.name) {
                case "connected":
                    QuickOrderLayout.this.displayPositionSummary();
                    QuickOrderLayout.this.updateButtonState();
                    return;
                default:
                    return;
            }
        }));
        // Every position-calculation event redraws the position summary and the close-button
        // state.
        this.handlerList.add(this.mMainActivity.raptor.kaikeiCalculator.eventBus.subscribe(param -> {
            QuickOrderLayout.this.displayPositionSummary();
            QuickOrderLayout.this.updateButtonState();
        }));
    }

    @Override
    public void onUnlock() {
        this.sellRateButton.setEnabled(true);
        this.buyRateButton.setEnabled(true);
    }

    @Override
    public void reset() {
        initInputValue();
        displayRate();
        refresh();
    }

    @Override
    public void setImeType(ImeSwitchableEditText obj, Dates.InputMode imeType) {
        AppSettings cfg = getFXManager().getAppSettings();
        switch (obj.getId()) {
            case R.id.order_lot_input:
                cfg.setImeOnOrderQty(imeType);
                return;
            case R.id.slippage_price_input:
                cfg.setImeOnSlippage(imeType);
                return;
            default:
                return;
        }
    }
}
