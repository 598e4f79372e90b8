/*
 * Holds the rows of the order list screen and binds them to OrderListItemLayout views. Each row is
 * an order with a check flag. Orders come in through setOrders or addOrder, and both then filter
 * every row with the condition from setCondition, so the condition has to be set before either is
 * called. sort reorders the rows in place by one of the SortOrder keys. Clicks, long clicks and
 * check changes on a row are passed to listeners set from outside, and a check change also writes
 * straight into the row data that isExistsCheck and setCheckToAll read and change.
 */
package jp.ralvovik.v2.ui.order_list.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import jp.ralvovik.model.OrderCache.Order;
import jp.ralvovik.model.Dates.OrderType;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.ui.order_list.OrderListConditionHeaderView;
import jp.ralvovik.v2.ui.order_list.data.OrderListItemData;
import jp.ralvovik.v2.ui.order_list.layout.OrderListItemLayout;

public class OrderListAdapter extends BaseListAdapter {

	/** ソート順 */
	public static enum SortOrder {
		/**
		 * Codes run 0 to 4 in declaration order, so an index into getTextArray equals the code of
		 * the value at that index.
		 */
		EXECDATE_DESC(0, "新しい順"), EXECDATE_ASC(1, "古い順"), CP_ASC(2, "通貨ペア順"), ORDERPRICE_DESC(
				3, "指定レートの高い順"), ORDERPRICE_ASC(4, "指定レートの低い順");

		public final int code;
		public final String text;

		private SortOrder(int code, String text) {
			this.code = code;
			this.text = text;
		}

		/**
		 * A linear search over the values; a code that no value has, such as 7, gives null.
		 */
		public static SortOrder getByCode(int code) {
			for (SortOrder v : values()) {
				if (v.code == code) {
					return v;
				}
			}
			return null;
		}

		public static String[] getTextArray() {
			List<String> array = new ArrayList<String>();
			for (SortOrder v : values()) {
				array.add(v.text);
			}
			return array.toArray(new String[array.size()]);
		}

		/**
		 * Reads a stored code from text: "3" gives ORDERPRICE_DESC, while "abc" or "9" give null.
		 */
		public static SortOrder parse(String s) {
			try {
				return getByCode(Integer.parseInt(s));
			} catch (NumberFormatException e) {
				return null;
			}
		}
	}

	/** アイテム */
	private final List<OrderListItemData> mItems = new ArrayList<OrderListItemData>();

	/** アイテムクリックリスナ */
	private AdapterView.OnItemClickListener mOnItemClickListener = null;

	/** アイテム長押しリスナ */
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = null;

	/** チェック変化リスナ */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = null;

	/** 注文一覧メイン画面設定時の条件クラス */
	private OrderListConditionHeaderView.ConditionForOrderList condition;

	public OrderListAdapter(Context context) {
		super(context);
	}

	/** 指値または逆指値のレートを返却 */
	private DecimalField getOrderPrice(Order order) {
		// Limit-type orders are ranked by their order price, and stop and trailing types by their
		// trigger price. Any other type, or a missing price, is treated as a price of 0.
		DecimalField price = null;
		if (order.getOrderType() == OrderType.SASI
				|| order.getOrderType() == OrderType.TSASI
				|| order.getOrderType() == OrderType.TRISASI) {
			price = order.getOrderPrice();
		} else if (order.getOrderType() == OrderType.CSASI
				|| order.getOrderType() == OrderType.TRAIL
				|| order.getOrderType() == OrderType.TCSASI
				|| order.getOrderType() == OrderType.TRICSASI
				|| order.getOrderType() == OrderType.TRITRAIL
				|| order.getOrderType() == OrderType.BACSASI) {
			price = order.getTriggerPrice();
		}
		return (price != null) ? price : DecimalField.parse("0");
	}

	/**
	 * 表示対象を絞込み
	 */
	private void refine() {
		// Keeps only rows whose order matches the current condition. Every row is tested again,
		// not just the newly added ones.
		List<OrderListItemData> list = CollectionUtils.filter(mItems,
				new CollectionUtils.Predicate<OrderListItemData>() {

					@Override
					public boolean apply(OrderListItemData object) {
						return condition.isMatch(object.getOrder());
					}
				});

		// The filtered result is copied back into the same list object, since getItems hands that
		// object out.
		mItems.clear();
		mItems.addAll(list);
	}

	/**
	 * 注文を追加します
	 * (出力された注文データをリストビューに追加)
	 */
	public void addOrder(Order order) {
		// The new row starts unchecked, and refine may drop it at once if it fails the condition.
		mItems.add(new OrderListItemData(order, false));

		refine();
	}

	/**
	 * 表示するデータの数を取得します
	 * (リストに格納された注文データの件数)
	 */
	@Override
	public int getCount() {
		return mItems.size();
	}

	/**
	 * 表示するデータを取得します
	 */
	@Override
	public Object getItem(int position) {
		// A position past the end gives null instead of throwing.
		if (position >= mItems.size()) {
			return null;
		}
		return mItems.get(position);
	}

	/**
	 * アイテムのリストを返す
	 */
	public List<OrderListItemData> getItems() {
		// This is the live list, so changes made through it skip refine and do not notify the
		// view.
		return mItems;
	}

	/**
	 * 表示するViewを取得します
	 * (注文一覧へ表示する)
	 */
	@Override
	public View getView(final int position, View convertView) {
		OrderListItemLayout item;
		// A recycled row is reused as it is; only newly built rows are made clickable and
		// focusable here.
		if (convertView == null) {
			item = new OrderListItemLayout(mContext);
			item.setClickable(true);
			item.setFocusable(true);
		} else {
			item = (OrderListItemLayout) convertView;
		}

		// Listeners are set again on every bind because a recycled view may now show a different
		// position. The listener gets null as the parent and the position as the id.
		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(null, v, position,
							position);
				}
			}
		});
		item.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (mOnItemLongClickListener != null) {
					mOnItemLongClickListener.onItemLongClick(null, v, position,
							position);
				}
				// The long click is always consumed, even with no listener set, so no plain click
				// follows it.
				return true;
			}
		});
		item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Every row with the same order ID as the tapped row takes the new state, not just
				// the tapped one. setCheck still keeps rows that cannot be cancelled unchecked.
				String orderId = mItems.get(position).getOrder().getOrderId();
				for (OrderListItemData m : mItems) {
					if (m.getOrder().getOrderId().equals(orderId)) {
						m.setCheck(isChecked);
					}
				}

				if (mOnCheckedChangeListener != null) {
					mOnCheckedChangeListener.onCheckedChanged(buttonView,
							isChecked);
				}

				// Redraws so that the other rows sharing the order ID show the new state too.
				notifyDataSetChanged();
			}
		});

		item.setItem(mItems.get(position));

		return item;
	}

	/**
	 * キャンセル可のものが存在するか
	 */
	public Boolean isExistsCancelable() {
		// Stops at the first cancelable row; an empty list gives false.
		for (OrderListItemData m : mItems) {
			if (m.isCancelable()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * チェックが付いたものが存在するか
	 */
	public Boolean isExistsCheck() {
		for (OrderListItemData m : mItems) {
			if (m.getCheck()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 指定された注文IDのデータを削除する
	 */
	public void removeItem(String orderId) {
		// Only the first row with this order ID is removed, and the view is not notified here.
		for (Iterator<OrderListItemData> it = mItems.iterator(); it.hasNext();) {
			OrderListItemData item = it.next();
			if (item.getOrder().getOrderId().equals(orderId)) {
				it.remove();
				break;
			}
		}
	}

	/**
	 * すべてのアイテムに対して、チェックを設定する
	 */
	public void setCheckToAll(Boolean check) {
		// Goes through setCheck, so rows whose order cannot be cancelled stay unchecked even when
		// check is true. The view is not notified here.
		for (OrderListItemData m : mItems) {
			m.setCheck(check);
		}
	}

	/**
	 * 表示対象を絞り込む条件を設定する
	 */
	public void setCondition(OrderListConditionHeaderView.ConditionForOrderList condition) {
		this.condition = condition;
	}

	/**
	 * チェック変化リスナを設定します
	 */
	public void setOnCheckedChangeListener(
			CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
		mOnCheckedChangeListener = onCheckedChangeListener;
	}

	/**
	 * アイテムクリックリスナを設定します
	 */
	public void setOnItemClickListener(
			AdapterView.OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	/**
	 * アイテム長押しリスナを設定します
	 */
	public void setOnItemLongClickListener(
			AdapterView.OnItemLongClickListener onItemLongClickListener) {
		mOnItemLongClickListener = onItemLongClickListener;
	}

	/**
	 * 注文を設定します
	 */
	public void setOrder(int position, Order order) {
		// The row object and its check flag stay; only the order is swapped.
		OrderListItemData m = mItems.get(position);
		m.setOrder(order);
		mItems.set(position, m);
	}

	/**
	 * 注文の一覧を設定します
	 */
	public void setOrders(Collection<Order> orders) {
		// Rebuilds every row from the given orders. Each order is matched to an old row by getId
		// so its check flag carries over; unmatched orders start unchecked, and rows whose order
		// is absent are dropped.
		Collection<OrderListItemData> newList = new ArrayList<OrderListItemData>();
		for (final Order order : orders) {
			int index = CollectionUtils.indexOf(mItems,
					new CollectionUtils.Predicate<OrderListItemData>() {

						@Override
						public boolean apply(OrderListItemData arg) {
							return arg.getOrder().getId().equals(order.getId());
						}

					});

			if (index >= 0) {
				Boolean check = mItems.get(index).getCheck();
				// The carried flag passes through setCheck, so it is cleared if the order is no
				// longer cancelable.
				newList.add(new OrderListItemData(order, check));
			} else {
				newList.add(new OrderListItemData(order, false));
			}
		}
		mItems.clear();
		mItems.addAll(newList);

		refine();
	}

	/**
	 * ソートします
	 */
	public void sort(SortOrder sortOrder) {
		final SortOrder finalSortOrder = sortOrder;
		// Sorts in place without notifying the view. After its main key, each order falls back to
		// received time and then order ID, and finally to sub ID ascending.
		Collections.sort(mItems, new Comparator<OrderListItemData>() {

			@Override
			public int compare(OrderListItemData lhs, OrderListItemData rhs) {
				Order dateLeft = lhs.getOrder();
				Order dateRight = rhs.getOrder();
				int result;
				if (finalSortOrder == SortOrder.EXECDATE_DESC) { // 新しい順
					result = dateRight.getOrderReceivedDate().compareTime(dateLeft.getOrderReceivedDate());
					if (result != 0)
						return result;
					result = dateRight.getOrderId().compareTo(dateLeft.getOrderId());
					if (result != 0)
						return result;
				} else if (finalSortOrder == SortOrder.EXECDATE_ASC) { // 古い順
					result = dateLeft.getOrderReceivedDate().compareTime(dateRight.getOrderReceivedDate());
					if (result != 0)
						return result;
					result = dateLeft.getOrderId().compareTo(dateRight.getOrderId());
					if (result != 0)
						return result;
				} else if (finalSortOrder == SortOrder.CP_ASC) { // 通貨ペア順
					// Sorts by symbol code ascending: codes 5 and 3 give 2, which puts the row
					// with code 3 first.
					int result2 = (int) (dateLeft.getSymbolCode().symbolCode - dateRight.getSymbolCode().symbolCode);
					if (result2 != 0)
						return result2;
					result = dateLeft.getOrderReceivedDate().compareTime(dateRight.getOrderReceivedDate());
					if (result != 0)
						return result;
					result = dateLeft.getOrderId().compareTo(dateRight.getOrderId());
					if (result != 0)
						return result;
				} else if (finalSortOrder == SortOrder.ORDERPRICE_DESC) { // 指定レートの高い順
					// The sides are swapped compared with ORDERPRICE_ASC so that the highest price
					// comes first, while ties still go by oldest received time.
					result = getOrderPrice(dateRight).comparePrice(getOrderPrice(dateLeft));
					if (result != 0)
						return result;
					result = dateLeft.getOrderReceivedDate().compareTime(dateRight.getOrderReceivedDate());
					if (result != 0)
						return result;
					result = dateLeft.getOrderId().compareTo(dateRight.getOrderId());
					if (result != 0)
						return result;
				} else if (finalSortOrder == SortOrder.ORDERPRICE_ASC) { // 指定レートの低い順
					result = getOrderPrice(dateLeft).comparePrice(getOrderPrice(dateRight));
					if (result != 0)
						return result;
					result = dateLeft.getOrderReceivedDate().compareTime(dateRight.getOrderReceivedDate());
					if (result != 0)
						return result;
					result = dateLeft.getOrderId().compareTo(dateRight.getOrderId());
					if (result != 0)
						return result;
				} else {
					// Any other value, including null, sorts newest first, as EXECDATE_DESC does.
					result = dateRight.getOrderReceivedDate().compareTime(dateLeft.getOrderReceivedDate());
					if (result != 0)
						return result;
					result = dateRight.getOrderId().compareTo(dateLeft.getOrderId());
					if (result != 0)
						return result;
				}

				// サブIDで昇順
				return dateLeft.getOrderSubId().compareTo(dateRight.getOrderSubId());
			}
		});
	}
}
