/*
 * Draws one labelled price column of the chart header at the x and y positions that
 * ChartHeaderTextView shares and advances. When a second bar is given, its value goes one
 * lineHeight below the first.
 */
package jp.ralvovik.v2.ui.newchart;

import android.graphics.Canvas;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import jp.ralvovik.model.Dates;

/**
 * ラベルと価格を描画し、2つ目の価格があれば次の行に描画する。描画した幅を返す
 */
final class PriceRowDrawer extends Lambda {

    PriceRowDrawer(ChartHeaderTextView chartHeaderTextView, Canvas canvas, Ref.FloatRef x, Ref.FloatRef y, float lineHeight) {
        // Declares four parameters, matching both invoke overloads.
        super(4);
        this.view = chartHeaderTextView;
        this.canvas = canvas;
        this.x = x;
        this.y = y;
        this.lineHeight = lineHeight;
    }

    /**
     * The label is drawn in the given color on each row used, and the values in white. The
     * returned width covers only the label and the first price, not the second; x is left for the
     * caller to advance.
     */
    public final float invoke(String text, int color, Dates.DecimalField price1, Dates.DecimalField price2) {
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(price1, "price1");
        this.view.getPaint().setColor(color);
        this.canvas.drawText(text, this.x.element, this.y.element, this.view.getPaint());
        if (price2 != null) {
            this.canvas.drawText(text, this.x.element, this.y.element + this.lineHeight, this.view.getPaint());
        }
        float labelWidth = 0.0f + this.view.getPaint().measureText(text);
        // Resets the shared paint to white for the values, so it does not stay in the label color
        // after this call.
        this.view.getPaint().setColor(-1);
        this.canvas.drawText(price1.toGroupedString(), this.x.element + labelWidth, this.y.element, this.view.getPaint());
        if (price2 != null) {
            this.canvas.drawText(price2.toGroupedString(), this.x.element + labelWidth, this.y.element + this.lineHeight, this.view.getPaint());
        }
        return labelWidth + this.view.getPaint().measureText(price1.toGroupedString());
    }

    // 汎用の関数呼び出しから型付きの invoke へ渡す
    public final Object invoke(Object text, Object color, Object price1, Object price2) {
        // color must be a Number; a null price2 skips the second row.
        return invoke((String) text, ((Number) color).intValue(), (Dates.DecimalField) price1, (Dates.DecimalField) price2);
    }

    final ChartHeaderTextView view;
    final Canvas canvas;
    final Ref.FloatRef x;
    final Ref.FloatRef y;
    final float lineHeight;
}
