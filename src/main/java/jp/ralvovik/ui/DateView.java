/*
 * A tappable box that shows a date as slash-separated text and edits it with the platform date
 * picker dialog. A tap closes any open dialog and builds a new one, set to the current date or to
 * today and limited between minDate and maxDate. The picked date is stored and passed to the
 * listener, and the view is remeasured, because onMeasure is where the text is ellipsized into
 * displayText for onDraw. Any open dialog is closed when the view is hidden, detached or its
 * configuration changes, and the context must be a MainActivity, which also supplies today's date.
 */
package jp.ralvovik.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;

public class DateView extends View {

    public static interface OnDateChangedListener {
        void onDateChanged(Dates.DateField date);
    }

    /**
     * ALIGN_RIGHT is 0 by default and ALIGN_CENTER is 1, the two values onDraw handles; any other
     * textAlign value draws no text.
     */
    public static int ALIGN_RIGHT;
    public static int ALIGN_CENTER = 1;
    public OnDateChangedListener listener;
    public int textAlign = ALIGN_RIGHT;
    public int textSize = 14;
    public String dialogTitle = null;
    /**
     * Lower and upper picker limits; when null, showDialog falls back to its fixed earliest date
     * and to today.
     */
    public Dates.DateField minDate = null;
    public Dates.DateField maxDate = null;
    /**
     * Null means no date is set: the box is drawn empty, and DateTimeView treats the value as
     * incomplete.
     */
    private Dates.DateField date = null;
    private TextPaint textPaint = new TextPaint();
    private Paint backgroundPaint = new Paint();
    private CharSequence displayText = "";
    private DatePickerDialog dialog = null;

    private void showDialog(View v) {
        // 基準現在日付
        Dates.DateField today = getActivity().raptor.getCurrentTime().toDateDay();

        // 編集中日付
        Dates.DateField targetDate = this.date == null ? today : this.date;

        // 既存ダイアログがあればキャンセル
        dismissDialog();

        // 新しいダイアログを作成する
        this.dialog = new DatePickerDialog(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog,
                (picker, year, monthOfYear, dayOfMonth) -> {
                    onDatePicked(picker, year, monthOfYear, dayOfMonth);
                }, targetDate.year, targetDate.month - 1, targetDate.day);
        if (this.dialogTitle != null) {
            this.dialog.setTitle(this.dialogTitle);
        }

        // 最小・最大日付
        Dates.DateField minDate = this.minDate == null ? new Dates.DateField(1998, 1, 1) : this.minDate;
        // Limits are passed as epoch milliseconds from the Calendar that Dates.toCalendar builds.
        this.dialog.getDatePicker().setMinDate(Dates.toCalendar(minDate).getTime().getTime());
        Dates.DateField maxDate = this.maxDate == null ? today : this.maxDate;
        this.dialog.getDatePicker().setMaxDate(Dates.toCalendar(maxDate).getTime().getTime());

        // ダイアログを表示
        this.dialog.show();
    }

    private void onDatePicked(DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
        // Runs when the user confirms a date in the dialog; the requestLayout below recomputes
        // displayText from the new date before the redraw.
        this.date = new Dates.DateField(year, monthOfYear + 1, dayOfMonth);
        if (this.listener != null) {
            listener.onDateChanged(this.date);
        }
        requestLayout();
        invalidate();
    }

    private void dismissDialog() {
        if (this.dialog != null) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            this.dialog = null;
        }
    }

    public MainActivity getActivity() { return (MainActivity)getContext(); }

    public Dates.DateField getDate() { return this.date; }
    public void setDate(Dates.DateField date) {
        // Does not call listener; only a date picked in the dialog does. Remeasuring refreshes the
        // displayed text.
        this.date = date;
        requestLayout();
        invalidate();
    }

    private void init() {
        int pd = (int)(6 * getContext().getResources().getDisplayMetrics().density);
        this.setPadding(pd, pd, pd, pd);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.setOnClickListener(this::showDialog);

        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(Color.BLACK);

        this.backgroundPaint.setAntiAlias(true);
        this.backgroundPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != View.VISIBLE) {
            dismissDialog();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        dismissDialog();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closing here keeps a dialog from outliving the view's window.
        dismissDialog();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float scale = getContext().getResources().getDisplayMetrics().density;

        // 背景
        if (this.isEnabled()) {
            this.backgroundPaint.setColor(Color.WHITE);
        }
        else {
            this.backgroundPaint.setColor(this.getResources().getColor(android.R.color.darker_gray));
        }
        float radius = scale * 8;
        RectF rect = new RectF();
        rect.left = 0; rect.top = 0;
        rect.right = this.getWidth(); rect.bottom = this.getHeight();
        canvas.drawRoundRect(rect, radius, radius, this.backgroundPaint);

        // 縦基準位置
        Paint.FontMetrics metrics = this.textPaint.getFontMetrics();
        int textHeight = (int)(metrics.bottom - metrics.top);
        // Centers the font box vertically; for example, height 70, top -30 and bottom 8 give (70 -
        // 38) / 2 + 38 - 8 = 46.
        int baseline = ((this.getHeight() - textHeight) / 2) + textHeight - (int)metrics.bottom;
        int width = this.getWidth() - (this.getPaddingLeft() + this.getPaddingRight());

        // The background is still painted when no date is set.
        if (this.date == null) { return; }
        switch (this.textAlign) {
        case 1: // center
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(this.displayText, 0, this.displayText.length(), this.getPaddingLeft() + width / 2, baseline, this.textPaint);
            break;
        case 0: // right
            this.textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(this.displayText, 0, this.displayText.length(), this.getPaddingLeft() + width, baseline, this.textPaint);
            break;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float scale = getContext().getResources().getDisplayMetrics().density;
        float scaledDensity = getContext().getResources().getDisplayMetrics().scaledDensity;
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        // EXACTLY keeps the width, AT_MOST caps it at 60 dp and UNSPECIFIED uses 60 dp; the height
        // is fixed at 35 dp whatever heightMeasureSpec says.
        if (modeWidth != MeasureSpec.EXACTLY) {
            int defaultWidth = (int)(60 * scale);
            if (modeWidth == MeasureSpec.AT_MOST) {
                sizeWidth = Math.min(defaultWidth, sizeWidth);
            } else {
                sizeWidth = defaultWidth;
            }
        }
        int sizeHeight = (int)(35 * scale);
        this.setMeasuredDimension(sizeWidth, sizeHeight);

        int width = sizeWidth - (this.getPaddingLeft() + this.getPaddingRight());
        CharSequence text;
        if (this.date != null) {
            this.textPaint.setTextSize(this.textSize * scaledDensity);
            // Ellipsized to the width inside the padding, for example 120 px minus 2 x 12 px = 96
            // px at density 2, and cut at the end.
            text = TextUtils.ellipsize(this.date.toSlashString(), this.textPaint, width, TextUtils.TruncateAt.END);
        } else {
            this.textPaint.setTextSize(this.textSize * scaledDensity);
            text = "";
        }
        this.displayText = text;
    }

    public DateView(Context context) {
        super(context);
        init();
    }

    public DateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
