package jp.ralvovik.v2.ui.newchart;

import android.graphics.Canvas;

import app.collections.e;
import app.collections.f;
import app.collections.g;

import jp.ralvovik.model.Dates;

/**
 * ラベルと価格を描画し、2つ目の価格があれば次の行に描画する。描画した幅を返す
 */
final class PriceRowDrawer extends f {

    PriceRowDrawer(ChartHeaderTextView chartHeaderTextView, Canvas canvas, g.a_2 x, g.a_2 y, float lineHeight) {
        super(4);
        this.view = chartHeaderTextView;
        this.canvas = canvas;
        this.x = x;
        this.y = y;
        this.lineHeight = lineHeight;
    }

    /**
     * Draws the label in the given colour and the prices in white, one line below for the second
     * price. The shared paint is left white on return.
     */
    public final float invoke(String text, int color, Dates.Price price1, Dates.Price price2) {
        e.b(text, "text");
        e.b(price1, "price1");
        this.view.getPaint().setColor(color);
        this.canvas.drawText(text, this.x.a, this.y.a, this.view.getPaint());
        if (price2 != null) {
            this.canvas.drawText(text, this.x.a, this.y.a + this.lineHeight, this.view.getPaint());
        }
        float labelWidth = 0.0f + this.view.getPaint().measureText(text);
        this.view.getPaint().setColor(-1);
        this.canvas.drawText(price1.toGroupedString(), this.x.a + labelWidth, this.y.a, this.view.getPaint());
        if (price2 != null) {
            this.canvas.drawText(price2.toGroupedString(), this.x.a + labelWidth, this.y.a + this.lineHeight, this.view.getPaint());
        }
        // Only the label and the first price are measured. The second price's width does not
        // affect the advance.
        return labelWidth + this.view.getPaint().measureText(price1.toGroupedString());
    }

    // 汎用の関数呼び出しから型付きの invoke へ渡す
    public final Object invoke(Object text, Object color, Object price1, Object price2) {
        // The color argument must be a Number, otherwise the cast fails.
        return invoke((String) text, ((Number) color).intValue(), (Dates.Price) price1, (Dates.Price) price2);
    }

    final ChartHeaderTextView view;
    final Canvas canvas;
    final g.a_2 x;
    final g.a_2 y;
    final float lineHeight;
}
