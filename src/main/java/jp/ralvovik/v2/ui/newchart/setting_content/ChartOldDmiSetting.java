/*
 * Edits the OLDDMI settings with five period columns (TR, +DI, -DI, ADX, ADXR), each with its own
 * color and line type column. Both load methods clear the four value lists and refill them with
 * one entry per param, in param order. applySetting then writes entry i of each list back to param
 * i of the stored TechnicalInfo, changing it in place.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

@SuppressLint("ViewConstructor")
public class ChartOldDmiSetting extends BaseChartSetting {

	public ChartOldDmiSetting(MainActivity mainActivity) {
		super(mainActivity);
		setTitle(R.string.CHART_SETTING_OLDDMI);
	}
	
	/**
	 * Empties the four lists so the load methods append from index 0. mDefaultColorValues is not
	 * cleared here.
	 */
	private void clear() {
		mSettingValues.clear();
		mSwitchStateValues.clear();
		mSettingColorValues.clear();
		mSettingLineTypeValues.clear();
	}
	
	@Override
	protected void applySetting() {
		TechnicalKind kind = TechnicalKind.OLDDMI;
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(kind);
		// Position i in every list is treated as param i. Each list must hold at least
		// params.size() entries, or get(i) throws.
		for (int i = 0; i < info.params.size(); i++) {
			TechParam param = info.params.get(i);
			param.param = new Dates.DecimalField(mSettingValues.get(i), 0);
			param.enabled = mSwitchStateValues.get(i);
			param.lineColor = mSettingColorValues.get(i);
			param.lineType = mSettingLineTypeValues.get(i);
		}
	}
	
	@Override
	protected void initView() {
		List<String> cmbValues = new ArrayList<String>();
		// Gives 998 period choices, "2" through "999".
		for (int i = 2; i <= 999; i++) {
			cmbValues.add(String.valueOf(i));
		}
		
		// Column order matches param order because every loop maps list index i to params index i.
		addSettingColumn("TR", cmbValues.toArray(new String[1]), false);
		addSettingColumn("+DI", cmbValues.toArray(new String[1]), false);
		addSettingColumn("-DI", cmbValues.toArray(new String[1]), false);
		addSettingColumn("ADX", cmbValues.toArray(new String[1]), false);
		addSettingColumn("ADXR", cmbValues.toArray(new String[1]), true);
		addSettingColorColumn("", false);
		addSettingColorColumn("", true);
		addSettingColorColumn("", true);
		addSettingColorColumn("", true);
		addSettingColorColumn("", true);
		addSettingLineType("", false);
		addSettingLineType("", true);
		addSettingLineType("", true);
		addSettingLineType("", true);
		addSettingLineType("", true);
		mTitlesColorPicker = mTitles;
	}
	
	@Override
	protected void loadDefaultSetting() {
		clear();
		TechnicalKind techKind = TechnicalKind.OLDDMI;
		TechnicalInfo defaultInfo = techKind.createInfo();
		for (int i = 0; i < defaultInfo.params.size(); i++) {
			TechParam param = defaultInfo.params.get(i);
			// The period is read as its unscaled value narrowed to int, which is what applySetting
			// turns back into a scale-0 DecimalField.
			mSettingValues.add((int) param.param.toUnscaledAtScale());
			mSwitchStateValues.add(param.enabled);
			mSettingColorValues.add(param.lineColor);
			mSettingLineTypeValues.add(param.lineType);
		}
	}
	
	@Override
	protected void loadSetting() {
		clear();
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.OLDDMI);
		for (int i = 0; i < info.params.size(); i++) {
			TechParam param = info.params.get(i);
			mSettingValues.add((int) param.param.toUnscaledAtScale());
			mSwitchStateValues.add(param.enabled);
			mSettingColorValues.add(param.lineColor);
			mSettingLineTypeValues.add(param.lineType);
		}
		
		// Default colors come from a freshly created info rather than the stored one.
		TechnicalInfo techInfo = TechnicalKind.OLDDMI.createInfo();
		for (int i = 0; i < techInfo.params.size(); i++) {
			TechParam param = techInfo.params.get(i);
			// Uses set, so mDefaultColorValues must already hold an entry for each param.
			mDefaultColorValues.set(i, param.lineColor);
		}
	}

}
