/*
 * Shows one totals summary for the date range and filters held in ProfitLossSearchSettings. Each
 * resume subscribes to AppContext events, and every "connected" event requests the period summary
 * from the service. The reply's searchDto object fills nine value fields, each coloured by sign,
 * next to labels for the chosen filters. Subscriptions are kept in a DisposableBag that is emptied
 * on pause and destroy, so handlers do not pile up across resumes. The top-bar button opens
 * ProfitLossPeriodSearchSetting.
 */
package jp.ralvovik.v2.ui.profit_loss_summary_search;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.util.Message;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfitLossPeriod extends BaseContentGroupLayout {
    private static final String TAG = ProfitLossPeriod.class.getSimpleName();
    private TextView mPeriod, mCurrencyPair, mCashFlowDivision, mCashFlowType;
    private TextView mEntryExecQty, mExitExecQty, mTransactionProfitLoss,
            mSwapProfitLoss, mTotalSettledProfitLoss, mPipProfitLoss, mDepositAmount,
            mWithdrawalAmount, mNetAmount;
    private ProfitLossSearchSettings settings;
    private AlertDialog progressDialog;
    /**
     * Holds the event subscriptions made in onResumeScreen until pause or destroy disposes them.
     */
    private final Message.DisposableBag handlerList = new Message.DisposableBag();

    public ProfitLossPeriod(MainActivity activity) {
        super(activity);
        // Settings are read again at every request and render rather than copied into fields.
        settings = ProfitLossSearchSettings.build(activity);

        setRequireLogin(true);
        setEnabledFXService(false);
        setShowSecondBar(false);
        setShowTopBar(true);
        setRootScreenId(36);
        setTitle(R.string.MENUITEM_PROFITLOSS_PERIOD);

        setupTopBar();
    }

    private void getProfitLossPeriodSummary() {
        AppContext raptor = mMainActivity.raptor;
        // A logged-out user gets no request and no progress dialog.
        if (raptor.userInfo.isLoggedOut()) return;

        // Any earlier dialog is dismissed first so that only one progress dialog is tracked per
        // fetch.
        hideProgress();
        progressDialog = mMainActivity. showProgress();

        WebClient.WebRequest req = mMainActivity.raptor.createRequest("/condor-server-ws/services/profitLossSummarySearchService/getProfitLossPeriodSummary");
        JsonBuilders.JsonObjectBuilder body = new JsonBuilders.JsonObjectBuilder();
        new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        // Dates are sent in dot form, while setViewData shows them in slash form.
        body.putString("dateTimeFrom", settings.getFromDate().toDotString());
        body.putString("dateTimeTo", settings.getToDate().toDotString());
        body.putString("sumRange", "3");
        // A filter key is added only when it narrows the search: a null currency pair, or ALL for
        // division or type, leaves the key out entirely.
        if (settings.getCurrencyPair() != null) body.putString("symbolCode", settings.getCurrencyPair().symbolCodeText);
        if (settings.getCashFlowDivision() != Dates.HistoryCategory.ALL) body.putInt("cashFlowDivision", settings.getCashFlowDivision().code);
        if (settings.getCashFlowType() != Dates.HistoryType.ALL) body.putInt("cashFlowType", settings.getCashFlowType().code);
        req.body.putObject("profitLossSummarySearchConditionDto", body);
        // View work is posted to this view's queue. A JSON parse failure is only logged, and the
        // progress dialog is hidden either way.
        raptor.request(req).thenApply(res -> {
            post(() -> {
                try {
                    setViewData(((WebClient.HttpResponse) res).parseJson().getJSONObject("searchDto"));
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

    private void setViewData(JSONObject data) {
        mPeriod.setText(String.format("%s 〜 %s", settings.getFromDate().toSlashString(), settings.getToDate().toSlashString()));
        // A null pair shows the all-currency-pairs string instead of a symbol.
        mCurrencyPair.setText(settings.getCurrencyPair() != null ? settings.getCurrencyPair().symbolText : getString(R.string.CONDITION_ALL_CURRENCYPAIR));
        mCashFlowDivision.setText(settings.getCashFlowDivision().label);
        mCashFlowType.setText(settings.getCashFlowType().label);

        // Each JSON key is mapped to its view so that one loop formats all nine values. HashMap
        // order does not matter because each view is set on its own.
        Map<String, TextView> items = new HashMap<>();
        items.put("entryExecQty", mEntryExecQty);
        items.put("exitExecQty", mExitExecQty);
        items.put("transactionProfitLoss", mTransactionProfitLoss);
        items.put("swapProfitLoss",mSwapProfitLoss);
        items.put("totalSettledProfitLoss", mTotalSettledProfitLoss);
        items.put("pipProfitLoss", mPipProfitLoss);
        items.put("depositAmount", mDepositAmount);
        items.put("withdrawalAmount", mWithdrawalAmount);
        items.put("netAmount", mNetAmount);
        for (Map.Entry<String, TextView> entry : items.entrySet()) {
            TextView view = entry.getValue();
            // A view missing from the layout is skipped rather than stopping the render.
            if (view == null) continue;
            // A missing key counts as "0", which is then grouped and coloured as a plus.
            Dates.DecimalField value = Dates.DecimalField.parse(data.optString(entry.getKey(), "0"));
            view.setText(value.toGroupedString());
            // Zero takes the plus colour because the test is unscaled >= 0; an unscaled value of
            // -150, for example, gets value_minus.
            view.setTextColor(ContextCompat.getColor(getContext(), (value.unscaled >= 0 ? R.color.value_plus : R.color.value_minus)));
        }
        invalidate();
    }

    private void setupTopBar() {
        setSettingForTopBar(view -> openNextScreen(new ProfitLossPeriodSearchSetting(getMainActivity()), null));
    }

    @Override
    public View onCreateContentLayout(Bundle data) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.profitloss_period_layout, null);
        // The fields are bound here, so setViewData relies on this layout having been created
        // first.
        mEntryExecQty = view.findViewById(R.id.txt_entryExecQty);
        mExitExecQty = view.findViewById(R.id.txt_exitExecQty);
        mTransactionProfitLoss = view.findViewById(R.id.txt_transactionProfitLoss);
        mSwapProfitLoss = view.findViewById(R.id.txt_swapProfitLoss);
        mTotalSettledProfitLoss = view.findViewById(R.id.txt_totalSettledProfitLoss);
        mPipProfitLoss = view.findViewById(R.id.txt_pipProfitLoss);
        mDepositAmount = view.findViewById(R.id.txt_depositAmount);
        mWithdrawalAmount = view.findViewById(R.id.txt_withdrawalAmount);
        mNetAmount = view.findViewById(R.id.txt_netAmount);
        mPeriod = view.findViewById(R.id.txt_period);
        mCurrencyPair = view.findViewById(R.id.txt_currncy_pair);
        mCashFlowType = view.findViewById(R.id.txt_cashflow_type);
        mCashFlowDivision = view.findViewById(R.id.txt_subject);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        handlerList.disposeAll();
        hideProgress();
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();

        // Disposing on pause drops the connected handler, so a reconnect while paused does not
        // fetch; the next resume subscribes again.
        handlerList.disposeAll();
        hideProgress();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
        // Fetch the summary each time the push connection reports it is connected
        Message.Disposable disposable = mMainActivity.raptor.subscribe(event -> {
            if (event.name.equals("connected"))
                getProfitLossPeriodSummary();
        });
        // Each resume adds one handler, which disposeAll in onPauseScreen or onDestroy removes.
        handlerList.add(disposable);
    }
}
