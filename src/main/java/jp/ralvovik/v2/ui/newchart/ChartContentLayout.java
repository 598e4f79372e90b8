/*
 * Chart screen. onCreateContentLayout builds a ChartRootView, a top-bar helper and two toolkit
 * callbacks, and the screen lifecycle methods drive them. The toolkits let the chart views reach
 * the bitmap cache, dialogs, toasts, screen changes and the technical calculation timer. The
 * toolbar helper opens the matching setting screens. TechnicalCalcLauncher reruns indicator
 * calculation every five seconds while the screen is resumed: onResumeScreen starts it, and
 * onPauseScreen and onDestroy stop it. Results from setting screens return through
 * onBackFromNextScreen, which reloads the chart layout.
 */
package jp.ralvovik.v2.ui.newchart;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import java.util.Collection;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.util.BitmapCache;
import jp.ralvovik.util.TaskLooper;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.base.BaseContentGroupLayout;
import jp.ralvovik.v2.ui.common.CustomToast;
import jp.ralvovik.v2.ui.design_setting.DesignOrderSettingContentLayout;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;
import jp.ralvovik.v2.ui.newchart.chartViews.ChartRootView;
import jp.ralvovik.v2.ui.newchart.chartViews.ChartView;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.ui.newchart.setting.ChartScreenSetting;
import jp.ralvovik.v2.ui.newchart.setting_content.ChartCommonSettingContentLayout;
import jp.ralvovik.v2.ui.newchart.setting_content.ChartDualSettingContentLayout;
import jp.ralvovik.v2.ui.newchart.setting_content.ChartQuadSettingContentLayout;
import jp.ralvovik.v2.ui.newchart.setting_content.ChartSettingContentLayout;

@SuppressLint("ViewConstructor")
public class ChartContentLayout extends BaseContentGroupLayout {

	public static final String TAG = "ChartContentLayout2";

	/** テクニカル指標計算を制御 */
	class TechnicalCalcLauncher implements Runnable {
		/**
		 * Background looper used by each run. Runs are posted to this view's queue every five
		 * seconds, and each asks every chart model to calculate on this looper.
		 */
		private TaskLooper chartTechnicalLooper = new TaskLooper("technical");

		public void kickNow() {
			// Removing the pending run first means a kick replaces the scheduled run instead of
			// adding a second repeating chain.
			removeCallbacks(this);
			post(this);
		}

		@Override
		public void run() {
			for (ChartView v: mainView.views)
				v.chartModel.requestCalculation(chartTechnicalLooper);
			postDelayed(this, 5000);
		}
		public void start() {
			chartTechnicalLooper.start();
			post(this);
		}
		public void stop() {
			// Removing callbacks ends the five-second chain before the looper is disposed.
			removeCallbacks(this);
			chartTechnicalLooper.dispose();
		}
	}

	protected BitmapCache imageMap;
	protected TechnicalCalcLauncher technicalCalcLauncher;
	protected ChartToolkit chartToolkit;
	protected ChartOrderToolKit chartOrderToolKit;
	protected ChartToolBarHelper toolBarHelper;
	protected ChartRootView mainView;

	/** 一回でもresumeしたか */
	private boolean hasResumed = false;

	public ChartContentLayout(MainActivity mainActivity, Bundle params) {
		super(mainActivity, params);

		setRootScreenId(14);
		setRequireLogin(false);
		setShowSecondBar(false);
	}

	private void saveSetting() {
	}
	@Override
	public void onBackFromNextScreen(Object result) {
		super.onBackFromNextScreen(result);
		// Re-applying the current chart count reloads settings that the closed screen may have
		// changed.
		mainView.changeChartScreen(mainView.getChartCount()); // reset settings.

		if (result instanceof Double) {
			mainView.views.get(0).crossLinePrice = (double)(Double)result;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mainView.configurationChanged(newConfig);
		toolBarHelper.configurationChanged(newConfig);
	}

	@Override
	public View onCreateContentLayout(Bundle savedInstanceState) {
		// An empty bundle replaces a missing one, so ChartRootView always receives non-null state.
		if (savedInstanceState == null)
			savedInstanceState = new Bundle();

		imageMap = new BitmapCache();
		imageMap.loadIcons(getResources());

		// These anonymous toolkits read mainView and technicalCalcLauncher when called, not when
		// built. Both fields are assigned further down this method, so a callback reached before
		// then would see null.
		chartToolkit = new ChartToolkit() {

			@Override
			public BitmapCache getImageMap() {
				return imageMap;
			}
			@Override
			public void showErrorMessage(String message) {
				mMainActivity.getHelper().showErrorDialog(mMainActivity.getString(R.string.dialog_title_network_connection_error), message, mMainActivity.getString(R.string.label_close), null);
			}
			@Override
			public void kickTechnicalCalculation() {
				technicalCalcLauncher.kickNow();
			}
			@Override
			public void changeChartScreen(int screen) {
				mainView.changeChartScreen(screen);
			}
			@Override
			public ChartContentLayout getContentLayout() {
				return ChartContentLayout.this;
			}
			@Override
			public MainActivity getMainActivity() {
				return ChartContentLayout.this.getMainActivity();
			}
		};
		chartOrderToolKit = new ChartOrderToolKit() {
			@Override
			public void showToast(String message, int duration) {
				CustomToast.showToastOrderResult(getContext(), message, duration);
			}
			@Override
			public void showMessage(String message) {
				mMainActivity.getHelper().showConfirmDialog(null, message, getString(R.string.ALERTVIEW_BUTTON_GO_ORDER_HISTORY), getString(R.string.ALERTVIEW_BUTTON_CLOSE), new ConfirmDialogListener() {
					@Override
					public void onConfirmAction() {
						Bundle params = new Bundle();
						// Confirming switches to screen 7 with empty parameters; cancelling just
						// closes the dialog.
						changeScreen(7, params);
					}
					@Override
					public void onCancelAction() {
					}
				});
			}
			
		};

		View topBar = getLayoutInflater().inflate(R.layout.chart_top_bar_layout, null, false);
		addLayoutToRightTopBar(topBar);
		toolBarHelper = new ChartToolBarHelper(chartToolkit, topBar) {
			@Override
			protected void onDesignOrderSetting() {
				// Quick-order parameters are saved only in single-chart mode before leaving for a
				// setting screen.
				if (mainView.getChartCount() == 1)
					mainView.saveQuickOrderSettingParams();
				DesignOrderSettingContentLayout contentLayout = new DesignOrderSettingContentLayout(mMainActivity, getScreenId(), false);
				openNextScreen(contentLayout, null);
			}
			@Override
			protected void onCPChanged(CurrencyPair pair) {
				mainView.startChartForUI(0); // 強制スタート
				mainView.setQuickOrderCP(pair); // QuickOrder用CP更新
				mainView.views.get(0).crossLinePrice = Double.NaN; // 十字線の解除
			}
			@Override
			protected void onCommonSetting() {
				if (mainView.getChartCount() == 1)
					mainView.saveQuickOrderSettingParams();
				ChartCommonSettingContentLayout contentLayout = new ChartCommonSettingContentLayout(mMainActivity, null);
				openNextScreen(contentLayout, null);
			}
			@Override
			protected void onAshiBidAskChanged(ChartStreamManager.ChartType ctype, ChartEnums.RMakingType rType) {
				mainView.startChartForUI(0); // 強制スタート
			}
			
			@Override
			protected void onTechnicalSetting() {
				BaseContentGroupLayout contentLayout;
				// Only layouts of 1, 2 or 4 charts have a setting screen; any other count opens
				// nothing.
				switch (mainView.getChartCount()) {
				case 1:
					mainView.saveQuickOrderSettingParams();
					ChartSettingContentLayout cs = new ChartSettingContentLayout(mMainActivity, null);
					cs.setChartSettings();
					contentLayout = cs;
					break;
				case 2:
					contentLayout = new ChartDualSettingContentLayout(mMainActivity, null);
					break;
				case 4:
					contentLayout = new ChartQuadSettingContentLayout(mMainActivity, null);
					break;
				default:
					return;
				}
				openNextScreen(contentLayout, null);
			}
		};

		mainView = new ChartRootView(chartToolkit, chartOrderToolKit, savedInstanceState) {
			@Override
			public void onChartScreenChanged(int chartCount, List<ChartView> views, ChartScreenSetting settings) {
				// Keeps the toolbar mode in step with the chart count whenever the layout changes.
				if (chartCount == 1)
					toolBarHelper.setMode(ChartToolBarHelper.MODE.SINGLE_CHART);
				else
					toolBarHelper.setMode(ChartToolBarHelper.MODE.MULTI_CHART);
			}
		};

		technicalCalcLauncher = new TechnicalCalcLauncher();

		return mainView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stopping the timer first ends its repost chain before the chart views it walks are
		// disposed.
		technicalCalcLauncher.stop();

		// 画像開放
		Collection<Bitmap> bitmaps = imageMap.bitmaps.values();
		for (Bitmap bmp: bitmaps) {
			// The isRecycled check keeps a bitmap already recycled elsewhere from being recycled
			// again.
			if (bmp.isRecycled() == false)
				bmp.recycle();
		}
		bitmaps.clear();

		mainView.dispose();
		saveSetting();
	}

	@Override
	public void onLogouted() {
		super.onLogouted();
		mainView.logout();
	}

	@Override
	public void onPauseScreen() {
		super.onPauseScreen();
		technicalCalcLauncher.stop();
		mainView.pause();
		saveSetting();
	}

	@Override
	public void onResumeScreen() {
		super.onResumeScreen();

		// The chart update interval setting is read on every resume, so a change made while paused
		// takes effect.
		int settingValue = getMainActivity().getFXManager().getAppSettings().getChartUpdateInterval();
		mainView.resume(settingValue);

		technicalCalcLauncher.start();

		// The first resume skips resetAshiCoordinate; every later resume calls it.
		if (hasResumed)
			mainView.resetAshiCoordinate();
		hasResumed = true;

		// スクリーン毎の縦画固定・横画面回転
		getMainActivity().setRequestedOrientation(getRotationOption().orientation);
	}

	@Override
	public void onStartScreen() {
		// After the base start handling, the screen's rotation option is applied here as well as
		// in onResumeScreen.
		super.onStartScreen();
	    // 回転設定(スクリーン毎の縦画固定・横画面回転)
	    getMainActivity().setRequestedOrientation(this.getRotationOption().orientation);
	}
}
