/*
 * Shows the logged-in user's order history as a paged list. The constructor reads the saved
 * "ORDERHISTORY" view settings to pick the sort order and build the header, and the first resume
 * while logged in creates the paging adapter and requests page 1. Each request posts the current
 * search condition and sort to the order search service. The JSON reply is turned into lazy Order
 * views by convertJsonToOrder, rows already shown are filtered out on later pages, and the rest go
 * to the adapter on the UI thread. Tapping a row opens the detail screen, and a BusyGuard blocks
 * further taps until that screen returns.
 */
package jp.ralvovik.v2.ui.order_history;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.JsonReader;
import jp.ralvovik.model.Dates.OrderState;
import jp.ralvovik.model.Dates.OrderSubType;
import jp.ralvovik.model.Dates.OrderType;
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.PostponeType;
import jp.ralvovik.model.Dates.QuoteSide;
import jp.ralvovik.model.Dates.ReferenceFlag;
import jp.ralvovik.model.Dates.SettlementKind;
import jp.ralvovik.model.Dates.SettlementOrder;
import jp.ralvovik.model.Dates.TimeField;
import jp.ralvovik.model.Dates.Validity;
import jp.ralvovik.model.JsonBuilders.JsonObjectBuilder;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.OrderCache.Order;
import jp.ralvovik.model.WebClient.WebRequest;
import jp.ralvovik.model.WebClient.HttpResponse;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.ui.SearchConditionHeader;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.common.adapter.PagingAdapter;
import jp.ralvovik.v2.ui.common.layout.CustomListView;
import jp.ralvovik.v2.ui.order_history.OrderHistoryConditionHeaderView.ConditionForOrderHistory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The adapter is not made here but on the first onResumeScreen, so it stays null until a resume
 * happens while logged in.
 */
@SuppressLint("ViewConstructor")
public class OrderHistoryContentLayout extends BaseContentGroupLayout {

    /**
     * Set to locked when a row is tapped and cleared in onBackFromNextScreen; the row click
     * handler returns early while isBusy() reports true, so a second tap does not open a second
     * detail screen.
     */
    private final BusyGuard fireControlTimer = new BusyGuard();
    /**
     * Holds the ConditionForOrderHistory that every request reads and that onDestroy saves to the
     * app settings.
     */
    SearchConditionHeader conditionHeader;
    /**
     * Starts as EXECDATE_DESC and is replaced by the saved code; its sortName and sortOrder go
     * into each request's table condition.
     */
    SortOrder sortOrder;
    /**
     * Only one dialog handle is kept; hideProgress dismisses it and clears the field.
     */
    private AlertDialog progressDialog;
    private CustomListView listView;
    /**
     * Null until the first resume while logged in.
     */
    private OrderHistoryPagingAdapter adapter;

    /**
     * The sort order is settled before setupView runs, because setupView uses it to preselect the
     * header's sort item.
     */
    public OrderHistoryContentLayout(MainActivity mainActivity, Bundle parameters) {
        super(mainActivity, parameters);
        this.sortOrder = SortOrder.EXECDATE_DESC;

        setRequireLogin(true);
        setEnabledFXService(false);
        setShowSecondBar(false); // クエリーバーを表示しない
        setRootScreenId(7);
        setTitle(R.string.MENUITEM_ORDER_HISTORY);

        Map map = mainActivity.getFXManager().getAppSettings().getViewSettings("ORDERHISTORY");
        if (map != null && map.get("sortOrder") != null) {
            // For example, a saved code of 1 selects CP_ASC; a code that matches no constant makes
            // getByCode return null.
            int code = (Integer) map.get("sortOrder");
            sortOrder = SortOrder.getByCode(code);
        }
        setupView(map);
    }

    /**
     * Only the currency pair, orderId and orderSubId are read eagerly. Every other getter parses
     * its field from the JSON on each call through the one shared JsonReader, so calling a getter
     * again repeats the parse.
     */
    public static Order convertJsonToOrder(final AppContext session, JSONObject jsorder) {
        final JsonReader builder = new JsonReader();
        builder.source = session;
        builder.json = jsorder;
        // Read first because the price getters below scale their values by this pair.
        final CurrencyPair cp = builder.getCurrencyPair("symbolCode");
        final String orderId = jsorder.optString("orderId");
        final OrderSubType orderSubId = builder.getOrderSubType("orderSubId");
        return new Order() {
            @Override
            public String getId() {
                // Joins orderId and sub id, so a main order and its sub orders that share one
                // orderId still get distinct ids; this id is what page deduplication compares.
                return OrderCache.makeId(orderId, orderSubId);
            }

            @Override
            public String getOrderId() {
                return orderId;
            }

            @Override
            public OrderSubType getOrderSubId() {
                return orderSubId;
            }

            @Override
            public IntField getVersion() {
                // Parsed straight from the JSON string rather than through the reader.
                return IntField.parse(jsorder.optString("version"));
            }

            @Override
            public CurrencyPair getSymbolCode() {
                return cp;
            }

            @Override
            public BuySellType getBuySellType() {
                return builder.getBuySellType("buySellType");
            }

            @Override
            public OrderType getOrderType() {
                return builder.getOrderType("orderType");
            }

            @Override
            public SettlementKind getOrderDiv() {
                return builder.getOrderKind("orderDiv");
            }

            @Override
            public IntField getOpenClose() {
                return builder.getAmount("openClose");
            }

            @Override
            public DateField getOrderExpireDate() {
                return builder.getDateDay("orderExpireDate");
            }

            @Override
            public TimeField getOrderExpireTime() {
                return builder.getTimeOfDay("orderExpireTime");
            }

            @Override
            public Validity getOrderExpireType() {
                return builder.getValidity("orderExpireType");
            }

            @Override
            public IntField getCancelableFlag() {
                return builder.getAmount("cancelableFlag");
            }

            @Override
            public IntField getCorrectableFlag() {
                return builder.getAmount("correctableFlag");
            }

            @Override
            public IntField getOrderQty() {
                return builder.getAmount("orderQty");
            }

            @Override
            public DateTime getOrderReceivedDate() {
                return builder.getDateTimeMinutes("orderReceivedDate");
            }

            @Override
            public DateTime getOrderCancelDateTime() {
                return builder.getDateTimeMinutes("orderCancelDateTime");
            }

            @Override
            public OrderState getOrderStatus() {
                return builder.getOrderState("orderStatus");
            }

            @Override
            public ReferenceFlag getStraddle() {
                return builder.getReferenceFlag("straddle");
            }

            @Override
            public SettlementOrder getCloseSeq() {
                return builder.getSettlementOrder("closeSeq");
            }

            @Override
            public PostponeType getCloseOption() {
                return builder.getPostponeType("closeOption");
            }

            @Override
            public DateTime getExecuteDate() {
                return builder.getDateTimeMinutes("executeDate");
            }

            @Override
            public DecimalField getExecPrice() {
                return builder.getScaledPrice("execPrice", cp);
            }

            @Override
            public IntField getExecQty() {
                return builder.getAmount("execQty");
            }

            @Override
            public IntField getPipSpread() {
                return builder.getAmount("pipSpread");
            }

            @Override
            public IntField getAcceptSpread() {
                return builder.getAmount("acceptSpread");
            }

            @Override
            public DecimalField getTriggerPrice() {
                return builder.getScaledPrice("triggerPrice", cp);
            }

            @Override
            public DecimalField getOrderPrice() {
                return builder.getScaledPrice("orderPrice", cp);
            }

            @Override
            public DecimalField getAdjPrice() {
                return builder.getScaledPrice("adjPrice", cp);
            }

            @Override
            public String getPositionId() {
                return builder.optStringValue("positionId");
            }

            @Override
            public DateTime getActivateDateTime() {
                return builder.getDateTimeMinutes("activateDateTime");
            }

            @Override
            public QuoteSide getActivateTargetRate() {
                // Takes the raw string from the reader and maps it with QuoteSide.parseCode.
                return QuoteSide.parseCode(builder.optStringValue("activateTargetRate"));
            }

            @Override
            public DecimalField getActivatePrice() {
                // The activation price is parsed by OrderCache from the whole reader, not from a
                // single key here.
                return OrderCache.parseActivatePrice(builder);
            }

            @Override
            public CurrencyPair getActivateSymbolCode() {
                return builder.getCurrencyPair("activateSymbolCode");
            }

            @Override
            public IntField getSlippage() {
                return builder.getAmount("slippage");
            }
        };
    }

    /**
     * Always asks for page 1. Refresh, a new condition, a sort change, a reset and the first
     * resume all come through here.
     */
    final void getOrderInformationByCondition() {
        getOrderInformationByCondition(1/*pageIndex*/);
    }

    /**
     * Shows a progress dialog, builds the search DTO from the condition header and sort order, and
     * sends it. On success the rows are merged into the adapter on the UI thread; on failure an
     * error dialog is shown.
     */
    private void getOrderInformationByCondition(final int pageIndex) {
        // Dismisses any earlier dialog before showing a new one, because replacing the field would
        // otherwise lose the earlier dialog's handle and leave it on screen.
        hideProgress();
        progressDialog = getMainActivity().showProgress();

        final WebRequest request = getMainActivity().raptor.createRequest("/condor-server-ws/services/orderSearchService/getOrderInfomationByCondition");
        JsonObjectBuilder tableResultCondition = new JsonObjectBuilder();
        // Pages hold 20 rows and are numbered from 1: the first load passes 1, and the read-more
        // footer passes the adapter's page index plus one.
        tableResultCondition.putInt("pageRowSize", 20);
        tableResultCondition.putInt("pageIndex", pageIndex);
        // CP_ASC sends symbolCode with ASC, while EXECDATE_DESC carries null for both values.
        tableResultCondition.putString("sortname", sortOrder.sortName);
        tableResultCondition.putString("sortorder", sortOrder.sortOrder);
        ConditionForOrderHistory condition = (ConditionForOrderHistory) conditionHeader.getCondition();
        JsonObjectBuilder searchCondition = new JsonObjectBuilder();
        searchCondition.putString("orderReceivedDateTimeFrom", condition.getDateTimeRange().getStart().format());
        searchCondition.putString("orderReceivedDateTimeTo", condition.getDateTimeRange().getEnd().format());
        // The currency pair, order division and side filters are added only when the condition
        // sets them.
        if (condition.getCPCode() != null) {
            searchCondition.putString("symbolCode", condition.getCPCode());
        }
        if (condition.getOrderDiv() != null) {
            // 決済の検索には検索用の区分を使う
            searchCondition.putInt("orderDiv", (condition.getOrderDiv() == SettlementKind.CLOSE ? SettlementKind.SEARCHINGCLOSE : condition.getOrderDiv()).code);
        }
        if (condition.getSide() != null) {
            searchCondition.putInt("side", condition.getSide().code);
        }
        searchCondition.putObject("tableResultConditionDto", tableResultCondition);
        request.body.putObject("orderSearchConditionDto", searchCondition);

        getMainActivity().raptor.request(request)
                .thenApply(response -> {
                    final HttpResponse responseObject = (HttpResponse) response;
                    // View.post moves the UI work onto the main thread, whatever thread runs the
                    // response callback.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs even if onPauseScreen already dismissed the dialog, since
                            // hideProgress does nothing when the field is null.
                            hideProgress();
                            Set<String> dups = new HashSet<>();
                            // On pages after the first, the ids of rows already in the adapter are
                            // collected, so rows the server returns again are not listed twice.
                            // Page 1 skips this, because it is a fresh result.
                            if (pageIndex > 1) {
                                CollectionUtils.forEach(adapter.getItems(), new CollectionUtils.Callback<Order>() {
                                    public void onEach(Order order) {
                                        dups.add(order.getId());
                                    }
                                });
                            }
                            List<Order> items = new ArrayList<>();
                            JSONObject json = responseObject.parseJson();
                            JSONArray orders = json.optJSONArray("orderSearchDtos");
                            // Equivalent to i < length; an empty array adds no rows.
                            for (int i = 0; i <= orders.length() - 1; i++) {
                                Order order = convertJsonToOrder(getMainActivity().raptor, orders.optJSONObject(i));
                                if (!dups.contains(order.getId())) {
                                    items.add(order);
                                }
                            }
                            // The adapter gets the server's paging info together with only the
                            // new, non-duplicate rows.
                            adapter.rebuild(
                                    json.optJSONObject("pagingResultDto"),
                                    items);
                            adapter.notifyDataSetChanged();
                            // A first page comes from a new condition, sort or refresh, so the
                            // list is scrolled back to the top.
                            if (pageIndex == 1) {
                                listView.setSelection(0);
                            }
                        }
                    });
                    return null;
                })
                .consumer = error -> post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        showErrorDialog(null, AppContext.describeError(error), getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
                    }
                });
    }

    /**
     * Safe to call repeatedly; a second call finds the field null and does nothing.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Builds the column header strip and the condition header with its sort options, wires the
     * condition callbacks to reload page 1, and adds a refresh button to the top bar.
     */
    private void setupView(Map map) {
        View headerguide = LayoutInflater.from(getContext()).inflate(R.layout.order_history_header, null);
        // All six column titles get the theme's RECT_BACKGROUND_COLOR as their text color.
        int[] headers = {R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6};
        for (int id : headers)
            ((TextView) headerguide.findViewById(id)).setTextColor(getThemeManager().getColorFromKey("RECT_BACKGROUND_COLOR"));

        Bitmap headerImage = getThemeManager().getBitmapFromKey("table_header_20");
        // The strip is as tall as the header bitmap, and the bitmap is tiled horizontally so it
        // fills the full width.
        headerguide.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerImage.getHeight()));
        BitmapDrawable headerbg = new BitmapDrawable(getResources(), headerImage);
        headerbg.setTileModeX(Shader.TileMode.REPEAT);
        headerguide.setBackground(headerbg);
        LinearLayout listheader = findViewById(R.id.layout_list_header);
        listheader.addView(headerguide, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Built from the same saved settings map, so it starts from the saved condition.
        this.conditionHeader = new OrderHistoryConditionHeaderView(getContext(), map);
        List<SortOrderItem> sortOrderItems = new ArrayList<>();
        // One sort item per enum constant, in declaration order, with the code, the enum itself as
        // data, and its label.
        CollectionUtils.forEach(Arrays.asList(SortOrder.values()), new CollectionUtils.Callback<SortOrder>() {
            @Override
            public void onEach(SortOrder sortOrder) {
                sortOrderItems.add(new SortOrderItem(sortOrder.code, sortOrder, sortOrder.text));
            }
        });
        conditionHeader.setSortOrderItems(sortOrderItems.toArray(new SortOrderItem[sortOrderItems.size()]));
        conditionHeader.setSortOrderSelectedItem(sortOrder.text, sortOrder.code);
        conditionHeader.setConditionHeaderListener(new SearchConditionHeader.ConditionHeaderListener() {
            @Override
            public void onClickCondition() {
                // The input screen starts from the current condition; its callback stores the new
                // condition and then reloads page 1.
                BaseContentGroupLayout inputLayout = new OrderHistoryConditionHeaderView.OrderHistoryConditionInputLayout(getMainActivity(),
                        conditionHeader.getCondition(),
                        condition -> {
                            conditionHeader.setCondition(condition);
                            getOrderInformationByCondition();
                        }
                );
                inputLayout.setRootScreenId(getScreenId());
                openNextScreen(inputLayout, null);
            }

            @Override
            public void onChangeOrder(SortOrderItem selectedOrder) {
                // The field must be set before the request, because the request reads sortOrder
                // for its sort name and direction.
                sortOrder = (SortOrder) selectedOrder.data;
                getOrderInformationByCondition();
                ((ConditionForOrderHistory) conditionHeader.getCondition()).sortOrder = sortOrder; // 永続化
            }

            @Override
            public void onResetCondition() {
                getOrderInformationByCondition();
            }
        });
        listheader.addView(conditionHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        this.listView = this.findViewById(R.id.list_rate);
        ImageView refreshButton = new ImageView(getContext(), null, R.style.btn_bottom_bar);
        refreshButton.setImageResource(R.drawable.baseline_refresh_white_24);
        refreshButton.setBackgroundResource(R.drawable.bg_gradient_state);
        refreshButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // 5 dp of padding on each side is converted to pixels; at a density of 2.0 that is 10 px.
        refreshButton.setPadding((int) (5 * getResources().getDisplayMetrics().density), 0, (int) (5 * getResources().getDisplayMetrics().density), 0);
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getOrderInformationByCondition();
            }
        });
        addLayoutToRightTopBar(refreshButton);
    }

    @Override
    public void onBackFromNextScreen(Object returnObject) {
        // Reopens row taps once the detail screen returns.
        fireControlTimer.locked = false;
    }

    @Override
    public View onCreateContentLayout(Bundle savedInstanceState) {
        // setupView looks up R.id.layout_list_header and R.id.list_rate inside this inflated
        // layout.
        return LayoutInflater.from(getContext()).inflate(R.layout.rate_base, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Saves the condition, including the sort order that onChangeOrder stored on it, then
        // closes any open dialog.
        ConditionForOrderHistory cond = (ConditionForOrderHistory) conditionHeader.getCondition();
        cond.saveCondition(getFXManager().getAppSettings());
        hideProgress();
    }

    @Override
    public void onPauseScreen() {
        // Closes the dialog when the screen pauses; a response that arrives later still updates
        // the list.
        super.onPauseScreen();
        hideProgress();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();

        // While logged out nothing is built, so the adapter stays null and a later resume tries
        // again.
        if (getMainActivity().raptor.userInfo.isLoggedOut()) {
            return;
        }
        // Only the first successful resume builds the adapter and loads data; later resumes keep
        // the list as it is.
        if (adapter == null) {
            adapter = new OrderHistoryPagingAdapter(getContext());
            adapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (fireControlTimer.isBusy()) {
                        return;
                    }
                    fireControlTimer.locked = true;
                    Order item = adapter.getItem(position);

                    // The detail screen gets the tapped order's id and sub id code, plus the order
                    // ids of all loaded rows in list order.
                    Bundle params = new Bundle();
                    params.putString("order_id", item.getOrderId());
                    params.putInt("order_sub_id", item.getOrderSubId().code);
                    String[] orderIds = CollectionUtils.mapToStrings(adapter.getItems(), new CollectionUtils.StringMapper<Order>() {
                        @Override
                        public String map(Order order) {
                            return order.getOrderId();
                        }
                    });
                    // For example, rows with order ids [A, A, B], where a main and a sub order
                    // share A, become [A, B].
                    LinkedHashSet<String> set = new LinkedHashSet<>(Arrays.asList(orderIds)); // 順序を保持して重複除去
                    params.putStringArrayList("order_id_list", new ArrayList<>(set));

                    BaseContentGroupLayout detailLayout = new OrderHistoryDetailContentLayout(getMainActivity(), params);
                    openNextScreen(detailLayout, null);
                }
            });
            listView.setAdapter(this.adapter);
            getOrderInformationByCondition();
        }
    }

    /**
     * Each code is stored in the view settings and used as the sort item's code; each text is the
     * label shown in the sort picker.
     */
    public enum SortOrder {
        EXECDATE_DESC(0, "新しい順", null, null),                   // 約定日時降順
        CP_ASC(1, "通貨ペア順", "symbolCode", "ASC");  // 銘柄コード昇順
        public final int code;
        public final String text;
        public final String sortName;
        public final String sortOrder;

        SortOrder(int code, String text, String sortName, String sortOrder) {
            this.code = code;
            this.text = text;
            this.sortName = sortName;
            this.sortOrder = sortOrder;
        }

        /**
         * Linear search over the constants; a code that matches none gives null.
         */
        public static SortOrder getByCode(int code) {
            for (SortOrder value : SortOrder.values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return null;
        }

        /**
         * Labels in declaration order, so index 0 is the EXECDATE_DESC label.
         */
        public static String[] getTextArray() {
            List<String> result = new ArrayList<>();
            for (SortOrder value : SortOrder.values()) {
                result.add(value.text);
            }
            return result.toArray(new String[result.size()]);
        }

        /**
         * For example, "1" gives CP_ASC, while a non-numeric string or an unknown code gives null.
         */
        public static SortOrder parse(String value) {
            try {
                return getByCode(Integer.parseInt(value));
            } catch (NumberFormatException ex) {
                return null;
            }
        }

    }

    /**
     * Row clicks go through a listener attached to each row view rather than through the ListView.
     * The listener receives a null parent, and the position is also passed as the id.
     */
    class OrderHistoryPagingAdapter extends PagingAdapter<Order> {
        private AdapterView.OnItemClickListener listener;

        public OrderHistoryPagingAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(final int position, View convertView) {
            OrderHistoryPagingItemLayout v;
            // New row views are made clickable and focusable; recycled ones are reused as they
            // are.
            if (convertView == null) {
                v = new OrderHistoryPagingItemLayout(mainActivity);
                v.setClickable(true);
                v.setFocusable(true);
            } else {
                v = (OrderHistoryPagingItemLayout) convertView;
            }
            Order item = getItem(position);
            v.setItem(item);
            if (this.listener != null) {
                // A new click listener is attached on every bind, so a recycled row reports the
                // position it now shows.
                v.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(null, v, position, position);
                    }
                });
            }
            return v;
        }

        @Override
        public void addReadMore() {
            // Adds the read-more footer only when none is present, so repeated calls leave a
            // single footer.
            if (listView.getFooterViewsCount() <= 0) {
                final PagingAdapter self = this;
                listView.addFooter(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Requests the page after the adapter's current one, for example page 2
                        // while page 1 is shown.
                        getOrderInformationByCondition(self.getPageIndex() + 1);
                    }
                });
                listView.setAdapter(adapter);
            }
        }

        @Override
        public void removeReadMore() {
            listView.removeFooter();
        }

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    /**
     * One list row: the currency pair with its two flags, the received time, the division, the
     * side, the straddle flag, an order-type summary and the quantity.
     */
    class OrderHistoryPagingItemLayout extends LinearLayout {

        private MainActivity mainActivity;

        private TextView textCp, textOrderDateTime, textOrderDiv, textBuySell, textStraddle,
                textOrderType, textOrderQty;
        private ImageView flagL, flagR;

        public OrderHistoryPagingItemLayout(MainActivity mainActivity) {
            super(mainActivity);
            this.mainActivity = mainActivity;
            setupView();
        }

        /**
         * Any argument that is not an Order is ignored, and the row keeps its previous contents.
         */
        public void setItem(Object item) {
            if (!(item instanceof Order)) {
                return;
            }
            ThemeManager res = mainActivity.getThemeManager();
            Order order = (Order) item;
            textCp.setText(order.getSymbolCode().symbolText);
            flagL.setImageBitmap(order.getSymbolCode().currencyFlags.baseFlag.getSmallFlag(res));
            flagR.setImageBitmap(order.getSymbolCode().currencyFlags.quoteFlag.getSmallFlag(res));
            DateTime orderReceivedDate = order.getOrderReceivedDate();
            // An order without a received date shows "-".
            textOrderDateTime.setText(orderReceivedDate != null ? orderReceivedDate.toShortString() : "-");
            textOrderDiv.setText(order.getOrderDiv().shortLabel);
            // BUY gets the buy styling; every other side gets the sell styling.
            if (order.getBuySellType() == BuySellType.BUY) {
                res.setupBuyLabel(textBuySell);
            } else {
                res.setupSellLabel(textBuySell);
            }
            textBuySell.setText(order.getBuySellType().label);
            textStraddle.setText(order.getStraddle().shortLabel);

            // The summary is the order label followed by one value chosen by order type. The final
            // trim removes the trailing space when no value is added, so a NARI order without an
            // execution price shows just the label.
            StringBuilder orderTypeSet = new StringBuilder();

            orderTypeSet.append(OrderType.orderLabel(order));
            orderTypeSet.append(" ");

            // Order types that no case names show only the label.
            switch (order.getOrderType()) {
                case NARI:
                    //「区分」＋　約定レート
                    if (order.getExecPrice() != null) {
                        orderTypeSet.append(order.getExecPrice());
                    }
                    break;
                case SASI:
                    // For stream sub orders the execution price comes first, with the order price
                    // as the fallback.
                    if (order.getOrderSubId().stream) {
                        //STPサブの場合、「区分」＋「約定レート」
                        if (order.getExecPrice() != null){
                            orderTypeSet.append(order.getExecPrice());
                            break;
                        } else if (order.getOrderPrice() != null) {
                            orderTypeSet.append(order.getOrderPrice());
                            break;
                        }
                    } else {
                        //「区分」＋「指値レート」
                        if (order.getOrderPrice() != null ){
                            orderTypeSet.append(order.getOrderPrice());
                            break;
                        } else {
                            //STPメインの場合、「区分」＋ pip値 ＋ 「pips」
                            if (order.getPipSpread() != null) {
                                orderTypeSet.append(order.getPipSpread());
                                orderTypeSet.append("pips");
                            }
                            break;
                        }
                    }
                    break;
                case CSASI://通常のSTP(CSASI)、IFOの1st(TCSASI)、IFOの3rd(TRICSASI)の値
                case TCSASI:
                case TRICSASI:
                case BACSASI:
                    //「区分」＋トリガー値
                    if (order.getTriggerPrice() != null) {
                        orderTypeSet.append(order.getTriggerPrice());
                        break;
                    } else  if (order.getPipSpread() != null) {
                        orderTypeSet.append(order.getPipSpread());
                        orderTypeSet.append("pips");
                        break;
                    }
                    break;
                case TRAIL://通常TRAIL(TRAIL)、IFO の 2nd(TRITRAIL)の値
                case TRITRAIL:
                    // Trailing orders show the adjusted price.
                    if (order.getAdjPrice() != null) {
                        orderTypeSet.append(order.getAdjPrice());
                    }
                    break;
                case TNARI://成行
                    //「区分」＋　約定レート
                    if (order.getExecPrice() != null) {
                        orderTypeSet.append(order.getExecPrice());
                    }
                    break;
                case TSASI: //IFO の 2nd,3rd
                case TRISASI:
                    // The order price comes first, with the pip spread plus "pips" as the
                    // fallback.
                    if (order.getOrderPrice() != null) {
                        orderTypeSet.append(order.getOrderPrice());
                        break;
                    } else if (order.getPipSpread() != null) {
                        orderTypeSet.append(order.getPipSpread());
                        orderTypeSet.append("pips");
                        break;
                    }
                    break;
                case CPTRIGGER:
                    // Activation orders show the activation price parsed from the order.
                    if (order.getActivatePrice() != null) {
                        orderTypeSet.append(order.getActivatePrice());
                    }
                    break;
            }

            textOrderType.setText(orderTypeSet.toString().trim());
            // The order quantity is shown with digit grouping.
            textOrderQty.setText(order.getOrderQty().toGroupedString());


        }

        public void setupView() {
            // Inflates the row layout straight into this view and caches the child views that
            // setItem fills on every bind.
            View v = LayoutInflater.from(getContext()).inflate(R.layout.order_history_item, this, true);
            textCp = v.findViewById(R.id.currency_pair);
            flagL = v.findViewById(R.id.po_flag1);
            flagR = v.findViewById(R.id.po_flag2);
            textOrderDateTime = v.findViewById(R.id.tv_orderDatetime);
            textOrderDiv = v.findViewById(R.id.type);
            textBuySell = v.findViewById(R.id.po_bid_ask);
            textStraddle = v.findViewById(R.id.tv_cross_order);
            textOrderType = v.findViewById(R.id.tv_execution_condition);
            textOrderQty = v.findViewById(R.id.tv_lot_Number);
        }
    }
}
