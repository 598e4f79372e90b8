/*
 * A GridView that, when its layout height is WRAP_CONTENT, measures against a huge AT_MOST height,
 * so the grid grows to the full height of all its rows.
 */
package jp.ralvovik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public final class CountryGridView extends GridView {

    public CountryGridView(Context context) {
        super(context);
    }

    public CountryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CountryGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int _heightMeasureSpec;
        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Integer.MAX_VALUE >> 2 is used because a MeasureSpec keeps its mode in the top two
            // bits, so the size must fit in the remaining 30.
            _heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        } else {
            _heightMeasureSpec = heightMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, _heightMeasureSpec);
    }

}
