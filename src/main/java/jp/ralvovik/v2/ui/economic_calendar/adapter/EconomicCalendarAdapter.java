/*
 * Supplies the rows of an economic calendar list. setItems stores the entries, and getCount and
 * getItem read them. getView builds or reuses an EconomicCalendarItemLayout for each row, binds
 * the entry at that position, and sends row clicks and long clicks to the listeners set through
 * the two setters.
 */
package jp.ralvovik.v2.ui.economic_calendar.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import jp.ralvovik.v2.api.dto.EconomicCalendarDto;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.ui.economic_calendar.layout.EconomicCalendarItemLayout;

public class EconomicCalendarAdapter extends BaseListAdapter {
    /**
     * Null until setItems is called; while it is null the adapter reports zero rows and getItem
     * returns null. The list is kept by reference.
     */
    private List<EconomicCalendarDto> mItemList = null;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;

    /**
     * コンストラクタ
     */
    public EconomicCalendarAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        return (mItemList == null) ? 0 : mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return (mItemList == null) ? null : mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an entry gets a different id if the list shifts.
        return position;
    }

    @Override
    public View getView(final int position, View convertView) {
        EconomicCalendarItemLayout layout;
        // A new row is made clickable and focusable once; a recycled row is cast back, so
        // convertView must be a row this adapter created.
        if (convertView == null) {
            layout = new EconomicCalendarItemLayout(mContext);
            layout.setClickable(true);
            layout.setFocusable(true);
        } else {
            layout = (EconomicCalendarItemLayout) convertView;
        }
        // Listeners are set again on every bind, recycled rows included, so each one holds the
        // current position. The parent passed on is null, and the position serves as both position
        // and id, matching getItemId.
        layout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(mOnItemClickListener != null){
                    mOnItemClickListener.onItemClick(null,view,position,position);
                }
            }
        });

        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if(mOnItemLongClickListener != null){
                    mOnItemLongClickListener.onItemLongClick(null,view,position,position);
                }
                // Returning true consumes the long press even when no listener is set.
                return true;
            }
        });

        layout.setEconomicCalendarDto(this.mItemList.get(position));

        return layout;
    }

    public void setItems(List<EconomicCalendarDto> itemList) {
        if (this.mItemList != null) this.mItemList = null;
        this.mItemList = itemList;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        this.mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener){
        this.mOnItemLongClickListener = listener;
    }
}
