/*
 * Builds the settings panel for the span model indicator. Its three picker columns map to
 * TechParams 0, 1 and 5. Params 2, 3 and 4 are edited through extra ChartSettingRowView rows that
 * setupViewForCustomize creates in layout_setting_extra. loadSetting and loadDefaultSetting
 * rebuild the base-class lists through setSetting. applySetting writes the columns and the extra
 * rows back into the stored info. loadDefaultSetting and applySetting both use the row fields, so
 * setupViewForCustomize must run before them.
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

@SuppressLint("ViewConstructor")
public class ChartSpanModelSetting extends BaseChartSetting {

    /**
     * This row covers param 2; only its enabled flag is written back.
     */
    private ChartSettingRowView rowKumo;

    /**
     * This row covers param 3; only its colour is written back.
     */
    private ChartSettingRowView rowKumoColor1;

    /**
     * This row covers param 4; only its colour is written back.
     */
    private ChartSettingRowView rowKumoColor2;

    public ChartSpanModelSetting(MainActivity activity) {
        super(activity);
        setTitle("スパンモデル");
    }

    /**
     * Rebuilds the four lists with three entries in column order, taken from params 0, 1 and 5.
     * applySetting uses the same order, so list index 2 stands for param 5.
     */
    private void setSetting(TechnicalInfo info) {
        // Clearing first keeps each list at exactly three entries, however many times this runs.
        mSettingValues.clear();
        mSettingColorValues.clear();
        mSettingLineTypeValues.clear();
        mSwitchStateValues.clear();

        TechParam techParam;

        techParam = info.params.get(0);
        mSettingValues.add((int) techParam.param.toUnscaledAtScale());
        mSettingColorValues.add(techParam.lineColor);
        mSettingLineTypeValues.add(techParam.lineType);
        mSwitchStateValues.add(techParam.enabled);

        techParam = info.params.get(1);
        mSettingValues.add((int) techParam.param.toUnscaledAtScale());
        mSettingColorValues.add(techParam.lineColor);
        mSettingLineTypeValues.add(techParam.lineType);
        mSwitchStateValues.add(techParam.enabled);

        techParam = info.params.get(5);
        mSettingValues.add((int) techParam.param.toUnscaledAtScale());
        mSettingColorValues.add(techParam.lineColor);
        mSettingLineTypeValues.add(techParam.lineType);
        mSwitchStateValues.add(techParam.enabled);
    }

    @Override
    protected void applySetting() {
        TechnicalInfo info = getFXManager().getAppSettings()
                .getTechnicalSettings().getInfo(TechnicalKind.SPANMODEL);

        TechParam techParam;

        techParam = info.params.get(0);
        // The period is rebuilt with second argument 0, the inverse of the toUnscaledAtScale read
        // in setSetting.
        techParam.param = new Dates.DecimalField(mSettingValues.get(0), 0);
        techParam.lineColor = mSettingColorValues.get(0);
        techParam.lineType = mSettingLineTypeValues.get(0);
        techParam.enabled = mSwitchStateValues.get(0).booleanValue();

        techParam = info.params.get(1);
        techParam.param = new Dates.DecimalField(mSettingValues.get(1), 0);
        techParam.lineColor = mSettingColorValues.get(1);
        techParam.lineType = mSettingLineTypeValues.get(1);
        techParam.enabled = mSwitchStateValues.get(1).booleanValue();

        // List index 2 goes back to param 5, mirroring setSetting.
        techParam = info.params.get(5);
        techParam.param = new Dates.DecimalField(mSettingValues.get(2), 0);
        techParam.lineColor = mSettingColorValues.get(2);
        techParam.lineType = mSettingLineTypeValues.get(2);
        techParam.enabled = mSwitchStateValues.get(2).booleanValue();

        // Params 2 to 4 are taken from the extra rows, which must already exist.
        info.params.get(2).enabled = rowKumo.getParamEnabled();
        info.params.get(3).lineColor = rowKumoColor1.getParamColor();
        info.params.get(4).lineColor = rowKumoColor2.getParamColor();
    }

    @Override
    protected void initView() {
        List<String> titles = new ArrayList<String>();
        Resources res = getResources();

        // Picker entries are the strings "2" to "999". Each column gets its own array from
        // toArray.
        for (int i = 2; i <= 999; i++) {
            titles.add(String.valueOf(i));
        }

        addSettingColumn("スパンA", titles.toArray(new String[1]), true);
        addSettingColumn("スパンB", titles.toArray(new String[1]), true);
        addSettingColumn(res.getString(R.string.CHART_SETTING_ICHI_DELAY), titles.toArray(new String[1]), true);
        addSettingColorColumn("", true);
        addSettingColorColumn("", true);
        addSettingColorColumn("", true);
        addSettingLineType("", true);
        addSettingLineType("", true);
        addSettingLineType("", true);

        // The colour picker shares the title list object with the period columns.
        mTitlesColorPicker = mTitles;
    }

    @Override
    protected void loadDefaultSetting() {
        // Only the panel's lists and rows are reset; the stored info is left alone until
        // applySetting.
        TechnicalInfo info = TechnicalKind.SPANMODEL.createInfo();

        setSetting(info);

        // 拡張設定ライン
        rowKumo.setParam(info.params.get(2));
        // setParam loads the default param into the row that setupViewForCustomize built.
        rowKumoColor1.setParam(info.params.get(3));
        rowKumoColor2.setParam(info.params.get(4));
    }

    @Override
    protected void loadSetting() {
        TechnicalInfo info = getFXManager().getAppSettings()
                .getTechnicalSettings().getInfo(TechnicalKind.SPANMODEL);

        setSetting(info);

        // Default colours follow the same 0, 1, 5 order, so each lines up with its colour column.
        info = TechnicalKind.SPANMODEL.createInfo();
        mDefaultColorValues.clear();

        TechParam techParam;

        techParam = info.params.get(0);
        mDefaultColorValues.add(techParam.lineColor);

        techParam = info.params.get(1);
        mDefaultColorValues.add(techParam.lineColor);

        techParam = info.params.get(5);
        mDefaultColorValues.add(techParam.lineColor);
    }

    /**
     * 拡張設定ラインを作成する
     */
    @Override
    public void setupViewForCustomize() {
        Resources r = getContext().getResources();
        // Margins below are given in dp and multiplied by density to get pixels; 10 dp at density
        // 2.0 becomes 20 px.
        float density = r.getDisplayMetrics().density;

        TechnicalInfo info = getFXManager().getAppSettings()
                .getTechnicalSettings().getInfo(TechnicalKind.SPANMODEL);
        TechnicalInfo defaultInfo = TechnicalKind.SPANMODEL.createInfo();

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_setting_extra);

        // 雲
        rowKumo = new ChartSettingRowView(mMainActivity);
        // build receives the stored param, so the row opens with the current setting.
        rowKumo.build(info.params.get(2));
        ChartSettingListView settingView =
                new ChartSettingListView(getContext());
        settingView.addView(rowKumo);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        listParams.setMargins((int) (10 * density), 0, 0, 0);
        layout.addView(settingView, listParams);

        // 雲の色
        rowKumoColor1 = new ChartSettingRowView(mMainActivity);
        rowKumoColor1.build(info.params.get(3));
        // The reset colour comes from a fresh info, not from the stored one.
        rowKumoColor1.defaultColor = defaultInfo.params.get(3).lineColor;

        rowKumoColor2 = new ChartSettingRowView(mMainActivity);
        rowKumoColor2.build(info.params.get(4));
        rowKumoColor2.defaultColor = defaultInfo.params.get(4).lineColor;

        ChartSettingListView colorSettingView =
                new ChartSettingListView(getContext());
        colorSettingView.addView(rowKumoColor1);
        colorSettingView.addView(rowKumoColor2);
        LinearLayout.LayoutParams listParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The colour list is indented 30 dp, against 10 dp for the toggle row, and gets a 10 dp
        // bottom margin.
        listParams2.setMargins((int) (30 * density), 0, 0, (int) (10 * density));
        layout.addView(colorSettingView, listParams2);
    }
}
