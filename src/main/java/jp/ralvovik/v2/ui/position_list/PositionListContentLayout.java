/*
 * Shows the logged-in user's positions as a filterable, sortable list. The constructor resolves
 * the pair filter and the stored sort order, then builds the header and adapter in setupView.
 * While the screen is resumed, it keeps the rows current from connect, position, order and
 * calculation events, and it drops those subscriptions on pause and destroy. A row tap runs the
 * saved default action or opens a popover. The popover offers detail, close order list, close
 * order input, immediate market close and chart, and the choice can be saved as the default. The
 * condition, including the sort order, is written to app settings on destroy.
 */
package jp.ralvovik.v2.ui.position_list;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.KaikeiCalculator;
import jp.ralvovik.model.OrderService;
import jp.ralvovik.model.PositionCache;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.ui.SearchConditionHeader;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message;
import jp.ralvovik.v2.Def;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.MainActivityHelper;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.layout.CustomListView;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;
import jp.ralvovik.v2.ui.order.close.CloseOrderLayout;
import jp.ralvovik.v2.ui.order_list.OrderListContentLayout;
import jp.ralvovik.v2.ui.position_list.adapter.PositionListAdapter;
import jp.ralvovik.v2.ui.position_list.adapter.PositionListItem;

/**
 * 建玉一覧画面
 */
@SuppressLint("ViewConstructor")
public class PositionListContentLayout extends BaseContentGroupLayout {
    /**
     * Holds the current filter condition, whose runtime type is always
     * PositionListConditionHeaderView.ConditionForPositionList, as the casts assume.
     */
    SearchConditionHeader conditionHeader;
    CustomListView mListView;
    PositionListAdapter mPositionListAdapter;
    /**
     * The default is replaced by the stored sort code when there is one.
     */
    PositionListAdapter.SortOrder sortOrder = PositionListAdapter.SortOrder.EXECDATE_DESC;
    /**
     * Set only while a market close request is in flight.
     */
    private AlertDialog progressDialog;

    /**
     * Every subscription made in onResumeScreen goes here, so that a single disposeAll drops them
     * all.
     */
    private final Message.DisposableBag handlers = new Message.DisposableBag();

    public PositionListContentLayout(MainActivity mainActivity, Bundle bundle) {
        super(mainActivity, bundle);
        setRequireLogin(true);
        setEnabledFXService(false);
        setShowSecondBar(false);
        setRootScreenId(5);
        setTitle(R.string.MENUITEM_POSITION_LIST);

        // A pair passed by the caller (the rate screen) limits the list to that pair; otherwise
        // the stored pair filter applies.
        CurrencyPair cp = null;
        if (bundle != null && bundle.getString(Def.KEY_EXTRAS_CP) != null) {
            cp = mainActivity.raptor.marketData.getPairByCodeText(bundle.getString(Def.KEY_EXTRAS_CP));
        }
        // The stored sort order is kept as an Integer code under "sortOrder" and mapped back with
        // getByCode.
        Map viewSettings = mainActivity.getFXManager().getAppSettings().getViewSettings("POSITIONLIST");
        if (viewSettings != null && viewSettings.get("sortOrder") != null) {
            this.sortOrder = PositionListAdapter.SortOrder.getByCode((Integer) viewSettings.get("sortOrder"));
        }
        // Runs after sortOrder is resolved, because setupView marks it as selected in the header.
        setupView(cp, viewSettings);
    }

    /**
     * The popover's items are label strings, and the chosen item is found by comparing labels, so
     * the labels must differ from one another.
     */
    private void onDisplayItemClickPopover(View view, final int i) {
        final PositionListItem item = (PositionListItem) this.mPositionListAdapter.getItem(i);
        if (item == null) {
            return;
        }
        final String detail = getString(R.string.SCREENNAME_POSITION_DETAIL);
        final String closeOrderList = getString(R.string.SCREENNAME_CLOSE_ORDER_LIST);
        final String closeOrder = getString(R.string.SCREENNAME_CLOSE_ORDER);
        final String marketCloseOrder = getString(R.string.POPOVER_ITEM_MARKET_CLOSE_ORDER);
        final String chart = getString(R.string.POPOVER_ITEM_CHART);
        final List<String> popoverItems = new ArrayList<>();
        popoverItems.add(detail);
        // The close actions are offered under the same rules that enable them on the detail
        // screen: related orders exist, and some quantity can still be closed.
        if ("1".equals(item.getCheckSettlementFlag())) {
            popoverItems.add(closeOrderList);
        }
        // An empty closable-quantity string counts as nothing to close; any other value is parsed
        // as a long and must be above 0.
        if (!item.getExitPossibleQty().equals("") && Long.parseLong(item.getExitPossibleQty()) > 0) {
            popoverItems.add(closeOrder);
            // The immediate market close is offered only while the order setting enables it.
            if (getFXManager().getAppSettings().isMarketOrderFromPositionList()) {
                popoverItems.add(marketCloseOrder);
            }
        }
        popoverItems.add(chart);
        displayPopoverWithUseAlways(null, popoverItems, 1, view, null).setOnGridItemClickListener((parent, itemView, position, id, useAlways) -> {
            String selected = popoverItems.get(position);
            // The list may have changed while the popover was open; only act on the same position.
            PositionListItem current = (PositionListItem) this.mPositionListAdapter.getItem(i);
            // Comparing position ids makes the action apply only if the same position is still at
            // that index.
            if (selected == null || current == null || !current.getPositionId().equals(item.getPositionId())) {
                return;
            }
            // With "use always" ticked the action is saved as the tap default (1 detail, 2 close
            // order list, 3 close order input, 4 chart, 5 immediate market close) and the popover
            // is skipped from then on.
            AppSettings appSettings = getFXManager().getAppSettings();
            if (selected.equals(detail)) {
                if (useAlways) {
                    appSettings.setOnTapPositionCell(1);
                }
                // Detail is opened by index, not by item, unlike the other actions.
                onTapPositionDetail(i);
            } else if (selected.equals(closeOrderList)) {
                if (useAlways) {
                    appSettings.setOnTapPositionCell(2);
                }
                onTapCloseOrderList(item);
            } else if (selected.equals(closeOrder)) {
                if (useAlways) {
                    appSettings.setOnTapPositionCell(3);
                }
                onTapCloseOrder(item);
            } else if (selected.equals(marketCloseOrder)) {
                if (useAlways) {
                    appSettings.setOnTapPositionCell(5);
                }
                onTapMarketCloseOrder(item);
            } else if (selected.equals(chart)) {
                if (useAlways) {
                    appSettings.setOnTapPositionCell(4);
                }
                onTapChart(item);
            }
        });
    }

    private void onTapPositionDetail(int i) {
        // Along with the row index, the sort order and condition the list was built with are
        // passed, and position_id is left null.
        Bundle bundle = new Bundle();
        bundle.putInt("position", i);
        bundle.putInt("sort_order", this.sortOrder.code);
        bundle.putBundle("condition", this.conditionHeader.getCondition().toBundle());
        bundle.putString("position_id", null);
        openNextScreen(new PositionDetailContentLayout(getMainActivity(), bundle), null);
    }

    private void onTapCloseOrderList(PositionListItem item) {
        openNextScreen(new OrderListContentLayout(getMainActivity(), item.getPositionId()), null);
    }

    private void onTapCloseOrder(PositionListItem item) {
        Bundle bundle = new Bundle();
        bundle.putString("positionId", item.getPositionId());
        openNextScreen(new CloseOrderLayout(getMainActivity(), bundle), null);
    }

    /**
     * Closes the whole closable quantity of the position at market, after the confirmation sheet
     * when market orders are to be confirmed; the result is shown with a way to the order history.
     */
    private void onTapMarketCloseOrder(PositionListItem item) {
        final AppContext raptor = getMainActivity().raptor;
        // 既に決済処理されたポジションは除く
        final PositionCache.PositionRecord2 position = raptor.positionCache.positions.get(item.getPositionId());
        if (position == null) {
            getMainActivity().getHelper().showErrorDialog(null, "選択されたポジションはすでに決済されております。", "閉じる", null);
            return;
        }
        // Built once so the confirm-sheet path and the direct path send the same request.
        final Runnable requestClose = () -> {
            OrderService.ExitOrderRequest request = new OrderService.ExitOrderRequest();
            // The close takes the opposite side of the position, the whole closable quantity
            // narrowed to int, and the current quote for its symbol.
            request.setMarketExit(position.getPositionId(), Dates.BuySellType.opposite(position.getSide()),
                    (int) position.getExitPossibleQty().value, raptor.rateCache.getQuote(position.getSymbolCode()));
            // Any earlier progress dialog is dismissed first, so the field never loses track of
            // one still showing.
            hideProgress();
            this.progressDialog = getMainActivity().showProgress();
            // The same handling is attached both through thenApply and as consumer; each shows the
            // order message and hides the progress dialog.
            raptor.orderService.sendNamedOrder("決済注文", request).thenApply(message -> {
                showOrderResultDialogWithOrderHistory((OrderService.OrderMessage) message);
                hideProgress();
                return null;
            }).consumer = message -> {
                showOrderResultDialogWithOrderHistory((OrderService.OrderMessage) message);
                hideProgress();
            };
        };
        // With market-order confirmation off, the order is sent at once.
        if (!getFXManager().getAppSettings().isMarketOrderConfirmOn()) {
            requestClose.run();
            return;
        }
        // The sheet holds a single confirm button, and the listener sends the request whatever
        // index it reports.
        displayActionSheet(new String[]{getString(R.string.CONFIRM_MARKET_CLOSE_BUTTON)}, (dialog, which) -> requestClose.run(), getThemeManager());
    }

    private void hideProgress() {
        // Clearing the field makes repeated calls, including the one in onDestroy, do nothing.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * The confirm button goes to screen 7; closing does nothing else.
     */
    private void showOrderResultDialogWithOrderHistory(OrderService.OrderMessage result) {
        getMainActivity().getHelper().showConfirmDialog(null, result.text, getString(R.string.ALERTVIEW_BUTTON_GO_ORDER_HISTORY), getString(R.string.ALERTVIEW_BUTTON_CLOSE), new ConfirmDialogListener() {
            @Override
            public void onConfirmAction() {
                changeScreen(7, new Bundle());
            }

            @Override
            public void onCancelAction() {
            }
        });
    }

    private void onTapChart(PositionListItem item) {
        Bundle bundle = new Bundle();
        bundle.putString(Def.KEY_EXTRAS_CP, item.getSymbolCode().symbolCodeText);
        // Screen 14 receives the position's pair as its code text.
        openNextScreen(MainActivityHelper.getBaseContentGroupLayout(getMainActivity(), 14, bundle), null);
    }

    /**
     * A full reload from the caches: related orders, then profits when a calculation result
     * exists, then the positions the condition lets through, sorted, redrawn and scrolled to the
     * top.
     */
    final void setPositionList() {
        AppContext raptor = getMainActivity().raptor;
        this.mPositionListAdapter.setOrderMap(raptor.orderCache.orders);
        KaikeiCalculator.KaikeiResult kaikeiResult = raptor.kaikeiCalculator.result;
        if (kaikeiResult != null) {
            // Without a result the previous profit map is kept.
            this.mPositionListAdapter.setPositionProfitMap(kaikeiResult.getSymbolProfits());
        }
        // The condition is applied to the cache's positions here; row events in onResumeScreen
        // update rows one at a time instead.
        this.mPositionListAdapter.setCondition((PositionListConditionHeaderView.ConditionForPositionList) this.conditionHeader.getCondition(), raptor.positionCache.positions.values());
        this.mPositionListAdapter.sort(this.sortOrder);
        this.mPositionListAdapter.notifyDataSetChanged();
        this.mListView.setSelection(0);
    }

    private void setupView(CurrencyPair cp, Map map) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_list_header);
        // Column labels in the theme's rectangle colour on white, as on the order list.
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.position_list_header, null);
        for (int id : new int[]{R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6, R.id.tv7, R.id.tv8, R.id.tv9}) {
            ((TextView) headerView.findViewById(id)).setTextColor(getThemeManager().getColorFromKey("RECT_BACKGROUND_COLOR"));
        }
        // -1 is opaque white and the layout params are match-parent by wrap-content.
        headerView.setBackgroundColor(-1);
        linearLayout.addView(headerView, new LinearLayout.LayoutParams(-1, -2));
        this.conditionHeader = new PositionListConditionHeaderView(getContext(), cp, map);
        List<SortOrderItem> sortOrderItems = new ArrayList<>();
        // Each SortOrder becomes a header item carrying its code, the enum itself as data, and its
        // label.
        CollectionUtils.forEach(Arrays.asList(PositionListAdapter.SortOrder.values()), sortOrder -> {
            sortOrderItems.add(new SortOrderItem(sortOrder.code, sortOrder, sortOrder.text));
        });
        this.conditionHeader.setSortOrderItems(sortOrderItems.toArray(new SortOrderItem[sortOrderItems.size()]));
        this.conditionHeader.setSortOrderSelectedItem(this.sortOrder.text, this.sortOrder.code);
        this.conditionHeader.setConditionHeaderListener(new SearchConditionHeader.ConditionHeaderListener() {
            @Override
            public void onChangeOrder(SortOrderItem sortOrderItem) {
                // The chosen order is also written into the condition so it is saved on destroy.
                PositionListContentLayout.this.sortOrder = (PositionListAdapter.SortOrder) sortOrderItem.data;
                PositionListContentLayout.this.mPositionListAdapter.sort(PositionListContentLayout.this.sortOrder);
                PositionListContentLayout.this.mPositionListAdapter.notifyDataSetChanged();
                PositionListContentLayout.this.mListView.setSelection(0);
                ((PositionListConditionHeaderView.ConditionForPositionList) PositionListContentLayout.this.conditionHeader.getCondition()).sortOrder = PositionListContentLayout.this.sortOrder;
            }

            @Override
            public void onClickCondition() {
                // The input screen edits the current condition; its callback installs the new
                // condition and reloads the list.
                BaseContentGroupLayout inputLayout = new PositionListConditionHeaderView.PositionListConditionInputLayout(getMainActivity(), PositionListContentLayout.this.conditionHeader.getCondition(), condition -> {
                    PositionListContentLayout.this.conditionHeader.setCondition(condition);
                    PositionListContentLayout.this.setPositionList();
                });
                // The input screen takes this screen's id as its root id.
                inputLayout.setRootScreenId(getScreenId());
                openNextScreen(inputLayout, null);
            }

            @Override
            public void onResetCondition() {
                PositionListContentLayout.this.setPositionList();
            }
        });
        linearLayout.addView(this.conditionHeader, new LinearLayout.LayoutParams(-1, -2));

        this.mListView = (CustomListView) findViewById(R.id.list_rate);
        this.mPositionListAdapter = new PositionListAdapter(getContext());
        // The adapter starts with no positions; rows arrive from setPositionList or from position
        // events.
        this.mPositionListAdapter.setCondition((PositionListConditionHeaderView.ConditionForPositionList) this.conditionHeader.getCondition(), null);
        this.mPositionListAdapter.setOnItemClickListener((adapterView, view, i, id) -> {
            // Guards against a stale click position after the list has shrunk.
            PositionListItem item = (PositionListItem) this.mPositionListAdapter.getItem(i);
            if (item == null) {
                return;
            }
            // Values 1 to 5 run the action saved from the popover directly. Any other value,
            // including the unset case, shows the popover.
            switch (getFXManager().getAppSettings().getOnTapPositionCell()) {
                case 1:
                    onTapPositionDetail(i);
                    return;
                case 2:
                    onTapCloseOrderList(item);
                    return;
                case 3:
                    onTapCloseOrder(item);
                    return;
                case 4:
                    onTapChart(item);
                    return;
                case 5:
                    onTapMarketCloseOrder(item);
                    return;
                default:
                    onDisplayItemClickPopover(view, i);
                    return;
            }
        });
        // A long press always opens the popover, ignoring the saved default, and returns true to
        // consume the press.
        this.mPositionListAdapter.setOnItemLongClickListener((adapterView, view, i, id) -> {
            if (this.mPositionListAdapter.getItem(i) == null) {
                return false;
            }
            onDisplayItemClickPopover(view, i);
            return true;
        });
        this.mListView.setAdapter(this.mPositionListAdapter);
    }

    @Override
    public View onCreateContentLayout(Bundle bundle) {
        return LayoutInflater.from(getContext()).inflate(R.layout.rate_base, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((PositionListConditionHeaderView.ConditionForPositionList) this.conditionHeader.getCondition()).saveCondition(getFXManager().getAppSettings());
        this.handlers.disposeAll();
        // A market close still in flight must not leave its dialog on screen after the screen is
        // gone.
        hideProgress();
    }

    @Override
    public void onPauseScreen() {
        // Subscriptions are dropped while paused. onResumeScreen subscribes again, so events are
        // never handled twice.
        super.onPauseScreen();
        this.handlers.disposeAll();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
        AppContext raptor = getMainActivity().raptor;

        // Each connect reloads the list from the position cache.
        handlers.add(raptor.subscribe(message -> {
            if (message.name.equals("connected")) {
                setPositionList();
            }
        }));

        // Position pushes are applied to the adapter one at a time instead of reloading everything.
        handlers.add(raptor.positionCache.notifier.subscribe(message -> {
            switch (message.name) {
                case "insert":
                    // Inserted rows are sorted in at once so the list keeps its order.
                    this.mPositionListAdapter.addItem((PositionCache.PositionRecord2) message.extra);
                    this.mPositionListAdapter.sort(this.sortOrder);
                    break;
                case "update":
                    PositionCache.PositionRecord2 newPos = (PositionCache.PositionRecord2) message.extra;
                    int index = CollectionUtils.indexOf(this.mPositionListAdapter.getPositionListItemList(),
                            item -> item.getPositionId().equals(newPos.getPositionId()));
                    if (index >= 0) {
                        this.mPositionListAdapter.setItem(index, newPos);
                        this.mPositionListAdapter.sort(this.sortOrder);
                    }
                    break;
                case "remove":
                    // A remove event carries an array of records.
                    Set<String> ids = new HashSet<>();
                    // Removal is by id, so records that were never listed are ignored.
                    for (PositionCache.PositionRecord2 position : (PositionCache.PositionRecord2[]) message.extra) {
                        ids.add(position.getPositionId());
                    }
                    this.mPositionListAdapter.removeItem(ids);
                    break;
                default:
                    // Unknown events return without redrawing.
                    return;
            }
            this.mPositionListAdapter.notifyDataSetChanged();
        }));

        // Order changes decide which rows have related close orders.
        handlers.add(raptor.orderCache.eventBus.subscribe(message -> {
            // The whole order map is replaced on any order event, whatever its kind.
            this.mPositionListAdapter.setOrderMap(raptor.orderCache.orders);
            this.mPositionListAdapter.notifyDataSetChanged();
        }));

        // A new calculation result refreshes the evaluation figures; a null result keeps the last
        // ones.
        handlers.add(raptor.kaikeiCalculator.eventBus.subscribe(message -> {
            KaikeiCalculator.KaikeiResult kaikeiResult = (KaikeiCalculator.KaikeiResult) message.extra;
            if (kaikeiResult == null) {
                return;
            }
            this.mPositionListAdapter.setPositionProfitMap(kaikeiResult.getSymbolProfits());
            this.mPositionListAdapter.notifyDataSetChanged();
        }));
    }
}
