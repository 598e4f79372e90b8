/*
 * Builds a landscape screen that pairs a single chart with a quick-order panel and a settings
 * panel that sits along the bottom edge. onCreateContentLayout wires the parts together: an
 * anonymous ChartToolkit routes chart requests back to this layout, QuickOrderToolKit reports
 * order results, QuickOrderToolBarHelper reacts to toolbar actions, and an anonymous ChartRootView
 * holds and positions the chart, the quick-order view and the settings view. The quick-order
 * parameters are saved before each of the three settings screens opens and after back navigation.
 * The screen is fixed to landscape and scales in and out from its top-left corner.
 */
package jp.ralvovik.v2.ui.newchart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.NoSuchElementException;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.util.BitmapCache;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.TopBarLayout;
import jp.ralvovik.v2.menu.ShortcutPaneLayout;
import jp.ralvovik.v2.ui.common.CustomToast;
import jp.ralvovik.v2.ui.design_setting.DesignOrderSettingContentLayout;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;
import jp.ralvovik.v2.ui.newchart.chartViews.ChartRootView;
import jp.ralvovik.v2.ui.newchart.chartViews.ChartView;
import jp.ralvovik.v2.ui.newchart.quickOrder.QuickOrderForChart;
import jp.ralvovik.v2.ui.newchart.quickOrder.QuickOrderSetting;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.ui.newchart.setting.ChartScreenSetting;
import jp.ralvovik.v2.ui.newchart.setting_content.ChartCommonSettingContentLayout;
import jp.ralvovik.v2.ui.newchart.setting_content.ChartSettingContentLayout;
import jp.ralvovik.v2.util.Tuple2;

public final class ChartLandscapeQuickOrderContentLayout extends ChartContentLayout {

   /**
    * Handles order feedback: showMessage opens a confirm dialog whose confirm button switches to
    * screen id 7 with an empty Bundle, while its cancel button does nothing.
    */
   private final class QuickOrderToolKit extends ChartOrderToolKit {
      QuickOrderToolKit() {
      }

      @Override
      public final void showMessage(String str) {
         MainActivity mainActivity = ChartLandscapeQuickOrderContentLayout.this.getMainActivity();
         mainActivity.getHelper().showConfirmDialog(null, str, ChartLandscapeQuickOrderContentLayout.this.getString(R.string.ALERTVIEW_BUTTON_GO_ORDER_HISTORY), ChartLandscapeQuickOrderContentLayout.this.getString(R.string.ALERTVIEW_BUTTON_CLOSE), new  ConfirmDialogListener() {
            @Override
            public final void onCancelAction() {

            }
            @Override
            public final void onConfirmAction() {
               ChartLandscapeQuickOrderContentLayout.this.changeScreen(7, new Bundle());
            }
         });
      }

      @Override
      public final void showToast(String str, int i) {
         ChartToolkit chartToolkit = ChartLandscapeQuickOrderContentLayout.this.chartToolkit;
         MainActivity mainActivity = chartToolkit.getMainActivity();
         // The density converts 85dp into pixels before it is subtracted from the caller's offset;
         // at density 3.0 that is 255 px, so an offset of 1000 becomes 745.
         Resources resources = mainActivity.getResources();
         // shift the toast position up by 85dp
         i -= (int) (resources.getDisplayMetrics().density * 85.0f);
         CustomToast.Companion companion = CustomToast.Companion;
         Context context = ChartLandscapeQuickOrderContentLayout.this.getContext();
         companion.showToastOrderResult(context, str, i);
      }
   }

   /**
    * Keeps a typed reference to the landscape toolbar so each change handler can redraw its header
    * after restarting the chart.
    */
   private final class QuickOrderToolBarHelper extends ChartToolBarHelper {
      private final ChartLandscapeQuickOrderToolBar topBarLayout;

      QuickOrderToolBarHelper(ChartLandscapeQuickOrderToolBar topBarLayout, ChartToolkit chartToolkit, View toolbar) {
         super(chartToolkit, toolbar);
         this.topBarLayout = topBarLayout;
      }

      @Override
      protected final void onAshiBidAskChanged(ChartStreamManager.ChartType ashiType, ChartEnums.RMakingType mtypeItem) {
         ChartLandscapeQuickOrderContentLayout.this.mainView.startChartForUI(0);
         // Passes null rather than price bars, so the header is redrawn without bar data right
         // after the restart.
         topBarLayout.drawHeaderText(null);
      }

      @Override
      protected final void onCPChanged(CurrencyPair cp) {
         ChartLandscapeQuickOrderContentLayout.this.mainView.startChartForUI(0);
         // The chart restarts first, then the quick-order panel is switched to the new pair, and
         // only then is the header redrawn.
         ChartLandscapeQuickOrderContentLayout.this.mainView.setQuickOrderCP(cp);
         topBarLayout.drawHeaderText(null);
      }

      @Override
      protected final void onClose() {
         // Closing pops back through the activity's content group instead of opening another
         // screen.
         mMainActivity.mContentGroupLayout.backToPreviousScreenByLastChild(null);
      }

      @Override
      protected final void onCommonSetting() {
         // Stores the current quick-order parameters before the settings screen takes over; the
         // design and technical handlers take the same step first.
         ChartLandscapeQuickOrderContentLayout.this.mainView.saveQuickOrderSettingParams();
         ChartCommonSettingContentLayout setting = new ChartCommonSettingContentLayout(mMainActivity, null);
         ShortcutPaneLayout shortcutPaneLayout = setting.mShortcutPanel;
         // Hides the child screen's shortcut pane (GONE), matching the hidden pane that the
         // constructor sets on this screen.
         shortcutPaneLayout.setVisibility(8);
         ChartLandscapeQuickOrderContentLayout.this.openNextScreen(setting, null);
      }

      @Override
      protected final void onDesignOrderSetting() {
         ChartLandscapeQuickOrderContentLayout.this.mainView.saveQuickOrderSettingParams();
         DesignOrderSettingContentLayout setting = new DesignOrderSettingContentLayout(mMainActivity,
               ChartLandscapeQuickOrderContentLayout.this.getScreenId(), false);
         ShortcutPaneLayout shortcutPaneLayout = setting.mShortcutPanel;
         shortcutPaneLayout.setVisibility(8);
         ChartLandscapeQuickOrderContentLayout.this.openNextScreen(setting, null);
      }

      @Override
      protected final void onTechnicalSetting() {
         ChartLandscapeQuickOrderContentLayout.this.mainView.saveQuickOrderSettingParams();
         ChartSettingContentLayout setting = new ChartSettingContentLayout(mMainActivity, null);
         ShortcutPaneLayout shortcutPaneLayout = setting.mShortcutPanel;
         shortcutPaneLayout.setVisibility(8);
         // Only the technical settings screen needs setChartSettings called on it before it is
         // opened.
         setting.setChartSettings();
         ChartLandscapeQuickOrderContentLayout.this.openNextScreen(setting, null);
      }
   }

   /**
    * Registers root screen id 14, requires login, paints the top bar with the background colour
    * and hides the shortcut pane.
    */
   public ChartLandscapeQuickOrderContentLayout(MainActivity mainActivity, Bundle bundle) {
      super(mainActivity, bundle);
      setRootScreenId(14);
      setRequireLogin(true);
      TopBarLayout topBarLayout = this.mTopBar;
      topBarLayout.setBackground(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.background)));
      ShortcutPaneLayout shortcutPaneLayout = this.mShortcutPanel;
      shortcutPaneLayout.setVisibility(8);
   }

   @Override
   public final boolean wasLogoutToRootScreen() {
      // Returns true unconditionally.
      return true;
   }

   public final void drawHeaderText(Tuple2<ChartStreamManager.PriceBar, ChartStreamManager.PriceBar> tuple2) {
      View view = toolBarHelper.toolbar;
      // Forwards only when the helper's toolbar is the landscape quick-order toolbar; for any
      // other view the call does nothing.
      if (view instanceof ChartLandscapeQuickOrderToolBar) {
          ((ChartLandscapeQuickOrderToolBar) view).drawHeaderText(tuple2);
      }
   }

   @Override
   public final void onBackToPreviousScreen() {
      super.onBackToPreviousScreen();
      ChartToolkit chartToolkit = this.chartToolkit;
      // The toolkit's content layout is this layout, so this saves this screen's own quick-order
      // parameters once the base back handling has run.
      chartToolkit.getContentLayout().mainView.saveQuickOrderSettingParams();
   }

   @Override
   public final View onCreateContentLayout(Bundle bundle) {
      // The cache must be filled before the toolkit below is created, because its getImageMap
      // returns this field.
      imageMap = new BitmapCache();
      imageMap.loadIcons(getResources());
      this.chartToolkit = new ChartToolkit() {
         @Override
         public final void changeChartScreen(int screenId) {
            ChartLandscapeQuickOrderContentLayout.this.mainView.changeChartScreen(screenId);
         }

         @Override
         public final ChartContentLayout getContentLayout() {
            return ChartLandscapeQuickOrderContentLayout.this;
         }

         @Override
         public final BitmapCache getImageMap() {
            return ChartLandscapeQuickOrderContentLayout.this.imageMap;
         }

         @Override
         public final MainActivity getMainActivity() {
            MainActivity mainActivity = ChartLandscapeQuickOrderContentLayout.this.getMainActivity();
            return mainActivity;
         }

         @Override
         public final void kickTechnicalCalculation() {
            ChartLandscapeQuickOrderContentLayout.this.technicalCalcLauncher.kickNow();
         }

         @Override
         public final void showErrorMessage(String str) {
            this.getMainActivity().getHelper().showErrorDialog(ChartLandscapeQuickOrderContentLayout.this.getString(R.string.dialog_title_network_connection_error),
                  str,
                  ChartLandscapeQuickOrderContentLayout.this.getString(R.string.label_close),
                  null);
         }
      };
      this.chartOrderToolKit = new QuickOrderToolKit();
      ChartLandscapeQuickOrderToolBar toolBar = new ChartLandscapeQuickOrderToolBar(getContext());
      addLayoutToRightTopBar(toolBar);
      setShowTopLeftBtn(false);
      // The same toolbar object is passed as both the typed header target and the generic toolbar
      // view, which is what lets drawHeaderText's instanceof check succeed.
      this.toolBarHelper = new QuickOrderToolBarHelper(toolBar, this.chartToolkit, toolBar);
      this.mainView = new ChartRootView(this.chartToolkit, this.chartOrderToolKit, bundle, 1) {

         final class SettingButtonListener implements QuickOrderForChart.QuickOrderForChartListener {
            SettingButtonListener() {
            }

            @Override
            public final void onSettingBtnClick() {
               // Runs only while the settings panel is hidden: it copies the quick-order view's
               // current setting into the panel, shows it and requests a layout pass so onLayout
               // places it.
               QuickOrderSetting quickOrderSetting = quickOrderSettingView;
               if (quickOrderSetting.getVisibility() != 0) {
                  quickOrderSetting = quickOrderSettingView;
                  QuickOrderForChart quickOrderForChart = quickOrderView;
                  quickOrderSetting.applySetting(quickOrderForChart.getSetting());
                  quickOrderSetting = quickOrderSettingView;
                  quickOrderSetting.setVisibility(0);
                  requestLayout();
                  invalidate();
               }
            }
         }

         final class SettingCloseListener implements QuickOrderSetting.QuickOrderSettingListener {
            SettingCloseListener() {
            }

            @Override
            public final void onCloseBtnClick() {
               // Copies the edited setting back into the quick-order view, refreshes the position
               // summary, then hides the panel (GONE) and lays out again.
               QuickOrderForChart quickOrderForChart = quickOrderView;
               QuickOrderSetting quickOrderSetting = quickOrderSettingView;
               quickOrderForChart.applySetting(quickOrderSetting.getSetting());
               displayPositionSummary();
               quickOrderSetting = quickOrderSettingView;
               quickOrderSetting.setVisibility(8);
               requestLayout();
               invalidate();
            }
         }

         @Override
         public final void buildQuickOrderView() {
            quickOrderView = new QuickOrderForChart(ChartLandscapeQuickOrderContentLayout.this.chartToolkit, ChartLandscapeQuickOrderContentLayout.this.chartOrderToolKit);
            quickOrderView.setQuickOrderForChartListener(new SettingButtonListener());
            addView((View) quickOrderView);
            quickOrderSettingView = new QuickOrderSetting(ChartLandscapeQuickOrderContentLayout.this.chartToolkit);
            quickOrderSettingView.setQuickOrderSettingListener(new SettingCloseListener());
            addView((View) quickOrderSettingView);
            // Starts hidden, so onLayout skips the panel until the settings button is pressed.
            quickOrderSettingView.setVisibility(8);
         }

         @Override
         public final boolean isShowQuickOrder() {
            return true;
         }

         @Override
         public final void onChartScreenChanged(int i, List<ChartView> list, ChartScreenSetting chartScreenSetting) {
            // Every screen change forces single-chart mode, whatever screen id or chart list is
            // passed in.
            ChartLandscapeQuickOrderContentLayout.this.toolBarHelper.setMode(ChartToolBarHelper.MODE.SINGLE_CHART);
         }

         @Override
         public final void onLayout(boolean z, int i, int i2, int i3, int i4) {
            // Turns the bounds into a size, reusing i3 as the height; bounds (0, 0, 1200, 600)
            // give a width of 1200 and a height of 600.
            int i5 = i3 - i;
            i3 = i4 - i2;
            // The placeholder inside the quick-order layout sets the size of the first chart; an
            // empty chart list raises NoSuchElementException before any layout happens.
            View findViewById = quickOrderView.findViewById(R.id.dummy_chart_view);
            if (this.views.isEmpty()) {
               throw new NoSuchElementException("List is empty.");
            }
            // the first chart takes the size of the placeholder view in the quick order layout
            this.views.get(0).layout(0, 0, findViewById.getMeasuredWidth(), findViewById.getMeasuredHeight());
            quickOrderView.layout(0, 0, i5, i3);
            QuickOrderSetting quickOrderSetting = quickOrderSettingView;
            if (quickOrderSetting.getVisibility() == 0) {
               quickOrderSetting = quickOrderSettingView;
               i = quickOrderSetting.getMeasuredHeight();
               // Pins the panel to the bottom edge: with a height of 600 and a measured panel
               // height of 500, it spans y 100 to 600 across the full width.
               quickOrderSettingView.layout(0, (int) (((double) i3) - i), i5, i3);
            }
         }

         @Override
         public final void onMeasure(int i, int i2) {
            Resources resources = getResources();
            float f = resources.getDisplayMetrics().density;
            // Takes the height into size and reuses i2 as the width.
            int size = MeasureSpec.getSize(i2);
            i2 = MeasureSpec.getSize(i);
            for (ChartView chartView : this.views) {
               // Chart views are measured UNSPECIFIED because their real size comes from the
               // placeholder view in onLayout.
               measureChild((View) chartView, MeasureSpec.makeMeasureSpec(0, 0), MeasureSpec.makeMeasureSpec(0, 0));
            }
            if (quickOrderView != null) {
               // The quick-order view is measured EXACTLY to fill the whole area.
               measureChild((View) quickOrderView, MeasureSpec.makeMeasureSpec(i2, 1073741824), MeasureSpec.makeMeasureSpec(size, 1073741824));
            }
            if (quickOrderSettingView != null) {
               // The settings panel is 50dp shorter than the area; at density 2.0 and a height of
               // 600 it measures 500 px, leaving a 100 px strip at the top.
               measureChild((View) quickOrderSettingView, MeasureSpec.makeMeasureSpec(i2, 1073741824), MeasureSpec.makeMeasureSpec(size - ((int) (50.0d * f)), 1073741824));
            }
            setMeasuredDimension(i2, size);
         }
      };
      // The launcher is created last, so kickTechnicalCalculation can only reach it after this
      // method has finished.
      this.technicalCalcLauncher = new TechnicalCalcLauncher();
      return (View) this.mainView;
   }

   @Override
   public final Animation getOpeningAnimation(float f, float f2) {
      // Grows from zero to full size over 300 ms, pivoting on the view's own top-left corner
      // (RELATIVE_TO_SELF, 0, 0).
      Animation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 1, 0.0f, 1, 0.0f);
      scaleAnimation.setDuration(300);
      return scaleAnimation;
   }

   @Override
   public final Animation getClosingAnimation(float f, float f2) {
      // Mirrors the opening animation, shrinking to zero size about the same top-left pivot over
      // 300 ms.
      Animation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 1, 0.0f, 1, 0.0f);
      scaleAnimation.setDuration(300);
      return scaleAnimation;
   }

   @Override
   public final Dates.ScreenOrientation getRotationOption() {
      return Dates.ScreenOrientation.LANDSCAPE;
   }
}
