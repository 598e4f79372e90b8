/*
 * Edits the Ichimoku indicator settings. Parameters 0 to 4 each carry a period, color, line type
 * and enabled flag. These are held in the base class's parallel lists, filled by setSetting and
 * written back by applySetting at matching indices. Parameters 5 to 7 are edited through three
 * ChartSettingRowView fields created in setupViewForCustomize: parameter 5 contributes only its
 * enabled flag, and parameters 6 and 7 only their colors. loadDefaultSetting and applySetting use
 * those fields, so they need setupViewForCustomize to have run first.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.view.ViewGroup;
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
public class ChartIchimokuSetting extends BaseChartSetting {

   public ChartIchimokuSetting(MainActivity mainActivity) {
      super(mainActivity);
      setTitle(R.string.CHART_SETTING_ICHI);
   }

   /**
    * Row for parameter 5; its enabled flag is the only value applySetting reads from it.
    */
   private ChartSettingRowView rowKumo;
   /**
    * Rows for parameters 6 and 7; applySetting reads only their colors.
    */
   private ChartSettingRowView rowKumoColor1;
   private ChartSettingRowView rowKumoColor2;

   /**
    * Each list is cleared and then receives five entries in parameter order 0 to 4, so list index
    * equals parameter index when applySetting reads them back.
    */
   private void setSetting(TechnicalInfo info) {
      mSettingValues.clear();
      mSettingColorValues.clear();
      mSettingLineTypeValues.clear();
      mSwitchStateValues.clear();

      // 標準
      TechParam techParam = info.params.get(0);
      // The period is kept in the list as an int.
      mSettingValues.add((int) techParam.param.toUnscaledAtScale());
      mSettingColorValues.add(techParam.lineColor);
      mSettingLineTypeValues.add(techParam.lineType);
      mSwitchStateValues.add(techParam.enabled);
      // 転換線
      techParam = info.params.get(1);
      mSettingValues.add((int) techParam.param.toUnscaledAtScale());
      mSettingColorValues.add(techParam.lineColor);
      mSettingLineTypeValues.add(techParam.lineType);
      mSwitchStateValues.add(techParam.enabled);
      // 先行スパンA
      techParam = info.params.get(2);
      mSettingValues.add((int) techParam.param.toUnscaledAtScale());
      mSettingColorValues.add(techParam.lineColor);
      mSettingLineTypeValues.add(techParam.lineType);
      mSwitchStateValues.add(techParam.enabled);
      // 先行スパンB
      techParam = info.params.get(3);
      mSettingValues.add((int) techParam.param.toUnscaledAtScale());
      mSettingColorValues.add(techParam.lineColor);
      mSettingLineTypeValues.add(techParam.lineType);
      mSwitchStateValues.add(techParam.enabled);
      // 遅行スパン
      techParam = info.params.get(4);
      mSettingValues.add((int) techParam.param.toUnscaledAtScale());
      mSettingColorValues.add(techParam.lineColor);
      mSettingLineTypeValues.add(techParam.lineType);
      mSwitchStateValues.add(techParam.enabled);
   }

   @Override
   protected void initView() {
      List<String> items = new ArrayList<>();
      // Periods run from 2 through 999 inclusive, giving 998 strings.
      for (int i = 2; i <= 999; i++) {
         items.add(String.valueOf(i));
      }

      Resources res = getResources();
      // The one-element array passed to toArray is too small, so toArray allocates a new array of
      // the list's size, 998, and each column gets its own array of choices.
      addSettingColumn(res.getString(R.string.CHART_SETTING_ICHI_STD), items.toArray(new String[1]), true);
      addSettingColumn(res.getString(R.string.CHART_SETTING_ICHI_TURNING), items.toArray(new String[1]), true);
      // Both of these columns use the same resource prefix and differ only by the appended suffix.
      addSettingColumn(res.getString(R.string.CHART_SETTING_ICHI_PRE) + "ｽﾊﾟﾝA", items.toArray(new String[1]), true);
      addSettingColumn(res.getString(R.string.CHART_SETTING_ICHI_PRE) + "ｽﾊﾟﾝB", items.toArray(new String[1]), true);
      addSettingColumn(res.getString(R.string.CHART_SETTING_ICHI_DELAY), items.toArray(new String[1]), true);

      // Five color columns and five line-type columns follow, one of each for every list-backed
      // parameter.
      addSettingColorColumn("", true);
      addSettingColorColumn("", true);
      addSettingColorColumn("", true);
      addSettingColorColumn("", true);
      addSettingColorColumn("", true);

      addSettingLineType("", true);
      addSettingLineType("", true);
      addSettingLineType("", true);
      addSettingLineType("", true);
      addSettingLineType("", true);

      // The color picker titles share the same title object as the period columns.
      mTitlesColorPicker = mTitles;
   }

   @Override
   protected void loadSetting() {
      TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.ICHIMOKU);
      setSetting(info);
      // Default colors come from a fresh default info, one for each list-backed parameter, at the
      // same indices 0 to 4.
      TechnicalInfo defInfo = TechnicalKind.ICHIMOKU.createInfo();
      mDefaultColorValues.clear();
      TechParam techParam = defInfo.params.get(0);
      mDefaultColorValues.add(techParam.lineColor);
      techParam = defInfo.params.get(1);
      mDefaultColorValues.add(techParam.lineColor);
      techParam = defInfo.params.get(2);
      mDefaultColorValues.add(techParam.lineColor);
      techParam = defInfo.params.get(3);
      mDefaultColorValues.add(techParam.lineColor);
      techParam = defInfo.params.get(4);
      mDefaultColorValues.add(techParam.lineColor);
   }

   @Override
   protected void loadDefaultSetting() {
      TechnicalInfo info = TechnicalKind.ICHIMOKU.createInfo();
      // Resets the list values from the defaults, then the three extra rows; those rows are null
      // before setupViewForCustomize, and this would throw.
      setSetting(info);
      rowKumo.setParam(info.params.get(5));
      rowKumoColor1.setParam(info.params.get(6));
      rowKumoColor2.setParam(info.params.get(7));
   }

   @Override
   public void setupViewForCustomize() {
      float scale = getContext().getResources().getDisplayMetrics().density;

      TechnicalInfo settingInfo = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.ICHIMOKU);
      TechnicalInfo defaultInfo = TechnicalKind.ICHIMOKU.createInfo();

      // Both list views below are appended to this layout: first the row for parameter 5, then the
      // two color rows.
      LinearLayout layout = (LinearLayout) findViewById(R.id.layout_setting_extra);

      // 表示
      rowKumo = new ChartSettingRowView(mMainActivity);
      // This row gets no default color, unlike the two color rows.
      rowKumo.build(settingInfo.params.get(5));

      ChartSettingListView settingListView = new ChartSettingListView(getContext());
      settingListView.addView(rowKumo);
      LinearLayout.LayoutParams rowViewParams = new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Only a 10 dp left margin is set; at density 2.0 that is 20 px.
      rowViewParams.setMargins((int) (10 * scale), 0, 0, 0);
      layout.addView(settingListView, rowViewParams);

      // 色
      rowKumoColor1 = new ChartSettingRowView(mMainActivity);
      rowKumoColor1.build(settingInfo.params.get(6));
      // Each color row's reset color is taken from the fresh default at the same parameter index.
      rowKumoColor1.defaultColor = defaultInfo.params.get(6).lineColor;
      rowKumoColor2 = new ChartSettingRowView(mMainActivity);
      rowKumoColor2.build(settingInfo.params.get(7));
      rowKumoColor2.defaultColor = defaultInfo.params.get(7).lineColor;

      settingListView = new ChartSettingListView(getContext());
      settingListView.addView(rowKumoColor1);
      settingListView.addView(rowKumoColor2);
      rowViewParams = new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // The color rows are indented further, with 30 dp on the left and 10 dp below; at density
      // 3.0 that is 90 px left and 30 px bottom.
      rowViewParams.setMargins(((int) (30 * scale)), 0, 0, (int) (10 * scale));
      layout.addView(settingListView, rowViewParams);
   }

   @Override
   protected void applySetting() {
      TechnicalInfo info = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.ICHIMOKU);
      // 標準
      TechParam techParam = info.params.get(0);
      // Each period is rebuilt from the list's int value, the reverse of the int conversion in
      // setSetting.
      techParam.param = new Dates.DecimalField(mSettingValues.get(0), 0);
      techParam.lineColor = mSettingColorValues.get(0);
      techParam.lineType = mSettingLineTypeValues.get(0);
      techParam.enabled = mSwitchStateValues.get(0);
      // 転換線
      techParam = info.params.get(1);
      techParam.param = new Dates.DecimalField(mSettingValues.get(1), 0);
      techParam.lineColor = mSettingColorValues.get(1);
      techParam.lineType = mSettingLineTypeValues.get(1);
      techParam.enabled = mSwitchStateValues.get(1);
      // 先行スパンA
      techParam = info.params.get(2);
      techParam.param = new Dates.DecimalField(mSettingValues.get(2), 0);
      techParam.lineColor = mSettingColorValues.get(2);
      techParam.lineType = mSettingLineTypeValues.get(2);
      techParam.enabled = mSwitchStateValues.get(2);
      // 先行スパンB
      techParam = info.params.get(3);
      techParam.param = new Dates.DecimalField(mSettingValues.get(3), 0);
      techParam.lineColor = mSettingColorValues.get(3);
      techParam.lineType = mSettingLineTypeValues.get(3);
      techParam.enabled = mSwitchStateValues.get(3);
      // 遅行スパン
      techParam = info.params.get(4);
      techParam.param = new Dates.DecimalField(mSettingValues.get(4), 0);
      techParam.lineColor = mSettingColorValues.get(4);
      techParam.lineType = mSettingLineTypeValues.get(4);
      techParam.enabled = mSwitchStateValues.get(4);

      // 雲
      info.params.get(5).enabled = rowKumo.getParamEnabled();
      // Parameters 6 and 7 take only their colors from the rows; their other fields keep the
      // stored values.
      info.params.get(6).lineColor = rowKumoColor1.getParamColor();
      info.params.get(7).lineColor = rowKumoColor2.getParamColor();
   }
}
