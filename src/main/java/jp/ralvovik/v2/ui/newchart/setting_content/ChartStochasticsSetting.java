/*
 * Builds the settings panel for the stochastics indicator, with three columns titled %K, %D and
 * Slow%D, each with a colour and a line type. initView builds the columns. loadSetting fills the
 * base-class lists from the stored STOCHASTICS params and records the default colours.
 * loadDefaultSetting refills the lists from a fresh info. applySetting copies the lists back into
 * the stored params by index, so list position i always stands for TechParam i.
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
public class ChartStochasticsSetting extends BaseChartSetting {

    public ChartStochasticsSetting(MainActivity activity) {
        super(activity);
        setTitle(R.string.CHART_SETTING_STO);
    }

    @Override
    protected void applySetting() {
        TechnicalInfo info = getFXManager().getAppSettings()
                .getTechnicalSettings().getInfo(TechnicalKind.STOCHASTICS);

        // The loop runs over the stored info's params, so each list needs at least that many
        // entries.
        for (int i = 0; i < info.params.size(); i++) {
            TechParam techParam = info.params.get(i);
            // The period is rebuilt with second argument 0; loadSetting reads it back as an int
            // through toUnscaledAtScale.
            techParam.param = new Dates.DecimalField(mSettingValues.get(i), 0);
            techParam.enabled = mSwitchStateValues.get(i).booleanValue();
            techParam.lineColor = mSettingColorValues.get(i);
            techParam.lineType = mSettingLineTypeValues.get(i);
        }
    }

    @Override
    protected void initView() {
        List<String> titles = new ArrayList<String>();
        // Candidate periods run from "2" to "999"; 1 is not offered.
        for (int i = 2; i <= 999; i++) {
            titles.add(String.valueOf(i));
        }

        // Each call gets a new array, because the list has more than one entry.
        addSettingColumn("%K", titles.toArray(new String[1]), true);
        addSettingColumn("%D", titles.toArray(new String[1]), true);
        addSettingColumn("Slow%D", titles.toArray(new String[1]), true);
        addSettingColorColumn("", true);
        addSettingColorColumn("", true);
        addSettingColorColumn("", true);
        addSettingLineType("", true);
        addSettingLineType("", true);
        addSettingLineType("", true);

        // The colour picker shares the title list object rather than a copy.
        mTitlesColorPicker = mTitles;
    }

    @Override
    protected void loadDefaultSetting() {
        // Only the panel's lists change here; the stored params keep their values until
        // applySetting.
        TechnicalInfo info = TechnicalKind.STOCHASTICS.createInfo();

        for (int i = 0; i < info.params.size(); i++) {
            TechParam techParam = info.params.get(i);
            mSettingValues.set(i, (int) techParam.param.toUnscaledAtScale());
            mSwitchStateValues.set(i, techParam.enabled);
            mSettingColorValues.set(i, techParam.lineColor);
            mSettingLineTypeValues.set(i, techParam.lineType);
        }
    }

    @Override
    protected void loadSetting() {
        TechnicalInfo info = getFXManager().getAppSettings()
                .getTechnicalSettings().getInfo(TechnicalKind.STOCHASTICS);

        for (int i = 0; i < info.params.size(); i++) {
            TechParam techParam = info.params.get(i);
            mSettingValues.set(i, (int) techParam.param.toUnscaledAtScale());
            mSwitchStateValues.set(i, techParam.enabled);
            mSettingColorValues.set(i, techParam.lineColor);
            mSettingLineTypeValues.set(i, techParam.lineType);
        }

        // A fresh info supplies the factory colours used as defaults, separate from the current
        // colours set above.
        info = TechnicalKind.STOCHASTICS.createInfo();
        for (int i = 0; i < info.params.size(); i++) {
            TechParam techParam = info.params.get(i);
            mDefaultColorValues.set(i, techParam.lineColor);
        }
    }
}
