/*
 * Feeds currency pair rows to the drag-sort list from an array snapshot and handles each row's
 * display switch. setData copies the list into a new array but keeps the same CurrencyPairInfo
 * objects, so a switch change reaches the layout's list and is later saved, while a reorder needs
 * setData again. Turning off the last displayed pair shows an error dialog whose close button
 * switches that pair back on.
 */
package jp.ralvovik.v2.ui.currency_pair_setting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import java.util.ArrayList;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.ui.currency_pair_setting.data.CurrencyPairInfo;
import jp.ralvovik.v2.ui.currency_pair_setting.layout.CurrencyPairItemLayout;

public class CurrencyPairAdapter extends BaseListAdapter {

    /** リスト */
    private CurrencyPairInfo[] mItemList;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public CurrencyPairAdapter(Context context) {

        super(context);
        mItemList = new CurrencyPairInfo[0];
    }

    /**
     * True when no item has its display flag set, which is also the result for an empty array.
     */
    private boolean isEmptyCheckedItem() {

        for (CurrencyPairInfo mco : mItemList) {
            if (mco.getIsDisplay()) {
                return false;
            }
        }

        return true;
    }

    /**
     * アダプタが背後に持つデータの数を取得する
     *
     * @return アダプタが背後に持つデータの数
     */
    @Override
    public int getCount() {

        return mItemList.length;
    }

    /**
     * アダプタが背後に持つデータを取得する
     *
     * @param position インデックス
     *
     * @return アダプタが背後に持つデータ、インデックスが無効な場合は"null"
     */
    @Override
    public Object getItem(int position) {

        // Any position outside 0 to length minus one gives null instead of throwing.
        if (!(0 <= position && mItemList != null && mItemList.length != 0 && position < mItemList.length)) {
            return null;
        }

        return mItemList[position];
    }

    /**
     * アダプタが背後に持つデータからIDを取得する
     *
     * @param position インデックス
     *
     * @return インデックスをそのままIDとして返す
     */
    @Override
    public long getItemId(int position) {

        // IDs are positions, so a row's ID changes when it is dragged.
        return position;
    }

    /**
     * アダプタが背後に持つデータに対応したViewを返す
     *
     * @param position    インデックス
     * @param convertView 変換View
     * @param parent      親ViewGroup
     *
     * @return アダプタが背後に持つデータに対応したView
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final CurrencyPairItemLayout layout;

        if (convertView != null) {
            layout = (CurrencyPairItemLayout) convertView;
        } else {
            layout = new CurrencyPairItemLayout(mContext);
        }

        // Removes the listener a recycled row had for its earlier item, so that setData setting
        // the switch state cannot run it against the wrong item.
        layout.getSwitcher().setOnCheckedChangeListener(null);

        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final CurrencyPairInfo itemInfo = mItemList[position];
        layout.setData(itemInfo);
        layout.getSwitcher().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is stored first so isEmptyCheckedItem sees the new state; if this was
                // the last pair turned off, it stays off until the dialog's close button turns it
                // back on and notifyDataSetChanged redraws the switch as checked.
                itemInfo.setIsDisplay(isChecked);
                if (isEmptyCheckedItem()) {
                    String strClose = mContext.getString(R.string.ALERTVIEW_BUTTON_CLOSE);
                    View.OnClickListener aFunc = new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            itemInfo.setIsDisplay(true);
                            notifyDataSetChanged();
                        }
                    };
                    String strMsg = mContext.getString(R.string.setting_cp_limit_switch_off_all);
                    ((MainActivity) mContext).getHelper().showErrorDialog(null, strMsg, strClose, aFunc);
                }
            }
        });

        return layout;
    }

    public void setData(ArrayList<CurrencyPairInfo> currencyPairList) {

        // A null list turns into an empty array in the array overload.
        final CurrencyPairInfo[] itemList = (currencyPairList != null ? currencyPairList.toArray(new CurrencyPairInfo[0]) : null);

        this.setData(itemList);
    }

    public void setData(CurrencyPairInfo[] itemList) {

        mItemList = (itemList == null ? new CurrencyPairInfo[0] : itemList);

        this.notifyDataSetChanged();
    }
}
