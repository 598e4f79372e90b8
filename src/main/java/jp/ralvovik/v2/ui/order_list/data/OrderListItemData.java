/*
 * Pairs one order with a check flag for a list row; the flag can only be true while the order's
 * cancelable flag value is 1.
 */
package jp.ralvovik.v2.ui.order_list.data;

import jp.ralvovik.model.OrderCache;

/**
 * 注文リスト用データ
 */
public class OrderListItemData {

	/** チェックの有無 */
	private Boolean check = false;

	/** 注文オーダー */
	private OrderCache.Order order;

	public OrderListItemData(OrderCache.Order order, Boolean check) {
		// The order is set first because setCheck reads it through isCancelable.
		setOrder(order);
		setCheck(check);
	}

	public Boolean getCheck() {
		return check;
	}

	public OrderCache.Order getOrder() {
		return order;
	}

	/**
	 * 注文がキャンセル可能な状態かどうかを返します
	 */
	public Boolean isCancelable() {
		return (int) order.getCancelableFlag().value == 1;
	}

	public void setCheck(Boolean check) {
		this.check = isCancelable() ? check : false;
	}

	public void setOrder(OrderCache.Order order) {
		this.order = order;
	}
}
