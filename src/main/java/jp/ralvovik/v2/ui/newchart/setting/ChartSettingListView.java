/*
 * Lays out rows one under another as a single vertical list. Measuring gives every child the full
 * width and lets each choose its own height. Layout first finds, across all ChartSettingRowView
 * children, the widest label, switch, value box, color button and line-type button. It hands those
 * widths to every row so their controls line up in columns, and then stacks all children from top
 * to bottom.
 */
package jp.ralvovik.v2.ui.newchart.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ChartSettingListView extends ViewGroup {

    public ChartSettingListView(Context context) {
        super(context);
        init(context);
    }

    public ChartSettingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChartSettingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Child width leaves out both horizontal paddings. This matches the measure pass, where
        // measureChild subtracts this view's padding from the exact width spec.
        int width = r - l - (getPaddingLeft() + getPaddingRight());
        int padding = getPaddingLeft();
        int y = getPaddingTop();

        // Align the columns of all rows to the widest element of each kind
        int maxLabelWidth = 0;
        int maxSwitchBtnWidth = 0;
        int maxValueTextWidth = 0;
        int maxColorBtnWidth = 0;
        int maxLineTypeBtnWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof ChartSettingRowView))
                continue;
            ChartSettingRowView ower = (ChartSettingRowView) child;
            if (ower.labelView != null) {
                int measuredWidth = ower.labelView.getMeasuredWidth();
                maxLabelWidth = Math.max(maxLabelWidth, measuredWidth);
            }
            if (ower.switchBtn != null) {
                int measuredWidth = ower.switchBtn.getMeasuredWidth();
                maxSwitchBtnWidth = Math.max(maxSwitchBtnWidth, measuredWidth);
            }
            if (ower.valueText != null) {
                int measuredWidth = ower.valueText.getMeasuredWidth();
                maxValueTextWidth = Math.max(maxValueTextWidth, measuredWidth);
            }
            if (ower.colorBtn != null) {
                int measuredWidth = ower.colorBtn.getMeasuredWidth();
                maxColorBtnWidth = Math.max(maxColorBtnWidth, measuredWidth);
            }
            if (ower.lineTypeBtn != null) {
                int measuredWidth = ower.lineTypeBtn.getMeasuredWidth();
                maxLineTypeBtnWidth = Math.max(maxLineTypeBtnWidth, measuredWidth);
            }
        }

        // Must run before the layout loop below, because each row reads these preferred widths in
        // its own onLayout, which child.layout triggers. Example: label widths of 120 and 90 px
        // give every row a 120 px label column.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof ChartSettingRowView)) continue;
            ChartSettingRowView owner = (ChartSettingRowView) child;
            owner.labelPreferredWidth = maxLabelWidth;
            owner.switchBtnPreferredWidth = maxSwitchBtnWidth;
            owner.valueTextPreferredWidth = maxValueTextWidth;
            owner.colorBtnPreferredWidth = maxColorBtnWidth;
            owner.lineTypeBtnPreferredWidth = maxLineTypeBtnWidth;
        }

        // Stacks every child, whether a row or not, at the full inner width, each at its measured
        // height.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int cHeight = child.getMeasuredHeight();
            child.layout(padding, y, padding + width, y + cHeight);
            y += cHeight;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int yHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Height is unspecified so each child chooses its own.
            measureChild(child, MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            yHeight += child.getMeasuredHeight();
        }
        // The measured height is the plain sum of the child heights.
        setMeasuredDimension(size, yHeight);
    }

}
