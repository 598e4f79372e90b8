/*
 * Hosts one, two or four chart views in a single Android ViewGroup, plus quick-order panels and,
 * on one layout type, an order panel, and keeps their chart data refreshed from the shared stream
 * manager. The constructor calls changeChartScreen, which rebuilds the children and gives each
 * chart a fresh data model through startChartForUI. resume starts a repeating timer and event
 * subscriptions. pause and dispose cancel them. Each tick builds stream snapshots on the task
 * looper, then copies them into the chart models on the UI thread, moving each model from idle or
 * loading to ready or error. statusForUI gates that work: the connected event sets it, and pause
 * or a disconnected event clears it. onMeasure and onLayout split the space by chart count, and a
 * single chart shares it with the quick-order or order panel.
 */
package jp.ralvovik.v2.ui.newchart.chartViews;

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.model.ChartBuffers;
import jp.ralvovik.model.ChartDataManager;
import jp.ralvovik.model.ChartDataManager.CandleSnapshot;
import jp.ralvovik.model.ChartDataManager.ChartState;
import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.ChartStreamManager.ChartStream;
import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.ChartStreamManager.StreamKey;
import jp.ralvovik.model.AppContext;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.KaikeiCalculator.CommodityProfitInfo;
import jp.ralvovik.model.KaikeiCalculator.KaikeiResult;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.util.Message.Disposable;
import jp.ralvovik.util.Message.DisposableBag;
import jp.ralvovik.util.RepeatingTimer;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.newchart.ChartContentLayout;
import jp.ralvovik.v2.ui.newchart.ChartOrderContentLayout;
import jp.ralvovik.v2.ui.newchart.ChartOrderToolKit;
import jp.ralvovik.v2.ui.newchart.ChartToolkit;
import jp.ralvovik.v2.ui.newchart.ChartUtil;
import jp.ralvovik.v2.ui.newchart.chart_order.ChartOrderView;
import jp.ralvovik.v2.ui.newchart.quickOrder.QuickOrderForChart;
import jp.ralvovik.v2.ui.newchart.quickOrder.QuickOrderSetting;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.ui.newchart.setting.ChartScreenSetting;
import jp.ralvovik.v2.ui.newchart.technical.Result;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;
import jp.ralvovik.v2.util.Tuple2;
import jp.ralvovik.v2.util.Tuple3;

/**
 * チャート画面の親となるViewGroupクラス
 */
public class ChartRootView extends ViewGroup {

    /** プッシュ状態フラグ：未接続 */
    public static final int ST_PUSH_UNCONNECTING = 0;
    /** プッシュ状態フラグ：接続中 */
    public static final int ST_PUSH_CONNECTING = 1;
    /** ステータス */
    public enum ChartStatus {
        /**
         * Of these, this class only assigns none (the start value), loading (in resume), running
         * and error (both in the UI pass of tick).
         */
        none(0),
        initializing(1),
        loading(2),
        running(3),
        error(4),
        disposed(5),
        ;
        private int value;
        ChartStatus(int value) {
            this.value = value;
        }
    };
    /**
     * Reset to error or running on every UI pass of tick. Compared before the error message is
     * shown, so the message appears only on the change into error, not on each tick while a chart
     * stays in error.
     */
    private ChartStatus status = ChartStatus.none;
    /** チャートView */
    public ArrayList<ChartView> views = new ArrayList<>();
    /** クイック注文 */
    public QuickOrderForChart quickOrderView;
    /**
     * Settings panel that takes the quick-order panel's place. The settings button copies the
     * panel's values into it. Its close button copies them back, so the two views trade the same
     * QuickOrderSettingParam.
     */
    public QuickOrderSetting quickOrderSettingView;
    /** 取引画面 */
    protected ChartOrderView chartOrderView;

    /**
     * Supplies the activity, settings, content layout and AppContext used throughout. Also
     * receives kickTechnicalCalculation after each chart's buffers are replaced.
     */
    private ChartToolkit chartToolkit;
    private ChartOrderToolKit chartOrderToolKit;
    /**
     * Taken from chartToolkit in the constructor. Its single-screen setting can be rewritten there
     * before any chart view is built.
     */
    public AppSettings appSettings;
    private MainActivity mainActivity;
    /**
     * Shared AppContext. It provides the task looper and UI thread used by tick, the stream
     * manager, market data, rate cache, user info and the profit calculator.
     */
    public AppContext raptor;
    /**
     * Holds every subscription made in resume. pause and dispose clear all of them, so a resume
     * after pause does not leave duplicate handlers calling tick.
     */
    private DisposableBag handlerList;

    /** チャートデータ更新タイマー */
    private int interval = 1000;
    /**
     * Null until resume calls startTimer, and null again after pause or dispose. setInterval
     * relies on this to restart only a running timer.
     */
    private RepeatingTimer timer = null;
    /** チャートデータ更新有効フラグ
     * 定周期で回ってくるタイマで回し続けるが、実際に取得動作をするのは(1)の場合のみとする
     * */
    private int statusForUI = ST_PUSH_UNCONNECTING;

    /**
     * コンストラクタ
     */
    public ChartRootView(ChartToolkit chartToolkit, ChartOrderToolKit chartOrderToolKit, Bundle extras) {
        // Uses the default screen type from app settings. An extras bundle with a pair code still
        // forces the single screen.
        this(chartToolkit, chartOrderToolKit, extras, chartToolkit.getAppSettings().getChartDefaultScreenType());
    }

    /**
     * Creates the subscription bag before changeChartScreen runs, since changeChartScreen creates
     * the chart views and their data models. No timer or subscription exists until resume is
     * called.
     */
    public ChartRootView(ChartToolkit chartToolkit, ChartOrderToolKit chartOrderToolKit, Bundle extras, int chartScreenType) {
        super(chartToolkit.getMainActivity());
        this.chartToolkit = chartToolkit;
        this.chartOrderToolKit = chartOrderToolKit;
        this.appSettings = chartToolkit.getAppSettings();

        mainActivity = chartToolkit.getMainActivity();
        raptor = chartToolkit.getRaptor();
        handlerList = new DisposableBag();
        int screenType = chartScreenType;
        // 単画面モードでチャートを開く
        // 指定された通貨ペアのみ表示する
        if (extras.containsKey("KEY_EXTRAS_CP")) {
            // containsKey was already true, so the defaults apply only when the stored value is
            // null. A code string that is not numeric makes Integer.parseInt throw, and
            // construction fails.
            String cp = extras.getString("KEY_EXTRAS_CP", "2001");
            int cMakingType = extras.getInt("KEY_EXTRAS_BID_ASK", ChartEnums.RMakingType.BID.code);
            // Forces the single screen and writes the pair and bid/ask type into slot 0 of the
            // object returned by getChartScreen01. changeChartScreen then builds the single chart
            // from that same getter.
            screenType = 1;
            appSettings.getChartScreen01().individuals[0].cpCode = Integer.parseInt(cp);
            appSettings.getChartScreen01().individuals[0].makingType = ChartEnums.RMakingType.getByCode(cMakingType);
        }
        // Builds the children for 1, 2 or 4 charts. Any other type leaves no chart views, and
        // methods that read views.get(0) would then throw.
        changeChartScreen(screenType);
    }

    /**
     * 発注画面への連動 設定
     */
    private void setCrossLineForChartOrder() {

        // Reads the first chart unconditionally, so at least one chart view must exist.
        ChartView chartView = views.get(0);

        // Continues only when the content layout's class is exactly ChartContentLayout; a subclass
        // instance also returns here. Also returns when the chart has no switch panel.
        if (chartToolkit.getContentLayout().getClass() != ChartContentLayout.class || chartView.getSwitchPanel() == null) return;

        double lastClose = 0.00d;
        if (chartView.getSwitchPanel().chartOrderBtn.isChecked()) {

            Tuple2<ChartStreamManager.PriceBar, ChartStreamManager.PriceBar> tuple2 = chartView.chartModel.getFirstPair();
            // When the second bar exists, the price is the midpoint of both closes from
            // ChartUtil.calcMidPrice. With only the first bar, its closeValue is used. With
            // neither, the method returns and leaves the cross line as it was.
            if (tuple2.second != null) {
                // 両方ある場合は中間値
                lastClose = ChartUtil.calcMidPrice(tuple2.first.close, tuple2.second.close).toDouble();
            } else if (tuple2.first != null) {
                lastClose = tuple2.first.closeValue;
            } else {
                return;
            }

            // Sets a horizontal cross line at that price and redraws the chart.
            chartView.crossLinePrice = lastClose;
            chartView.tapMode = ChartView.CHART_TAP_MODE.CROSS_LINE_H;
            chartView.onDataUpdated();
        }
    }

    /**
     * タイマータスク開始
     */
    private void startTimer() {
        // Cancels any running timer first, so calling startTimer again, as setInterval and resume
        // do, never leaves two timers calling tick.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        // Each tick of the interval just calls tick, which does the work only while statusForUI
        // says connecting.
        this.timer = RepeatingTimer.scheduleRepeating(interval, "ChartModel", ticked -> {
            this.tick();
        });
    }

    /**
     * チャートのデータ更新
     */
    private void tick() {

        // Keys are collected from the views on the calling thread before posting, so the looper
        // task works from this list. Views without a chart model contribute no key.
        List<StreamKey> streamKeys = new ArrayList<>();

        for (ChartView chartView : views) {
            if (chartView.chartModel != null) {
                streamKeys.add(chartView.chartModel.candleBuilder);
            }
        }

        // キャッシュの更新と変化の確認
        raptor.taskLooper.post(() -> {
            // Checked when the posted task actually runs, so a pause or disconnect between posting
            // and running skips the refresh.
            if (statusForUI == ST_PUSH_CONNECTING) {
                HashMap<StreamKey, CandleSnapshot> map = new HashMap<>();
                // Active keys must be set before refresh, so the stream manager refreshes the
                // streams the current charts use.
                raptor.chartStreamManager.setActiveKeys(streamKeys);
                raptor.chartStreamManager.refresh();
                // map作成
                for (StreamKey streamKey: raptor.chartStreamManager.streamMap.keySet()) {

                    // Loops over every stream in streamMap, not only the active keys. The UI pass
                    // then picks the snapshots whose key matches a chart.
                    ChartStream stream = raptor.chartStreamManager.streamMap.get(streamKey);
                    CandleSnapshot snapshot = new CandleSnapshot();
                    ChartBuffers buffers = new ChartBuffers();
                    PriceBar[] bids = stream.primaryBars.toArray();
                    PriceBar[] asks = stream.secondaryBars.toArray();
                    // anchorIndex is the longer of the two bar arrays. For example, 300 primary
                    // bars and 298 secondary bars give 300. A null array counts as 0 and leaves
                    // that ChartBuffers field unset.
                    int firstIndex = bids != null ? bids.length : 0;
                    int firstIndex2 = asks != null ? asks.length : 0;
                    if (bids != null) buffers.candles = bids;
                    if (asks != null) buffers.bidAskPrices = asks;
                    buffers.anchorIndex = Math.max(firstIndex, firstIndex2);
                    snapshot.buffers = buffers;
                    snapshot.source = stream.getLastQuote();
                    // The stream's state travels as index. The UI pass below treats 2 as loaded
                    // and 3 as failed.
                    snapshot.index = stream.state;
                    snapshot.payload = stream.result;
                    // The first element of candles, or null when the array is empty.
                    snapshot.candle = buffers.candles.length > 0 ? buffers.candles[0] : null;
                    map.put(streamKey, snapshot);
                }
                // The chart models and views are changed only on the UI thread. The snapshot map
                // is finished before this runnable is queued.
                raptor.mainThread.runOnUI(() -> {
                    // Checked again on the UI thread, because a disconnect or pause may have
                    // happened while the snapshots were being built.
                    if (statusForUI == ST_PUSH_CONNECTING) {
                        for (ChartView chartView : views) {
                            // A chart whose key has no stream in this refresh keeps its previous
                            // buffers.
                            if (chartView.chartModel != null && map.containsKey(chartView.chartModel.candleBuilder)) {
                                CandleSnapshot snap = map.get(chartView.chartModel.candleBuilder);
                                ChartDataManager chartModel = chartView.chartModel;
                                // Buffers, pending result and last candle are replaced by
                                // reference on every pass, even before the state checks below
                                // decide whether to redraw.
                                chartModel.buffers = snap.buffers;
                                chartModel.pendingRequest = snap.payload;
                                chartModel.lastCandle = snap.candle;
                                // 平均足の場合は再計算
                                if (chartModel.candleType == ChartEnums.RCandleType.AVERAGE) {
                                    // Heikin-ashi bars are recomputed from the new candles on each
                                    // pass. The list comes from data4 of the first Result from
                                    // heikinCalc. When the pair code is not found, the step is
                                    // skipped and the previous heikinCandles stay.
                                    CurrencyPair cp = raptor.marketData.getPairByCode(chartModel.candleBuilder.symbolCode);
                                    if (cp != null) {
                                        List averaged = ((Result) chartModel.heikinCalc.calculate(Arrays.asList(chartModel.buffers.candles), cp)
                                                .get(0)).data4;
                                        chartModel.buffers.heikinCandles = (PriceBar[]) averaged.toArray(new PriceBar[averaged.size()]);
                                    }
                                }
                                // Runs for every matched chart, including those whose state check
                                // below skips onDataUpdated.
                                chartToolkit.kickTechnicalCalculation();
                                // State machine. From idle or loading: index 2 moves to ready,
                                // calls onLoaded and then redraws; index 3 moves to error and
                                // calls onErrorOccurred with no redraw; any other value waits. In
                                // ready, only index 2 redraws. Any other state, such as error, is
                                // never redrawn here.
                                switch (chartModel.state) {
                                    case ChartState.idle:
                                    case ChartState.loading:
                                        if (snap.index == 2) {
                                            chartModel.state = ChartState.ready;
                                            chartModel.chartView.onLoaded();
                                        } else if (snap.index == 3) {
                                            chartModel.state = ChartState.error;
                                            chartModel.chartView.onErrorOccurred();
                                            // This continue is inside the switch within the for
                                            // loop, so it skips to the next chart and bypasses
                                            // onDataUpdated below.
                                            continue;
                                        } else {
                                            continue;
                                        }
                                        break;
                                    case ChartState.ready:
                                        if (snap.index != 2) {
                                            continue;
                                        }
                                        break;
                                    default:
                                        continue;
                                }
                                chartModel.chartView.onDataUpdated();
                            }
                        }

                        // Checks all charts after the loop. One chart in error state is enough to
                        // set the whole view to error; otherwise the status becomes running.
                        ChartView errView = CollectionUtils.findFirst(this.views, view -> view.chartModel.state == ChartState.error);
                        if (errView != null) {
                            if (status != ChartStatus.error) {
                                status = ChartStatus.error;
                                Object payload = errView.chartModel.pendingRequest;
                                // The message text comes from AppContext.describeError on that
                                // chart's pendingRequest. Payloads that isFatalError reports as
                                // fatal show no message here.
                                if (!AppContext.isFatalError(payload)) {
                                    this.chartToolkit.showErrorMessage(AppContext.describeError(payload));
                                }
                            }
                        } else
                            status = ChartStatus.running;
                    }
                });
            }
        });
    }

    /**
     * クイック注文関連のビューからインスタンス作成
     */
    protected void buildQuickOrderView() {

        // Both quick-order views start GONE and are added after the chart views, so they draw
        // above the charts. The same method runs for every screen type, so both fields are
        // non-null once changeChartScreen has built 1, 2 or 4 charts.
        quickOrderView = new QuickOrderForChart(chartToolkit, chartOrderToolKit);
        quickOrderView.setQuickOrderForChartListener(new QuickOrderForChart.QuickOrderForChartListener() {
            @Override
            public void onSettingBtnClick() {
                // Loads the current quick-order values into the settings panel before the two
                // views swap visibility.
                quickOrderSettingView.applySetting(quickOrderView.getSetting());
                quickOrderView.setVisibility(RelativeLayout.GONE);
                quickOrderSettingView.setVisibility(RelativeLayout.VISIBLE);
                // A layout is requested because onLayout sizes the single chart by which
                // quick-order view is visible.
                ChartRootView.this.requestLayout();
                ChartRootView.this.invalidate();
            }
        });
        quickOrderView.setVisibility(RelativeLayout.GONE);
        this.addView(quickOrderView);

        this.quickOrderSettingView = new QuickOrderSetting(chartToolkit);
        quickOrderSettingView.setQuickOrderSettingListener(new QuickOrderSetting.QuickOrderSettingListener() {
            @Override
            public void onCloseBtnClick() {
                // Closing copies the edited settings back into the quick-order panel and refreshes
                // its profit summary before showing the panel again.
                QuickOrderSetting.QuickOrderSettingParam param = quickOrderSettingView.getSetting();
                quickOrderView.applySetting(param);
                displayPositionSummary();
                quickOrderView.setVisibility(RelativeLayout.VISIBLE);
                quickOrderSettingView.setVisibility(RelativeLayout.GONE);
                ChartRootView.this.requestLayout();
                ChartRootView.this.invalidate();
            }
        });
        quickOrderSettingView.setVisibility(RelativeLayout.GONE);
        this.addView(quickOrderSettingView);
    }

    /**
     * チャートの表示数 変更
     */
    public void changeChartScreen(int screenType) {

        // Removes every child, including the quick-order and order panels, and clears the list, so
        // each call rebuilds the screen from scratch.
        this.removeAllViews();
        views.clear();
        switch (screenType) {
            case 1:
                // Only the single-chart screen overrides the view hooks that tie the chart to the
                // quick-order and order panels.
                views.add(new ChartView(chartToolkit, screenType, appSettings.getChartScreen01(), 0) {

                    @Override
                    protected void onChartLoaded() {
                        // クイック注文データロード
                        if (isShowQuickOrder()) {
                            // Once the chart has loaded and the quick order is shown, the panel
                            // gets the current quote and profit summary for the chart's pair.
                            CurrencyPair cp = chartModel.context;
                            RateCache.Quote quote = chartToolkit.getMainActivity().raptor.rateCache.getQuote(cp);
                            quickOrderView.displayRate(quote);
                            ChartRootView.this.displayPositionSummary();
                            quickOrderView.setVisibility(RelativeLayout.VISIBLE);
                            quickOrderSettingView.setVisibility(RelativeLayout.GONE);
                            requestLayout();
                            invalidate();
                        }

                        // 発注画面連動 設定
                        if (Double.isNaN(ChartRootView.this.views.get(0).crossLinePrice)) {
                            // A NaN price means no cross line has been set, so the order-panel
                            // link fills one in from the latest bars.
                            ChartRootView.this.setCrossLineForChartOrder();
                        }
                    }
                    @Override
                    protected void onChartOrderCheckChanged(boolean isChecked) {
                        // Stores the toggle state on the first chart, so isShowQuickOrder and
                        // later reads see it.
                        ChartRootView.this.views.get(0).setChartOrderChecked(isChecked);
                        if (isChecked) {
                            // When logged out, turning the toggle on starts the login flow instead
                            // of changing the panels.
                            if (ChartRootView.this.chartToolkit.getRaptor().userInfo.isLoggedOut()) {
                                // ログイン前の場合はログイン処理を行う
                                ChartRootView.this.chartToolkit.getMainActivity().processLoginAndOpenScreen(14, true, true, false);
                            } else {
                                // クロスライン未設定の場合は設定
                                if (Double.isNaN(ChartRootView.this.views.get(0).crossLinePrice)) {
                                    ChartRootView.this.setCrossLineForChartOrder();
                                }
                                quickOrderView.setVisibility(RelativeLayout.GONE);
                                quickOrderSettingView.setVisibility(RelativeLayout.GONE);
                                requestLayout();
                                invalidate();
                            }
                        } else {
                            // Turning the toggle off also sets a cross line if none exists, and
                            // hides both quick-order views.
                            if (Double.isNaN(ChartRootView.this.views.get(0).crossLinePrice)) {
                                ChartRootView.this.setCrossLineForChartOrder();
                            }
                            quickOrderView.setVisibility(RelativeLayout.GONE);
                            quickOrderSettingView.setVisibility(RelativeLayout.GONE);
                            requestLayout();
                            invalidate();
                        }
                    }

                    @Override
                    protected void onQuickOrderCheckChanged(boolean isChecked) {
                        // The quick-order toggle follows the same login check as the order toggle,
                        // but shows the quick-order panel when logged in.
                        ChartRootView.this.views.get(0).setQuickOrderChecked(isChecked);
                        if (isChecked) {
                            if (ChartRootView.this.chartToolkit.getRaptor().userInfo.isLoggedOut()) {
                                // ログイン前の場合はログイン処理を行う
                                ChartRootView.this.chartToolkit.getMainActivity().processLoginAndOpenScreen(14, true, true, false);
                            } else {
                                quickOrderView.setVisibility(RelativeLayout.VISIBLE);
                                quickOrderSettingView.setVisibility(RelativeLayout.GONE);
                                requestLayout();
                                invalidate();
                            }
                        } else {
                            quickOrderView.setVisibility(RelativeLayout.GONE);
                            quickOrderSettingView.setVisibility(RelativeLayout.GONE);
                            requestLayout();
                            invalidate();
                        }
                        // Runs after every toggle change, whether on or off, and sets the order
                        // lock to locked.
                        quickOrderView.getOrderLockSegmentedGroup().setLock(true);
                    }
                });
                // Chart views are added first, so any panel added later draws above them.
                for (ChartView view : views) {
                    ChartRootView.this.addView(view);
                }
                buildQuickOrderView();
                // The order panel is created only when the content layout is a
                // ChartOrderContentLayout. Its callback sets the first chart's cross line, or
                // clears it to NaN when the price is null.
                if (chartToolkit.getContentLayout() instanceof ChartOrderContentLayout) {
                    chartOrderView = new ChartOrderView(chartToolkit, chartOrderToolKit);
                    chartOrderView.setChartOrderViewListener(crossLinePrice -> {
                        ChartRootView.this.views.get(0).crossLinePrice = (crossLinePrice != null) ? crossLinePrice.toDouble() : Double.NaN;
                        ChartRootView.this.views.get(0).onDataUpdated();
                    });
                    ChartRootView.this.addView(chartOrderView);
                }
                // Must come after buildQuickOrderView, since startChartForUI can set the
                // visibility of both quick-order views through isShowQuickOrder.
                startChartForUI(0);
                // Needs the chart model that startChartForUI just created, since it reads the
                // model's pair.
                setQuickOrderCP(views.get(0).chartModel.context);
                onChartScreenChanged(1, views, appSettings.getChartScreen01());
                break;

            case 2:
                // Both charts share the same screen setting and are told apart by the index passed
                // last, which becomes their individualNo slot.
                views.add(new ChartView(chartToolkit, screenType, appSettings.getChartScreen02(), 0));
                views.add(new ChartView(chartToolkit, screenType, appSettings.getChartScreen02(), 1));
                for (ChartView view : views) {
                    ChartRootView.this.addView(view);
                }
                buildQuickOrderView();
                startChartForUI(0);
                startChartForUI(1);
                onChartScreenChanged(2, views, appSettings.getChartScreen02());
                break;

            case 4:
                views.add(new ChartView(chartToolkit, screenType, appSettings.getChartScreen04(), 0));
                views.add(new ChartView(chartToolkit, screenType, appSettings.getChartScreen04(), 1));
                views.add(new ChartView(chartToolkit, screenType, appSettings.getChartScreen04(), 2));
                views.add(new ChartView(chartToolkit, screenType, appSettings.getChartScreen04(), 3));
                for (ChartView view : views) {
                    ChartRootView.this.addView(view);
                }
                buildQuickOrderView();
                startChartForUI(0);
                startChartForUI(1);
                startChartForUI(2);
                startChartForUI(3);
                onChartScreenChanged(4, views, appSettings.getChartScreen04());
                break;

            default:
                break;
        }
        // Each chart gets a listener that copies its cross-line moves to the other charts. The
        // copy is sent only when the moving chart's own setting allows syncing.
        if (views.size() > 1) {
            // 2画面以上であれば連動
            for (ChartView chartView : views) {
                chartView.setCrossLineListener(new ChartView.CrossLineListener() {
                    @Override
                    public void onMovedHorizontal(double price) {
                        if (!chartView.chartSetting.isSyncCrossLine()) {
                            return;
                        }
                        for (ChartView other : views) {
                            // Horizontal moves are prices, so they go only to charts showing an
                            // equal pair. Vertical moves are times, so they go to every other
                            // chart.
                            if (other != chartView && other.chartModel.context.equals(chartView.chartModel.context)) {
                                other.crossLinePrice = price;
                                other.onDataUpdated();
                            }
                        }
                    }

                    @Override
                    public void onMovedVertical(Tuple3<Dates.DateTime, Integer, Dates.DateTime> time) {
                        if (!chartView.chartSetting.isSyncCrossLine()) {
                            return;
                        }
                        for (ChartView other : views) {
                            if (other != chartView) {
                                other.crossLineTimeAndOffset = time;
                                other.onDataUpdated();
                            }
                        }
                    }
                });
            }
        }
        // Requests a new measure and layout, since the number of children and the split both
        // changed.
        ChartRootView.this.requestLayout();
        ChartRootView.this.invalidate();
    }

    /**
     * 表示数変更時のコールバック
     * @param newScreen 表示数 (1, 2, 4)
     * @param newSetting 表示数に対応する画面設定
     */
    protected void onChartScreenChanged(int newScreen, List<ChartView> newViews, ChartScreenSetting newSetting) {

    }

    /**
     * Android回転時の処理
     * @param newConfig
     */
    public void configurationChanged(Configuration newConfig) {

        // Each chart handles the rotation itself first.
        for (ChartView view : views) {
            view.configurationChanged(newConfig);
        }
        // An open settings panel is closed below, so its values are copied into the quick-order
        // panel first and are not lost.
        if (quickOrderSettingView.getVisibility() == VISIBLE) {
            // まずQuickOrderの値を保存しておく
            QuickOrderSetting.QuickOrderSettingParam param = quickOrderSettingView.getSetting();
            quickOrderView.applySetting(param);
        }
        // Visibility is recomputed. In landscape isShowQuickOrder is false, so the quick-order
        // panel is hidden after turning sideways.
        quickOrderView.setVisibility(isShowQuickOrder() ? VISIBLE : GONE);
        quickOrderSettingView.setVisibility(GONE);
        ChartRootView.this.requestLayout();
        ChartRootView.this.invalidate();
    }

    /**
     * 配置時処理
     * @param changed
     * @param l
     * @param t
     * @param r
     * @param b
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Children are placed relative to this view, so only its size matters, not its position in
        // the parent.
        int width = r - l;
        int height = b - t;

        // The split depends only on the number of charts. The chart views' own measured sizes are
        // not used here.
        switch (views.size()) {
            case 1:
                if (isShowQuickOrder()) {
                    if (quickOrderView.getVisibility() == VISIBLE || quickOrderSettingView.getVisibility() == View.VISIBLE) {
                        // The chart ends where the quick-order panel begins. The settings panel
                        // takes its own measured height from the bottom, so when it is taller than
                        // the quick-order panel it covers the lower part of the chart.
                        double quickOrderHeight = quickOrderView.getMeasuredHeight();
                        double quickOrderSettingheight = quickOrderSettingView.getMeasuredHeight();
                        views.get(0).layout(0, 0, width, (int) ((double) height - quickOrderHeight));
                        quickOrderView.layout(0, (int) ((double) height - quickOrderHeight), width, height);
                        quickOrderSettingView.layout(0, (int) ((double) height - quickOrderSettingheight), width, height);
                    } else
                        views.get(0).layout(0, 0, width, height);
                } else if (chartOrderView != null) {
                    if (ChartUtil.isLandScape(getContext())) {

                        // In landscape the order panel sits on the right at its measured width. In
                        // portrait it sits under the chart at its measured height.
                        int farLeftW = width - chartOrderView.getMeasuredWidth();
                        views.get(0).layout(0, 0, farLeftW, height);
                        chartOrderView.layout(farLeftW, 0, width, height);
                    } else {

                        int midH = height - chartOrderView.getMeasuredHeight();
                        views.get(0).layout(0, 0, width, midH);
                        chartOrderView.layout(0, midH, width, height);
                    }
                } else {
                    views.get(0).layout(0, 0, width, height);
                }
                break;

            case 2:
                // Splits the height in two and gives the odd pixel to the lower chart. For
                // example, a height of 1001 gives 0 to 500 and 500 to 1001.
                int col = height / 2;
                int x = 0;
                int y = 0;
                views.get(0).layout(x, y, width, col);
                views.get(1).layout(x, y + col, width, y + col + col + (height % 2));
                break;

            case 4:
                // A 2×2 grid where the right column and bottom row take any odd pixel. For
                // example, a width of 1081 gives columns 0 to 540 and 540 to 1081.
                int halfW = width / 2;
                int halfH = height / 2;

                views.get(0).layout(0, 0, halfW, halfH);
                views.get(1).layout(halfW, 0, halfW + halfW + (width % 2), halfH);
                views.get(2).layout(0, halfH, halfW, halfH + halfH + (height % 2));
                views.get(3).layout(halfW, halfH, halfW + halfW + (width % 2), halfH + halfH + (height % 2));
                break;
            default:
                break;
        }
    }

    /**
     * 子Viewの測定時処理
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Only the sizes of the specs are read. The mode is ignored, and these sizes become this
        // view's measured size below.
        int parentH = MeasureSpec.getSize(heightMeasureSpec);
        int parentW = MeasureSpec.getSize(widthMeasureSpec);

        for (View view : views) {
            // Chart views are measured without limits. Their final size is set in onLayout.
            measureChild(view, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if (quickOrderView != null) {

            // Fixed height of 205 dp, converted by ChartUtil.dp2px and rounded to the nearest
            // pixel by adding 0.5 before truncating. For example, 410.6 becomes 411 and 410.4
            // becomes 410.
            double px = ChartUtil.dp2px(chartToolkit.getMainActivity(), 205);
            int view_height = (int) (px + 0.5f);
            measureChild(quickOrderView, MeasureSpec.makeMeasureSpec(parentW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(view_height, MeasureSpec.EXACTLY));
        }
        if (quickOrderSettingView != null) {

            // The settings panel is given 240 dp, taller than the 205 dp quick-order panel that it
            // replaces at the bottom.
            double px = ChartUtil.dp2px(chartToolkit.getMainActivity(), 240);
            int view_height = (int) (px + 0.5f);
            measureChild(quickOrderSettingView, MeasureSpec.makeMeasureSpec(parentW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(view_height, MeasureSpec.EXACTLY));
        }
        if (chartOrderView != null) {
            if (ChartUtil.isLandScape(getContext())) {

                // In landscape the order panel is 190 dp wide and as tall as this view. In
                // portrait it is 250 dp tall and as wide as this view.
                double px = ChartUtil.dp2px(chartToolkit.getMainActivity(), 200 - 10);
                int view_width = (int) (px + 0.5f);
                measureChild(chartOrderView, MeasureSpec.makeMeasureSpec(view_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentH, MeasureSpec.EXACTLY));
            } else {

                double px = ChartUtil.dp2px(chartToolkit.getMainActivity(), 250);
                int view_height = (int) (px + 0.5f);
                measureChild(chartOrderView, MeasureSpec.makeMeasureSpec(parentW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(view_height, MeasureSpec.EXACTLY));
            }
        }

        // Reports exactly the sizes from the parent's specs, whatever the children measured.
        setMeasuredDimension(parentW, parentH);
    }

    /**
     * 描画時処理
     * @param canvas
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {

        super.dispatchDraw(canvas);
    }

    /**
     * 建玉サマリーを表示
     */
    public void displayPositionSummary() {
        //ログインしているかを判断する
        if (raptor.userInfo.isLoggedOut()) {
            // Returns without touching any chart when the user is logged out.
            return;
        }

        // No profit result yet means nothing is shown, and the previous summaries stay on the
        // charts.
        KaikeiResult result = chartToolkit.getRaptor().kaikeiCalculator.result;
        if (result == null) {
            return;
        }
        // 損益計算
        Map<CurrencyPair, CommodityProfitInfo> profitInfoByCP = result.getCommodityProfits();
        // Each chart gets the profit entry for its own pair. The entry is null when the map has no
        // entry for that pair, and only the main chart is redrawn.
        for (int i = 0; i < views.size(); i++) {
            ChartView chartView = views.get(i);
            chartView.positionSummary = profitInfoByCP.get(chartView.chartModel.context);
            chartView.mainChart.invalidate();
        }

        // Only the single-chart screen has a visible quick-order panel to update.
        if (views.size() == 1) {
            CurrencyPair cp = views.get(0).chartModel.context;
            quickOrderView.displayPositionSummary(profitInfoByCP.get(cp));
        }
    }

    /**
     * 終了時の後処理
     */
    public void dispose() {

        // The timer is cancelled before the subscriptions and the views are disposed.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        handlerList.disposeAll();
        for (ChartView view : views) {
            view.dispose();
        }

        // When logged out, the shared chart-order and quick-order availability flags are cleared
        // in the common chart setting.
        if (chartToolkit.getRaptor().userInfo.isLoggedOut()) {
            chartToolkit.getChartCommonSetting().is_available_chart_order = false;
            chartToolkit.getChartCommonSetting().is_available_quick_order = false;
        }
    }

    /**
     * 中断
     */
    public void pause() {
        // Cancels the timer and all subscriptions, then resets statusForUI, so refresh tasks still
        // queued on the looper or UI thread skip their work.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.handlerList.disposeAll();
        this.statusForUI = ST_PUSH_UNCONNECTING;
        for (ChartView view : views) {
            view.pause();
        }

        if (quickOrderView != null) {
            // The order lock is set to locked whenever the view pauses.
            quickOrderView.getOrderLockSegmentedGroup().setLock(true);
        }
    }

    /**
     * 再開
     */
    public void resume(int interval) {

        // Stores the new interval. startTimer below starts the timer with that interval whether or
        // not one was running.
        setInterval(interval);

        // When logged out, both toggles on the first chart are turned off, any action sheet is
        // closed and every profit summary is cleared.
        if (chartToolkit.getRaptor().userInfo.isLoggedOut()) {
            views.get(0).setChartOrderChecked(false);
            views.get(0).setQuickOrderChecked(false);
            chartToolkit.getMainActivity().getHelper().dismissActionSheet();
            for (ChartView view : views) {
                view.positionSummary = null;
            }
        }

        // 非表示
        if (isShowQuickOrder()) {
            // The quick-order panels stay hidden until a chart reports it has loaded.
            quickOrderView.setVisibility(RelativeLayout.GONE);
            quickOrderSettingView.setVisibility(RelativeLayout.GONE);
            ChartRootView.this.requestLayout();
            ChartRootView.this.invalidate();
        }

        for (ChartView view : views) {
            view.resume();
        }
        this.startTimer();

        // subscriber-起動
        Disposable disposable = raptor.subscribe(event -> {
            // The connection status is changed only by these two events. Until a connected event
            // arrives after this subscription, statusForUI keeps its previous value, and after a
            // pause that means timer ticks fetch nothing.
            switch (event.name) {
                // On connect, each chart's stream is requested with no callback, fetching is
                // enabled and an immediate tick runs without waiting for the timer.
                case "connected":
                    for (ChartView view : views) {
                        if (view.chartModel != null) {
                            raptor.chartStreamManager.request(view.chartModel.candleBuilder, null);
                        }
                    }
                    statusForUI = ST_PUSH_CONNECTING;
                    tick();
                    displayPositionSummary();
                    break;

                case "disconnected":
                    // The timer keeps running, but each tick skips its work until the next
                    // connected event.
                    statusForUI = ST_PUSH_UNCONNECTING;
                    break;
            }
        });
        handlerList.add(disposable);

        // Any event from the stream manager triggers a tick, so new data appears without waiting
        // for the timer.
        disposable = raptor.chartStreamManager.events.subscribe(event -> tick());
        handlerList.add(disposable);

        disposable = raptor.kaikeiCalculator.eventBus.subscribe(event -> displayPositionSummary());
        handlerList.add(disposable);

        // The event extra is read as a map from pair to quote. The pair comes from slot 0 of the
        // first chart's setting, and the quote is shown only when the quick-order panel is visible
        // and a quote for that pair exists.
        disposable = raptor.rateCache.broker.subscribe(event -> {
            if (quickOrderView != null && quickOrderView.getVisibility() == VISIBLE) {
                Map map = (Map) event.extra;
                CurrencyPair cp = raptor.marketData.getPairByCode(views.get(0).chartSetting.getCPCode(0));
                RateCache.Quote quote = (RateCache.Quote) map.get(cp);
                if (quote != null) {
                    quickOrderView.displayRate(quote);
                }
            }
        });
        handlerList.add(disposable);
        // The status becomes loading on every resume and stays so until a tick's UI pass sets
        // running or error.
        status = ChartStatus.loading;
    }

    public ChartView getView(int index) {
        // Returns null for an index past the end. A negative index throws, as in ArrayList.get.
        return index < views.size() ? views.get(index) : null;
    }

    /**
     * 保持しているチャートの数を返す。
     * @return チャートの数 (単画面:1, 2画面:2, 4画面:4)
     */
    public int getChartCount() {
        return views.size();
    }

    /**
     * タイマーの変更
     * @param newInterval
     */
    public void setInterval(int newInterval) {

        // Stores the new interval and restarts the timer only if it is already running. While
        // paused, the value is used at the next resume.
        interval = newInterval;
        if (timer != null) {
            startTimer();
        }
    }

    public void startChartForUI(int viewIndex) {

        // ロード中は非表示に
        if (isShowQuickOrder()) {
            // Any open quick-order panel is hidden while the chart reloads, and onChartLoaded
            // shows it again.
            quickOrderView.setVisibility(RelativeLayout.GONE);
            quickOrderSettingView.setVisibility(RelativeLayout.GONE);
            ChartRootView.this.requestLayout();
            ChartRootView.this.invalidate();
        }

        ChartView view = views.get(viewIndex);
        // individualNo picks this chart's slot in the shared screen setting. The pair, bar type,
        // making type and candle type all come from that slot.
        int i = view.individualNo;
        ChartScreenSetting setting = view.chartSetting;
        ChartDataManager chartModel = new ChartDataManager(raptor.marketData.getPairByCode(setting.getCPCode(i)), setting.getAshiType(i), setting.getMakingType(i).dataSrc,
                setting.getMakingType(i).candleType, appSettings.getChartCommonSettings().max_ashi_count);

        // テクニカルインジケータ_テクニカルインジケータ処理のインスタンス作成
        for (TechnicalKind kind : view.technicalList) {
            // One calculator is created for each technical kind in the view's list, using the
            // settings stored for that kind.
            chartModel.calculators.put(kind, appSettings.getTechnicalSettings().getInfo(kind).createCalculator());
        }

        // 均衡表(転換線のみの場合)
        if (appSettings.getChartCommonSettings().is_show_tenkan_ten && chartModel.isTimeBased()) {
            // The TENKAN calculator is added on its own when the common setting asks for it and
            // the model is time based.
            chartModel.calculators.put(TechnicalKind.TENKAN, TechnicalKind.TENKAN.createCalculator(TechnicalKind.TENKAN.createInfo()));
        }
        // Starts idle, so the first tick whose snapshot has state 2 moves the model to ready and
        // calls onLoaded.
        chartModel.state = ChartState.idle;
        view.setChartModel(chartModel);


        // データ更新
        if (statusForUI == ST_PUSH_CONNECTING) {
            // When already connected, the stream is requested now and tick runs when the request
            // finishes. Otherwise the connected handler in resume requests it.
            raptor.chartStreamManager.request(views.get(viewIndex).chartModel.candleBuilder, () -> tick());
        }
    }

    /**
     * 発注画面Viewを返す
     */
    public ChartOrderView getChartOrderView() {
        // Null unless the single-chart screen was built inside a ChartOrderContentLayout.
        return this.chartOrderView;
    }

    public void setQuickOrderCP(CurrencyPair cp) {
        // Only the single-chart screen shows quick orders, so other chart counts ignore the call.
        if (views.size() == 1) {
            quickOrderView.setCP(cp);
            RateCache.Quote quote = chartToolkit.getMainActivity().raptor.rateCache.getQuote(cp);
            quickOrderView.displayRate(quote);
            displayPositionSummary();
        }
    }
    public void setChartOrderParams(Dates.BuySellType side, Dates.OrderType orderType, Dates.DecimalField price) {
        // Needs chartOrderView, which exists only on the single-chart screen in a
        // ChartOrderContentLayout. The pair comes from the first chart, the straddle flag is ARI
        // when getQuickOrderStraddle is true and NASI otherwise, and the expiry comes from the
        // stored order-expire code.
        chartOrderView.setCp(views.get(0).chartModel.context);
        chartOrderView.setSide(side);
        chartOrderView.setStraddle(chartToolkit.getMainActivity().getFXManager().getQuickOrderStraddle() ? Dates.ReferenceFlag.ARI : Dates.ReferenceFlag.NASI);
        chartOrderView.setOrderType(orderType);
        chartOrderView.setPrice(price);
        chartOrderView.setExpireType(Dates.Validity.fromCode(appSettings.getOrderExpireType()));
    }
    public void saveQuickOrderSettingParams() {

        QuickOrderSetting.QuickOrderSettingParam param = quickOrderView.getSetting();
        Map<String, Object> tradeSettings = new HashMap<>();

        // Lot and slippage are stored as Integer after a cast to int, which drops any fraction.
        // Null fields stay null.
        tradeSettings.put("lot", param.lot != null ? Integer.valueOf((int) param.lot.value) : null);
        tradeSettings.put("pipDone", param.pipDone);
        tradeSettings.put("slippage", param.slippage != null ? Integer.valueOf((int) param.slippage.value) : null);

        // The three values are saved together under one settings key.
        chartToolkit.getAppSettings().setViewSettings("CHART_QUICK_ORDER", tradeSettings);
    }

    protected boolean isShowQuickOrder() {
        // Shown only with exactly one chart, in portrait, and with the first chart's quick-order
        // toggle on.
        if (views.size() != 1)
            return false;
        if (ChartUtil.isLandScape(chartToolkit.getMainActivity())) {
            return false;   // 横の時は表示しない
        }
        return views.get(0).getQuickOrderChecked();
    }

    /**
     * ログアウト
     */
    public void logout() {
        // Turns off both toggles on the first chart and clears every chart's profit summary,
        // redrawing each main chart.
        views.get(0).setChartOrderChecked(false);
        views.get(0).setQuickOrderChecked(false);
        for (int i = 0; i < views.size(); i++) {
            ChartView chartView = views.get(i);
            chartView.positionSummary = null;
            chartView.mainChart.invalidate();
        }
    }

    /**
     * クイック注文設定 画面を非表示にする
     */
    public void hideQuickOrderSettingView() {
        // Null only before any screen has been built.
        if (this.quickOrderSettingView != null) {
            this.quickOrderSettingView.setVisibility(GONE);
        }
    }

    public void resetAshiCoordinate() {
        // Each chart is asked to bring its bars back to the home position.
        for (ChartView view : views) {
            view.homeAshiCoordinateLater();
        }
    }
}
