/*
 * Edits RSI settings: three periods in indexes 0 to 2, each with its own switch, colour and line
 * type, plus a calculation-type parameter at params index 3 shown in a segment row.
 * setupViewForCustomize builds that segment row under layout_setting_extra from the stored
 * parameter. loadDefaultSetting resets it and applySetting copies its value back. Both therefore
 * depend on setupViewForCustomize having run first, because rowCalcType is only assigned there.
 * The three period rows follow the same load, default and apply path, with loops fixed to indexes
 * 0 through 2.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingListView;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingSegmentRowView;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

@SuppressLint("ViewConstructor")
public class ChartRsiSetting extends BaseChartSetting {
	
	/**
	 * Segment control for params index 3; it stays null until setupViewForCustomize runs.
	 */
	private ChartSettingSegmentRowView rowCalcType;
	
	public ChartRsiSetting(MainActivity activity) {
		super(activity);
		setTitle(R.string.CHART_SETTING_RSI);
	}
	
	@Override
	protected void initView() {
		List<String> vs = new ArrayList<>();
		for(int i = 2; i <= 999; i++) {
			vs.add(String.valueOf(i));
		}
		
		Resources r = getResources();
		addSettingColumn(r.getString(R.string.CHART_SETTING_RSI_SHORT), vs.toArray(new String[1]), true);
		addSettingColumn(r.getString(R.string.CHART_SETTING_RSI_MEDIUM), vs.toArray(new String[1]), true);
		addSettingColumn(r.getString(R.string.CHART_SETTING_RSI_LONG), vs.toArray(new String[1]), true);
		
		addSettingColorColumn("", true);
		addSettingColorColumn("", true);
		addSettingColorColumn("", true);
		
		addSettingLineType("", true);
		addSettingLineType("", true);
		addSettingLineType("", true);
		
		mTitlesColorPicker = mTitles;
	}
	
	@Override
	protected void loadSetting() {
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.RSI);
		
		// Bounded to 2 rather than params.size() because index 3 is not a line and is handled
		// through rowCalcType.
		for(int i = 0; i <= 2; i++) {
			TechParam p = info.params.get(i);
			
			mSettingValues.set(i, (int) p.param.toUnscaledAtScale());
			mSwitchStateValues.set(i, p.enabled);
			mSettingColorValues.set(i, p.lineColor);
			mSettingLineTypeValues.set(i, p.lineType);
		}
		
		TechnicalInfo info2 = TechnicalKind.RSI.createInfo();
		for(int i = 0; i <= 2; i++) {
			TechParam p = info2.params.get(i);
			mDefaultColorValues.set(i, p.lineColor);
		}
	}
	
	@Override
	protected void loadDefaultSetting() {
		TechnicalInfo info = TechnicalKind.RSI.createInfo();
		
		for(int i = 0; i <= 2; i++) {
			TechParam p = info.params.get(i);
			
			mSettingValues.set(i, (int) p.param.toUnscaledAtScale());
			mSwitchStateValues.set(i, p.enabled);
			mSettingColorValues.set(i, p.lineColor);
			mSettingLineTypeValues.set(i, p.lineType);
		}
		
		// Only the segment row's param is reset here; the stored index 3 param changes only when
		// applySetting runs.
		rowCalcType.setParam(info.params.get(3));
	}
	
	@Override
	protected void applySetting() {
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.RSI);
		
		for(int i = 0; i <= 2; i++) {
			TechParam p = info.params.get(i);
			p.param = new Dates.DecimalField(mSettingValues.get(i), 0);
			p.enabled = mSwitchStateValues.get(i);
			p.lineColor = mSettingColorValues.get(i);
			p.lineType = mSettingLineTypeValues.get(i);
		}
		
		TechParam p = info.params.get(3);
		// The calculation type replaces the whole param value, while the switch, colour and line
		// type of index 3 are left unchanged.
		p.param = rowCalcType.getParam();
	}
	
	@Override
	public void setupViewForCustomize() {
		float density = getContext().getResources().getDisplayMetrics().density;
		
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.RSI);
		
		LinearLayout container = findViewById(R.id.layout_setting_extra);
		
		rowCalcType = new ChartSettingSegmentRowView(mMainActivity);
		TechParam p = info.params.get(3);
		rowCalcType.build(p);
		
		ChartSettingListView wrapperList = new ChartSettingListView(getContext());
		wrapperList.addView(rowCalcType);
		
		LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// Converts a 10 dp left margin to pixels: at density 2.0 it is 20 px, with any fraction
		// dropped by the int cast.
		pm.setMargins((int)(10 * density), 0, 0, 0);
		container.addView(wrapperList, pm);
	}
}
