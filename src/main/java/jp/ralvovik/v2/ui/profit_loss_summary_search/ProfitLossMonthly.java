/*
 * Shows monthly profit-and-loss rows for the month range held in ProfitLossSearchSettings. On each
 * resume it posts that range to the monthly summary service, unless the last return from the
 * settings screen was a cancel. On reply it rebuilds the shared row list from the searchDtos array
 * on the view's queue and refreshes the adapter. The top-bar settings button opens
 * ProfitLossMonthlySearchSetting, whose Boolean result sets isCancel and so decides whether the
 * next resume searches. A single progress dialog field is dismissed on reply, error, pause and
 * destroy.
 */
package jp.ralvovik.v2.ui.profit_loss_summary_search;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.common.layout.CustomListView;
import jp.ralvovik.v2.ui.profit_loss_summary_search.adapter.ProfitLossAdapter;
import jp.ralvovik.v2.ui.profit_loss_summary_search.data.ProfitLossMonthlyData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfitLossMonthly extends BaseContentGroupLayout {
    private static final String TAG = ProfitLossMonthly.class.getSimpleName();
    private TextView mTxtPeriod;
    private ProfitLossSearchSettings settings;
    private ArrayList<ProfitLossMonthlyData> mProfitLossMonthlyDataList = new ArrayList<>();
    private ProfitLossAdapter mProfitLossAdapter;
    private CustomListView mListView;
    private AlertDialog progressDialog;
    /**
     * Starts false so the first resume always fetches; only onBackFromNextScreen changes it.
     */
    private boolean isCancel = false;

    public ProfitLossMonthly(MainActivity activity) {
        super(activity);
        // Settings are loaded before setupView and are read by every request and by the period
        // label.
        settings = ProfitLossSearchSettings.build(getMainActivity());
        setRequireLogin(true);
        setShowSecondBar(false);
        setShowTopBar(true);
        setRootScreenId(35);
        setTitle(R.string.MENUITEM_PROFITLOSS_MONTHLY);
        setupTopBar();
        // setupView looks up layout_list_header and list_rate, which belong to the rate_base
        // layout returned by onCreateContentLayout.
        setupView();

        setEnabledFXService(false);
    }

    private void addHeader(View view) {
        LinearLayout header = findViewById(R.id.layout_list_header);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        header.addView(view, params);
    }

    private void getProfitLossMonthlySummary() {
        AppContext raptor = mMainActivity.raptor;
        // A logged-out user gets no request and no progress dialog.
        if (raptor.userInfo.isLoggedOut()) return;

        // Any earlier dialog is dismissed first so that only one progress dialog is tracked when a
        // new fetch starts before an old reply arrives.
        hideProgress();
        progressDialog = mMainActivity. showProgress();

        WebClient.WebRequest req = mMainActivity.raptor.createRequest("/condor-server-ws/services/profitLossSummarySearchService/getProfitLossMonthlySummary");
        JsonBuilders.JsonObjectBuilder body = new JsonBuilders.JsonObjectBuilder();
        body.putString("monthFrom", settings.getMonthlyFrom().toSlashString());
        body.putString("monthTo", settings.getMonthlyTo().toSlashString());
        body.putString("sumRange", "3");
        req.body.putObject("profitLossSummarySearchConditionDto", body);
        // View work is posted to this view's queue. A JSON parse failure is only logged, leaving
        // the previous rows visible, and the progress dialog is hidden either way.
        raptor.request(req).thenApply(res ->{
            post(() -> {
                try {
                    setViewData(((WebClient.HttpResponse) res).parseJson().getJSONArray("searchDtos"));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                hideProgress();
            });
            return null;
        }).consumer = error -> post(() -> {
            hideProgress();
            mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error), AppContext.describeError(error), getString(R.string.label_ok), null);
        });
    }

    private void hideProgress() {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null;
    }

    private void setViewData(JSONArray orderList) {
        mTxtPeriod.setText(String.format("期間：%s 〜 %s", settings.getMonthlyFrom().toDotString(), settings.getMonthlyTo().toDotString()));
        // The list is cleared and refilled in place because it is the same instance handed to the
        // adapter in setupView. An empty array leaves the list empty.
        mProfitLossMonthlyDataList.clear();
        for (int i = 0; i < orderList.length(); i++) {
            JSONObject object = orderList.optJSONObject(i);
            ProfitLossMonthlyData data = new ProfitLossMonthlyData();
            // A missing month defaults to "-" and every missing amount to "0", so a sparse row
            // still renders. Only pipProfitLoss is parsed into a DecimalField here.
            data.setMonth(object.optString("month", "-"));
            data.setTransactionProfitLoss(object.optString("transactionProfitLoss", "0"));
            data.setSwapProfitLoss(object.optString("swapProfitLoss", "0"));
            data.setTotalSettledProfitLoss(object.optString("totalSettledProfitLoss", "0"));
            data.setPipProfitLoss(Dates.DecimalField.parse(object.optString("pipProfitLoss", "0")));
            data.setDepositAmount(object.optString("depositAmount", "0"));
            data.setWithdrawalAmount(object.optString("withdrawalAmount", "0"));
            data.setNetAmount(object.optString("netAmount", "0"));

            mProfitLossMonthlyDataList.add(data);
        }
        // The adapter refresh is posted, so it runs after the task that filled the list.
        post(() -> mProfitLossAdapter.notifyDataSetChanged());
    }

    private void setupTopBar() {
        setSettingForTopBar(view -> openNextScreen(new ProfitLossMonthlySearchSetting(getMainActivity()), null));
    }

    private void setupView() {
        View header = LayoutInflater.from(getContext()).inflate(R.layout.profitloss_monthly_header, null);

        // One theme colour is applied to all eight column captions.
        int lineColor = getThemeManager().getColorFromKey("RECT_BACKGROUND_COLOR");
        ((TextView) header.findViewById(R.id.monthly)).setTextColor(lineColor);
        ((TextView) header.findViewById(R.id.profitloss)).setTextColor(lineColor);
        ((TextView) header.findViewById(R.id.swap)).setTextColor(lineColor);
        ((TextView) header.findViewById(R.id.settlement_profit_loss)).setTextColor(lineColor);
        ((TextView) header.findViewById(R.id.pip_profit_loss)).setTextColor(lineColor);
        ((TextView) header.findViewById(R.id.payment)).setTextColor(lineColor);
        ((TextView) header.findViewById(R.id.withdrawal)).setTextColor(lineColor);
        ((TextView) header.findViewById(R.id.deposits_and_withdrawals_difference)).setTextColor(lineColor);

        mTxtPeriod = header.findViewById(R.id.txt_period);
        LinearLayout categoryLayout = header.findViewById(R.id.profitloss_monthly_header);
        ThemeManager themeManager = getMainActivity().getThemeManager();
        // The caption row's height is taken from the table_header_20 bitmap so that it matches
        // that header image.
        categoryLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, themeManager.getBitmapFromKey("table_header_20").getHeight()));
        addHeader(header);
        mListView = findViewById(R.id.list_rate);
        mProfitLossAdapter = new ProfitLossAdapter(getContext());
        // The list is bound before any fetch, so setViewData only has to mutate it and notify the
        // adapter.
        mProfitLossAdapter.setItems(mProfitLossMonthlyDataList);
        mListView.setAdapter(mProfitLossAdapter);
    }

    @Override
    public void onBackFromNextScreen(Object result) {
        super.onBackFromNextScreen(result);
        // Only a Boolean.TRUE result from the settings screen triggers a new search
        isCancel = !(result instanceof Boolean) || !(Boolean) result;
    }

    @Override
    public View onCreateContentLayout(Bundle data) {
        // Returns the rate_base layout, which holds the list and the header container that
        // setupView looks up.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.rate_base, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here and on pause keeps a pending request's dialog from outliving the screen.
        // A reply that arrives later calls hideProgress, finds the field null and does nothing.
        hideProgress();
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();

        hideProgress();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
        // Returning with Boolean.TRUE clears isCancel, so this fetches. Returning with false, null
        // or a non-Boolean sets it, and the old rows stay.
        if (!isCancel) getProfitLossMonthlySummary();
    }
}
