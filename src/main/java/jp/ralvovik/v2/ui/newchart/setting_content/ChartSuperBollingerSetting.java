/*
 * Builds the settings panel for the super Bollinger indicator. Two picker columns map to
 * TechParams 0 and 4. Params 1 to 3 are Sig rows with enabled, colour and line type, and params 5
 * to 7 are fill rows with enabled and colour only. setupViewForCustomize creates those six rows
 * from the stored info. loadDefaultSetting and applySetting then read or reset them, so it must
 * run first. setSetting rebuilds the base-class lists, and applySetting writes lists and rows back
 * into the stored info.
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
public class ChartSuperBollingerSetting extends BaseChartSetting {

    /**
     * Sig row fields 1 to 3 cover params 1 to 3, in that order.
     */
    private ChartSettingRowView rowSig1;

    private ChartSettingRowView rowSig2;

    private ChartSettingRowView rowSig3;

    /**
     * Fill row fields 1 to 3 cover params 5 to 7, in that order.
     */
    private ChartSettingRowView rowSigFill1;

    private ChartSettingRowView rowSigFill2;

    private ChartSettingRowView rowSigFill3;

    public ChartSuperBollingerSetting(MainActivity activity) {
        super(activity);
        setTitle(R.string.CHART_SETTING_SUPERBOLL);
    }

    /**
     * Rebuilds the lists as two entries: index 0 from param 0 and index 1 from param 4.
     */
    private void setSetting(TechnicalInfo info) {
        // Clearing first keeps the lists at two entries on every reload.
        mSettingValues.clear();
        mSwitchStateValues.clear();
        mSettingColorValues.clear();
        mSettingLineTypeValues.clear();

        TechParam techParam;

        techParam = info.params.get(0);
        mSettingValues.add((int) techParam.param.toUnscaledAtScale());
        mSwitchStateValues.add(techParam.enabled);
        mSettingColorValues.add(techParam.lineColor);
        mSettingLineTypeValues.add(techParam.lineType);

        // Param 4 becomes list index 1, matching the second column.
        techParam = info.params.get(4);
        mSettingValues.add((int) techParam.param.toUnscaledAtScale());
        mSwitchStateValues.add(techParam.enabled);
        mSettingColorValues.add(techParam.lineColor);
        mSettingLineTypeValues.add(techParam.lineType);
    }

    @Override
    protected void applySetting() {
        TechnicalInfo info = getFXManager().getAppSettings()
                .getTechnicalSettings().getInfo(TechnicalKind.SBOLLINGER);

        TechParam techParam;

        techParam = info.params.get(0);
        // The period is rebuilt with second argument 0, the inverse of the toUnscaledAtScale read
        // in setSetting.
        techParam.param = new Dates.DecimalField(mSettingValues.get(0), 0);
        techParam.enabled = mSwitchStateValues.get(0).booleanValue();
        techParam.lineColor = mSettingColorValues.get(0);
        techParam.lineType = mSettingLineTypeValues.get(0);

        // 拡張設定ライン
        techParam = info.params.get(1);
        // Sig rows supply params 1 to 3; setupViewForCustomize must have created them.
        techParam.enabled = rowSig1.getParamEnabled();
        techParam.lineColor = rowSig1.getParamColor();
        techParam.lineType = rowSig1.getParamLineType();

        techParam = info.params.get(2);
        techParam.enabled = rowSig2.getParamEnabled();
        techParam.lineColor = rowSig2.getParamColor();
        techParam.lineType = rowSig2.getParamLineType();

        techParam = info.params.get(3);
        techParam.enabled = rowSig3.getParamEnabled();
        techParam.lineColor = rowSig3.getParamColor();
        techParam.lineType = rowSig3.getParamLineType();

        techParam = info.params.get(4);
        // List index 1 goes back to param 4, mirroring setSetting.
        techParam.param = new Dates.DecimalField(mSettingValues.get(1), 0);
        techParam.enabled = mSwitchStateValues.get(1).booleanValue();
        techParam.lineColor = mSettingColorValues.get(1);
        techParam.lineType = mSettingLineTypeValues.get(1);

        // 拡張設定ラインFill
        techParam = info.params.get(5);
        // Fill rows write only enabled and colour; lineType and the period of params 5 to 7 keep
        // their stored values.
        techParam.enabled = rowSigFill1.getParamEnabled();
        techParam.lineColor = rowSigFill1.getParamColor();

        techParam = info.params.get(6);
        techParam.enabled = rowSigFill2.getParamEnabled();
        techParam.lineColor = rowSigFill2.getParamColor();

        techParam = info.params.get(7);
        techParam.enabled = rowSigFill3.getParamEnabled();
        techParam.lineColor = rowSigFill3.getParamColor();
    }

    @Override
    protected void initView() {
        List<String> titles = new ArrayList<String>();
        Resources res = getResources();

        // Candidate periods are the strings "2" to "999".
        for (int i = 2; i <= 999; i++) {
            titles.add(String.valueOf(i));
        }
        // There are only two columns, so the value, colour and line-type lists each hold two
        // entries.
        addSettingColumn("TP", titles.toArray(new String[1]), true);
        addSettingColumn(res.getString(R.string.CHART_SETTING_ICHI_DELAY), titles.toArray(new String[1]), true);
        addSettingColorColumn("", true);
        addSettingColorColumn("", true);
        addSettingLineType("", true);
        addSettingLineType("", true);

        // The colour picker shares the title list object.
        mTitlesColorPicker = mTitles;
    }

    @Override
    protected void loadDefaultSetting() {
        // Only the panel state is reset; the stored info stays as it is until applySetting.
        TechnicalInfo info = TechnicalKind.SBOLLINGER.createInfo();

        setSetting(info);

        // 拡張設定ライン
        rowSig1.setParam(info.params.get(1));
        // Each row is reloaded with its default param, using the same indices as in
        // setupViewForCustomize.
        rowSig2.setParam(info.params.get(2));
        rowSig3.setParam(info.params.get(3));
        rowSigFill1.setParam(info.params.get(5));
        rowSigFill2.setParam(info.params.get(6));
        rowSigFill3.setParam(info.params.get(7));
    }

    @Override
    protected void loadSetting() {
        TechnicalInfo info = getFXManager().getAppSettings()
                .getTechnicalSettings().getInfo(TechnicalKind.SBOLLINGER);

        setSetting(info);

        // Default colours follow the same 0, 4 order as the columns.
        info = TechnicalKind.SBOLLINGER.createInfo();
        mDefaultColorValues.clear();

        TechParam techParam;

        techParam = info.params.get(0);
        mDefaultColorValues.add(techParam.lineColor);

        techParam = info.params.get(4);
        mDefaultColorValues.add(techParam.lineColor);
    }

    /**
     * 拡張設定ラインを作成する
     */
    @Override
    public void setupViewForCustomize() {
        Resources r = getContext().getResources();
        // Margins are in dp times density; at density 3.0, 10 dp becomes 30 px.
        float density = r.getDisplayMetrics().density;

        TechnicalInfo info = getFXManager().getAppSettings()
                .getTechnicalSettings().getInfo(TechnicalKind.SBOLLINGER);
        TechnicalInfo defaultInfo = TechnicalKind.SBOLLINGER.createInfo();

        // Sig ラインの作成
        rowSig1 = new ChartSettingRowView(mMainActivity);
        // Each row starts from the stored param; its defaultColor is taken from a fresh info for
        // resets.
        rowSig1.build(info.params.get(1));
        rowSig1.defaultColor = defaultInfo.params.get(1).lineColor;

        rowSig2 = new ChartSettingRowView(mMainActivity);
        rowSig2.build(info.params.get(2));
        rowSig2.defaultColor = defaultInfo.params.get(2).lineColor;

        rowSig3 = new ChartSettingRowView(mMainActivity);
        rowSig3.build(info.params.get(3));
        rowSig3.defaultColor = defaultInfo.params.get(3).lineColor;

        ChartSettingListView settingView =
                new ChartSettingListView(getContext());
        settingView.addView(rowSig1);
        settingView.addView(rowSig2);
        settingView.addView(rowSig3);

        // Sig Fill ラインの作成
        rowSigFill1 = new ChartSettingRowView(mMainActivity);
        // The fill rows are built from params 5 to 7, the same indices applySetting writes back.
        rowSigFill1.build(info.params.get(5));
        rowSigFill1.defaultColor = defaultInfo.params.get(5).lineColor;

        rowSigFill2 = new ChartSettingRowView(mMainActivity);
        rowSigFill2.build(info.params.get(6));
        rowSigFill2.defaultColor = defaultInfo.params.get(6).lineColor;

        rowSigFill3 = new ChartSettingRowView(mMainActivity);
        rowSigFill3.build(info.params.get(7));
        rowSigFill3.defaultColor = defaultInfo.params.get(7).lineColor;

        ChartSettingListView fillSettingView =
                new ChartSettingListView(getContext());
        fillSettingView.addView(rowSigFill1);
        fillSettingView.addView(rowSigFill2);
        fillSettingView.addView(rowSigFill3);

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_setting_extra);
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Both lists share this one LayoutParams object, so each gets a 10 dp left margin and a 10
        // dp bottom margin.
        listParams.setMargins((int) (10 * density), 0, 0, (int) (10 * density));

        // The Sig list is added before the fill list, so it appears first.
        layout.addView(settingView, listParams);
        layout.addView(fillSettingView, listParams);
    }
}
