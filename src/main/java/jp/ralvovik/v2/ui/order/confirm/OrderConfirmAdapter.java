/*
 * Adapter that shows each OrderConfirmDataInfo of a fixed list as one OrderConfirmItemLayout row,
 * built with the theme given at construction.
 */
package jp.ralvovik.v2.ui.order.confirm;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;

/**
 * 注文前（帳票）の一覧のアダプタ.<br>
 * 
 * 1件の OrderConfirmDataInfo を 1行の OrderConfirmItemLayout で表示する。
 */
public class OrderConfirmAdapter extends BaseListAdapter {

  private final List<OrderConfirmDataInfo> mItems;
  private final ThemeManager mThemeManager;

  public OrderConfirmAdapter(MainActivity context, List<OrderConfirmDataInfo> items, ThemeManager theme) {
    super(context);
    mItems = items;
    mThemeManager = theme;
  }

  @Override
  public int getCount() {
    // A null list shows as empty; getItem and getView still index the list directly.
    return mItems == null ? 0 : mItems.size();
  }

  @Override
  public Object getItem(int position) {
    return mItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The row index is the id, so ids do not stay with an item when the list changes.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Rows have their own rounded cells, so no zebra striping is applied; recycled rows are
    // always views this adapter created.
    OrderConfirmItemLayout layout;
    if (convertView == null) {
      // A new row is built only when there is no row to reuse; a reused row is filled again by
      // setData.
      layout = new OrderConfirmItemLayout(mContext, mThemeManager);
    } else {
      layout = (OrderConfirmItemLayout) convertView;
    }
    layout.setData(mItems.get(position));
    return layout;
  }
}
