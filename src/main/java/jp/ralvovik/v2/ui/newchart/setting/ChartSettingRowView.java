/*
 * Shows one editable setting row for a technical indicator: a label, then a switch, a numeric
 * value box, a color button and a line-type button, each present only when the TechParam asks for
 * it. build creates the controls, and setParam fills them and wires their pickers. The edited
 * state stays in the controls and in the color and lineType fields, and the getParam methods read
 * it back, giving fixed fallbacks for absent controls. The enclosing list sets the preferred
 * column widths before layout, and onLayout places the controls using those widths.
 */
package jp.ralvovik.v2.ui.newchart.setting;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welsavex.lib.picker.PickerDialog;
import com.welsavex.lib.picker.PickerRespondResultListener;

import java.util.Arrays;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.ui.SwitchButton;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.dialogs.ColorPickerDialogFragment;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;

public class ChartSettingRowView extends ViewGroup {
    public TextView labelView = null;
    public SwitchButton switchBtn = null;
    public TextView valueText = null;
    public Button colorBtn = null;
    public Button lineTypeBtn = null;
    /**
     * Column widths set by ChartSettingListView before layout. onLayout places controls at these
     * widths rather than their own measured widths, so the widths stay 0 if the row is laid out
     * outside that list.
     */
    public int labelPreferredWidth;
    public int switchBtnPreferredWidth;
    public int valueTextPreferredWidth;
    public int colorBtnPreferredWidth;
    public int lineTypeBtnPreferredWidth;
    /**
     * Passed to the color picker along with the current color. It is not applied to the button
     * here.
     */
    public int defaultColor;
    /**
     * Stamped with the current time on each accepted color-button tap and checked before acting on
     * the next one, so a quick second tap does not open another picker.
     */
    private final BusyGuard fireControlTimer = new BusyGuard();
    private TechParam param;
    /**
     * Color and line type currently picked in this row. setParam seeds them from the TechParam and
     * only the pickers change them afterwards, so the TechParam itself is left untouched.
     */
    private int color;
    private ChartEnums.LineType lineType;
    private MainActivity mainActivity;

    public ChartSettingRowView(MainActivity activity) {
        super(activity);
        mainActivity = activity;
        init();
    }

    private void init() {
        Resources res = getContext().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int padding = (int) (5 * metrics.density);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Stacks the button drawable resource under a rounded rectangle of the given color, inset 5 px
     * on each side. The OR forces full alpha, so 0x00FF0000 becomes 0xFFFF0000 and a color stored
     * without alpha still shows.
     */
    private LayerDrawable makeShapeButton(int color) {
        Resources res = getResources();
        Drawable lineBtnDrawable = ContextCompat.getDrawable(getContext(), R.drawable.color_select_button);

        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(5f);
        gd.setColor(0xff000000 | color);
        Drawable[] drawables = {lineBtnDrawable, gd};
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        layerDrawable.setLayerInset(1, 5, 5, 5, 5);
        return layerDrawable;
    }

    /**
     * Must be called once before the row is measured or laid out, because onLayout dereferences
     * labelView. Each optional control is created only if the TechParam flags ask for it, and all
     * of them are filled by the setParam call at the end.
     */
    public void build(final TechParam param) {
        this.param = param;
        labelView = new TextView(getContext());
        labelView.setText(param.text);
        labelView.setTextColor(Color.WHITE);
        addView(labelView);
        if (param.hasEnabled) {
            switchBtn = new SwitchButton(mainActivity);
            addView(switchBtn);
        }
        if (param.param != null) {
            valueText = new TextView(mainActivity);
            addView(valueText);
        }
        if (param.hasLineColor) {
            colorBtn = new Button(getContext());
            addView(colorBtn);
        }
        if (param.hasLineType) {
            lineTypeBtn = new Button(getContext());
            addView(lineTypeBtn);
        }
        setParam(param);
    }

    /**
     * Without a color button the row reports opaque black instead of the field, which was never
     * set.
     */
    public int getParamColor() {
        if (colorBtn != null) {
            return color;
        }
        return 0xFF000000;
    }

    public boolean getParamEnabled() {
        if (switchBtn != null) {
            return switchBtn.isChecked();
        }
        return false;
    }

    public ChartEnums.LineType getParamLineType() {
        if (lineTypeBtn != null) {
            return lineType;
        }
        return ChartEnums.LineType.LINE;
    }

    /**
     * Parses the digits shown in the box, which setParam or the picker wrote. Returns null when
     * the row has no value box.
     */
    public Dates.DecimalField getParamValue() {
        if (valueText != null) {
            String str = valueText.getText().toString();
            Dates.DecimalField ft = Dates.DecimalField.parse(str);
            return ft;
        }
        return null;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Resources res = getContext().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        float density = metrics.density;
        // This inner height is used to centre each control vertically. For example, an inner
        // height of 60 with a control 40 tall gives a top offset of 10.
        int height = (b - t) - (getPaddingTop() + getPaddingBottom());
        int margin = (int) (10 * density);
        int x = 0, y = 0, w, h;
        x += getPaddingLeft();
        y += getPaddingTop();

        // Controls go left to right in a fixed order, each taking its column width plus a 10 dp
        // gap. A missing control shifts the rest left and leaves no gap.
        w = labelPreferredWidth;
        h = labelView.getMeasuredHeight();
        labelView.layout(x, y + (height - h) / 2, x + w, y + (height - h) / 2 + h);
        x += (w + margin);
        if (switchBtn != null) {
            w = switchBtnPreferredWidth;
            h = switchBtn.getMeasuredHeight();
            switchBtn.layout(x, y + (height - h) / 2, x + w, y + (height - h) / 2 + h);
            x += (w + margin);
        }
        if (valueText != null) {
            w = valueTextPreferredWidth;
            h = valueText.getMeasuredHeight();
            valueText.layout(x, y + (height - h) / 2, x + w, y + (height - h) / 2 + h);
            x += (w + margin);
        }
        if (colorBtn != null) {
            w = colorBtnPreferredWidth;
            h = colorBtn.getMeasuredHeight();
            colorBtn.layout(x, y + (height - h) / 2, x + w, y + (height - h) / 2 + h);
            x += (w + margin);
        }
        if (lineTypeBtn != null) {
            w = lineTypeBtnPreferredWidth;
            h = lineTypeBtn.getMeasuredHeight();
            lineTypeBtn.layout(x, y + (height - h) / 2, x + w, y + (height - h) / 2 + h);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        Resources res = getContext().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        float density = metrics.density;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // measureChild subtracts this row's padding from the exact height, and children added
            // without layout params wrap their content, so each child is capped at 30 dp. Adding
            // the padding here cancels that subtraction. With density 2 and 10 px padding, the
            // spec is 80 px, children get at most 60 px, and the row is at most 80 px.
            measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec((int) (30 * density) + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
            height = Math.max(height, child.getMeasuredHeight());
        }
        // Row height is the tallest child plus the vertical padding. Width is taken straight from
        // the parent's spec.
        setMeasuredDimension(width, height + getPaddingTop() + getPaddingBottom());
    }

    /**
     * Fills each existing control from the TechParam and attaches its click listener. Calling it
     * again replaces those listeners and resets the current color and line type to the TechParam
     * values.
     */
    public void setParam(final TechParam param) {
        Resources res = getContext().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        float density = metrics.density;
        this.param = param;
        if (switchBtn != null) {
            switchBtn.setChecked(param.enabled);
        }
        if (valueText != null) {
            final ChartSettingRowView self = this;
            final int vt = (int) (60 * density);
            valueText.setMinimumWidth(vt);
            valueText.setMinWidth(vt);
            // Shows the unscaled value as plain digits, and getParamValue parses this text back.
            valueText.setText(Long.toString(param.param.unscaled));
            valueText.setTextColor(0xff000000);
            valueText.setGravity(Gravity.RIGHT);
            int padding = (int) (5 * metrics.density);
            valueText.setPadding(padding, padding, padding, padding);

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setColor(0xFFFFFFFF);
            gradientDrawable.setCornerRadius(5f * density);
            valueText.setBackground(gradientDrawable);
            // The picker starts from the number shown and receives 2 and 999 as bounds. A chosen
            // value only rewrites the text, so callers read the result later through
            // getParamValue.
            valueText.setOnClickListener(view -> PickerDialog.show(self.getContext(),
                    param.text,
                    Long.parseLong(valueText.getText().toString()),
                    2L, 999L,
                    new PickerRespondResultListener() {
                        @Override
                        public void onCancel() {}

                        @Override
                        public void onChange(long value) {
                            valueText.setText(String.format("%d", value));
                        }
                    }));
        }
        if (colorBtn != null) {
            colorBtn.setBackground(makeShapeButton(param.lineColor));
            final int minWidth = (int) (80 * density);
            colorBtn.setMinimumWidth(minWidth);
            colorBtn.setMinWidth(minWidth);
            color = param.lineColor;
            final ChartSettingRowView self = this;
            colorBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignore taps that come too soon after the previous one
                    if (fireControlTimer.isBusy()) return;
                    // The time is stamped before the picker opens, so the next tap's isBusy check
                    // is measured from this tap.
                    fireControlTimer.lastActionMillis = System.currentTimeMillis();
                    ColorPickerDialogFragment colorPicker = ColorPickerDialogFragment.show(labelView.getText().toString(), color, defaultColor, mainActivity.getFragmentManager());
                    // The lambda's color parameter hides the field, which is why it writes
                    // self.color. The button is redrawn so it shows the new choice at once.
                    colorPicker.setOnColorChangedListener(color -> {
                        self.color = color;
                        colorBtn.setBackground(makeShapeButton(color));
                    });
                }
            });
        }
        if (lineTypeBtn != null) {
            mainActivity.getThemeManager().formatBottomBarBtn(lineTypeBtn, 3, 1, Color.GRAY);
            final int minWidth = (int) (80 * density);
            lineTypeBtn.setMinimumWidth(minWidth);
            lineTypeBtn.setMinWidth(minWidth);
            lineType = param.lineType;
            lineTypeBtn.setText(lineType.text);
            final ChartSettingRowView self = this;
            lineTypeBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ChartEnums.LineType[] types = ChartEnums.LineType.values();
                    List<ChartEnums.LineType> x = Arrays.asList(types);
                    // Menu items come from values() in declaration order, so the clicked position
                    // indexes straight back into types.
                    String[] menuItems = CollectionUtils.mapToStrings(x, lineType -> lineType.text);
                    mainActivity.getHelper().displayPopover(null, menuItems, 1, view)
                            .setOnGridItemClickListener((parentView, menuView, position, id, checked) -> {
                                self.lineType = types[position];
                                lineTypeBtn.setText(self.lineType.text);
                            });
                }
            });
        }

    }
}
