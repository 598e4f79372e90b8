/*
 * A single-line text view that shrinks its drawing size until the text fits the width between its
 * paddings, then paints the text itself. fitText recomputes the textSize field after every layout
 * pass and text change. onDraw reads that field instead of the size TextView was configured with,
 * so the configured size is only the starting point of each fit.
 */
package jp.ralvovik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class FitTextView extends TextView {
    /**
     * Size in pixels used by onDraw; 10 is also the floor that fitText never goes below.
     */
    private float textSize = 10;

    public FitTextView(Context context) {
        super(context);
    }

    public FitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void fitText() {
        int paddingLX = getPaddingLeft();
        int paddingRX = getPaddingRight();
        int bodyWidth = getWidth() - (paddingLX + paddingRX);

        String text = getText().toString();
        TextPaint paint = new TextPaint();
        paint.set(getPaint());

        // Each fit restarts from the configured size, so a view that gets wider can win a larger
        // size back. Example: configured at 30 px with text that first fits at 24, the loop
        // measures at 30, 29 … 24 and stops at 24.
        float newTextSize = getTextSize();
        while (true) {
            textSize = newTextSize;
            paint.setTextSize(textSize);
            if (bodyWidth < paint.measureText(text)) {
                // Text still too wide at or below 10 is clamped to 10 and may overflow, so a
                // configured size under 10 that doesn't fit is raised to 10.
                if (textSize <= 10) {
                    textSize = 10;
                    break;
                }
                newTextSize = textSize - 1;
            } else {
                break;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        TextPaint textPaint;
        int paddingX;
        int paddingY;
        int desiredHeight;

        // テキストサイズ、色、位置を設定
        textPaint = new TextPaint();
        textPaint.set(getPaint());
        textPaint.setTextSize(textSize);
        textPaint.setColor(getCurrentTextColor());

        // 描画に必要なサイズを算出
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        desiredHeight = (int) (fm.bottom - fm.top);

        // 表示位置を算出
        paddingX = getPaddingLeft();
        // The baseline puts the font's top-to-bottom box in the vertical middle. With height 60,
        // top -20 and bottom 6, the box is 26 and the baseline is 26 + 17 - 6 = 37, leaving 17 px
        // above and below.
        paddingY = desiredHeight + (getHeight() - desiredHeight) / 2
                - (int) fm.bottom;

        // 描画処理
        final CharSequence text = getText();
        canvas.drawText(text, 0, text.length(), paddingX, paddingY,
                textPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                                 int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }
}
