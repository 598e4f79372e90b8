/*
 * A color swatch whose background is a rounded, white-outlined fill of the selected color; tapping
 * it opens a color picker dialog fragment. Colors chosen in that dialog go through selectColor,
 * which repaints the swatch and then notifies the listener, while setSelectedColor repaints
 * without notifying. The context must be a MainActivity, because the dialog is shown through its
 * fragment manager.
 */
package jp.ralvovik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.welsavex.lib.ResourceIds;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.dialogs.ColorPickerDialogFragment;

/**
 * カラー指定のUIです。
 */
public class ColorPickerView extends View {
    private int selectedColor = Color.BLACK;
    private String dialogTitle = "";
    private int defaultColor = Color.BLACK;
    private OnSelectedColorListener colorListener = null;
    private ColorPickerDialogFragment dialogFragment;
    private final BusyGuard clickGuard = new BusyGuard();
    private float cornerRadius;

    public interface OnSelectedColorListener {
        void onSelectedColor(int color);
    }

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(attrs, ResourceIds.Styleable.ColorPickerView, defStyleAttr, 0);
        // Attribute index 0 gives the corner radius in pixels; without it the radius is 7 dp, for
        // example 14 px at density 2.
        this.cornerRadius = typedArray.getDimension(0, 7 * getContext().getResources().getDisplayMetrics().density);
        typedArray.recycle();

        // Builds the first black background, so the swatch is visible before any color is set.
        setSelectedColor(this.selectedColor);

        setOnClickListener((view) -> {
            showColorDialog(view);
        });
    }

    /**
     * 指定色を選択状態にします。
     * @param color 色。
     */
    private void selectColor(int color) {
        setSelectedColor(color);

        // コールバック
        if (this.colorListener != null) {
            this.colorListener.onSelectedColor(color);
        }
    }

    /**
     * カラーダイアログを表示します。
     */
    private void showColorDialog(View view) {
        // Returns early while clickGuard reports busy; otherwise it stamps lastActionMillis with
        // the current time before showing the dialog.
        if (this.clickGuard.isBusy()) { return; } // 操作中
        this.clickGuard.lastActionMillis = System.currentTimeMillis();

        // ダイアログ表示
        final MainActivity activity = (MainActivity) this.getContext();
        ColorPickerDialogFragment dialog =
                ColorPickerDialogFragment.show(this.dialogTitle, this.selectedColor, this.defaultColor, activity.getFragmentManager());
        this.dialogFragment = dialog;
        dialog.setOnColorChangedListener((color) -> { selectColor(color); });
    }

    /**
     * 選択状態色を取得します。
     * @return 選択状態色。
     */
    public int getSelectedColor() {
        return this.selectedColor;
    }

    /**
     * デフォルト色を設定します。
     * @param color 色。
     */
    public void setDefaultColor(int color) {
        // This value is only passed to the next dialog that opens and does not change the swatch.
        this.defaultColor = color;
    }

    /**
     * 選択状態色リスナを設定します。
     * @param listener リスナ。
     */
    public void setOnSelectedColorListener(OnSelectedColorListener listener) {
        this.colorListener = listener;
    }

    /**
     * 選択状態色を設定します。
     * @param color 色。
     */
    public void setSelectedColor(int color) {
        this.selectedColor = color;

        float scale = getContext().getResources().getDisplayMetrics().density;
        GradientDrawable backDrawable = new GradientDrawable();
        // The stroke is 2 dp of opaque white, cut down to whole pixels, and a new drawable is
        // built on each call.
        backDrawable.setStroke((int)(scale * 2), 0xffffffff);
        backDrawable.setCornerRadius((int)this.cornerRadius);
        backDrawable.setColor(color);
        this.setBackground(backDrawable);
    }

    /**
     * ダイアログタイトルを設定します。
     * @param title タイトル。
     */
    public void setTitle(String title) {
        this.dialogTitle = title;
    }
}
