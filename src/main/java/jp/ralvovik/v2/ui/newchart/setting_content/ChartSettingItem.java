/*
 * Holds one row of a chart settings list: a checked flag, a title, a show-button flag, a tag and
 * the RoundedTableItem that displays the row. setTableItem attaches the view and then calls
 * setCheck, so the check image matches any flag set earlier. After that, setCheck keeps the flag
 * and the image in step, while setChecked changes only the flag.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.view.View;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.ui.common.RoundedTableItem;

public class ChartSettingItem {

    private boolean mChecked;

    private String mTitle;

    private boolean mShowButton;

    private String mTag;

    private RoundedTableItem mTableItem;

    public ChartSettingItem(boolean checked, String title, boolean showButton, String tag) {
        mChecked = checked;
        mTitle = title;
        mShowButton = showButton;
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public boolean isShowButton() {
        return mShowButton;
    }

    /**
     * Shows img_check when checked and hides it as INVISIBLE, which keeps its space, when not. It
     * reads mTableItem's view, so setTableItem must have been called first.
     */
    public void setCheck(boolean checked) {
        mChecked = checked;
        mTableItem.getView().findViewById(R.id.img_check).setVisibility(checked == true ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The check image is left unchanged until setCheck or setTableItem runs again.
     */
    public void setChecked(boolean checked) {
        mChecked = checked;
    }

    public void setShowButton(boolean showButton) {
        mShowButton = showButton;
    }

    /**
     * Calling setCheck here makes a newly attached view show the flag given to the constructor or
     * to setChecked.
     */
    public void setTableItem(RoundedTableItem item) {
        mTableItem = item;
        setCheck(mChecked);
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public void setTitle(String title) {
        mTitle = title;
    }
}
