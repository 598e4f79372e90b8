/*
 * Shows one day's economic indicator entries. searchEconomicCalendar requests the day held in
 * announceDate and caches the parsed entries unfiltered, and showEconomicCalendar pushes the
 * header's filtered and ordered view of that cache into the adapter. The date picker and the
 * refresh button start a new request, while the condition screen, the sort menu and reset only
 * re-render the cache. A sequence number lets only the latest request touch the dialog or the
 * list. The header's condition is written back to AppSettings whenever the screen pauses or is
 * destroyed.
 */
package jp.ralvovik.v2.ui.economic_calendar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.JsonBuilders.JsonObjectBuilder;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.ui.DatePickerHelper;
import jp.ralvovik.ui.SearchConditionHeader;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.api.dto.EconomicCalendarConditionDto;
import jp.ralvovik.v2.api.dto.EconomicCalendarDto;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.layout.CustomListView;
import jp.ralvovik.v2.ui.economic_calendar.EconomicCalendarConditionHeaderView.ConditionForEconomicCalendar;
import jp.ralvovik.v2.ui.economic_calendar.EconomicCalendarConditionHeaderView.EconomicCalendarConditionInputLayout;
import jp.ralvovik.v2.ui.economic_calendar.adapter.EconomicCalendarAdapter;
import jp.ralvovik.v2.ui.economic_calendar.layout.EconomicCalendarTopBarLayout;

/**
 * 経済指標カレンダー画面
 * The indicators of one announce date are loaded from the server; the condition header filters
 * them by currency and importance and orders them, without a new request.
 */
@SuppressLint("ViewConstructor")
public class EconomicCalendar extends BaseContentGroupLayout {

    /**
     * The E pattern adds the abbreviated weekday name after the date, in the device's default
     * locale, since no locale is passed to SimpleDateFormat.
     */
    private static final String DATE_FORMAT = "yyyy/MM/dd (E)";

    /**
     * 表示順
     */
    public enum EconomicCalendarDisplaySort {
        OLD(0, "古い順"),
        NEW(1, "新しい順"),
        CURRENCYCODE(2, "通貨順"),
        IMPORTANCE(3, "重要度順");

        /**
         * The code is the id of each sort menu item and the key that getByCode searches for.
         */
        public final int code;
        public final String text;

        EconomicCalendarDisplaySort(int code, String text) {
            this.code = code;
            this.text = text;
        }

        /**
         * Scans values() linearly and returns null for an unknown code, e.g. 4, so callers must
         * handle a missing order.
         */
        public static EconomicCalendarDisplaySort getByCode(int code) {
            for (EconomicCalendarDisplaySort o : EconomicCalendarDisplaySort.values()) {
                if (o.code == code) {
                    return o;
                }
            }
            return null;
        }
    }

    /**
     * Supplies the saved header settings to setupView and receives the condition in onPauseScreen
     * and onDestroy.
     */
    private final AppSettings appSettings;
    private EconomicCalendarConditionHeaderView conditionHeader;
    private EconomicCalendarTopBarLayout topBarLayout;
    private CustomListView listView;
    private EconomicCalendarAdapter adapter;
    private AlertDialog progressDialog;
    /**
     * Handle of the open date picker, or null; cleanDialog dismisses it and clears the field.
     */
    private DatePickerHelper.DatePickerHandle dialogHandle = null;

    /** 取得した経済指標(フィルタ前、サーバの並び順) */
    private List<EconomicCalendarDto> economicCalendarDtos = new ArrayList<>();
    private Dates.DateField announceDate;
    /** 最新の検索の番号(古い応答を捨てるため) */
    private int searchSeq = 0;

    public EconomicCalendar(MainActivity mainActivity) {
        super(mainActivity);

        appSettings = mainActivity.getFXManager().getAppSettings();

        setRequireLogin(true);
        setEnabledFXService(false);
        setShowSecondBar(false);
        setRootScreenId(37);
        setTitle(R.string.MENUITEM_ECONOMIC_CALENDAR);

        // The date starts at the server's current day, not the device clock.
        announceDate = mainActivity.raptor.getCurrentTime().toDateDay();

        // announceDate and appSettings are assigned above because setupView formats the date and
        // reads the header settings.
        setupView(appSettings.getViewSettings("economic_calendar_condition"));
    }

    /**
     * Builds the top bar, then the condition header, then the list. The sort-order step calls
     * getCondition, which needs conditionHeader already assigned. The listeners touch listView and
     * adapter only when they are invoked later, after both exist.
     */
    private void setupView(Map settings) {
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.layout_list_header);

        //期間とリロード
        topBarLayout = new EconomicCalendarTopBarLayout(getMainActivity());
        topBarLayout.getDateBtn().setText(formatDate(announceDate));
        topBarLayout.getDateBtn().setOnClickListener(v -> {
            // Closes any picker already open before a new one, so at most one handle is kept.
            cleanDialog();
            // The picker opens on the current announceDate; choosing a day stores it, relabels the
            // button and searches right away.
            dialogHandle = DatePickerHelper.showDatePicker(getMainActivity(), announceDate, date -> {
                announceDate = date;
                topBarLayout.getDateBtn().setText(formatDate(date));
                searchEconomicCalendar();
            });
        });
        // Refresh repeats the request for the same day and replaces the cache.
        topBarLayout.getRefreshBtn().setOnClickListener(v -> searchEconomicCalendar());
        headerLayout.addView(topBarLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //検索条件ヘッダ
        conditionHeader = new EconomicCalendarConditionHeaderView(getContext(), settings);
        List<SortOrderItem> sortOrderItems = new ArrayList<>();
        // Sort items follow enum declaration order, with the code as id and the constant itself as
        // data, which onChangeOrder casts back.
        for (EconomicCalendarDisplaySort sort : EconomicCalendarDisplaySort.values()) {
            sortOrderItems.add(new SortOrderItem(sort.code, sort, sort.text));
        }
        conditionHeader.setSortOrderItems(sortOrderItems.toArray(new SortOrderItem[sortOrderItems.size()]));
        // The header starts with the sort order restored from the saved condition, shown by its
        // text and code.
        EconomicCalendarDisplaySort sortOrder = getCondition().getSortOrder();
        conditionHeader.setSortOrderSelectedItem(sortOrder.text, sortOrder.code);
        conditionHeader.setConditionHeaderListener(new SearchConditionHeader.ConditionHeaderListener() {

            @Override
            public void onClickCondition() {
                // The input screen edits the header's own condition object and reports back when
                // it is left.
                EconomicCalendarConditionInputLayout next = new EconomicCalendarConditionInputLayout(getMainActivity(),
                        conditionHeader.getCondition(), condition -> {
                    // The returned condition replaces the header's, then the cached entries are
                    // re-filtered with no network request.
                    conditionHeader.setCondition(condition);
                    showEconomicCalendar();
                });
                // The input screen is rooted at this screen's id.
                next.setRootScreenId(getScreenId());
                openNextScreen(next, null);
            }

            @Override
            public void onChangeOrder(SortOrderItem item) {
                // The cast holds because every item was built with an EconomicCalendarDisplaySort
                // as its data.
                getCondition().setSortOrder((EconomicCalendarDisplaySort) item.data);
                showEconomicCalendar();
                // Returns to the first row because the order has changed.
                listView.setSelection(0);
            }

            @Override
            public void onResetCondition() {
                // Reset re-renders the cache under whatever condition the header now holds.
                showEconomicCalendar();
            }
        });
        headerLayout.addView(conditionHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        listView = (CustomListView) findViewById(R.id.list_rate);
        adapter = new EconomicCalendarAdapter(getMainActivity());
        listView.setAdapter(adapter);
    }

    /**
     * Usable only after setupView has assigned conditionHeader; the cast requires the header's
     * condition to be a ConditionForEconomicCalendar.
     */
    private ConditionForEconomicCalendar getCondition() {
        return (ConditionForEconomicCalendar) conditionHeader.getCondition();
    }

    private String formatDate(Dates.DateField date) {
        // The day is a date in Japan, so it is formatted in the calendar's zone, not the device's.
        Calendar calendar = Dates.toCalendar(date);
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * 取得済みの経済指標を検索条件で絞り込み、表示順に並べて表示する
     */
    private void showEconomicCalendar() {
        // Reapplies the header's filter and order to the whole cache on every call, so switching
        // conditions back and forth needs no new request; notifyDataSetChanged then redraws the
        // list.
        adapter.setItems(conditionHeader.sortDtos(economicCalendarDtos, appSettings, getMainActivity().raptor));
        adapter.notifyDataSetChanged();
    }

    /**
     * 経済指標取得
     */
    private void searchEconomicCalendar() {
        // Closes any earlier loading dialog, so overlapping searches don't leave one open without
        // a reference.
        hideProgress();
        // The dialog reference is kept so that the callbacks and onPauseScreen can dismiss it.
        progressDialog = getMainActivity().showProgress();
        // Each search takes the next number, and its callbacks compare that number with searchSeq.
        // If search 1 answers after search 2 has started, search 1's result or error is dropped
        // and search 2's dialog stays up.
        final int seq = ++searchSeq;

        EconomicCalendarConditionDto condition = EconomicCalendarConditionDto.builder()
                .announceDate(announceDate.toDotString())
                .build();
        // Fields left null are not sent.
        JsonObjectBuilder conditionBuilder = new JsonObjectBuilder();
        // Only announceDate is given a value on the builder; the other three fields are copied as
        // the DTO holds them.
        conditionBuilder.putString("announceDate", condition.getAnnounceDate());
        conditionBuilder.putString("giCurrencyCode", condition.getGiCurrencyCode());
        conditionBuilder.putString("importance", condition.getImportance());
        conditionBuilder.putString("resultAnnounce", condition.getResultAnnounce());

        WebClient.WebRequest request = getMainActivity().raptor.createRequest("/condor-server-ws/services/economicCalendarService/searchEconomicCalendar");
        // The condition object is nested under economicCalendarConditionDto in the request body.
        request.body.putObject("economicCalendarConditionDto", conditionBuilder);

        getMainActivity().raptor.request(request)
                .thenApply(response -> {
                    // The list belongs to the view, so the result is applied on its thread.
                    post(() -> {
                        if (seq != searchSeq) {
                            return;
                        }
                        hideProgress();

                        List<EconomicCalendarDto> dtos = new ArrayList<>();
                        // A missing or non-array economicCalendarDtos key gives null, which the
                        // loop condition turns into an empty list that clears the display.
                        JSONArray array = ((WebClient.HttpResponse) response).parseJson().optJSONArray("economicCalendarDtos");
                        for (int i = 0; array != null && i < array.length(); i++) {
                            JSONObject json = array.optJSONObject(i);
                            EconomicCalendarDto dto = new EconomicCalendarDto();
                            // optString returns an empty string for a missing key, so every field
                            // is set to non-null text.
                            dto.setAnnounceDate(json.optString("announceDate"));
                            dto.setAnnounceTime(json.optString("announceTime"));
                            dto.setGiCurrencyCode(json.optString("giCurrencyCode"));
                            dto.setImportance(json.optString("importance"));
                            dto.setImportanceName(json.optString("importanceName"));
                            dto.setIndicatorName(json.optString("indicatorName"));
                            dto.setEstimateValue(json.optString("estimateValue"));
                            dto.setLastValue(json.optString("lastValue"));
                            dto.setResultValue(json.optString("resultValue"));
                            dtos.add(dto);
                        }
                        // The new list replaces the cache wholesale rather than merging with the
                        // previous day's entries.
                        economicCalendarDtos = dtos;
                        showEconomicCalendar();
                        // Scrolls to the top for the new day's data.
                        listView.setSelection(0);
                    });
                    // The callback's return value is unused; the work happens in the posted
                    // runnable.
                    return null;
                })
                .consumer = error -> post(() -> {
                    if (seq != searchSeq) {
                        return;
                    }
                    hideProgress();
                    // The error dialog has no title and only a close button.
                    showErrorDialog(null, AppContext.describeError(error), getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
                });
    }

    /**
     * Dismisses the dialog and clears the reference, so repeated calls do nothing.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void cleanDialog() {
        if (dialogHandle != null) {
            dialogHandle.dismiss();
            dialogHandle = null;
        }
    }

    @Override
    public View onCreateContentLayout(Bundle params) {
        // setupView looks up layout_list_header and list_rate, so this layout must contain both.
        return LayoutInflater.from(getContext()).inflate(R.layout.rate_base, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismissing here keeps no picker open after the screen leaves the window.
        cleanDialog();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();

        // The request needs a session, so nothing loads while logged out.
        if (getMainActivity().raptor.userInfo.isLoggedOut()) {
            return;
        }
        // Every resume while logged in requests announceDate again.
        searchEconomicCalendar();
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        // Persists the current filter and sort order through appSettings.
        getCondition().saveCondition(appSettings);
        // A response that arrives after pause still passes the sequence check and updates the
        // list; its hideProgress then finds nothing to dismiss.
        hideProgress();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getCondition().saveCondition(appSettings);
        hideProgress();
    }
}
