/*
 * Lays out one candle chart pane as a ViewGroup: a main chart, up to two oscillator panes and a
 * time-axis strip stacked vertically, with overlays on top for the trend line tool, the switch
 * panel, the chart order button, the magnifier and, in split screens, a full-screen button. The
 * scroll position is held as a whole candle index (ashiCoordinate) plus a pixel remainder
 * (zoomOffsetPixelX). moveAshiCoordinateWithPixelX and updateCandleWidth change these, and
 * onLayout re-clamps them. setChartModel and resume show a loading message and hide the panes
 * until onLoaded. onDataUpdated recomputes every pane and redraws it. saveSettings writes the
 * position and candle width back to this pane's individual setting on pause, on dispose and before
 * switching to full screen.
 */
package jp.ralvovik.v2.ui.newchart.chartViews;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextPaint;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import java.util.ArrayList;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.ChartDataManager;
import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.KaikeiCalculator;
import jp.ralvovik.v2.ui.dialogs.listener.ConfirmDialogListener;
import jp.ralvovik.v2.ui.newchart.AttrMultiLineText;
import jp.ralvovik.v2.ui.newchart.ChartContentLayout;
import jp.ralvovik.v2.ui.newchart.ChartLandscapeQuickOrderContentLayout;
import jp.ralvovik.v2.ui.newchart.ChartOrderContentLayout;
import jp.ralvovik.v2.ui.newchart.ChartRender;
import jp.ralvovik.v2.ui.newchart.ChartSwitchPanel;
import jp.ralvovik.v2.ui.newchart.ChartToolkit;
import jp.ralvovik.v2.ui.newchart.ChartUtil;
import jp.ralvovik.v2.ui.newchart.chart_order.ChartOrderButton;
import jp.ralvovik.v2.ui.newchart.setting.ChartCommonSettings;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.ui.newchart.setting.ChartIndividualSetting;
import jp.ralvovik.v2.ui.newchart.setting.ChartScreenSetting;
import jp.ralvovik.v2.ui.newchart.technical.CDecimal;
import jp.ralvovik.v2.ui.newchart.technical.TechCalculator;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;
import jp.ralvovik.v2.ui.newchart.trend_line.MagnifierView;
import jp.ralvovik.v2.ui.newchart.trend_line.TrendLineModel;
import jp.ralvovik.v2.ui.newchart.trend_line.TrendLineToolView;
import jp.ralvovik.v2.util.Tuple2;
import jp.ralvovik.v2.util.Tuple3;

/**
 * Each child pane gets this view in its constructor, and the anonymous strip further down reads
 * the main chart and oscillator fields directly, so these public fields are shared state between
 * the container and its children.
 */
public class ChartView extends ViewGroup {

    /**
     * Only one listener is held; the two onMoved…CrossLine methods forward to it and do nothing
     * while it is null.
     */
    public interface CrossLineListener {
        /**
         * The triple is (bar time, bar offset from that time, resolved date), the same shape that
         * setCrossLineToNowAndLatestPosition builds with ChartUtil.timeAndOffsetToDate.
         */
        void onMovedVertical(Tuple3<Dates.DateTime, Integer, Dates.DateTime> timeAndOffsetAndDate);

        /**
         * Receives the price at the horizontal cross line.
         */
        void onMovedHorizontal(double value);
    }

    /**
     * CROSS_LINE counts as both horizontal and vertical movement in isMovingCrossLineHorizontal
     * and isMovingCrossLineVertical; closing the trend line tool resets the mode to UNKNOWN.
     */
    public enum CHART_TAP_MODE {
        UNKNOWN,            // タップモードなし
        SCROLLING,          // チャートスクロール中
        SCALING,            // チャートズーム中
        CROSS_LINE_H,       // 水平クロスライン移動中
        CROSS_LINE_V,       // 垂直クロスライン移動中
        CROSS_LINE,         // クロスライン移動中
        TREND_LINE_H,       // 水平トレンドライン追加モード
        TREND_LINE_V,       // 垂直トレンドライン追加モード
        TREND_LINE_S_NEW,   // 新規トレンドライン追加モード
        TREND_LINE_S_START, // 始点トレンドライン追加モード
        TREND_LINE_S_END,   // 終点トレンドライン追加モード
        TREND_LINE_S,       // 任意線トレンドライン追加モード
    }

    /** 表示位置 */
    public int ashiCoordinate = Integer.MIN_VALUE;
    /** 表示するテクニカル一覧 */
    public final List<TechnicalKind> technicalList = new ArrayList<>();
    /**
     * Kinds flagged isTrend; they feed the technical detail text and size the switch panel.
     */
    public final List<TechnicalKind> trendList = new ArrayList<>();
    /**
     * Kinds flagged isOscillator; only the first two get a pane, and any further entries are not
     * drawn by this view.
     */
    public final List<TechnicalKind> osciList = new ArrayList<>();
    /** チャートモデル */
    public ChartDataManager chartModel;
    /** チャート画面設定 */
    public final ChartScreenSetting chartSetting;
    /** クロスラインの日時とオフセット */
    public Tuple3<Dates.DateTime, Integer, Dates.DateTime> crossLineTimeAndOffset;
    /** メインチャート */
    public MainChartView mainChart;
    /** オシレータチャート */
    public OscillatorView osciChart;
    /**
     * Second oscillator pane, created only when osciList holds at least two kinds and null
     * otherwise, which is why every use is null-checked.
     */
    public OscillatorView osciChart2;
    /** 下Viewer */
    public ChartUnderViewer underView;
    /** トレンドラインツール */
    public final TrendLineToolView trendLineToolView;
    /** 切替パネル */
    private ChartSwitchPanel switchPanel; // クイック注文と兼用
    /** チャート注文ボタン */
    private ChartOrderButton chartOrderButton;
    /** 分割されたチャートの個別番号 */
    public final int individualNo;
    /** 分割数 */
    public final int viewCount;
    /** 1枚表示切替ボタン(分割時のみ) */
    public AppCompatButton fullscreenBtn;
    /** 描画中のトレンドライン */
    public TrendLineModel.TrendLine movingTrendLine;
    /** ポジションサマリ */
    public KaikeiCalculator.CommodityProfitInfo positionSummary;
    /** クロスライン価格 */
    public double crossLinePrice = Double.NaN;
    /** タップモード */
    public CHART_TAP_MODE tapMode = CHART_TAP_MODE.UNKNOWN;
    /** チャート下部に表示される外部View */
    public ChartUnderViewer underExtendView;
    /** 拡大鏡 */
    public final MagnifierView magnifierView;

    /**
     * Lazily built cache for getTimeLines; onDataUpdated and onLayout set it back to null so that
     * it is rebuilt for the new data or width.
     */
    private ArrayList<Tuple2<Float, String>> timeLines = null;// 横軸に表示されている時間を格納
    /**
     * Source of the activity, the app settings, the common chart setting and the current content
     * layout used throughout this view.
     */
    private ChartToolkit chartToolkit;
    /**
     * Configured once in the constructor as 12 dp white anti-aliased text and used only by
     * dispatchDraw.
     */
    TextPaint messagePaint = new TextPaint();
    /**
     * When non-null, dispatchDraw paints this text over the chart area; setMessage turns an empty
     * string into null.
     */
    String messageText = null;
    /**
     * Last measured height of the technical detail text; onDataUpdated requests a new layout only
     * when a fresh measurement differs from it.
     */
    private int techDetailH = 0;
    /**
     * Rebuilt by every onDataUpdated; onLayout measures it to push a top-placed switch panel below
     * the text.
     */
    AttrMultiLineText techTrendParamTexts = new AttrMultiLineText();
    public CrossLineListener crossLineListener;
    /**
     * Pixel remainder of the scroll, kept by moveAshiCoordinateWithPixelX between 0 and
     * candleWidth. Combined with ashiCoordinate (Integer.MIN_VALUE means "not yet placed" and is
     * replaced by the home position at the next layout), it fixes which candles are visible.
     */
    public double zoomOffsetPixelX = 0;
    /**
     * Width of one candle in pixels: taken from the saved setting, 3 dp when that is NaN, and
     * clamped to 1.5–20 dp by updateCandleWidth.
     */
    public double candleWidth;
    /**
     * Resolved once from the common setting's code in the constructor, so later changes to that
     * setting only apply to a newly built view.
     */
    public ChartEnums.AshiMatagiType ashiMatagiType;

    /**
     * Builds every child view up front. Whether the tool view, switch panel, order button and
     * full-screen button exist depends on viewCount and on the concrete class of the current
     * content layout. The order of addView calls is also the drawing order, so later children
     * paint over earlier ones.
     */
    public ChartView(ChartToolkit chartToolkit, int viewCount, ChartScreenSetting chartSetting, int individualNo) {
        super(chartToolkit.getMainActivity());
        this.viewCount = viewCount;
        this.individualNo = individualNo;
        this.chartSetting = chartSetting;
        this.chartToolkit = chartToolkit;

        // A kind can land in both lists or in neither; technicalList keeps the full order from the
        // setting.
        for (TechnicalKind kind : chartSetting.getTechnicals(individualNo)) {
            technicalList.add(kind);
            if (kind.isTrend) trendList.add(kind);
            if (kind.isOscillator) osciList.add(kind);
        }

        // メインチャート生成
        mainChart = new MainChartView(chartToolkit, this);
        // The main chart is added first, so every overlay added later draws above it.
        addView(mainChart);

        // オシレータビュー生成
        if (osciList.size() > 0) {
            // The pane order follows osciList order: the first oscillator kind gets the upper
            // pane.
            osciChart = new OscillatorView(chartToolkit, this, osciList.get(0));
            addView(osciChart);
        }

        if (osciList.size() > 1) {
            osciChart2 = new OscillatorView(chartToolkit, this, osciList.get(1));
            addView(osciChart2);
        }

        // 下Viewer
        underView = new ChartUnderViewer(chartToolkit, this);
        // Time-axis strip shown under the last chart pane.
        addView(underView);

        // トレンドラインツールを生成してリスナを設定
        trendLineToolView = new TrendLineToolView(chartToolkit.getMainActivity());
        // Only onOpen, onClose and onClickTrash act; the check-change callbacks leave handling to
        // the tool view itself.
        trendLineToolView.setTrendLineToolListener(new TrendLineToolView.TrendLineToolListener() {
            @Override
            public void onOpen() {
                // The sliding menu touch mode is set to 0 while the tool is open and set back to 1
                // in onClose.
                chartToolkit.getMainActivity().getSlidingMenuManager().setTouchMode(0);
            }

            @Override
            public void onClose() {
                // A line still being drawn is committed to the shared trend line model, keyed by
                // currency pair and period, before the model is deactivated, so closing the tool
                // does not drop it.
                tapMode = CHART_TAP_MODE.UNKNOWN;
                if (movingTrendLine != null) {
                    chartToolkit.getMainActivity().trendLineModel.add(chartModel.context, chartModel.period, movingTrendLine);
                    movingTrendLine = null;
                }
                chartToolkit.getMainActivity().trendLineModel.deactivate();
                chartToolkit.getMainActivity().getSlidingMenuManager().setTouchMode(1);
            }

            @Override
            public void onCheckChangedHorizontalLine(boolean checked) {

            }

            @Override
            public void onCheckChangedVerticalLine(boolean checked) {

            }

            @Override
            public void onCheckChangedStraightLine(boolean checked) {

            }

            @Override
            public void onCheckChangedFiboRetLine(boolean checked) {

            }

            @Override
            public void onCheckChangedMagnet(boolean checked) {

            }

            @Override
            public void onCheckChangedEraser(boolean checked) {

            }

            // Asks for confirmation naming the pair symbol and chart type label; the confirm
            // action clears the lines for the current pair and period and calls onDataUpdated so
            // the panes redraw without them.
            @Override
            public void onClickTrash() {
                CurrencyPair pair = chartModel.context;
                ChartStreamManager.ChartType chartType = chartModel.candleBuilder.chartType;
                chartToolkit.getMainActivity().getHelper().showConfirmDialog(null,
                        String.format("%s %sで描いた\nすべてのトレンドラインを消去します。", pair.symbolText, chartType.label), "消去", "キャンセル", new ConfirmDialogListener() {
                    @Override
                    public void onConfirmAction() {
                        chartToolkit.getMainActivity().trendLineModel.clear(chartModel.context, chartModel.period);
                        onDataUpdated();
                    }

                    @Override
                    public void onCancelAction() {
                    }
                });
            }

        });

        addView(trendLineToolView);
        // The tool is hidden in split screens and in both order layouts; setViewsVisibility
        // re-applies the same condition when showing views again, so the two checks must stay in
        // step.
        if (viewCount != 1 ||
                chartToolkit.getContentLayout() instanceof ChartLandscapeQuickOrderContentLayout ||
                chartToolkit.getContentLayout() instanceof ChartOrderContentLayout) {
            trendLineToolView.setVisibility(GONE);
        }


        // Without a switch panel the getters for the order checks return false and the setters
        // return early.
        if (viewCount == 1 && !(chartToolkit.getContentLayout() instanceof ChartLandscapeQuickOrderContentLayout)) {
            // 切替パネルを生成してリスナを設定
            switchPanel = new ChartSwitchPanel(chartToolkit, trendList.size());
            // Each callback updates state and then calls onDataUpdated, or leaves it to the
            // subclass hook, so the panes redraw with the new option.
            switchPanel.setChartSwitchPanelListener(new ChartSwitchPanel.ChartSwitchPanelListener() {
                @Override
                public void onCheckChangedChartOrder(boolean checked) {
                    // The subclass hook runs before the order button's visibility follows the
                    // check.
                    onChartOrderCheckChanged(checked);
                    chartOrderButton.setVisibility(checked ? VISIBLE : GONE);
                    onDataUpdated();
                }

                @Override
                public void onCheckChangedQuickOrder(boolean checked) {
                    onQuickOrderCheckChanged(checked);
                }

                @Override
                public void onCheckChangedTechDetail(boolean is_show_technical_detail) {
                    // The flag lives in the common setting shared by all panes; onDataUpdated then
                    // rebuilds the detail text and may request a new layout when the text height
                    // changes.
                    chartToolkit.getChartCommonSetting().is_show_technical_detail = is_show_technical_detail;
                    onDataUpdated();
                }

            });
            addView(switchPanel);
        }

        // 拡大鏡生成
        magnifierView = new MagnifierView(chartToolkit, this);
        // Stays hidden until shown elsewhere; onDataUpdated only invalidates it while it is
        // visible.
        magnifierView.setVisibility(GONE);
        addView(magnifierView);

        // This uses exact class equality, so subclasses of ChartContentLayout get no order button
        // and chartOrderButton stays null there.
        if (viewCount == 1 && chartToolkit.getContentLayout().getClass() == ChartContentLayout.class) {
            // 注文ボタン生成
            chartOrderButton = new ChartOrderButton(getContext());
            chartOrderButton.setMainChartView(mainChart);
            chartOrderButton.setDesign(chartToolkit.getChartCommonSetting());
            // A tap opens a ChartOrderContentLayout as the next screen, pre-filled with the side
            // sign, price and bid/ask price range supplied by the button.
            chartOrderButton.setChartOrderButtonListener((bidOrAskSign, price, bidAskRatePriceRange) -> {
                Bundle bundle = new Bundle();
                ChartOrderContentLayout dialogContentLayout = new ChartOrderContentLayout(chartToolkit.getMainActivity(), bundle);
                dialogContentLayout.setOrderParams(bidOrAskSign, price, bidAskRatePriceRange);
                chartToolkit.getContentLayout().openNextScreen(dialogContentLayout, bundle);
            });
            // Starts hidden; the chart order switch toggles it.
            chartOrderButton.setVisibility(GONE);
            addView(chartOrderButton);
        }

        // The full-screen button exists only in split screens, which is also why fullscreenBtn is
        // null-checked elsewhere.
        if (viewCount != 1) {
            fullscreenBtn = new AppCompatButton(getContext()) {
                @Override
                public void onDraw(Canvas canvas) {
                    super.onDraw(canvas);
                    // The icon is drawn into a square whose side is the canvas width, with the
                    // canvas scaled to 80 % about its centre so the icon sits inset inside the
                    // button.
                    Bitmap stretch_image = chartToolkit.getImageMap().bitmaps.get(R.drawable.baseline_filter_1_white_24);
                    canvas.save();
                    canvas.scale(0.8f, 0.8f, canvas.getWidth() / 2, canvas.getHeight() / 2);
                    canvas.drawBitmap(stretch_image, new Rect(0, 0, stretch_image.getWidth(), stretch_image.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getWidth()), null);
                    canvas.restore();
                }
            };
            // Saves this pane's position first, then copies its pair, ashi type, making type,
            // candle width and coordinate into the first individual of the single-chart screen
            // setting, and finally switches to the one-chart screen so that screen opens where
            // this pane was.
            fullscreenBtn.setOnClickListener(v -> {
                ChartView.this.saveSettings();
                ChartIndividualSetting setting = chartToolkit.getAppSettings().getChartScreen01().individuals[0];
                setting.cpCode = chartSetting.getCPCode(individualNo);
                setting.ashiType = chartSetting.getAshiType(individualNo);
                setting.makingType = chartSetting.getMakingType(individualNo);
                setting.candleWidth = chartSetting.individuals[individualNo].candleWidth;
                setting.ashiCoordinate = chartSetting.individuals[individualNo].ashiCoordinate;
                // Technicals are copied only when the keep-technical setting is off; otherwise the
                // single screen keeps its own list.
                if (!chartSetting.getKeepTechnicalSetting()) {
                    setting.technicalList = new ArrayList<>(chartSetting.getTechnicals(individualNo));
                }
                chartToolkit.changeChartScreen(1);
            });
            fullscreenBtn.setBackgroundColor(Color.TRANSPARENT);
            addView(fullscreenBtn);
        }

        // 下Viewer
        underExtendView = new ChartUnderViewer(chartToolkit, this) {
            // Draws nothing; the strip exists only to catch touches just above the time axis.
            @Override
            public void onDraw(Canvas canvas) {

            }
            // While the tool is open, the point is shifted down by (main top margin + every pane's
            // chartH − this strip's chartH) and tested against the main chart. For example, with a
            // top margin of 10, a main chartH of 300, no oscillators and a strip chartH of 20, the
            // shift is 290. The caller's PointF is modified in place.
            @Override
            public boolean isChartScreen(PointF pointInView) {
                if (trendLineToolView.isOpen()) {
                    double chartBottom = ChartView.this.mainChart.getMargin().top + ChartView.this.mainChart.chartH;
                    if (ChartView.this.osciChart != null) chartBottom += ChartView.this.osciChart.chartH;
                    if (ChartView.this.osciChart2 != null) chartBottom += ChartView.this.osciChart2.chartH;
                    pointInView.y += chartBottom - chartH;
                    return ChartView.this.mainChart.isChartScreen(pointInView);
                }
                return false;
            }
            // Taps and swipes that land in the chart area are always handed to the main chart.
            @Override
            public void tapInChartScreen(PointF pointInView) {
                ChartView.this.mainChart.tapInChartScreen(pointInView);
            }
            @Override
            public void tapOutOfChartScreen(PointF at) {
                // While the tool is open, taps outside the area still go to the main chart so
                // trend line editing works in this strip; otherwise the default handling applies.
                if (trendLineToolView.isOpen()) {
                    ChartView.this.mainChart.tapInChartScreen(at);
                } else super.tapOutOfChartScreen(at);
            }
            @Override
            public void swipeInChartScreen(PointF pointInView) {
                ChartView.this.mainChart.swipeInChartScreen(pointInView);
            }
            @Override
            public void swipeOutOfChartScreen(PointF at) {
                if (trendLineToolView.isOpen()) {
                    ChartView.this.mainChart.swipeInChartScreen(at);
                } else super.swipeOutOfChartScreen(at);
            }
        };
        // Added last, so it is drawn above and receives touches before every other child.
        addView(underExtendView);

        // ペイント作成
        float density = getContext().getResources().getDisplayMetrics().density;
        messagePaint.setTextSize(12 * density);
        messagePaint.setColor(Color.WHITE);
        messagePaint.setDither(true);
        messagePaint.setAntiAlias(true);

        // The per-pane saved width is used first; NaN marks "never saved".
        candleWidth = chartSetting.individuals[individualNo].candleWidth;

        if (Double.isNaN(candleWidth)) {
            candleWidth = 3.0 * density;
        }

        ashiMatagiType = ChartEnums.AshiMatagiType.getByCode(this.chartToolkit.getChartCommonSetting().ashi_matagi_type);

        // The value may be Integer.MIN_VALUE; normalizeAshiCoordinate turns it into the home
        // position during the first layout.
        ashiCoordinate = chartSetting.individuals[individualNo].ashiCoordinate;
    }

    /** 初期位置(最新が右端) */
    private int getHomeAshiCoordinate() {
        // Plot width is this view's width minus the tool offset and the main chart's side margins.
        // The number of candles that fit is divided by 5 and negated: for example, a width of
        // 1000, offset 0, margins 40 and a candle width of 8 give 960/8 = 120 candles, 120/5 = 24,
        // so the result is −24.
        ChartRender.ChartBorder margin = mainChart.getMargin();
        return -(int) ((getWidth() - trendLineToolView.getOffset() - margin.left_right()) / candleWidth / 5);
    }

    /** オシレータビューの個数 */
    private int getOscillatorCount() {
        // Counts the non-null oscillator panes, which selects the height split in onLayout.
        return (osciChart != null ? 1 : 0) + (osciChart2 != null ? 1 : 0);
    }

    /** テクニカル詳細表示のテキストを作成 */
    private AttrMultiLineText makeTechTrendDetail() {
        // Builds one text line per shown kind, using the cross line's bar when there is one and
        // bar index 0 otherwise.
        boolean is_show_technical_detail = chartToolkit.getChartCommonSetting().is_show_technical_detail;
        ChartDataManager model = chartModel;

        // The index is the cross line time's index plus its offset; it stays null when there is no
        // cross line or its time is not found in the model.
        Integer crossLineIndex = null;
        if (crossLineTimeAndOffset != null) {
            Integer ti = chartModel.indexOfTime(crossLineTimeAndOffset.first);
            if (ti != null) crossLineIndex = ti + crossLineTimeAndOffset.second;
        }

        List<TechnicalKind> kindList = new ArrayList<>();
        // The heikin-ashi line appears only for the AVERAGE candle type, and trend parameters only
        // when detail display is on; both require at most two panes on screen.
        if (model.candleType == ChartEnums.RCandleType.AVERAGE && viewCount <= 2) kindList.add(TechnicalKind.HEIKIN);
        if (is_show_technical_detail && viewCount <= 2) kindList.addAll(trendList);
        // An empty text is returned rather than null, so callers can always measure or clear it.
        if (kindList.isEmpty()) return new AttrMultiLineText();

        AttrMultiLineText tech_text = new AttrMultiLineText();
        for (TechnicalKind kind : kindList) {
            TechnicalInfo info = chartToolkit.getAppSettings().getTechnicalSettings().getInfo(kind);
            TechCalculator calculator = model.calculators.get(kind);

            // TENKAN is skipped after its info and calculator are fetched, so it never gets a
            // line.
            if (kind.code == TechnicalKind.TENKAN.code) continue;

            int text_color = Color.rgb(120, 120, 120);
            String text = kind.text + " ";
            // The heikin-ashi line shows OHLC of the chosen bar; when the index is outside the
            // candle buffer, only the label is printed.
            if (kind.code == TechnicalKind.HEIKIN.code) {
                AttrMultiLineText.Line line = tech_text.nextLine(false);
                line.add(text, text_color);
                int barIndex = crossLineIndex == null ? 0 : crossLineIndex;
                if (barIndex >= 0 && barIndex < model.buffers.candles.length) {
                    ChartStreamManager.PriceBar bar = model.buffers.candles[barIndex];
                    text = "O:" + bar.open.toDisplayString() + " H:" + bar.high.toDisplayString() + " L:" + bar.low.toDisplayString() + " C:" + bar.close.toDisplayString() + " ";
                    line.add(text, text_color);
                }
            } else {
                AttrMultiLineText.Line line = tech_text.nextLine(true);
                line.add(text, text_color);

                // Only parameters that are both drawable and enabled are listed, each in its own
                // line colour when it has one.
                for (int i = 0; i < info.params.size(); ++i) {
                    TechParam param = info.params.get(i);
                    if (!param.isDrawable || !param.enabled) continue;

                    // Kinds with defined output parameters format themselves via createParamStr,
                    // and null or empty strings are dropped; others print "name[param] value",
                    // with an empty value when the calculator returns null.
                    if (info.isDefinedOutputParam) {
                        String param_str = info.createParamStr(i, calculator, crossLineIndex == null ? 0 : crossLineIndex);
                        if (param_str != null && !param_str.isEmpty()) line.add(param_str + " ", param.lineColor);
                    } else {
                        CDecimal result = calculator.getResult(i, crossLineIndex == null ? 0 : crossLineIndex);
                        String result_str = result == null ? "" : result.toString();
                        String t = param.text + "[" + param.param.toText() + "] " + result_str + " ";
                        int l_color = param.hasLineColor ? param.lineColor : text_color;

                        line.add(t, l_color);
                    }
                }
            }
        }
        return tech_text;
    }

    /** 表示位置をほどよい値に(最新が右端) */
    private void normalizeAshiCoordinate() {
        // ashiIndexが初期値の場合はホーム(最新が右端)にセット
        if (ashiCoordinate == Integer.MIN_VALUE) {
            // Only the Integer.MIN_VALUE sentinel is replaced; any real position is left for
            // moveAshiCoordinateWithPixelX to clamp.
            ashiCoordinate = getHomeAshiCoordinate();
        }
    }

    /**
     * Writes the current scroll index and candle width into this pane's individual setting so a
     * rebuilt view starts from the same place.
     */
    private void saveSettings() {
        if (chartSetting != null && chartSetting.individuals[individualNo] != null) {
            chartSetting.individuals[individualNo].ashiCoordinate = ashiCoordinate;
            chartSetting.individuals[individualNo].candleWidth = candleWidth;
        }
    }

    /**
     * Views are hidden with INVISIBLE, so they keep their layout space. The magnifier, order
     * button and strip overlay are not touched here.
     */
    private void setViewsVisibility(boolean value) {
        if (value) {
            mainChart.setVisibility(VISIBLE);
            if (osciChart != null) osciChart.setVisibility(VISIBLE);
            if (osciChart2 != null) osciChart2.setVisibility(VISIBLE);
            underView.setVisibility(VISIBLE);
            if (fullscreenBtn != null) fullscreenBtn.setVisibility(VISIBLE);
            if (switchPanel != null) switchPanel.setVisibility(VISIBLE);
            if (viewCount == 1 && !(chartToolkit.getContentLayout() instanceof ChartLandscapeQuickOrderContentLayout) && !(chartToolkit.getContentLayout() instanceof ChartOrderContentLayout)) {
                trendLineToolView.setVisibility(VISIBLE);
            }
        } else {
            mainChart.setVisibility(INVISIBLE);
            if (osciChart != null) osciChart.setVisibility(INVISIBLE);
            if (osciChart2 != null) osciChart2.setVisibility(INVISIBLE);
            underView.setVisibility(INVISIBLE);
            if (fullscreenBtn != null) fullscreenBtn.setVisibility(INVISIBLE);
            if (switchPanel != null) switchPanel.setVisibility(INVISIBLE);
            if (trendLineToolView != null) trendLineToolView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Any configuration change closes the trend line tool.
     */
    public void configurationChanged(Configuration configuration) {
        trendLineToolView.close();
    }

    /** メッセージがある場合はチャート領域に重ねて表示 */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the message box covers the chart panes. The box spans the
        // width inside the main chart's side margins and the height inside its top/bottom margins,
        // less the 15 dp axis strip. The text is centred horizontally, and subtracting the ascent
        // places the top of the text at the box's vertical middle.
        super.dispatchDraw(canvas);
        if (messageText != null) {
            ChartRender.ChartBorder margin = mainChart.getMargin();
            float density = getResources().getDisplayMetrics().density;
            float areaW = (float) getWidth() - (float) margin.left_right();
            float areaH = (float) getHeight() - (float) margin.top_bottom() - 15 * density;
            RectF messageRect = new RectF();
            messageRect.left = (float) margin.left;
            messageRect.top = (float) margin.top;
            messageRect.right = messageRect.left + areaW;
            messageRect.bottom = messageRect.top + areaH - 0.5f * density;
            Paint paint = new Paint();
            ChartCommonSettings chartCommonSetting = chartToolkit.getChartCommonSetting();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(chartCommonSetting.cl_background);
            canvas.drawRect(messageRect, paint);
            paint.setStrokeWidth(density * 0.8f);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(chartCommonSetting.cl_frame);
            canvas.drawRect(messageRect, paint);
            Rect textBounds = new Rect();
            Paint.FontMetrics fontMetrics = messagePaint.getFontMetrics();
            messagePaint.getTextBounds(messageText, 0, messageText.length(), textBounds);
            int text_x = (int) margin.left + (int) areaW / 2 - textBounds.width() / 2;
            int text_y = (int) margin.top + (int) areaH / 2;
            canvas.drawText(messageText, text_x, text_y - fontMetrics.ascent, messagePaint);
        }
    }

    /**
     * The right edge passed on is the plot width plus the scroll remainder plus one candle width,
     * so the partially shown candle is included in the labels.
     */
    public ArrayList<Tuple2<Float, String>> getTimeLines(){
        if(timeLines == null){
            ChartRender.ChartBorder margin = mainChart.getMargin();
            double rightEndX = mainChart.getWidth() - margin.left_right() + this.zoomOffsetPixelX;
            ChartUtil.AshiIterator ashi_iterator = chartModel.getActiveAshiIterator(ashiCoordinate);
            ChartStreamManager.ChartType chartType = chartModel.candleBuilder.chartType;
            timeLines = ChartRender.getTimeLine(chartToolkit.getMainActivity(), ashi_iterator, (float) this.candleWidth, (float) (rightEndX + this.candleWidth), chartType);
        }
        return timeLines;
    }
    /**
     * Resetting to the sentinel makes the next layout place the chart at the home position.
     */
    public void homeAshiCoordinateLater() {
        ashiCoordinate = Integer.MIN_VALUE;
        invalidate();
    }

    /** 指定ピクセル分だけ表示位置をずらす(ashiCoordinateとzoomOffsetPixelXを更新) */
    public void moveAshiCoordinateWithPixelX(double diffX) {
        // Does nothing without a model or without candles, so the position is never clamped
        // against an empty series.
        if (chartModel == null) return;
        int totalAshi = chartModel.getActiveCandles().length;
        if (totalAshi == 0) return;
        // The stored remainder is folded in first, then whole candle widths are moved into shift
        // until the remainder lies between 0 and candleWidth. For example, with a width of 10,
        // remainder 0 and diffX 25, the shift is 2 and the remainder 5.
        diffX += zoomOffsetPixelX;

        int newAshiCoordinate = ashiCoordinate;
        double candleOffset = 0;

        // スクロール幅がローソク幅以上あったときの処理
        int shift = 0;
        while (diffX > candleWidth) {
            diffX -= candleWidth;
            shift++;
        }
        while (diffX < 0) {
            diffX += candleWidth;
            shift--;
        }
        newAshiCoordinate += shift;

        // スクロールした結果がまだ余白を残してる場合の処理
        double rightEndX = mainChart.chartW + diffX;
        double leftEndX = candleOffset;
        int rightEndAshiIndex = newAshiCoordinate;
        // Counts candles from the current index across the plot width plus remainder. With chartW
        // 95, width 10, remainder 5 and index 22, eleven steps are needed, giving a right-end
        // index of 33.
        while (rightEndX >= leftEndX) {
            ++rightEndAshiIndex;
            rightEndX -= candleWidth;
        }

        // 余白残しすぎの補正
        if (rightEndAshiIndex >= totalAshi) {
            // 右側に1本も載せない
            rightEndX = 0;
            // Steps back whole candles until the plot is covered, and the overhang becomes the new
            // remainder. With 30 candles, chartW 95 and width 10, ten steps give index 20 and
            // remainder 5.
            newAshiCoordinate = totalAshi;
            while (rightEndX < mainChart.chartW) {
                rightEndX += candleWidth;
                --newAshiCoordinate;
            }
            diffX = rightEndX - mainChart.chartW;
            ashiCoordinate = newAshiCoordinate;
            zoomOffsetPixelX = diffX;
            return;
        } else if (rightEndAshiIndex <= 5) {
            // 左端側へ行き過ぎた場合の補正
            double scrollWidth = 0;
            // The same covering count is taken from 5: with chartW 95 and width 10 the index
            // becomes −5 and the remainder 5.
            int lastAshiIndex = 5;
            while (scrollWidth < mainChart.chartW) {
                scrollWidth += candleWidth;
                --lastAshiIndex;
            }
            ashiCoordinate = lastAshiIndex;
            zoomOffsetPixelX = scrollWidth - mainChart.chartW;
            return;
        }

        // 通常の移動
        ashiCoordinate = newAshiCoordinate;
        zoomOffsetPixelX = diffX;
    }

    /** 水平クロスライン移動中かどうか */
    public boolean isMovingCrossLineHorizontal() {
        // True for both CROSS_LINE and CROSS_LINE_H, so the combined mode moves the horizontal
        // line too.
        return tapMode == CHART_TAP_MODE.CROSS_LINE || tapMode == CHART_TAP_MODE.CROSS_LINE_H;
    }

    /** 垂直クロスライン移動中かどうか */
    public boolean isMovingCrossLineVertical() {
        return tapMode == CHART_TAP_MODE.CROSS_LINE || tapMode == CHART_TAP_MODE.CROSS_LINE_V;
    }

    /**
     * Hook for subclasses, called at the end of onLoaded after the technical calculation has been
     * started.
     */
    protected void onChartLoaded(){
    }

    /**
     * Data is recomputed in every pane before any invalidate, so the redraw sees fresh values. The
     * detail text is rebuilt last because its height can change the layout.
     */
    public void onDataUpdated() {
        // 各チャートの計算処理
        mainChart.updateData();
        // Oscillator panes exist only for the first two oscillator kinds, so each call is guarded.
        if (osciChart != null) osciChart.updateData();
        if (osciChart2 != null) osciChart2.updateData();
        // Dropping the time-axis cache makes getTimeLines rebuild it for the new data.
        timeLines = null;
        // 再描画
        mainChart.invalidate();
        if (osciChart != null) osciChart.invalidate();
        if (osciChart2 != null) osciChart2.invalidate();
        underView.invalidate();
        if (magnifierView != null && magnifierView.getVisibility() == VISIBLE) magnifierView.invalidate();
        // The text is rebuilt every time, even when detail display is off, because the heikin-ashi
        // line does not depend on that flag.
        techTrendParamTexts = makeTechTrendDetail();
        // A relayout is requested only when detail is on, the switch panel is visible, the panel
        // sits at the top and the measured text height has changed. A hidden panel returns early
        // without updating techDetailH.
        if (chartToolkit.getChartCommonSetting().is_show_technical_detail) {
            // 移動平均の詳細表示が追加された場合は表示のためにレイアウトのやり直しが必要
            if (switchPanel == null || switchPanel.getVisibility() != VISIBLE) return;

            if (chartToolkit.getChartCommonSetting().quick_panel_position.isTop()) {
                int techDetailNewH = techTrendParamTexts.measureHeight(getContext(), mainChart.chartW);
                if (techDetailH != techDetailNewH) {
                    requestLayout();
                    invalidate();
                }
                techDetailH = techDetailNewH;
            }
        } else {
            // With detail display off, the rebuilt text is cleared so onLayout measures no detail
            // lines.
            techTrendParamTexts.clear();
        }
    }

    /**
     * Shows the error text over hidden panes; onLoaded is what clears it again.
     */
    public void onErrorOccurred() {
        setMessage("エラーが発生しました");
        setViewsVisibility(false);
        requestLayout();
        invalidate();
    }

    protected void onChartOrderCheckChanged(boolean checked) {
    }

    protected void onQuickOrderCheckChanged(boolean checked) {
    }

    /** クロスラインを最新足の位置へ移動する */
    public void setCrossLineToNowAndLatestPosition() {
        // With two bars, the price is the mid of both closes; with one bar, its close; with none,
        // the price field is left unchanged and the date is null.
        double crossLineValue = 0;
        Dates.DateTime crossLineDate = null;
        Tuple2<ChartStreamManager.PriceBar, ChartStreamManager.PriceBar> firstCandleAndsecondCandle = chartModel.getFirstPair();
        if (firstCandleAndsecondCandle.second != null) {
            crossLineValue = ChartUtil.calcMidPrice(firstCandleAndsecondCandle.first.close, firstCandleAndsecondCandle.second.close).toDouble();
            crossLinePrice = crossLineValue;
            crossLineDate = firstCandleAndsecondCandle.first.time;
        } else if (firstCandleAndsecondCandle.first == null) {
            crossLineValue = 0;
        } else {
            crossLineValue = firstCandleAndsecondCandle.first.closeValue;
            crossLinePrice = crossLineValue;
            crossLineDate = firstCandleAndsecondCandle.first.time;
        }
        // Offset 0 pins the cross line exactly on the chosen bar's time before the date is
        // resolved for the model's period.
        Tuple2<Dates.DateTime, Integer> timeAndOffset = new Tuple2<>(crossLineDate, 0);
        crossLineTimeAndOffset = new Tuple3<>(timeAndOffset.first, timeAndOffset.second, ChartUtil.timeAndOffsetToDate(timeAndOffset, chartModel.period));

        onDataUpdated();
    }

    /**
     * Places every child from this view's size. It first lays out the tool, the full-screen button
     * and the magnifier, then splits the height between the panes (all to main, 70/30, or
     * 60/20/20), then positions the order button and the switch panel so they avoid each other.
     * After each pane is sized, the scroll position is normalised and re-clamped.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ChartRender.ChartBorder margin_value = null;

        float densitiy = getResources().getDisplayMetrics().density;
        int w = r - l;
        int h = b - t;

        // Height of the time-axis strip below the last pane.
        double unders = 15 * densitiy;
        double bord = mainChart.getMargin().bottom;
        // Each side is half a dp, and the tool view offset and the main chart's bottom margin are
        // added to two of the sides.
        margin_value = new ChartRender.ChartBorder(1 * 0.5f * densitiy, 1 * 0.5f * densitiy, 1 * 0.5f * densitiy + trendLineToolView.getOffset(), 1 * 0.5f * densitiy + bord);

        // トレンドラインツールを配置
        int tl_w = trendLineToolView.getMeasuredWidth();
        int tl_h = trendLineToolView.getMeasuredHeight();
        // The tool is pinned to the top-right corner at its measured size.
        trendLineToolView.layout(w - tl_w, 0, w, tl_h);

        // メインチャートエリアの位置を取得
        ChartRender.ChartBorder mainMargin = mainChart.getMargin();

        // The button is a square whose side equals the main chart's top margin, centred on the
        // middle of the price area and sitting inside that margin.
        if (fullscreenBtn != null) {
            double p = mainMargin.top;
            fullscreenBtn.layout((int) (w - mainChart.getPriceAreaWidth() / 2 - (p / 2)), (int) (mainMargin.top - (p)), (int) (w - mainChart.getPriceAreaWidth() / 2 + (p / 2)), (int) mainMargin.top);
        }

        // 拡大鏡
        ChartRender.ChartBorder innermainMargin = mainChart.getMargin();
        // The magnifier covers the main plot area inside the margins, excluding the tool offset
        // and the axis strip.
        int magnifier_l = l + (int) innermainMargin.left;
        int magnifier_t = t + (int) innermainMargin.top;
        int magnifier_r = magnifier_l + (int) (w - trendLineToolView.getOffset() - innermainMargin.left_right());
        int magnifier_b = magnifier_t + (int) (h - unders - innermainMargin.top_bottom());
        magnifierView.layout(magnifier_l, magnifier_t, magnifier_r, magnifier_b);

        // Each case sizes the main chart before normalising the position, then calls
        // moveAshiCoordinateWithPixelX(0) to re-clamp the position for the new width without
        // scrolling. For example, with h 600, margins 1 and an axis strip of 45, the
        // single-oscillator case gives 387.1 to the main chart and 165.9 to the oscillator.
        switch (getOscillatorCount()) {
            case 0: {
                mainChart.layout((int) margin_value.left, (int) margin_value.top, w - (int) margin_value.right, this.getHeight() - (int) (margin_value.bottom + unders) + (int) mainMargin.bottom);
                mainChart.updateChartSize();
                normalizeAshiCoordinate();
                mainChart.updateDisplayMinMax();
                underView.layout((int) margin_value.left, h - (int) (margin_value.bottom + unders + 1 * densitiy), w - (int) margin_value.right, h - (int) (margin_value.bottom + 1 * densitiy));
                underView.updateChartSize();
                moveAshiCoordinateWithPixelX(0);
                break;
            }
            case 1: {
                double mainChartHeight = (h - margin_value.top_bottom() - unders) * 0.7;
                double osciChartHeight = (h - margin_value.top_bottom() - unders) * 0.3;
                mainChart.layout((int) margin_value.left, (int) margin_value.top, w - (int) margin_value.right, (int) (margin_value.top + mainChartHeight) + (int) mainMargin.bottom);
                mainChart.updateChartSize();
                normalizeAshiCoordinate();
                mainChart.updateDisplayMinMax();
                osciChart.layout((int) margin_value.left, (int) (margin_value.top + mainChartHeight), w - (int) margin_value.right, (int) (margin_value.top + mainChartHeight + osciChartHeight));
                osciChart.updateChartSize();
                osciChart.updateDisplayMinMax();
                // The strip is pulled up 1 dp so it overlaps the pane above by one line.
                underView.layout((int) margin_value.left, (int) (margin_value.top + mainChartHeight + osciChartHeight - 1 * densitiy), w - (int) margin_value.right, (int) (margin_value.top + mainChartHeight + osciChartHeight - 1 * densitiy) + (int) unders);
                underView.updateChartSize();
                moveAshiCoordinateWithPixelX(0);
                break;
            }
            case 2: {
                double mainChartHeight = (h - margin_value.top_bottom() - unders) * 0.6;
                double osciChartHeight = (h - margin_value.top_bottom() - unders) * 0.2;
                mainChart.layout((int) margin_value.left, (int) margin_value.top, w - (int) margin_value.right, (int) (margin_value.top + mainChartHeight) + (int) mainMargin.bottom);
                mainChart.updateChartSize();
                normalizeAshiCoordinate();
                mainChart.updateDisplayMinMax();
                osciChart.layout((int) margin_value.left, (int) (margin_value.top + mainChartHeight), w - (int) margin_value.right, (int) (margin_value.top + mainChartHeight + osciChartHeight));
                osciChart.updateChartSize();
                osciChart.updateDisplayMinMax();
                osciChart2.layout((int) margin_value.left, (int) (margin_value.top + mainChartHeight + osciChartHeight), w - (int) margin_value.right, (int) (margin_value.top + mainChartHeight + osciChartHeight + osciChartHeight));
                osciChart2.updateChartSize();
                osciChart2.updateDisplayMinMax();
                underView.layout((int) margin_value.left, (int) (margin_value.top + mainChartHeight + osciChartHeight + osciChartHeight - 1 * densitiy), w - (int) margin_value.right, (int) (margin_value.top + mainChartHeight + osciChartHeight + osciChartHeight - 1 * densitiy) + (int) unders);
                underView.updateChartSize();
                moveAshiCoordinateWithPixelX(0);
                break;
            }
        }
        // The button keeps its current vertical place, and its left edge is clamped between 1 dp
        // inside the plot and the price area minus its own width.
        if (chartOrderButton != null && chartOrderButton.getVisibility() == VISIBLE) {

            // X座標
            int row_min_x = (int) (mainChart.getMargin().left + getResources().getDisplayMetrics().density * 1);
            int row_max_x = (int) (mainChart.getRight() - mainChart.getPriceAreaWidth() - chartOrderButton.getMeasuredWidth());
            int row_left_x = chartOrderButton.getLeft();
            int bo_left_x = Math.min(Math.max(row_left_x, row_min_x), row_max_x);
            // Y座標
            int bo_top_y = chartOrderButton.getTop();
            int bo_bottom_y = chartOrderButton.getBottom();
            // 注文ボタンレイアウト位置決定
            chartOrderButton.layout(bo_left_x, bo_top_y, bo_left_x + chartOrderButton.getMeasuredWidth(), bo_bottom_y);
        }
        // In the top positions the panel starts below the technical detail text. If it would
        // overlap the visible order button, it jumps to the opposite vertical edge. A hidden
        // button yields an empty rect, which never intersects.
        if (switchPanel != null && switchPanel.getVisibility() == VISIBLE) {
            // 注文ボタンと重ならないように調整
            switchPanel.invalidate();
            int sp_w = switchPanel.getMeasuredWidth();
            int sp_h = switchPanel.getMeasuredHeight();
            int margin = (int) (densitiy * 2);

            int sp_min_x = mainChart.getLeft() + (int) mainMargin.left + margin;
            int sp_max_x = mainChart.getRight() - (int) mainChart.getPriceAreaWidth() - margin;
            int sp_max_y = mainChart.getBottom() - (int) mainMargin.bottom - margin;
            int sp_left_x = sp_min_x;
            int sp_top_y = sp_max_y - sp_h;

            Rect order_rect = (chartOrderButton != null && chartOrderButton.getVisibility() == VISIBLE) ? new Rect(chartOrderButton.getLeft(), chartOrderButton.getTop(), chartOrderButton.getRight(), chartOrderButton.getBottom()) : new Rect(0, 0, 0, 0);

            ChartEnums.SwitchPosition quick_panel_position = chartToolkit.getChartCommonSetting().quick_panel_position;
            if (quick_panel_position == ChartEnums.SwitchPosition.LEFT_TOP) {
                int tech_h = techTrendParamTexts.measureHeight(getContext(), mainChart.chartW);
                sp_left_x = sp_min_x;
                sp_top_y = mainChart.getTop() + tech_h + (int) mainMargin.top + margin;
                if ((new Rect(sp_left_x, sp_top_y, sp_left_x + sp_w, sp_top_y + sp_h)).intersect(order_rect)) {
                    sp_top_y = sp_max_y - sp_h;
                }
                switchPanel.layout(sp_left_x, sp_top_y, sp_left_x + sp_w, sp_top_y + sp_h);
            } else if (quick_panel_position == ChartEnums.SwitchPosition.LEFT_BOTTOM) {
                sp_left_x = sp_min_x;
                sp_top_y = sp_max_y - sp_h;
                if ((new Rect(sp_left_x, sp_top_y, sp_left_x + sp_w, sp_top_y + sp_h)).intersect(order_rect)) {
                    int tech_h = techTrendParamTexts.measureHeight(getContext(), mainChart.chartW);
                    sp_top_y = mainChart.getTop() + tech_h + (int) mainMargin.top + margin;
                }
                switchPanel.layout(sp_left_x, sp_top_y, sp_left_x + sp_w, sp_top_y + sp_h);
            } else if (quick_panel_position == ChartEnums.SwitchPosition.RIGHT_TOP) {
                int tech_h = techTrendParamTexts.measureHeight(getContext(), mainChart.chartW);
                sp_left_x = sp_max_x - sp_w;
                sp_top_y = mainChart.getTop() + tech_h + (int) mainMargin.top + margin;
                if ((new Rect(sp_left_x, sp_top_y, sp_left_x + sp_w, sp_top_y + sp_h)).intersect(order_rect)) {
                    sp_top_y = sp_max_y - sp_h;
                }
                switchPanel.layout(sp_left_x, sp_top_y, sp_left_x + sp_w, sp_top_y + sp_h);
            } else if (quick_panel_position == ChartEnums.SwitchPosition.RIGHT_BOTTOM) {
                sp_left_x = sp_max_x - sp_w;
                sp_top_y = sp_max_y - sp_h;
                if ((new Rect(sp_left_x, sp_top_y, sp_left_x + sp_w, sp_top_y + sp_h)).intersect(order_rect)) {
                    int tech_h = techTrendParamTexts.measureHeight(getContext(), mainChart.chartW);
                    sp_top_y = mainChart.getTop() + tech_h + (int) mainMargin.top + margin;
                }
                switchPanel.layout(sp_left_x, sp_top_y, sp_left_x + sp_w, sp_top_y + sp_h);
            }
        }

        // The overlay strip sits directly above the axis strip with the same width and height.
        underExtendView.layout(underView.getLeft(), underView.getTop()-(int)unders, underView.getRight(), underView.getTop());
        underExtendView.updateChartSize();

        // The width may have changed, so the time-axis cache is rebuilt on next use.
        timeLines = null;
    }

    /**
     * Reverses the loading and error state: clears the message, shows the views, starts the
     * technical calculation and then calls the subclass hook.
     */
    public void onLoaded() {
        setMessage(null);
        setViewsVisibility(true);
        requestLayout();
        invalidate();

        chartToolkit.kickTechnicalCalculation();

        onChartLoaded();
    }

    /**
     * Measures every child unconstrained; the children are sized for real in onLayout. This view
     * reports a fixed 100×100 regardless of the specs, and the full-screen button is not measured
     * here because onLayout gives it explicit bounds.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(mainChart, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(underView, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(trendLineToolView, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (switchPanel != null) measureChild(switchPanel, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (chartOrderButton != null) measureChild(chartOrderButton, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(magnifierView, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        measureChild(underExtendView, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(100, 100);
    }

    /**
     * Forwards only when a listener is set.
     */
    public void onMovedHorizontalCrossLine(double value) {
        if (crossLineListener != null) {
            crossLineListener.onMovedHorizontal(value);
        }
    }

    public void onMovedVerticalCrossLine(Tuple3<Dates.DateTime, Integer, Dates.DateTime> timeAndOffsetAndDate) {
        if (crossLineListener != null) {
            crossLineListener.onMovedVertical(timeAndOffsetAndDate);
        }
    }

    /**
     * Persists the position before closing the tool, so the saved values reflect the last scroll.
     */
    public void pause() {
        saveSettings();
        trendLineToolView.close();
    }

    /**
     * Requires chartModel to be set already. The model is put back to idle, panes are hidden
     * behind the loading text and rebound to the model, and they stay hidden until onLoaded.
     */
    public void resume() {
        chartModel.state = ChartDataManager.ChartState.idle;
        setMessage("読み込み中…");
        setViewsVisibility(false);

        mainChart.changeModel();
        if (osciChart != null) osciChart.changeModel();
        if (osciChart2 != null) osciChart2.changeModel();

        onDataUpdated();
    }

    /**
     * A model with a different candle builder resets the view to its home position. A different
     * instance has the old model reset and dropped before the new one is bound, given a
     * back-reference to this view and shared with the trend line model.
     */
    public void setChartModel(ChartDataManager model) {
        // model is dereferenced here, so a null argument is not accepted.
        if (this.chartModel != null && !model.candleBuilder.equals(this.chartModel.candleBuilder)) {
            homeAshiCoordinateLater();
        }
        if (this.chartModel != null && this.chartModel != model) {
            this.chartModel.reset();
            this.chartModel = null;
        }

        this.chartModel = model;
        chartModel.chartView = this;
        chartModel.state = ChartDataManager.ChartState.idle;

        mainChart.changeModel();
        if (osciChart != null) osciChart.changeModel();
        if (osciChart2 != null) osciChart2.changeModel();

        chartToolkit.getMainActivity().trendLineModel.setChartModel(chartModel);

        setMessage("読み込み中…");
        setViewsVisibility(false);
        onDataUpdated();
    }

    public void setCrossLineListener(CrossLineListener listener) {
        crossLineListener = listener;
    }

    /**
     * Empty and null both mean "no message", which stops dispatchDraw from drawing the box.
     */
    public void setMessage(String message) {
        if (message == null || message.isEmpty()) messageText = null;
        else messageText = message;
    }

    /** ズーム実行 */
    public void updateCandleWidth(double candleWidth, PointF pointInView) {
        // Here candleWidth is the requested width, and this.candleWidth is the current one.
        float density = getResources().getDisplayMetrics().density;

        double newCandleWidth = candleWidth;

        // The width is clamped to 1.5–20 dp, and an unchanged result returns without moving or
        // redrawing.
        double TAP_RANGE = density * 1.5f; // デフォルト 1.5
        double minCandleWidth = TAP_RANGE;
        double maxCandleWidth = density * 20;
        if (newCandleWidth < minCandleWidth)
            newCandleWidth = minCandleWidth;
        else if (newCandleWidth > maxCandleWidth)
            newCandleWidth = maxCandleWidth;
        if (newCandleWidth == this.candleWidth) { // 変化なし
            return;
        }

        // Counts candle slots from the right edge until the slot under the touch is found. With
        // chartW 100, a new width of 12 and x 70, slots start at 88 and then 76, then 64 < 70 ≤ 76
        // stops the count at 2.
        int moveAshi = 0;
        double i = mainChart.chartW - newCandleWidth;
        while (i + newCandleWidth > 0) {
            if (i < pointInView.x && pointInView.x <= i + newCandleWidth) { // 補正ローソクだけ
                break;
            }
            ++moveAshi;
            i -= newCandleWidth;
        }
        // The shift keeps the touched candle's centre roughly in place: moving from width 10 to 12
        // with 2 slots gives (2 + 0.5) × 2 = 5 pixels.
        double diffX = (moveAshi + 0.5) * (newCandleWidth - this.candleWidth);
        this.candleWidth = newCandleWidth;
        moveAshiCoordinateWithPixelX(diffX);

        onDataUpdated();
    }

    public ChartSwitchPanel getSwitchPanel() {
        return switchPanel;
    }

    public ChartOrderButton getChartOrderButton() {
        return chartOrderButton;
    }

    /**
     * Both getters return false when there is no switch panel.
     */
    public boolean getChartOrderChecked() {
        return switchPanel != null ? switchPanel.chartOrderBtn.isChecked() : false;
    }

    public boolean getQuickOrderChecked() {
        return switchPanel != null ? switchPanel.quickOrderBtn.isChecked() : false;
    }

    /**
     * Checking one order mode unchecks the other and writes both flags to the common setting;
     * unchecking leaves the other mode as it was.
     */
    public void setChartOrderChecked(boolean status) {
        if (switchPanel == null) return;
        switchPanel.chartOrderBtn.setChecked(status);
        chartToolkit.getChartCommonSetting().is_available_chart_order = status;
        if (status) {
            switchPanel.quickOrderBtn.setChecked(false);
            chartToolkit.getChartCommonSetting().is_available_quick_order = false;
        }
    }

    public void setQuickOrderChecked(boolean status) {
        if (switchPanel == null) return;
        switchPanel.quickOrderBtn.setChecked(status);
        chartToolkit.getChartCommonSetting().is_available_quick_order = status;
        if (status) {
            switchPanel.chartOrderBtn.setChecked(false);
            chartToolkit.getChartCommonSetting().is_available_chart_order = false;
        }
    }

    /**
     * Resets the bound model and releases the magnifier before the position and candle width are
     * saved.
     */
    public void dispose() {
        if (chartModel != null) {
            chartModel.reset();
        }
        if (magnifierView != null) {
            magnifierView.dispose();
        }
        saveSettings();
    }

} // end class ChartView
