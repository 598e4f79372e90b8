/*
 * Builds a grid whose span lookup asks the adapter for each position's view type. Section rows
 * fill all spanCount columns, and item rows take one column.
 */
package jp.ralvovik.v2.ui.two_column_menu;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public final class TwoColumnMenuGridLayoutManager extends GridLayoutManager {
  public TwoColumnMenuGridLayoutManager(Context context, int spanCount, TwoColumnMenuAdapter adapter) {
    super(context, spanCount);
    // Section rows span the full width, item rows take one column.
    setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // With no adapter, every position takes a single column.
        if (adapter == null) {
          return 1;
        }
        return (adapter.getItemViewType(position) == TwoColumnMenuItemInfo.ViewType.SECTION.getValue()) ? spanCount : 1;
      }
    });
  }
}
