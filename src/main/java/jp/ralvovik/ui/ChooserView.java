/*
 * Shows the chosen item's text in a rounded box and, when tapped, opens a single-choice dialog to
 * pick another item. The selection is kept as an item code, not an index, so lookups scan the
 * items array for a matching code. The text to draw is ellipsized during onMeasure and stored in
 * displayText, which onDraw then paints; this is why every selection change requests a new layout
 * as well as a redraw. The dialog is dismissed when the view stops being visible or the
 * configuration changes, and the context must be a MainActivity.
 */
package jp.ralvovik.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import jp.ralvovik.v2.MainActivity;

/**
 * アイテム選択VIEWです。
 */
public class ChooserView extends View {
    public static interface OnItemSelectedListener {
        void onSelectedItem(SortOrderItem item);
    }

    /**
     * Holds the last dialog shown, so that dismissDialog can close it.
     */
    private AlertDialog dialog = null;
    /**
     * Code of the selected item. It is 0 until set, and if no item has this code, nothing is shown
     * as selected.
     */
    private int selectedCode = 0;
    SortOrderItem[] items;
    String dialogTitle;
    public OnItemSelectedListener itemSelectedListener;
    /**
     * ALIGN_RIGHT is 0 by default, which matches the right-aligned case in onDraw, and
     * ALIGN_CENTER matches the centered case; any other textAlign value draws no text.
     */
    public static int ALIGN_RIGHT;
    public static int ALIGN_CENTER = 1;
    public int textAlign = ALIGN_RIGHT;
    /**
     * Size in scaled pixels; onMeasure multiplies it by scaledDensity.
     */
    public int textSize = 14;
    private TextPaint textPaint = new TextPaint();
    private Paint backgroundPaint = new Paint();
    private CharSequence displayText = "";

    /**
     * which is the position in items as given by the dialog, and it must be in range.
     */
    private void selectItem(int which, DialogInterface dialog) {
        // 選択状態にする
        SortOrderItem item = this.items[which];
        this.selectedCode = item.code;
        // リスナがあれば通知
        if (this.itemSelectedListener != null) {
            this.itemSelectedListener.onSelectedItem(item);
        }
        // 再描画
        requestLayout();
        // The requestLayout above matters because the new displayText is only computed in
        // onMeasure; invalidate alone would redraw the old text.
        invalidate();
        // ダイアログを消す
        dialog.dismiss();
    }

    private void onChoiceClicked(final DialogInterface dialog, final int which) {
        // Applies the choice 50 ms later through the view's message queue, rather than inside the
        // dialog callback.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                selectItem(which, dialog);
            }
        }, 50);
    }

    private void showDialog(View v) {
        // Returns -1 when nothing matches, which shows the list with no row checked.
        int check = getSelectedIndex();

        // Uses a fixed light device-default dialog theme, whatever the activity's own theme is.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_DeviceDefault_Light_Dialog);
        builder.setTitle(this.dialogTitle)
            .setSingleChoiceItems(this.items, check, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onChoiceClicked(dialog, which);
                }
            });
        this.dialog = builder.show();
    }

    private void dismissDialog() {
        if (this.dialog != null) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            this.dialog = null;
        }
    }

    /**
     * Linear search; when codes repeat, the first match wins, both here and in getSelectedItem.
     */
    private int getSelectedIndex() {
        if (this.items == null) { return -1; }
        for (int i = 0; i < this.items.length; i++) {
            if (this.items[i].code == this.selectedCode) {
                return i;
            }
        }
        return -1;
    }

    public MainActivity getActivity() { return (MainActivity)getContext(); }

    public SortOrderItem getSelectedItem() {
        if (this.items == null) { return null; }
        for (SortOrderItem item : this.items) {
            if (item.code == this.selectedCode) {
                return item;
            }
        }
        return null;
    }

    private void init() {
        // Sets 6 dp of padding on every side; at density 2 that is 12 px.
        int pd = (int)(6 * getContext().getResources().getDisplayMetrics().density);
        this.setPadding(pd, pd, pd, pd);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The click action and the paints are set up when the view is attached, so a view that is
        // never attached opens no dialog.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(v);
            }
        });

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
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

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
        // Centers the font's top-to-bottom box vertically. For example, height 70, metrics.top -30
        // and metrics.bottom 8 give textHeight 38 and baseline (70 - 38) / 2 + 38 - 8 = 46.
        int baseline = ((this.getHeight() - textHeight) / 2) + textHeight - (int)metrics.bottom;
        int width = this.getWidth() - (this.getPaddingLeft() + this.getPaddingRight());

        // The background is drawn even when nothing is selected; only the text is skipped.
        if (this.getSelectedItem() == null) { return; }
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
        // Width: EXACTLY keeps the given size, AT_MOST takes the smaller of that size and 60 dp,
        // and UNSPECIFIED takes 60 dp. Height is always 35 dp, whatever the parent asks. At
        // density 2 with AT_MOST 200 px, the result is 120 x 70 px.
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

        // Text width leaves out the padding: with 120 px and 6 dp padding at density 2, the text
        // gets 96 px before it is cut with an ellipsis at the end.
        int width = sizeWidth - (this.getPaddingLeft() + this.getPaddingRight());
        CharSequence text;
        SortOrderItem selectedItem = this.getSelectedItem();
        if (selectedItem != null) {
            this.textPaint.setTextSize(this.textSize * scaledDensity);
            text = TextUtils.ellipsize(selectedItem.text, this.textPaint, width, TextUtils.TruncateAt.END);
        } else {
            this.textPaint.setTextSize(this.textSize * scaledDensity);
            text = "";
        }
        this.displayText = text;
    }

    /**
     * タイトルを設定します。
     * @param title タイトル。
     */
    public void setDialogTitle(String title) {
        this.dialogTitle = title;
    }

    /**
     * アイテム配列を設定します。
     * @param items アイテム配列。
     */
    public void setItems(SortOrderItem[] items) {
        this.items = items;
    }

    /**
     * コードで選択状態にします。
     * @param code コード。
     */
    public void setSelectedItemByCode(int code) {
        // Does not notify itemSelectedListener; only a choice made in the dialog does.
        this.selectedCode = code;

        // 再描画
        requestLayout();
        invalidate();
    }

    public ChooserView(Context context) {
        super(context);
        init();
    }

    public ChooserView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChooserView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
}
