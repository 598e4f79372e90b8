/*
 * One month cell for the picker grid: a TextView that paints its own text, centred both ways, and
 * a teal circle behind it when selected. Selection and enabled state live in private fields that
 * override TextView's own. Setting them neither notifies the base view nor redraws, so callers
 * must invalidate afterwards.
 */
package jp.ralvovik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class RMonthItem extends TextView {
    private static final int selectedColor = MonthPickerDialog.COLOR_TEAL;
    private static final int enabledTextColor = Color.rgb(0x21, 0x21, 0x21);
    private static final int disabledTextColor = Color.rgb(0xc5, 0xc5, 0xc5);
    /**
     * Shadows View's enabled flag; the base view never sees changes made through setEnabled here.
     */
    private boolean enabled = true;
    private boolean selected = false;

    public RMonthItem(Context context) {
        super(context);
    }

    public RMonthItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (selected) {
            Paint pt = new Paint();
            pt.setStyle(Paint.Style.FILL);
            pt.setColor(selectedColor);
            pt.setAntiAlias(true);

            int w = canvas.getWidth();
            int h = canvas.getHeight();
            float d = getContext().getResources().getDisplayMetrics().density;
            float r = 20 * d;
            // A circle of 20 dp radius at the canvas centre, for example 40 px at density 2.
            canvas.drawCircle(w / 2, h / 2, r, pt);
        }

        int paddingX;
        int paddingY;
        int desiredHeight;

        // テキストサイズ、色、位置を設定
        TextPaint textPaint = new TextPaint();
        textPaint.set(getPaint());
        // Selected wins over enabled: a selected cell has white text even when disabled.
        if (selected) {
            textPaint.setColor(Color.WHITE);
        } else if (enabled) {
            textPaint.setColor(enabledTextColor);
        } else {
            textPaint.setColor(disabledTextColor);
        }

        // 描画に必要なサイズを算出
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        desiredHeight = (int) (fm.bottom - fm.top);

        // 表示位置を算出
        paddingY = desiredHeight + (getHeight() - desiredHeight) / 2 - (int) fm.bottom;

        // 水平方向の中央に表示する
        textPaint.setTextAlign(Paint.Align.CENTER);
        // With centre alignment, x is the middle of the canvas shifted right by the left padding.
        paddingX = getPaddingLeft() + canvas.getWidth() / 2;

        // 描画処理
        final CharSequence text = getText();
        canvas.drawText(text, 0, text.length(), paddingX, paddingY, textPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // No invalidate here; setupMonth and the click handler call it themselves.
        this.enabled = enabled;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
