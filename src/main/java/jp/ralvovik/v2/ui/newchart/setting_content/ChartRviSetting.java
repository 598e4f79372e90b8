/*
 * Edits RVI settings: the RVI line (params index 0) and its signal line (params index 1). initView
 * makes three rows, and only the middle one carries a period picker, switch, colour and line type.
 * The outer rows are switch-only, with their colour and line-type cells added with false.
 * setSetting maps params index 0 into value slot 0 and into switch, colour and line-type slot 1,
 * and applySetting reads the same slots back. The signal line is edited through a separate row
 * built in setupViewForCustomize, which must run before loadDefaultSetting or applySetting.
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
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingRowView;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

@SuppressLint("ViewConstructor")
public class ChartRviSetting extends BaseChartSetting {
	
	/**
	 * Row for the signal line at params index 1; it is assigned only in setupViewForCustomize.
	 */
	private ChartSettingRowView rowViewSignal;
	
	public ChartRviSetting(MainActivity activity) {
		super(activity);
		setTitle(R.string.CHART_SETTING_RVI);
	}
	
	@Override
	protected void initView() {
		List<String> vs = new ArrayList<>();
		for(int i = 2; i <= 999; i++) {
			vs.add(String.valueOf(i));
		}
		
		Resources r = getResources();
		addSettingColumnSwitchOnly(false);
		addSettingColumn(r.getString(R.string.CHART_SETTING_RVI_RVI), vs.toArray(new String[1]), true);
		addSettingColumnSwitchOnly(false);
		
		addSettingColorColumn("", false);
		addSettingColorColumn("", true);
		addSettingColorColumn("", false);
		
		addSettingLineType("", false);
		addSettingLineType("", true);
		addSettingLineType("", false);
		
		// One title per row, blank for the outer rows, so the picker titles line up with colour
		// indexes 0 to 2.
		mTitlesColorPicker.add("");
		mTitlesColorPicker.add(r.getString(R.string.CHART_SETTING_RVI_RVI));
		mTitlesColorPicker.add("");
	}
	
	private void setSetting(TechnicalInfo info) {
		TechParam param = info.params.get(0);
		mSettingValues.set(0, (int) param.param.toUnscaledAtScale());
		
		mSwitchStateValues.set(1, param.enabled);
		mSettingColorValues.set(1, param.lineColor);
		mSettingLineTypeValues.set(1, param.lineType);
	}
	
	@Override
	protected void loadSetting() {
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.RVI);
		
		setSetting(info);
		
		TechnicalInfo info2 = TechnicalKind.RVI.createInfo();
		TechParam p = info2.params.get(0);
		// The default colour goes into slot 1, the same slot the RVI line's colour uses.
		mDefaultColorValues.set(1, p.lineColor);
	}
	
	@Override
	protected void loadDefaultSetting() {
		TechnicalInfo info = TechnicalKind.RVI.createInfo();
		setSetting(info);
		
		TechParam p = info.params.get(1);
		// The signal row is reset here because setSetting covers only params index 0.
		rowViewSignal.setParam(p);
	}
	
	@Override
	protected void applySetting() {
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.RVI);
		
		TechParam p = info.params.get(0);
		p.param = new Dates.DecimalField(mSettingValues.get(0), 0);
		p.enabled = mSwitchStateValues.get(1);
		p.lineColor = mSettingColorValues.get(1);
		p.lineType = mSettingLineTypeValues.get(1);
		
		TechParam p2 = info.params.get(1);
		// Only the signal line's switch, colour and line type are written here; its param value is
		// left unchanged.
		p2.enabled = rowViewSignal.getParamEnabled();
		p2.lineColor = rowViewSignal.getParamColor();
		p2.lineType = rowViewSignal.getParamLineType();
	}
	
	@Override
	public void setupViewForCustomize() {
		float density = getContext().getResources().getDisplayMetrics().density;
		
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.RVI);
		TechnicalInfo info2 = TechnicalKind.RVI.createInfo();
		
		rowViewSignal = new ChartSettingRowView(mMainActivity);
		TechParam p = info.params.get(1);
		rowViewSignal.build(p);
		TechParam dp = info2.params.get(1);
		// Gives the row the default signal colour from a fresh RVI info rather than from the
		// stored one.
		rowViewSignal.defaultColor = dp.lineColor;
		
		ChartSettingListView wrapperList = new ChartSettingListView(getContext());
		wrapperList.addView(rowViewSignal);
		
		LinearLayout container = findViewById(R.id.layout_setting_extra);
		
		LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		pm.setMargins((int)(10 * density), 0, 0, 0);
		container.addView(wrapperList, pm);
	}
}
