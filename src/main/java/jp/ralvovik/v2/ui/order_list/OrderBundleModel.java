/*
 * Builds an ordered list of distinct order IDs from the app's order cache, optionally narrowed to
 * one position ID, and tracks a selected ID in that list through a cursor. The constructor reads
 * the filter condition, sort order and position ID from a Bundle. rebuild() filters the orders,
 * hands them to the adapter to sort, and keeps the first occurrence of each ID in the adapter's
 * item order. It then lets the cursor re-anchor its selection. The cursor publishes an
 * "onChangeTarget" message when the selection moves. rebuild() has to run before forward() or
 * backward(), which read bundleIds.length directly.
 */
package jp.ralvovik.v2.ui.order_list;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import jp.ralvovik.model.OrderCache;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.ObjectUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.order_list.adapter.OrderListAdapter;
import jp.ralvovik.v2.ui.order_list.data.OrderListItemData;

class OrderBundleModel {

    private final AppContext raptor;

    public final Cursor cursor = new Cursor();
    private OrderListAdapter orderListAdapter;
    /**
     * Stays null until the first rebuild(); getAt, indexOf, isDefinedAt and isEmpty all treat null
     * as an empty list.
     */
    private String[] bundleIds = null;

    public OrderListAdapter.SortOrder sortOrder;
    public String positionId;

    /**
     * The nested "condition" bundle feeds the adapter's filter, "sort_order" defaults to code 0,
     * and "position_id" defaults to null, meaning no position filter.
     */
    public OrderBundleModel(MainActivity activity, Bundle condition) {
        this.raptor = activity.raptor;

        this.orderListAdapter = new OrderListAdapter(activity);

        // CP、条件を設定
        this.orderListAdapter.setCondition(new OrderListConditionHeaderView.ConditionForOrderList(condition.getBundle("condition")));

        // ソート順を取得
        this.sortOrder = OrderListAdapter.SortOrder.getByCode(condition.getInt("sort_order", 0));

        // 建玉ID
        this.positionId = condition.getString("position_id", null);
    }

    public String getAt(int index) {
        return this.isDefinedAt(index) ? bundleIds[index] : null;
    }

    public int indexOf(String bundleId) {
        // Because rebuild() removes duplicates, the first match is the only one. A null bundleId
        // never matches, since equals(null) is false.
        return (bundleIds == null) ? -1 : CollectionUtils.indexOf(Arrays.asList(bundleIds), item -> item.equals(bundleId));
    }

    public boolean isDefinedAt(int index) {
        if (bundleIds == null) return false;
        if (index < 0) return false;
        return bundleIds.length > index;
    }

    public boolean isEmpty() {
        return bundleIds == null || bundleIds.length == 0;
    }

    public void rebuild() {
        // データを構築
        Collection<OrderCache.Order> orders = raptor.orderCache.orders.values();
        // Orders whose position ID is null are dropped whenever a position filter is set.
        if (positionId != null) { // 建玉IDで絞り込み
            orders = CollectionUtils.filter(orders, item -> item.getPositionId() != null && item.getPositionId().equals(positionId));
        }
        this.orderListAdapter.setOrders(orders);
        this.orderListAdapter.sort(this.sortOrder);

        // 注文リスト
        List<String> orderIds = new ArrayList<>();

        // 重複を除去
        HashSet<String> set = new HashSet<>();

        // Keeps the first occurrence in sorted order, so items A, B, A give [A, B]; the HashSet
        // gives constant-time membership checks while the list keeps the order.
        for (OrderListItemData itemData : orderListAdapter.getItems()) {
            String bundleId = itemData.getOrder().getOrderId();
            if (!set.contains(bundleId)) {
                orderIds.add(bundleId);
                set.add(bundleId);
            }
        }

        // 設定
        bundleIds = orderIds.toArray(new String[0]);

        // カーソルを更新
        cursor.dataRebuilt();
    }

    class Cursor {
        public Message.Dispatcher onChangeTarget = new Message.Dispatcher();

        private String selectId;
        private int backUpIndex;

        /**
         * Re-anchors the selection after a rebuild. If the old ID is still present, only its index
         * moves. If it is gone, the ID at min(last index, length - 1) is taken. For example, C was
         * selected at index 2 in [A, B, C] and the new list is [A, B]: index min(1, 2) = 1 gives
         * B. An empty list gives getAt(-1), which is null.
         */
        private void dataRebuilt() {
            // 選択値を含もうがBundleがゼロだろうが、backupIndexは有効とする
            boolean inclusion = false;
            // A null selectId is never found here, so it always takes the fallback branch and
            // publishes.
            for (String s : bundleIds) {
                if (s.equals(selectId)) {
                    inclusion = true;
                    break;
                }
            }
            if (inclusion) {
                // 選択値が有効な場合、インデックスのみ更新
                this.backUpIndex = OrderBundleModel.this.indexOf(this.selectId);
            } else {
                // 選択値が無効な場合、インデックスから新しく選択値を取得
                this.selectId = OrderBundleModel.this.getAt(Math.min(bundleIds.length - 1, this.backUpIndex));
                this.backUpIndex = OrderBundleModel.this.indexOf(this.selectId); // 選択値を取得した場合はインデックスも更新
                // 選択値を更新
                onChangeTarget.publish(new Message("onChangeTarget", this, this.selectId));
            }
        }

        public String getSelectedID() {
            return this.selectId;
        }

        /**
         * Sets the selection without publishing; the index becomes -1 when the ID is absent or the
         * list is not built yet.
         */
        public void initSelectedID(String selectedID) {
            this.selectId = selectedID;
            this.backUpIndex = OrderBundleModel.this.indexOf(this.selectId);
        }

        /**
         * Clamps to the last index, so at the tail the selection is unchanged and nothing is
         * published. A backUpIndex of -1 moves to index 0.
         */
        public void forward() {
            String oldTarget = selectId;
            selectId = OrderBundleModel.this.getAt(Math.min(OrderBundleModel.this.bundleIds.length -1, this.backUpIndex + 1));
            this.backUpIndex = OrderBundleModel.this.indexOf(this.selectId);
            if (!ObjectUtils.equalsNullSafe(oldTarget, selectId)) {
                onChangeTarget.publish(new Message("onChangeTarget", this, selectId));
            }
        }

        /**
         * Clamps at 0, so at the head nothing changes; from index -1 it also lands on index 0.
         */
        public void backward() {
            String oldTarget = selectId;
            selectId = OrderBundleModel.this.getAt(Math.max(0, this.backUpIndex - 1));
            this.backUpIndex = OrderBundleModel.this.indexOf(this.selectId);
            if (!ObjectUtils.equalsNullSafe(oldTarget, selectId)) {
                onChangeTarget.publish(new Message("onChangeTarget", this, selectId));
            }
        }

        /**
         * Uses the current position of selectId rather than backUpIndex; an unknown selection
         * gives idx -1, so index -2 is undefined and this returns true.
         */
        public boolean isHead() {
            int idx = OrderBundleModel.this.indexOf(selectId);
            return (OrderBundleModel.this.isDefinedAt(idx - 1) == false);
        }

        public boolean hasNext() {
            // For an unknown selection (idx -1) this checks index 0, so it is true whenever the
            // list is non-empty.
            int idx = OrderBundleModel.this.indexOf(selectId);
            return (OrderBundleModel.this.isDefinedAt(idx + 1));
        }
    }
}
