/*
 * Builds the settings panel for the SMA indicator: three period columns, each with its own colour
 * and line type. initView creates the columns. loadSetting copies the stored SMA TechParams into
 * the base-class lists and records the default colours. loadDefaultSetting refills the lists from
 * a freshly created info. applySetting writes the lists back into the TechParams of the stored
 * info. Every loop indexes the lists by TechParam position, so the lists must hold at least as
 * many entries as the SMA info has params.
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
public class ChartSmaSetting extends BaseChartSetting {

    public ChartSmaSetting(MainActivity activity) {
        super(activity);
        setTitle(R.string.CHART_SETTING_SMA);
    }

    @Override
    protected void applySetting() {
        // This method mutates the fields of the TechParams returned here and creates no new info
        // object.
        TechnicalInfo info = getFXManager().getAppSettings()
                .getTechnicalSettings().getInfo(TechnicalKind.SMA);

        for (int i = 0; i < info.params.size(); i++) {
            TechParam techParam = info.params.get(i);
            // Each period is rebuilt with second argument 0. loadSetting reads it back through
            // toUnscaledAtScale cast to int, so a picked value of 25 goes in and comes back out as
            // 25.
            techParam.param = new Dates.DecimalField(mSettingValues.get(i), 0);
            techParam.enabled = mSwitchStateValues.get(i).booleanValue();
            techParam.lineColor = mSettingColorValues.get(i);
            techParam.lineType = mSettingLineTypeValues.get(i);
        }
    }

    @Override
    protected void initView() {
        List<String> titles = new ArrayList<String>();
        // Picker entries are the strings "2" to "999", 998 in all. The same list feeds each of the
        // three columns.
        for (int i = 2; i <= 999; i++) {
            titles.add(String.valueOf(i));
        }

        Resources res = getResources();
        // toArray(new String[1]) returns a new array on each call because the list holds more than
        // one entry, so no two columns share an array.
        addSettingColumn(
                res.getString(R.string.CHART_SETTING_SMA_SHORT),
                titles.toArray(new String[1]),
                true
        );
        addSettingColumn(
                res.getString(R.string.CHART_SETTING_SMA_MEDIUM),
                titles.toArray(new String[1]),
                true
        );
        addSettingColumn(
                res.getString(R.string.CHART_SETTING_SMA_LONG),
                titles.toArray(new String[1]),
                true
        );
        addSettingColorColumn("", true);
        addSettingColorColumn("", true);
        addSettingColorColumn("", true);
        addSettingLineType("", true);
        addSettingLineType("", true);
        addSettingLineType("", true);

        // This shares the same list object with the colour picker rather than copying it.
        mTitlesColorPicker = mTitles;
    }

    @Override
    protected void loadDefaultSetting() {
        // The stored settings are not touched here; the defaults take effect only when
        // applySetting runs.
        TechnicalInfo info = TechnicalKind.SMA.createInfo();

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
                .getTechnicalSettings().getInfo(TechnicalKind.SMA);

        for (int i = 0; i < info.params.size(); i++) {
            TechParam techParam = info.params.get(i);
            // Each value is cast to int because the picker lists hold int periods.
            mSettingValues.set(i, (int) techParam.param.toUnscaledAtScale());
            mSwitchStateValues.set(i, techParam.enabled);
            mSettingColorValues.set(i, techParam.lineColor);
            mSettingLineTypeValues.set(i, techParam.lineType);
        }

        // A fresh info provides the factory colours, so mDefaultColorValues can differ from the
        // current colours loaded above.
        info = TechnicalKind.SMA.createInfo();
        for (int i = 0; i < info.params.size(); i++) {
            TechParam techParam = info.params.get(i);
            mDefaultColorValues.set(i, techParam.lineColor);
        }
    }
}
