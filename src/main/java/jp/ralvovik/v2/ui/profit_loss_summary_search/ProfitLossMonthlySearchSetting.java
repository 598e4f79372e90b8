/*
 * Edits the monthly search range. Two MonthView pickers write each chosen month straight into
 * ProfitLossSearchSettings. Search and Cancel return to the root screen, passing true or false to
 * backToRootScreen, and ProfitLossMonthly's onBackFromNextScreen uses that Boolean to decide
 * whether to search again.
 */
package jp.ralvovik.v2.ui.profit_loss_summary_search;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.ui.MonthView;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

public class ProfitLossMonthlySearchSetting extends BaseContentGroupLayout {
    private MonthView mStartDate, mEndDate;
    private ProfitLossSearchSettings settings;
    private Button mBtnCancel;
    private Button mBtnSearch;
    private View mView;
    private boolean isDialog = false;

    public ProfitLossMonthlySearchSetting(MainActivity activity) {
        super(activity);

        setEnabledFXService(false);
        setShowSecondBar(false);
        setRequireLogin(true);
        // Uses root screen id 35, the same id as ProfitLossMonthly.
        setRootScreenId(35);
        setTitle("検索条件入力");
        settings = ProfitLossSearchSettings.build(getMainActivity());
        setupView();
    }

    /**
     * Uses mView, which onCreateContentLayout must have set before the constructor reaches this
     * call.
     */
    private void setupView() {
        TableLayout table = findViewById(R.id.table1);
        getThemeManager().setBgTable(table);
        mStartDate = mView.findViewById(R.id.startdate);
        mStartDate.setMonth(settings.getMonthlyFrom());
        // Each pick is written into settings immediately, not when Search is pressed.
        mStartDate.monthListener = month -> settings.setMonthlyFrom(month);
        mStartDate.title = "From";

        mEndDate = mView.findViewById(R.id.enddate);
        mEndDate.setMonth(settings.getMonthlyTo());
        mEndDate.monthListener = month -> settings.setMonthlyTo(month);
        mEndDate.title = "To";

        mBtnSearch = mView.findViewById(R.id.btn_search);
        getThemeManager().formatOrderExecutionButton(mBtnSearch);
        mBtnSearch.setOnClickListener(view -> backToRootScreen(true));

        mBtnCancel = mView.findViewById(R.id.btn_cancel);
        getThemeManager().formatOrderExecutionButton(mBtnCancel);
        mBtnCancel.setOnClickListener(view -> backToRootScreen(false));
    }

    @Override
    public void onClickTopLeftBtn() {
        super.onClickTopLeftBtn();

        // When this is the root screen there is nothing to return to, so only the changing-screen
        // flag is reset. Otherwise the top-left button acts like Search and returns true.
        if (isRoot()) {
            setChangingScreen(false);
        } else {
            backToRootScreen(true);
        }
    }

    @Override
    public View onCreateContentLayout(Bundle data) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.profitloss_monthly_search_condition_input_layout, null);
        return mView;
    }
}
