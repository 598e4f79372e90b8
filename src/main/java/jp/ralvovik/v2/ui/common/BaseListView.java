/*
 * A ListView subclass that stores its Context in mContext, but only when built with attributes;
 * the one-argument constructor leaves it null.
 */
package jp.ralvovik.v2.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class BaseListView extends ListView {

    protected Context mContext = null;

    public BaseListView(Context context) {
        super(context);
    }

    public BaseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
}
