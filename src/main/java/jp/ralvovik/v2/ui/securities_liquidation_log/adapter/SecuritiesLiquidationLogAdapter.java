/*
 * Supplies the rows of the securities liquidation log list. Callers hand over a list of result
 * DTOs through setItems, and the count and item lookups read that same list. getView builds a new
 * item layout or reuses a recycled one, binds the DTO at that position, and forwards taps and long
 * presses to the listeners set through the two setters. Those listener calls pass null as the
 * parent view and the position as both position and id.
 */
package jp.ralvovik.v2.ui.securities_liquidation_log.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.api.dto.SecurListSearchResultDto;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.ui.securities_liquidation_log.layout.SecuritiesLiquidationLogItemLayout;

public class SecuritiesLiquidationLogAdapter extends BaseListAdapter {

    public void setItems(List<SecurListSearchResultDto> entries) {
        if (items != null) items = null;
        items = entries;
    }

    private List<SecurListSearchResultDto> items = null;

    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

    private MainActivity mMainActivity;

    public SecuritiesLiquidationLogAdapter(Context context, MainActivity mainActivity) {
        super(context);
        mMainActivity = mainActivity;
    }

    @Override
    public int getCount() {
        // With no list set, the adapter reports zero rows, so getView is not asked for any.
        if (items == null) return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null) return null;
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids change meaning whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView) {
        SecuritiesLiquidationLogItemLayout itemLayout;

        // A recycled view is cast straight to the item layout, so it must have come from this
        // adapter.
        if (convertView == null) {
            itemLayout = new SecuritiesLiquidationLogItemLayout(mContext, mMainActivity);
            itemLayout.setClickable(true);
            itemLayout.setFocusable(true);
        } else {
            itemLayout = (SecuritiesLiquidationLogItemLayout) convertView;
        }

        // The listeners are replaced on every bind so that a recycled row reports its current
        // position, not the one it was first built for.
        itemLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(null, v, position, position);
            }
        });

        itemLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (mOnItemLongClickListener != null)
                    mOnItemLongClickListener.onItemLongClick(null, v, position, position);
                // Returning true consumes the long press even when no listener is set, so a click
                // does not also fire.
                return true;
            }
        });

        // This reads the list directly, so getView relies on items being non-null.
        itemLayout.setSecuritiesLiquidationLogData(items.get(position));
        return itemLayout;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener;
    }
}
