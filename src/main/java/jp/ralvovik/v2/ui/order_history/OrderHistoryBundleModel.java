/*
 * Holds an insertion-ordered table from string keys to cached order arrays, and a cursor that
 * steps through those keys. Keys start in the constructor list's order with empty slots. The
 * cursor keeps the selected key and its index, clamps each step to the table's ends, and notifies
 * onChangeTarget only when the selection changes.
 */
package jp.ralvovik.v2.ui.order_history;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.ralvovik.model.OrderCache;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message;
import jp.ralvovik.util.ObjectUtils;

class OrderHistoryBundleModel {
	/**
	 * LinkedHashMap keeps the key order fixed for index lookups; a value stays null until setCache
	 * fills it.
	 */
	private final Map<String, OrderCache.Order[]> cache;
	public final Cursor cursor = new Cursor();
	
	public OrderHistoryBundleModel(List<String> cpCodes) {
		this.cache = new LinkedHashMap<>();
		CollectionUtils.forEach(cpCodes, (cpCode) -> cache.put(cpCode, null));
	}
	
	public String getAt(int index) {
		return isDefinedAt(index) ? new ArrayList<>(cache.keySet()).get(index) : null;
	}
	
	public OrderCache.Order[] getCache() {
		return cache.get(cursor.getSelectedId());
	}
	
	public int indexOf(String cpCode) {
		return cache.isEmpty() ? -1 : CollectionUtils.indexOf(cache.keySet(), (cpCode_) -> cpCode_.equals(cpCode));
	}
	
	public boolean isDefinedAt(int index) {
		return cache.isEmpty() ? false : index < 0 ? false : cache.size() > index;
	}
	
	public boolean isEmpty() {
		return cache.isEmpty();
	}

	public void setCache(OrderCache.Order[] orders) {
		// orders must hold at least one element; an existing key keeps its position, while a new
		// key is appended at the end.
		this.cache.put(orders[0].getOrderId(), orders);
	}
	
	class Cursor {
		public Message.Dispatcher onChangeTarget = new Message.Dispatcher();
		private int backUpIndex;
		private String selectId;
		
		public void backward() {
			String prevId = selectId;
			selectId = getAt(Math.max(0,  backUpIndex - 1));
			backUpIndex = indexOf(selectId);

			if (!ObjectUtils.equalsNullSafe(prevId, selectId)) {
				onChangeTarget.publish(new Message("onChangeTarget", this, selectId));
			}
		}
		
		public void forward() {
			String prevId = selectId;
			// Clamped at the end: with three keys and backUpIndex 2, this picks index min(2, 3) =
			// 2, the same key, so nothing is published.
			selectId = getAt(Math.min(cache.size() - 1, backUpIndex + 1));
			backUpIndex = indexOf(selectId);

			if (!ObjectUtils.equalsNullSafe(prevId, selectId)) {
				onChangeTarget.publish(new Message("onChangeTarget", this, selectId));
			}
		}
		
		public String getSelectedId() {
			return selectId;
		}
		
		public boolean hasNext() {
			int index = indexOf(selectId);
			return isDefinedAt(index + 1);
		}
		
		public void initSelectedId(String orderId) {
			selectId = orderId;
			backUpIndex = indexOf(orderId);
		}
		
		public boolean isHead() {
			int index = indexOf(selectId);
			return !isDefinedAt(index -1);
		}
	}
}
