/*
 * Bottom bar holding an edit button and a cancel button, inflated into this LinearLayout and
 * styled through the theme manager. The context passed in must be a MainActivity, because
 * setupView casts it to reach the theme manager. Callers get the buttons through the getters to
 * attach their own click handling.
 */
package jp.ralvovik.v2.ui.specified_rate_setting.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;

public class SpecifiedRateSettingTopBarLayout extends LinearLayout {

    private Context mContext;
    private Button mBtnEdit;
    private Button mBtnCancel;

    public SpecifiedRateSettingTopBarLayout(Context context) {
        super(context);
        mContext = context;
        setupView();
    }

    public Button getCancelBtn() {
        return mBtnCancel;
    }

    public Button getEditBtn() {
        return mBtnEdit;
    }

    public void setupView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.specified_rate_setting_bottom_bar, this, true);

        mBtnEdit = findViewById(R.id.btn_modify);
        ((MainActivity)mContext).getThemeManager().formatBottomBarBtn(mBtnEdit, 3, 1);

        mBtnCancel = findViewById(R.id.btn_cancel);
        ((MainActivity)mContext).getThemeManager().formatBottomBarBtn(mBtnCancel, 3, 1);
    }
}
