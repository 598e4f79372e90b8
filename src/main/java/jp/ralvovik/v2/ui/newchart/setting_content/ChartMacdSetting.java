/*
 * Edits the MACD technical settings held in the app's technical settings. The base-class columns
 * hold period A, period B and the signal period, plus the signal line's color, line type and
 * switch at column index 2. The MACD line and the deviation options are held by row views that
 * setupViewForCustomize creates and adds to layout_setting_extra. applySetting and
 * loadDefaultSetting read those row fields, so setupViewForCustomize must run before either one,
 * or the fields are still null. applySetting writes every value back into the TechnicalInfo object
 * that the settings hold, changing it in place.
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

/**
 * Only the MainActivity constructor is declared, so the lint check for the standard view
 * constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
public class ChartMacdSetting extends BaseChartSetting {
	/**
	 * Bound to params index 2, the MACD line; null until setupViewForCustomize builds it.
	 */
	private ChartSettingRowView rowMACD;
	/**
	 * Only the enabled flag of params index 4 is read back from this row.
	 */
	private ChartSettingRowView rowKairi;
	/**
	 * This row and the three after it feed only lineColor, for params 5 to 8 in field order.
	 */
	private ChartSettingRowView rowKairi1Border;
	private ChartSettingRowView rowKairi1Fill;
	private ChartSettingRowView rowKairi2Border;
	private ChartSettingRowView rowKairi2Fill;
	
	public ChartMacdSetting(MainActivity mainActivity) {
		super(mainActivity);
		setTitle(R.string.CHART_SETTING_MACD);
	}
	
	/**
	 * Rebuilds mSettingValues as [period A, period B, signal] from params 0, 1 and 3. The color,
	 * line type and switch lists are not cleared, and only index 2 of each is replaced with set.
	 * Each of those lists must therefore already hold at least three entries, and indices 0 and 1
	 * keep their old contents.
	 */
	private void setSetting(TechnicalInfo info) {
		mSettingValues.clear();
		
		TechParam param = info.params.get(0);
		mSettingValues.add((int) param.param.toUnscaledAtScale());
		
		param = info.params.get(1);
		mSettingValues.add((int) param.param.toUnscaledAtScale());
		
		// Index 3, not 2, because index 2 is the MACD line handled by rowMACD, so UI column 2 maps
		// to param 3.
		param = info.params.get(3);
		mSettingValues.add((int) param.param.toUnscaledAtScale());
		mSettingColorValues.set(2, param.lineColor);
		mSettingLineTypeValues.set(2, param.lineType);
		mSwitchStateValues.set(2, param.enabled);
	}
	
	@Override
	protected void applySetting() {
		TechnicalKind kind = TechnicalKind.MACD;
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(kind);

		TechParam mpa = info.params.get(0);
		mpa.param = new Dates.DecimalField(mSettingValues.get(0), 0);
		
		TechParam mpb = info.params.get(1);
		mpb.param = new Dates.DecimalField(mSettingValues.get(1), 0);
		
		TechParam signalParam = info.params.get(3);
		signalParam.param = new Dates.DecimalField(mSettingValues.get(2), 0);
		signalParam.lineColor = mSettingColorValues.get(2);
		signalParam.lineType = mSettingLineTypeValues.get(2);
		signalParam.enabled = mSwitchStateValues.get(2);
		
		// The MACD line and deviation values come from the row views, not the base lists, so this
		// throws if setupViewForCustomize has not assigned the rows.
		TechParam macdParam = info.params.get(2);
		macdParam.enabled = rowMACD.getParamEnabled();
		macdParam.lineColor = rowMACD.getParamColor();
		macdParam.lineType = rowMACD.getParamLineType();
		
		// Param 4 changes only its enabled flag, and params 5 to 8 only their colors.
		info.params.get(4).enabled = rowKairi.getParamEnabled();
		info.params.get(5).lineColor = rowKairi1Border.getParamColor();
		info.params.get(6).lineColor = rowKairi1Fill.getParamColor();
		info.params.get(7).lineColor = rowKairi2Border.getParamColor();
		info.params.get(8).lineColor = rowKairi2Fill.getParamColor();
	}
	
	@Override
	protected void initView() {
		List<String> cmbValues = new ArrayList<String>();
		// Gives 998 choices, "2" through "999". toArray allocates a full-size array because the
		// one-element array passed is too small.
		for (int i = 2; i <= 999; i++) {
			cmbValues.add(String.valueOf(i));
		}
		
		Resources res = getResources();
		addSettingColumn(res.getString(R.string.CHART_SETTING_MACD_PERIODA), cmbValues.toArray(new String[1]), false);
		addSettingColumn(res.getString(R.string.CHART_SETTING_MACD_PERIODB), cmbValues.toArray(new String[1]), false);
		addSettingColumn(res.getString(R.string.CHART_SETTING_MACD_SIGNAL), cmbValues.toArray(new String[1]), true);
		// The color and line type columns have empty titles and line up by position with the three
		// period columns, so only the third of each is the signal's.
		addSettingColorColumn("", false);
		addSettingColorColumn("", false);
		addSettingColorColumn("", true);
		addSettingLineType("", false);
		addSettingLineType("", false);
		addSettingLineType("", true);
		// The color picker reuses the period column titles.
		mTitlesColorPicker = mTitles;
	}
	
	@Override
	protected void loadDefaultSetting() {
		TechnicalKind techKind = TechnicalKind.MACD;
		TechnicalInfo defaultInfo = techKind.createInfo();
		setSetting(defaultInfo);

		rowMACD.setParam(defaultInfo.params.get(2));
		rowKairi.setParam(defaultInfo.params.get(4));
		rowKairi1Border.setParam(defaultInfo.params.get(5));
		rowKairi1Fill.setParam(defaultInfo.params.get(6));
		rowKairi2Border.setParam(defaultInfo.params.get(7));
		rowKairi2Fill.setParam(defaultInfo.params.get(8));
	}
	
	@Override
	protected void loadSetting() {
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.MACD);
		// Only the list-backed values are reloaded. The row views keep what setupViewForCustomize
		// built from the stored info.
		setSetting(info);
		// Records the signal's default color at index 2, the same index where setSetting places
		// its current color.
		TechParam signalParam = TechnicalKind.MACD.createInfo().params.get(3);
		mDefaultColorValues.set(2, signalParam.lineColor);
	}
	
	@Override
	public void setupViewForCustomize() {
		// Margins are written in dp and multiplied by this density, so at density 2.0 the 10 dp
		// margin becomes 20 px.
		float scale = getContext().getResources().getDisplayMetrics().density;
		
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.MACD);
		TechnicalInfo infoDefault = TechnicalKind.MACD.createInfo();
		
		LinearLayout layoutSettingExtra = (LinearLayout) findViewById(R.id.layout_setting_extra);
		
		{// MACD line row
			rowMACD = new ChartSettingRowView(mMainActivity);
			rowMACD.build(info.params.get(2));
			rowMACD.defaultColor = infoDefault.params.get(2).lineColor;
			
			ChartSettingListView linearLayout_rows = new ChartSettingListView(getContext());
			linearLayout_rows.addView(rowMACD);
			
			LinearLayout.LayoutParams linearLayout_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = (int) (scale * 10);
			linearLayout_layoutParams.setMargins(margin, 0, 0, margin);
			layoutSettingExtra.addView(linearLayout_rows, linearLayout_layoutParams);
		}

		{// Deviation on/off row
			rowKairi = new ChartSettingRowView(mMainActivity);
			rowKairi.build(info.params.get(4));
			
			ChartSettingListView linearLayout_rows = new ChartSettingListView(getContext());
			linearLayout_rows.addView(rowKairi);
			
			LinearLayout.LayoutParams linearLayout_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = (int) (scale * 10);
			// There is no bottom margin here, so the indented color group below sits directly
			// under this toggle.
			linearLayout_layoutParams.setMargins(margin, 0, 0, 0);
			layoutSettingExtra.addView(linearLayout_rows, linearLayout_layoutParams);
		}
		
		{// Deviation border and fill color rows, indented
			rowKairi1Border = new ChartSettingRowView(mMainActivity);
			rowKairi1Border.build(info.params.get(5));
			rowKairi1Border.defaultColor = infoDefault.params.get(5).lineColor;
			
			rowKairi1Fill = new ChartSettingRowView(mMainActivity);
			rowKairi1Fill.build(info.params.get(6));
			rowKairi1Fill.defaultColor = infoDefault.params.get(6).lineColor;
			
			rowKairi2Border = new ChartSettingRowView(mMainActivity);
			rowKairi2Border.build(info.params.get(7));
			rowKairi2Border.defaultColor = infoDefault.params.get(7).lineColor;
			
			rowKairi2Fill = new ChartSettingRowView(mMainActivity);
			rowKairi2Fill.build(info.params.get(8));
			rowKairi2Fill.defaultColor = infoDefault.params.get(8).lineColor;
			
			ChartSettingListView linearLayout_rows = new ChartSettingListView(getContext());
			linearLayout_rows.addView(rowKairi1Border);
			linearLayout_rows.addView(rowKairi1Fill);
			linearLayout_rows.addView(rowKairi2Border);
			linearLayout_rows.addView(rowKairi2Fill);
			
			LinearLayout.LayoutParams linearLayout_layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = (int) (scale * 10);
			// A 30 dp left margin indents the four color rows under the deviation toggle, which at
			// density 3.0 is 90 px left and 30 px bottom.
			linearLayout_layoutParams.setMargins((int)(scale * 30), 0, 0, margin);
			layoutSettingExtra.addView(linearLayout_rows, linearLayout_layoutParams);
		}
	}
}
