/*
 * Draws a rounded box showing a time of day and lets the user change it through a 24-hour
 * TimePickerDialog opened by a click. The time is stored in one field. onMeasure turns it into the
 * ellipsized displayText and onDraw paints that string, so every change must call requestLayout
 * before invalidate. A time picked in the dialog is reported to listener with its seconds set to
 * zero. The dialog is held in one field and is closed on a configuration change, on detach and
 * whenever the view stops being VISIBLE.
 */
package jp.ralvovik.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TimePicker;

import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;

import static jp.ralvovik.v2.Def.SEGMENT_CORNER_RADIUS;

public final class TimeSelectView extends View {
    
    //--- Fields (Static) ----------------------------------------------------------------------------------------------

    public static int ALIGN_CENTER  = 1;
    public static int ALIGN_RIGHT   = 0;

    //--- Listeners ----------------------------------------------------------------------------------------------------
    
    public interface TimeChangeListener {
        public void onTimeChanged(Dates.TimeField time);
    }
 
    //--- Fields -------------------------------------------------------------------------------------------------------

    
    /** 水平方向のテキスト配置。TimeSelectView.ALIGN_ */
    public int alignment = ALIGN_RIGHT;
    /** フォントサイズ */
    public int textSize = 14;
    /** テキストのタイトル */
    public String title = null;
    /** 時間取得のリスナ */
    public TimeChangeListener listener;

    /** テキスト表示する時間  */
    private Dates.TimeField time = null;
    /** 時間表示用のペイント */
    private TextPaint textPaint = new TextPaint();
    private Paint paint = new Paint();
    /**
     * Only onMeasure writes this cache, so onDraw shows stale text until the next measure pass.
     */
    private CharSequence displayText = "";

    /** 時間選択ダイアログ */
    private TimePickerDialog dialog = null;

    //--- Constructors -------------------------------------------------------------------------------------------------
 
    public TimeSelectView(Context context) {
        super(context);
        // パディング
        int pad = (int)(getContext().getResources().getDisplayMetrics().density * 6);
        setPadding(pad, pad, pad, pad);
    }
 
    //--- Private Methods ----------------------------------------------------------------------------------------------
    
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * ダイアログを表示する。
     */
    private void showTimePicker(View view) {
        // With no time set yet, the dialog opens at 00:00.
        Dates.TimeField initTime = (time != null) ? time : new Dates.TimeField(0, 0, 0);
        // Closes any earlier dialog first, so the field never loses track of one that is still
        // showing.
        dismissDialog();
        // The final true selects 24-hour mode. getActivity casts the context, so the view must be
        // created in a MainActivity.
        dialog = new TimePickerDialog(
                getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog,
                (pickerView, hour, minute) -> applyPickedTime(pickerView, hour, minute),
                initTime.hour,
                initTime.minute,
                true);
        dialog.show();
    }

    /**
     * 時間(HHmm)をダイアログから指定している場合。
     */
    private void applyPickedTime(TimePicker pickerView, int hour, int minute) {
        // Seconds are always stored as 0 because the picker supplies only an hour and a minute.
        time = new Dates.TimeField(hour, minute, 0);
        // コールバック
        if (listener != null) {
            // Runs before the redraw is requested, so the listener can already read the new value
            // through getTime.
            listener.onTimeChanged(time);
        }
        // 再描画
        requestLayout();
        invalidate();
    }
    
    //--- Getters ------------------------------------------------------------------------------------------------------

    public final MainActivity getActivity() {
        // Throws ClassCastException if the view was built with any other kind of context.
        return (MainActivity)getContext();
    }

    public final Dates.TimeField getTime() {
        // Null until a time is set or picked.
        return this.time;
    }

    //--- Initialize / Dispose -----------------------------------------------------------------------------------------

    @Override
    public final void onAttachedToWindow() {
        // The click hook and the paint setup run on every attach, so they are in place before the
        // first onDraw.
        super.onAttachedToWindow();
 
        // 通常クリックをフックする
        setOnClickListener((view) -> showTimePicker(view));
        
        // Paint の設定
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }
 
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 画面回転時にダイアログを閉じる
        dismissDialog();
    }
 
    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        dismissDialog();
    }
 
    @Override
    public final void onDraw(Canvas canvas) {
        float d = getContext().getResources().getDisplayMetrics().density;
        
        // 四角を描画
        int color = isEnabled() ? Color.WHITE : getResources().getColor(android.R.color.darker_gray);
        // A disabled view is filled gray instead of white, while the text stays black.
        paint.setColor(color);
        // SEGMENT_CORNER_RADIUS is treated as dp; for example, 8 at density 2 gives corners with a
        // 16px radius.
        float radius = SEGMENT_CORNER_RADIUS * d;
        RectF rect = new RectF();
        rect.left   = 0;
        rect.top    = 0;
        rect.right  = getWidth();
        rect.bottom = getHeight();
        // 角を丸くする
        canvas.drawRoundRect(rect, radius, radius, paint);
        
        // テキストを描画
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int fontHeight  = (int)(fontMetrics.bottom - fontMetrics.top);
        // Centres the font's top-to-bottom box vertically. For example, with a height of 70px, top
        // -30 and bottom 8, fontHeight is 38 and baseY is 38 + 16 - 8 = 46, which leaves 16px
        // above and 16px below.
        int baseY       = fontHeight + (getHeight() - fontHeight) / 2 - (int)fontMetrics.bottom;
        int textAreaWidth = getWidth() - (getPaddingLeft() + getPaddingRight());
        if (time != null) {
            switch (alignment) {
            case 0: {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                // Right alignment anchors the text at the inner edge of the right padding.
                int baseX = textAreaWidth + getPaddingLeft();
                canvas.drawText(displayText, 0, displayText.length(), baseX, baseY, textPaint);
                break;
            }
            case 1: {
                textPaint.setTextAlign(Paint.Align.CENTER);
                // Centre alignment uses the middle of the padded area, not the middle of the whole
                // view.
                int baseX = textAreaWidth / 2 + getPaddingLeft();
                canvas.drawText(displayText, 0, displayText.length(), baseX, baseY, textPaint);
                break;
            }
            }
        }
    }
 
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d  = getContext().getResources().getDisplayMetrics().density;
        float sd = getContext().getResources().getDisplayMetrics().scaledDensity;
 
        // 幅 指定がなければ 60dp（上限があればその範囲内）
        int mspec = MeasureSpec.getMode(widthMeasureSpec);
        int mw    = MeasureSpec.getSize(widthMeasureSpec);
        // EXACTLY keeps the given width. AT_MOST caps 60dp at the limit; for example, 120px at
        // density 2 against a 100px limit gives 100. UNSPECIFIED takes 60dp. The height ignores
        // its spec.
        if (mspec != MeasureSpec.EXACTLY) {
            int defaultWidth = (int) (60 * d);
            if (mspec == MeasureSpec.AT_MOST) {
                mw = Math.min(defaultWidth, mw);
            } else {
                mw = defaultWidth;
            }
        }
        // 高さ 35dp 固定
        int mh = (int) (35 * d);
        // 測定した幅と高さを設定
        setMeasuredDimension(mw, mh);
 
        // 設定後の幅
        int w = mw - (getPaddingLeft() + getPaddingRight());
 
        // 表示テキスト
        if (time != null) {
            // 表示フォーマット
            textPaint.setTextSize(textSize * sd);
            // ellipsize cuts the text to the padded width and ends it with an ellipsis; at density
            // 2 that width is 120 - 24 = 96px.
            CharSequence text = time.format();
            displayText = TextUtils.ellipsize(text, textPaint, w, TextUtils.TruncateAt.END);
        } else {
            // 表示フォーマット
            textPaint.setTextSize(textSize * sd);
            // The text size is set here too, so the font metrics that onDraw reads always match
            // textSize.
            displayText = "";
        }
    }
 
    @Override
    protected final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // 非表示の場合ダイアログを破棄
        if (visibility != View.VISIBLE) {
            dismissDialog();
        }
    }
 
    //--- Public Methods -----------------------------------------------------------------------------------------------

    /**
     * 値を設定。
     */
    public final void setTime(Dates.TimeField time) {
        // Unlike a pick in the dialog, this does not notify listener. Passing null clears the
        // displayed text on the next measure pass.
        this.time = time;
        requestLayout();
        invalidate();
    }

}
