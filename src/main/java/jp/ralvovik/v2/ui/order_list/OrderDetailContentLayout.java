/*
 * Shows the detail of one order, which holds up to three sub-orders, as label/value rows, and lets
 * the user page between orders, switch sub-order tabs, open the related position, modify the order
 * or cancel it. A cursor in the bundle model picks the selected order ID. showOrderDetail takes
 * that order from the per-visit orderMap cache or fetches it from the server, builds Order values
 * with createOrderFromJson, and draws one of them with refreshView. refreshView also updates the
 * paging icons, the footer buttons and the tab strip. Connection and order-cache events are
 * subscribed on resume and disposed on pause or destroy; they rebuild the model and redraw. The
 * fields orders and index together name the sub-order on screen.
 */
package jp.ralvovik.v2.ui.order_list;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.JsonBuilders.JsonArrayBuilder;
import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.OrderCache.Order;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.WebClient.HttpResponse;
import jp.ralvovik.model.Dates.BuySellType;
import jp.ralvovik.model.Dates.DateField;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.Dates.JsonReader;
import jp.ralvovik.model.Dates.OrderState;
import jp.ralvovik.model.Dates.OrderSubType;
import jp.ralvovik.model.Dates.OrderType;
import jp.ralvovik.model.Dates.PostponeType;
import jp.ralvovik.model.Dates.QuoteSide;
import jp.ralvovik.model.Dates.ReferenceFlag;
import jp.ralvovik.model.Dates.SettlementKind;
import jp.ralvovik.model.Dates.SettlementOrder;
import jp.ralvovik.model.Dates.TimeField;
import jp.ralvovik.model.Dates.Validity;
import jp.ralvovik.util.Message;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.base.OnPageMoveListener;
import jp.ralvovik.v2.ui.common.CustomSegmentedGroup;
import jp.ralvovik.v2.ui.common.SegmentedButton;
import jp.ralvovik.v2.ui.common.layout.CustomListView;
import jp.ralvovik.v2.ui.order.close.CloseOrderLayout;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmDataInfo;
import jp.ralvovik.v2.ui.order.open.OpenOrderLayout;
import jp.ralvovik.v2.ui.order_list.adapter.OrderDetailAdapter;
import jp.ralvovik.v2.ui.position_list.PositionDetailContentLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lint check for standard view constructors is suppressed because this view is built only
 * through its two-argument screen constructor.
 */
@SuppressLint("ViewConstructor")
public class OrderDetailContentLayout extends BaseContentGroupLayout {
    /**
     * Sub-orders of the order on screen, in the order createOrderFromJson built them. It is null
     * while loading or disconnected, which disables every footer button and makes the modify and
     * related-position handlers return early.
     */
    private Order[] orders;
    private View mViewContainer;
    /**
     * Sub-order type requested by the opening bundle. The first successful fetch uses it once to
     * pick the starting tab and then sets it back to null, so later fetches keep the current
     * index.
     */
    private OrderSubType orderSubId;
    /**
     * Position in orders of the sub-order on screen, 0 to 2. The segment tabs set it, and the
     * cursor's change listener resets it to 0.
     */
    private int index;
    /**
     * Set when returning from a pushed screen. The following resume then skips the progress
     * dialog, and the next connected event is ignored once, because onBackFromNextScreen has
     * already redrawn.
     */
    private boolean isBack;
    /**
     * Raised while updateOrderMethodSegment checks a tab in code, so the segment listener does not
     * call showOrderDetail again.
     */
    private boolean isDontFireEvent;
    private Button mBarButtonShowRelationPosition;
    private Button mBarButtonmodifyOrder;
    private Button mBarButtonCancelOrder;

    private CustomSegmentedGroup mOrderMethodSeg;

    private CustomListView mListView = null;
    private OrderDetailAdapter mOrderDetailAdapter;
    /**
     * One-entry item list for the cancel confirmation sheet; its label is filled in on each click.
     */
    private String[] confirmCancelOrderActionSheetArr = new String[1];
    /**
     * Fetched sub-order arrays keyed by order ID, kept for this visit only. It is cleared on pause
     * and on return from a next screen. Entries are patched on cache updates and removed on cache
     * removals.
     */
    private final Map<String, Order[]> orderMap = new LinkedHashMap<>();
    /**
     * Holds every subscription made in onResumeScreen so that pause and destroy can dispose all of
     * them at once.
     */
    private final Message.DisposableBag handlerList = new Message.DisposableBag();
    /**
     * Built from the opening bundle in onCreateContentLayout. Its cursor gives the selected order
     * ID and the paging state, and rebuild refreshes it after cache or connection changes.
     */
    private OrderBundleModel bundleModel;
    /**
     * The progress dialog now shown, or null. Each place that shows a dialog first calls
     * hideProgress, so only one dialog is tracked at a time.
     */
    private AlertDialog progressDialog;
    /**
     * Sets up the second bar, the login requirement, the title and the root screen ID, and
     * registers the paging handlers; setupView then builds the footer and the detail list.
     */
    public OrderDetailContentLayout(MainActivity context, Object initialData) {
        super(context, initialData);
        setShowSecondBar(true);
        setRequireLogin(true);
        setEnabledFXService(false);
        this.setTitle(R.string.SCREENNAME_ORDER_DETAIL);
        this.setRootScreenId(6);
        // Both paging handlers move the shared cursor, scroll the detail list back to its first
        // row and redraw. They are ignored while a screen change is in progress.
        setEnabledPageUpDownFeature(true, new OnPageMoveListener() {
            @Override
            public void onPageUp() {
                if (isChangingScreen()) return;
                // If moving the cursor changes its target, the onChangeTarget listener resets
                // index to 0, so the new order opens on its first tab.
                bundleModel.cursor.backward();
                mListView.setSelection(0);
                showOrderDetail();
            }

            @Override
            public void onPageDown() {
                if (isChangingScreen()) return;
                bundleModel.cursor.forward();
                mListView.setSelection(0);
                showOrderDetail();
            }
        });

        setupView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the screen is destroyed, drop all event subscriptions and close any progress
        // dialog.
        handlerList.disposeAll();
        hideProgress();
    }

    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        // onResumeScreen adds the subscriptions again, so disposing them here keeps handlers from
        // piling up. Clearing orderMap makes the next showing fetch fresh detail.
        handlerList.disposeAll();
        hideProgress();
        orderMap.clear();
    }

    @Override
    public void onBackFromNextScreen(Object returnValue) {
        super.onBackFromNextScreen(returnValue);
        // Mark the return so the following resume and connected event do not reload a second time.
        // Then rebuild the cursor and refetch from an empty cache, because the order may have
        // changed while the other screen was open.
        isBack = true;
        bundleModel.rebuild();
        orderMap.clear();
        showOrderDetail();
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
        // On a fresh showing, clear orders so the footer buttons disable, and show progress.
        // Loading itself starts from the connected event handled below.
        if (!isBack) {
            orders = null;
            updateRightBottomBar();
            hideProgress();
            progressDialog = mMainActivity.showProgress();
        }
        // A connected event rebuilds the cursor and reloads, except once right after a return from
        // a next screen. Any loss or failure of connection clears orders, which disables the
        // footer, and hides progress.
        handlerList.add(getMainActivity().raptor.subscribe((message) -> {
            switch (message.name) {
                case "connected":
                    if (isBack) {
                        isBack = false;
                        return;
                    }
                    bundleModel.rebuild();
                    showOrderDetail();
                    break;
                case "reconnecting":
                case "disconnected":
                case "cantreconnect":
                    orders = null;
                    updateRightBottomBar();
                    hideProgress();
                    break;
            }
        }));
        handlerList.add(getMainActivity().raptor.orderCache.eventBus.subscribe((message) -> {
            Order order = (Order) message.extra;
            // When the screen was opened for one position, events for orders of other positions
            // are ignored. An order with a null positionId counts as another position.
            if (bundleModel.positionId != null && (order.getPositionId() == null || !order.getPositionId().equals(bundleModel.positionId))) return;
            switch (message.name) {
                case "insert":
                    bundleModel.rebuild();
                    showOrderDetail();
                    break;
                case "update":
                    // An update rebuilds the cursor and patches the cached group in place. The
                    // sub-order with the same sub-order type is replaced, so no refetch is needed.
                    bundleModel.rebuild();
                    updateNextPreviousIconStatus();
                    Order[] orderGroup = orderMap.get(order.getOrderId());
                    // No cached group means this order was not fetched during this visit, so there
                    // is nothing to patch.
                    if (orderGroup == null) return;
                    for (int i = 0; i < orderGroup.length; i++) {
                        if (orderGroup[i].getOrderSubId() == order.getOrderSubId()) {
                            orderGroup[i] = order;
                            break;
                        }
                    }
                    orderMap.put(order.getOrderId(), orderGroup);
                    // Redraw only when the updated order is the selected one, showing the
                    // sub-order at the current tab index.
                    if (bundleModel.cursor.getSelectedID().equals(order.getOrderId())) {
                        refreshView(orderGroup[index]);
                    }
                    break;
                case "remove":
                    // A removal drops the cached group and reloads. If the cursor no longer has a
                    // selection, showOrderDetail closes the screen.
                    bundleModel.rebuild();
                    orderMap.remove(order.getOrderId());
                    showOrderDetail();
                    break;
            }
        }));
    }

    @Override
    public View onCreateContentLayout(Object initialData) {
        // initialData must be a Bundle. order_id sets the cursor's starting selection.
        // Bundle.getInt returns 0 for a missing key, so order_sub_id of 0 means no starting tab
        // was requested.
        var bundle = (Bundle) initialData;
        var orderIndex = bundle.getString("order_id", null);
        bundleModel = new OrderBundleModel(getMainActivity(), bundle);
        bundleModel.cursor.initSelectedID(orderIndex);
        // Any change of cursor target resets the view to the first sub-order.
        bundleModel.cursor.onChangeTarget.subscribe((target) -> index = 0);
        if (bundle.getInt("order_sub_id") != 0) {
            orderSubId = OrderSubType.fromCode(bundle.getInt("order_sub_id"));
        }
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mViewContainer = mInflater.inflate(R.layout.order_content_detail_layout, null);

        // apply theme for Tab Layout
        var segmentContainer = (LinearLayout) mViewContainer.findViewById(R.id.segment_container);
        // The tab area takes its background from the theme's order header colour.
        segmentContainer.setBackgroundColor(getThemeManager().getColorFromKey("ORDER_HEADER_BACKGROUND_COLOR"));

        mOrderMethodSeg = (CustomSegmentedGroup) mViewContainer.findViewById(R.id.order_detail_seg_order_methods);
        mOrderMethodSeg.doTheming();
        // Tab clicks map the three segment buttons to index 0, 1 or 2 and redraw, from cache when
        // possible. Checks made in code are skipped through isDontFireEvent.
        mOrderMethodSeg.setOnCheckedChangeListener((group, checkedId) -> {
            if (isDontFireEvent) return;
            switch (checkedId) {
                case R.id.order_detail_method_0:
                    index = 0;
                    break;
                case R.id.order_detail_method_1:
                    index = 1;
                    break;
                case R.id.order_detail_method_2:
                    index = 2;
                    break;
            }

            showOrderDetail();
        });

        return mViewContainer;
    }


    /**
     * Inflates the three footer buttons and applies the theme's bottom-bar format.
     * updateRightBottomBar sets their enabled state later.
     */
    private View initFooterLayout() {
        View footerView = LayoutInflater.from(getMainActivity()).inflate(R.layout.order_detail_bottom_bar, null, true);
        mBarButtonShowRelationPosition = (Button) footerView.findViewById(R.id.btn_related_position);
        getThemeManager().formatBottomBarBtn(mBarButtonShowRelationPosition, 3, 0);
        mBarButtonmodifyOrder = (Button) footerView.findViewById(R.id.btn_modify_order);
        getThemeManager().formatBottomBarBtn(mBarButtonmodifyOrder, 3, 0);
        mBarButtonCancelOrder = (Button) footerView.findViewById(R.id.btn_cancel_order);
        getThemeManager().formatBottomBarBtn(mBarButtonCancelOrder, 3, 0);
        return footerView;
    }

    /**
     * Deletes an order with progress shown. On success it tells the user and returns to the
     * previous screen with true once the dialog is closed; on failure it shows the described
     * error.
     */
    private void executeOrderDelete(String orderId) {
        this.hideProgress();
        progressDialog = mMainActivity.showProgress();
        var request = mMainActivity.raptor.createRequest("/condor-server-ws/services/orderDeleteService/executeOrderDelete");
        JsonArrayBuilder jsonArray = new JsonArrayBuilder();
        jsonArray.add(orderId);
        // The body holds a one-element orderIds array. All sub-orders share one order ID, so the
        // whole order is deleted, not just the tab on screen.
        request.body.putArray("orderIds", jsonArray);
        mMainActivity.raptor.request(request)
                .thenApply((response) -> {
                    // post queues the work on the UI thread, where the dialogs and screen
                    // navigation are handled.
                    post(() -> {
                        hideProgress();
                        showErrorDialog(null, getString(R.string.CANCEL_ORDER_DONE_MESSAGE), getString(R.string.ALERTVIEW_BUTTON_CLOSE), (e) -> {
                            backToPreviousScreen(true);
                        });
                    });

                    return null;
                }).consumer = (e) -> post(() -> {
                    hideProgress();
                    mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error), AppContext.describeError(e), getString(R.string.label_ok), null);
                });
    }

    /**
     * Adds the footer to the second bar, attaches an adapter with no rows to the detail list, and
     * wires the footer buttons. Each button handler returns early during a screen change.
     */
    private void setupView() {
        addLayoutToRightSecondBar(this.initFooterLayout());
        this.mListView = (CustomListView) this.findViewById(R.id.datail_list);
        mOrderDetailAdapter = new OrderDetailAdapter(getContext(), null);
        this.mListView.setAdapter(mOrderDetailAdapter);

        // set event click for Footer buttons
        mBarButtonShowRelationPosition.setOnClickListener((e) -> {
            if (isChangingScreen()) return;
            if (orders == null) return;
            String positionId = null;
            // Uses the first sub-order with a non-empty positionId. If none has one, the click
            // does nothing, matching the disabled state set by updateRightBottomBar.
            for (var order : orders) {
                if (order.getPositionId() != null && !order.getPositionId().equals("")) {
                    positionId = order.getPositionId();
                    break;
                }
            }

            if (positionId == null) return;

            Bundle bundle = new Bundle();
            bundle.putString("position_id", positionId);
            openNextScreen(new PositionDetailContentLayout(getMainActivity(), bundle), null);
        });

        mBarButtonmodifyOrder.setOnClickListener((e) -> {
            if (isChangingScreen()) return;
            if (orders == null) return;
            var orderId = orders[this.index].getOrderId();
            // The cached order group decides whether the order can be modified. A non-null result
            // is a string resource ID holding the reason, which is shown instead of opening the
            // editor.
            OrderCache.OrderGroup group = getMainActivity().raptor.orderCache.findGroup(orderId);
            IntField errorMessageId = group.checkCorrectable();
            if (errorMessageId != null) {
                getMainActivity().getHelper().showErrorDialog(null, getString((int) errorMessageId.value), getString(R.string.ALERTVIEW_BUTTON_CLOSE), null);
                return;
            }

            Bundle bundle = new Bundle();
            bundle.putString("orderId", orderId);
            // Groups tied to a position open the close-order screen; the others open the
            // open-order screen. Both screens get the order ID in the bundle.
            if (group.hasPosition())
                openNextScreen(new CloseOrderLayout(getMainActivity(), bundle), null);
            else
                openNextScreen(new OpenOrderLayout(getMainActivity(), bundle), null);
        });

        mBarButtonCancelOrder.setOnClickListener((e) -> {
            if (isChangingScreen()) return;
            // The label is re-read on each click, and the chosen entry is compared to it. Choosing
            // the only entry while orders is loaded cancels the order on screen.
            confirmCancelOrderActionSheetArr[0] = getString(R.string.CANCEL_ORDER_CONFIRM_BUTTON);
            displayActionSheet(confirmCancelOrderActionSheetArr, (dialog, i) -> {
                if (confirmCancelOrderActionSheetArr[i].equals(getString(R.string.CANCEL_ORDER_CONFIRM_BUTTON)) && orders != null)
                    executeOrderDelete(orders[this.index].getOrderId());
            }, getThemeManager());
        });
    }

    /**
     * Turns one detail object into up to three Order values, read from the first, second and third
     * sub-order keys in that order. A key whose sub-order type cannot be read is skipped, so the
     * array length is the number of sub-orders present. Each Order is an anonymous implementation
     * that returns values captured once here.
     */
    private Order[] createOrderFromJson(JSONObject json) {
        List<Order> orderList = new ArrayList<>();
        JsonReader reader = new JsonReader();
        reader.source = getMainActivity().raptor;
        String[] keys = new String[]{"orderDetailDtoOfFirst", "orderDetailDtoOfSecond", "orderDetailDtoOfThird"};
        for (String s : keys) {
            // The reader is reused, so its json is pointed at the next sub-order object before
            // each round of reads.
            reader.json = json.optJSONObject(s);
            OrderSubType orderSubId = reader.getOrderSubType("orderSubId");
            if (orderSubId == null) continue;
            var symbolCode = reader.getCurrencyPair("symbolCode");
            // orderId and version come from the outer object and are shared by all sub-orders;
            // every other field comes from the sub-order object.
            String orderId = json.optString("orderId");
            var version = IntField.parse(json.optString("version"));
            var orderReceivedDate = reader.getDateTimeMinutes("orderReceivedDate");
            var executeDate = reader.getDateTimeMinutes("executeDate");
            var orderQty = reader.getAmount("orderQty");
            var orderType = reader.getOrderType("orderType");
            // Prices are scaled with the currency pair, so symbolCode must be read before any
            // price.
            var orderPrice = reader.getScaledPrice("orderPrice", symbolCode);
            var orderDiv = reader.getOrderKind("orderDiv");
            var triggerPrice = reader.getScaledPrice("triggerPrice", symbolCode);
            var buySellType = reader.getBuySellType("buySellType");
            var openClose = reader.getAmount("openClose");
            var orderStatus = reader.getOrderState("orderStatus");
            var slippage = reader.getAmount("slippage");
            var acceptSpread = reader.getAmount("acceptSpread");
            var pipSpread = reader.getAmount("pipSpread");
            var orderExpireType = reader.getValidity("orderExpireType");
            var orderExpireDate = reader.getDateDay("orderExpireDate");
            var orderExpireTime = reader.getTimeOfDay("orderExpireTime");
            var adjPrice = reader.getScaledPrice("adjPrice", symbolCode);
            var activatePrice = OrderCache.parseActivatePrice(reader);
            var activateDateTime = reader.getDateTimeMinutes("activateDateTime");
            var execPrice = reader.getScaledPrice("execPrice", symbolCode);
            var execQty = reader.getAmount("execQty");
            var positionId = reader.optStringValue("positionId");
            var orderCancelDateTime = reader.getDateTimeMinutes("orderCancelDateTime");
            var straddle = reader.getReferenceFlag("straddle");
            var closeSeq = reader.getSettlementOrder("closeSeq");
            var closeOption = reader.getPostponeType("closeOption");
            var correctableFlag = reader.getAmount("correctableFlag");
            var cancelableFlag = reader.getAmount("cancelableFlag");
            CurrencyPair activateSymbolCode = reader.getCurrencyPair("activateSymbolCode");
            var activateTargetRate = QuoteSide.parseCode(reader.optStringValue("activateTargetRate"));


            // The composite ID is built by OrderCache.makeId from the order ID and the sub-order
            // type.
            String id = OrderCache.makeId(orderId, orderSubId);
            orderList.add(new OrderCache.Order() {
                @Override
                public String getId() {
                    return id;
                }

                @Override
                public String getOrderId() {
                    return orderId;
                }

                @Override
                public IntField getVersion() {
                    return version;
                }

                @Override
                public OrderSubType getOrderSubId() {
                    return orderSubId;
                }

                @Override
                public DateTime getOrderReceivedDate() {
                    return orderReceivedDate;
                }

                @Override
                public DateTime getExecuteDate() {
                    return executeDate;
                }

                @Override
                public CurrencyPair getSymbolCode() {
                    return symbolCode;
                }

                @Override
                public IntField getOrderQty() {
                    return orderQty;
                }

                @Override
                public OrderType getOrderType() {
                    return orderType;
                }

                @Override
                public DecimalField getOrderPrice() {
                    return orderPrice;
                }

                @Override
                public SettlementKind getOrderDiv() {
                    return orderDiv;
                }

                @Override
                public DecimalField getTriggerPrice() {
                    return triggerPrice;
                }

                @Override
                public BuySellType getBuySellType() {
                    return buySellType;
                }

                @Override
                public IntField getOpenClose() {
                    return openClose;
                }

                @Override
                public OrderState getOrderStatus() {
                    return orderStatus;
                }

                @Override
                public IntField getSlippage() {
                    return slippage;
                }

                @Override
                public IntField getAcceptSpread() {
                    return acceptSpread;
                }

                @Override
                public IntField getPipSpread() {
                    return pipSpread;
                }

                @Override
                public Validity getOrderExpireType() {
                    return orderExpireType;
                }

                @Override
                public DateField getOrderExpireDate() {
                    return orderExpireDate;
                }

                @Override
                public TimeField getOrderExpireTime() {
                    return orderExpireTime;
                }

                @Override
                public DecimalField getAdjPrice() {
                    return adjPrice;
                }

                @Override
                public DecimalField getActivatePrice() {
                    return activatePrice;
                }

                @Override
                public DateTime getActivateDateTime() {
                    return activateDateTime;
                }

                @Override
                public DecimalField getExecPrice() {
                    return execPrice;
                }

                @Override
                public IntField getExecQty() {
                    return execQty;
                }

                @Override
                public String getPositionId() {
                    return positionId;
                }

                @Override
                public DateTime getOrderCancelDateTime() {
                    return orderCancelDateTime;
                }

                @Override
                public ReferenceFlag getStraddle() {
                    return straddle;
                }

                @Override
                public SettlementOrder getCloseSeq() {
                    return closeSeq;
                }

                @Override
                public PostponeType getCloseOption() {
                    return closeOption;
                }

                @Override
                public IntField getCorrectableFlag() {
                    return correctableFlag;
                }

                @Override
                public IntField getCancelableFlag() {
                    return cancelableFlag;
                }

                @Override
                public CurrencyPair getActivateSymbolCode() {
                    return activateSymbolCode;
                }

                @Override
                public QuoteSide getActivateTargetRate() {
                    return activateTargetRate;
                }
            });
        }

        return orderList.toArray(new Order[orderList.size()]);
    }

    /**
     * Handles the cursor's selection in one of three ways. With no selection left, the screen goes
     * back. A cached group is drawn at once. Otherwise the detail is fetched and drawn when the
     * response arrives.
     */
    private void showOrderDetail() {
        hideProgress();
        var orderId = bundleModel.cursor.getSelectedID();

        if (orderId == null) {
            backToPreviousScreen(null);
            return;
        }

        orders = orderMap.get(orderId);
        if (orders != null) {
            refreshView(orders[index]);
            return;
        }
        // orders is set to null while the fetch is pending, so the footer buttons are disabled and
        // the modify and related-position handlers do nothing.
        orders = null;
        updateRightBottomBar();
        progressDialog = mMainActivity.showProgress();
        var request = mMainActivity.raptor.createRequest("/condor-server-ws/services/orderSearchService/getOrderDetail");
        JsonArrayBuilder jsonArray = new JsonArrayBuilder();
        jsonArray.add(orderId);
        request.body.putArray("orderIds", jsonArray);
        mMainActivity.raptor.request(request)
                .thenApply((response) -> {
                    post(() -> {
                        JSONObject json = ((HttpResponse) response).parseJson();
                        JSONArray array = json.optJSONArray("orderDetailDtos");
                        // Drop the result if the screen was closed or the user paged to another
                        // order while the request was in flight. Otherwise a closed screen's views
                        // would be drawn, or an old order drawn, and acted on, under the new
                        // selection.
                        if (isDestroyed() || !orderId.equals(bundleModel.cursor.getSelectedID()))
                            return;
                        // Only the first detail object is read, since the request asked for a
                        // single order ID.
                        orders = createOrderFromJson(array.optJSONObject(0));
                        orderMap.put(orderId, orders);
                        // The requested sub-order type picks the starting tab. Example: if
                        // order_sub_id matches the type of orders[1], index becomes 1. If nothing
                        // matches, index keeps its value. Either way the request is used up.
                        if (orderSubId != null) {
                            for (int i = 0; i < orders.length; i++) {
                                if (orders[i].getOrderSubId() == orderSubId) {
                                    index = i;
                                    break;
                                }
                            }
                            orderSubId = null;
                        }
                        refreshView(orders[index]);
                        hideProgress();
                    });
                    return null;
                }).consumer = (e) -> post(() -> {
                    hideProgress();
                    mMainActivity.getHelper().showErrorDialog(getString(R.string.dialog_title_error), AppContext.describeError(e), getString(R.string.label_ok), null);
                });
    }

    /**
     * Dismisses the tracked dialog and forgets it. With no dialog it does nothing, so callers may
     * call it before any show.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Builds the rows for one sub-order and passes them to the adapter, then syncs the paging
     * icons, the footer and the tabs. Two-column rows pass a second label and value with 10 and
     * true; single rows pass null, null, 0 and false.
     */
    private void refreshView(Order order) {
        List<OrderConfirmDataInfo> confirmDataInfos = new ArrayList<>();
        confirmDataInfos.add(new OrderConfirmDataInfo(getResources().getString(R.string.DETAILVIEW_ORDER_ID),
                order.getOrderId(),
                null,
                null, 0, false, false, false));
        // Currency pair and order method
        confirmDataInfos.add(new OrderConfirmDataInfo(getResources().getString(R.string.DETAILVIEW_SYMBOL_TEXT),
                order.getSymbolCode().symbolText,
                getResources().getString(R.string.SETTING_LABEL_ORDER_METHOD),
                OrderSubType.displayName(order.getOrderSubId()).replace("IF-", ""), 10, true, false, false));

        // Order status and division
        confirmDataInfos.add(new OrderConfirmDataInfo(getResources().getString(R.string.DETAILVIEW_ORDER_STATUS),
                order.getOrderStatus().label,
                getResources().getString(R.string.DETAILVIEW_ORDER_DIVISION),
                order.getOrderDiv().label, 10, true, false, false));

        // The straddle short label sits beside the order quantity, which is shown with digit
        // grouping.
        confirmDataInfos.add(new OrderConfirmDataInfo(getResources().getString(R.string.SETTING_LABEL_STRADDLE),
                order.getStraddle().shortLabel,
                getResources().getString(R.string.DETAILVIEW_ORDER_QTY),
                order.getOrderQty().toGroupedString(), 10, true, false, false));

        // Close order and close option
        String closeOrderDetail = "";
        // Close-order detail is shown only when openClose is 1 or 3 and straddle is NASI. It joins
        // the close-sequence short label with the close-option short label when one exists. Any
        // other case, or an empty join, shows a dash.
        if (((int) order.getOpenClose().value == 1 || (int) order.getOpenClose().value == 3) && order.getStraddle() == ReferenceFlag.NASI) {
            if (order.getCloseSeq() != null) {
                StringBuilder closeDetailBuilder = new StringBuilder();
                closeDetailBuilder.append(order.getCloseSeq().shortLabel);
                if (order.getCloseOption() != null)
                    closeDetailBuilder.append(order.getCloseOption().shortLabel);
                if (closeDetailBuilder.length() > 0)
                    closeOrderDetail = closeDetailBuilder.toString();
            }
        }
        if (closeOrderDetail.length() == 0) closeOrderDetail = "-";
        confirmDataInfos.add(new OrderConfirmDataInfo(getResources().getString(R.string.DETAILVIEW_STRADDLE_CLOSE_OPTION),
                closeOrderDetail,
                null,
                null, 0, false, false, false));

        confirmDataInfos.add(new OrderConfirmDataInfo(getResources().getString(R.string.DETAILVIEW_BUY_OR_SELL),
                order.getBuySellType().label,
                getResources().getString(R.string.DETAILVIEW_ORDER_TYPE),
                OrderType.labelFor(order.getOrderSubId(), order.getOrderType(), order.getBuySellType()), 10, true, false, false));

        // The price column shows the order price for SASI, TSASI and TRISASI, and the trigger
        // price for CSASI, TRAIL, TCSASI, TRICSASI, TRITRAIL and BACSASI. Any other type, or a
        // missing price, shows a dash.
        String orderPrice = "-";
        if ((order.getOrderType() == OrderType.SASI ||
                order.getOrderType() == OrderType.TSASI || order.getOrderType() == OrderType.TRISASI) &&
                order.getOrderPrice() != null) orderPrice = order.getOrderPrice().toString();
        else if ((order.getOrderType() == OrderType.CSASI ||
                order.getOrderType() == OrderType.TRAIL ||
                order.getOrderType() == OrderType.TCSASI ||
                order.getOrderType() == OrderType.TRICSASI ||
                order.getOrderType() == OrderType.TRITRAIL ||
                order.getOrderType() == OrderType.BACSASI) && order.getTriggerPrice() != null) {
            orderPrice = order.getTriggerPrice().toString();
        }
        // The second column takes the first case that matches: slippage for stream sub-orders,
        // then the adjusted price for trail order types, then pip spread if present. Otherwise it
        // shows an empty label and a dash.
        String orderPriceSubLabel = "";
        String orderPriceSubValue = "-";
        if (order.getOrderSubId().stream) {
            orderPriceSubLabel = getString(R.string.ORDER_ACTIONSHEET_SLIPPAGE_LABEL);
            orderPriceSubValue = order.getSlippage().toString();
        } else if (order.getOrderType().trail) {
            orderPriceSubLabel = getString(R.string.ORDER_ACTIONSHEET_TRAIL_LABEL);
            orderPriceSubValue = order.getAdjPrice().toString();
        } else if (order.getPipSpread() != null) {
            orderPriceSubLabel = getResources().getString(R.string.DETAILVIEW_PIP_SPREAD);
            orderPriceSubValue = order.getPipSpread().toString();
        }
        confirmDataInfos.add(new OrderConfirmDataInfo(getResources().getString(R.string.DETAILVIEW_ORDER_PRICE),
                orderPrice,
                orderPriceSubLabel,
                orderPriceSubValue, 10, true, false, false));

        // Stream sub-orders also get an accepted-spread row, which shows a dash when the value is
        // absent.
        if (order.getOrderSubId().stream) {
            var spreadValue = order.getAcceptSpread() == null ? "-" : order.getAcceptSpread().toString();
            confirmDataInfos.add(new OrderConfirmDataInfo(getResources().getString(R.string.ORDER_ACTIONSHEET_SPREAD_LABEL),
                    spreadValue, null, null, 0, false, false, false));
        }

        // Order Expired
        String title = "";
        String value = "-";
        // For TNARI, TSASI and TCSASI the row shows the timed limit as date and time. Other types
        // show the validity: its label for DAY and GTC, date plus time for GTD, date only for
        // GTDD, and a dash when no validity is set.
        if (order.getOrderType() == OrderType.TNARI || order.getOrderType() == OrderType.TSASI || order.getOrderType() == OrderType.TCSASI) {
            title = getResources().getString(R.string.ORDER_ACTIONSHEET_ORDER_TIMED);
            value = new StringBuilder().append(order.getOrderExpireDate().toSlashString()).append(" ").append(order.getOrderExpireTime().format()).toString();
        } else {
            title = getResources().getString(R.string.ORDER_ACTIONSHEET_ORDER_EXPIRE);
            if (order.getOrderExpireType() != null)
                switch (order.getOrderExpireType()) {
                    case DAY:
                    case GTC:
                        value = order.getOrderExpireType().label;
                        break;
                    case GTD:
                        var expiredDate = order.getOrderExpireDate().toSlashString();
                        var expiredTime = order.getOrderExpireTime().format();
                        value = new StringBuilder().append(expiredDate).append(" ").append(expiredTime).toString();
                        break;
                    case GTDD:
                        value = order.getOrderExpireDate().toSlashString();
                        break;
                }
        }


        confirmDataInfos.add(new OrderConfirmDataInfo(title, value, null, null, 0, false, false, false));

        // ACTIVATE PRICE
        var activePriceValue = order.getActivatePrice() != null ? order.getActivatePrice().toGroupedString() : "-";
        confirmDataInfos.add(new OrderConfirmDataInfo(getString(R.string.DETAILVIEW_ORDER_ACTIVATE_PRICE), activePriceValue, null, null, 0, false, false, false));

        // The activate currency pair and target rate apply only to CPTRIGGER orders; every other
        // type shows a dash in both rows.
        var activateSymbolCode = order.getOrderType() == OrderType.CPTRIGGER ? order.getActivateSymbolCode().symbolText : "-";
        confirmDataInfos.add(new OrderConfirmDataInfo(getString(R.string.DETAILVIEW_ORDER_ACTIVATE_SYMBOL_CODE), activateSymbolCode, null, null, 0, false, false, false));


        var activateTargetRate = order.getOrderType() == OrderType.CPTRIGGER ? order.getActivateTargetRate().label : "-";
        confirmDataInfos.add(new OrderConfirmDataInfo(getString(R.string.DETAILVIEW_ORDER_ACTIVATE_TARGET_RATE), activateTargetRate, null, null, 0, false, false, false));

        var activateTime = order.getActivateDateTime() != null ? order.getActivateDateTime().toSlashString() : "-";
        confirmDataInfos.add(new OrderConfirmDataInfo(getString(R.string.DETAILVIEW_ORDER_ACTIVATE_DATETIME), activateTime, null, null, 0, false, false, false));

        // Received date and time
        confirmDataInfos.add(new OrderConfirmDataInfo(getString(R.string.DETAILVIEW_ORDER_RECEIVED_DATETIME),
                order.getOrderReceivedDate().toSlashString(), null, null, 0, false, false, false));


        // setItems replaces all rows. The calls that follow bring the paging icons, footer buttons
        // and tab strip in line with the new data.
        mOrderDetailAdapter.setItems(confirmDataInfos);
        updateNextPreviousIconStatus();
        updateRightBottomBar();
        updateOrderMethodSegment();
    }

    private void updateNextPreviousIconStatus() {
        // Previous is enabled unless the cursor is at its head; next is enabled when the cursor
        // has a following order.
        setEnabledPageUpDown(!bundleModel.cursor.isHead(), bundleModel.cursor.hasNext());
    }

    /**
     * Shows the tab strip only for groups of two or three sub-orders. Tabs are labelled with
     * display names without the IF- prefix, and the third tab is hidden for a group of two. The
     * tab matching index is then checked with isDontFireEvent raised. A single sub-order hides the
     * strip.
     */
    private void updateOrderMethodSegment() {
        if (orders == null) return;
        int numberOfOrders = orders.length;
        LinearLayout segmentContainer = (LinearLayout) mViewContainer.findViewById(R.id.segment_container);


        if (numberOfOrders > 1) {
            segmentContainer.setVisibility(View.VISIBLE);
            if (numberOfOrders >= 2) {
                SegmentedButton segmentedButton0 = (SegmentedButton) mViewContainer.findViewById(R.id.order_detail_method_0);
                segmentedButton0.setVisibility(View.VISIBLE);
                var name0 = OrderSubType.displayName(orders[0].getOrderSubId()).replace("IF-", "");
                segmentedButton0.setText(name0);

                SegmentedButton segmentedButton1 = (SegmentedButton) mViewContainer.findViewById(R.id.order_detail_method_1);
                segmentedButton1.setVisibility(View.VISIBLE);
                var name1 = OrderSubType.displayName(orders[1].getOrderSubId()).replace("IF-", "");
                segmentedButton1.setText(name1);

                SegmentedButton segmentedButton2 = (SegmentedButton) mViewContainer.findViewById(R.id.order_detail_method_2);
                if (numberOfOrders == 3) {
                    segmentedButton2.setVisibility(View.VISIBLE);
                    var name2 = OrderSubType.displayName(orders[2].getOrderSubId()).replace("IF-", "");
                    segmentedButton2.setText(name2);
                } else {
                    segmentedButton2.setVisibility(View.GONE);
                }
            }

            isDontFireEvent = true;
            switch (index) {
                case 0:
                    mOrderMethodSeg.check(R.id.order_detail_method_0);
                    break;
                case 1:
                    mOrderMethodSeg.check(R.id.order_detail_method_1);
                    break;
                case 2:
                    mOrderMethodSeg.check(R.id.order_detail_method_2);
                    break;
            }
            isDontFireEvent = false;
        } else {
            segmentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Enables each footer button when any sub-order qualifies: a non-empty positionId for the
     * related position, correctableFlag 1 for modify, cancelableFlag 1 for cancel. Example: in a
     * two-order group where only the second has cancelableFlag 1, cancel is still enabled. With
     * orders null, all three buttons are disabled.
     */
    private void updateRightBottomBar() {
        var isEnabledShowPosition = false;
        if (orders != null)
            for (var order : orders) {
                if (order.getPositionId() != null && !order.getPositionId().equals("")) {
                    isEnabledShowPosition = true;
                    break;
                }
            }

        if (isEnabledShowPosition) {
            mBarButtonShowRelationPosition.setEnabled(true);
            getThemeManager().formatBottomBarBtn(mBarButtonShowRelationPosition, 3, 1);
        } else {
            mBarButtonShowRelationPosition.setEnabled(false);
            getThemeManager().formatDisableBottomBarBtn(mBarButtonShowRelationPosition, 3);
        }

        var isCorrectable = false;
        if (orders != null)
            for (var order : orders) {
                if ((int) order.getCorrectableFlag().value == 1) {
                    isCorrectable = true;
                    break;
                }
            }
        if (isCorrectable) {
            mBarButtonmodifyOrder.setEnabled(true);
            getThemeManager().formatBottomBarBtn(mBarButtonmodifyOrder, 3, 1);
        } else {
            mBarButtonmodifyOrder.setEnabled(false);
            getThemeManager().formatDisableBottomBarBtn(mBarButtonmodifyOrder, 3);
        }

        var isEnabledCancelAction = false;
        if (orders != null)
            for (var order : orders) {
                if ((int) order.getCancelableFlag().value == 1) {
                    isEnabledCancelAction = true;
                    break;
                }
            }

        if (isEnabledCancelAction) {
            mBarButtonCancelOrder.setEnabled(true);
            getThemeManager().formatBottomBarBtn(mBarButtonCancelOrder, 3, 1);
        } else {
            mBarButtonCancelOrder.setEnabled(false);
            getThemeManager().formatDisableBottomBarBtn(mBarButtonCancelOrder, 3);
        }
    }

}
