/*
 * Builds and runs the screen that places a new opening order, or changes one when the bundle's
 * orderId resolves to an order group in the order cache. onCreateContentLayout resolves the
 * currency pair and any existing group and picks the category. It then inflates an
 * orientation-specific layout that wires the header rate labels, the straddle switch, the lot
 * input and the order-method segment group. Checking a segment makes onCheckedChanged place the
 * matching properties layout in the content container, and that layout reads shared values back
 * through this class's getters. Quotes arrive through a rate-cache subscription opened on resume
 * and disposed on pause or destroy.
 */
package jp.ralvovik.v2.ui.order.open;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welsavex.lib.picker.PickerCallback;
import com.welsavex.lib.picker.PresetPickerDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.OrderKind;
import jp.ralvovik.model.Dates.OrderSubType;
import jp.ralvovik.model.Dates.OrderSubTypeB;
import jp.ralvovik.model.Dates.OrderType;
import jp.ralvovik.model.Dates.ReferenceFlag;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.OrderSettings;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.orderform.CPSelector;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditText;
import jp.ralvovik.v2.ui.common.ImeSwitchableEditTextListener;
import jp.ralvovik.v2.ui.currency_pair_order_setting.layout.CurrencyPairOrderDetailContentLayout;
import jp.ralvovik.v2.ui.design_setting.DesignOrderSettingContentLayout;
import jp.ralvovik.v2.ui.design_setting.RDesign;
import jp.ralvovik.v2.ui.order.common.OrderAnimationUtils;
import jp.ralvovik.v2.ui.order.common.OrderUtils;
import jp.ralvovik.v2.ui.order_init_value_setting.OrderInitValueSettingContentLayout;
import org.backport.android.widget.switchview.ToggleSwitch;

/**
 * Parent screen for the order-method properties layouts. It is only constructed with a
 * MainActivity, so the lint check for standard view constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
public class OpenOrderLayout extends BaseContentGroupLayout implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    protected CPSelector cpSelector;
    /**
     * Decides between a new open order and a change of an existing one. onCreateContentLayout sets
     * it from whether orderBundle resolved, and setupViewForCategories, the content layouts and
     * the top-right popover all branch on it.
     */
    private OrderUtils.ORDER_CATEGORIES mOrderCategories;
    /**
     * Diff icons are given square bounds the height of a digit in setupViewWithOrientation,
     * because setCompoundDrawables uses preset bounds.
     */
    private Drawable mDiffPlus;
    private Drawable mDiffMinus;
    /**
     * Rate arrows are drawn beside bid and ask with intrinsic bounds. Like the diff icons, they
     * are reloaded from the theme each time the view is rebuilt.
     */
    private Drawable mRateDown;
    private Drawable mRateUp;
    private ThemeManager mThemeManager;
    /**
     * Order group being changed, or null for a new order. When set, it fixes the currency pair and
     * seeds the lot, straddle, order method and second-leg order type.
     */
    private OrderCache.OrderGroup orderBundle;
    /**
     * Previous quote, compared with the next one to choose the up and down arrows. It is cleared
     * after rotation or a return from settings, so the first quote on a rebuilt view shows no
     * arrows.
     */
    private RateCache.Quote mLastRate = null;
    /**
     * Mirrors the market-order-confirm app setting. It is loaded in initDataWithBundle and
     * reloaded after returning from the settings screens.
     */
    private boolean isMarketOrderConfirm;
    /**
     * True only while onConfigurationChanged rebuilds the view. It makes the rebuild keep the
     * typed lot and makes initInputValue leave the lot and method content untouched.
     */
    private boolean isConfigurationChanged;

    private static final String TAG = "OpenOrderLayout";

    //common
    private CustomSegmentedGroup mOrderMethodSeg;
    /**
     * Straddle switch. Its checked state is what getStraddle reports as ARI or NASI.
     */
    private ToggleSwitch mCrossSwitcher;

    //header
    private Button mSelectedCurrencyBtn;
    /**
     * Header labels written by displayRate and styled with the header text colour on every
     * rebuild.
     */
    private TextView mBidValue;
    private TextView mAskValue;
    private TextView mHighValue;
    private TextView mLowValue;
    private TextView mDiffValue;

    //content
    private LinearLayout mContentContainer;
    /**
     * Lot quantity input. getQty parses its current text on each call, and the picker reads it as
     * an int.
     */
    private ImeSwitchableEditText mLotValue;
    private TextView mLotLabel;

    //containers
    private LinearLayout mView;
    /**
     * Current order-method properties layout. It stays null until a segment is first checked, and
     * it is replaced only when the selected method needs a different class.
     */
    private OpenOrderPropertiesBaseLayout mCurrentMehtodContent;

    //Setting Screen
    private boolean mIsPushToSetting = false;

    /**
     * Kept false while setupViewWithOrientation checks the initial segment in code, so the first
     * content appears without the slide-in. User taps see it true and animate.
     */
    private boolean mIsShowContentWithAnimation;
    /**
     * Holds the rate-cache subscription(s). It is emptied on pause and on destroy, so quotes reach
     * the screen only between resume and pause.
     */
    private Message.DisposableBag mHandlerList = new Message.DisposableBag();

    public OpenOrderLayout(MainActivity activity) {
        this(activity, null);
    }


    /**
     * Sets the base-screen flags (login required, top bar shown, second bar hidden), then chooses
     * the root screen id from the category.
     */
    public OpenOrderLayout(MainActivity activity, Bundle b) {
        super(activity, b);
        setRequireLogin(true);
        setEnabledFXService(false);
        setShowTopBar(true);
        setShowSecondBar(false);

        // Only the new-open category gets root screen 4 and the settings menu in the top bar. The
        // change category gets root screen 6 and no menu.
        if(mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_OPEN) {
            setRootScreenId(4);
            setupTopBar();
        }else
        if(mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN) {
            setRootScreenId(6);
        }
    }
    /**
     * Turns a numeric symbol code text into its pair and cached quote. It does nothing when the
     * pair or quote is missing, and Integer.parseInt throws NumberFormatException on non-numeric
     * text.
     */
    private void displayRate(String cp) {
        AppContext raptor = mMainActivity.raptor;
        CurrencyPair pair = raptor.marketData.getPairByCode(Integer
                .parseInt(cp));
        if (pair == null)
            return;
        RateCache.Quote quote = raptor.rateCache.getQuote(pair);
        if (quote == null)
            return;
        displayRate(quote);
    }

    /**
     * Updates the header and forwards the quote to the current content. The arrows compare
     * unscaled values, so a bid moving from 150120 to 150125 unscaled shows the up arrow on bid.
     */
    private void displayRate(RateCache.Quote quote) {
        if (quote == null) {
            return;
        }
        // Before any method content exists, even the header stays blank, since the later
        // refreshRate call needs the content.
        if (mCurrentMehtodContent == null) return;

        mCurrentMehtodContent.updateCurrentAskRateValue(quote.getAskText());

        mBidValue.setText(quote.getBidText());
        mAskValue.setText(quote.getAskText());

        boolean rateChanged = false;
        // Arrows are compared only against a quote for the same symbol. After a pair switch, the
        // first quote hides both arrows instead of comparing prices across pairs.
        if (mLastRate != null
                && mLastRate.getSymbol().symbolCode == quote.getSymbol().symbolCode) {
            rateChanged = true;
            boolean bidChanged = true;
            if (mLastRate.getBid().unscaled < quote.getBid().unscaled) {
                mBidValue.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        mRateUp, null);
                OrderUtils.setVisibleCompoundDrawables(mBidValue, true);

            } else if (mLastRate.getBid().unscaled > quote.getBid().unscaled) {
                mBidValue.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        mRateDown, null);
                OrderUtils.setVisibleCompoundDrawables(mBidValue, true);

            } else {
                OrderUtils.setVisibleCompoundDrawables(mBidValue, false);
                bidChanged = false;
            }
            if (mLastRate.getAsk().unscaled < quote.getAsk().unscaled) {
                mAskValue.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        mRateUp, null);
                OrderUtils.setVisibleCompoundDrawables(mAskValue, true);

            } else if (mLastRate.getAsk().unscaled > quote.getAsk().unscaled) {
                mAskValue.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        mRateDown, null);
                OrderUtils.setVisibleCompoundDrawables(mAskValue, true);

            } else {
                OrderUtils.setVisibleCompoundDrawables(mAskValue, false);
                // An unchanged ask leaves rateChanged equal to bidChanged, so rateChanged ends
                // true when either side moved.
                rateChanged = bidChanged;
            }
        }
        else {
            setVisibleRateArrows(false);
            rateChanged = false;
        }
        mHighValue.setText(quote.getHighPriceText());
        mLowValue.setText(quote.getLowPriceText());
        DecimalField diff = quote.getChangeRatio();
        Drawable drawable = null;
        String text = "";
        if (diff != null) {
            // The sign chooses the icon, and every minus is stripped from the text. A ratio
            // printing as -0.25 shows 0.25 with the minus icon, and zero counts as plus.
            drawable = diff.unscaled >= 0 ? mDiffPlus : mDiffMinus;
            text = diff.toString().replace("-", "");
        }
        mDiffValue.setCompoundDrawables(drawable, null, null, null);
        mDiffValue.setText(text);

        if (rateChanged) {
            // Arrows are hidden 900 ms later. An earlier pending hide can clear arrows that a
            // newer quote has just shown.
            postDelayed(() -> setVisibleRateArrows(false), 900);
        }

        mLastRate = quote;
        mCurrentMehtodContent.refreshRate(quote);
    }

    /**
     * Looks up the per-pair order settings whose symbolCode matches the given pair; initInputValue
     * reads the default order quantity from it.
     */
    private OrderSettings getCurrencyPairSetting(CurrencyPair cp) {
        return CollectionUtils.findFirst(getFXManager().getAppSettings().getCurrencyPairs(),
                (OrderSettings o) -> o.symbolCode == cp.symbolCode);
    }

    /**
     * Sets cpSelector and orderBundle before the view is built. The pair comes from the order
     * group first, then the KEY_EXTRAS_CP extra, then the last used pair.
     */
    private void initDataWithBundle(Bundle b) {
        AppSettings appSettings = getFXManager().getAppSettings();
        String cp;
        cpSelector = new CPSelector();
        // On a pair change, the new pair is saved as the latest, the inputs are reset for it, and
        // its current quote is shown.
        cpSelector.setCPChangeListener((sender, code) -> {
            appSettings.setLatestCurrencyPairCode(sender.getCP().symbolCode);
            initInputValue();
            displayRate(sender.getCP().symbolCodeText);
        });

        if(b != null) {
            String orderId = b.getString("orderId","");
            orderBundle = getMainActivity().raptor.orderCache.findGroup(orderId);
        }
        if(orderBundle != null) {
            cp = orderBundle.first.getSymbolCode().symbolCodeText;
        }
        else if(b != null && b.getString("KEY_EXTRAS_CP", null) != null) {
            cp = b.getString("KEY_EXTRAS_CP");
        }
        else {
            cp = Integer.toString(getFXManager().getAppSettings()
                    .getLatestCurrencyPairCode());
            // A saved code of "0" means no pair has been used yet, so the first pair in the market
            // data is taken.
            if (cp.equals("0")) {
                cp = getMainActivity().raptor.marketData.pairs[0].symbolCodeText;
            }
        }
        cpSelector.setCP(mMainActivity.raptor.marketData.getPairByCodeText(cp));

        setMarketOrderConfirm(appSettings.isMarketOrderConfirmOn());
    }

    /**
     * Resets the lot label and value for the selected pair. With lotAmount 10000, "%1$,3d" gives
     * "10,000", which fills the ORDER_LOT_LABEL format.
     */
    private void initInputValue() {
        if (mCurrentMehtodContent == null) {
            return;
        }

        mLotLabel.setText(String.format(getString(R.string.ORDER_LOT_LABEL),
                String.format("%1$,3d", cpSelector.getCP().lotAmount)));

        // During rotation only the label is refreshed on the new view. The user's lot and the
        // method content's state are kept.
        if(isConfigurationChanged)
        {
            // no action
            return;
        }

        OrderSettings o = getCurrencyPairSetting(cpSelector.getCP());
        // A change shows the group's existing quantity, while a new order uses the pair's
        // configured default orderQty.
        mLotValue.setText(orderBundle != null ? orderBundle.getOrderQty2().toString() :
                Integer.toString(o.orderQty));

        mCurrentMehtodContent.changeCP(cpSelector.getCP());
    }

    private void setVisibleRateArrows(boolean v) {
        OrderUtils.setVisibleCompoundDrawables(mAskValue, v);
        OrderUtils.setVisibleCompoundDrawables(mBidValue, v);
    }

    /**
     * Builds the top-bar settings popover with three items. Index 0 opens per-pair order settings
     * with this pair's code and text, 1 opens order initial values, and 2 opens design settings
     * for this screen id.
     */
    private void setupTopBar() {
        // The layout is captured so the nested lambdas can reach its private fields.
        OpenOrderLayout layout = this;
        setSettingForTopBar(
            (View anchor) -> {
                String[] menuItems = new String[] {
                        getString(R.string.MENUITEM_ORDER_FOR_CURRENCY_PAIR_SETTING),
                        getString(R.string.MENUITEM_ORDER_SETTING),
                        "\u6ce8\u6587\u753b\u9762\u306e\u30c7\u30b6\u30a4\u30f3\u8a2d\u5b9a"
                };

                displayPopover(
                        getString(R.string.POPOVER_TITLE_SETTINGS), menuItems, 1,
                        anchor).setOnGridItemClickListener((p, c, i, d, checked) -> {
                    BaseContentGroupLayout layout1 = null;
                    if (i == 0) {
                        Bundle b = new Bundle();
                        b.putString("symbol_code_key", layout.cpSelector.getCP().symbolCodeText);
                        b.putString("symbol_text_key", layout.cpSelector.getCP().symbolText);

                        layout1 = new CurrencyPairOrderDetailContentLayout(layout.getMainActivity(), b);
                    } else if (i == 1) {
                        layout1 = new OrderInitValueSettingContentLayout(layout.getMainActivity());
                    } else if (i == 2) {
                        layout1 = new DesignOrderSettingContentLayout(layout.getMainActivity(), layout.getScreenId(), true);
                    } else {
                        return;
                    }
                    // Marks the push so onBackFromNextScreen reloads settings and rebuilds the
                    // view. Taps outside the three indexes return before this point.
                    layout.mIsPushToSetting = true;
                    layout.openNextScreen(layout1, null);
                });
            }
        );
    }

    /**
     * In change mode, the top-right button, pair selector, straddle switch and method segment are
     * disabled, so only the order values can change.
     */
    private void setupViewForCategories(OrderUtils.ORDER_CATEGORIES orderCategories)
    {
        switch (orderCategories)
        {
            case E_ORDER_CHANGE_OPEN:
                setTitle(R.string.SCREENNAME_CORRECT_OPEN_ORDER);

                // Disable main top-bar button
                setEnabledTopRightBtn(false);

                // Disable some control
                mSelectedCurrencyBtn.setEnabled(false);
                mCrossSwitcher.setEnabled(false);
                mOrderMethodSeg.setSegmentEnabled(false,mOrderMethodSeg.indexOfChild(mOrderMethodSeg.getSelectedChild()));
                break;
            case E_ORDER_OPEN:
                setTitle(R.string.MENUITEM_OPEN_ORDER);
                break;
        }
    }
    /**
     * Rebuilds the whole order UI for the given orientation. mView, cpSelector and mThemeManager
     * must already be set, which onCreateContentLayout does before its first call.
     */
    private void setupViewWithOrientation(int orientation)
    {
        AppSettings appSettings = getFXManager().getAppSettings();

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The previous orientation's child is removed, so only one inflated layout sits in mView.
        if(mView  != null) {
            mView.removeAllViews();
        }

        View v = null;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            v = inflater.inflate(
                    R.layout.open_order_layout_land, null);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            v = inflater.inflate(
                    R.layout.open_order_layout_port, null);
        }
        mView.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        v = mView.findViewById(R.id.id_order_bidask_layout);
        v.setVisibility(View.VISIBLE);

        // Common
        OrderKind[] orderKinds = {
                OrderKind.NORMAL,
                OrderKind.TIMED,
                OrderKind.OCO,
                OrderKind.IFDONE,
                OrderKind.IFOCO
        };
        // Reads the selected method from the old segment before it is replaced, so rotation keeps
        // the method. onBackFromNextScreen nulls the segment to skip this.
        OrderKind currentMethod = null;
        RadioButton rb;
        if (mOrderMethodSeg != null && (rb = (RadioButton) mOrderMethodSeg.getSelectedChild()) != null) {
            currentMethod = (OrderKind) rb.getTag();
        }
        mOrderMethodSeg = (CustomSegmentedGroup) mView.findViewById(R.id.seg_order_methods);
        for (int i = 0; i < mOrderMethodSeg.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) mOrderMethodSeg.getChildAt(i);
            radioButton.setText(orderKinds[i].label);
            radioButton.setTag(orderKinds[i]);
        }
        mCrossSwitcher = (ToggleSwitch) mView.findViewById(R.id.cross_switcher);
        mSelectedCurrencyBtn = (Button) mView.findViewById(R.id.selected_currency_btn);

        // header
        int price_header_color = mThemeManager.getColorFromKey("ORDER_HEADER_TEXT_COLOR");

        mBidValue = (TextView) mView.findViewById(R.id.bid_value);
        mThemeManager.formatNumberLabel(mBidValue, price_header_color);

        mAskValue = (TextView) mView.findViewById(R.id.ask_value);
        mThemeManager.formatNumberLabel(mAskValue, price_header_color);

        mHighValue = (TextView) mView.findViewById(R.id.high_value);
        mThemeManager.formatNumberLabel(mHighValue, price_header_color);

        mLowValue = (TextView) mView.findViewById(R.id.low_value);
        mThemeManager.formatNumberLabel(mLowValue, price_header_color);

        mDiffValue = (TextView) mView.findViewById(R.id.diff_value);
        mThemeManager.formatNumberLabel(mDiffValue, price_header_color);

        mContentContainer = (LinearLayout) mView.findViewById(R.id.open_order_content);

        mLotLabel = (TextView) mView.findViewById(R.id.order_lot_label);

        // initial setup
        if (mCrossSwitcher != null) {
            // In change mode, the switch follows the group's first order, where ARI means on.
            // Otherwise it uses the stored straddle setting, and each toggle writes back to that
            // setting.
            mCrossSwitcher.setChecked(orderBundle != null ?
                orderBundle.first.getStraddle() == Dates.ReferenceFlag.ARI :
                getFXManager().getOrderStraddle());
            mCrossSwitcher.setOnCheckedChangeListener(
                (buttonView, isChecked) -> {
                    getFXManager().setOrderStraddle(mCrossSwitcher.isChecked());
                    mCurrentMehtodContent.clearFocus();
                }
            );
            mCrossSwitcher.setTextOff(getString(R.string.SETTING_LABEL_STRADDLE_OFF));
            mCrossSwitcher.setTextOn(getString(R.string.SETTING_LABEL_STRADDLE_ON));
        }

        if (mOrderMethodSeg != null) {
            mOrderMethodSeg.setOnCheckedChangeListener(this);
        }


        // The typed lot text is saved before the input is replaced by the new layout's field, and
        // it is restored after setup.
        String oldLotText = null;
        if(mLotValue != null && isConfigurationChanged)
        {
            oldLotText = mLotValue.getText().toString();
        }

        mLotValue = (ImeSwitchableEditText) mView.findViewById(R.id.order_lot_input);
        // Each completed edit or picker result calls refreshRate(null) on the content. The IME
        // mode is restored from settings and saved whenever it changes.
        mLotValue.setup(new ImeSwitchableEditTextListener() {
            @Override
            public String completeEditText(ImeSwitchableEditText imeSwitchableEditText, String s) {
                if (mCurrentMehtodContent != null) {
                    mCurrentMehtodContent.refreshRate(null);
                }
                return s;
            }

            @Override
            public String getSourceText(ImeSwitchableEditText imeSwitchableEditText) {
                return mLotValue.getText().toString();
            }

            @Override
            public void onClick(View v) {
                View view = mMainActivity.getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                }
                // The picker is bounded by the pair's orderMaxLot and starts at the current lot.
                // Integer.parseInt throws if the lot text is empty or non-numeric.
                PresetPickerDialog mPresetPickerDialog = PresetPickerDialog.showPresetPicker(getString(R.string.ORDER_ACTIONSHEET_LOT_LABEL),
                        (int)
                                cpSelector.getCP().orderMaxLot,
                        Integer.parseInt(mLotValue.getText().toString()),
                        CollectionUtils.mapInts(getFXManager().getAppSettings().getPresetQuantities(), (Integer i) -> i),
                        new PickerCallback() {
                            @Override
                            public void onRespondResultListener(String result) {
                                mLotValue.setText(result);
                                if (mCurrentMehtodContent != null) {
                                    mCurrentMehtodContent.refreshRate(null);
                                }
                            }

                            @Override
                            public void onCancelListener() {

                            }
                        }, getContext());
                mPresetPickerDialog.setOkText(getString(R.string.BUTTON_DONE));
                mPresetPickerDialog.setCancelText(getString(R.string.ALERTVIEW_BUTTON_CANCEL));
                mPresetPickerDialog.setCancelable(false);
            }

            @Override
            public void setImeType(ImeSwitchableEditText imeSwitchableEditText, Dates.InputMode inputMode) {
                getFXManager().getAppSettings().setImeOnOrderQty(inputMode);
            }
        }, appSettings.getImeOnOrderQty());

        if(oldLotText != null) {
            mLotValue.setText(oldLotText);
        }

        {
            int[] txt_labels = {R.id.cross_title_label, R.id.order_lot_label};
            for (int i = 0; i < txt_labels.length; i++) {
                TextView label = (TextView) mView.findViewById(txt_labels[i]);
                if (label != null) {
                    mThemeManager.formatTextLabel(label);
                }
            }

            int[] bgs = {R.id.bid_label, R.id.ask_label};
            for (int i = 0; i < bgs.length; i++) {
                TextView label = (TextView) mView.findViewById(bgs[i]);
                if (label != null) {
                    mThemeManager.formatTextLabel(label, price_header_color);
                }
            }


            Button currency_selector_btn =
                    (Button) mView.findViewById(R.id.selected_currency_btn);
            mThemeManager.formatCurrencyPairSelectButton(currency_selector_btn);


            int[] rect = {R.id.rect_left, R.id.rect_right};
            for (int i = 0; i < rect.length; i++) {
                ShapeDrawable shapeDrawable = mThemeManager.formatOrderRectBackground();
                View view = mView.findViewById(rect[i]);
                if (view != null) {
                    ThemeManager.setBackground(view, shapeDrawable);
                }
            }

            mView.findViewById(R.id.id_currency_pair_background).
                    setBackgroundColor(mThemeManager.getColorFromKey("ORDER_HEADER_BACKGROUND_COLOR"));

            //Order methods
            mOrderMethodSeg.doTheming();
        }

        // Size the header icons to the height of a digit
        Rect bounds = new Rect();
        // Icons are sized to the height of a "0" in the value font. If that digit is 24 px tall,
        // bounds become 0,0,24,24 for the high, low and diff icons.
        Paint value_textPaint = mHighValue.getPaint();
        value_textPaint.getTextBounds("0", 0, 1, bounds);
        int value_text_height = bounds.height();

        bounds.set(0, 0, value_text_height, value_text_height);
        Drawable high = mThemeManager.getImageFromKey("high");
        high.setBounds(bounds);
        mHighValue.setCompoundDrawables(high, null, null, null);
        Drawable low = mThemeManager.getImageFromKey("low");
        low.setBounds(bounds);
        mLowValue.setCompoundDrawables(low, null, null, null);


        mDiffPlus = mThemeManager.getImageFromKey("diff_plus");
        mDiffPlus.setBounds(bounds);
        mDiffMinus = mThemeManager.getImageFromKey("diff_minus");
        mDiffMinus.setBounds(bounds);

        mRateDown = mThemeManager.getImageFromKey("rate_down");
        mRateUp = mThemeManager.getImageFromKey("rate_up");
        // Arrow drawables are attached once and then hidden. displayRate only toggles their
        // visibility or swaps the image.
        mBidValue.setCompoundDrawablesWithIntrinsicBounds(null, null, mRateUp, null);
        mAskValue.setCompoundDrawablesWithIntrinsicBounds(null, null, mRateUp, null);
        setVisibleRateArrows(false);

        cpSelector.setView(getMainActivity(), mSelectedCurrencyBtn);

        // Derives the method from the group. Three orders mean IFOCO; two mean IFDONE when order 1
        // has subtype IFD1, otherwise OCO; one means TIMED or NORMAL from the order type.
        // getOrder(1) is read for a one-order group, so indexes start at 1.
        if (orderBundle != null) {
            if (orderBundle.countOrders() == 3) {
                currentMethod = OrderKind.IFOCO;
            } else if (orderBundle.countOrders() == 2) {
                if (orderBundle.getOrder(1).getOrderSubId() == OrderSubType.IFD1) {
                    currentMethod = OrderKind.IFDONE;
                } else {
                    currentMethod  = OrderKind.OCO;
                }
            } else {
                if (orderBundle.getOrder(1).getOrderType().timed) {
                    currentMethod = OrderKind.TIMED;
                } else {
                    currentMethod = OrderKind.NORMAL;
                }
            }
        } else if (currentMethod == null) {
            // A new order with no earlier selection starts from the saved default method.
            currentMethod = OrderKind.fromCode(getFXManager().getAppSettings().getOrderMethod());
        }
        // setChecked fires onCheckedChanged, which builds the content without animation. If no tag
        // matches, nothing is checked and no content is built.
        for (int i = 0; i < mOrderMethodSeg.getChildCount(); i++) {
            RadioButton radioButton = (RadioButton) mOrderMethodSeg.getChildAt(i);
            if (radioButton.getTag() == currentMethod) {
                mIsShowContentWithAnimation = false;
                radioButton.setChecked(true);
                mIsShowContentWithAnimation = true;
            }
        }

        // Category setup runs after the controls it disables exist.
        setupViewForCategories(mOrderCategories);

        // Runs after a segment is checked, so mCurrentMehtodContent usually exists and receives
        // changeCP.
        initInputValue();
    }

    @Override
    public void clearFocus() {
        if (mLotValue != null) {
            mLotValue.clearFocus();
        }
    }

    public CurrencyPair getCP() {
        return cpSelector.getCP();
    }

    @Override
    public String getCurrentCPCode() {
        return cpSelector.getCP().symbolCodeText;
    }

    // ==================================================
    // valuables for current order method
    private DecimalField pipSpread2nd;
    private DecimalField pipSpread3rd;
    private IntField rateDiff;
    private int rateInputType2nd;

    /**
     * Remembers each method's second-leg order type for new orders. Switching away and back
     * restores the type last used for that method.
     */
    private final Map<OrderKind, OrderType> orderType2ndMap = new HashMap<>();

    public DecimalField getPipSpread2nd() {
        return pipSpread2nd;
    }

    public void setPipSpread2nd(DecimalField value) {
        this.pipSpread2nd = value;
    }

    public DecimalField getPipSpread3rd() {
        return pipSpread3rd;
    }

    public void setPipSpread3rd(DecimalField value) {
        this.pipSpread3rd = value;
    }

    public IntField getQty() {
        return IntField.parse(mLotValue.getText().toString());
    }

    public IntField getRateDiff() {
        return this.rateDiff;
    }

    public void setRateDiff(IntField value) {
        this.rateDiff = value;
    }

    public int getRateInputType2nd() {
        return this.rateInputType2nd;
    }

    public void setRateInputType2nd(int value) {
        this.rateInputType2nd = value;
    }

    public ReferenceFlag getStraddle() {
        return mCrossSwitcher.isChecked() ? ReferenceFlag.ARI : ReferenceFlag.NASI;
    }

    public boolean isMarketOrderConfirm() {
        return isMarketOrderConfirm;
    }

    public void setMarketOrderConfirm(boolean value) {
        this.isMarketOrderConfirm = value;
    }

    // ==================================================
    // notification
    @Override
    public void onBackFromNextScreen(Object param) {
        super.onBackFromNextScreen(param);
        RDesign design = getMainActivity().getFXManager().getAppSettings().design;

        // Refresh order button setting
        if(mCurrentMehtodContent.sellRateButton != null) {
            mCurrentMehtodContent.sellRateButton.setDesign(design);
        }
        if(mCurrentMehtodContent.buyRateButton != null) {
            mCurrentMehtodContent.buyRateButton.setDesign(design);
        }

        if(mIsPushToSetting) {
            // Order Setting
            AppSettings appSettings = getMainActivity().getFXManager().getAppSettings();
            setMarketOrderConfirm(appSettings.isMarketOrderConfirmOn());
            mCurrentMehtodContent.initOpenOrderType(OrderSubTypeB.fromCode(appSettings.getOpenOrderType()));

            // Nulling the segment makes the rebuild take the method from settings instead of the
            // previous selection.
            mOrderMethodSeg = null;

            // Cleared so the rebuilt header starts without stale arrows.
            mLastRate = null;

            setupViewWithOrientation(getResources().getConfiguration().orientation);

            mIsPushToSetting = false;
        }

        //refresh lastRate
        displayRate(cpSelector.getCP().symbolCodeText);
    }

    /**
     * Builds a candidate layout for the selected kind. Its open type, side and second-leg type
     * come from the old layout, else from the order group, else from the saved open order type.
     */
    @Override
    public void onCheckedChanged(RadioGroup arg0, int arg1) {
        OpenOrderPropertiesBaseLayout contentLayout;
        OpenOrderPropertiesBaseLayout oldLayout = mCurrentMehtodContent;

        OrderKind method =
                (OrderKind) mOrderMethodSeg.getSelectedChild().getTag();

        if (method == OrderKind.NORMAL) {
            contentLayout = new OpenOrderNMOPropertiesLayout(getMainActivity()
                    , this.orderBundle, this.mOrderCategories);
        } else if (method == OrderKind.TIMED) {
            contentLayout = new OpenOrderSTOPropertiesLayout(getMainActivity()
                    , this.orderBundle, this.mOrderCategories);
        } else if (method == OrderKind.OCO) {
            contentLayout = new OpenOrderOCOPropertiesLayout(getMainActivity()
                    , this.orderBundle, this.mOrderCategories);
        } else if (method == OrderKind.IFDONE) {
            contentLayout = new OpenOrderIFDPropertiesLayout(getMainActivity()
                    , this.orderBundle, this.mOrderCategories);
        } else if (method == OrderKind.IFOCO) {
            contentLayout = new OpenOrderIFOPropertiesLayout(getMainActivity()
                    , this.orderBundle, this.mOrderCategories);
        } else {
            return;
        }
        contentLayout.setOpenOrderLayout(this);

        OrderSubTypeB openOrderType = null;
        BuySellType buySellType = null;
        OrderType orderType2 = null;

        if (oldLayout != null) {
            openOrderType = oldLayout.getOpenOrderType();
            buySellType = oldLayout.getSide();
            orderType2 = oldLayout.getOrderType2nd();
        }
        else if (orderBundle != null) {
            // Maps order 1's type to the open subtype: SASI or TSASI become SASI, CSASI or TCSASI
            // become CSASI, and TRAIL stays TRAIL. Other types leave it null.
            if (orderBundle.getOrder(1).getOrderType() == OrderType.SASI
                    || orderBundle.getOrder(1).getOrderType() == OrderType.TSASI) {
                openOrderType = OrderSubTypeB.SASI;
            } else if (orderBundle.getOrder(1).getOrderType() == OrderType.CSASI
                    || orderBundle.getOrder(1).getOrderType() == OrderType.TCSASI) {
                openOrderType = OrderSubTypeB.CSASI;
            } else if (orderBundle.getOrder(1).getOrderType() == OrderType.TRAIL) {
                openOrderType = OrderSubTypeB.TRAIL;
            }
            buySellType = orderBundle.getBuySellType2();
            // The second leg is order 2 for OCO and IFDONE and order 3 for IFOCO. NORMAL and TIMED
            // have none.
            if (method == OrderKind.OCO
                    || method == OrderKind.IFDONE) {
                orderType2 = orderBundle.getOrder(2).getOrderType();
            } else if (method == OrderKind.IFOCO) {
                orderType2 = orderBundle.getOrder(3).getOrderType();
            }
        }
        else {
            int ot2 = getFXManager().getAppSettings().getOpenOrderType();
            openOrderType = OrderSubTypeB.fromCode(ot2);
        }


        // mCurrentMehtodContent is still the old layout here, so the type just read is stored
        // under the method being left.
        if (orderType2 != null) {
            if (mCurrentMehtodContent instanceof OpenOrderOCOPropertiesLayout) {
                orderType2ndMap.put(OrderKind.OCO, orderType2);
            }
            else if (mCurrentMehtodContent instanceof OpenOrderIFDPropertiesLayout) {
                orderType2ndMap.put(OrderKind.IFDONE, orderType2);
            }
            else if (mCurrentMehtodContent instanceof OpenOrderIFOPropertiesLayout) {
                orderType2ndMap.put(OrderKind.IFOCO, orderType2);
            }
        }

        // A reselect that needs the same class keeps the existing content and discards the new
        // candidate.
        if(mCurrentMehtodContent == null ||
           mCurrentMehtodContent.getClass() != contentLayout.getClass()) {
            mCurrentMehtodContent = contentLayout;
        }

        // For new orders, the stored type for the target method replaces the one read from the old
        // layout. A missing entry defaults to SASI for OCO and IFDONE and CSASI for IFOCO.
        if (orderBundle == null) {
            if (orderType2ndMap != null) {
                orderType2  = orderType2ndMap.get(method);
            }
            if (orderType2 == null) {
                switch (method) {
                    case OCO:
                    case IFDONE:
                        orderType2 = OrderType.SASI;
                        break;
                    case IFOCO:
                        orderType2 = OrderType.CSASI;
                        break;
                }
            }
        }

        // Any running slide is cancelled before the new content view is added, so only the new
        // view ends up animated.
        mContentContainer.removeAllViews();
        if (mContentContainer.getAnimation() != null) {
            mContentContainer.getAnimation().cancel();
        }
        mContentContainer.clearAnimation();
        mContentContainer.addView(mCurrentMehtodContent.getView(isConfigurationChanged,openOrderType, buySellType, orderType2),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        displayRate(cpSelector.getCP().symbolCodeText);

        // The segment is made unclickable during the slide, so another method switch cannot start
        // mid-animation.
        if(mIsShowContentWithAnimation) {
            OrderAnimationUtils.setLayoutAnim_slidedownfromtop(mContentContainer, getContext(), new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (mOrderMethodSeg != null) {
                        mOrderMethodSeg.setClickable(false);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (mOrderMethodSeg != null) {
                        mOrderMethodSeg.setClickable(true);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Dismisses the open picker and drops the last rate. The view is rebuilt with
     * isConfigurationChanged set, so the lot and content survive, and the flag is cleared before
     * super runs.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        mMainActivity.getHelper().dismissPicker();
        mLastRate = null;
        isConfigurationChanged = true;

        setupViewWithOrientation(newConfig.orientation);

        isConfigurationChanged = false;
        super.onConfigurationChanged(newConfig);
    }

    /**
     * mView is inflated once and reused. The category must be set before setupViewWithOrientation,
     * because category setup and the content layouts read it.
     */
    @Override
    public View onCreateContentLayout(Bundle b) {
        mThemeManager = getThemeManager();

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if(mView == null) {
            mView = (LinearLayout) inflater.inflate(
                    R.layout.open_order_layout, null);
        }

        initDataWithBundle(b);

        mOrderCategories = (orderBundle != null)?
                            OrderUtils.ORDER_CATEGORIES.E_ORDER_CHANGE_OPEN:
                            OrderUtils.ORDER_CATEGORIES.E_ORDER_OPEN;

        setupViewWithOrientation(getResources().getConfiguration().orientation);
        displayRate(cpSelector.getCP().symbolCodeText);
        return mView;
    }

    /**
     * Disposes the current content and the rate subscriptions.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCurrentMehtodContent != null) {
            mCurrentMehtodContent.onDestroy();
        }
        mHandlerList.disposeAll();
    }

    /**
     * Saves the current pair and stops rate updates. With a streaming open type, the order lock is
     * re-engaged 200 ms later, and this requires mCurrentMehtodContent to be non-null.
     */
    @Override
    public void onPauseScreen() {
        getFXManager().getAppSettings().setLatestCurrencyPairCode(cpSelector.getCP().symbolCode);
        mHandlerList.disposeAll();
        // Re-lock streaming orders shortly after the screen pauses
        if (mCurrentMehtodContent.orderLockSegmentedGroup != null
            && mCurrentMehtodContent.getOpenOrderType() == OrderSubTypeB.STREAM) {
            postDelayed(() -> mCurrentMehtodContent.orderLockSegmentedGroup.setLock(true), 200);
        }
    }

    @Override
    public void onPrepareTopRightPopover(ArrayList<String> items) {
        // Only the new-open screen gets the base popover. It removes the first item labelled with
        // the open-order entry, because that would lead back to this screen.
        if(mOrderCategories == OrderUtils.ORDER_CATEGORIES.E_ORDER_OPEN) {
            super.onPrepareTopRightPopover(items);

            // because already in open-order screen
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).equals(getString(R.string.POPOVER_ITEM_OPEN_ORDER))) {
                    items.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Subscribes to rate broadcasts, whose extra is a map keyed by currency pair. The current pair
     * is read on each message, so a pair change takes effect without resubscribing.
     */
    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
        OpenOrderLayout layout = this;
        Message.Disposable subscription = getMainActivity().raptor.rateCache.broker.subscribe(
                m -> {
                    RateCache.Quote quote = (RateCache.Quote) ((Map) m.extra).get(layout.cpSelector.getCP());
                    if (quote != null) {
                        layout.displayRate(quote);
                    }
                }
        );
        mHandlerList.add(subscription);
    }

    public void openNextScreen(BaseContentGroupLayout layout) {
        super.openNextScreen(layout, null);
    }

    /**
     * Resetting re-derives the lot label and value from the current pair and order group.
     */
    @Override
    public void reset() {
        initInputValue();
    }
}
