/*
 * Edits the three ROC periods (short, medium, long), along with each line's on/off switch, colour
 * and line type. initView builds the rows. loadSetting fills the row lists inherited from
 * BaseChartSetting from the app's technical settings, and takes default colours from a fresh ROC
 * info. loadDefaultSetting refills the lists from that fresh info, and applySetting writes them
 * back onto the stored parameters. Row index i in every list lines up with params index i.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

@SuppressLint("ViewConstructor")
public class ChartRocSetting extends BaseChartSetting {
	
	public ChartRocSetting(MainActivity activity) {
		super(activity);
		setTitle(R.string.CHART_SETTING_ROC);
	}
	
	@Override
	protected void initView() {
		// Choices offered for each period are the strings "2" through "999", which is 998 entries.
		List<String> vs = new ArrayList<>();
		for(int i = 2; i <= 999; i++) {
			vs.add(String.valueOf(i));
		}
		
		Resources r = getResources();
		// Because the list is larger than the one-element array passed in, toArray returns a new
		// array of the right size.
		addSettingColumn(r.getString(R.string.CHART_SETTING_ROC_SHORT), vs.toArray(new String[1]), true);
		addSettingColumn(r.getString(R.string.CHART_SETTING_ROC_MEDIUM), vs.toArray(new String[1]), true);
		addSettingColumn(r.getString(R.string.CHART_SETTING_ROC_LONG), vs.toArray(new String[1]), true);
		
		// Colour and line-type rows are added in the same short, medium, long order as the period
		// rows, so indexes 0 to 2 match across all lists.
		addSettingColorColumn("", true);
		addSettingColorColumn("", true);
		addSettingColorColumn("", true);
		
		addSettingLineType("", true);
		addSettingLineType("", true);
		addSettingLineType("", true);
		
		// Shares the same list object as the column titles, so the colour picker shows the period
		// names.
		mTitlesColorPicker = mTitles;
	}
	
	@Override
	protected void loadSetting() {
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.ROC);
		
		for(int i = 0; i < info.params.size(); i++) {
			TechParam p = info.params.get(i);
			
			mSettingValues.set(i, (int) p.param.toUnscaledAtScale());
			mSwitchStateValues.set(i, p.enabled);
			mSettingColorValues.set(i, p.lineColor);
			mSettingLineTypeValues.set(i, p.lineType);
		}
		
		TechnicalInfo info2 = TechnicalKind.ROC.createInfo();
		for(int i = 0; i < info2.params.size(); i++) {
			TechParam p = info2.params.get(i);
			mDefaultColorValues.set(i, p.lineColor);
		}
	}
	
	@Override
	protected void loadDefaultSetting() {
		TechnicalInfo info = TechnicalKind.ROC.createInfo();
		
		for(int i = 0; i < info.params.size(); i++) {
			TechParam p = info.params.get(i);
			mSettingValues.set(i, (int) p.param.toUnscaledAtScale());
			mSwitchStateValues.set(i, p.enabled);
			mSettingColorValues.set(i, p.lineColor);
			mSettingLineTypeValues.set(i, p.lineType);
		}
	}
	
	@Override
	protected void applySetting() {
		TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.ROC);
		
		for(int i = 0; i < info.params.size(); i++) {
			TechParam p = info.params.get(i);
			p.param = new Dates.DecimalField(mSettingValues.get(i), 0);
			p.enabled = mSwitchStateValues.get(i);
			p.lineColor = mSettingColorValues.get(i);
			p.lineType = mSettingLineTypeValues.get(i);
		}
	}
}
