/*
 * Settings panel for the three ESMA lines, built on the value lists BaseChartSetting provides.
 * initView adds three period pickers (2 to 999), then three colour columns and three line-type
 * columns. loadSetting fills the lists from the app's stored ESMA info, and loadDefaultSetting
 * fills them from a freshly created default. applySetting writes them back into the stored info by
 * index.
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
public class ChartEsmaSetting extends BaseChartSetting {

    public ChartEsmaSetting(MainActivity mainActivity) {
        super(mainActivity);

        setTitle(R.string.CHART_SETTING_ESMA);
    }

    @Override
    protected void applySetting() {
        TechnicalInfo targetTechnicalInfo = this.getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.ESMA);

        // Entry i of each value list is paired with param i, so the lists must hold at least as
        // many entries as the ESMA info has params. The period is stored as a DecimalField built
        // with 0 as its second argument, and loadSetting reads it back through toUnscaledAtScale.
        for (int i = 0; i < targetTechnicalInfo.params.size(); i++) {
            TechParam param = targetTechnicalInfo.params.get(i);
            param.param = new Dates.DecimalField(mSettingValues.get(i), 0);
            param.enabled = mSwitchStateValues.get(i);
            param.lineColor = mSettingColorValues.get(i);
            param.lineType = mSettingLineTypeValues.get(i);
        }
    }

    @Override
    protected void initView() {
        List<String> itemValue = new ArrayList<>();
        // Gives 998 choices, from 2 up to and including 999, so a period of 0 or 1 cannot be
        // picked.
        for (int j = 2; j <= 999; j++) {
            itemValue.add(String.valueOf(j));
        }

        Resources resource = getResources();
        // The labels reuse the SMA short, medium and long strings, and all three pickers share the
        // same value list.
        this.addSettingColumn(resource.getString(R.string.CHART_SETTING_SMA_SHORT), itemValue.toArray(new String[1]), true);
        this.addSettingColumn(resource.getString(R.string.CHART_SETTING_SMA_MEDIUM), itemValue.toArray(new String[1]), true);
        this.addSettingColumn(resource.getString(R.string.CHART_SETTING_SMA_LONG), itemValue.toArray(new String[1]), true);
        this.addSettingColorColumn("", true);
        this.addSettingColorColumn("", true);
        this.addSettingColorColumn("", true);
        this.addSettingLineType("", true);
        this.addSettingLineType("", true);
        this.addSettingLineType("", true);

        mTitlesColorPicker = mTitles;
    }

    @Override
    protected void loadDefaultSetting()
    {
        // Values come from a new default info rather than the stored one, so the stored ESMA
        // settings stay untouched until applySetting writes them.
        TechnicalInfo targetTechnicalInfo = TechnicalKind.ESMA.createInfo();
        for (int i = 0; i < targetTechnicalInfo.params.size(); i++)
        {
            TechParam param = targetTechnicalInfo.params.get(i);
            mSettingValues.set(i, (int) param.param.toUnscaledAtScale());
            mSwitchStateValues.set(i, param.enabled);
            mSettingColorValues.set(i, param.lineColor);
            mSettingLineTypeValues.set(i, param.lineType);
        }
    }

    @Override
    protected void loadSetting() {
        TechnicalInfo targetTechnicalInfo = this.getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.ESMA);
        for (int i = 0; i < targetTechnicalInfo.params.size(); i++)
        {
            TechParam param = targetTechnicalInfo.params.get(i);
            mSettingValues.set(i, (int) param.param.toUnscaledAtScale());
            mSwitchStateValues.set(i, param.enabled);
            mSettingColorValues.set(i, param.lineColor);
            mSettingLineTypeValues.set(i, param.lineType);
        }

        // The default colours are kept alongside the stored ones, taken from a separate fresh
        // default info.
        TechnicalInfo defaultInfo = TechnicalKind.ESMA.createInfo();
        for (int i = 0; i < defaultInfo.params.size(); i++)
        {
            TechParam param = defaultInfo.params.get(i);
            mDefaultColorValues.set(i, param.lineColor);
        }
    }
}
