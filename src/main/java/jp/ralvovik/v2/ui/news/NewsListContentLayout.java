/*
 * Shows a paged list of news headlines filtered by the vendors chosen in a condition header, and
 * opens a detail screen when a headline is tapped. Nothing loads until the first resume while
 * logged in; that resume builds the adapter and calls searchNews. searchNews posts a paged request
 * and turns each returned JSON headline into a HeadLine. When it appends a later page, it drops
 * news IDs already listed, then rebuilds the adapter on the view's thread. The read-more footer
 * asks for the next page, and a changed or reset condition restarts from page 1. fireControlTimer
 * stays locked from a tap until the user returns from the detail screen, and the condition is
 * saved to app settings on pause and destroy.
 */
package jp.ralvovik.v2.ui.news;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppConfig;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.model.Dates.JsonReader;
import jp.ralvovik.model.JsonBuilders.JsonArrayBuilder;
import jp.ralvovik.model.JsonBuilders.JsonObjectBuilder;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient.HttpResponse;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.ui.SearchConditionHeader;
import jp.ralvovik.ui.SearchConditionHeader.ConditionHeaderListener;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.adapter.PagingAdapter;
import jp.ralvovik.v2.ui.common.layout.CustomListView;
import jp.ralvovik.v2.ui.news.NewsListConditionHeaderView.ConditionForNewsList;
import jp.ralvovik.v2.ui.news.NewsListConditionHeaderView.NewsListConditionInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class NewsListContentLayout extends BaseContentGroupLayout {

    /**
     * Read-only view of one headline from the search response; getId joins the vendor and the news
     * ID into the key passed to the detail screen.
     */
    interface HeadLine {

        DateTime getAnnounceDate();

        DateTime getCorrectionDateTime();

        boolean getDetailExistFlg();

        String getHeadLine();

        String getId();

        String getNewsId();

        DateTime getRegistrationDateTime();

        IntField getVendorId();
    }

    /**
     * Binds HeadLine items to row views; the read-more footer it adds drives loading of the next
     * page.
     */
    class NewsListPagingAdapter extends PagingAdapter<HeadLine> {

        private AdapterView.OnItemClickListener listener;

        public NewsListPagingAdapter(Context context) {
            super(context);
        }

        @Override
        public void addReadMore() {
            // The footer is added only when there is none, so repeated calls never stack footers;
            // its click requests the page after the current one, e.g. page 3 after pages 1 and 2
            // are shown.
            if (listView.getFooterViewsCount() <= 0) {
                listView.addFooter(v -> searchNews(getPageIndex() + 1));
                listView.setAdapter(adapter);
            }
        }

        @Override
        public View getView(int position, View convertView) {
            NewsListPagingItemLayout newsListPagingItemLayout;
            // Reuses a recycled row when given one; new rows are made clickable and focusable so
            // they take their own clicks.
            if (convertView == null) {
                newsListPagingItemLayout = new NewsListPagingItemLayout(mainActivity);
                newsListPagingItemLayout.setClickable(true);
                newsListPagingItemLayout.setFocusable(true);
            } else {
                newsListPagingItemLayout = (NewsListPagingItemLayout) convertView;
            }
            newsListPagingItemLayout.setItem(getItem(position));
            if (listener != null) {
                var self = this;
                // Forwards the row click with no parent view and the position as both position and
                // id; the handler set in onResumeScreen only uses the position.
                newsListPagingItemLayout.setOnClickListener(v -> self.listener.onItemClick(null, v, position, position));
            }
            return newsListPagingItemLayout;
        }

        @Override
        public void removeReadMore() {
            listView.removeFooter();
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    class NewsListPagingItemLayout extends LinearLayout {

        private TextView textAnnounceDate;
        private TextView textHeadLine;

        public NewsListPagingItemLayout(MainActivity mainActivity) {
            super(mainActivity);
            setupView();
        }

        public void setItem(Object item) {
            // Anything other than a HeadLine is ignored, so a recycled row keeps its earlier text.
            if (!(item instanceof HeadLine)) {
                return;
            }
            var headLine = (HeadLine) item;
            textHeadLine.setText(headLine.getHeadLine());
            var announceDate = headLine.getAnnounceDate();
            // Zero-pads the announce time to a four-digit year and two-digit month, day, hour and
            // minute.
            var ad = String.format("%04d/%02d/%02d %02d:%02d", announceDate.year, announceDate.month, announceDate.day, announceDate.hour, announceDate.minute);

            // In the demo environment only the time is shown; otherwise the vendor label follows
            // it, or an empty string when ChartSource.fromCode returns null for the vendor code.
            if (AppConfig.isDemoEnv()) {
                textAnnounceDate.setText(ad);
            } else {
                var vendor = Dates.ChartSource.fromCode((int) headLine.getVendorId().value);
                textAnnounceDate.setText(String.format("%s %s", ad, vendor != null ? vendor.label : ""));
            }
        }

        public void setupView() {
            var view = LayoutInflater.from(getContext()).inflate(R.layout.new_list_item, this, true);
            textHeadLine = view.findViewById(R.id.text_new_title);
            textAnnounceDate = view.findViewById(R.id.text_new_đate);
        }
    }

    /**
     * Set when a headline is tapped and cleared in onBackFromNextScreen, so further taps are
     * ignored while a detail screen is open.
     */
    private final BusyGuard fireControlTimer = new BusyGuard();

    private NewsListPagingAdapter adapter;

    SearchConditionHeader conditionHeader;
    private CustomListView listView;
    private AlertDialog progressDialog;

    AppSettings appSettings;

    /**
     * Only sets screen flags and builds the header and list here; the first search waits for
     * onResumeScreen.
     */
    public NewsListContentLayout(MainActivity mainActivity, Bundle params) {
        super(mainActivity);

        appSettings = getMainActivity().getFXManager().getAppSettings();

        setRequireLogin(true);
        setEnabledFXService(false);
        setShowSecondBar(false);
        setRootScreenId(15);

        setTitle(R.string.MENUITEM_NEWS);

        setupView(mainActivity.getFXManager().getAppSettings().getViewSettings("NEWS"));
    }

    /**
     * vendorId and newsId are read once at conversion; every other getter reads the retained JSON
     * again on each call.
     */
    private HeadLine convertJsonToHeadLine(AppContext raptor, JSONObject json) {
        var builder = new JsonReader();
        builder.source = raptor;
        builder.json = json;
        var vendorId = builder.getAmount("vendorId");
        var newsId = builder.optStringValue("newsId");
        return new HeadLine() {
            @Override
            public String getId() {
                // For example, vendorId 3 and newsId "N10" give "3:N10".
                return String.format("%d:%s", (int) vendorId.value, newsId);
            }

            @Override
            public DateTime getAnnounceDate() {
                return builder.getDateTimeMinutes("announceDate");
            }

            @Override
            public DateTime getCorrectionDateTime() {
                return builder.getDateTimeMinutes("correctionDateTime");
            }

            @Override
            public boolean getDetailExistFlg() {
                // A detail exists only when the field's integer value is exactly 1.
                return ((int) builder.getAmount("detailExistFlg").value == 1);
            }

            @Override
            public String getHeadLine() {
                return builder.optStringValue("headLine");
            }

            @Override
            public String getNewsId() {
                return newsId;
            }

            @Override
            public DateTime getRegistrationDateTime() {
                return builder.getDateTimeMinutes("registrationDateTime");
            }

            @Override
            public IntField getVendorId() {
                return vendorId;
            }
        };
    }

    /**
     * The field is nulled after dismissal so a second call does nothing.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Starts again from page 1; used for the first load and for condition changes and resets.
     */
    final void searchNews() {
        searchNews(1);
    }

    private void searchNews(int pageIndex) {

        // Dismisses the dialog of any earlier search before showing a new one, so only one dialog
        // is held.
        hideProgress();

        progressDialog = getMainActivity().showProgress();

        var request = getMainActivity().raptor.createRequest("/condor-server-ws/services/newsSearchService/searchNewsRequiredVendorId");

        var pagingBuilder = new JsonObjectBuilder();
        {
            // Pages hold 20 rows, and pageIndex is 1-based because searchNews() starts at 1.
            pagingBuilder.putInt("pageRowSize", 20);
            pagingBuilder.putInt("pageIndex", pageIndex);
        }

        var conditionBuilder = new JsonObjectBuilder();
        {
            var vendorsBuilder = new JsonArrayBuilder();
            var selected = ((ConditionForNewsList) conditionHeader.getCondition())
                    .getSelectedVendors();

            // Vendor codes are sent as strings in the vendorIds array.
            CollectionUtils.forEach(selected, (vendor) -> vendorsBuilder.add(Integer.toString(vendor.code)));

            conditionBuilder.putArray("vendorIds", vendorsBuilder);
            conditionBuilder.putObject("tableResultConditionDto", pagingBuilder);
        }
        request.body.putObject("headLineSearchConditionDto", conditionBuilder);

        var self = this;

        getMainActivity().raptor.request(request)
                .thenApply((response) -> {
                    // The response is handled through post so the adapter and list change on the
                    // view's thread.
                    self.post(() -> {
                        self.hideProgress();

                        var existKeys = new HashSet<String>();
                        // For later pages, news IDs already in the adapter are collected so
                        // overlapping rows are not added twice; the check uses newsId alone, not
                        // the vendor-qualified ID, and page 1 is not filtered.
                        if (pageIndex > 1) {
                            CollectionUtils.forEach(self.adapter.getItems(), (item) -> existKeys.add(item.getNewsId()));
                        }

                        var items = new ArrayList<HeadLine>();
                        var document = ((HttpResponse) response).parseJson();
                        var news = document.optJSONArray("headLineDtos");

                        for (var i = 0; i < news.length(); i++) {
                            var headLine = convertJsonToHeadLine(getMainActivity().raptor, news.optJSONObject(i));
                            if (!existKeys.contains(headLine.getNewsId())) {
                                items.add(headLine);
                            }
                        }

                        // The adapter gets the server's paging result together with the filtered
                        // headlines.
                        self.adapter.rebuild(document.optJSONObject("pagingResultDto"), items);
                        self.adapter.notifyDataSetChanged();

                        // Only a fresh search scrolls to the top; appending a page keeps the
                        // scroll position.
                        if (pageIndex == 1) {
                            self.listView.setSelection(0);
                        }
                    });
                    return null;
                })
                .consumer = (error) -> self.post(() -> {
                    self.hideProgress();
                    self.showErrorDialog(null, AppContext.describeError(error), self.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
                });
    }

    private void setupView(Map settings) {

        var headerLayout = (LinearLayout) findViewById(R.id.layout_list_header);

        // The condition combines the configured vendor list, the selection saved in app settings,
        // and the "NEWS" view settings.
        var condition = new ConditionForNewsList(
                (Dates.ChartSource[]) AppConfig.get("informationVendor"),
                appSettings.getNewsSelectedVendors(), settings);

        conditionHeader = new NewsListConditionHeaderView(getContext(), condition);
        conditionHeader.setConditionHeaderListener(new ConditionHeaderListener() {

            // Sort order changes are ignored.
            @Override
            public void onChangeOrder(SortOrderItem sortOrder) {
            }

            @Override
            public void onClickCondition() {

                // When the new condition reports an error, the saved vendor selection replaces its
                // selection before it is applied; the list then reloads from page 1.
                var contentLayout = new NewsListConditionInputLayout(getMainActivity(), conditionHeader.getCondition(), (newCondition) -> {
                    var nc = (ConditionForNewsList) newCondition;
                    if (nc.isError()) nc.setSelectedVendors(appSettings.getNewsSelectedVendors());
                    conditionHeader.setCondition(newCondition);
                    searchNews();
                });
                contentLayout.setRootScreenId(getScreenId());

                openNextScreen(contentLayout, null);
            }

            @Override
            public void onResetCondition() {
                searchNews();
            }
        });

        headerLayout.addView(conditionHeader, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView = (CustomListView) findViewById(R.id.list_rate);
    }

    @Override
    public void onBackFromNextScreen(Object params) {
        // Clears the lock set by a headline tap, so taps work again after returning.
        fireControlTimer.locked = false;
    }

    @Override
    public View onCreateContentLayout(Bundle params) {
        return LayoutInflater.from(getContext()).inflate(R.layout.rate_base, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((ConditionForNewsList) conditionHeader.getCondition()).saveCondition(appSettings);
        hideProgress();
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        ((ConditionForNewsList) conditionHeader.getCondition()).saveCondition(appSettings);
        hideProgress();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();

        // Nothing loads while logged out. The adapter is built, and the search made, on the first
        // resume while logged in.
        if (getMainActivity().raptor.userInfo.isLoggedOut()) {
            return;
        }

        // The null check makes setup and the first search run once; later resumes keep the loaded
        // list.
        if (adapter == null) {

            adapter = new NewsListPagingAdapter(getContext());

            var self = this;

            adapter.setOnItemClickListener((parent, view, position, id) -> {

                // Ignores taps while locked, so repeated taps open only one detail screen.
                if (fireControlTimer.isBusy()) {
                    return;
                }
                // Locks before the detail check, so a second tap that arrives during this handler
                // is dropped.
                fireControlTimer.locked = true;

                var headLine = adapter.getItem(position);

                //詳細無しの場合は何もしない
                if (!headLine.getDetailExistFlg()) {
                    // With no detail, no screen opens, so the lock is released at once.
                    fireControlTimer.locked = false;
                    return;
                }

                var bundle = new Bundle();
                bundle.putString("id", headLine.getId());

                //詳細ありの記事IDを重複なく渡す
                var items = CollectionUtils.filter(adapter.getItems(), (elem) -> elem.getDetailExistFlg());
                var arr = CollectionUtils.mapToStrings(items, (elem) -> elem.getId());
                // LinkedHashSet keeps the first occurrence in list order, e.g. "3:A", "3:B", "3:A"
                // becomes "3:A", "3:B".
                var ids = new LinkedHashSet<String>(Arrays.asList(arr));
                bundle.putStringArrayList("id_list", new ArrayList<String>(ids));

                self.openNextScreen(new NewsDetailContentLayout(getMainActivity(), bundle), null);
            });

            listView.setAdapter(adapter);

            searchNews();
        }
    }
}
