/*
 * Shows the live quote header for a currency pair on order screens: bid, ask, high, low and change
 * ratio, with short fading up/down arrows when bid or ask moves, plus a position section chosen by
 * view mode. The constructor reads two styled attributes, then init inflates a portrait or
 * landscape layout, looks up the child views, sizes the arrow drawables from the text font and
 * applies the initial mode. Callers push quotes through setRate, which compares each quote with
 * the previous one kept in lastRate. setViewMode rebinds the position-side and profit/loss text
 * fields, so it must run before the position setters and setTotalProfitLossText for them to write
 * into the visible section.
 */
package jp.ralvovik.v2.ui.common;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsavex.lib.ResourceIds;
import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;

public class RateView extends RelativeLayout {

    /**
     * Selects which position section is shown; setViewMode maps OPEN_ORDER through QUICK_ORDER to
     * the stored integers 0 to 3, the same values init reads from the layout attribute.
     */
    public enum ViewMode {
        OPEN_ORDER,
        CLOSE_ORDER,
        ALL_SETTLEMENT,
        QUICK_ORDER
    }
    
    /**
     * Display states of the currency-pair button, applied by setCPState.
     */
    public enum CPState {
        ENABLED,
        DISABLED,
        READ_ONLY
    }
    
    /**
     * Obtained by casting the constructor context, so this view only works when created with a
     * MainActivity context; it supplies the theme, market data and clock.
     */
    private MainActivity mainActivity;
    
    private View layout;
    private TextView textAsk;
    private TextView textAskAllowLabel;
    private Button buttonCurrencyPair;
    private TextView textBid;
    private TextView textBidAllowLabel;
    private TextView textHigh;
    private TextView textLow;
    private TextView textDiff;
    private TextView textDiffLabel;
    
    private TextView textPositionSide;
    private TextView textExecPrice;
    private TextView textExecDateTime;
    private TextView textExitPossibleQty;

    private TextView textTotalProfitLoss;
    private TextView textAverageExecPrice;
    private TextView textLotAmount;
    private TextView textPositionCount;

    /**
     * Previous quote passed to setRate; bid and ask arrows are only drawn when a new quote has the
     * same symbol code as this one. Null until the first non-null quote arrives.
     */
    private RateCache.Quote lastRate;
    
    /**
     * Arrow fade-out length in milliseconds, as passed to AlphaAnimation.setDuration.
     */
    private static final int FADEOUT_DURATION = 1000;
    private Drawable drawableRateUp;
    private Drawable drawableRateDown;
    private Drawable drawableDiffPlus;
    private Drawable drawableDiffMinus;
    
    /**
     * Integer form of the current ViewMode (0 open, 1 close, 2 all settlement, 3 quick); starts as
     * the styled attribute value and is overwritten by setViewMode.
     */
    private int viewMode = 0;
    /**
     * When true and the device is in landscape at construction time, init inflates the landscape
     * layout instead of the portrait one.
     */
    private boolean isSupportLandscape = false;
    /**
     * Pair whose decimal digit count formats the zero placeholder in setPrice; defaults to the
     * first market pair until setCP or setRate replaces it.
     */
    private CurrencyPair cp;

    public RateView(Context context) {
        this(context, null);
    }

    public RateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Index 0 of the styleable is read as the landscape flag and index 1 as the view mode,
        // each falling back to its default when the attribute is absent.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                ResourceIds.Styleable.RateView, defStyle, 0);
        isSupportLandscape = typedArray.getBoolean(0, false);
        viewMode = typedArray.getInteger(1, 0);
        // Recycled before init runs, since init only uses the values already copied into fields.
        typedArray.recycle();
        
        init(context);
    }

    /**
     * Puts the arrow at the left of the label and fades the whole label from opaque to transparent
     * over duration milliseconds. Each call makes the label visible and starts a new animation, so
     * a fresh price tick restarts the fade.
     */
    private void fadeOut(final TextView view, Drawable drawable, int duration) {
        AlphaAnimation anime = new AlphaAnimation(1, 0);
        anime.setDuration(duration);
        // Keeps alpha at 0 after the animation ends, and onAnimationEnd also hides the view, so
        // the label stays invisible until the next fadeOut.
        anime.setFillAfter(true);
        anime.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (view != null) view.setVisibility(View.INVISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {}
            
            public void onAnimationStart(Animation animation) {}
        });
        
        view.setCompoundDrawables(drawable, null, null, null);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(anime);
    }
    
    /**
     * Depends on isSupportLandscape and viewMode, so it must run after the constructor has read
     * the TypedArray.
     */
    private void init(Context context) {
        mainActivity = (MainActivity) context;
        ThemeManager themeManager = mainActivity.getThemeManager();
        
        int res = R.layout.rate_view;
        if (isSupportLandscape &&
                 getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
            res = R.layout.rate_view_landscape;
        }
        // With attachToRoot true the children are added to this RelativeLayout and this view is
        // returned, so later findViewById calls search the inflated children.
        layout = LayoutInflater.from(context).inflate(res, this, true);
        layout.setBackgroundColor(themeManager.getColorFromKey("ORDER_HEADER_BACKGROUND_COLOR"));
        
        // 通貨ペア
        buttonCurrencyPair = (Button) layout.findViewById(R.id.button_currency_pair);
        // Placed after the button lookup because setCPState styles buttonCurrencyPair.
        setCPState(CPState.ENABLED);
        cp = mainActivity.raptor.marketData.pairs[0];
        
        textBid = (TextView) layout.findViewById(R.id.text_bid);
        textAsk = (TextView) layout.findViewById(R.id.text_ask);
        textHigh = (TextView) layout.findViewById(R.id.text_high);
        textLow = (TextView) layout.findViewById(R.id.text_low);
        textDiff = (TextView) layout.findViewById(R.id.text_diff);
        TextView textHighLabel = (TextView) layout.findViewById(R.id.text_high_label);
        TextView textLowLabel = (TextView) layout.findViewById(R.id.text_low_label);
        
        // 矢印アイコンのサイズを文字の高さに合わせる
        Rect rect = new Rect();
        Paint paint = textBid.getPaint();
        paint.getTextBounds("0", 0, 1, rect);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Arrow size is the absolute sum of the font's top metric (negative, above the baseline)
        // and bottom metric (positive, below it); for example top -30 and bottom 8 give a 22 by 22
        // square.
        int size = (int) Math.abs(fontMetrics.top + fontMetrics.bottom);
        // setCompoundDrawables draws a drawable with the bounds it already has, so every icon gets
        // explicit bounds before it is attached.
        rect = new Rect(0, 0, size, size);
        
        textBidAllowLabel = (TextView) layout.findViewById(R.id.text_bid_allow_label);
        textAskAllowLabel = (TextView) layout.findViewById(R.id.text_ask_allow_label);
        drawableRateUp = themeManager.getImageFromKey("rate_up");
        drawableRateUp.setBounds(rect);
        drawableRateDown = themeManager.getImageFromKey("rate_down");
        drawableRateDown.setBounds(rect);

        paint = textHigh.getPaint();
        paint.getTextBounds("0", 0, 1, rect);
        Paint.FontMetrics fontMetrics2 = paint.getFontMetrics();
        int size2 = (int) Math.abs(fontMetrics2.top + fontMetrics2.bottom);
        // High, low and diff icons are sized from the high-price font and offset 2 pixels down;
        // the diff arrows reuse these same bounds.
        rect = new Rect(0, 2, size2, size2);
        Drawable drawableHigh = themeManager.getImageFromKey("high");
        drawableHigh.setBounds(rect);
        textHighLabel.setCompoundDrawables(null, null, drawableHigh, null);
        Drawable drawableLow = themeManager.getImageFromKey("low");
        drawableLow.setBounds(rect);
        textLowLabel.setCompoundDrawables(null, null, drawableLow, null);

        textDiffLabel = (TextView) layout.findViewById(R.id.text_diff_label);
        drawableDiffPlus = themeManager.getImageFromKey("diff_plus");
        drawableDiffPlus.setBounds(rect);
        drawableDiffMinus = themeManager.getImageFromKey("diff_minus");
        drawableDiffMinus.setBounds(rect);
        
        //区切り線
        layout.findViewById(R.id.divider).setBackgroundColor(
                themeManager.getColorFromKey("TABLEVIEW_SEPARATOR_COLOR"));
        
        textPositionSide = (TextView) layout.findViewById(R.id.position_side);
        textExecPrice = (TextView) layout.findViewById(R.id.exec_price);
        textExecDateTime = (TextView) layout.findViewById(R.id.exec_date_time);
        textExitPossibleQty = (TextView) layout.findViewById(R.id.exit_possible_qty);
        
        textTotalProfitLoss = (TextView) layout.findViewById(R.id.total_profit_loss);
        textAverageExecPrice = (TextView) layout.findViewById(R.id.average_exec_price);
        textLotAmount = (TextView) layout.findViewById(R.id.lot_amount);
        textPositionCount = (TextView) layout.findViewById(R.id.position_count);

        // 発注モード
        ViewMode vm = ViewMode.OPEN_ORDER;
        // Any attribute value other than 0 to 3 keeps the OPEN_ORDER default.
        switch (viewMode) {
            case 0: vm = ViewMode.OPEN_ORDER; break;
            case 1: vm = ViewMode.CLOSE_ORDER; break;
            case 2: vm = ViewMode.ALL_SETTLEMENT; break;
            case 3: vm = ViewMode.QUICK_ORDER; break;
        }
        // For OPEN_ORDER and QUICK_ORDER, the position_side and total_profit_loss lookups made
        // above stay as the bound fields.
        setViewMode(vm);
    }
    
    /**
     * Shows a price with every minus sign removed, so a negative change ratio displays unsigned
     * and its direction comes only from the diff arrow. A null price writes a zero formatted with
     * the current pair's digits and hides the label with INVISIBLE, so it keeps its space in the
     * layout.
     */
    private void setPrice(TextView label, Dates.DecimalField price) {
        if (price != null) {
            label.setText(price.toString().replaceAll("-", ""));
            label.setVisibility(View.VISIBLE);
        } else {
            label.setText(new Dates.DecimalField(0L, cp.decimalEffectiveDigit).toString());
            label.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Fills the all-settlement section; setViewMode(ALL_SETTLEMENT) should come first so
     * textPositionSide points at that section's side label. A side other than BUY or SELL clears
     * the label.
     */
    public void setAllSettlementPosition(Dates.BuySellType buySell, Dates.DecimalField averageExecPrice,
            Dates.IntField currentTotalQty, Dates.IntField entrustableQty) {
        
        switch (buySell) {
            case BUY:
                mainActivity.getThemeManager().setupBuyLabel(textPositionSide);
                textPositionSide.setText(buySell.label);
                break;
            case SELL:
                mainActivity.getThemeManager().setupSellLabel(textPositionSide);
                textPositionSide.setText(buySell.label);
                break;
            default:
                textPositionSide.setText("");
        }
        
        textAverageExecPrice.setText(textAverageExecPrice != null ? averageExecPrice.toString() : "");
        textPositionCount.setText(textPositionCount != null ? currentTotalQty.toGroupedString() : "");
        textLotAmount.setText(textLotAmount != null ? entrustableQty.toGroupedString() : "");
    }
    
    /**
     * Stores the pair used for placeholder formatting and shows its symbol on the button.
     */
    public void setCP(CurrencyPair cp) {
        this.cp = cp;
        buttonCurrencyPair.setText(cp.symbolText);
    }
    
    public void setCPState(CPState state) {
        switch (state) {
            case ENABLED:
            case DISABLED:
                // ENABLED and DISABLED share the theme formatting and differ only in enabled state
                // and text colour, white or dark gray; the colour is set after formatting, so it
                // is the value that remains.
                boolean enabled = (state == CPState.ENABLED) ? true : false;
                buttonCurrencyPair.setEnabled(enabled);
                mainActivity.getThemeManager().formatCurrencyPairSelectButton(buttonCurrencyPair);
                //フォントカラー変更
                int color = (enabled) ? Color.WHITE : Color.DKGRAY;
                buttonCurrencyPair.setTextColor(color);
                break;
                
            // Disabled, but drawn as plain white text on a transparent background instead of a
            // themed button.
            case READ_ONLY:
                buttonCurrencyPair.setEnabled(false);
                buttonCurrencyPair.setBackgroundColor(Color.TRANSPARENT);
                buttonCurrencyPair.setTextColor(Color.WHITE);
                break;
        }
    }
    
    /**
     * Fills the close-order section for one position; setViewMode(CLOSE_ORDER) should come first
     * for the side label binding. A null execution time clears the time label.
     */
    public void setCloseOrderPosition(Dates.BuySellType buySell, Dates.DecimalField execPrice,
            Dates.DateTime execDateTime, Dates.IntField exitPossibleQty) {
        
        switch (buySell) {
            case BUY:
                mainActivity.getThemeManager().setupBuyLabel(textPositionSide);
                textPositionSide.setText(buySell.label);
                break;
            case SELL:
                mainActivity.getThemeManager().setupSellLabel(textPositionSide);
                textPositionSide.setText(buySell.label);
                break;
            default:
                textPositionSide.setText("");
        }
        
        textExecPrice.setText(textExecPrice != null ? execPrice.toString() : "");
        if (execDateTime != null) {
            String text;
            // 当日の約定は時刻、それ以外は日付を表示
            if (execDateTime.toDateDay().equals(mainActivity.raptor.getClock().getToday())) {
                // For example, hour 9 and minute 5 give （09:05約定）; an earlier day is shown as
                // zero-padded month/day in the same brackets.
                text = String.format("（%02d:%02d約定）", execDateTime.hour, execDateTime.minute);
            }
            else {
                text = String.format("（%02d/%02d約定）", execDateTime.month, execDateTime.day);
            }
            textExecDateTime.setText(text);
        } else {
            textExecDateTime.setText("");
        }
        textExitPossibleQty.setText(textExitPossibleQty != null ? exitPossibleQty.toGroupedString() : "");
    }
    
    public void setRate(RateCache.Quote rateData) {
        
        // A null quote is ignored and leaves lastRate unchanged.
        if (rateData == null) return;
        
        // Runs before setPrice so any zero placeholder uses the new pair's decimal digits.
        setCP(rateData.getSymbol());
        
        setPrice(textBid, rateData.getBid());
        setPrice(textAsk, rateData.getAsk());
        setPrice(textHigh, rateData.getHighPrice());
        setPrice(textLow, rateData.getLowPrice());
        setPrice(textDiff, rateData.getChangeRatio());
        
        // Rate変化矢印
        if (lastRate != null && lastRate.getSymbol().symbolCode == rateData.getSymbol().symbolCode) {
            if (rateData.getBid().unscaled > lastRate.getBid().unscaled) {
                fadeOut(textBidAllowLabel, drawableRateUp, FADEOUT_DURATION);
                textBidAllowLabel.setCompoundDrawables(drawableRateUp, null, null, null);
            } else if (rateData.getBid().unscaled < lastRate.getBid().unscaled) {
                fadeOut(textBidAllowLabel, drawableRateDown, FADEOUT_DURATION);
            }
            
            if (rateData.getAsk().unscaled > lastRate.getAsk().unscaled) {
                fadeOut(textAskAllowLabel, drawableRateUp, FADEOUT_DURATION);
            } else if (rateData.getAsk().unscaled < lastRate.getAsk().unscaled) {
                fadeOut(textAskAllowLabel, drawableRateDown, FADEOUT_DURATION);
            }
        }
        
        // 変化率矢印
        if (rateData.getChangeRatio() != null) {
            // A zero ratio counts as non-negative and gets the plus arrow; a null ratio removes
            // the arrow.
            Drawable drawable = (Long.signum(rateData.getChangeRatio().unscaled) >= 0) ?
                    drawableDiffPlus : drawableDiffMinus;
            textDiffLabel.setCompoundDrawables(null, null, drawable, null);
        } else {
            textDiffLabel.setCompoundDrawables(null, null, null, null);
        }
        
        // Stored last so the comparisons above see the previous quote.
        lastRate = rateData;
    }
    
    /**
     * Writes to whichever profit/loss field setViewMode last bound; null clears it.
     */
    public void setTotalProfitLossText(String text) {
        if (text != null) {
            textTotalProfitLoss.setText(text);
        } else {
            textTotalProfitLoss.setText("");
        }
    }
    
    /**
     * Sets the visibility of the divider and the two position sections and updates viewMode.
     * CLOSE_ORDER and ALL_SETTLEMENT also rebind textPositionSide and textTotalProfitLoss to that
     * section's views, while OPEN_ORDER and QUICK_ORDER hide both sections and keep the previous
     * bindings.
     */
    public void setViewMode(ViewMode mode) {
        switch (mode) {
            case OPEN_ORDER:
                viewMode = 0;
                layout.findViewById(R.id.divider).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_close_order).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_all_settlement).setVisibility(View.GONE);
                break;

            case CLOSE_ORDER:
                viewMode = 1;
                layout.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.layout_close_order).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.layout_all_settlement).setVisibility(View.GONE);
                textPositionSide = (TextView) layout.findViewById(R.id.position_side);
                textTotalProfitLoss = (TextView) layout.findViewById(R.id.total_profit_loss);
                break;

            case ALL_SETTLEMENT:
                viewMode = 2;
                layout.findViewById(R.id.divider).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.layout_close_order).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_all_settlement).setVisibility(View.VISIBLE);
                textPositionSide = (TextView) layout.findViewById(R.id.position_side_as);
                textTotalProfitLoss = (TextView) layout.findViewById(R.id.total_profit_loss_as);
                break;

            case QUICK_ORDER:
                viewMode = 3;
                layout.findViewById(R.id.divider).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_close_order).setVisibility(View.GONE);
                layout.findViewById(R.id.layout_all_settlement).setVisibility(View.GONE);
                break;
        }
    }
}
