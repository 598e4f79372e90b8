/*
 * One row of the currency pair list: it inflates its own children, then shows a pair's text and
 * display switch through setData. The adapter reuses rows and reaches the switch through
 * getSwitcher to attach its listener.
 */
package jp.ralvovik.v2.ui.currency_pair_setting.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.ui.currency_pair_setting.data.CurrencyPairInfo;

import org.backport.android.widget.switchview.ToggleSwitch;

public class CurrencyPairItemLayout extends LinearLayout {

	/** テキスト */
    private TextView mTextView;

    /** set/unset のスイッチャ */
    private ToggleSwitch mSwitcher;

    private CurrencyPairInfo  mItemInfo;

    public CurrencyPairItemLayout(Context context) {

        super(context);

        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        // With attach set to true the inflated views become children of this layout, which lets
        // the findViewById calls below find them.
        inflater.inflate(R.layout.currency_pair_item, this, true);

        if (mSwitcher == null) {
            mSwitcher = (ToggleSwitch) this.findViewById(R.id.check);
        }

        if (mTextView == null) {
            mTextView = (TextView) this.findViewById(R.id.text);
        }
    }

    public ToggleSwitch getSwitcher() {
        return mSwitcher;
    }

    public void setData(CurrencyPairInfo itemInfo) {

        mItemInfo = itemInfo;

        // A null item leaves whatever text and switch state the row showed before.
        if (mItemInfo == null) {
            return;
        }

        if (mTextView != null) {
            mTextView.setText(mItemInfo.getSymbolText());
        }

        if (mSwitcher != null) {
            mSwitcher.setChecked(mItemInfo.getIsDisplay());
        }
    }
}
