/*
 * Shows the order list screen. It lists either every cached order or, when the constructor's
 * bundle is a position id, only the orders tied to that position. The constructor settles the sort
 * order and then calls setupView, which wires the header, the condition header, the list adapter,
 * the footer bulk-cancel button and the select-all box. setOrderList rebuilds the adapter from the
 * shared order cache. onResumeScreen subscribes to connection and order-cache events that reload
 * or patch the adapter, and onPauseScreen and onDestroy dispose those subscriptions and dismiss
 * any progress dialog. Single and bulk cancellations both end in executeOrderDelete, which posts
 * its result back to the view.
 */
package jp.ralvovik.v2.ui.order_list;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.model.JsonBuilders;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.ui.CheckableImageView;
import jp.ralvovik.ui.SearchConditionHeader;
import jp.ralvovik.ui.SortOrderItem;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.layout.CustomListView;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;
import jp.ralvovik.v2.ui.order.close.CloseOrderLayout;
import jp.ralvovik.v2.ui.order.open.OpenOrderLayout;
import jp.ralvovik.v2.ui.order_list.adapter.OrderListAdapter;
import jp.ralvovik.v2.ui.order_list.data.OrderListItemData;

/**
 * Lint's view-constructor check is suppressed because the only constructor takes the activity and
 * an arbitrary bundle object instead of the standard view signature.
 */
@SuppressLint("ViewConstructor")
public class OrderListContentLayout extends BaseContentGroupLayout {
    SearchConditionHeader conditionHeader;
    CustomListView mListView;
    OrderListAdapter mOrderListAdapter;
    /**
     * Default sort order. The constructor may replace it from saved settings, onChangeOrder
     * updates it, and onTapOrderDetail forwards its code to the detail screen.
     */
    OrderListAdapter.SortOrder sortOrder = OrderListAdapter.SortOrder.EXECDATE_DESC;

    /**
     * Mirrors whether any row is checked. The check listener and the "remove" event keep it in
     * sync, and the bulk cancel button's enabled state is copied from it.
     */
    private CheckableImageView headerCheckBox;
    private Button bulkCancelOrderButton;
    /**
     * Null means the full order list; non-null restricts every load and event to orders whose
     * position id equals it.
     */
    private String mPositionId;
    /**
     * At most one progress dialog is held; executeOrderDelete replaces it and hideProgress clears
     * it.
     */
    private AlertDialog progressDialog;

    /**
     * Holds the subscriptions made in onResumeScreen so that pause and destroy can drop them
     * together.
     */
    private Message.DisposableBag handlers = new Message.DisposableBag();

    public OrderListContentLayout(MainActivity mainActivity, Object bundle) {
        super(mainActivity, bundle);
        setRequireLogin(true);
        setEnabledFXService(false);
        setShowSecondBar(false);

        // The bundle is cast directly, so anything other than a String or null fails with
        // ClassCastException.
        this.mPositionId = (String) bundle;
        if (this.mPositionId != null) {
            // The position-scoped variant uses a different root screen id and title from the full
            // list.
            setRootScreenId(5);
            setTitle(R.string.SCREENNAME_CLOSE_ORDER_LIST);
        } else {
            setRootScreenId(6);
            setTitle(R.string.MENUITEM_ORDER_LIST);
        }
        // Saved view settings are read only for the full list; the position-scoped screen gets an
        // empty map, so no saved sort order or condition applies to it.
        Map viewSettings = this.mPositionId == null ? mainActivity.getFXManager().getAppSettings().getViewSettings("ORDERLIST") : new HashMap();
        if (!(viewSettings == null || viewSettings.get("sortOrder") == null)) {
            // The saved sort code is stored as an Integer and mapped back to the enum.
            this.sortOrder = OrderListAdapter.SortOrder.getByCode((Integer) viewSettings.get("sortOrder"));
        }
        // Must run after sortOrder is settled, because setupView preselects that sort item in the
        // condition header.
        setupView(viewSettings);
    }

    /**
     * Asks for confirmation and on confirm cancels the distinct order ids of the given orders;
     * choosing cancel does nothing.
     */
    private void bulkCancelOrders(final Collection<OrderCache.Order> collection) {
        getMainActivity().getHelper().showConfirmDialog(null, getString(R.string.BULK_CANCEL_ORDER_CONFIRM_TITLE), getString(R.string.ALERTVIEW_BUTTON_PROCEES), getString(R.string.ALERTVIEW_BUTTON_CANCEL), new ConfirmDialogListener() {
            @Override
            public void onCancelAction() {
            }

            @Override
            public void onConfirmAction() {
                Collection orderIds = new ArrayList();
                for (OrderCache.Order order : collection) {
                    // Several rows can carry the same order id with different sub ids, so ids are
                    // deduplicated: rows (A,1), (A,2), (B,1) send [A, B].
                    if (!orderIds.contains(order.getOrderId())) {
                        orderIds.add(order.getOrderId());
                    }
                }
                OrderListContentLayout.this.executeOrderDelete(orderIds);
            }
        });
    }

    /**
     * Safe to call repeatedly: it dismisses only when a dialog is held and then clears the
     * reference.
     */
    private void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Builds a popover for row i. Detail is always offered, while correct and cancel are offered
     * only when the order's correctable or cancelable flag value is 1.
     */
    private void onDisplayItemClickPopover(View view, final int i) {
        final OrderCache.Order order = ((OrderListItemData) this.mOrderListAdapter.getItem(i)).getOrder();
        if (order == null) {
            return;
        }
        final List popoverItems = new ArrayList();
        popoverItems.add(getString(R.string.POPOVER_ITEM_ORDER_DETAIL));
        if (((int) order.getCorrectableFlag().value) == 1) {
            popoverItems.add(getString(R.string.POPOVER_ITEM_ORDER_CORRECT));
        }
        if (((int) order.getCancelableFlag().value) == 1) {
            popoverItems.add(getString(R.string.POPOVER_ITEM_ORDER_CANCEL));
        }
        // The tapped position indexes popoverItems. When the use-always option is set, the chosen
        // action is saved as tap preference 1 (detail), 2 (correct) or 3 (cancel), which the item
        // click listener then uses to skip the popover.
        displayPopoverWithUseAlways(null, popoverItems, 1, view, null).setOnGridItemClickListener((parent, itemView, position, id, useAlways) -> {
            String item = (String) popoverItems.get(position);
            if (item == null) {
                return;
            }
            // The list may have changed while the popover was open; only act on the same order
            if (OrderListContentLayout.this.mOrderListAdapter.getItems().size() <= i) {
                return;
            }
            OrderCache.Order currentOrder = ((OrderListItemData) OrderListContentLayout.this.mOrderListAdapter.getItem(i)).getOrder();
            // Compares ids rather than positions so that a re-sorted or replaced row at index i is
            // not acted on.
            if (currentOrder != null && currentOrder.getId().equals(order.getId())) {
                AppSettings appSettings = OrderListContentLayout.this.getFXManager().getAppSettings();
                if (item.equals(OrderListContentLayout.this.getString(R.string.POPOVER_ITEM_ORDER_DETAIL))) {
                    if (useAlways) {
                        appSettings.setOnTapOrderListCell(1);
                    }
                    OrderListContentLayout.this.onTapOrderDetail(order);
                } else if (item.equals(OrderListContentLayout.this.getString(R.string.POPOVER_ITEM_ORDER_CORRECT))) {
                    if (useAlways) {
                        appSettings.setOnTapOrderListCell(2);
                    }
                    OrderListContentLayout.this.onTapCorrectOrder(order);
                } else if (item.equals(OrderListContentLayout.this.getString(R.string.POPOVER_ITEM_ORDER_CANCEL))) {
                    if (useAlways) {
                        appSettings.setOnTapOrderListCell(3);
                    }
                    OrderListContentLayout.this.onTapCancelOrder(order);
                }
            }
        });
    }

    /**
     * Shows a one-button action sheet, and tapping the button sends a delete for this single order
     * id.
     */
    private void onTapCancelOrder(final OrderCache.Order order) {
        displayActionSheet(new String[]{getString(R.string.CANCEL_ORDER_CONFIRM_BUTTON)}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                OrderListContentLayout.this.executeOrderDelete(Arrays.asList(new String[]{order.getOrderId()}));
            }
        }, getThemeManager());
    }

    private void onTapCorrectOrder(OrderCache.Order order) {
        correctOrder(order.getOrderId());
    }

    /**
     * Packs the order id, the sub id code, the current condition, the sort code and the possibly
     * null position id into the bundle for the detail screen.
     */
    private void onTapOrderDetail(OrderCache.Order order) {
        Bundle bundle = new Bundle();
        bundle.putString("order_id", order.getOrderId());
        bundle.putInt("order_sub_id", order.getOrderSubId().code);
        bundle.putBundle("condition", this.conditionHeader.getCondition().toBundle());
        bundle.putInt("sort_order", this.sortOrder.code);
        bundle.putString("position_id", this.mPositionId);
        openNextScreen(new OrderDetailContentLayout(getMainActivity(), bundle), null);
    }

    /**
     * Reloads the adapter from all cached orders, keeping only those whose position id equals
     * mPositionId when it is set. It then re-sorts, refreshes the list and scrolls back to the
     * top. Condition apply and reset and the "connected" event call it.
     */
    final void setOrderList() {
        Collection values = getMainActivity().raptor.orderCache.orders.values();
        if (this.mPositionId != null) {
            final String positionId = this.mPositionId;
            values = CollectionUtils.filter(values, (OrderCache.Order order) -> order.getPositionId() != null && order.getPositionId().equals(positionId));
        }
        this.mOrderListAdapter.setOrders(values);
        this.mOrderListAdapter.sort(this.sortOrder);
        this.mOrderListAdapter.notifyDataSetChanged();
        this.mListView.setSelection(0);
    }

    private void setupView(Map map) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_list_header);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View headerView = inflater.inflate(R.layout.order_history_header, null);
        // Header column labels take the theme's rect background colour.
        int[] textViewIds = new int[]{R.id.tv1, R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6};
        for (int i : textViewIds) {
            ((TextView) headerView.findViewById(i)).setTextColor(getThemeManager().getColorFromKey("RECT_BACKGROUND_COLOR"));
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the header row height is taken from the
        // height of the table header bitmap.
        headerView.setLayoutParams(new LinearLayout.LayoutParams(-1, getThemeManager().getBitmapFromKey("table_header_20").getHeight()));
        // -1 as a colour int is opaque white.
        headerView.setBackgroundColor(-1);
        linearLayout.addView(headerView, new LinearLayout.LayoutParams(-1, -2));
        View footerView = inflater.inflate(R.layout.order_history_footer, null);
        ((LinearLayout) findViewById(R.id.layout_list_footer)).addView(footerView, new LinearLayout.LayoutParams(-1, -2));
        // The condition header is built even for the position-scoped screen, because the adapter's
        // condition and onDestroy read from it. It is only added to the layout for the full list.
        this.conditionHeader = new OrderListConditionHeaderView(getContext(), null, map);
        List sortOrderItems = new ArrayList();
        // One sort item is made per enum value, carrying the enum itself as data so onChangeOrder
        // can cast it back.
        CollectionUtils.forEach(Arrays.asList(OrderListAdapter.SortOrder.values()), sortOrder -> {
            sortOrderItems.add(new SortOrderItem(sortOrder.code, sortOrder, sortOrder.text));
        });
        this.conditionHeader.setSortOrderItems((SortOrderItem[]) sortOrderItems.toArray(new SortOrderItem[sortOrderItems.size()]));
        this.conditionHeader.setSortOrderSelectedItem(this.sortOrder.text, this.sortOrder.code);
        this.conditionHeader.setConditionHeaderListener(new SearchConditionHeader.ConditionHeaderListener() {
            @Override
            public void onChangeOrder(SortOrderItem sortOrderItem) {
                // Re-sorts the rows already loaded without reloading, and also records the order
                // in the condition object.
                OrderListContentLayout.this.sortOrder = (OrderListAdapter.SortOrder) sortOrderItem.data;
                OrderListContentLayout.this.mOrderListAdapter.sort(OrderListContentLayout.this.sortOrder);
                OrderListContentLayout.this.mOrderListAdapter.notifyDataSetChanged();
                OrderListContentLayout.this.mListView.setSelection(0);
                ((OrderListConditionHeaderView.ConditionForOrderList) OrderListContentLayout.this.conditionHeader.getCondition()).sortOrder = OrderListContentLayout.this.sortOrder;
            }

            @Override
            public void onClickCondition() {
                // Opens the condition input screen. Its callback installs the new condition in
                // both the header and the adapter and then reloads the list.
                BaseContentGroupLayout inputLayout = new OrderListConditionHeaderView.OrderListConditionInputLayout(OrderListContentLayout.this.getMainActivity(), OrderListContentLayout.this.conditionHeader.getCondition(), condition -> {
                    OrderListContentLayout.this.conditionHeader.setCondition(condition);
                    OrderListContentLayout.this.mOrderListAdapter.setCondition((OrderListConditionHeaderView.ConditionForOrderList) condition);
                    OrderListContentLayout.this.setOrderList();
                });
                inputLayout.setRootScreenId(OrderListContentLayout.this.getScreenId());
                OrderListContentLayout.this.openNextScreen(inputLayout, null);
            }

            @Override
            public void onResetCondition() {
                // Reapplies the header's condition to the adapter before reloading.
                OrderListContentLayout.this.mOrderListAdapter.setCondition((OrderListConditionHeaderView.ConditionForOrderList) OrderListContentLayout.this.conditionHeader.getCondition());
                OrderListContentLayout.this.setOrderList();
            }
        });
        if (this.mPositionId == null) {
            linearLayout.addView(this.conditionHeader, new LinearLayout.LayoutParams(-1, -2));
        }
        this.mListView = (CustomListView) findViewById(R.id.list_rate);
        this.mOrderListAdapter = new OrderListAdapter(getContext());
        // The adapter needs a condition before the first setOrderList, so it gets the header's
        // condition here.
        this.mOrderListAdapter.setCondition((OrderListConditionHeaderView.ConditionForOrderList) this.conditionHeader.getCondition());
        this.mOrderListAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                // The row count is checked against i before getItem, and rows with no order are
                // ignored.
                if (OrderListContentLayout.this.mOrderListAdapter.getItems().size() > i) {
                    OrderCache.Order order = ((OrderListItemData) OrderListContentLayout.this.mOrderListAdapter.getItem(i)).getOrder();
                    if (order != null) {
                        // The saved tap preference chooses a direct action; any value other than
                        // 1, 2 or 3 falls back to the popover.
                        switch (OrderListContentLayout.this.getFXManager().getAppSettings().getOnTapOrderListCell()) {
                            case 1:
                                OrderListContentLayout.this.onTapOrderDetail(order);
                                return;
                            case 2:
                                OrderListContentLayout.this.onTapCorrectOrder(order);
                                return;
                            case 3:
                                OrderListContentLayout.this.onTapCancelOrder(order);
                                return;
                            default:
                                OrderListContentLayout.this.onDisplayItemClickPopover(view, i);
                                return;
                        }
                    }
                }
            }
        });
        this.mOrderListAdapter.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // A long press always shows the popover whatever the preference, and it returns true
            // to consume the press only when the row exists.
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long id) {
                if (OrderListContentLayout.this.mOrderListAdapter.getItems().size() <= i) {
                    return false;
                }
                OrderListContentLayout.this.onDisplayItemClickPopover(view, i);
                return true;
            }
        });
        this.mOrderListAdapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // This relies on headerCheckBox and bulkCancelOrderButton, which are assigned further
            // down, so it works only for check changes made after setupView finishes.
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                OrderListContentLayout.this.headerCheckBox.setChecked(OrderListContentLayout.this.mOrderListAdapter.isExistsCheck());
                OrderListContentLayout.this.bulkCancelOrderButton.setEnabled(OrderListContentLayout.this.headerCheckBox.getChecked());
            }
        });
        this.mListView.setAdapter(this.mOrderListAdapter);
        this.bulkCancelOrderButton = (Button) footerView.findViewById(R.id.btn_bulk_cancel_order);
        this.bulkCancelOrderButton.setEnabled(false);
        getThemeManager().formatOrderExecutionButton(this.bulkCancelOrderButton);
        this.bulkCancelOrderButton.setOnClickListener(new OnClickListener() {
            // Gathers the orders of every checked row and hands them to bulkCancelOrders, which
            // deduplicates their ids.
            public void onClick(View view) {
                Collection checkedOrders = new ArrayList();
                for (OrderListItemData orderListItemData : OrderListContentLayout.this.mOrderListAdapter.getItems()) {
                    if (orderListItemData.getCheck()) {
                        checkedOrders.add(orderListItemData.getOrder());
                    }
                }
                OrderListContentLayout.this.bulkCancelOrders(checkedOrders);
            }
        });
        ((LinearLayout) findViewById(R.id.layout_check_all)).setVisibility(0);
        this.headerCheckBox = (CheckableImageView) findViewById(R.id.check_all);
        this.headerCheckBox.setChecked(false);
        // Checking all applies only when some order is cancelable. Otherwise the box is forced
        // back to unchecked, so it cannot stay checked over an uncancelable list.
        this.headerCheckBox.setOnCheckedChangeListener((view, isChecked) -> {
            if (OrderListContentLayout.this.mOrderListAdapter.isExistsCancelable()) {
                OrderListContentLayout.this.mOrderListAdapter.setCheckToAll(isChecked);
                OrderListContentLayout.this.mOrderListAdapter.notifyDataSetChanged();
                return;
            }
            OrderListContentLayout.this.headerCheckBox.setChecked(false);
        });
    }

    /**
     * checkCorrectable returns null when the group may be corrected. Otherwise its value is a
     * string resource id, shown in an error dialog, and no screen opens.
     */
    public void correctOrder(String orderId) {
        OrderCache.OrderGroup findGroup = getMainActivity().raptor.orderCache.findGroup(orderId);
        Dates.IntField checkCorrectable = findGroup.checkCorrectable();
        if (checkCorrectable != null) {
            getMainActivity().getHelper().showErrorDialog(null, getString((int) checkCorrectable.value), getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("orderId", orderId);
        // A group with a position opens the close-order screen, and one without opens the
        // open-order screen; both receive the order id under "orderId".
        openNextScreen(findGroup.hasPosition() ? new CloseOrderLayout(getMainActivity(), bundle) : new OpenOrderLayout(getMainActivity(), bundle), null);
    }

    public void executeOrderDelete(Collection<String> collection) {
        // Any earlier dialog is dismissed first so that a second request does not leave an
        // orphaned one.
        hideProgress();
        this.progressDialog = this.mMainActivity.showProgress();
        WebClient.WebRequest request = this.mMainActivity.raptor.createRequest("/condor-server-ws/services/orderDeleteService/executeOrderDelete");
        JsonBuilders.JsonArrayBuilder jsonArrayBuilder = new JsonBuilders.JsonArrayBuilder();
        for (String orderId : collection) {
            jsonArrayBuilder.add(orderId);
        }
        request.body.putArray("orderIds", jsonArrayBuilder);
        // Success and error handlers run off the view thread, so both post their UI work back to
        // this view. Success shows the done message through the same error-dialog helper.
        this.mMainActivity.raptor.request(request).thenApply(result -> {
            OrderListContentLayout.this.post(() -> {
                OrderListContentLayout.this.hideProgress();
                OrderListContentLayout.this.showErrorDialog(null, OrderListContentLayout.this.getString(R.string.CANCEL_ORDER_DONE_MESSAGE), OrderListContentLayout.this.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
            });
            return null;
        }).consumer = raptorError -> OrderListContentLayout.this.post(() -> {
            OrderListContentLayout.this.hideProgress();
            OrderListContentLayout.this.showErrorDialog(null, AppContext.describeError(raptorError), OrderListContentLayout.this.getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
        });
    }

    @Override
    public void onBackFromNextScreen(Object obj) {
        super.onBackFromNextScreen(obj);
    }

    @Override
    public View onCreateContentLayout(Object bundle) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // rate_base supplies the header, footer, check-all and list views that setupView looks up.
        return inflater.inflate(R.layout.rate_base, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the full list saves its condition, matching the constructor, which reads saved
        // settings only in that case.
        if (this.mPositionId == null) {
            ((OrderListConditionHeaderView.ConditionForOrderList) this.conditionHeader.getCondition()).saveCondition(getFXManager().getAppSettings());
        }
        this.handlers.disposeAll();
        hideProgress();
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        // Subscriptions are dropped on pause so that events do not touch a paused screen;
        // onResumeScreen adds them again.
        this.handlers.disposeAll();
        hideProgress();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
        Message.Disposable subscription = getMainActivity().raptor.subscribe(message -> {
            int i = -1;
            // Maps the message name to a code, 0 for "connected" through 3 for "cantreconnect",
            // with -1 for any other name.
            switch (message.name.hashCode()) {
                case -1381388741:
                    if (message.name.equals("disconnected")) {
                        i = 1;
                        break;
                    }
                    break;
                case -579210487:
                    if (message.name.equals("connected")) {
                        i = 0;
                        break;
                    }
                    break;
                case -48584405:
                    if (message.name.equals("reconnecting")) {
                        i = 2;
                        break;
                    }
                    break;
                case 227268915:
                    if (message.name.equals("cantreconnect")) {
                        i = 3;
                        break;
                    }
                    break;
            }
            switch (i) {
                case 0:
                    // Only a fresh connection reloads the whole list, because events may have been
                    // missed while disconnected.
                    OrderListContentLayout.this.setOrderList();
                    break;
            }
            // Every connection message, including unrecognised ones, dismisses the progress
            // dialog.
            OrderListContentLayout.this.hideProgress();
        });
        handlers.add(subscription);
        subscription = getMainActivity().raptor.orderCache.eventBus.subscribe(message -> {
            // The event's extra is cast to an order. When mPositionId is null every event passes
            // the filter; otherwise only orders of that position do.
            final OrderCache.Order order = (OrderCache.Order) message.extra;
            if (OrderListContentLayout.this.mPositionId == null || (order.getPositionId() != null && order.getPositionId().equals(OrderListContentLayout.this.mPositionId))) {
                int indexOf;
                switch (message.name) {
                    case "insert":
                        // A new order is appended and then re-sorted so that it lands in place.
                        OrderListContentLayout.this.mOrderListAdapter.addOrder(order);
                        OrderListContentLayout.this.mOrderListAdapter.sort(OrderListContentLayout.this.sortOrder);
                        break;
                    case "remove":
                        // A removed row may have been checked, so the select-all box and the bulk
                        // cancel button are recomputed. The method returns early because it has
                        // already notified.
                        OrderListContentLayout.this.mOrderListAdapter.removeItem(order.getOrderId());
                        OrderListContentLayout.this.mOrderListAdapter.notifyDataSetChanged();
                        OrderListContentLayout.this.headerCheckBox.setChecked(OrderListContentLayout.this.mOrderListAdapter.isExistsCheck());
                        OrderListContentLayout.this.bulkCancelOrderButton.setEnabled(OrderListContentLayout.this.headerCheckBox.getChecked());
                        return;
                    case "update":
                        // An update matches on both order id and sub id; when no row matches
                        // (index -1) the event is ignored apart from the final notify.
                        indexOf = CollectionUtils.indexOf(OrderListContentLayout.this.mOrderListAdapter.getItems(), orderListItemData ->
                                orderListItemData.getOrder().getOrderId().equals(order.getOrderId()) && orderListItemData.getOrder().getOrderSubId().equals(order.getOrderSubId()));
                        if (indexOf >= 0) {
                            OrderListContentLayout.this.mOrderListAdapter.setOrder(indexOf, order);
                            OrderListContentLayout.this.mOrderListAdapter.sort(OrderListContentLayout.this.sortOrder);
                            break;
                        }
                        break;
                    default:
                        // Unknown event names return without refreshing the list.
                        return;
                }
                OrderListContentLayout.this.mOrderListAdapter.notifyDataSetChanged();
            }
        });
        handlers.add(subscription);
    }
}
