/*
 * One row of the required-margin list. The constructor inflates the row layout into this
 * LinearLayout and keeps its text views. setMarginData writes one currency pair's limits into
 * those views. The mode value decides whether the sell and buy margin cells or the margin rate
 * cell is shown, using the same test as the screen header.
 */
package jp.ralvovik.v2.ui.minimun_required_margin;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates.IntField;

/**
 * 必要証拠金RowView
 */
public class MinimumRequiredMarginRow extends LinearLayout {

	private TextView currencyPair;
	private TextView lotAmount;
	private TextView positionMaxLot;
	private TextView exitOrderMaxLot;
	private TextView newOrderMinimumLimit;
	private TextView orderMaxLot;
	private TextView sellMargin;
	private TextView buyMargin;
	private TextView marginRate;

	private Context	mContext;
	
    public MinimumRequiredMarginRow(Context context) {
		super(context);
		mContext = context;
		setupView();
	}

	/**
	 * セル内容をセット
	 */
	public void setMarginData(CurrencyPair rowData, IntField marginCalcSystemBox) {
		// A null pair leaves the row's existing text untouched.
		if (rowData == null)
			return;

		currencyPair.setText(rowData.symbolText);

		lotAmount.setText(new IntField(rowData.lotAmount).toGroupedString());
		positionMaxLot.setText(new IntField(rowData.positionMaxLot).toGroupedString());
		exitOrderMaxLot.setText(new IntField(rowData.exitOrderMaxLot).toGroupedString());
		newOrderMinimumLimit.setText(new IntField(rowData.newOrderMinimumLimit).toGroupedString());
		orderMaxLot.setText(new IntField(rowData.orderMaxLot).toGroupedString());

		int casSystem = (int) marginCalcSystemBox.value;
		if (casSystem == 1) {
			sellMargin.setText(new IntField(rowData.sellMargin).toGroupedString());
			buyMargin.setText(new IntField(rowData.buyMargin).toGroupedString());
			marginRate.setVisibility(View.GONE);
		} else {
			sellMargin.setVisibility(View.GONE);
			buyMargin.setVisibility(View.GONE);

			if (rowData.marginRate != null) {
				long v = rowData.marginRate.unscaled;
				// A zero unscaled value means a zero rate whatever its scale, so the cell is
				// blanked instead of showing a formatted zero; for example, unscaled 0 gives empty
				// text.
				if (Long.signum(v) == 0) {
					marginRate.setText("");
					return;
				}
				// フォーマットを取得
				Resources res = mContext.getResources();
				// The display value is placed into the PERCENT format string from resources, so
				// the percent layout follows that resource.
				String text = String.format(res.getString(R.string.PERCENT), rowData.marginRate.getDisplayValue());
				marginRate.setText(text);
			}
		}
	}



	public void setupView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Attaching to this view makes the inflated children the row's own children, which is why
		// findViewById below works on this.
		inflater.inflate(R.layout.minimum_required_margin_row, this, true);
		currencyPair = findViewById(R.id.currencyPair);
		lotAmount = findViewById(R.id.lotAmount);
		positionMaxLot = findViewById(R.id.positionMaxLot);
		exitOrderMaxLot = findViewById(R.id.exitOrderMaxLot);
		newOrderMinimumLimit = findViewById(R.id.newOrderMinimumLimit);
		orderMaxLot = findViewById(R.id.orderMaxLot);
		sellMargin = findViewById(R.id.sellMargin);
		buyMargin = findViewById(R.id.buyMargin);
		marginRate = findViewById(R.id.marginRate);


	}

	
}
