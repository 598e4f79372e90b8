/*
 * Builds the required-margin screen. The constructor sets the screen options and attaches the
 * adapter to the list in the inflated layout. Each onStartScreen runs setupView, which inflates a
 * column header and colours its labels from the theme. It then hides the columns that do not apply
 * to the user's margin calculation mode and hands the market data and that mode to the adapter.
 * Header and rows apply the same mode test, so their columns line up.
 */
package jp.ralvovik.v2.ui.minimun_required_margin;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.layout.CustomListView;

@SuppressLint("ViewConstructor")
public class MinimumRequiredMarginContentLayout extends BaseContentGroupLayout {

    private MinimumRequiredMarginAdapter mMinimumRequiredMarginAdapter;

	public MinimumRequiredMarginContentLayout(MainActivity mainActivity) {
		super(mainActivity);
		
		setRequireLogin(true);
		// fxServiceが注文・約定イベントを監視しない

		setEnabledFXService(false);
		setRootScreenId(21);
		setShowSecondBar(false);

		// ヘッダー
        setTitle(R.string.MENUITEM_REQUIRED_MARGIN);

		// データ
        CustomListView listView = findViewById(R.id.list_rate);
        mMinimumRequiredMarginAdapter = new MinimumRequiredMarginAdapter(getContext());
		listView.setAdapter(mMinimumRequiredMarginAdapter);
	}

	private void setupView() {
		View headerView = LayoutInflater.from(getContext()).inflate(R.layout.minimum_required_margin_header,null);

        // Each id must name a TextView in the header layout, since the loop casts the view it
        // finds.
        final int[] idArray = new int[]{
                R.id.header_currency_pair,
                R.id.header_lot_amount,
                R.id.header_position_max_lot,
                R.id.header_exit_order_max_lot,
                R.id.header_new_order_minimum_limit,
                R.id.header_order_max_lot,
                R.id.header_sell_margin,
                R.id.header_buy_margin,
                R.id.header_margin_rate,
        };
        for (final int id : idArray) {
            final View holderView = headerView.findViewById(id);
            final TextView textView = (TextView) holderView;
            textView.setTextColor(getThemeManager().getColorFromKey("RECT_BACKGROUND_COLOR"));
        }

		IntField marginCalcSystemBox = getMainActivity().raptor.userInfo.marginCalculationSystem;


		int marginCalcSystem = (int) marginCalcSystemBox.value;
		// Mode 1 shows separate sell and buy margin columns and hides the rate column. Any other
		// value hides those two and keeps the rate column, matching the test in
		// MinimumRequiredMarginRow.setMarginData.
		if (marginCalcSystem == 1) {
			View v = headerView.findViewById(R.id.header_margin_rate);
			v.setVisibility(View.GONE);
		} else {
			View v = headerView.findViewById(R.id.header_sell_margin);
			v.setVisibility(View.GONE);
			View v2 = headerView.findViewById(R.id.header_buy_margin);
			v2.setVisibility(View.GONE);
		}
		
        LinearLayout headerview = findViewById(R.id.layout_list_header);
		headerview.addView(headerView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The boxed mode is passed on rather than the int, so each row reads the value itself when
        // it is bound.
        mMinimumRequiredMarginAdapter.setItems(getMainActivity().raptor.marketData, marginCalcSystemBox);


	}

	@Override
	public View onCreateContentLayout(Bundle params) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View rootView = inflater.inflate(R.layout.rate_base, null);
		return rootView;
	}

	@Override
    public void onStartScreen() {
        setupView();
    }
}
