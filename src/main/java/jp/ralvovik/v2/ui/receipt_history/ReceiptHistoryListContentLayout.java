/*
 * Shows the user's deposit and withdrawal history as a paged list, fetched 20 rows at a time from
 * the cash-flow history search service. The constructor restores the saved sort order and builds
 * the table header, the condition bar and a refresh button. The first resume while logged in
 * creates the adapter and runs the first search. Each search reads the sortOrder field and the
 * condition held by conditionHeader, keeps one progress dialog, and merges the response into the
 * adapter on the UI thread, dropping rows already shown when loading later pages. Tapping a row
 * opens the detail screen with the adapter's rows as JSON; the condition is saved on destroy.
 */
package jp.ralvovik.v2.ui.receipt_history;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.model.Dates.HistoryCategory;
import jp.ralvovik.model.Dates.HistoryType;
import jp.ralvovik.model.Dates.JsonReader;
import jp.ralvovik.model.Dates.OrderProgress;
import jp.ralvovik.model.JsonBuilders.JsonObjectBuilder;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient.HttpResponse;
import jp.ralvovik.model.WebClient.WebRequest;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.ui.SearchConditionHeader;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.CollectionUtils.StringMapper;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.adapter.PagingAdapter;
import jp.ralvovik.v2.ui.common.layout.CustomListView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lint annotation is needed because this view is built only with a MainActivity and a Bundle,
 * not with the standard view constructors.
 */
@SuppressLint("ViewConstructor")
public class ReceiptHistoryListContentLayout extends BaseContentGroupLayout {

    /**
     * Holds the current filter condition; searches, the header listener and onDestroy all cast its
     * condition to ConditionForReceiptHistory.
     */
    SearchConditionHeader conditionHeader;
    private CustomListView listView;
    private AlertDialog progressDialog;
    private ReceiptHistoryPagingAdapter adapter;

    /**
     * Sort order sent with each search; it starts as newest first and can be replaced by the saved
     * view setting or by the header's sort choice.
     */
    SortOrder sortOrder = SortOrder.ACCEPT_DATE_DESC;

    /**
     * 火だるまガード
     */
    private final BusyGuard fireControlTimer = new BusyGuard();

    public ReceiptHistoryListContentLayout(
            MainActivity mainActivity,
            Bundle arguments
    ) {
        // Fixes the screen flags and title first, then restores the sort order before building the
        // views, so the header preselects the restored order.
        super(mainActivity);
        setRequireLogin(true);
        setEnabledFXService(false);
        setShowSecondBar(false);
        setRootScreenId(22);
        setTitle(R.string.MENUITEM_DEPOSITS_N_WITHDRAWALS);

        // The same settings map, possibly null, is also handed to the condition header in
        // setupView.
        Map map = mainActivity.getFXManager().getAppSettings().getViewSettings("CASHFLOWLIST");
        if (map != null) {
            Integer sortOrderNo = (Integer) map.get("sortOrder");
            // A missing sortOrder entry keeps the newest-first default.
            if (sortOrderNo != null) sortOrder = SortOrder.getByCode(sortOrderNo);
        }

        setupView(map);
    }

    private void setupView(Map map) {
        LinearLayout layoutListHeader = findViewById(R.id.layout_list_header);

        // テーブルヘッダ
        @SuppressLint("InflateParams")
        View tableHeader = LayoutInflater.from(getContext()).inflate(R.layout.receipt_history_list_header, null);

        // The four header labels are recoloured with the theme's RECT_BACKGROUND_COLOR.
        int[] idArray = {R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4};
        for (int id : idArray) {
            TextView tv = tableHeader.findViewById(id);
            tv.setTextColor(getThemeManager().getColorFromKey("RECT_BACKGROUND_COLOR"));
        }

        // The header row height is taken from the theme's table_header_20 bitmap, so the row
        // matches that image.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getThemeManager().getBitmapFromKey("table_header_20").getHeight()
        );
        tableHeader.setLayoutParams(lp);
        tableHeader.setBackgroundColor(Color.WHITE);
        layoutListHeader.addView(tableHeader, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        );

        conditionHeader = new ReceiptHistoryConditionHeaderView(getContext(), map);

        // Builds one sort item per SortOrder constant, in declaration order, with the constant
        // itself as the item data; the header listener casts that data back to SortOrder.
        List<SortOrderItem> sortOrderItemList = new ArrayList();
        CollectionUtils.forEach(Arrays.asList(SortOrder.values()), src -> {
            sortOrderItemList.add(new SortOrderItem(src.code, src, src.text));
        });
        conditionHeader.setSortOrderItems(sortOrderItemList.toArray(new SortOrderItem[sortOrderItemList.size()]));
        conditionHeader.setSortOrderSelectedItem(sortOrder.text, sortOrder.code);
        conditionHeader.setConditionHeaderListener(new ReceiptHistoryConditionHeaderListener(this));
        layoutListHeader.addView(conditionHeader, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        );

        listView = findViewById(R.id.list_rate);
        ImageView imageView = new ImageView(getContext(), null, R.style.btn_bottom_bar);
        imageView.setImageResource(R.drawable.baseline_refresh_white_24);
        imageView.setBackgroundResource(R.drawable.bg_gradient_state);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Horizontal padding of 5dp converted to pixels by screen density; for example, density
        // 2.0 gives 10px on each side.
        imageView.setPadding(
                (int) (5 * getResources().getDisplayMetrics().density),
                0,
                (int) (5 * getResources().getDisplayMetrics().density),
                0
        );
        // Refresh reloads page 1 with the current condition and order.
        imageView.setOnClickListener(v -> searchCashFlowHistory());
        addLayoutToRightTopBar(imageView);
    }


    @Override
    public View onCreateContentLayout(Bundle arguments) {
        return LayoutInflater.from(getContext()).inflate(R.layout.rate_base, null);

    }

    @Override
    public void onResumeScreen() {
        // Returns before the adapter is created, so a later resume after login still runs the
        // first-time setup.
        super.onResumeScreen();

        // ユーザー情報が無い場合は表示しない
        if (getMainActivity().raptor.userInfo.isLoggedOut()) {
            return;
        }

        // 初回起動時の処理（setupView()のあとに行いたい処理)
        if (adapter == null) {
            // The adapter is null only until the first logged-in resume; later resumes keep the
            // loaded rows and do not search again.
            adapter = new ReceiptHistoryPagingAdapter(getContext());
            adapter.setOnItemClickListener((parent, view, position, id) -> {

                /* 火だるまガード */
                if (fireControlTimer.isBusy()) return;
                // Locked before the detail screen opens and unlocked only in onBackFromNextScreen,
                // so further row taps are ignored until the user comes back.
                fireControlTimer.locked = true;

                CashFlowHistory tmp = adapter.getItem(position);
                Bundle args = new Bundle();
                args.putString("cash_flow_id", tmp.getCashFlowId());
                // Every row now held by the adapter is passed as its raw JSON text, alongside the
                // tapped row's id.
                ArrayList<String> cashFlowHistoryList = new ArrayList(Arrays.asList(
                        CollectionUtils.mapToStrings(
                                adapter.getItems(),
                                (StringMapper<CashFlowHistory>) c -> {
                                    return c.toJsonString();
                                }
                        )
                ));

                args.putStringArrayList("cash_flow_history_list", cashFlowHistoryList);

                ReceiptHistoryDetailContentLayout receiptHistoryDetailLayout = new ReceiptHistoryDetailContentLayout(getMainActivity(), args);
                openNextScreen(receiptHistoryDetailLayout, null);
            });
            listView.setAdapter(adapter);
            searchCashFlowHistory();
        }
    }

    interface CashFlowHistory {
        String getCashFlowId();

        DateTime getCashFlowAcceptDateTime();

        HistoryCategory getCashFlowDivision();

        HistoryType getCashFlowType();

        OrderProgress getCashFlowStatus();

        DateTime getValueDate();

        IntField getBookDepositAmount();

        IntField getDepositAmount();

        IntField getFoundAmount();

        String toJsonString();
    }

    /**
     * Used by the header listener, the refresh button and the return from a detail screen; it
     * always restarts from page 1.
     */
    final void searchCashFlowHistory() {
        searchCashFlowHistory(1);
    }

    private void searchCashFlowHistory(int pageIndex) {
        // Dismisses any dialog left by an earlier search still in flight, so only one dialog is
        // tracked and hideProgress can close it.
        hideProgress();
        progressDialog = getMainActivity().showProgress();
        WebRequest r = getMainActivity().raptor.createRequest(
                "/condor-server-ws/services/cashFlowHistorySearchService/searchCashFlowHistory"
        );
        JsonObjectBuilder job1 = new JsonObjectBuilder();
        {
            // Paging and sort part, nested under tableResultConditionDto; for example, page 2
            // newest first sends pageIndex 2, sortname cashFlowAcceptDate and sortorder DESC.
            job1.putInt("pageRowSize", 20);
            job1.putInt("pageIndex", pageIndex);
            job1.putString("sortname", sortOrder.sortName);
            job1.putString("sortorder", sortOrder.sortOrder);
        }

        ReceiptHistoryConditionHeaderView.ConditionForReceiptHistory condition = (ReceiptHistoryConditionHeaderView.ConditionForReceiptHistory) conditionHeader.getCondition();

        JsonObjectBuilder job2 = new JsonObjectBuilder();
        {
            // The accept-date range is always sent; type and division are sent only when the
            // condition has them.
            job2.putString("cashFlowAcceptDateFrom", condition.getDateTimeRange().getStart().toDotString());
            job2.putString("cashFlowAcceptDateTo", condition.getDateTimeRange().getEnd().toDotString());
            if (condition.getCashFlowType() != null)
                job2.putInt("cashFlowType", condition.getCashFlowType().code);

            if (condition.getCashFlowDivision() != null)
                job2.putInt("cashFlowDivision", condition.getCashFlowDivision().code);

            job2.putObject("tableResultConditionDto", job1);
        }

        r.body.putObject("cashFlowSearchConditionDto", job2);

        getMainActivity().raptor.request(r)
                .thenApply(resp -> {
                    // The response is handled through post, so the adapter and the list view are
                    // touched on the UI thread.
                    ReceiptHistoryListContentLayout.this.post(() -> {
                        hideProgress();
                        Set<String> oldIds = new HashSet<>();
                        // For later pages, the ids already in the adapter are collected so rows
                        // repeated in the new page are not added twice; on page 1 the set stays
                        // empty and every row is kept.
                        if (pageIndex > 1) {
                            CollectionUtils.forEach(adapter.getItems(), ch -> {
                                oldIds.add(ch.getCashFlowId());
                            });
                        }


                        ArrayList<CashFlowHistory> tmp = new ArrayList<>();

                        JSONObject jo = ((HttpResponse) resp).parseJson();
                        JSONArray jsonArray = jo.optJSONArray("cashFlowHistoryDtos");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            CashFlowHistory history = convertJsonToCashFlowHistory(getMainActivity().raptor, jsonArray.optJSONObject(i));
                            // For example, if page 1 ended with id X and page 2 starts with X
                            // again because a newer entry shifted the rows, this copy of X is
                            // skipped.
                            if (!oldIds.contains(history.getCashFlowId())) {
                                tmp.add(history);
                            }
                        }

                        // The response's paging block goes to the adapter together with the new
                        // rows.
                        adapter.rebuild(jo.optJSONObject("pagingResultDto"), tmp);
                        adapter.notifyDataSetChanged();

                        // A fresh search scrolls back to the top, while loading more keeps the
                        // current position.
                        if (pageIndex == 1) listView.setSelection(0);

                    });
                    return null;
                }).consumer = error -> {
            ReceiptHistoryListContentLayout.this.post(() -> {
                hideProgress();
                showErrorDialog(null, AppContext.describeError(error), getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
            });
        };
    }


    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        // Closes a pending dialog when the screen is left; when the request completes later, its
        // callback finds progressDialog already null.
        hideProgress();
    }

    /**
     * Setting the field to null makes repeated calls do nothing.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onBackFromNextScreen(Object message) {
        super.onBackFromNextScreen(message);

        // 火だるまガード 解除
        fireControlTimer.locked = false;

        // A non-null result from the next screen means the list may be out of date, so it is
        // searched again from page 1; null only unlocks row taps.
        if (message != null) {
            // 次画面から結果が返された場合は、一覧を再検索する
            searchCashFlowHistory();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stores the current condition in the app settings when the screen is destroyed.
        ReceiptHistoryConditionHeaderView.ConditionForReceiptHistory cond = (ReceiptHistoryConditionHeaderView.ConditionForReceiptHistory) conditionHeader.getCondition();
        cond.saveCondition(getFXManager().getAppSettings());
        hideProgress();
    }

    /**
     * code is what the view setting stores and the sort items carry, text is the shown label, and
     * sortName and sortOrder are the values sent to the server.
     */
    public enum SortOrder {
        ACCEPT_DATE_DESC(0, "新しい順", "cashFlowAcceptDate", "DESC"),
        ACCEPT_DATE_ASC(1, "古い順", "cashFlowAcceptDate", "ASC");

        public final int code;
        public final String text;
        public final String sortName;
        public final String sortOrder;

        SortOrder(int code, String label, String sortName, String sortOrder) {
            this.code = code;
            this.text = label;
            this.sortName = sortName;
            this.sortOrder = sortOrder;
        }

        /**
         * Linear scan over the constants; a code that matches no constant gives null.
         */
        public static SortOrder getByCode(int code) {
            SortOrder[] items = values();
            for (SortOrder item : items) {
                if (item.code == code) {
                    return item;
                }
            }
            return null;
        }

        /**
         * Returns the labels in declaration order: newest first, then oldest first.
         */
        public static String[] getTextArray() {
            List<String> strings = new ArrayList();

            SortOrder[] types = values();
            for (SortOrder t : types) {
                strings.add(t.text);
            }
            return strings.toArray(new String[strings.size()]);
        }

        /**
         * Text that is not an integer gives null, as does an unknown code.
         */
        public static SortOrder parse(String i) {
            try {
                return getByCode(Integer.parseInt(i));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }


    /**
     * Adapter for CashFlowHistory rows whose read-more footer requests the next page.
     */
    class ReceiptHistoryPagingAdapter extends PagingAdapter<CashFlowHistory> {

        private AdapterView.OnItemClickListener listener;

        public ReceiptHistoryPagingAdapter(Context context) {
            super(context);
        }

        @Override
        public void addReadMore() {
            // Adds the footer only if none exists, then re-attaches the adapter to the list;
            // tapping the footer searches the page after getPageIndex().
            if (listView.getFooterViewsCount() <= 0) {
                listView.addFooter(v -> {
                    searchCashFlowHistory(getPageIndex() + 1);
                });
                listView.setAdapter(adapter);
            }

        }

        @Override
        public void removeReadMore() {
            listView.removeFooter();
        }

        @Override
        public View getView(int position, View convertView) {
            ReceiptHistoryPagingItemLayout l;
            // Reuses a recycled row view when one is given; new rows are made clickable and
            // focusable.
            if (convertView == null) {
                l = new ReceiptHistoryPagingItemLayout(mainActivity);

                l.setClickable(true);
                l.setFocusable(true);
            } else {
                l = (ReceiptHistoryPagingItemLayout) convertView;
            }

            l.setItem(getItem(position));

            // The click handler is reattached on every bind with the current position, so a
            // recycled row reports its new index; parent is passed as null and the position also
            // serves as the id.
            if (listener != null) {
                final int idx = position;
                l.setOnClickListener(v -> {
                    listener.onItemClick(null, v, idx, idx);
                });
            }
            return l;
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Wraps the JSON object without copying fields out: each getter reads from it through a
     * JsonReader when it is called.
     */
    public static CashFlowHistory convertJsonToCashFlowHistory(AppContext manager, JSONObject jo) {
        JsonReader reader = new JsonReader();
        {
            reader.source = manager;
            reader.json = jo;
        }
        return new CashFlowHistory() {
            @Override
            public String getCashFlowId() {
                return reader.optStringValue("cashFlowId");
            }

            @Override
            public DateTime getCashFlowAcceptDateTime() {
                return reader.getDateTimeMinutes("cashFlowAcceptDateTime");
            }

            @Override
            public HistoryCategory getCashFlowDivision() {
                // An empty or absent code gives null instead of being parsed; type and status
                // follow the same rule.
                String s = reader.optStringValue("cashFlowDivision");
                if (s != null && !s.isEmpty()) {
                    return HistoryCategory.parseCode(s);
                }
                return null;
            }

            @Override
            public HistoryType getCashFlowType() {
                String s = reader.optStringValue("cashFlowType");
                if (s != null && !s.isEmpty()) {
                    return HistoryType.parseCode(s);
                }
                return null;
            }

            @Override
            public OrderProgress getCashFlowStatus() {
                String s = reader.optStringValue("cashFlowStatus");
                if (s != null && !s.isEmpty()) {
                    return OrderProgress.parseCode(s);
                }
                return null;
            }

            @Override
            public DateTime getValueDate() {
                return reader.getDateTimeMinutes("valueDate");
            }

            @Override
            public IntField getBookDepositAmount() {
                return reader.getAmount("bookDepositAmount");
            }

            @Override
            public IntField getDepositAmount() {
                return reader.getAmount("depositAmount");
            }

            @Override
            public IntField getFoundAmount() {
                return reader.getAmount("foundAmount");
            }

            @Override
            public String toJsonString() {
                // Returns the original JSON text, which is what the detail screen receives.
                return jo.toString();
            }
        };
    }

    /**
     * One list row showing the date or time, the type label, the amount and the status.
     */
    class ReceiptHistoryPagingItemLayout extends LinearLayout {
        private TextView textDate;
        private TextView textType;
        private TextView textAmount;
        private TextView textStatus;
        private MainActivity mainActivity;

        public ReceiptHistoryPagingItemLayout(MainActivity mainActivity) {
            super(mainActivity);
            this.mainActivity = mainActivity;
            setupView();
        }

        public void setupView() {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.receipt_history_item, this, true);
            textDate = view.findViewById(R.id.receipt_date_time_tv);
            textType = view.findViewById(R.id.receipt_type_tv);
            textAmount = view.findViewById(R.id.receipt_amount_tv);
            textStatus = view.findViewById(R.id.receipt_state_tv);
        }

        public void setItem(Object o) {
            // Anything other than a CashFlowHistory leaves the row unchanged.
            if (!(o instanceof CashFlowHistory)) return;
            CashFlowHistory item = (CashFlowHistory) o;

            // 当日分は時刻、それ以外は月日を表示する
            boolean isToday = item.getCashFlowAcceptDateTime().toDateDay().equals(mainActivity.raptor.getCurrentTime().toDateDay());
            // Entries from the current day show hour:minute and others show month/day, each as two
            // digits; for example, hour 9 minute 5 gives 09:05, and month 3 day 7 gives 03/07.
            if (isToday) {
                textDate.setText(String.format("%02d:%02d", item.getCashFlowAcceptDateTime().hour, item.getCashFlowAcceptDateTime().minute));
            } else {
                textDate.setText(String.format("%02d/%02d", item.getCashFlowAcceptDateTime().month, item.getCashFlowAcceptDateTime().day));
            }

            // Shows an empty label when the row has no cash flow type.
            textType.setText(item.getCashFlowType() != null ? item.getCashFlowType().shortLabel : "");

            // The four deposit types show foundAmount; other rows show bookDepositAmount when
            // their status is ACCEPT or CANCEL, and depositAmount otherwise, so a row of another
            // type with status CANCEL shows bookDepositAmount.
            if (item.getCashFlowType() == HistoryType.ONLINE_DEPOSIT
                    || item.getCashFlowType() == HistoryType.TRANSFER_DEPOSIT
                    || item.getCashFlowType() == HistoryType.DEPOSIT
                    || item.getCashFlowType() == HistoryType.TRANSFERRECEIPT_CFD) {
                textAmount.setText(item.getFoundAmount().toGroupedString());
            } else if (item.getCashFlowStatus() == OrderProgress.ACCEPT ||
                    item.getCashFlowStatus() == OrderProgress.CANCEL) {
                textAmount.setText(item.getBookDepositAmount().toGroupedString());
            } else {
                textAmount.setText(item.getDepositAmount().toGroupedString());
            }

            // A missing status shows an empty label, as a missing type does.
            textStatus.setText(item.getCashFlowStatus() != null ? item.getCashFlowStatus().label : "");
        }
    }
}
