/*
 * Backs the entry list by holding its own copy of the rows and a single selected index. Each row
 * is painted through a reused SpecifiedRateSettingItemLayout, in alternating theme colors or in
 * blue when selected. The owner calls setItems or setSelectedPosition and then
 * notifyDataSetChanged to redraw.
 */
package jp.ralvovik.v2.ui.specified_rate_setting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.ui.specified_rate_setting.data.SpecifiedRateSettingData;
import jp.ralvovik.v2.ui.specified_rate_setting.layout.SpecifiedRateSettingItemLayout;

public class SpecifiedRateSettingAdapter extends BaseListAdapter {
    private final List<SpecifiedRateSettingData> mItems = new ArrayList<>();
    /**
     * INVALID_POSITION (-1) means no row is selected; every setItems call resets it to this value.
     */
    private int selectedPosition = ListView.INVALID_POSITION;

    public SpecifiedRateSettingAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range indexes, including -1, yield null instead of throwing.
        if (i >= 0 && i < mItems.size()) {
            return mItems.get(i);
        }

        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        SpecifiedRateSettingItemLayout rowLayout = null;
        if(convertView == null) {
            rowLayout = new SpecifiedRateSettingItemLayout(mContext );
        }
        else {
            rowLayout = (SpecifiedRateSettingItemLayout)convertView;
        }
        // mContext must be a MainActivity, because row colors come from its theme manager.
        final MainActivity mainActivity = (MainActivity)mContext;
        // Example: position 3 gives 3 % 2 = 1 and so the odd-row color; if row 3 is selected, blue
        // replaces it.
        final int evenOrOdd = position % 2;
        int color = mainActivity.getThemeManager().getColorFromKey(evenOrOdd == 0
                ? "BASE_LIST_ROW_COLOR_EVEN" : "BASE_LIST_ROW_COLOR_ODD");
        if (position == selectedPosition) {
            color = Color.BLUE;  // 選択中
        }
        rowLayout.setBackgroundColor(color);

        rowLayout.setSpecifiedRateSettingItemLayoutData(mItems.get(position));

        return rowLayout;
    }

    public void setItems(List<SpecifiedRateSettingData> items) {
        // The old selection is dropped because its index could point at a different row in the new
        // data; null input leaves the list empty.
        selectedPosition = ListView.INVALID_POSITION;
        mItems.clear();
        if (items != null) {
            mItems.addAll(items);
        }
    }


    /**
     * 選択行を登録（選択中の行を再度指定した場合は解除）
     */
    public void setSelectedPosition(int position) {
        // Example: with row 2 selected, passing 2 gives -1 and clears the selection, while passing
        // 4 selects row 4.
        selectedPosition = position == selectedPosition ? ListView.INVALID_POSITION : position;
    }

}
