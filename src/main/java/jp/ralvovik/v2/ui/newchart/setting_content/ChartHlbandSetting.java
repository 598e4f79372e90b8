/*
 * Edits the HL band indicator settings in two ways. The parameters at indices 0 and 1 go through
 * the base class's parallel value lists, while the parameter at index 2 uses a separate
 * ChartSettingRowView. setSetting fills the lists from a TechnicalInfo: loadSetting passes the
 * stored info and loadDefaultSetting a fresh default one. applySetting copies both the lists and
 * the row back into the stored info. loadDefaultSetting and applySetting dereference rowViewBandM,
 * which exists only after setupViewForCustomize has run.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.Dates;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingListView;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingRowView;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

@SuppressLint("ViewConstructor")
public class ChartHlbandSetting extends BaseChartSetting {

   public ChartHlbandSetting(MainActivity mainActivity) {
      super(mainActivity);
      setTitle(R.string.CHART_SETTING_HLBAND);
   }

   /**
    * Row for parameter 2; it stays null until setupViewForCustomize builds it.
    */
   private ChartSettingRowView rowViewBandM;

   /**
    * Clears first so that each list ends with exactly two entries: index 0 for parameter 0 and
    * index 1 for parameter 1, the indices applySetting reads back.
    */
   private void setSetting(TechnicalInfo settingInfo) {
      mSettingValues.clear();
      mSwitchStateValues.clear();
      mSettingColorValues.clear();
      mSettingLineTypeValues.clear();

      TechParam techParam = settingInfo.params.get(0);
      // The stored value is converted to an int for the period column.
      mSettingValues.add((int) techParam.param.toUnscaledAtScale());
      mSwitchStateValues.add(techParam.enabled);
      mSettingColorValues.add(techParam.lineColor);
      mSettingLineTypeValues.add(techParam.lineType);

      techParam = settingInfo.params.get(1);
      mSettingValues.add((int) techParam.param.toUnscaledAtScale());
      mSwitchStateValues.add(techParam.enabled);
      mSettingColorValues.add(techParam.lineColor);
      mSettingLineTypeValues.add(techParam.lineType);
   }

   @Override
   protected void initView() {
      List<Integer> items = new ArrayList<>();
      // Choices run from 2 to 999 inclusive, 998 entries, and the resulting array is shared by
      // both period columns.
      for (int i = 2; i <= 999; i++) {
         items.add(i);
      }

      String[] itemArray = CollectionUtils.mapToStrings(items, t -> String.format("%d", t));
      // One period column, one color column and one line-type column are added for each of the two
      // list-backed parameters.
      addSettingColumn("H\u30d0\u30f3\u30c9", itemArray, true);
      addSettingColumn("L\u30d0\u30f3\u30c9", itemArray, true);
      addSettingColorColumn("", true);
      addSettingColorColumn("", true);
      addSettingLineType("", true);
      addSettingLineType("", true);

      // The color picker titles share the same title object as the setting columns.
      mTitlesColorPicker = mTitles;
   }

   @Override
   protected void loadSetting() {
      TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.HLBAND);
      setSetting(info);
      TechnicalInfo defInfo = TechnicalKind.HLBAND.createInfo();
      // Default colors come from a fresh default info, so indices 0 and 1 mirror the two list
      // entries.
      mDefaultColorValues.clear();
      TechParam techParam = defInfo.params.get(0);
      mDefaultColorValues.add(techParam.lineColor);
      techParam = defInfo.params.get(1);
      mDefaultColorValues.add(techParam.lineColor);
   }

   @Override
   protected void loadDefaultSetting() {
      TechnicalInfo info = TechnicalKind.HLBAND.createInfo();
      setSetting(info);
      // Resetting the index-2 row needs the row built by setupViewForCustomize; if this runs
      // earlier, rowViewBandM is null and the call throws.
      rowViewBandM.setParam(info.params.get(2));
   }

   @Override
   public void setupViewForCustomize() {
      float scale = getContext().getResources().getDisplayMetrics().density;

      TechnicalInfo settingInfo = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.HLBAND);
      TechnicalInfo defaultInfo = TechnicalKind.HLBAND.createInfo();

      // M
      rowViewBandM = new ChartSettingRowView(mMainActivity);
      rowViewBandM.build(settingInfo.params.get(2));
      // Only the row's reset color comes from the fresh defaults; its initial state comes from the
      // stored settings.
      rowViewBandM.defaultColor = defaultInfo.params.get(2).lineColor;

      ChartSettingListView settingListView = new ChartSettingListView(getContext());
      settingListView.addView(rowViewBandM);
      LinearLayout layout = (LinearLayout) findViewById(R.id.layout_setting_extra);
      LinearLayout.LayoutParams rowViewParams = new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Only a 10 dp left margin is set; unlike the GMMA panel, there is no bottom margin.
      rowViewParams.setMargins((int) (10 * scale), 0, 0, 0);
      layout.addView(settingListView, rowViewParams);
   }

   @Override
   protected void applySetting() {
      TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.HLBAND);
      // H、L
      TechParam techParam = info.params.get(0);
      // Rebuilds the period from the list's int value, the reverse of the int conversion in
      // setSetting.
      techParam.param = new Dates.DecimalField(mSettingValues.get(0), 0);
      techParam.enabled = mSwitchStateValues.get(0);
      techParam.lineColor = mSettingColorValues.get(0);
      techParam.lineType = mSettingLineTypeValues.get(0);
      techParam = info.params.get(1);
      techParam.param = new Dates.DecimalField(mSettingValues.get(1), 0);
      techParam.enabled = mSwitchStateValues.get(1);
      techParam.lineColor = mSettingColorValues.get(1);
      techParam.lineType = mSettingLineTypeValues.get(1);

      // M
      techParam = info.params.get(2);
      // The row writes back the enabled state, color and line type but no period value, so
      // parameter 2 keeps its stored param.
      techParam.enabled = rowViewBandM.getParamEnabled();
      techParam.lineColor = rowViewBandM.getParamColor();
      techParam.lineType = rowViewBandM.getParamLineType();
   }
}
