/*
 * Adapts a list of currency pairs to rows of a list view. Each row is a
 * CurrencyPairOrderItemLayout filled with its pair. A tap on the row view is forwarded to the
 * listener set through setOnItemClick.
 */
package jp.ralvovik.v2.ui.currency_pair_order_setting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.ui.currency_pair_order_setting.layout.CurrencyPairOrderItemLayout;

public class CurrencyPairOrderAdapter extends BaseListAdapter {


    private AdapterView.OnItemClickListener mListener;
    private List<CurrencyPair> mCPList = null;

    public CurrencyPairOrderAdapter(Context context, List<CurrencyPair> cpList) {
        super(context);
        // A null list becomes an empty one, so mCPList is never null after construction and the
        // count is 0 for no data.
        if (cpList != null)
            mCPList = cpList;
        else
            mCPList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        if (mCPList != null)
            return mCPList.size();
        else
            return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        if (mCPList != null)
            return mCPList.get(position);
        else
            return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position.
        return position;
    }

    // ページエントリ（＝一行）のレイアウトを生成
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // ページエントリのレイアウトクラスを生成
        if (view == null) {
            // A new row layout is made only when there is no recycled view. A recycled view is
            // cast to CurrencyPairOrderItemLayout below.
            view = new CurrencyPairOrderItemLayout(mContext);
        }
        // リストビューに表示させるための文字列を設定
        if (mCPList != null && mCPList.size() != 0) {
            CurrencyPairOrderItemLayout cpLayout = (CurrencyPairOrderItemLayout)view;
            CurrencyPair cp = mCPList.get(position);

            cpLayout.setData(cp);
            // The click handler is set again on every bind, so a recycled row reports its current
            // position and not the old one.
            view.setOnClickListener(v -> {
                if (mListener != null) {
                    // The parent, view and id arguments are null, null and -1, so listeners can
                    // rely only on position.
                    mListener.onItemClick(null, null, position, -1);
                }
            });
        }
        return view;
    }

    /**
     * The listener is read when a row is tapped, so it may be set after rows are bound.
     */
    public void setOnItemClick(AdapterView.OnItemClickListener listener) {
        this.mListener = listener;
    }

}
