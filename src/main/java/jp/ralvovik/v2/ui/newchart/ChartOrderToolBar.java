/*
 * Top-bar strip for the chart order screen: the constructor inflates the order layout into this
 * LinearLayout and keeps its header text view, and drawHeaderText hands the pair of price bars to
 * it.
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

public final class ChartOrderToolBar extends LinearLayout {
   private final ChartHeaderTextView chartHeaderTextView;

   public final void drawHeaderText(Tuple2<ChartStreamManager.PriceBar, ChartStreamManager.PriceBar> ashiInfo) {
      this.chartHeaderTextView.setAshiInfo(ashiInfo);
   }

   public ChartOrderToolBar(Context context) {
      super(context);
      // Passing this as root attaches the inflated views as children, so the findViewById below
      // can locate the header view.
      LayoutInflater.from(context).inflate(R.layout.chart_top_bar_layout_for_order, (ViewGroup)this);
      View headerView = this.findViewById(R.id.chart_header_text_view);
      this.chartHeaderTextView = (ChartHeaderTextView)headerView;
   }
}
