/*
 * Shows a setting row with a label and a segmented group of buttons, for a TechParam whose value
 * is a segment index. build creates one button per segment text, wires the change listener, and
 * then calls setParam to check the button for the current value. Each change is written at once
 * into the TechParam, which getParam returns. The row has a fixed height and places the group a
 * fixed gap to the right of the label.
 */
package jp.ralvovik.v2.ui.newchart.setting;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.SegmentedButton;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;

public class ChartSettingSegmentRowView extends ViewGroup {
    public TextView labelView = null;
    private CustomSegmentedGroup segmentedGroup;
    private TechParam param;
    private MainActivity mainActivity;

    public ChartSettingSegmentRowView(MainActivity activity) {
        super(activity);
        this.mainActivity = activity;
        init();
    }

    private void init() {
        Resources res = getContext().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int padding = (int) (5 * metrics.density);
        setPadding(padding, padding, padding, padding);
    }

    public void build(final TechParam param) {
        this.param = param;
        Resources res = getContext().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        float density = metrics.density;
        labelView = new TextView(getContext());
        labelView.setText(param.text);
        labelView.setTextColor(Color.WHITE);
        addView(labelView);
        segmentedGroup = new CustomSegmentedGroup(getContext());
        segmentedGroup.setOrientation(LinearLayout.HORIZONTAL);
        segmentedGroup.doTheming();
        // One button per segment text, added in order, so a button's child position equals its
        // segment index.
        for (int i = 0; i < param.segmentTexts.length; i++) {
            SegmentedButton button = new SegmentedButton(getContext());
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            button.setText(param.segmentTexts[i]);
            segmentedGroup.addView(button);
        }

        // Stores the selected index with scale 0 directly into the TechParam passed to build.
        // getParam therefore reads the live selection, and the caller's object changes on every
        // tap.
        segmentedGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int index = segmentedGroup.getSelectedIndex();
            param.param = new Dates.DecimalField(index, 0);
        });
        addView(segmentedGroup);
        setParam(param);
    }

    public Dates.DecimalField getParam() {
        return param.param;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Resources res = getContext().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        float density = metrics.density;
        int height = (b - t) - (getPaddingTop() + getPaddingBottom());
        int x = 0, y = 0, w, h;
        x += getPaddingLeft();
        y += getPaddingTop();
        w = labelView.getMeasuredWidth();
        h = labelView.getMeasuredHeight();
        labelView.layout(x, y + (height - h) / 2, x + w, y + (height - h) / 2 + h);
        // The group starts 30 dp to the right of the label. Both keep their measured widths and
        // are centred vertically within the inner height.
        x += w + (int) (30 * density);

        if (segmentedGroup != null) {
            w = segmentedGroup.getMeasuredWidth();
            h = segmentedGroup.getMeasuredHeight();
            segmentedGroup.layout(x, y + (height - h) / 2, x + w, y + (height - h) / 2 + h);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Resources res = getContext().getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        float density = metrics.density;

        int w = MeasureSpec.getSize(widthMeasureSpec);
        // Fixed row height of 49 dp. measureChild subtracts this row's 10 dp of vertical padding,
        // so wrap-content children get at most 39 dp, and the row itself is 49 dp plus that
        // padding.
        int h = (int) (49 * density);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(w, h + getPaddingTop() + getPaddingBottom());
    }

    public void setParam(final TechParam param) {
        this.param = param;
        // Reads back the index the change listener stored. Only the matching button is checked,
        // and a value with no matching button checks none.
        int index = (int) param.param.toUnscaledAtScale();
        for (int i = 0; i < param.segmentTexts.length; i++) {
            RadioButton button = (RadioButton) segmentedGroup.getChildAt(i);
            if (button != null) {
                if (i == index) {
                    button.setChecked(true);
                }
            }
        }
    }
}
