/*
 * Shows a paged, filterable and sortable list of executed trades fetched from a server search
 * service. The constructor restores the saved sort order and builds the column header, the
 * condition header and a refresh button. onResumeScreen creates the adapter on the first resume
 * while logged in and starts the first fetch. Each fetch posts a 20-row page request, and on the
 * UI thread turns the JSON rows into Contract views and rebuilds the adapter. Tapping a row opens
 * a detail screen, and a lock blocks further taps until the user returns. The search condition is
 * saved when the screen is destroyed.
 */
package jp.ralvovik.v2.ui.dealing_history;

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
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.BusyGuard;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.ui.SearchConditionHeader;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.common.adapter.PagingAdapter;
import jp.ralvovik.v2.ui.common.layout.CustomListView;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class DealingHistoryContentLayout extends BaseContentGroupLayout {

    /**
     * Read-only view of one trade history row. The list rows read it for display, and toJsonString
     * turns it back into JSON for the detail screen.
     */
    interface Contract {
        String getChannelName();

        Dates.IntField getChannel();

        Dates.IntField getCommission();

        String getExecId();

        Dates.IntField getExecQty();

        Dates.DateTime getNewExecDate();

        Dates.DecimalField getNewExecRate();

        String getOrderId();

        Dates.OrderSubType getOrderSubId();

        Dates.OrderType getOrderType();

        Dates.DecimalField getPipProfitLoss();

        String getPositionId();

        Dates.DecimalField getRate();

        Dates.DateTime getSettleExecDate();

        Dates.DecimalField getSettleExecRate();

        Dates.IntField getSettleProfitLoss();

        Dates.SettlementStatus getSettleType();

        Dates.BuySellType getSide();

        Dates.ReferenceFlag getStraddle();

        Dates.IntField getSwapProfitLoss();

        CurrencyPair getSymbolCode();

        Dates.IntField getTotalProfitLoss();

        Dates.DecimalField getYenConvertRate();

        String toJsonString();
    }

    /**
     * The currency pair and settlement type are parsed once, up front. Every other getter reads
     * from the JSON each time it is called. Price getters are scaled by the row's pair, and the
     * settlement-only getters return null unless settleType is CLOSE.
     */
    public static Contract convertJsonToContract(final AppContext raptor, final JSONObject json) {
        final Dates.JsonReader reader = new Dates.JsonReader();
        reader.source = raptor;
        reader.json = json;

        // Resolved once because newExecRate, rate, settleExecRate and yenConvertRate all need this
        // pair for scaling.
        final CurrencyPair cp = reader.getCurrencyPair("symbolCode");
        final Dates.SettlementStatus settleType;

        final String settleTypeText = reader.optStringValue("settleType");
        // A missing or empty settleType gives null, which every getter treats as not CLOSE; the
        // list row then shows "-" for the type.
        if (settleTypeText == null || settleTypeText.isEmpty()) {
            settleType = null;
        } else {
            settleType = Dates.SettlementStatus.parseCode(settleTypeText);
        }

        return new Contract() {
            public String getChannelName() {
                return json.optString("channelName");
            }

            public String toJsonString() {
                return json.toString();
            }

            public Dates.IntField getChannel() {
                return reader.getAmount("channel");
            }

            public Dates.IntField getCommission() {
                return reader.getAmount("commission");
            }

            public String getExecId() {
                return json.optString("execId");
            }

            public Dates.IntField getExecQty() {
                return reader.getAmount("execQty");
            }

            public Dates.DateTime getNewExecDate() {
                return reader.getDateTimeMinutes("newExecDate");
            }

            public Dates.DecimalField getNewExecRate() {
                return reader.getScaledPrice("newExecRate", cp);
            }

            public String getOrderId() {
                return json.optString("orderId");
            }

            public Dates.OrderSubType getOrderSubId() {
                return reader.getOrderSubType("orderSubId");
            }

            public Dates.OrderType getOrderType() {
                return reader.getOrderType("orderType");
            }

            public Dates.DecimalField getPipProfitLoss() {
                return reader.getPrice("pipProfitLoss");
            }

            public String getPositionId() {
                return json.optString("positionId");
            }

            public Dates.DecimalField getRate() {
                return reader.getScaledPrice("rate", cp);
            }

            public Dates.DateTime getSettleExecDate() {
                // For an OPEN row or a null type this returns null, so the list row shows an empty
                // date for any non-OPEN row that is not CLOSE.
                return settleType == Dates.SettlementStatus.CLOSE ? reader.getDateTimeMinutes("settleExecDate") : null;
            }

            public Dates.DecimalField getSettleExecRate() {
                return settleType == Dates.SettlementStatus.CLOSE ? reader.getScaledPrice("settleExecRate", cp) : null;
            }

            public Dates.IntField getSettleProfitLoss() {
                return settleType == Dates.SettlementStatus.CLOSE ? reader.getAmount("settleProfitLoss") : null;
            }

            public Dates.SettlementStatus getSettleType() {
                return settleType;
            }

            public Dates.BuySellType getSide() {
                return reader.getBuySellType("side");
            }

            public Dates.ReferenceFlag getStraddle() {
                return reader.getReferenceFlag("straddle");
            }

            public Dates.IntField getSwapProfitLoss() {
                return settleType == Dates.SettlementStatus.CLOSE ? reader.getAmount("swapProfitLoss") : null;
            }

            public CurrencyPair getSymbolCode() {
                return cp;
            }

            public Dates.IntField getTotalProfitLoss() {
                return settleType == Dates.SettlementStatus.CLOSE ? reader.getAmount("totalProfitLoss") : null;
            }

            public Dates.DecimalField getYenConvertRate() {
                // 円評価用の通貨ペアがあればそのスケールで読む
                final CurrencyPair yecCp = (cp.yenEvaluationSymbolCode != null) ? raptor.marketData.getPairByCode((int) cp.yenEvaluationSymbolCode.value) : cp;
                return reader.getScaledPrice("yenConvertRate", yecCp);
            }
        };
    }

    /**
     * Sort choices for the search request. code is the persisted key and the SortOrderItem id,
     * while sortName and sortOrder fill the request's sortname and sortorder fields; EXECDATE_DESC
     * carries null for both.
     */
    public enum SortOrder {
        EXECDATE_DESC(0, "新しい順", null, null),
        CP_ASC(1, "通貨ペア順", "symbolCode", "ASC"),
        ;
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
         * Linear scan over all constants; an unknown code such as 5 returns null.
         */
        public static SortOrder getByCode(int code) {
            for (SortOrder cp : SortOrder.values()) {
                if (cp.code == code)
                    return cp;
            }
            return null;
        }

        /**
         * Labels come out in declaration order, so index i matches values()[i].
         */
        public static String[] getTextArray() {
            List<String> list = new ArrayList<>();
            for (SortOrder cp : SortOrder.values()) {
                list.add(cp.text);
            }
            return list.toArray(new String[list.size()]);
        }

        /**
         * Both non-numeric input such as "abc" and an unknown numeric code give null.
         */
        public static SortOrder parse(String value) {
            try {
                return getByCode(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * Stays null until the first resume while logged in; onResumeScreen uses that null as its
     * signal to create the adapter and fetch.
     */
    private DealingHistoryPagingAdapter adapter;
    private CustomListView listView;
    /**
     * At most one progress dialog is kept here; every new fetch dismisses the old one first.
     */
    private AlertDialog progressDialog;

    /**
     * Set on a row tap so further taps open no second detail screen; cleared in
     * onBackFromNextScreen.
     */
    private final BusyGuard fireControlTimer = new BusyGuard();

    /**
     * Clears the field after dismissing, so repeated calls do nothing.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    SearchConditionHeader conditionHeader;
    /**
     * Default order, which the constructor may replace with the order saved under the view
     * settings.
     */
    SortOrder sortOrder = SortOrder.EXECDATE_DESC;

    public DealingHistoryContentLayout(MainActivity mainActivity) {
        super(mainActivity);
        setRequireLogin(true);
        setEnabledFXService(false);
        setShowSecondBar(false);
        setRootScreenId(8);
        setTitle(R.string.MENUITEM_TRADE_HISTORY);

        // Saved settings for this screen; the same map also seeds the condition header in
        // setupView.
        Map data = mainActivity.getFXManager().getAppSettings().getViewSettings("CONTRACTHISTORY");

        if (data != null && data.get("sortOrder") != null) {
            // The stored value is cast to int and mapped back to its enum constant through its
            // code.
            sortOrder = SortOrder.getByCode((int) data.get("sortOrder"));
        }

        // Runs after sortOrder is restored, because setupView marks the selected sort item from
        // it.
        setupView(data);
    }

    @Override
    public View onCreateContentLayout(Bundle param) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.rate_base, null);
        return view;
    }

    private void setupView(Map data) {
        // テーブルヘッダー部分
        View headerCustom = LayoutInflater.from(getContext()).inflate(R.layout.dealing_history_header, null);
        // textView のカラー設定
        int[] textViewIds = new int[]{R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv7, R.id.tv8, R.id.tv10};
        for (int textViewId : textViewIds) {
            TextView textView = headerCustom.findViewById(textViewId);
            // Header labels take the theme's RECT_BACKGROUND_COLOR as their text color.
            textView.setTextColor(getThemeManager().getColorFromKey("RECT_BACKGROUND_COLOR"));
        }
        // The theme bitmap fixes the header row height and, tiled across, forms its background, so
        // the header height follows the theme image.
        Bitmap bitmap = getThemeManager().getBitmapFromKey("table_header_20");
        // header の高さを設定
        headerCustom.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, bitmap.getHeight()));
        // 背景画像を敷き詰め
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        // Only the X axis repeats; the height already equals the bitmap height.
        drawable.setTileModeX(Shader.TileMode.REPEAT);
        headerCustom.setBackground(drawable);

        LinearLayout layout = (LinearLayout) this.findViewById(R.id.layout_list_header);
        layout.addView(headerCustom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        conditionHeader = new DealingHistoryConditionHeaderView(getContext(), data);
        // ソート用データ
        ArrayList<SortOrderItem> sortOrderItems = new ArrayList<>();
        // One item per enum constant, with the constant itself as data, so onChangeOrder can cast
        // it back.
        CollectionUtils.forEach(Arrays.asList(SortOrder.values()), cp -> {
            sortOrderItems.add(new SortOrderItem(cp.code, cp, cp.text));
        });
        conditionHeader.setSortOrderItems(sortOrderItems.toArray(new SortOrderItem[sortOrderItems.size()]));
        // Preselects the restored order in the sort selector.
        conditionHeader.setSortOrderSelectedItem(sortOrder.text, sortOrder.code);

        conditionHeader.setConditionHeaderListener(new SearchConditionHeader.ConditionHeaderListener() {
            @Override
            public void onClickCondition() {
                // Opens the condition input screen seeded with the current condition; its callback
                // stores the new condition and refetches from page 1.
                DealingHistoryConditionHeaderView.DealingHistoryConditionInputLayout contentLayout = new DealingHistoryConditionHeaderView.DealingHistoryConditionInputLayout(getMainActivity(), conditionHeader.getCondition(), condition -> {
                    conditionHeader.setCondition(condition);
                    getContractInformationByCondition();
                });
                // Gives the input screen this screen's id as its root screen id.
                contentLayout.setRootScreenId(getScreenId());
                openNextScreen(contentLayout, null);
            }

            @Override
            public void onResetCondition() {
                getContractInformationByCondition();
            }

            @Override
            public void onChangeOrder(SortOrderItem selected) {
                // Set before fetching because the request reads this field. The condition's copy,
                // which is saved in onDestroy, is updated afterwards.
                sortOrder = (SortOrder) selected.data;
                getContractInformationByCondition();
                ((DealingHistoryConditionHeaderView.ConditionForDealingHistory) conditionHeader.getCondition()).sortOrder = sortOrder;
            }
        });

        layout.addView(conditionHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        listView = this.findViewById(R.id.list_rate);

        // Refresh button in the top bar; tapping it refetches from page 1 with the current
        // condition and order.
        ImageView refresh = new ImageView(getContext(), null, R.style.btn_bottom_bar);
        refresh.setImageResource(R.drawable.baseline_refresh_white_24);
        refresh.setBackgroundResource(R.drawable.bg_gradient_state);
        refresh.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Horizontal padding of 5 dp converted to pixels: at density 2.0 this is 10 px on each
        // side.
        refresh.setPadding((int) (5 * getResources().getDisplayMetrics().density), 0, (int) (5 * getResources().getDisplayMetrics().density), 0);
        refresh.setOnClickListener(v -> getContractInformationByCondition());
        addLayoutToRightTopBar(refresh);
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        // Dismisses the progress dialog so it does not outlive the visible screen.
        hideProgress();
    }

    @Override
    public void onDestroy() {
        // Stores the current search condition, including the sort order set in onChangeOrder, in
        // the app settings.
        super.onDestroy();
        ((DealingHistoryConditionHeaderView.ConditionForDealingHistory) conditionHeader.getCondition()).saveCondition(getFXManager().getAppSettings());
        hideProgress();
    }

    @Override
    public void onBackFromNextScreen(Object returnData) {
        // Unlocks the row-tap guard once the detail screen returns.
        fireControlTimer.locked = false;
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
        // Runs only while the adapter is null, so later resumes neither rebuild nor refetch. The
        // list keeps its rows until a refresh, a reset or a condition change.
        if (!getMainActivity().raptor.userInfo.isLoggedOut() && adapter == null) {
            adapter = new DealingHistoryPagingAdapter(getContext());
            adapter.setOnItemClickListener((parent, view, position, id) -> {
                if (fireControlTimer.isBusy()) {
                    return;
                }
                fireControlTimer.locked = true;
                Contract contract = adapter.getItem(position);
                Bundle b = new Bundle();
                b.putString("exec_id", contract.getExecId());
                // Every loaded contract is serialized, so the detail screen receives all loaded
                // rows along with the tapped exec id.
                ArrayList list = new ArrayList(Arrays.asList(CollectionUtils.mapToStrings(adapter.getItems(), Contract::toJsonString)));
                b.putStringArrayList("contract_list", list);
                openNextScreen(new DealingHistoryDetailContentLayout(getMainActivity(), b), null);
            });
            listView.setAdapter(adapter);

            getContractInformationByCondition();
        }
    }

    /**
     * A new search always starts at page 1, which replaces the rows and scrolls the list to the
     * top.
     */
    final void getContractInformationByCondition() {
        getContractInformationByCondition(1);
    }

    private void getContractInformationByCondition(int pageIndex) {
        // Dismisses any earlier dialog before showing a new one, so overlapping fetches leave only
        // one dialog.
        hideProgress();
        progressDialog = getMainActivity().showProgress();
        final WebClient.WebRequest request = getMainActivity().raptor.createRequest("/condor-server-ws/services/contractSearchService/getContractInfomationByCondition");
        JsonBuilders.JsonObjectBuilder tableBuilder = new JsonBuilders.JsonObjectBuilder();
        // 20 rows per page. pageIndex is 1-based: the first fetch sends 1, and the read-more
        // footer sends the current page plus 1.
        tableBuilder.putInt("pageRowSize", 20);
        tableBuilder.putInt("pageIndex", pageIndex);
        tableBuilder.putString("sortname", sortOrder.sortName);
        tableBuilder.putString("sortorder", sortOrder.sortOrder);

        DealingHistoryConditionHeaderView.ConditionForDealingHistory condition = (DealingHistoryConditionHeaderView.ConditionForDealingHistory) conditionHeader.getCondition();
        JsonBuilders.JsonObjectBuilder builder = new JsonBuilders.JsonObjectBuilder();
        // The date range is always sent; the pair, settlement and side filters are added only when
        // set.
        builder.putString("execDateTimeFrom", condition.getDateTimeRange().getStart().toDotString());
        builder.putString("execDateTimeTo", condition.getDateTimeRange().getEnd().toDotString());
        if (condition.getCPCode() != null) {
            builder.putString("symbolCode", condition.getCPCode());
        }
        if (condition.getSettleType() != null) {
            builder.putInt("settleType", condition.getSettleType().code);
        }
        if (condition.getSide() != null) {
            builder.putInt("side", condition.getSide().code);
        }

        builder.putObject("tableResultConditionDto", tableBuilder);

        request.body.putObject("contractSearchConditionDto", builder);

        // The result is handled inside post because it touches the adapter, the list and the
        // dialog, which belong to the UI thread.
        getMainActivity().raptor.request(request).thenApply(response -> {
            post(() -> {
                hideProgress();

                Set<String> execIds = new HashSet<>();

                // For later pages, the exec ids already in the list are collected. A row repeated
                // at a page boundary, such as a page 2 row whose exec id is already on page 1, is
                // then skipped. On page 1 the set stays empty and every row is kept.
                if (pageIndex > 1) {
                    CollectionUtils.forEach(adapter.getItems(), c -> {
                        execIds.add(c.getExecId());
                    });
                }

                List<Contract> contracts = new ArrayList<>();
                JSONObject json = ((WebClient.HttpResponse) response).parseJson();
                JSONArray contractSearchDtos = json.optJSONArray("contractSearchDtos");
                // optJSONArray returns null when "contractSearchDtos" is absent, and such a
                // response is treated as having no rows.
                for (int i = 0; contractSearchDtos != null && i < contractSearchDtos.length(); ++i) {
                    Contract contract = convertJsonToContract(getMainActivity().raptor, contractSearchDtos.optJSONObject(i));
                    if (!execIds.contains(contract.getExecId())) {
                        contracts.add(contract);
                    }
                }

                // Hands the server's paging result and the new rows to the adapter together.
                adapter.rebuild(json.optJSONObject("pagingResultDto"), contracts);
                adapter.notifyDataSetChanged();
                // Only a fresh search jumps to the top; appended pages keep the scroll position.
                if (pageIndex == 1) {
                    listView.setSelection(0);
                }
            });
            return null;
        }).consumer = error -> {
            post(() -> {
                hideProgress();
                showErrorDialog(null, AppContext.describeError(error), getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
            });
        };
    }

    /**
     * Paging adapter that adds or removes the list's read-more footer and builds one row view per
     * contract.
     */
    class DealingHistoryPagingAdapter extends PagingAdapter<Contract> {

        public DealingHistoryPagingAdapter(Context context) {
            super(context);
        }

        @Override
        public void addReadMore() {
            // Adds a footer only when none exists; tapping it fetches the next page. The adapter
            // is then set on the list again.
            if (listView.getFooterViewsCount() <= 0) {
                listView.addFooter(view1 -> getContractInformationByCondition(getPageIndex() + 1));
                listView.setAdapter(adapter);
            }
        }

        @Override
        public void removeReadMore() {
            listView.removeFooter();
        }

        private AdapterView.OnItemClickListener listener;

        public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * Reuses convertView when given, so one row layout serves many positions.
         */
        @Override
        public View getView(int position, View convertView) {
            DealingHistoryPagingItemLayout itemLayout;
            if (convertView == null) {
                itemLayout = new DealingHistoryPagingItemLayout(mainActivity);
                itemLayout.setClickable(true);
                itemLayout.setFocusable(true);
            } else {
                itemLayout = (DealingHistoryPagingItemLayout) convertView;
            }
            Object item = this.getItem(position);
            itemLayout.setItem(item);
            if (listener != null) {
                // Rebound on every bind, so a recycled row reports its current position. A null
                // parent is passed, and the position is used as the id.
                itemLayout.setOnClickListener(view -> DealingHistoryPagingAdapter.this.listener.onItemClick(null, view, position, position));
            }
            return itemLayout;
        }
    }

    class DealingHistoryPagingItemLayout extends LinearLayout {
        private MainActivity mainActivity;
        private TextView textCp;
        private ImageView flagL;
        private ImageView flagR;
        private TextView textExecDateTime;
        private TextView textSettleType;
        private TextView textBuySell;
        private TextView textExecPrice;
        private TextView textPipProfitLoss;
        private TextView textOrderQty;
        private TextView textTotalProfitLoss;
        private TextView textSettleProfitLoss;

        public DealingHistoryPagingItemLayout(MainActivity mainActivity) {
            super(mainActivity);
            this.mainActivity = mainActivity;
            setupView();
        }

        public void setupView() {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dealing_history_item_data, this, true);

            textCp = view.findViewById(R.id.currency_pair);
            flagL = view.findViewById(R.id.po_flag1);
            flagR = view.findViewById(R.id.po_flag2);
            textExecDateTime = view.findViewById(R.id.tv_orderDatetime);
            textExecPrice = view.findViewById(R.id.tv_executionCondition);
            textPipProfitLoss = view.findViewById(R.id.tv_pip_prpfit_loss);
            textSettleType = view.findViewById(R.id.type);
            textBuySell = view.findViewById(R.id.po_bid_ask);
            textOrderQty = view.findViewById(R.id.tv_lotNumber);
            textTotalProfitLoss = view.findViewById(R.id.tv_tread_profit_loss);
            textSettleProfitLoss = view.findViewById(R.id.tv_settle_profit_loss);
        }

        /**
         * Items that are not a Contract leave the row unchanged. OPEN rows show the opening date
         * and rate. Other rows show the settlement date and rate, which are null unless the row is
         * CLOSE and then show as "" or "-".
         */
        public void setItem(Object item) {
            if (!(item instanceof Contract)) {
                return;
            }
            ThemeManager themeManager = mainActivity.getThemeManager();

            Contract contract = (Contract) item;
            textCp.setText(contract.getSymbolCode().symbolText);
            flagL.setImageBitmap(contract.getSymbolCode().currencyFlags.baseFlag.getSmallFlag(themeManager));
            flagR.setImageBitmap(contract.getSymbolCode().currencyFlags.quoteFlag.getSmallFlag(themeManager));
            Dates.DateTime dateTime = null;
            if (contract.getSettleType() == Dates.SettlementStatus.OPEN) {
                dateTime = contract.getNewExecDate();
            } else {
                dateTime = contract.getSettleExecDate();
            }
            textExecDateTime.setText(dateTime != null ? dateTime.toShortString(): "");
            // getSettleType() may be null when the row had no settleType, and is then shown as "-".
            textSettleType.setText(contract.getSettleType() != null ? contract.getSettleType().label : "-");
            // Any side other than BUY, including null, gets the sell styling.
            if (contract.getSide() == Dates.BuySellType.BUY) {
                themeManager.setupBuyLabel(textBuySell);
            } else {
                themeManager.setupSellLabel(textBuySell);
            }
            textBuySell.setText(contract.getSide().label);
            Dates.DecimalField price = null;
            if (contract.getSettleType() == Dates.SettlementStatus.OPEN) {
                price = contract.getNewExecRate();
            } else {
                price = contract.getSettleExecRate();
            }
            textExecPrice.setText(price != null ? price.toGroupedString() : "-");
            textPipProfitLoss.setText(contract.getPipProfitLoss() != null ? contract.getPipProfitLoss().toGroupedString() : "-");
            // The quantity is shown without a null check, unlike the profit and loss fields around
            // it.
            textOrderQty.setText(contract.getExecQty().toGroupedString());
            textTotalProfitLoss.setText(contract.getTotalProfitLoss() != null ? contract.getTotalProfitLoss().toGroupedString() : "-");
            textSettleProfitLoss.setText(contract.getSettleProfitLoss() != null ? contract.getSettleProfitLoss().toGroupedString() : "-");
        }
    }
}
