/*
 * Renders one side of a quote as a tappable order button. It shows the price split into three
 * differently sized text parts, a side label, a price-direction arrow and a slanted tab drawn on
 * the canvas. init must run first: it creates the children, stores design and scale, and wires
 * clicks and the Debouncer listener. bind then attaches a currency pair and feeds its cached quote
 * to setRate, which compares each new price with the previous one and animates colors or the arrow
 * when it moved. Taps go to the TapListener, and Debouncer start and finish go to the
 * LockListener.
 */
package jp.ralvovik.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsavex.lib.ResourceIds;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.util.Debouncer;
import jp.ralvovik.v2.ui.design_setting.RDesign;

public class RateButtonView extends LockableView implements Debouncer.Listener {
    /**
     * Animates an ARGB int from the up or down background color back to the side's resting color
     * over 500 ms; each frame goes through setBackgroundColor.
     */
    private ValueAnimator backgroundAnimator;
    private PriceTextLayout priceLayout;
    private TextView sideLabel;
    /**
     * Same fade as the background animator, but for the digits and the side label, from the up or
     * down text color to the resting text color.
     */
    private ValueAnimator textAnimator;

    private Dates.BuySellType side;
    private RDesign design;
    /**
     * Inset in pixels, 3 dp times scale, set in init; every child rect and the drawn tab are
     * offset by it. Example: density 2 and scale 1.5 give 9.
     */
    private int margin;
    private AnimateArrowView arrowView;
    /**
     * Size multiplier from init; it is zero until then, so any ScaledSize read earlier yields
     * zero.
     */
    private double scale;
    private CurrencyPair instrument;
    /**
     * Last quote accepted by setRate for the bound pair, used as the base for the next price
     * comparison and as the payload of taps; bind clears it so the first quote after binding never
     * animates.
     */
    private RateCache.Quote rate;
    private View tapOverlay;
    /**
     * Handed to every onTap; init registers this view as its listener, so its start and finish
     * reach onStart and onFinish.
     */
    private Debouncer orderContext;
    private TapListener tapListener;
    private LockListener lockListener;

    public RateButtonView(Context context) {
        this(context, null);
    }

    public RateButtonView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    /**
     * Only allocates animators, size holders and the Debouncer, and reads the landscape flag from
     * styled attribute index 0 with a default of true; the child views and design come later from
     * init.
     */
    public RateButtonView(Context context, AttributeSet attr, int i) {
        super(context, attr, i);
        this.side = null;
        this.design = null;
        this.instrument = null;
        this.rate = null;
        this.backgroundAnimator = new ValueAnimator();
        this.textAnimator = new ValueAnimator();
        this.wideSize = new ScaledSize(85);
        this.labelSize = new ScaledSize(20);
        this.iconSize = new ScaledSize(16);
        this.orderContext = new Debouncer();
        this.tapListener = null;
        TypedArray a = context.getTheme().obtainStyledAttributes(attr, ResourceIds.Styleable.RateButtonView, i, 0);
        this.allowLandscapeLayout = a.getBoolean(0, true);
        a.recycle();
    }

    /**
     * Converts a dp width, and a fixed height of 16 dp, into pixels using screen density and the
     * outer view's scale at call time, truncating toward zero. Example: wideSize (85) at density 2
     * and scale 1 gives 170 by 32; the constructor argument never affects the height.
     */
    final class ScaledSize {
        private final int height;
        private final int width;

        public ScaledSize(int i) {
            this.width = i;
            this.height = 16;
        }

        public final int scaledWidth() {
            return (int) (this.width * getResources().getDisplayMetrics().density * RateButtonView.this.scale);
        }

        public final int scaledHeight() {
            return (int) (this.height * getResources().getDisplayMetrics().density * RateButtonView.this.scale);
        }
    }

    /**
     * Horizontal row holding the three price parts between two empty views; both spacers share one
     * LayoutParams of weight 1, so leftover width splits evenly and the digits stay centered.
     */
    final class PriceTextLayout extends LinearLayout {
        TextView[] digits = new TextView[3];

        public PriceTextLayout(Context context) {
            super(context);
            setupViews();
        }

        private void setupViews() {
            TextView textView;
            float density = getResources().getDisplayMetrics().density;
            setOrientation(0);
            LayoutParams spLp = new LayoutParams(0, -1);
            spLp.weight = 1.0f;
            addView(new View(getContext()), spLp);
            for (int i = 0; i < this.digits.length; i++) {
                this.digits[i] = new TextView(getContext());
                this.digits[i].setTextColor(-1);
                this.digits[i].setGravity(80);
                // The middle part is bold, the outer two regular.
                this.digits[i].setTypeface(new Typeface[]{Typeface.DEFAULT, Typeface.DEFAULT_BOLD, Typeface.DEFAULT}[i]);
                // Sizes 18, 38 and 22 are multiplied by scale and truncated to whole units, so
                // scale 1.25 yields 22, 47 and 27.
                this.digits[i].setTextSize(1, (float) new int[]{(int) (RateButtonView.this.scale * 18.0d), (int) (RateButtonView.this.scale * 38.0d), (int) (RateButtonView.this.scale * 22.0d)}[i]);
                addView(this.digits[i], new LayoutParams(-2, -1));
            }
            addView(new View(getContext()), spLp);
            textView = this.digits[1];
            // Negative bottom padding on the large middle part and positive padding on the last
            // part shift them vertically against each other; both scale with density and scale.
            textView.setPaddingRelative(0, 0, 0, (int) (-6.0f * density * RateButtonView.this.scale));
            textView = this.digits[2];
            textView.setPaddingRelative(0, 0, 0, (int) (density * 11.0f * RateButtonView.this.scale));
        }

        public final void setDigitColor(int i) {
            this.digits[0].setTextColor(i);
            this.digits[1].setTextColor(i);
            this.digits[2].setTextColor(i);
        }
    }

    /**
     * Receives the side, the last quote (null before one arrives), the side's price from it (bid
     * for sell, ask otherwise, null without a quote) and the shared Debouncer.
     */
    public interface TapListener {
        void onTap(Dates.BuySellType buySellType, RateCache.Quote quote, Dates.DecimalField price, Debouncer debouncer);
    }

    public interface LockListener {
        void onLock();

        void onUnlock();
    }

    /**
     * From the styled attribute; when false, the stacked arrangement is used regardless of
     * orientation.
     */
    private boolean allowLandscapeLayout;
    private final ScaledSize wideSize;
    private final ScaledSize labelSize;
    private final ScaledSize iconSize;

    /**
     * Switches the view to another pair and requires init to have run. Running animations are
     * cancelled and the resting colors re-applied, because cancel leaves the last animated color
     * in place; the arrow is hidden. Clearing rate first means the cached quote passed to setRate
     * only sets the text and is stored without animating.
     */
    public final void bind(CurrencyPair currencyPair, AppContext pushManager) {
        this.instrument = currencyPair;
        this.rate = null;
        if (this.backgroundAnimator.isRunning()) {
            this.backgroundAnimator.cancel();
            setBackgroundColor(isSell() ? this.design.getOrderSellButtonBackgroundColor() : this.design.getOrderBuyButtonBackgroundColor());
        }
        if (this.textAnimator.isRunning()) {
            this.textAnimator.cancel();
            this.sideLabel.setTextColor(isSell() ? this.design.getOrderSellButtonTextColor() : this.design.getOrderBuyButtonTextColor());
            this.priceLayout.setDigitColor(isSell() ? this.design.getOrderSellButtonTextColor() : this.design.getOrderBuyButtonTextColor());
        }
        AnimateArrowView animateArrowView = this.arrowView;
        if (animateArrowView.animator.isRunning()) {
            animateArrowView.animator.cancel();
            animateArrowView.setAlpha(0.0f);
        }
        setRate(pushManager.rateCache.getQuote(currencyPair));
    }

    /**
     * One-time setup that must precede bind, setRate, setDesign, setEnabled and layout, since
     * those dereference the children and design created here. Children are added as price, label,
     * arrow, then overlay, so the overlay sits above the others and receives touches; the lock
     * view is brought to the front last so it stays above the overlay.
     */
    public final void init(final Dates.BuySellType buySellType, RDesign design, double d) {
        final RateButtonView rateButtonView = this;
        this.side = buySellType;
        this.design = design;
        this.scale = d;
        setLockIconPosition(buySellType == Dates.BuySellType.SELL ? LockIconPosition.LEFT_TOP : LockIconPosition.RIGHT_TOP);
        this.margin = (int) (getResources().getDisplayMetrics().density * 3.0f * this.scale);
        this.priceLayout = new PriceTextLayout(getContext());
        addView(this.priceLayout);
        this.sideLabel = new TextView(getContext());
        this.sideLabel.setText(isSell() ? "BID" : "ASK");
        this.sideLabel.setTextColor(isSell() ? design.getOrderSellButtonTextColor() : design.getOrderBuyButtonTextColor());
        this.sideLabel.setTextSize(1, (float) ((int) (10.0d * this.scale)));
        this.sideLabel.setGravity(17);
        addView(this.sideLabel, new LinearLayout.LayoutParams(this.labelSize.scaledWidth(), this.labelSize.scaledHeight()));
        this.arrowView = new AnimateArrowView(getContext());
        this.arrowView.setDesignType(AnimateArrowView.DesignType.ORDER);
        addView(this.arrowView);
        setBackgroundColor(isSell() ? rateButtonView.design.getOrderSellButtonBackgroundColor() : rateButtonView.design.getOrderBuyButtonBackgroundColor());
        this.priceLayout.setDigitColor(isSell() ? design.getOrderSellButtonTextColor() : design.getOrderBuyButtonTextColor());
        this.tapOverlay = new View(getContext());
        this.tapOverlay.setClickable(true);
        this.tapOverlay.setFocusable(true);
        StateListDrawable overlay = new StateListDrawable();
        // Overlay drawable: transparent for the first state set and translucent black (alpha 153
        // of 255) for the other two; setEnabled rebuilds the same list.
        overlay.addState(new int[]{-16842919, 16842910}, new ColorDrawable(0));
        overlay.addState(new int[]{16842919}, new ColorDrawable(Color.argb(153, 0, 0, 0)));
        overlay.addState(new int[]{-16842910}, new ColorDrawable(Color.argb(153, 0, 0, 0)));
        this.tapOverlay.setBackground(overlay);
        // Overlay clicks go through onButtonClick, which also checks isEnabled; the view's own
        // click listener below uses onTapped.
        this.tapOverlay.setOnClickListener(v -> rateButtonView.onButtonClick(buySellType, v));
        addView(this.tapOverlay);
        this.backgroundAnimator.setDuration(500);
        this.backgroundAnimator.addUpdateListener(v -> rateButtonView.updateBackgroundColor(v));
        this.textAnimator.setDuration(500);
        this.textAnimator.addUpdateListener(v -> rateButtonView.updateTextColor(v));
        Debouncer debouncer = this.orderContext;
        // Makes this view the Debouncer's listener so onStart and onFinish follow the Debouncer
        // handed out with each tap.
        debouncer.listener = this;
        this.setOnClickListener(v -> this.onTapped(buySellType, v));
        this.lockView.bringToFront();
    }

    private boolean isSell() {
        return this.side == Dates.BuySellType.SELL;
    }

    /**
     * Stacked means the tab takes only the top row and the price sits below it; it applies when
     * the configuration orientation equals 1 or landscape layout is disallowed. Otherwise tab and
     * price sit side by side.
     */
    private boolean isStackedLayout() {
        return getResources().getConfiguration().orientation == 1 || !this.allowLandscapeLayout;
    }

    public void setOnTapListener(TapListener tapListener) {
        this.tapListener = tapListener;
    }

    /**
     * Ignored until bind sets an instrument, and for quotes whose symbol is another pair; a null
     * quote is accepted and shows the placeholder. Each accepted call replaces rate, including
     * with null.
     */
    public void setRate(RateCache.Quote quote) {
        if (this.instrument != null) {
            if (quote == null || quote.getSymbol().equals(this.instrument)) {
                String rateText;
                Dates.DecimalField currentPrice;
                long cmp;
                if (quote != null) {
                    if (isSell()) {
                        rateText = quote.getBidText();
                    } else {
                        rateText = quote.getAskText();
                    }
                } else {
                    rateText = null;
                }
                // Split the rate into leading digits, the two emphasized digits and the last digit
                PriceTextLayout priceTextLayout = this.priceLayout;
                // Example: a rate text of 1.23456 shows 1.23, 45 and 6; text under three
                // characters, or no quote, shows a lone dash in the middle part.
                if (rateText == null || rateText.length() < 3) {
                    priceTextLayout.digits[0].setText("");
                    priceTextLayout.digits[1].setText("-");
                    priceTextLayout.digits[2].setText("");
                } else {
                    priceTextLayout.digits[0].setText(rateText.substring(0, rateText.length() - 3));
                    priceTextLayout.digits[1].setText(rateText.substring(rateText.length() - 3, rateText.length() - 1));
                    priceTextLayout.digits[2].setText(rateText.substring(rateText.length() - 1));
                }
                // cmp carries the sign of comparing the new side price with the previous one; it
                // stays zero when either is missing, so a first or cleared quote never animates.
                if (isSell()) {
                    currentPrice = quote != null ? quote.getBid() : null;
                    Dates.DecimalField cachedPrice = this.rate != null ? this.rate.getBid() : null;
                    if (currentPrice != null && cachedPrice != null) {
                        cmp = currentPrice.comparePrice(cachedPrice);
                    } else {
                        cmp = 0;
                        }
                    } else {
                    currentPrice = quote != null ? quote.getAsk() : null;
                    Dates.DecimalField cachedPrice = this.rate != null ? this.rate.getAsk() : null;
                    if (currentPrice != null && cachedPrice != null) {
                        cmp = currentPrice.comparePrice(cachedPrice);
                    } else {
                        cmp = 0;
                        }
                    }
                    // Only a price change triggers feedback, and the design picks its kind; any
                    // other animation type leaves the display static.
                    if (cmp != 0) {
                        switch (this.design.getOrderAnimationType()) {
                            case BACKGROUND:
                                // Restart from scratch so rapid ticks do not overlap; each run
                                // fades from the down color when cmp is negative, otherwise the up
                                // color, to the resting background.
                                if (this.backgroundAnimator.isRunning()) {
                                    this.backgroundAnimator.cancel();
                                }
                                ValueAnimator valueAnimator = this.backgroundAnimator;
                                long j = cmp;
                            int[] objArr = new int[]{j < 0 ? this.design.getOrderPriceDownBackgroundColor() : this.design.getOrderPriceUpBackgroundColor(), isSell() ? this.design.getOrderSellButtonBackgroundColor() : this.design.getOrderBuyButtonBackgroundColor()};
                                valueAnimator.setIntValues(objArr);
                            this.backgroundAnimator.setEvaluator(new ArgbEvaluator());
                            this.backgroundAnimator.start();
                            // The text fade is restarted the same way and uses the same cmp
                            // direction as the background.
                            if (this.textAnimator.isRunning()) {
                                this.textAnimator.cancel();
                            }
                            valueAnimator = this.textAnimator;
                            objArr = new int[]{j < 0 ? this.design.getOrderPriceDownTextColor() : this.design.getOrderPriceUpTextColor(), isSell() ? this.design.getOrderSellButtonTextColor() : this.design.getOrderBuyButtonTextColor()};
                            valueAnimator.setIntValues(objArr);
                            this.textAnimator.setEvaluator(new ArgbEvaluator());
                            this.textAnimator.start();
                            break;
                        case ICON:
                            // Negative cmp points the arrow down, positive up.
                            this.arrowView.setDirection(cmp < 0 ? AnimateArrowView.PriceDirection.DOWN : AnimateArrowView.PriceDirection.UP);
                            break;
                        default:
                            break;
                        }
                    }
                    this.rate = quote;
            }
        }

    }

    private void updateTextColor(ValueAnimator valueAnimator) {
        this.priceLayout.setDigitColor(((Integer) valueAnimator.getAnimatedValue()).intValue());
        this.sideLabel.setTextColor(((Integer) valueAnimator.getAnimatedValue()).intValue());
    }

    private void updateBackgroundColor(ValueAnimator valueAnimator) {
        setBackgroundColor(((Integer) valueAnimator.getAnimatedValue()).intValue());
    }

    /**
     * View-level click handler from init: notifies only with a listener set and while not locked;
     * it does not check isEnabled.
     */
    private void onTapped(Dates.BuySellType buySellType, View view) {
        if (this.tapListener != null && !isLocked()) {
            TapListener tapListener = this.tapListener;
            Dates.DecimalField ask = this.rate != null ? isSell() ? this.rate.getBid() : this.rate.getAsk() : null;
            tapListener.onTap(buySellType, this.rate, ask, this.orderContext);
        }
    }

    /**
     * Overlay click handler: returns silently when disabled, locked or without a listener;
     * otherwise passes the side price (bid for sell, ask for buy) from the stored quote, or null
     * when none has arrived.
     */
    private void onButtonClick(final Dates.BuySellType buySellType, final View view) {
        if (!isEnabled() || this.tapListener == null || isLocked()) {
            return;
        }
        final TapListener tapListener = this.tapListener;
        final Dates.DecimalField ask = this.rate != null ? isSell() ? this.rate.getBid() : this.rate.getAsk() : null;
        tapListener.onTap(buySellType, this.rate, ask, this.orderContext);
    }

    public void setLockListener(LockListener lockListener) {
        this.lockListener = lockListener;
    }

    /**
     * Debouncer callback forwarded to the lock listener, so setLockListener has to be called
     * before the Debouncer starts.
     */
    @Override
    public final void onStart() {
        this.lockListener.onLock();
    }

    @Override
    public final void onFinish() {
        this.lockListener.onUnlock();
    }

    /**
     * Draws the side tab behind the children: a gradient-filled quadrilateral at the left edge for
     * sell and the right edge for buy, then the side's label with a fixed suffix centered on it. A
     * new Paint and gradient are built on every draw.
     */
    @Override
    public void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        int width = getWidth();
        int height = getHeight();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int scaledWidth = this.wideSize.scaledWidth();
        int scaledHeight = this.wideSize.scaledHeight();
        if (isStackedLayout()) {
            // Caps the tab width at 70% of the view width when stacked and 40% when side by side.
            // Example: width 200 and tab 170 px give 140 stacked or 80 side by side.
            if (((double) scaledWidth) > ((double) width) * 0.7d) {
                scaledWidth = (int) (((double) width) * 0.7d);
            }
        } else if (((double) scaledWidth) > ((double) width) * 0.4d) {
            scaledWidth = (int) (((double) width) * 0.4d);
        }
        // The gradient runs diagonally from the outer top corner toward the tab's inner bottom
        // edge, mirrored for buy, with the end colors clamped beyond it.
        LinearGradient linearGradient = isSell() ? new LinearGradient((float) this.margin, (float) this.margin, (float) (this.margin + scaledWidth), (float) (height - this.margin), Color.parseColor("#6d78d8"), Color.parseColor("#26265d"), Shader.TileMode.CLAMP) : new LinearGradient((float) (width - this.margin), (float) this.margin, (float) ((width - this.margin) - scaledWidth), (float) (height - this.margin), Color.parseColor("#d0706d"), Color.parseColor("#8d2721"), Shader.TileMode.CLAMP);
        paint.setShader(linearGradient);
        // Label tab anchored to the outer corner of the button
        Path path = new Path();
        float f0;
        float f;
        float f2;
        // The inner edge is slanted: it starts scaledWidth from the outer edge at the top and ends
        // scaledHeight closer at the bottom. Example for sell with margin 6, width 140 and height
        // 32: top spans 6 to 146, bottom 6 to 114. Stacked, the tab is scaledHeight tall;
        // otherwise it spans the full height inside the margins.
        if (isStackedLayout()) {
            f0 = isSell() ? (float) this.margin : (float) (width - this.margin);
            f = isSell() ? (float) (this.margin + scaledWidth) : (float) ((width - this.margin) - scaledWidth);
            f2 = isSell() ? (float) (this.margin + (scaledWidth - scaledHeight)) : (float) (((width - this.margin) - scaledWidth) + scaledHeight);
            path.moveTo(f0, (float) this.margin);
            path.lineTo(f, (float) this.margin);
            path.lineTo(f2, (float) (this.margin + scaledHeight));
            path.lineTo(f0, (float) (this.margin + scaledHeight));
        } else {
            f0 = isSell() ? (float) this.margin : (float) (width - this.margin);
            f = isSell() ? (float) (this.margin + scaledWidth) : (float) ((width - this.margin) - scaledWidth);
            f2 = isSell() ? (float) (this.margin + (scaledWidth - scaledHeight)) : (float) (((width - this.margin) - scaledWidth) + scaledHeight);
            path.moveTo(f0, (float) this.margin);
            path.lineTo(f, (float) this.margin);
            path.lineTo(f2, (float) (height - this.margin));
            path.lineTo(f0, (float) (height - this.margin));
        }
        path.close();
        canvas.drawPath(path, paint);
        paint.setShader(null);
        paint.setColor(-1);
        // Text is 12 dp times scale when stacked, 16 otherwise.
        paint.setTextSize((float) ((isStackedLayout() ? 12 : 16) * density * this.scale));
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // x is centered on the tab's straight part, (scaledWidth - scaledHeight) / 2 in from the
        // outer edge; both layout branches give the same value.
        float f3 = isStackedLayout() ? isSell() ? (float) (this.margin + ((scaledWidth - scaledHeight) / 2)) : (float) ((width - this.margin) - ((scaledWidth - scaledHeight) / 2)) : isSell() ? (float) (this.margin + ((scaledWidth - scaledHeight) / 2)) : (float) ((width - this.margin) - ((scaledWidth - scaledHeight) / 2));
        // y centers the text box on the tab row when stacked and on the whole height otherwise;
        // subtracting descent then turns it into a baseline.
        float f4 = isStackedLayout() ? this.margin + (scaledHeight + fontMetrics.descent - fontMetrics.ascent) / 2.0f : (height + fontMetrics.descent - fontMetrics.ascent) / 2.0f;
        canvas.drawText(this.side.label + "注文", f3, (float) ((int) (f4 - fontMetrics.descent)), paint);
    }

    /**
     * Places children in pixel rects that must agree with onMeasure: the label in the corner
     * opposite the tab (right for sell), the price beside or below the tab, the arrow under the
     * label column, and the overlay across the whole view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        int height = bottom - top;
        int l = isSell() ? (width - this.margin) - this.labelSize.scaledWidth() : this.margin;
        int r = isSell() ? width - this.margin : this.margin + this.labelSize.scaledWidth();
        this.sideLabel.layout(l, this.margin, r, this.margin + this.labelSize.scaledHeight());
        int l2;
        int t2;
        int r2;
        int b2;
        // Stacked: price spans the full width inside the margins, starting below the tab row.
        if (isStackedLayout()) {
            l2 = this.margin;
            t2 = this.margin + this.wideSize.scaledHeight();
            r2 = this.margin + width - (this.margin * 2);
            b2 = height - this.margin;
        } else {
            // Side by side: the price box begins where the tab's slanted edge ends at the bottom
            // (sell) or stops there (buy), overlapping the slant by scaledHeight; its top sits
            // below the label.
            int scaledWidth = ((double) this.wideSize.scaledWidth()) > ((double) width) * 0.4d ? (int) (((double) width) * 0.4d) : this.wideSize.scaledWidth();
            l2 = isSell() ? this.margin + (scaledWidth - this.wideSize.scaledHeight()) : this.margin;
            t2 = this.margin + this.labelSize.scaledHeight();
            r2 = isSell() ? width - this.margin : (width - this.margin) - (scaledWidth - this.wideSize.scaledHeight());
            b2 = height - this.margin;
        }
        this.priceLayout.layout(l2, t2, r2, b2);
        float density = getResources().getDisplayMetrics().density;
        int inset = (int) (density * 2.0f);
        // The arrow is inset 2 dp into the label column and placed just below the tab-height row.
        l = isSell() ? ((width - this.margin) - this.iconSize.scaledWidth()) - inset : this.margin + inset;
        r = isSell() ? (width - this.margin) - inset : (this.margin + this.iconSize.scaledWidth()) + inset;
        this.arrowView.layout(l, this.margin + this.wideSize.scaledHeight(), r, (this.margin + this.wideSize.scaledHeight()) + this.iconSize.scaledHeight());
        this.tapOverlay.layout(0, 0, width, height);
    }

    /**
     * Measures children with fixed specs from the same sizes onLayout uses, and always takes the
     * full incoming width and height whatever the spec mode.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(this.sideLabel, MeasureSpec.makeMeasureSpec(this.labelSize.scaledWidth(), 1073741824), MeasureSpec.makeMeasureSpec(this.labelSize.scaledHeight(), 1073741824));
        if (isStackedLayout()) {
            measureChild(this.priceLayout, MeasureSpec.makeMeasureSpec(width - (this.margin * 2), 1073741824), MeasureSpec.makeMeasureSpec((height - this.margin) - this.wideSize.scaledHeight(), 1073741824));
        } else {
            int scaledWidth = ((double) this.wideSize.scaledWidth()) > ((double) width) * 0.4d ? (int) (((double) width) * 0.4d) : this.wideSize.scaledWidth();
            // Side-by-side price width is width minus both margins minus the tab width plus
            // scaledHeight, the span onLayout gives it.
            measureChild(this.priceLayout, MeasureSpec.makeMeasureSpec(((width - (this.margin * 2)) - scaledWidth) + this.wideSize.scaledHeight(), 1073741824), MeasureSpec.makeMeasureSpec((height - this.margin) - this.labelSize.scaledHeight(), 1073741824));
        }
        measureChild(this.arrowView, MeasureSpec.makeMeasureSpec(this.iconSize.scaledWidth(), 1073741824), MeasureSpec.makeMeasureSpec(this.iconSize.scaledHeight(), 1073741824));
        measureChild(this.tapOverlay, MeasureSpec.makeMeasureSpec(width, 1073741824), MeasureSpec.makeMeasureSpec(height, 1073741824));
        setMeasuredDimension(width, height);
    }

    /**
     * Replaces the background with a plain-color drawable, adding a 1 dp stroke in color -1 only
     * while enabled; does nothing until a design is set, which covers calls made before init.
     * Every background animation frame comes through here.
     */
    @Override
    public void setBackgroundColor(int i) {
        if (this.design != null) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(i);
            if (isEnabled()) {
                gd.setStroke((int) (1.0f * getResources().getDisplayMetrics().density), -1);
            }
            setBackground(gd);
        }
    }

    /**
     * Swaps the design and re-applies resting colors; requires init, and running animators keep
     * the target colors they started with.
     */
    public void setDesign(RDesign design) {
        this.design = design;
        setBackgroundColor(isSell() ? design.getOrderSellButtonBackgroundColor() : design.getOrderBuyButtonBackgroundColor());
        this.sideLabel.setTextColor(isSell() ? design.getOrderSellButtonTextColor() : design.getOrderBuyButtonTextColor());
        this.priceLayout.setDigitColor(isSell() ? design.getOrderSellButtonTextColor() : design.getOrderBuyButtonTextColor());
    }

    /**
     * Re-applies the resting background so the stroke follows the enabled state, and keeps the
     * overlay in step: the state list when enabled, a constant translucent layer when disabled.
     * Requires a design.
     */
    @Override
    public void setEnabled(boolean z) {
        super.setEnabled(z);
        setBackgroundColor(isSell() ? this.design.getOrderSellButtonBackgroundColor() : this.design.getOrderBuyButtonBackgroundColor());
        if (isEnabled()) {
            StateListDrawable disabledStateListDrawable = new StateListDrawable();
            disabledStateListDrawable.addState(new int[]{-16842919, 16842910}, new ColorDrawable(0));
            disabledStateListDrawable.addState(new int[]{16842919}, new ColorDrawable(Color.argb(153, 0, 0, 0)));
            disabledStateListDrawable.addState(new int[]{-16842910}, new ColorDrawable(Color.argb(153, 0, 0, 0)));
            this.tapOverlay.setBackground(disabledStateListDrawable);
        } else {
            this.tapOverlay.setBackgroundColor(Color.argb(153, 0, 0, 0));
        }
        this.tapOverlay.setEnabled(isEnabled());
    }
}
