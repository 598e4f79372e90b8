/*
 * Bottom bar for the liquidation log screen. The constructor inflates the bar's layout into this
 * view, then looks up the date button and has the theme manager style it. The getters expose the
 * buttons, and setOtherBtnTitle relabels the date button with a small red arrow under its text.
 */
package jp.ralvovik.v2.ui.securities_liquidation_log.layout;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;

public class SecuritiesLiquidationLogBottomBarLayout extends LinearLayout {

    private Button mBtnCurrencyCode;
    private Button mBtnAll;
    private Button mBtndate;

    private MainActivity mContext;


    public SecuritiesLiquidationLogBottomBarLayout(MainActivity context) {
        super(context);
        // mContext must be set before setupView runs, because setupView uses it to reach the theme
        // manager.
        mContext = context;
        setupView();

    }

    public Button getCurrencyCodeBtn() {
        return mBtnCurrencyCode;
    }

    public Button getTradeTypeBtn() {
        return mBtnAll;
    }

    public Button getDatetimeBtn() {
        return mBtndate;
    }

    /**
     * This returns the same button as getDatetimeBtn.
     */
    public Button getSortConditionBtn() {
        return mBtndate;
    }


    public void setOtherBtnTitle(String text) {
        // For text "Date" the label is "Date\n▼", 6 characters long; the spans run from 5 to 6 and
        // cover only the arrow, skipping the newline at index 4.
        String orderTerm = text + "\n▼";
        SpannableString spannableString = new SpannableString(orderTerm);
        spannableString.setSpan(new ForegroundColorSpan(Color.RED), text.length()+1, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.5f), text.length()+1, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        mBtndate.setText(spannableString);
    }

    public void setTextBtnAll(String string) {

    }

    public void setTextBtnAllCp(String string) {

    }

    /**
     * Inflation attaches the layout's children to this view, so findViewById can find the date
     * button right after it.
     */
    public void setupView() {
        final LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.securities_liquidation_log_top_bar_layout, SecuritiesLiquidationLogBottomBarLayout.this, true);
        mBtndate = (Button) findViewById(R.id.btn_date);
        mContext.getThemeManager().formatBottomBarBtn(mBtndate, 3, 1);
    }
}
