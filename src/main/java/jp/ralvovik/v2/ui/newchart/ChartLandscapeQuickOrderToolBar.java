/*
 * Provides a horizontal LinearLayout that inflates the landscape quick-order top bar and keeps its
 * header text view; drawHeaderText passes a pair of price bars straight to that view.
 */
package jp.ralvovik.v2.ui.newchart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.v2.util.Tuple2;

public final class ChartLandscapeQuickOrderToolBar extends LinearLayout {
   private final ChartHeaderTextView chartHeaderTextView;

   public ChartLandscapeQuickOrderToolBar(Context context) {
      super(context);
      // The inflated children are attached to this layout, so findViewById can locate the header
      // view, which the layout must define with that id.
      LayoutInflater.from(context).inflate(R.layout.chart_top_bar_layout_for_landscape_quick_order, (ViewGroup) this);
      View findViewById = findViewById(R.id.chart_header_text_view);
      this.chartHeaderTextView = (ChartHeaderTextView) findViewById;
   }

   public final void drawHeaderText(Tuple2<ChartStreamManager.PriceBar, ChartStreamManager.PriceBar> tuple2) {
      this.chartHeaderTextView.setAshiInfo(tuple2);
   }
}
