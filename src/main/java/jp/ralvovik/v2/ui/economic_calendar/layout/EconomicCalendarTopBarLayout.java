/*
 * Builds the bar at the top of the economic calendar screen. It inflates the bar's layout and
 * exposes the date and refresh buttons through getters so the owning screen can attach handlers.
 * The date button is styled through the activity's theme manager.
 */
package jp.ralvovik.v2.ui.economic_calendar.layout;

import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;

public class EconomicCalendarTopBarLayout extends LinearLayout {
    private MainActivity mContext;
    private ImageButton mBtnRefresh;
    private Button mBtndate;

    /**
     * Takes a MainActivity rather than a plain Context because setupView needs its theme manager.
     */
    public EconomicCalendarTopBarLayout(MainActivity context) {
        super(context);

        mContext = context;
        setupView();
    }

    public Button getDateBtn() {
        return mBtndate;
    }


    public ImageButton getRefreshBtn() {
        return mBtnRefresh;
    }


    /**
     * 経済指標一覧画面上部の期間とリロードボタンの配置
     */
    public void setupView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        inflater.inflate(R.layout.economic_calendar_top_bar_layout, this, true);
        mBtnRefresh = (ImageButton) findViewById(R.id.btn_refresh);
        mBtndate = (Button) findViewById(R.id.btn_date);
        mContext.getThemeManager().formatBottomBarBtn(mBtndate, 3, 1);
    }
}
