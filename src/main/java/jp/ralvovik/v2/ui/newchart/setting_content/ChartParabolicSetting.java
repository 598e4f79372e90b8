/*
 * Edits the Parabolic settings: three decimal values (initial, maximum, acceleration) in
 * base-class columns, plus buy and sell rows built in setupViewForCustomize. The columns hold each
 * value times 1000 plus one, and applySetting subtracts the one and stores the result as a
 * three-decimal value. applySetting and loadDefaultSetting use the row fields, so
 * setupViewForCustomize must have run first.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingListView;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingRowView;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

@SuppressLint("ViewConstructor")
public class ChartParabolicSetting extends BaseChartSetting {
	/**
	 * rowBuy is bound to params index 2 and rowSell to index 3. Both stay null until
	 * setupViewForCustomize runs.
	 */
	private ChartSettingRowView rowBuy;
	private ChartSettingRowView rowSell;
	
	public ChartParabolicSetting(MainActivity mainActivity) {
		super(mainActivity);
		setTitle(R.string.CHART_SETTING_PARABOLIC);
	}
	
	/**
	 * Converts each value to thousandths plus one. For example, 0.020 becomes 20 and then 21 is
	 * stored. The int cast truncates toward zero. Column 2 takes params index 4, because indices 2
	 * and 3 are the buy and sell rows.
	 */
	private void setSetting(TechnicalInfo info) {
		mSettingValues.clear();
		
		{
			Integer param = (int) (info.params.get(0).param.toDouble() * 1000);
			mSettingValues.add(param + 1);
		}
		{
			Integer param = (int) (info.params.get(1).param.toDouble() * 1000);
			mSettingValues.add(param + 1);
		}
		{
			Integer param = (int) (info.params.get(4).param.toDouble() * 1000);
			mSettingValues.add(param + 1);
		}
	}

	
	@Override
	protected void applySetting() {
		TechnicalKind kind = TechnicalKind.PARABOLIC;
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(kind);

		// Subtracting one undoes the offset added in setSetting, so 21 becomes DecimalField(20,
		// 3), the same 0.020 in thousandths.
		info.params.get(0).param = new Dates.DecimalField(mSettingValues.get(0) - 1, 3);
		info.params.get(1).param = new Dates.DecimalField(mSettingValues.get(1) - 1, 3);
		
		// Buy and sell change only their color and enabled flag. Their numeric param is not
		// touched.
		TechParam bu = info.params.get(2);
		bu.lineColor = rowBuy.getParamColor();
		bu.enabled = rowBuy.getParamEnabled();
		
		TechParam se = info.params.get(3);
		se.lineColor = rowSell.getParamColor();
		se.enabled = rowSell.getParamEnabled();
		
		// Column 2 is written to params index 4, mirroring setSetting.
		info.params.get(4).param = new Dates.DecimalField(mSettingValues.get(2) - 1, 3);
	}

	@Override
	protected void initView() {
		List<String> cmbValues = new ArrayList<String>();
		// Gives 1000 choices, formatted to three places from "0.001" through "1.000".
		for (int i = 1; i <= 1000; i++) {
			cmbValues.add(String.format("%.3f", i * 0.001));
		}
		
		Resources res = getResources();
		addSettingColumn(res.getString(R.string.CHART_SETTING_PARABOLIC_INIT), cmbValues.toArray(new String[1]), false);
		addSettingColumn(res.getString(R.string.CHART_SETTING_PARABOLIC_MAX), cmbValues.toArray(new String[1]), false);
		addSettingColumn(res.getString(R.string.Chart_SETTING_PARABOLIC_ACCELARATION), cmbValues.toArray(new String[1]), false);
		
		// No color or line type columns are added. The color picker only reuses the three value
		// titles.
		mTitlesColorPicker = mTitles;
	}

	
	@Override
	protected void loadDefaultSetting() {
		TechnicalKind techKind = TechnicalKind.PARABOLIC;
		TechnicalInfo defaultInfo = techKind.createInfo();
		setSetting(defaultInfo);

		// Resets the buy and sell rows along with the values, from the same fresh default info.
		rowBuy.setParam(defaultInfo.params.get(2));
		rowSell.setParam(defaultInfo.params.get(3));
	}

	
	@Override
	protected void loadSetting() {
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.PARABOLIC);
		// The rows are not reloaded here. They keep the params that setupViewForCustomize built
		// from the stored info.
		setSetting(info);
	}

	
	@Override
	public void setupViewForCustomize() {
		float scale = getContext().getResources().getDisplayMetrics().density;
		
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.PARABOLIC);
		TechnicalInfo infoDefault = TechnicalKind.PARABOLIC.createInfo();
		
		LinearLayout layoutSettingExtra = (LinearLayout) findViewById(R.id.layout_setting_extra);
		
		{// Buy and sell signal rows
			rowBuy = new ChartSettingRowView(mMainActivity);
			rowBuy.build(info.params.get(2));
			// Default colors come from a freshly created info, so a row can show its default
			// alongside the stored color.
			rowBuy.defaultColor = infoDefault.params.get(2).lineColor;
			
			rowSell = new ChartSettingRowView(mMainActivity);
			rowSell.build(info.params.get(3));
			rowSell.defaultColor = infoDefault.params.get(3).lineColor;
			
			ChartSettingListView linearLayout_rows = new ChartSettingListView(getContext());
			// Sell is added above buy, the reverse of the order they were created in.
			linearLayout_rows.addView(rowSell);
			linearLayout_rows.addView(rowBuy);
			
			LinearLayout.LayoutParams linearLayout_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// 10 dp is scaled by density, for example 20 px at 2.0, and is used for both the left
			// and bottom margins.
			int margin = (int) (scale * 10);
			linearLayout_layoutParams.setMargins(margin, 0, 0, margin);
			layoutSettingExtra.addView(linearLayout_rows, linearLayout_layoutParams);
		}
	}

}
