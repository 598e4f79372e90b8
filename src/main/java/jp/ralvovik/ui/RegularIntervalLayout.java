/*
 * Lays the children of a horizontal row out in equal-width slots, centering each one horizontally
 * in its slot and vertically in the padded height, whatever its size.
 */
package jp.ralvovik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class RegularIntervalLayout extends LinearLayout {
    public RegularIntervalLayout(Context context) {
        this(context, null);
    }

    public RegularIntervalLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public RegularIntervalLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Vertical orientation or no children leaves children unpositioned. Example: inner width
        // 300 with 3 children gives 100 px slots centered 50, 150 and 250 past the left padding;
        // integer division drops any remainder, and a child wider than its slot spills into its
        // neighbours.
        if (getOrientation() == LinearLayout.HORIZONTAL && getChildCount() > 0) {
            int width = getWidth() - (getPaddingLeft() + getPaddingRight());
            int height = getHeight() - (getPaddingTop() + getPaddingBottom());
            int paddingTop = getPaddingTop() + (height / 2);
            int childCount = width / getChildCount();
            int pl = getPaddingLeft();
            // Center each child within an equal-width slot
            for(int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int measuredWidth = child.getMeasuredWidth();
                int measuredHeight = child.getMeasuredHeight();
                int i2 = pl + childCount / 2;
                // Halving truncates, so a child 51 px wide is laid out 50 px wide.
                child.layout(i2 - (measuredWidth / 2), paddingTop - (measuredHeight / 2), i2 + (measuredWidth / 2), paddingTop + (measuredHeight / 2));
                pl += childCount;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // After the normal pass each child is measured again with zero-size specs, so the sizes
        // onLayout centers come from this second call.
        for(int i = 0; i < getChildCount(); i++) {
            measureChild(getChildAt(i), MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec.makeMeasureSpec(0, 0));
        }
    }
}
