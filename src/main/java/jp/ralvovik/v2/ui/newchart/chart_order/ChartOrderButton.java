/*
 * Draws a chart overlay with three labels: a sell button at the bottom left, a draggable price
 * label in the middle and a buy button at the top right. setPriceAndRate first stores the price,
 * which sets visibility and places the view on that price's y coordinate in the attached
 * MainChartView, then stores the quote, which sets the label texts. A sell or buy click sends the
 * side, an order type picked from the button's current text and the rounded price to the
 * registered listener. Dragging the price label moves the whole view within the chart's plot area
 * and moves the chart's horizontal cross line with it.
 */
package jp.ralvovik.v2.ui.newchart.chart_order;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.ralvovik.model.Dates;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.v2.ui.newchart.ChartRender;
import jp.ralvovik.v2.ui.newchart.chartViews.MainChartView;
import jp.ralvovik.v2.ui.newchart.setting.ChartCommonSettings;

public final class ChartOrderButton
extends ViewGroup {

    public static interface ChartOrderButtonListener {

        /**
         * Called with the side of the clicked button, SASI or CSASI, and the stored price rounded
         * to the symbol's effective decimal digits.
         */
        public abstract void onClickOrderButton(Dates.BuySellType buySellType, Dates.OrderType orderType, Dates.DecimalField value);
    }

    private TextView buyButton;
    private ChartOrderButtonListener listener;
    private TextView priceButton;
    /**
     * Stays null until setPriceAndRate is called; both click handlers do nothing while it is null.
     */
    private RateCache.Quote rate;
    private TextView sellButton;
    private MainChartView mainChartView;
    /**
     * Set true on touch down and set false by any action other than down or move.
     */
    private boolean isMoving;
    /**
     * NaN means no price: setPrice then hides the view, and setRate leaves the labels unchanged.
     */
    private double price = Double.NaN;

    public ChartOrderButton(Context context) {
        this(context, null, 0);
    }

    public ChartOrderButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartOrderButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        float density = getResources().getDisplayMetrics().density;

        this.sellButton = new TextView(context);
        this.sellButton.setBackground(getBackgroundDrawable(Color.BLUE));
        this.sellButton.setText("売・指値");
        this.sellButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        this.sellButton.setMinWidth((int) (60 * density));
        this.sellButton.setMinHeight((int) (25 * density));
        // 17 is Gravity.CENTER, which centers the text both ways in the fixed-size button.
        this.sellButton.setGravity(17);
        this.sellButton.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View v) {
                if (ChartOrderButton.this.listener != null && ChartOrderButton.this.rate != null) {
                    Dates.BuySellType buySellType = Dates.BuySellType.SELL;
                    // The type is taken from the label text that setRate writes, so a sell at or
                    // above the bid gives SASI and any other price gives CSASI.
                    Dates.OrderType orderType = sellButton.getText().toString().contains("指値") ? Dates.OrderType.SASI : Dates.OrderType.CSASI;
                    // A click is ignored until setPriceAndRate has set a non-null rate, because
                    // the rate is dereferenced here.
                    Dates.DecimalField orderPrice = Dates.DecimalField.of(ChartOrderButton.this.price, ChartOrderButton.this.rate.getSymbol().getDecimalEffectiveDigit());
                    ChartOrderButton.this.listener.onClickOrderButton(buySellType, orderType, orderPrice);
                }
            }
        });

        this.addView((View) this.sellButton);

        this.priceButton = new TextView(context);
        // Shown until setRate writes the formatted price.
        this.priceButton.setText("123.567");
        this.priceButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        this.priceButton.setMinWidth((int) (65 * density));
        this.priceButton.setMinHeight((int) (25 * density));
        this.priceButton.setGravity(17);

        this.addView((View) this.priceButton);

        // A one-element array, so the anonymous listener can replace the last raw touch point
        // between events.
        final PointF[] prevPoint = {new PointF(0, 0)};
        // Dragging the price label moves the whole button, kept inside the chart's plot area.
        this.priceButton.setOnTouchListener(new OnTouchListener() {

            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    // 0 is ACTION_DOWN; raw screen coordinates are stored so the next delta does
                    // not depend on where this view has moved.
                    case 0: {
                        ChartOrderButton.this.isMoving = true;
                        prevPoint[0] = new PointF(motionEvent.getRawX(), motionEvent.getRawY());
                        return true;
                    }
                    // 2 is ACTION_MOVE; the view moves by the raw finger delta since the previous
                    // event.
                    case 2: {
                        float density = ChartOrderButton.this.getResources().getDisplayMetrics().density;
                        int x = ChartOrderButton.this.getLeft() + (int)((double)(motionEvent.getRawX() - prevPoint[0].x));
                        int y = ChartOrderButton.this.getTop() + (int)((double)(motionEvent.getRawY() - prevPoint[0].y));
                        MainChartView mainChartView = ChartOrderButton.this.getMainChartView();
                        if (mainChartView != null) {
                            // Left is kept between 1dp right of the chart's left margin and the
                            // point where the view would overlap the price axis area; top is kept
                            // so the view's vertical center stays 1dp inside the plot. For
                            // example, with density 2, margin top 20 and height 110, the minimum
                            // top is 20 - 55 + 2 = -33.
                            x = clamp(x, (int)(mainChartView.getMargin().left + density * 1.0), (int)(mainChartView.screenW - mainChartView.getPriceAreaWidth() - ChartOrderButton.this.getMeasuredWidth()));
                            y = clamp(y, (int)(mainChartView.getMargin().top - ChartOrderButton.this.getMeasuredHeight() / 2 + density * 1.0), (int)(mainChartView.chartH + mainChartView.getMargin().top - ChartOrderButton.this.getMeasuredHeight() / 2 - density * 1.0));
                        }
                        ChartOrderButton.this.layout(x, y, x + ChartOrderButton.this.getMeasuredWidth(), y + ChartOrderButton.this.getMeasuredHeight());
                        mainChartView = ChartOrderButton.this.getMainChartView();
                        if (mainChartView != null) {
                            // The cross line follows the view's vertical center, which is where
                            // its price sits.
                            mainChartView.setCrossLineHorizontal(new PointF(x, y + ChartOrderButton.this.getMeasuredHeight() / 2), false);
                        }
                        prevPoint[0] = new PointF(motionEvent.getRawX(), motionEvent.getRawY());
                        return true;
                    }
                }
                // Up, cancel and any other action end the drag.
                ChartOrderButton.this.isMoving = false;
                return true;
            }
        });

        this.buyButton = new TextView(context);
        this.buyButton.setBackground(getBackgroundDrawable(Color.RED));
        this.buyButton.setText("買・逆指");
        this.buyButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        this.buyButton.setMinWidth((int) (60 * density));
        this.buyButton.setMinHeight((int) (25 * density));
        this.buyButton.setGravity(17);
        this.buyButton.setOnClickListener(new OnClickListener() {

            @Override
            public final void onClick(View view) {
                if (ChartOrderButton.this.listener != null && ChartOrderButton.this.rate != null) {
                    Dates.BuySellType buySellType = Dates.BuySellType.BUY;
                    Dates.OrderType orderType = buyButton.getText().toString().contains("指値") ? Dates.OrderType.SASI : Dates.OrderType.CSASI;
                    Dates.DecimalField orderPrice = Dates.DecimalField.of(ChartOrderButton.this.price, ChartOrderButton.this.rate.getSymbol().getDecimalEffectiveDigit());
                    ChartOrderButton.this.listener.onClickOrderButton(buySellType, orderType, orderPrice);
                }
            }
        });

        this.addView((View)this.buyButton);
    }

    /**
     * When min is greater than max, min is returned, because it is checked first: clamp(5, 10, 3)
     * gives 10.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Builds a solid fill with rounded corners of 4dp.
     */
    private Drawable getBackgroundDrawable(int color) {
        Context context = getContext();

        float density = context.getResources().getDisplayMetrics().density;

        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(4 * density);
        drawable.setColor(color);
        return drawable;
    }

    /**
     * Visibility only changes when the chart is attached or the price is NaN; the visible range
     * includes both displayMin and displayMax.
     */
    private void setPrice(double price) {
        this.price = price;
        if (Double.isNaN(this.price)) {
            this.setVisibility(View.GONE);
        }
        else {
            double symbolDiff = this.price;
            if (this.mainChartView != null) {
                boolean isInDisplayMinMax = !(symbolDiff < this.mainChartView.displayMin) && !(symbolDiff > this.mainChartView.displayMax);
                if (isInDisplayMinMax) {
                    this.setVisibility(View.VISIBLE);
                }
                else {
                    this.setVisibility(View.GONE);
                }
            }
        }
        if (this.mainChartView != null) {
            // A left of 0 is taken as not placed yet, so the view starts centered across the chart
            // width; after that it keeps the horizontal position left by a drag.
            int targetLeft = this.getLeft() > 0 ? this.getLeft() : (int)((double)(this.mainChartView.chartW - this.mainChartView.getMargin().left - this.getMeasuredWidth()) / 2);
            // valueToClient maps the price to a y value within chartH; adding the top margin and
            // subtracting half the height puts the view's center on that price.
            int targetTop = (int)Math.ceil(ChartRender.valueToClient(this.mainChartView.chartH, this.mainChartView.displayMin, this.mainChartView.displayMax, this.price) + this.mainChartView.getMargin().top - (double)(this.getMeasuredHeight() / 2));

            this.layout(targetLeft, targetTop, targetLeft + this.getMeasuredWidth(), targetTop + this.getMeasuredHeight());
        }
    }

    private void setRate(RateCache.Quote rate) {
        this.rate = rate;

        // The quote is stored even when the labels cannot be updated, so clicks still work after a
        // later price arrives.
        if (this.rate == null || Double.isNaN(this.price)) return;

        this.priceButton.setText(Dates.DecimalField.of(ChartOrderButton.this.price, ChartOrderButton.this.rate.getSymbol().getDecimalEffectiveDigit()).toGroupedString());
        // Sell is a limit order when the bid is at or below the price: with a bid of 150.10 and a
        // price of 150.30, the label ends in 指値.
        this.sellButton.setText(new StringBuilder().append("売・").append(this.rate.getBid().toDouble() <= this.price ? "指値" : "逆指").toString());
        // Buy is a limit order when the ask is at or above the price: with an ask of 150.12 and a
        // price of 149.90, the label ends in 指値.
        this.buyButton.setText(new StringBuilder().append("買・").append(this.rate.getAsk().toDouble() >= this.price ? "指値" : "逆指").toString());
    }


    public final MainChartView getMainChartView() {
        return this.mainChartView;
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // onMeasure makes the height equal to both buttons plus 5dp, so sell at the bottom and buy
        // at the top never overlap.
        this.sellButton.layout(0, height - this.sellButton.getMeasuredHeight(), this.sellButton.getMeasuredWidth(), height);

        int priceW = this.priceButton.getMeasuredWidth();
        int priceH = this.priceButton.getMeasuredHeight();
        this.priceButton.layout((width - priceW) / 2, (height - priceH) / 2, (width - priceW) / 2 + priceW, (height - priceH) / 2 + priceH);

        this.buyButton.layout(width - this.buyButton.getMeasuredWidth(), 0, width, this.buyButton.getMeasuredHeight());

        if (this.mainChartView != null) {
            float density = getResources().getDisplayMetrics().density;

            // Shift children that stick out of the chart's vertical plot area back inside it.
            for (TextView v : new TextView[] {this.sellButton, this.priceButton, this.buyButton}) {
                // Converts the child's top to the parent's coordinates, so it can be compared with
                // the chart margins.
                double targetTop = v.getTop() + this.getTop();
                if (targetTop < (double)this.mainChartView.getMargin().top + density * 1.0) {
                    // Subtracts this view's top again so the child is placed in local coordinates,
                    // 1dp below the plot's top edge.
                    targetTop = this.mainChartView.getMargin().top - this.getTop() + density * 1.0;
                }
                else if (this.getTop() + v.getBottom() > this.mainChartView.getMargin().top + this.mainChartView.chartH - density * 1.0) {
                    // Places the child's bottom 1dp above the plot's bottom edge.
                    targetTop = this.mainChartView.getMargin().top + this.mainChartView.chartH - density * 1.0 - (double)(this.getTop() + v.getMeasuredHeight());
                }
                else {
                    continue;
                }
                v.layout(v.getLeft(), (int)targetTop, v.getRight(), (int)targetTop + v.getMeasuredHeight());
            }
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float density = getResources().getDisplayMetrics().density;
        // 0x40000000 is MeasureSpec.EXACTLY, so each child is exactly its minimum size whatever
        // its text.
        this.measureChild((View)this.sellButton, MeasureSpec.makeMeasureSpec(this.sellButton.getMinWidth(), 0x40000000), MeasureSpec.makeMeasureSpec(this.sellButton.getMinHeight(), 0x40000000));

        this.measureChild((View)this.priceButton, MeasureSpec.makeMeasureSpec(this.priceButton.getMinWidth(), 0x40000000), MeasureSpec.makeMeasureSpec(this.priceButton.getMinHeight(), 0x40000000));

        this.measureChild((View)this.buyButton, MeasureSpec.makeMeasureSpec(this.buyButton.getMinWidth(), 0x40000000), MeasureSpec.makeMeasureSpec(this.buyButton.getMinHeight(), 0x40000000));

        // With density 2, children of 120, 130 and 120 by 50 give 120 + 130 + 120 + 4 = 374 wide
        // and 50 + 50 + 10 = 110 high.
        this.setMeasuredDimension(this.sellButton.getMeasuredWidth() + this.priceButton.getMeasuredWidth() + this.buyButton.getMeasuredWidth() + (int)(2 * density), this.sellButton.getMeasuredHeight() + this.buyButton.getMeasuredHeight() + (int)(5 * density));
    }

    public final void setChartOrderButtonListener(ChartOrderButtonListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the fixed blue and red backgrounds set in the constructor with the chart's theme
     * colors.
     */
    public final void setDesign(ChartCommonSettings settings) {
        this.sellButton.setBackground(getBackgroundDrawable(settings.cl_chart_order_sell_fill));
        this.sellButton.setTextColor(settings.cl_chart_order_sell_text);
        this.priceButton.setBackground(getBackgroundDrawable(settings.cl_cross_line));
        this.priceButton.setTextColor(settings.cl_cross_line_text);
        this.buyButton.setBackground(getBackgroundDrawable(settings.cl_chart_order_buy_fill));
        this.buyButton.setTextColor(settings.cl_chart_order_buy_text);
    }

    /**
     * Until this is set, setPrice does not change visibility or position, and dragging is not
     * clamped to the chart.
     */
    public final void setMainChartView(MainChartView mainChartView) {
        this.mainChartView = mainChartView;
    }

    /**
     * The order matters: setRate reads the price that setPrice has just stored to format the label
     * and choose between 指値 and 逆指.
     */
    public final void setPriceAndRate(double price, RateCache.Quote rate) {
        this.setPrice(price);
        this.setRate(rate);
    }

}
