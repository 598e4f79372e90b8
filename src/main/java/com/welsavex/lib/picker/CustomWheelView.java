/*
 * A wheel that, while touched, stops its nearest enclosing ScrollView from taking over the
 * gesture, so a vertical drag spins the wheel instead of scrolling the page. Each layout pass
 * walks up the parent chain and remembers the first ScrollView it finds, or null. Each touch event
 * then asks that ScrollView not to intercept before the normal wheel handling runs.
 */
package com.welsavex.lib.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ScrollView;

import kankan.wheel.widget.WheelView;

public class CustomWheelView extends WheelView {

    public CustomWheelView(Context context) {super(context);}

    public CustomWheelView(Context context, AttributeSet attrs) {super(context, attrs);}

    public CustomWheelView(Context context, AttributeSet attrs, int defStyle) {super(context, attrs, defStyle);}

    private ScrollView scrollViewParent;


    @Override
    public void onLayout(boolean changed, int l, int t, int w, int h) {
        super.onLayout(changed, l, t, w, h);

        // Look for a parent scrollview
        ViewParent parent = getParent();
        // Reset first, so a wheel that is moved out of a ScrollView stops blocking its old parent.
        scrollViewParent = null;
        while (parent != null) {
            if (parent instanceof ScrollView) {
                scrollViewParent = (ScrollView) parent;
                break;
            }
            parent = parent.getParent();
        }
        new StringBuilder().append("Found scrollview parent mScrollViewParent=").append(scrollViewParent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollViewParent != null) {
            scrollViewParent.requestDisallowInterceptTouchEvent(true);
        }

        return super.onTouchEvent(event);
    }
}
