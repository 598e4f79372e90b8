/*
 * Shows one open position at a time as a fixed ten-row detail list, and lets the user step through
 * the positions of a filtered, sorted position list with page up and page down.
 * onCreateContentLayout reads the start index, sort order, filter condition and an optional single
 * position ID from a Bundle, and builds a PositionListAdapter over the position cache.
 * onResumeScreen subscribes to connection, position, order and profit events; each handler updates
 * that adapter, moves mPosition so the same position stays on screen where possible, and calls
 * refreshView. refreshView rebuilds the rows and the enabled state of the bottom buttons from the
 * item at mPosition. Subscriptions are held in one bag and dropped on pause and destroy, so each
 * resume subscribes afresh.
 */
package jp.ralvovik.v2.ui.position_list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.KaikeiCalculator;
import jp.ralvovik.model.PositionCache;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.base.OnPageMoveListener;
import jp.ralvovik.v2.ui.common.layout.CustomListView;
import jp.ralvovik.v2.ui.dealing_history.adapter.DealingHistoryDetailAdapter;
import jp.ralvovik.v2.ui.order.close.CloseOrderLayout;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmDataInfo;
import jp.ralvovik.v2.ui.order_list.OrderListContentLayout;
import jp.ralvovik.v2.ui.position_list.adapter.PositionListAdapter;
import jp.ralvovik.v2.ui.position_list.adapter.PositionListItem;

@SuppressLint("ViewConstructor")
public class PositionDetailContentLayout extends BaseContentGroupLayout {
    private static final String TAG = "PositionDetailContentLayout";
    private MainActivity mContext;
    /**
     * Holds every subscription made in onResumeScreen so that onPauseScreen and onDestroy can drop
     * them together.
     */
    private final Message.DisposableBag handlerList = new Message.DisposableBag();
    // current screen params
    private int mPosition;
    private PositionListAdapter.SortOrder sortOrder;
    private PositionListAdapter positionListAdapter;
    /**
     * When non-null, the screen follows only this position: inserts are ignored and its removal
     * returns to the root screen.
     */
    private String positionId;
    /**
     * Set when returning from a child screen, so the next "connected" message finds the shown
     * position again by ID instead of trusting the old index.
     */
    private boolean isBack;

    public PositionDetailContentLayout(MainActivity context, Object data) {
        super(context, data);
        mContext = context;
        setShowSecondBar(true);
        setRequireLogin(true);
        setRootScreenId(5);
        setEnabledFXService(false);
        setTitle(R.string.SCREENNAME_POSITION_DETAIL);
        // The listeners do no bounds check themselves; the index stays in range because
        // updateNextPreviousIconStatus enables only the directions that have a neighbour.
        setEnabledPageUpDownFeature(true, new OnPageMoveListener() {

            @Override
            public void onPageDown() {
                mPosition++;
                refreshView();
            }

            @Override
            public void onPageUp() {
                mPosition--;
                refreshView();
            }
        });
        setupView();
    }

    private CustomListView mListView = null;
    private DealingHistoryDetailAdapter mPositionDetailAdapter;
    private List<OrderConfirmDataInfo> mItemList = null;

    /**
     * Returns every cached position when positionId is null or empty, otherwise a list of zero or
     * one element, depending on whether the cache still holds that ID.
     */
    private Collection<PositionCache.PositionRecord2> getPositionList() {
        AppContext raptor = getMainActivity().raptor;

        if (positionId == null || positionId.equals("")) {
            return raptor.positionCache.positions.values();
        }
        Collection<PositionCache.PositionRecord2> posList = new ArrayList<>();
        if (raptor.positionCache.positions.containsKey(positionId)) {
            posList.add(raptor.positionCache.positions.get(positionId));
        }
        return posList;
    }

    /**
     * Builds the bottom bar with the related-order and close buttons; both read mPositionListItem
     * at click time, so they act on whatever position is currently shown.
     */
    private View initFooterLayout() {
        View bottomBarView = LayoutInflater.from(getContext()).inflate(R.layout.position_detail_bottom_bar, null, true);

        mBtnRelatedOrder = (Button) bottomBarView.findViewById(R.id.btn_related_order);
        mContext.getThemeManager().formatBottomBarBtn(mBtnRelatedOrder, 3, 1);
        // Opens the order list filtered by the shown position's ID.
        mBtnRelatedOrder.setOnClickListener((v) ->
            openNextScreen(new OrderListContentLayout(mContext, mPositionListItem.getPositionId()), null)
        );

        mBtnCloseOrder = (Button) bottomBarView.findViewById(R.id.btn_close_order);
        mContext.getThemeManager().formatBottomBarBtn(mBtnCloseOrder, 3, 1);
        mBtnCloseOrder.setOnClickListener((v) ->
            openCloseOrderScreen()
        );

        return bottomBarView;
    }

    /**
     * Does nothing when no item is shown; otherwise checks the live cache again, because the
     * position may have been settled since the list was built, and passes the ID under the
     * "positionId" key to the close-order screen.
     */
    private void openCloseOrderScreen() {
        if (mPositionListItem == null) return;
        // 既に決済処理されたポジションは除く
        if (mMainActivity.raptor.positionCache.positions.get(mPositionListItem.getPositionId()) == null) {
            mMainActivity.getHelper().showErrorDialog(null, "選択されたポジションはすでに決済されております。", "閉じる", null);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("positionId", mPositionListItem.getPositionId());
        openNextScreen(new CloseOrderLayout(getMainActivity(), bundle), null);
    }

    /**
     * Reuses mItemList when it exists, so the adapter is handed the same list object each time.
     */
    private void refreshView() {
        if (mItemList != null) {
            mItemList.clear();
        } else {
            mItemList = new ArrayList<>();
        }
        // The current item is stored before the null check; when mPosition has no item, the field
        // becomes null and the method stops, leaving the buttons and the adapter as they were.
        PositionListItem positionListItem = (PositionListItem) positionListAdapter.getItem(mPosition);
        mPositionListItem = positionListItem;
        if (positionListItem == null) return;

        updateNextPreviousIconStatus();
        updateRightBottomBar();

        // headerTitle2 is declared outside the loop, so rows after case 4 still hold its last
        // value; those rows pass showDualContents false.
        String headerTitle = "";
        String headerTitle2 = null;
        for (int i = 0; 10 > i; i++) {
            String valueTitle;
            String valueTitle2 = null;
            int valueColor = 0;
            boolean showDualContents = false;
            switch (i) {
                case 0: // ポジションID
                    headerTitle = getResources().getString(R.string.DETAILVIEW_POSITION_ID);
                    valueTitle = positionListItem.getPositionId();
                    break;

                case 1: // 約定日時
                    headerTitle = getResources().getString(R.string.DETAILVIEW_EXEC_DATE_TIME);
                    valueTitle = positionListItem.getExecDateTime().toDisplayString();
                    break;

                case 2: // 銘柄コード (売買)
                    headerTitle = getResources().getString(R.string.DETAILVIEW_SYMBOL_TEXT);
                    headerTitle2 = getResources().getString(R.string.DETAILVIEW_BUY_OR_SELL);
                    valueTitle = positionListItem.getSymbolCode().symbolText;
                    // Side code "1" is shown as buy; any other value is shown as sell.
                    valueTitle2 = (positionListItem.getSide().equals("1")) ? "買" : "売";
                    valueColor = 10;
                    showDualContents = true;
                    break;

                case 3: // 建数量 (決済可能数量)
                    headerTitle = getResources().getString(R.string.DETAILVIEW_POSITION_QTY);
                    headerTitle2 = getResources().getString(R.string.DETAILVIEW_EXIT_POSSIBLE_QTY);
                    // An empty quantity shows as an empty string; otherwise it is parsed as an int
                    // and grouped, so "12000" becomes "12,000". A non-numeric value makes parseInt
                    // throw.
                    valueTitle = (!positionListItem.getPositionQty().equals("")) ? new DecimalFormat("#,###").format(Integer.parseInt(positionListItem.getPositionQty())) : "";
                    valueTitle2 = (!positionListItem.getExitPossibleQty().equals("")) ? new DecimalFormat("#,###").format(Integer.parseInt(positionListItem.getExitPossibleQty())) : "";
                    valueColor = 10;
                    showDualContents = true;
                    break;

                case 4: // 約定価格 (評価価格)
                    headerTitle = getResources().getString(R.string.DETAILVIEW_EXEC_PRICE);
                    headerTitle2 = getResources().getString(R.string.DETAILVIEW_EVALUATION_PRICE);
                    valueTitle = positionListItem.getExecPrice();
                    valueTitle2 = positionListItem.getEvaluationPrice();
                    valueColor = 10;
                    showDualContents = true;
                    break;

                case 5: // 評価損益(pips)
                    headerTitle = getResources().getString(R.string.DETAILVIEW_PIP_PROFIT_LOSS);
                    valueTitle = positionListItem.getPipProfitLoss();
                    break;

                case 6: // 評価損益（円）
                    headerTitle = getResources().getString(R.string.DETAILVIEW_UNFIXED_YEN_PROFIT_LOSS);
                    valueTitle = positionListItem.getUnfixedYenProfitLoss();
                    break;

                case 7: //　建玉スワップ評価損益
                    headerTitle = getResources().getString(R.string.DETAILVIEW_OPEN_SWAP_PROFIT_LOSS);
                    valueTitle = positionListItem.getOpenSwapProfitLoss();
                    break;

                case 8: // 合計評価損益
                    headerTitle = getResources().getString(R.string.DETAILVIEW_TOTAL_PROFIT_LOSS);
                    valueTitle = positionListItem.getTotalProfitLoss();
                    break;

                case 9: // ポジションロック状態
                    headerTitle = getResources().getString(R.string.DETAILVIEW_POSITION_LOCK);
                    // Lock status "1" is shown as locked; any other value as unlocked.
                    valueTitle = (positionListItem.getPositionLockStatus().equals("1")) ? "ロック" : "ロックなし";
                    break;

                default:
                    valueTitle = "";
                    break;
            }
            // Every pass adds exactly one row, so the detail list always has ten rows in the order
            // of the cases above.
            OrderConfirmDataInfo data = new OrderConfirmDataInfo(headerTitle, valueTitle, headerTitle2, valueTitle2, valueColor, showDualContents, false, false);
            mItemList.add(data);
        }
        mPositionDetailAdapter.setItems(mItemList);
    }

    /**
     * Adds the bottom bar and attaches an adapter that starts with no items; the rows arrive later
     * from refreshView.
     */
    private void setupView() {
        addLayoutToRightSecondBar(initFooterLayout());
        // init view
        mListView = (CustomListView) findViewById(R.id.list_rate);
        mItemList = new ArrayList<>();

        mPositionDetailAdapter = new DealingHistoryDetailAdapter(getContext(), null);
        mListView.setAdapter(mPositionDetailAdapter);
    }

    /**
     * Arguments are (up, down), matching onPageUp decrementing the index: with five items, index 0
     * gives (false, true), index 4 gives (true, false) and index 2 gives (true, true). A single
     * item disables both.
     */
    private void updateNextPreviousIconStatus() {
        List<PositionListItem> positionListItemList = positionListAdapter.getPositionListItemList();
        if (positionListItemList.size() == 1) {
            setEnabledPageUpDown(false, false);
            return;
        }

        if (mPosition == 0) {
            setEnabledPageUpDown(false, true);
        } else if (mPosition == positionListItemList.size() - 1) {
            setEnabledPageUpDown(true, false);
        } else {
            setEnabledPageUpDown(true, true);
        }
    }

    private final int MAX_NUM = 10;
    private PositionListItem mPositionListItem;
    private Button mBtnRelatedOrder;
    private Button mBtnCloseOrder;

    /**
     * Called from onResumeScreen before any item may be set; with mPositionListItem null both
     * buttons end up disabled.
     */
    private void updateRightBottomBar() {
        AppContext raptor = getMainActivity().raptor;

        // 関連注文の有効無効
        boolean enabledRelatedOrder =
            raptor.connected &&
            mPositionListItem != null &&
            mPositionListItem.getCheckSettlementFlag().equals("1");

        // 決済の有効無効
        final boolean enabledCloseOrder =
            raptor.connected &&
            mPositionListItem != null &&
            mPositionListItem.getExitPossibleQty() != null &&
            !mPositionListItem.getExitPossibleQty().equals("") &&
            (Long.parseLong(mPositionListItem.getExitPossibleQty()) > 0);

        mBtnRelatedOrder.setEnabled(enabledRelatedOrder);
        mBtnCloseOrder.setEnabled(enabledCloseOrder);

        // The look is set to match the enabled state so that the styling and setEnabled agree.
        if (enabledRelatedOrder) {
            mContext.getThemeManager().formatBottomBarBtn(mBtnRelatedOrder, 3, 1);
        } else {
            mContext.getThemeManager().formatDisableBottomBarBtn(mBtnRelatedOrder, 3);
        }

        if (enabledCloseOrder) {
            mContext.getThemeManager().formatBottomBarBtn(mBtnCloseOrder, 3, 1);
        } else {
            mContext.getThemeManager().formatDisableBottomBarBtn(mBtnCloseOrder, 3);
        }
    }

    /**
     * Only sets the flag; the index is corrected on the next "connected" message in
     * onResumeScreen.
     */
    @Override
    public void onBackFromNextScreen(Object data) {
        super.onBackFromNextScreen(data);

        isBack = true;
    }

    // events
    @Override
    public View onCreateContentLayout(Object data) {
        // Bundle keys: "position" is the start index (default 0), "sort_order" a sort code,
        // "condition" a nested Bundle for the filter, and "position_id" an optional single
        // position.
        Bundle bundle = (Bundle) data;
        mPosition = bundle.getInt("position", 0);
        // ソート順
        sortOrder = PositionListAdapter.SortOrder.getByCode(bundle.getInt("sort_order", 0));
        // List shown condition
        PositionListConditionHeaderView.ConditionForPositionList condition = new PositionListConditionHeaderView.ConditionForPositionList(bundle.getBundle("condition"));
        // Adapter(リスト)
        positionListAdapter = new PositionListAdapter(getContext());
        AppContext raptor = getMainActivity().raptor;
        // The filter is applied over every cached position, even when position_id is set; the
        // single-position narrowing happens in the "connected" handler.
        positionListAdapter.setCondition(condition, raptor.positionCache.positions.values());
        positionId = bundle.getString("position_id", null);
        View topView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rate_base, null);
        return topView;
    }

    @Override
    public void onResumeScreen() {
        super.onResumeScreen();
        updateRightBottomBar();

        AppContext raptor = getMainActivity().raptor;

        // On connect, the adapter is rebuilt from current orders, profits and positions, limited
        // to positionId when it is non-null, then sorted with the screen's sort order.
        handlerList.add(raptor.subscribe((message) -> {
            switch (message.name) {
                case "connected": // 接続完了時
                    positionListAdapter.setOrderMap(raptor.orderCache.orders);
                    KaikeiCalculator.KaikeiResult kaikeiResult = raptor.kaikeiCalculator.result;
                    if (kaikeiResult != null) {
                        positionListAdapter.setPositionProfitMap(kaikeiResult.getSymbolProfits());
                    }
                    Map<String, PositionCache.PositionRecord2> positions = new HashMap<>();
                    if (positionId != null) {
                        if (raptor.positionCache.positions.containsKey(positionId)) {
                            positions.put(positionId, raptor.positionCache.positions.get(positionId));
                        }
                    } else {
                        positions = raptor.positionCache.positions;
                    }
                    positionListAdapter.setItems(positions.values());
                    positionListAdapter.sort(sortOrder);
                    // With nothing left to show, the screen returns to the previous one instead of
                    // displaying an empty list.
                    if (positionListAdapter.getPositionListItemList().isEmpty()) {
                        backToPreviousScreen(null);
                        return;
                    }
                    // After coming back from a child screen, the shown position is looked up by ID
                    // in the new sorted list; if it is gone, or none was shown, the screen goes
                    // back.
                    if (isBack) {
                        isBack = false;
                        if (mPositionListItem != null) {
                            mPosition = CollectionUtils.indexOf(positionListAdapter.getPositionListItemList(),
                                position1 -> position1.getPositionId().equals(mPositionListItem.getPositionId()));
                        } else {
                            mPosition = -1;
                        }
                        if (mPosition < 0) {
                            backToPreviousScreen(null);
                            return;
                        }
                    }
                    refreshView();
                    break;

                // These states only change whether the buttons are enabled; the rows are left as
                // they are.
                case "disconnected":
                case "reconnecting":
                case "cantreconnect":
                    updateRightBottomBar();
                    break;
            }
        }));

        // Position cache changes: insert, remove and update each keep the visible position stable
        // across re-sorting.
        handlerList.add(raptor.positionCache.notifier.subscribe((message) -> {
            switch (message.name) {
                case "insert":
                    if (positionId != null) {
                        break;
                    }
                    // The ID at mPosition is taken before the insert and re-sort, then searched
                    // for afterwards. Showing "B" at index 2, a new position that sorts ahead of
                    // it moves B to index 3, and mPosition follows it to 3.
                    String oldPositionId = positionListAdapter.getPositionListItemList().get(mPosition).getPositionId();
                    positionListAdapter.addItem((PositionCache.PositionRecord2) message.extra);
                    positionListAdapter.sort(sortOrder);

                    List<PositionListItem> posList = positionListAdapter.getPositionListItemList();
                    for (int i = 0; i < posList.size(); i++) {
                        if (posList.get(i).getPositionId().equals(oldPositionId)) {
                            mPosition = i;
                            break;
                        }
                    }
                    refreshView();
                    break;

                case "remove":
                    // THIS : PositionRecord2 THIS[]
                    PositionCache.PositionRecord2[] THIS = (PositionCache.PositionRecord2[]) message.extra;

                    Set<String> deletedIds = new HashSet<>();
                    for (PositionCache.PositionRecord2 position : THIS) {
                        deletedIds.add(position.getPositionId());
                    }

                    // specified positionId => 1 element list
                    if (positionId != null) {
                        if (deletedIds.contains(positionId)) {
                            backToRootScreen(null);
                            return;
                        }
                    }

                    final List<PositionListItem> allItems = positionListAdapter.getPositionListItemList();
                    PositionListItem item = allItems.get(mPosition);
                    final String curId = item.getPositionId();

                    String nextId = curId;
                    // If the shown position was removed, the nearest surviving position before it
                    // becomes the target. With [A,B,C,D] showing C and {B,C} removed, B is skipped
                    // and A is chosen, so mPosition becomes 0.
                    if (deletedIds.contains(curId)) {
                        // 削除対象を消す前の位置から、未削除対象の１つ前をリストを遡って取得
                        // (削除後は、nextIdで返された次のIDのポジションを参照することになる)
                        int newIndex = -1;
                        for (int i = mPosition - 1; i >= 0; i--) {
                            PositionListItem newItem = allItems.get(i);
                            if (!deletedIds.contains(newItem.getPositionId())) {
                                newIndex = i;
                                break;
                            }
                        }
                        // With no survivor before it, nextId is null and the first remaining item
                        // is used instead: removing {A,B,C} while showing C leaves D at index 0.
                        nextId = (newIndex >= 0) ? allItems.get(newIndex).getPositionId() : null;
                    }

                    positionListAdapter.removeItem(deletedIds);

                    // update Ids
                    List<PositionListItem> posItemList = positionListAdapter.getPositionListItemList();
                    if (posItemList.isEmpty()) {
                        // ゼロ件になった場合は、前画面へ戻る
                        backToPreviousScreen(null);
                        return;
                    }
                    if (nextId == null) {
                        nextId = posItemList.get(0).getPositionId();
                    }
                    // If nextId is not found, mPosition and the rows are left as they were.
                    for (int i = 0; i < posItemList.size(); i++) {
                        if (posItemList.get(i).getPositionId().equals(nextId)) {
                            mPosition = i;
                            refreshView();
                            break;
                        }
                    }
                    break;

                case "update":
                    PositionCache.PositionRecord2 newPos = (PositionCache.PositionRecord2) message.extra;
                    int index = CollectionUtils.indexOf(positionListAdapter.getPositionListItemList(),
                        item1 -> item1.getPositionId().equals(newPos.getPositionId()));
                    // The item is replaced in place, without re-sorting; the rows are redrawn only
                    // when it is the one on screen.
                    if (index >= 0) {
                        positionListAdapter.setItem(index, newPos);
                    }
                    if (index == mPosition) {
                        refreshView();
                    }
                    break;
            }
        }));

        // Any order event refreshes the order map and the rows, except while a screen change is in
        // progress.
        handlerList.add(raptor.orderCache.eventBus.subscribe((message) -> {
            if (isChangingScreen()) {
            } else {
                positionListAdapter.setOrderMap(raptor.orderCache.orders);
                refreshView();
            }
        }));

        // Profit recalculations update the per-symbol profit map; a null result or an ongoing
        // screen change is ignored.
        handlerList.add(raptor.kaikeiCalculator.eventBus.subscribe((message) -> {
            if (isChangingScreen()) {
                return;
            }
            KaikeiCalculator.KaikeiResult kaikeiResult = (KaikeiCalculator.KaikeiResult) message.extra;
            if (kaikeiResult == null) {
                return;
            }
            positionListAdapter.setPositionProfitMap(kaikeiResult.getSymbolProfits());
            refreshView();
        }));
    }

    /**
     * Drops every subscription so that the next resume does not register the handlers a second
     * time.
     */
    @Override
    public void onPauseScreen() {
        super.onPauseScreen();
        handlerList.disposeAll();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handlerList.disposeAll();
    }

    /**
     * Removes the item at index 2, the third entry; the list must hold at least three entries, or
     * remove throws IndexOutOfBoundsException.
     */
    @Override
    public void onPrepareTopRightPopover(ArrayList<String> menuList) {
        super.onPrepareTopRightPopover(menuList);

        // 3番目のメニュー項目を取り除く
        menuList.remove(2);
    }

}
