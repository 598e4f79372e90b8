package jp.ralvovik.v2.ui.common;

import android.view.View;

/**
 * 角丸テーブル用クラス
 * 
 */

public class RoundedTableItem {
    
    private View mView;
    /**
     * Rows are clickable by default.
     */
    private boolean mClickable = true;

    public RoundedTableItem(View view) {
        mView = view;
    }
    
    /**
     * @return view
     */
    public View getView() {
        return mView;
    }
    
    /**
     * @return the clickable
     */
    public boolean isClickable() {
        return mClickable;
    }

    /**
     * @param clickable the clickable to set
     */
    public void setClickable(boolean clickable) {
        this.mClickable = clickable;
    }
}
