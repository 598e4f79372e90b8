/*
 * Builds the chart-order screen. onCreateContentLayout loads an icon cache and creates a
 * ChartToolkit that routes chart requests back to this layout, plus a ChartOrderToolKit for order
 * messages and toasts. It also wires a tool bar helper to a ChartOrderToolBar and returns a
 * ChartRootView as the content. The constructor registers the screen as root id 14 that needs
 * login, colours the top bar and hides the shortcut pane. Afterwards, setOrderParams,
 * setCrossLinePriceForChartOrderPanel and drawHeaderText push order side, type, price and header
 * bars into the views built here.
 */
package jp.ralvovik.v2.ui.newchart;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.content.Context;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.DoubleCompanionObject;

import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.BitmapCache;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.TopBarLayout;
import jp.ralvovik.v2.menu.ShortcutPaneLayout;
import jp.ralvovik.v2.ui.common.CustomToast;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;
import jp.ralvovik.v2.ui.newchart.chartViews.ChartRootView;
import jp.ralvovik.v2.ui.newchart.chartViews.ChartView;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.ui.newchart.setting.ChartScreenSetting;
import jp.ralvovik.v2.util.Tuple2;

public final class ChartOrderContentLayout extends ChartContentLayout {

   @Override
   public final View onCreateContentLayout(Bundle bundle) {
      // Icons are loaded from resources once here and handed out through the toolkit's
      // getImageMap.
      imageMap = new BitmapCache();
      imageMap.loadIcons(this.getResources());
      // The toolkit reads mainView and technicalCalcLauncher only when its methods are called, and
      // both fields are assigned further down this method.
      this.chartToolkit = new ChartToolkit() {
         @Override
         public final MainActivity getMainActivity() {
            MainActivity activity = ChartOrderContentLayout.this.getMainActivity();
            return activity;
         }

         @Override
         public final BitmapCache getImageMap() {
            return imageMap;
         }

         @Override
         public final void changeChartScreen(int screen) {
            mainView.changeChartScreen(screen);
         }

         @Override
         public final ChartContentLayout getContentLayout() {
            return ChartOrderContentLayout.this;
         }

         @Override
         public final void kickTechnicalCalculation() {
            technicalCalcLauncher.kickNow();
         }

         @Override
         public final void showErrorMessage(String message) {
            // Every error is shown under the network-connection-error title with a single close
            // button and no listener.
            getMainActivity().getHelper().showErrorDialog(ChartOrderContentLayout.this.getString(R.string.dialog_title_network_connection_error), message, ChartOrderContentLayout.this.getString(R.string.label_close), null);
         }
      };
      this.chartOrderToolKit = new ChartOrderToolKit() {
         @Override
         public final void showMessage(String msg) {
            MainActivity activity = getMainActivity();
            // Confirming switches to screen 7 with an empty Bundle; the cancel callback runs no
            // code.
            activity.getHelper().showConfirmDialog(null, msg, ChartOrderContentLayout.this.getString(R.string.ALERTVIEW_BUTTON_GO_ORDER_HISTORY), ChartOrderContentLayout.this.getString(R.string.ALERTVIEW_BUTTON_CLOSE), (ConfirmDialogListener)(new ConfirmDialogListener() {
               @Override
               public final void onConfirmAction() {
                  ChartOrderContentLayout.this.changeScreen(7, new Bundle());
               }

               @Override
               public final void onCancelAction() {
               }
            }));
         }

         @Override
         public final void showToast(String msg, int yOffset) {
            ChartToolkit toolkit = chartToolkit;
            MainActivity toolkitActivity = toolkit.getMainActivity();
            Resources resources = toolkitActivity.getResources();
            // For example, with density 2.0 and yOffset 300 the toast is placed at 300 - (int)(2.0
            // * 85) = 130.
            DisplayMetrics metrics = resources.getDisplayMetrics();
            CustomToast.Companion toastCompanion = CustomToast.Companion;
            Context context = ChartOrderContentLayout.this.getContext();
            // The toast position is shifted by 85dp from the given offset.
            toastCompanion.showToastOrderResult(context, msg, yOffset - (int)(metrics.density * (float)85));
         }
      };
      // The order tool bar sits at the right of the top bar, and the top-left button is hidden.
      ChartOrderToolBar topBarLayout = new ChartOrderToolBar(this.getContext());
      this.addLayoutToRightTopBar((View)topBarLayout);
      this.setShowTopLeftBtn(false);
      // Only onClose acts; currency pair, setting and bid/ask callbacks are ignored on this
      // screen.
      this.toolBarHelper = new ChartToolBarHelper(this.chartToolkit, (View)topBarLayout) {
         @Override
         protected final void onCPChanged(CurrencyPair cp) {
         }

         @Override
         protected final void onClose() {
            // Going back hands over the first chart view's cross line price, which setOrderParams
            // keeps in step with the order price.
            this.mMainActivity.mContentGroupLayout.backToPreviousScreenByLastChild(mainView.views.get(0).crossLinePrice);
         }

         @Override
         protected final void onCommonSetting() {
         }

         @Override
         protected final void onTechnicalSetting() {
         }

         @Override
         protected final void onAshiBidAskChanged(ChartStreamManager.ChartType ashiType, ChartEnums.RMakingType mtypeItem) {
         }

         @Override
         protected final void onDesignOrderSetting() {
         }
      };
      // Quick order is switched off here, and every chart screen change puts the tool bar back in
      // single-chart mode.
      this.mainView = new ChartRootView(this.chartToolkit, this.chartOrderToolKit, bundle, 1) {
         @Override
         public final boolean isShowQuickOrder() {
            return false;
         }

         @Override
         public final void onChartScreenChanged(int screenIndex, List<ChartView> views, ChartScreenSetting setting) {
            toolBarHelper.setMode(ChartToolBarHelper.MODE.SINGLE_CHART);
         }
      };
      // The launcher that kickTechnicalCalculation triggers exists only from here on.
      this.technicalCalcLauncher = new TechnicalCalcLauncher();
      return (View)this.mainView;
   }

   @Override
   public final Animation getOpeningAnimation(float fromX, float fromY) {
      // Pivot type 1 is Animation.RELATIVE_TO_SELF with pivot 0,0, so the content grows from its
      // top-left corner to full size over 300 ms; fromX and fromY are not used.
      ScaleAnimation animation = new ScaleAnimation(0.0F, 1.0F, 0.0F, 1.0F, 1, 0.0F, 1, 0.0F);
      animation.setDuration(300L);
      return animation;
   }

   @Override
   public final Animation getClosingAnimation(float toX, float toY) {
      // Mirror of the opening animation: shrinks toward the top-left corner over 300 ms, ignoring
      // toX and toY.
      ScaleAnimation animation = new ScaleAnimation(1.0F, 0.0F, 1.0F, 0.0F, 1, 0.0F, 1, 0.0F);
      animation.setDuration(300L);
      return animation;
   }

   @Override
   public final Dates.ScreenOrientation getRotationOption() {
      return Dates.ScreenOrientation.ROTATABLE;
   }

   @Override
   public final boolean wasLogoutToRootScreen() {
      return true;
   }

   /**
    * Header updates are dropped unless the helper's tool bar is a ChartOrderToolBar.
    */
   public final void drawHeaderText(Tuple2<ChartStreamManager.PriceBar, ChartStreamManager.PriceBar> ashiInfo) {
      View toolbar = this.toolBarHelper.toolbar;
      if(toolbar instanceof ChartOrderToolBar) {
         ((ChartOrderToolBar)toolbar).drawHeaderText(ashiInfo);
      }

   }

   public ChartOrderContentLayout(MainActivity mainActivity, Bundle bundle) {
      super(mainActivity, bundle);
      // The base class gets screen id 14 and the login requirement; the shortcut pane is then
      // hidden (8 is View.GONE).
      super.setRootScreenId(14);
      super.setRequireLogin(true);
      TopBarLayout topBar = super.mTopBar;
      topBar.setBackground((Drawable)(new ColorDrawable(ContextCompat.getColor(this.getContext(), R.color.background))));
      ShortcutPaneLayout shortcutPanel = super.mShortcutPanel;
      shortcutPanel.setVisibility(8);
   }

   /**
    * There is no null check here, so call this only after onCreateContentLayout has built
    * mainView.
    */
   public final void setCrossLinePriceForChartOrderPanel(Dates.DecimalField price) {
      ChartRootView rootView = this.mainView;
      rootView.getChartOrderView().setPrice(price);
   }

   /**
    * Both steps are skipped while the content has not been created yet; only the first chart
    * view's cross line is moved.
    */
   public final void setOrderParams(Dates.BuySellType side, Dates.OrderType orderType, Dates.DecimalField price) {
      if(this.mainView != null) {
         this.mainView.setChartOrderParams(side, orderType, price);
      }

      if(this.mainView != null) {
         ChartView view = this.mainView.getView(0);
         if(view != null) {
            double crossLinePrice;
            // With no price, the cross line is reset to NaN (no cross line) rather than left
            // unchanged.
            if(price != null) {
               crossLinePrice = price.toDouble();
            } else {
               DoubleCompanionObject companion = DoubleCompanionObject.INSTANCE;
               crossLinePrice = companion.getNaN();
            }

            view.crossLinePrice = crossLinePrice;
         }
      }

   }
}
