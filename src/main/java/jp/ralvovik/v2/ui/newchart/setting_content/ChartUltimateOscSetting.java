/*
 * Edits the ULTIMATEOSC technical settings. Three integer periods are shown as picker columns and
 * held in the inherited mSettingValues, and the line style of the fourth param is edited through a
 * separate row view. loadSetting and loadDefaultSetting fill the picker values from the stored or
 * a freshly created TechnicalInfo. applySetting writes them back into the stored info, together
 * with the row view's enabled flag, color and line type. setupViewForCustomize creates that row
 * view, so it has to run before applySetting or loadDefaultSetting, which both dereference it.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingListView;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingRowView;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

@SuppressLint("ViewConstructor")
public class ChartUltimateOscSetting extends BaseChartSetting {

    /**
     * Row view for the fourth param; it stays null until setupViewForCustomize builds it.
     */
    private ChartSettingRowView rowViewUOsi;

    public ChartUltimateOscSetting(MainActivity context) {
        super(context);
        setTitle(R.string.CHART_SETTING_ULTIMATEOSC);
    }

    /**
     * Rebuilds mSettingValues from the first three params. It clears the list first, so repeated
     * loads never leave more than three entries, and each DecimalField is read with
     * toUnscaledAtScale and cast to int.
     */
    private void setSetting(TechnicalInfo technicalInfo) {
        mSettingValues.clear();
        for(int i = 0; i < 3; ++i) {
            TechParam param = technicalInfo.params.get(i);
            mSettingValues.add((int) param.param.toUnscaledAtScale());
        }
    }

    @Override
    protected void applySetting() {

        TechnicalInfo technicalInfo = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.ULTIMATEOSC);
        for (int i = 0; i < 3; ++i) {
            int value = mSettingValues.get(i);
            TechParam param = technicalInfo.params.get(i);
            // Periods are stored back with scale 0, matching the integer read in setSetting.
            param.param = new Dates.DecimalField(value,0);
        }

        // The fourth param takes no period; only its display fields come from the row view.
        TechParam paramUosi = technicalInfo.params.get(3);
        paramUosi.enabled = rowViewUOsi.getParamEnabled();
        paramUosi.lineColor = rowViewUOsi.getParamColor();
        paramUosi.lineType = rowViewUOsi.getParamLineType();
    }

    @Override
    protected void initView() {
        ArrayList<String> titlePS = new ArrayList<>();
        // The choices run from "2" to "999", 998 entries, and all three columns share them.
        for (int i = 2; i <= 999; i++) titlePS.add(String.valueOf(i));

        Resources res = getResources();
        addSettingColumn(res.getString(R.string.CHART_SETTING_ULTIMATEOSC_1), titlePS.toArray(new String[1]), false);
        addSettingColumn(res.getString(R.string.CHART_SETTING_ULTIMATEOSC_2), titlePS.toArray(new String[1]), false);
        addSettingColumn(res.getString(R.string.CHART_SETTING_ULTIMATEOSC_3), titlePS.toArray(new String[1]), false);

        // This is a reference assignment, so the color-picker titles and the column titles are the
        // same object.
        mTitlesColorPicker = mTitles;

    }

    @Override
    protected void loadDefaultSetting() {
        TechnicalInfo technicalInfo = TechnicalKind.ULTIMATEOSC.createInfo();
        setSetting(technicalInfo);

        // Resets the row view to the default fourth param; loadSetting leaves the row as
        // setupViewForCustomize built it from the stored settings.
        TechParam param = technicalInfo.params.get(3);
        rowViewUOsi.setParam(param);

    }

    @Override
    protected void loadSetting() {
        TechnicalInfo technicalInfo = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.ULTIMATEOSC);
        setSetting(technicalInfo);
    }

    @Override
    public void setupViewForCustomize() {

        Context context = this.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        TechnicalInfo technicalInfo = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.ULTIMATEOSC);
        TechnicalInfo technicalInfoDef = TechnicalKind.ULTIMATEOSC.createInfo();

        // The row is built from the stored fourth param, while defaultColor is taken from a fresh
        // default info so the row has the default color available.
        rowViewUOsi = new ChartSettingRowView(mMainActivity);
        rowViewUOsi.build(technicalInfo.params.get(3));
        rowViewUOsi.defaultColor = technicalInfoDef.params.get(3).lineColor;

        ChartSettingListView listView = new ChartSettingListView(getContext());
        listView.addView(rowViewUOsi);

        LinearLayout layoutExtra = findViewById(R.id.layout_setting_extra);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A left margin of 10 dp converted to pixels; with density 2.0 it is 20 px.
        layoutParams.setMargins((int)(10*density), 0, 0, 0);
        layoutExtra.addView(listView, layoutParams);

    }
}
