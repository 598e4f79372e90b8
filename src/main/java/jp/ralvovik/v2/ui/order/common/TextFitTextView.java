/*
 * A TextView that can shrink its text so that it fits on one line within the width between its
 * paddings. The size in effect when fitting is switched on becomes the base size. fitText measures
 * the text with a copy of the view's paint, one pixel at a time down from that base size. It runs
 * again when the text changes or the width changes. Switching fitting off restores the base size.
 */
package jp.ralvovik.v2.ui.order.common;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view that, once fitting is turned on, shrinks its text one pixel at a time from the size it
 * had when fitting was turned on, until the text fits in one line between the paddings, but never
 * below 10.
 */
public class TextFitTextView extends TextView {

    /**
     * Pixels, since every size set here uses COMPLEX_UNIT_PX; if the base size is already 10 or
     * less, the loop never runs and the base size is kept.
     */
    private static final float MIN_TEXT_SIZE = 10;

    private boolean fitTextToBox;
    private float baseTextSize;

    public TextFitTextView(Context context) {
        super(context);
    }

    public TextFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFitTextToBox(boolean fit) {
        // The size in effect when fitting starts is the largest size the text is drawn at.
        if (fit && !fitTextToBox) {
            // Taken only on the off-to-on switch, so a second setFitTextToBox(true) does not make
            // an already shrunk size the new base.
            baseTextSize = getTextSize();
        }
        fitTextToBox = fit;
        if (fit) {
            fitText();
        } else if (baseTextSize > 0) {
            // baseTextSize stays 0 until fitting has been on once, so switching off a view that
            // never fitted leaves its size alone.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize);
        }
    }

    private void fitText() {
        if (!fitTextToBox) {
            // onTextChanged can run during the TextView constructor; the flag is still false then,
            // so nothing is measured.
            return;
        }
        // Before layout the width is 0; the text is fitted again from onSizeChanged.
        int bodyWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
        if (bodyWidth <= 0) {
            return;
        }
        String text = getText().toString();
        // A copy, so trying sizes never changes the paint the view draws with.
        TextPaint paint = new TextPaint();
        paint.set(getPaint());

        float size = baseTextSize;
        paint.setTextSize(size);
        // Starting at base 20 with a body of 100 px, the text is measured at 20, 19, 18 and so on,
        // and the loop stops at the first size that fits; if none fits, it stops at 10 and the
        // text still overflows.
        while (size > MIN_TEXT_SIZE && bodyWidth < paint.measureText(text)) {
            size = Math.max(MIN_TEXT_SIZE, size - 1);
            paint.setTextSize(size);
        }
        // setTextSize is called only when the result differs, so a refit that changes nothing does
        // not set the size again.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A height-only change cannot affect a one-line width check.
        if (w != oldw) {
            fitText();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText();
    }
}
