/*
 * Builds the customize panel for the GMMA indicator as one row view per stored parameter, and
 * copies each row's state back into the stored settings. setupViewForCustomize creates the rows
 * and records them in rowViewList in parameter order. loadDefaultSetting and applySetting then
 * address rows by that same index, so both rely on setupViewForCustomize having run first.
 */
package jp.ralvovik.v2.ui.newchart.setting_content;

import android.annotation.SuppressLint;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingListView;
import jp.ralvovik.v2.ui.newchart.setting.ChartSettingRowView;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;

@SuppressLint("ViewConstructor")
public class ChartGmmaSetting extends BaseChartSetting {

   public ChartGmmaSetting(MainActivity mainActivity) {
      super(mainActivity);
      setTitle(R.string.CHART_SETTING_GMMA);
   }

   /**
    * Row i edits parameter i of the GMMA TechnicalInfo; this index pairing is the only link
    * between a row and its parameter.
    */
   private List<ChartSettingRowView> rowViewList = new ArrayList<>();

   @Override
   public void setupViewForCustomize() {
      // Display density converts dp to pixels below; at density 2.0 a 10 dp margin becomes 20 px.
      float scale = getContext().getResources().getDisplayMetrics().density;

      TechnicalInfo settingInfo = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.GMMA);
      // A fresh default info supplies each row's reset color, taken at the same index as the
      // stored parameter.
      TechnicalInfo defaultInfo = TechnicalKind.GMMA.createInfo();

      ChartSettingListView settingListView = new ChartSettingListView(getContext());
      for (int i = 0; i < settingInfo.params.size(); i++) {
         ChartSettingRowView rowView = new ChartSettingRowView(mMainActivity);
         TechParam param = settingInfo.params.get(i);
         rowView.build(param);
         rowView.defaultColor = defaultInfo.params.get(i).lineColor;
         settingListView.addView(rowView);
         rowViewList.add(rowView);
      }
      LinearLayout layout = (LinearLayout) findViewById(R.id.layout_setting_extra);
      LinearLayout.LayoutParams rowViewParams = new LinearLayout.LayoutParams(
         ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Only the left and bottom margins are set, each 10 dp scaled to pixels.
      rowViewParams.setMargins((int) (10 * scale), 0, 0, (int) (10 * scale));
      layout.addView(settingListView, rowViewParams);
   }

   @Override
   protected void loadDefaultSetting() {
      // The loop bound comes from the default info, so the defaults must have no more parameters
      // than rows were built, or rowViewList.get throws.
      TechnicalInfo defaultInfo = TechnicalKind.GMMA.createInfo();
      for (int i = 0; i < defaultInfo.params.size(); i++) {
         ChartSettingRowView rowView = rowViewList.get(i);
         rowView.setParam(defaultInfo.params.get(i));
      }
   }

   @Override
   protected void applySetting() {
      // Writes into the TechnicalInfo held by the app settings in place; no new info object is
      // created.
      TechnicalInfo settingInfo = getFXManager().getAppSettings().getTechnicalSettings().getInfo(TechnicalKind.GMMA);

      for (int i = 0; i < settingInfo.params.size(); i++) {
         TechParam param = settingInfo.params.get(i);
         ChartSettingRowView rowView = rowViewList.get(i);

         param.enabled = rowView.getParamEnabled();
         param.param = rowView.getParamValue();
         param.lineColor = rowView.getParamColor();
         param.lineType = rowView.getParamLineType();
      }
   }
}
