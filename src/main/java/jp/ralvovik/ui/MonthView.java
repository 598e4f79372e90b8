/*
 * A tappable month field: it draws a rounded box with the chosen month as slash-separated text. On
 * click it opens a month picker dialog, and the pick is stored back, reported to monthListener and
 * redrawn. The displayed text is built in onMeasure, not onDraw, so each month change calls
 * requestLayout before invalidate. The host context must be a MainActivity, because the picker
 * reads today's date from its clock for the default month and upper bound. At most one dialog is
 * held, and it is closed when the view is detached, hidden or reconfigured.
 */
package jp.ralvovik.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;

import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.YearMonth;
import jp.ralvovik.v2.MainActivity;

public class MonthView extends View {
    public interface OnMonthChangedListener {
        void onMonthChanged(YearMonth month);
    }

    /**
     * onDraw switches on the literal values 0 and 1 rather than on these fields.
     */
    public static int ALIGN_LEFT = 0;
    public static int ALIGN_CENTER = 1;

    public int alignment = ALIGN_LEFT;

    /**
     * Scaled by scaledDensity in onMeasure, so it follows the user's font-size setting.
     */
    public int textSizeSp = 14;
    public String title = null;
    /**
     * Null bounds fall back in showPicker to 1998/01 and to today's month.
     */
    public YearMonth minMonth = null;
    public YearMonth maxMonth = null;
    public OnMonthChangedListener monthListener;

    private YearMonth month = null;
    private TextPaint textPaint = new TextPaint();
    private Paint backgroundPaint = new Paint();
    /**
     * Ellipsized month text cached by onMeasure for onDraw; empty while no month is set.
     */
    private CharSequence displayText = "";
    private MonthPickerDialog dialog = null;

    public MonthView(Context context) {
        super(context);
        applyPadding();
    }

    public MonthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyPadding();
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyPadding();
    }

    private void applyPadding() {
        float d = getContext().getResources().getDisplayMetrics().density;
        // 6 dp on every side, which is 12 px at density 2.
        int padding = (int) (6 * d);
        setPadding(padding, padding, padding, padding);
        setFocusable(true);
    }

    private void showPicker(View view) {
        MainActivity act = (MainActivity) getContext();
        DateField today = act.raptor.getClock().getToday();

        // 選択中の月
        YearMonth month = this.month;
        // With no month chosen yet, the picker opens on the current month.
        if (month == null) {
            month = today.toYearMonth();
        }

        // 既存のダイアログを閉じる
        dismissPicker();

        // ダイアログ準備
        dialog = new MonthPickerDialog(new ContextThemeWrapper(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog), month, this::onPickerMonthSelected);
        if (title != null) {
            dialog.setTitle(title);
        }

        // 値の範囲を設定
        YearMonth minMonth = this.minMonth;
        if (minMonth == null) {
            minMonth = new YearMonth(1998, 1);
        }
        // The range limits are stored on the dialog before show() so its first display already
        // respects them.
        dialog.startMonth = minMonth;

        YearMonth maxMonth = this.maxMonth;
        if (maxMonth == null) {
            maxMonth = today.toYearMonth();
        }
        dialog.endMonth = maxMonth;

        // ダイアログ表示
        dialog.show();
    }

    /**
     * Called by the dialog with the picked month. requestLayout makes onMeasure rebuild
     * displayText, and invalidate redraws it.
     */
    private void onPickerMonthSelected(MonthPickerDialog dialog, YearMonth ym) {
        this.month = ym;
        if (monthListener != null) {
            monthListener.onMonthChanged(this.month);
        }
        requestLayout();
        invalidate();
    }

    private void dismissPicker() {
        // Clearing the field even when the dialog is not showing lets the next showPicker start
        // fresh.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public MainActivity getActivity() {
        return (MainActivity) getContext();
    }

    public YearMonth getMonth() {
        return month;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The click listener is attached here, so taps do nothing before the view is in a window.
        setOnClickListener(this::showPicker);

        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);

        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismissPicker();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismissPicker();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float d = getContext().getResources().getDisplayMetrics().density;
        int paddingX;

        if (isEnabled()) {
            backgroundPaint.setColor(Color.WHITE);
        } else {
            backgroundPaint.setColor(getResources().getColor(android.R.color.darker_gray));
        }
        {
            float r = 8 * d;
            RectF rect = new RectF();
            rect.left = 0;
            rect.top = 0;
            rect.right = getWidth();
            rect.bottom = getHeight();
            canvas.drawRoundRect(rect, r, r, backgroundPaint);
        }

        // テキスト描画に必要なサイズを計算
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        int textHeight = (int) (fm.bottom - fm.top);
        // The baseline centres the font box. Height 70 with top -30 and bottom 8 gives a box of 38
        // and a baseline of 16 + 38 - 8 = 46.
        int textPadding = ((getHeight() - textHeight) / 2) + textHeight - (int) fm.bottom;
        int textWidth = getWidth() - (getPaddingLeft() + getPaddingRight());

        if (month != null) {
            // Value 0 anchors the text's right end at the inner right edge, 1 centres it inside
            // the paddings, and any other value draws nothing.
            switch (alignment) {
                case 0:
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    paddingX = getPaddingLeft() + textWidth;
                    canvas.drawText(displayText, 0, displayText.length(), paddingX, textPadding, textPaint);
                    break;
                case 1:
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    paddingX = getPaddingLeft() + textWidth / 2;
                    canvas.drawText(displayText, 0, displayText.length(), paddingX, textPadding, textPaint);
                    break;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getContext().getResources().getDisplayMetrics().density;
        float fd = getContext().getResources().getDisplayMetrics().scaledDensity;
        int desiredWidth;
        int desiredHeight;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Width example at density 2: 60 dp is 120 px, cut to 100 under an AT_MOST of 100; EXACTLY
        // takes the given size as is.
        if (widthMode == MeasureSpec.EXACTLY) {
            desiredWidth = widthSize;
        } else {
            desiredWidth = (int) (60 * d);
            if (widthMode == MeasureSpec.AT_MOST) {
                desiredWidth = Math.min(desiredWidth, widthSize);
            }
        }
        // Height is always 35 dp, whatever heightMeasureSpec asks for.
        desiredHeight = (int) (35 * d);
        setMeasuredDimension(desiredWidth, desiredHeight);

        int paddingX = desiredWidth - (getPaddingLeft() + getPaddingRight());
        if (month != null) {
            textPaint.setTextSize(textSizeSp * fd);
            // Text is cut with an ellipsis to the inner width, for example 120 - 24 = 96 px at
            // density 2.
            displayText = TextUtils.ellipsize(month.toSlashString(), textPaint, paddingX, TextUtils.TruncateAt.END);
        } else {
            textPaint.setTextSize(textSizeSp * fd);
            displayText = "";
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Both INVISIBLE and GONE close the picker.
        if (visibility != VISIBLE) {
            dismissPicker();
        }
    }

    public void setMonth(YearMonth month) {
        // requestLayout is needed because displayText is only rebuilt in onMeasure; monthListener
        // is not called on this path.
        this.month = month;
        requestLayout();
        invalidate();
    }
}
