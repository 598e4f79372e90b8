/*
 * Shows swap liquidation records for one trade date chosen by the user. The chosen day is held in
 * lastPickerDate: setupView seeds it with today's date from raptor, the date button's picker
 * replaces it, and searchSwap sends it to the server and refills the DTO list that the adapter
 * renders. A new search runs each time the screen resumes while logged in and after each pick. The
 * progress dialog and the date picker are each held in one field, so the pause, destroy, detach
 * and configuration-change callbacks can dismiss whichever is open.
 */
package jp.ralvovik.v2.ui.securities_liquidation_log;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.ui.DatePickerHelper;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.api.dto.SecurListSearchResultDto;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.common.layout.CustomListView;
import jp.ralvovik.v2.ui.securities_liquidation_log.adapter.SecuritiesLiquidationLogAdapter;
import jp.ralvovik.v2.ui.securities_liquidation_log.layout.SecuritiesLiquidationLogBottomBarLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecuritiesLiquidationLogContentLayout extends BaseContentGroupLayout {
    private static final String TAG = SecuritiesLiquidationLogContentLayout.class.getSimpleName();
    private static final String DATE_FORMAT_JAPANESE = "yyyy年MM月dd日 (E)";
    private MainActivity mMainActivity;
    private SecuritiesLiquidationLogBottomBarLayout mSecReqLog_BottomBar;

    private CustomListView mListView;
    private TextView mEmptyView;
    private TextView mPeriodText;
    private SecuritiesLiquidationLogAdapter mSecReqLogAdapter;
    /**
     * Handed once to the adapter in setupView; searchSwap clears and refills it instead of
     * reassigning it, so the reference given to setItems stays the same.
     */
    private List<SecurListSearchResultDto> mSecurListSearchResultDtoList = new ArrayList<>();

    /**
     * The selected trade day: it is the picker's starting value, the source of the header text and
     * the tradeDate sent by searchSwap. setupView sets it before any search can run.
     */
    private Dates.DateField lastPickerDate = null;
    /**
     * At most one picker is tracked; cleanDialog dismisses it before a new one is opened.
     */
    private DatePickerHelper.DatePickerHandle dialogHandle = null;
    /**
     * At most one progress dialog is tracked; searchSwap dismisses the previous one before storing
     * a new one.
     */
    private AlertDialog progressDlg = null;

    public SecuritiesLiquidationLogContentLayout(MainActivity mainActivity) {
        super(mainActivity);

        mMainActivity = mainActivity;

        setRequireLogin(true);
        setShowSecondBar(true);
        setShowTopBar(true);
        setRootScreenId(38);
        setTitle(R.string.MENUITEM_SECURITIES_LIQUIDATION);

        setupSecondBar();
        setupView();
    }

    @Override
    public View onCreateContentLayout(Bundle data) {
        LayoutInflater layoutInflater = (LayoutInflater)
                getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(R.layout.securities_liquidation_log_layout, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a progress dialog that is still showing when the screen is torn down
        // mid-request.
        hideProgress();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The picker is dismissed on detach and on configuration change so it does not outlive
        // this view.
        cleanDialog();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        cleanDialog();
    }

    private void cleanDialog() {
        if (dialogHandle != null) {
            this.dialogHandle.dismiss();
            this.dialogHandle = null;
        }
    }

    private void hideProgress() {
        if (progressDlg != null) {
            progressDlg.dismiss();
            progressDlg = null;
        }
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();

        // Skips the request when logged out; lastPickerDate keeps the last picked day, so
        // returning to the screen reloads that same day.
        if (mMainActivity.raptor.userInfo.loggedIn) {
            searchSwap();
        }
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        hideProgress();
    }

    private void setupSecondBar() {
        mSecReqLog_BottomBar = new SecuritiesLiquidationLogBottomBarLayout(mMainActivity);
        // initFooterLayout reads mSecReqLog_BottomBar, so the bar has to be created on the line
        // before.
        addLayoutToRightSecondBar(initFooterLayout());

    }

    private SecuritiesLiquidationLogBottomBarLayout initFooterLayout() {
        setUpMonthlyButton(mSecReqLog_BottomBar.getDatetimeBtn());
        mSecReqLog_BottomBar.setOtherBtnTitle("日付");
        return mSecReqLog_BottomBar;
    }

    private void setupView() {
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.securities_liquidation_log_header, null);

        int colorFromKey = getThemeManager().getColorFromKey("RECT_BACKGROUND_COLOR");
        ((TextView)headerView.findViewById(R.id.symbolcode)).setTextColor(colorFromKey);
        ((TextView)headerView.findViewById(R.id.day_count)).setTextColor(colorFromKey);
        ((TextView)headerView.findViewById(R.id.swapsell)).setTextColor(colorFromKey);
        ((TextView)headerView.findViewById(R.id.swapbuy)).setTextColor(colorFromKey);
        ((TextView)headerView.findViewById(R.id.liquidationprice)).setTextColor(colorFromKey);
        mPeriodText = (TextView)headerView.findViewById(R.id.txt_period);

        // Header全体の高さ調整
        LinearLayout headerLayout = (LinearLayout)headerView.findViewById(R.id.securities_liquidation_log_header);
        ThemeManager themeManager = getMainActivity().getThemeManager();
        // The header row height equals the height of the "table_header_20" bitmap, keeping it in
        // step with the themed header image.
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, themeManager.getBitmapFromKey("table_header_20").getHeight()));

        addHeader(headerView);

        mListView = (CustomListView)findViewById(R.id.list_securities_liquidation_log);

        mSecReqLogAdapter = new SecuritiesLiquidationLogAdapter(getContext(), mMainActivity);
        mSecReqLogAdapter.setItems(mSecurListSearchResultDtoList);

        mListView.setAdapter(mSecReqLogAdapter);
        mEmptyView = (TextView) findViewById(R.id.emptyTextView);
        // The empty view shows whenever the adapter has no rows, including before the first
        // response arrives.
        mListView.setEmptyView(mEmptyView);

        MainActivity activity = mMainActivity;
        // Truncated to the day and taken from raptor's current time, so the first search queries
        // today by that clock rather than the device's.
        lastPickerDate = activity.raptor.getCurrentTime().toDateDay();
        Date date = Dates.toCalendar(lastPickerDate).getTime();

        mPeriodText.setText(japaneseDateFormat().format(date));
    }

    /**
     * The picked day is midnight in Japan, so it is formatted in Japan time whatever the device's
     * time zone.
     */
    private static SimpleDateFormat japaneseDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_JAPANESE);
        format.setTimeZone(TimeZone.getTimeZone("Japan"));
        return format;
    }

    private void addHeader(View addView) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_list_header);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.addView(addView, layoutParams);
    }

    private void setUpMonthlyButton(Button btn_exec_date) {
        SpannableString contents = new SpannableString(
                "日付"
                        + ("\n▼")
        );
        // "日付\n▼" is 4 chars; both spans run from "日付".length() + 1 = 3 to 4, so only the ▼ turns
        // red and is drawn at half size.
        contents.setSpan(new ForegroundColorSpan(Color.RED), "日付".length() + 1,
                contents.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        contents.setSpan(new RelativeSizeSpan(0.5f), "日付".length() + 1,
                contents.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        btn_exec_date.setText(contents);
        btn_exec_date.setOnClickListener(view -> {
            // Dismisses any picker still open before showing a new one.
            cleanDialog();
            // The lambda parameter shadows the field, so inside the callback the field is updated
            // through this.lastPickerDate.
            dialogHandle = DatePickerHelper.showDatePicker(getMainActivity(), lastPickerDate, lastPickerDate -> {
                //日付更新
                Date date = Dates.toCalendar(lastPickerDate).getTime();
                mPeriodText.setText(japaneseDateFormat().format(date));
                //一旦格納しておく
                this.lastPickerDate = lastPickerDate;

                //スワップ情報取得
                searchSwap();
            });
        });
    }

    private void searchSwap() {
        // Closes the progress dialog of an earlier overlapping search before the field is
        // replaced.
        hideProgress();
        progressDlg = mMainActivity.showProgress();

        String apiAddress = "/condor-server-ws/services/securitiesLiquidationLogService/searchSwap";
        WebClient.WebRequest web = mMainActivity.raptor.createRequest(apiAddress);
        web.body.putString("tradeDate", lastPickerDate.toDotString());

        mMainActivity.raptor.request(web)
        .thenApply((response)-> {
            // List and adapter updates are posted to this view so they run on the UI thread.
            post(() -> {
                // Cleared first so rows from the previous date never mix with the new ones.
                mSecurListSearchResultDtoList.clear();

                try {
                    WebClient.HttpResponse httpRes = (WebClient.HttpResponse) response;
                    JSONObject body = httpRes.parseJson();

                    //スワップリスト取得
                    JSONArray swapListArray = body.getJSONArray("securListSearchResultDtos");
                    // Each field is read with getString, so a missing key throws JSONException and
                    // ends the loop.
                    for(int i = 0; i < swapListArray.length(); i++) {
                        //スワップ
                        JSONObject swapObj = swapListArray.getJSONObject(i);
                        SecurListSearchResultDto dto = new SecurListSearchResultDto();
                        //銘柄
                        dto.setSymbolCode(swapObj.getString("symbolCode"));
                        //経過日数
                        dto.setDayCount(swapObj.getString("dayCount"));
                        //スワップ（売）
                        dto.setSwapSell(swapObj.getString("swapSell"));
                        //スワップ（買）
                        dto.setSwapBuy(swapObj.getString("swapBuy"));
                        //清算単価
                        dto.setLiquidationPrice(swapObj.getString("liquidationPrice"));
                        mSecurListSearchResultDtoList.add(dto);
                    }
                } catch (JSONException e) {
                    // On a parse error the rows added before it stay in the list and are still
                    // shown, and the progress dialog is closed either way.
                    e.printStackTrace();
                }
                mSecReqLogAdapter.notifyDataSetChanged();
                hideProgress();
            });
            return null;
        }).consumer = (error) -> post(() -> {
                mMainActivity.getHelper().showErrorDialog(
                        getString(R.string.dialog_title_error),
                        AppContext.describeError(error),
                        getString(R.string.label_ok),
                        null);
                hideProgress();
            });
    }
}
