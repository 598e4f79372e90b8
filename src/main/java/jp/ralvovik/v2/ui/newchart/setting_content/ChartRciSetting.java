/*
 * Edits the three RCI periods with their on/off switches, line colours and line types, held in the
 * parallel value lists of BaseChartSetting. loadSetting copies the stored RCI parameters into
 * those lists and records the default colours. loadDefaultSetting copies a freshly created default
 * RCI info instead. applySetting writes the lists back into the stored parameters by position.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import java.util.ArrayList;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

@SuppressLint("ViewConstructor")
public class ChartRciSetting extends BaseChartSetting {

	public ChartRciSetting(MainActivity activity) {
		super(activity);

		setTitle(R.string.CHART_SETTING_RCI);
	}

	@Override
	protected void loadSetting() {
		// 設定値読込
		TechnicalInfo techInfo = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.RCI);
		// Index i ties stored parameter i to list entry i, so the parameter order must match the
		// short, medium and long columns added in initView; each list needs an entry at every such
		// index.
		for (int i = 0; i < techInfo.params.size(); i++) {
			TechParam param = techInfo.params.get(i);
			mSettingValues.set(i, (int) param.param.toUnscaledAtScale());
			mSwitchStateValues.set(i, param.enabled);
			mSettingColorValues.set(i, param.lineColor);
			mSettingLineTypeValues.set(i, param.lineType);
		}

		// デフォルトの線色取得
		techInfo = TechnicalKind.RCI.createInfo();
		for (int i = 0; i < techInfo.params.size(); i++) {
			TechParam param = techInfo.params.get(i);
			mDefaultColorValues.set(i, param.lineColor);
		}
	}

	@Override
	protected void loadDefaultSetting() {
		// デフォルト値読込
		TechnicalInfo techInfo = TechnicalKind.RCI.createInfo();
		for (int i = 0; i < techInfo.params.size(); i++) {
			TechParam param = techInfo.params.get(i);
			mSettingValues.set(i, (int) param.param.toUnscaledAtScale());
			mSwitchStateValues.set(i, param.enabled);
			mSettingColorValues.set(i, param.lineColor);
			mSettingLineTypeValues.set(i, param.lineType);
		}
	}

	@Override
	protected void initView() {
		// コンテント設定
		ArrayList<String> items = new ArrayList<String>();
		// Offers periods 2 to 999 inclusive, 998 choices, and the same list serves all three
		// period columns.
		for (int i = 2; i <= 999; i++) {
			items.add(String.valueOf(i));
		}
		Resources res = getResources();
		// 設定項目のタイトル
		String title1 = res.getString(R.string.CHART_SETTING_RCI_SHORT);
		String title2 = res.getString(R.string.CHART_SETTING_RCI_MEDIUM);
		String title3 = res.getString(R.string.CHART_SETTING_RCI_LONG);
		addSettingColumn(title1, items.toArray(new String[1]), true);
		addSettingColumn(title2, items.toArray(new String[1]), true);
		addSettingColumn(title3, items.toArray(new String[1]), true);

		// 線色の設定項目
		addSettingColorColumn("", true);
		addSettingColorColumn("", true);
		addSettingColorColumn("", true);
		// 線種の設定項目
		addSettingLineType("", true);
		addSettingLineType("", true);
		addSettingLineType("", true);
		// The colour picker reuses the title list of the setting columns.
		mTitlesColorPicker = mTitles;
	}

	@Override
	protected void applySetting() {
		// 設定値の保存
		TechnicalInfo techInfo = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.RCI);
		for (int i = 0; i < techInfo.params.size(); i++) {
			TechParam param = techInfo.params.get(i);
			// The integer column value is wrapped in a new DecimalField with second argument 0,
			// which replaces the stored parameter object instead of changing it.
			param.param = new Dates.DecimalField(mSettingValues.get(i), 0);
			param.enabled = mSwitchStateValues.get(i);
			param.lineColor = mSettingColorValues.get(i);
			param.lineType = mSettingLineTypeValues.get(i);
		}
	}

}
