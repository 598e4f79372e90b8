/*
 * Edits the WILLIAMS technical settings, keeping for each param a period, an on/off switch, a line
 * color and a line type. These sit in four inherited parallel lists indexed by param position.
 * initView creates the columns, loadSetting and loadDefaultSetting copy values from the stored or
 * default TechnicalInfo into the lists, and applySetting copies them back into the stored info.
 * The loops run over technicalInfo.params.size(), so the lists need at least as many entries as
 * the info has params.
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
public class ChartWilliamsSetting extends BaseChartSetting {

    public ChartWilliamsSetting(MainActivity context) {
        super(context);
        setTitle(R.string.CHART_SETTING_WILLIAMS);
    }

    @Override
    protected void applySetting() {
        TechnicalInfo technicalInfo = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.WILLIAMS);
        // Each param i takes the values at index i of all four lists, and the period is stored
        // with scale 0.
        for (int i =0; i < technicalInfo.params.size(); ++i) {
            TechParam param = technicalInfo.params.get(i);
            param.param = new Dates.DecimalField(mSettingValues.get(i), 0);
            param.enabled = mSwitchStateValues.get(i);
            param.lineColor = mSettingColorValues.get(i);
            param.lineType = mSettingLineTypeValues.get(i);
        }
    }

    @Override
    protected void initView() {

        ArrayList<String> titlePS = new ArrayList<>();
        for (int i = 2; i <= 999; i++) titlePS.add(String.valueOf(i));

        Resources res = getResources();
        // Three period columns, each offering "2" to "999"; the column order fixes which param
        // index each value belongs to.
        addSettingColumn(res.getString(R.string.CHART_SETTING_WILLIAMS_SHORT), titlePS.toArray(new String[1]), true);

        addSettingColumn(res.getString(R.string.CHART_SETTING_WILLIAMS_MEDIUM), titlePS.toArray(new String[1]), true);

        addSettingColumn(res.getString(R.string.CHART_SETTING_WILLIAMS_LONG), titlePS.toArray(new String[1]), true);

        // Empty titles for the color and line type columns, three of each, one per period column.
        addSettingColorColumn("", true);
        addSettingColorColumn("", true);
        addSettingColorColumn("", true);

        addSettingLineType("", true);
        addSettingLineType("", true);
        addSettingLineType("", true);

        mTitlesColorPicker = mTitles;
    }

    @Override
    protected void loadDefaultSetting() {

        TechnicalInfo technicalInfo = TechnicalKind.WILLIAMS.createInfo();
        // Uses List.set, so each list must already have an entry at index i, or
        // IndexOutOfBoundsException is thrown. mDefaultColorValues is left unchanged here.
        for(int i = 0; i < technicalInfo.params.size(); ++i) {
            TechParam param = technicalInfo.params.get(i);
            mSettingValues.set(i, (int) param.param.toUnscaledAtScale());
            mSwitchStateValues.set(i, param.enabled);
            mSettingColorValues.set(i, param.lineColor);
            mSettingLineTypeValues.set(i, param.lineType);
        }
    }

    @Override
    protected void loadSetting() {
        TechnicalInfo technicalInfo = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.WILLIAMS);
        for(int i = 0; i < technicalInfo.params.size(); ++i) {
            TechParam param = technicalInfo.params.get(i);

            // The period is read as the unscaled value cast to int, the inverse of the scale-0
            // write in applySetting.
            mSettingValues.set(i, (int) param.param.toUnscaledAtScale());
            mSwitchStateValues.set(i, param.enabled);
            mSettingColorValues.set(i, param.lineColor);
            mSettingLineTypeValues.set(i, param.lineType);
        }

        // Default colors come from a fresh info, independent of the stored one, so the default
        // color for each line is refreshed on every load.
        TechnicalInfo technicalInfoDef = TechnicalKind.WILLIAMS.createInfo();
        for(int i = 0; i < technicalInfoDef.params.size(); ++i) {
            TechParam param = technicalInfoDef.params.get(i);
            mDefaultColorValues.set(i, param.lineColor);
        }
    }
}
