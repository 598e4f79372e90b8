/*
 * Inflates a footer row layout into this LinearLayout as soon as either constructor runs, and
 * gives callers the text view inside that row. Calling setupView again adds a second copy of the
 * row.
 */
package jp.ralvovik.v2.ui.order_list.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;

public class ListHistoryFooterItemLayout extends LinearLayout {

    private Context mContext = null;

    public ListHistoryFooterItemLayout(Context context) {
        super(context);
        mContext = context;
        setupView();
    }

    public ListHistoryFooterItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setupView();
    }

    /**
     * Runs a fresh lookup on each call instead of caching the view, and gives null if the inflated
     * row has no view with that id.
     */
    public TextView getTexView() {
        return findViewById(R.id.tv);
    }

    public void setupView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        inflater.inflate(R.layout.list_history_footer_item, this, true);
    }
}
