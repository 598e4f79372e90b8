/*
 * Draws a text overlay for a price bar: its date-time, then O/H/L/C values, with an optional
 * second bar drawn one line lower under Bid and Ask labels. setAshiInfo stores the bar pair and
 * invalidates the view, and onDraw draws from the stored pair. Before drawing, rowCount uses the
 * shared Paint to check whether the date-time and prices fit the view width. If they don't, the
 * prices move to a new line. Each price column is drawn by a PriceRowDrawer that reads the shared
 * x and y positions and returns its width, so this view can advance x.
 */
package jp.ralvovik.v2.ui.newchart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Triple;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.ChartStreamManager.PriceType;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.util.Tuple2;

/**
 * ローソク情報のテキストを表示するオーバーレイのView
 */
public final class ChartHeaderTextView extends View {

    public ChartHeaderTextView(Context context) {
        this(context, null, 0, 6, null);
    }

    public ChartHeaderTextView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, null);
    }

    public /* synthetic */ ChartHeaderTextView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of mask replaces attributeSet with null and bit 4 replaces defStyleAttr with 0. So
        // the one-argument constructor passes 6 (both defaulted) and the two-argument one passes
        // 4.
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public ChartHeaderTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Text size is 9 density-independent pixels converted to pixels, e.g. 18px at density 2.0;
        // -1 is opaque white as an ARGB int.
        float density = getResources().getDisplayMetrics().density;
        this.paint.setTextSize(9.0f * density);
        this.paint.setColor(-1);
        this.paint.setDither(true);
        this.paint.setAntiAlias(true);
        this.paint.setTypeface(Typeface.DEFAULT);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Tuple2<PriceBar, PriceBar> ashiInfo = this.ashiInfo;
        // Nothing is drawn until a pair has been set.
        if (ashiInfo != null) {
            drawHeaderText(canvas, ashiInfo);
        }
    }

    public final Tuple2<PriceBar, PriceBar> getAshiInfo() {
        return this.ashiInfo;
    }

    public final void setAshiInfo(Tuple2<PriceBar, PriceBar> ashiInfo) {
        this.ashiInfo = ashiInfo;
        // Requests a redraw so the new pair appears on the next onDraw.
        invalidate();
    }

    /**
     * Exposed so PriceRowDrawer can draw and measure with the same text size and change its color.
     */
    public final Paint getPaint() {
        return this.paint;
    }

    /**
     * 画面の幅に収まる数の行数を取得する
     * @param width 画面幅
     * @param tuple 表示するデータ
     */
    private final int rowCount(int width, Tuple2<PriceBar, PriceBar> tuple) {
        float density = getResources().getDisplayMetrics().density;
        // The date-time width plus its 10dp gap is kept apart from the price total, because the
        // two are compared with the width together.
        float measureText = this.paint.measureText(tuple.first.time.toDateTimeString()) + (10 * density);
        Object[] items = new Object[4];
        items[0] = new Triple("O", tuple.first.open, Float.valueOf(5.0f));
        items[1] = new Triple("H", tuple.first.high, Float.valueOf(5.0f));
        items[2] = new Triple("L", tuple.first.low, Float.valueOf(5.0f));
        items[3] = new Triple("C", tuple.first.close, Float.valueOf(0.0f));
        Iterator it = ((Iterable) CollectionsKt.listOf((Object[]) items)).iterator();
        double total = 0;
        while (it.hasNext()) {
            Triple item = (Triple) it.next();
            // Each item adds its label, a colon and its grouped value, plus a gap of 5dp after O,
            // H and L and none after C. These are the same gaps drawHeaderText adds.
            total += this.paint.measureText(((String) item.getFirst()) + ":" + ((Dates.DecimalField) item.getSecond()).toGroupedString()) + (((Number) item.getThird()).floatValue() * density);
        }
        // A single bar uses one row; a second bar adds a row directly beneath it.
        int rows = 1;
        if (tuple.second != null) {
            total += this.paint.measureText(PriceType.ASK.label) + (10.0f * density);
            rows = 2;
        }
        // If the date-time and prices exceed the width, one more row is counted for wrapping the
        // prices. E.g. width 300, prices 250 and date-time 80 give 330 > 300, so a pair returns 3
        // and a single bar returns 2.
        return ((double) width) >= total + ((double) measureText) ? rows : rows + 1;
    }

    public final void drawHeaderText(Canvas canvas, Tuple2<PriceBar, PriceBar> ashiInfo) {
        PriceBar price1 = ashiInfo.first;
        if (price1 == null) {
            return;
        }
        PriceBar price2 = ashiInfo.second;
        float density = getResources().getDisplayMetrics().density;
        Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
        kotlin.jvm.internal.Ref.FloatRef x = new kotlin.jvm.internal.Ref.FloatRef();
        x.element = 0.0f;
        kotlin.jvm.internal.Ref.FloatRef y = new kotlin.jvm.internal.Ref.FloatRef();
        float lineHeight = fontMetrics.descent - fontMetrics.ascent;
        int rowCount = rowCount(getWidth(), ashiInfo);
        // Centers the block of rowCount lines vertically, then adds -ascent (ascent is negative)
        // to move from the block's top to the first baseline. E.g. height 60, lineHeight 12 and 3
        // rows put the top at 12.
        y.element = (getHeight() - (rowCount * lineHeight)) / 2.0f;
        y.element += -fontMetrics.ascent;
        canvas.drawText(price1.time.toDateTimeString(), x.element, y.element, this.paint);
        x.element = x.element + (this.paint.measureText(price1.time.toDateTimeString()) + (10 * density));
        // Wrapped layouts: 3 rows is a pair that did not fit, and 2 rows with no second bar is a
        // single bar that did not fit. In both cases the prices start at the left edge, one line
        // down.
        if (rowCount == 3 || (rowCount == 2 && price2 == null)) {
            y.element += lineHeight;
            x.element = 0.0f;
        }
        if (price2 != null) {
            // Bid labels the first bar's row and Ask the row below, where PriceRowDrawer puts the
            // second bar's values.
            canvas.drawText(PriceType.BID.label + ":", x.element, y.element, this.paint);
            canvas.drawText(PriceType.ASK.label + ":", x.element, y.element + lineHeight, this.paint);
            x.element = x.element + (this.paint.measureText(PriceType.ASK.label) + (10 * density));
        }
        // The drawer holds x and y by reference but only reads them. Each returned width is added
        // to x here, with 5dp gaps after O, H and L.
        PriceRowDrawer rowDrawer = new PriceRowDrawer(this, canvas, x, y, lineHeight);
        x.element = x.element + (rowDrawer.invoke("O:", -1, price1.open, price2 != null ? price2.open : null) + (5 * density));
        // High is labelled in the bull candle color and low in the bear color, while -1 keeps the
        // O and C labels white.
        int bullColor = ContextCompat.getColor(getContext(), R.color.bull_candle);
        Dates.DecimalField high = price1.high;
        Intrinsics.checkNotNullExpressionValue(high, "price1.high");
        x.element = x.element + (rowDrawer.invoke("H:", bullColor, high, price2 != null ? price2.high : null) + (5 * density));
        int bearColor = ContextCompat.getColor(getContext(), R.color.bear_candle);
        Dates.DecimalField low = price1.low;
        Intrinsics.checkNotNullExpressionValue(low, "price1.low");
        x.element = x.element + (rowDrawer.invoke("L:", bearColor, low, price2 != null ? price2.low : null) + (5 * density));
        Dates.DecimalField close = price1.close;
        Intrinsics.checkNotNullExpressionValue(close, "price1.close");
        x.element = rowDrawer.invoke("C:", -1, close, price2 != null ? price2.close : null) + x.element;
    }

    private Tuple2<PriceBar, PriceBar> ashiInfo;
    private final Paint paint = new Paint();
}
