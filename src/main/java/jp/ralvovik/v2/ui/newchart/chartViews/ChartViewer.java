/*
 * Abstract Android view that turns touches on a chart into chart state and draws the lines that
 * state describes. Touch events pass through a pinch detector, which changes candle width, and
 * then a gesture detector, where a double tap clears the cross line and a long press toggles
 * fullscreen. Remaining events go to scrolling or to subclass hooks, and a release commits any
 * moving trend line. Pixel, ashi-coordinate, time-plus-offset and price conversions depend on
 * chartW, chartH, displayMin, displayMax and getMargin(), and the drawing, hit-testing and
 * scale-line methods build on those conversions. Shared state such as tapMode, ashiCoordinate,
 * candleWidth, zoomOffsetPixelX and movingTrendLine lives on parentView, and most changes end with
 * parentView.onDataUpdated().
 */
package jp.ralvovik.v2.ui.newchart.chartViews;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ralvovik.settings.AppSettings;
import jp.ralvovik.model.ChartDataManager;
import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.Dates;
import jp.ralvovik.util.SafeMath;
import jp.ralvovik.v2.ui.newchart.ChartLine;
import jp.ralvovik.v2.ui.newchart.ChartRender;
import jp.ralvovik.v2.ui.newchart.ChartToolkit;
import jp.ralvovik.v2.ui.newchart.ChartUtil;
import jp.ralvovik.v2.ui.newchart.setting.ChartCommonSettings;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;
import jp.ralvovik.v2.ui.newchart.trend_line.TrendLineModel;
import jp.ralvovik.v2.util.Tuple2;
import jp.ralvovik.v2.util.Tuple3;

public abstract class ChartViewer extends View {
    // タップ判定の範囲(dp)
    private static final int TAP_RANGE = 13;

    /**
     * Selects the stroke style. ACTIVE variants double the stroke width where the draw methods
     * check for them, TREND_LINE_MOVING draws a dash-dot pattern with end markers, and the
     * CHART_ORDER types triple the width in drawHorizontalLine.
     */
    protected enum CHART_LINE_TYPE {
        CURRENT_PRICE_LINE,     // 現在値のライン
        AVERAGE_PRICE_LINE,     // 平均取得値のライン
        CROSS_LINE,             // 十字線 縦横同時
        CROSS_LINE_ACTIVE,      // 十字線 タップ時の太線表示
        TREND_LINE,             // トレンドライン
        TREND_LINE_ACTIVE,      // トレンドライン タップ時の太線表示
        TREND_LINE_MOVING,      // 移動中のトレンドライン/2点独立
        CHART_ORDER,
        CHART_ORDER_ACTIVE
    }

    /**
     * Holds almost all interaction state this class reads and writes (tap mode, scroll position,
     * candle width, cross-line values, the moving trend line), so several chart views can share
     * one set of values.
     */
    public ChartView parentView; ///*親のビュー*/
    protected final ChartToolkit chartToolkit; /*ChartToolkit*/
    /**
     * Set once from the toolkit's common chart settings; the methods below read those settings
     * through chartToolkit directly.
     */
    protected ChartCommonSettings mapHandleColor; /*Map Handle の色*/

    public AppSettings.TechnicalInfoMap technicalSetting;

    /**
     * Width in dp, not pixels; getPriceAreaWidth multiplies by display density, so 45 dp at
     * density 2.0 gives 90 px.
     */
    public double PRICE_AREA_WIDTH = 45; //デフォルト45dp, チャート画面右側の間隔(DP)

    /*------------------------------------*/
    //チャート表示のための計算プロパティ
    public double screenW = Double.NaN;
    /**
     * All four sizes start as NaN and are expected to be assigned by the subclass; until then
     * every conversion built on them yields NaN.
     */
    public double screenH = Double.NaN;
    public double chartW = Double.NaN;
    public double chartH = Double.NaN;
    /**
     * The price range mapped onto chartH. Most draw methods accept prices in the half-open range
     * [displayMin, displayMax), while the touch-to-price checks accept displayMax itself.
     */
    public double displayMin = Double.NaN; //スクリーンに表示されている最低値
    public double displayMax = Double.NaN; //スクリーンに表示されている最高値

    /*------------------------------------*/
    /*
     * タッチの移動状況を保持
     */
    //タッチした最初の座標
    protected PointF tapInPoint;
    //タッチ開始時の足座標
    protected int tapInAshiCoordinate;

    /*------------------------------------*/

    public Double[] scaleLineData = {}; /*スケール線の描画を行うためのデータ*/

    /**
     * Wires the view to the toolkit and parent, then installs the pinch, gesture and raw touch
     * handling that drive all interaction.
     */
    public ChartViewer(ChartToolkit chartToolkit, ChartView parentView) {
        super(chartToolkit.getMainActivity());

        this.chartToolkit = chartToolkit;
        this.parentView = parentView;
        this.technicalSetting = chartToolkit.getAppSettings().getTechnicalSettings();
        mapHandleColor = chartToolkit.getChartCommonSetting();

        // Makes this view draw through a software layer instead of a hardware layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        //ピンチ操作したらキャンドルサイズ変更
        final ScaleGestureDetector detector = new ScaleGestureDetector(chartToolkit.getMainActivity(),
                new ScaleGestureDetector.OnScaleGestureListener() {
                    // Span and candle width are captured once per pinch, so each onScale scales
                    // from the gesture's start instead of compounding the change event by event.
                    private float startSpan;
                    private double startCandleWidth;
                    private PointF p = new PointF();

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        // Leaving SCALING lets the next touch sequence pick its own mode.
                        ChartViewer.this.parentView.tapMode = ChartView.CHART_TAP_MODE.UNKNOWN;
                    }

                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // Marks the pinch so the touch listener and other code can tell that
                        // scaling is under way.
                        ChartViewer.this.parentView.tapMode = ChartView.CHART_TAP_MODE.SCALING;

                        startCandleWidth = ChartViewer.this.parentView.candleWidth;
                        startSpan = detector.getCurrentSpan();
                        // The focus is fixed at the start of the pinch, so the candle width is
                        // always changed around the same anchor even if the fingers drift.
                        p = new PointF(detector.getFocusX(), detector.getFocusY());

                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Ratio of the current span to the span at the start. For example, a span
                        // growing from 200 px to 300 px gives 1.5, so a starting candle width of
                        // 10 becomes 15.
                        double multipler = (double) detector.getCurrentSpan() / startSpan;

                        double newCandleWidth = startCandleWidth * multipler;

                        ChartViewer.this.parentView.updateCandleWidth(newCandleWidth, p);

                        return true;
                    }
                });

        final GestureDetector detector1 = new GestureDetector(chartToolkit.getMainActivity(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // While the trend line tool is open, a double tap is consumed without
                        // clearing the cross line.
                        if (ChartViewer.this.parentView.trendLineToolView.isOpen()) {
                            return true;
                        }

                        // 十字線を消去する
                        ChartViewer.this.parentView.crossLineTimeAndOffset = null;
                        ChartViewer.this.parentView.crossLinePrice = Double.NaN;
                        ChartViewer.this.parentView.onDataUpdated();
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        // A long press outside the chart area does nothing.
                        if (!isChartScreen(new PointF(e.getX(), e.getY()))) {
                            return;
                        }

                        // フルスクリーンを切り替える
                        if(ChartViewer.this.parentView.fullscreenBtn != null) {
                            // Goes through the button's own click listener, so fullscreen toggles
                            // by the same path as pressing the button.
                            ChartViewer.this.parentView.fullscreenBtn.callOnClick();
                        }
                    }
                });


        // Order matters: the scale detector always sees the event first, and while a pinch is in
        // progress the event stops there, so two-finger moves never also scroll or move lines.
        setOnTouchListener((v, event) -> {

            detector.onTouchEvent(event);

            if (detector.isInProgress()) {
                return true;
            }

            // When the gesture detector reports the event as handled, as with a double tap, the
            // mode and line handling below is skipped for it.
            if (detector1.onTouchEvent(event)) {
                return true;
            }

            // On release the mode always returns to UNKNOWN, ending scrolling, cross-line or
            // trend-line dragging.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.parentView.tapMode = ChartView.CHART_TAP_MODE.UNKNOWN;

                if (this.parentView.movingTrendLine != null) {
                    // A line being created or dragged is committed to the trend line store for the
                    // current context and period, then cleared and deactivated so it draws as a
                    // normal line.
                    chartToolkit.getMainActivity().trendLineModel.add(this.parentView.chartModel.context, this.parentView.chartModel.period, this.parentView.movingTrendLine);
                    this.parentView.movingTrendLine = null;
                    chartToolkit.getMainActivity().trendLineModel.deactivate();
                    /*ライン確定時の処理*/
                } else if (chartToolkit.getMainActivity().trendLineModel.getActiveTrendLine() instanceof TrendLineModel.StraightLine) {
                    chartToolkit.getMainActivity().trendLineModel.deactivate();
                }

                // Runs after tapMode has been reset, so the magnifier is hidden once the finger
                // lifts.
                showMagnifierView();

                this.parentView.onDataUpdated();
                return true;
            }

            // 座標
            PointF p = new PointF(event.getX(), event.getY());

            // The magnifier follows every down and move point, including points outside the chart
            // area.
            this.parentView.magnifierView.setTouchPoint(p);

            // The subclass decides what counts as chart area. Only ACTION_DOWN and ACTION_MOVE are
            // dispatched; other action codes, such as a second pointer going down, match neither
            // case.
            if (isChartScreen(p)) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tapInChartScreen(p);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        swipeInChartScreen(p);
                        break;
                }
            } else {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tapOutOfChartScreen(p);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        swipeOutOfChartScreen(p);
                        break;
                }
            }

            // Checked after the handlers because they may have switched tapMode into or out of a
            // trend line mode.
            showMagnifierView();

            // Returning true keeps this view receiving the rest of the gesture.
            return true;
        });
    }

    /**
     * 直線の座標点リストを計算します。
     *
     * @param start
     * @param end
     */
    private Tuple2<PointF, PointF> calcLinePoint(TrendLineModel.StraightLineStruct start, TrendLineModel.StraightLineStruct end) {
        // ライン描画
        Tuple2<PointF, PointF> p = getLineClientPoint(start, end);
        // Null when either end's price is NaN or either end cannot be turned into a coordinate.
        if (p == null) {
            return null;
        }

        // Each end is clipped along the line through both original points, so the clipped segment
        // keeps the same slope.
        PointF adjusted1 = clipPoint(p, p.first);
        PointF adjusted2 = clipPoint(p, p.second);

        return new Tuple2<>(adjusted1, adjusted2);
    }

    /**
     * Moves a point that lies outside a slightly enlarged chart rectangle back onto that
     * rectangle's edge by sliding it along the line.
     */
    private PointF clipPoint(Tuple2<PointF, PointF> points, PointF p) {
        // はみ出た座標をチャート端の座標に補正する

        ChartRender.ChartBorder margin = getMargin();

        // 描画範囲を拡張
        double scale = ChartUtil.getScale(chartToolkit.getMainActivity()) * 4;
        // The left limit is measured from the view origin, not from margin.left.
        double l = -scale;
        double r = margin.left + chartW + scale;
        double b = margin.top + chartH + scale;

        // はみ出た座標と上下端の座標の補正
        ChartLine chartLine = new ChartLine(points.first, points.second);
        double cx = p.x;
        double cy = p.y;
        // 左右
        if (cx < l) {
            // 左
            cx = l;
            cy = chartLine.intersectY(cx);
        } else if (cx > r) {
            // 右
            cx = r;
            cy = chartLine.intersectY(cx);
        }
        // 上下
        if (cy < 0) {
            // 上
            cy = 0;
            cx = chartLine.intersectX(cy);
        } else if (cy > b) {
            // 下
            cy = b;
            cx = chartLine.intersectX(cy);
        }

        return new PointF((float) cx, (float) cy);
    }

    /**
     * Shows the magnifier only when the setting is on and a horizontal or straight-line mode is
     * active; TREND_LINE_V is not in the list, so placing a vertical line never shows it.
     */
    private void showMagnifierView() {
        parentView.magnifierView.setVisibility(
            chartToolkit.getChartCommonSetting().is_show_trend_line_magnifier && (
                parentView.tapMode == ChartView.CHART_TAP_MODE.TREND_LINE_H ||
                        parentView.tapMode == ChartView.CHART_TAP_MODE.TREND_LINE_S ||
                        parentView.tapMode == ChartView.CHART_TAP_MODE.TREND_LINE_S_NEW ||
                        parentView.tapMode == ChartView.CHART_TAP_MODE.TREND_LINE_S_START ||
                        parentView.tapMode == ChartView.CHART_TAP_MODE.TREND_LINE_S_END
        ) ? View.VISIBLE : View.GONE);
    }

    /**
     * 起動中のトレンドラインツールにラインを追加します。
     *
     * @param p
     */
    protected boolean addTrendLine(PointF p) {
        // トレンドライン追加モードOFF
        if (!parentView.trendLineToolView.isOpen()) {
            // With the tool closed the touch is left to the caller's other handling.
            return false;
        }

        // The matagi type comes from the common settings and is stored on every line created
        // below.
        ChartEnums.AshiMatagiType matagi = ChartEnums.AshiMatagiType.getByCode(chartToolkit.getChartCommonSetting().ashi_matagi_type);

        boolean added = false;
        // 水平線
        if ((parentView.trendLineToolView.getMode() & 1) == 1) {

            double newLineInPrice = getValueFromPoint(p);
            // A horizontal line is added only at a price inside the visible range.
            if (!Double.isNaN(newLineInPrice) && newLineInPrice >= displayMin && newLineInPrice <= displayMax) {
                // 水平線追加
                TrendLineModel.HorizontalLine hl = new TrendLineModel.HorizontalLine(newLineInPrice, matagi);

                parentView.movingTrendLine = hl;

                parentView.tapMode = ChartView.CHART_TAP_MODE.TREND_LINE_H;

                added = true;
            }
        }

        // 垂直線
        if ((parentView.trendLineToolView.getMode() & 2) == 2) {
            // 垂直線の場合は場所をどこでも良いので、近い場所の足本に合わせる
            Tuple2<Dates.DateTime, Integer> timeAndOffset = getTimeOffsetFromPoint(p, true);
            if (timeAndOffset != null) {
                // Add Vertical Line
                TrendLineModel.VerticalLine vl = new TrendLineModel.VerticalLine(timeAndOffset, matagi);

                parentView.movingTrendLine = vl;

                parentView.tapMode = ChartView.CHART_TAP_MODE.TREND_LINE_V;

                added = true;
            }
        }

        // 直線
        if ((parentView.trendLineToolView.getMode() & 4) == 4 ||
                (parentView.trendLineToolView.getMode() & 8) == 8) {
            // The straight-line branch returns false here and below, which also skips the redraw
            // and tool reset at the end.
            double newLineInPrice = getValueFromPoint(p);
            if (Double.isNaN(newLineInPrice) || newLineInPrice < displayMin || newLineInPrice > displayMax) {
                return false;
            }
            Tuple2<Dates.DateTime, Integer> timeAndOffset = getTimeOffsetFromPoint(p, false);
            if (timeAndOffset == null) {
                return false;
            }

            // 始点・終点の設定
            // 開始・終了座標は同じにする
            TrendLineModel.StraightLine movingTl = null;

            // 直近足の始値、終値、高値または安値のいずれか一番近い値にスナップする。
            boolean dateTimeSnap = (parentView.trendLineToolView.getMode() & 0x10) == 0x10;
            // Example of snapping: for a candle with open 100, close 102, high 105 and low 99, a
            // touch at 104.2 snaps to 105, the closest of the four values.
            if (dateTimeSnap) {
                newLineInPrice = getNearPrice(timeAndOffset, newLineInPrice);
            }
            if ((parentView.trendLineToolView.getMode() & 4) == 4) {
                movingTl = new TrendLineModel.StraightLine(
                        timeAndOffset.first, timeAndOffset.second, newLineInPrice,
                        timeAndOffset.first, timeAndOffset.second, newLineInPrice,
                        matagi
                );
            } else {
                movingTl = new TrendLineModel.FibonacciRetracement(
                        timeAndOffset.first, timeAndOffset.second, newLineInPrice,
                        timeAndOffset.first, timeAndOffset.second, newLineInPrice,
                        matagi
                );
            }
            // アクティブ化する
            chartToolkit.getMainActivity().trendLineModel.setActiveTrendLine(movingTl);

            parentView.movingTrendLine = movingTl;

            parentView.tapMode = ChartView.CHART_TAP_MODE.TREND_LINE_S_NEW;

            added = true;
        }

        // After a line has been placed, the screen redraws and the tool's state is reset.
        if (added) {
            parentView.onDataUpdated();

            parentView.trendLineToolView.reset();
        }

        return added;
    }

    /**
     * 足座標をスクリーンのX軸の座標に変換します。
     *
     * @param ashiCoordinate
     */
    public double ashiCoordinateToClientPosX(int ashiCoordinate) {
        // Coordinates grow to the left: parentView.ashiCoordinate sits at the right edge, and half
        // a candle is subtracted to reach its centre. Example: chartW 300, zoom offset 0, candle
        // width 10, left margin 0, parentView.ashiCoordinate 50; coordinate 50 maps to 295 and
        // coordinate 52 to 275.
        ChartRender.ChartBorder margin = getMargin();
        return chartW + parentView.zoomOffsetPixelX - (ashiCoordinate - parentView.ashiCoordinate) * parentView.candleWidth - (parentView.candleWidth / 2) + margin.left;
    }

    /***
     * 指定の時間・オフセットのX座標 と 日時 を計算します。
     *
     * @param timeAndOffset
     * @param currentDate   省略可
     * @return 座標と日時
     */
    protected Tuple2<Double, Dates.DateTime> calcPosAndTime(Tuple2<Dates.DateTime, Integer> timeAndOffset, Dates.DateTime currentDate, boolean forceDate) {
        // Null means nothing should be drawn, and every failure below also returns null.
        if (timeAndOffset == null) {
            return null;
        }

        // 足座標から位置を算出する
        Integer idx = parentView.chartModel.estimateIndex(currentDate, parentView.chartModel.period);
        if (idx == null) {
            idx = timeAndOffsetToCoordinate(timeAndOffset.first, timeAndOffset.second);
        }
        if (idx == null) {
            return null;
        }

        double x = ashiCoordinateToClientPosX(idx);
        if (Double.isNaN(x)) {
            return null;
        }

        // チャートエリア内にない場合は表示しない
        ChartRender.ChartBorder margin = getMargin();
        // A line right of the chart, or at or left of its left edge, is not drawn.
        if (x > chartW + margin.left) {
            return null;
        } else if (x <= 0 + margin.left) {
            return null;
        }

        // For a non-negative index, forceDate replaces a given date with the candle's time. A
        // negative index means a position left of the data, which carries no date.
        if (idx >= 0) {
            // 既に日付が指定されている場合は指定の日付を使う
            if (currentDate == null || forceDate) {
                currentDate = coordinateToDate(idx);
            }
        } else {
            // 左に移動させた場合は日付情報は無し
            currentDate = null;
        }

        return new Tuple2<>(x, currentDate);
    }

    /**
     * スクリーンのX座標を足座標に変換します。
     *
     * @param clientX
     */
    public int clientToAshiCoordinate(double clientX) {
        ChartRender.ChartBorder margin = getMargin();
        // Inverse of ashiCoordinateToClientPosX without the half-candle shift; the int cast
        // truncates toward zero. With the same example numbers, x 275 gives 25 / 10 = 2.5,
        // truncated to 2, so coordinate 52; x 295 gives 0.5, truncated to 0, so 50.
        return (int) ((chartW + parentView.zoomOffsetPixelX - (clientX - margin.left)) / parentView.candleWidth) + parentView.ashiCoordinate;
    }

    /**
     * スクリーンのX座標を時間・オフセットに変換します。
     *
     * @param clientX
     */
    public Tuple2<Dates.DateTime, Integer> clientToTimeAndOffset(double clientX) {
        // 足座標・オフセットの取得
        Tuple2<Integer, Integer> result = toCoordinateAndOffset(clientToAshiCoordinate(clientX));
        ChartDataManager chartModel = parentView.chartModel;
        int coord = result.first;
        // The time is read from buffers.candles, and clamping used the active candles' length; a
        // coordinate outside the buffer yields a null time rather than an exception.
        Dates.DateTime time = coord >= 0 && coord < chartModel.buffers.candles.length ? chartModel.buffers.candles[coord].time : null;
        int offset = result.second;

        return new Tuple2<>(time, offset);
    }

    /**
     * スクリーンのY座標を実際の価格に変換します。
     *
     * @param clientY
     */
    public double clientToValue(double clientY) {
        // clientY is measured from the chart's top edge; getValueFromPoint subtracts margin.top
        // before calling the same conversion.
        return ChartRender.clientToValue(chartH, displayMin, displayMax, clientY);
    }

    /**
     * 足座標を日付に変換します。
     *
     * @param ashiCoordinate
     */
    public Dates.DateTime coordinateToDate(int ashiCoordinate) {
        // Null when the model has no candle at that coordinate, which calcPosAndTime passes on as
        // a missing date.
        ChartStreamManager.PriceBar candle = parentView.chartModel.getCandleAt(ashiCoordinate);
        if (candle != null) {
            return candle.time;
        }
        return null;
    }

    /**
     * フィボナッチ・リトレースメントをキャンバス上に描画します。
     */
    protected void drawFiboRet(Canvas canvas, CHART_LINE_TYPE type, ChartRender.DrawSetting setting, TrendLineModel.StraightLineStruct start, TrendLineModel.StraightLineStruct end) {
        // The base line is drawn first with clipped ends, then the unclipped ends are recomputed
        // and written into drawPoint, overwriting the clipped ones. The level heights therefore
        // follow the true line even when its ends are off screen.
        drawStraightLine(canvas, type, setting, start, end);
        Tuple2<PointF, PointF> p = getLineClientPoint(start, end);
        if (p == null) {
            return;
        }

        start.drawPoint = p.first;
        end.drawPoint = p.second;

        // Levels are percentages of the vertical distance from start to end; values above 100
        // extend beyond the end point.
        double[] retLv = new double[]{0, 23.6, 38.2, 50.0, 61.8, 76.4, 100, 161.8, 261.8, 423.6};

        float displayScale = ChartUtil.getScale(chartToolkit.getMainActivity());
        // Dash-dot pattern scaled by display scale: 8 on, 2 off, 1 on, 2 off.
        float[] dot = new float[]{
                8 * displayScale,
                2 * displayScale,
                1 * displayScale,
                2 * displayScale
        };

        ChartRender.ChartBorder margin = getMargin();
        double rightMargin = margin.left + chartW - 1;
        double bottomMargin = margin.top + chartH - 1;
        // Each level runs from the leftmost end to the chart's right edge; if even that end is at
        // or past the edge, nothing is drawn.
        double drawStartPointX = Math.min(start.drawPoint.x, end.drawPoint.x);
        if (drawStartPointX >= rightMargin) {
            // 描画開始点が右端以降にある場合は描画しない
            return;
        }
        // チャートエリアによるクリッピング
        canvas.save();
        // The clip stops 1 px inside the right and bottom edges, and restore at the end undoes it.
        canvas.clipRect((float) margin.left, (float) margin.top, (float) rightMargin, (float) bottomMargin);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(setting.strokeColor);
        DashPathEffect effect;
        for (double lv : retLv) {
            // 0 % falls on the start point and 100 % on the end point. Example: start y 400 and
            // end y 200 put 61.8 % at 400 - 200 × 0.618 = 276.4 and 161.8 % at 76.4.
            double drawPointY = start.drawPoint.y - ((start.drawPoint.y - end.drawPoint.y) * (lv / 100));
            // Levels above the view top or below the chart bottom are skipped together with their
            // label; the upper test uses 0 rather than margin.top.
            if (drawPointY < 0 || bottomMargin < drawPointY) {
                continue;
            }

            // ラインの描画開始X座標
            double diff = Math.max(drawStartPointX, margin.left);

            if (SafeMath.isNotFinite(diff) || SafeMath.isNotFinite(drawPointY) || SafeMath.isNotFinite(rightMargin) || SafeMath.isNotFinite(drawPointY)) {
                continue;
            }

            // Only the 0 % and 100 % lines follow the line type, solid or bold or dashed; for any
            // other type only their labels are drawn.
            if (lv == 0.0 || lv == 100.0) {
                boolean drawLine = true;
                switch (type) {
                    case TREND_LINE:
                        paint.setStrokeWidth(setting.strokeWidth);
                        break;
                    case TREND_LINE_ACTIVE:
                        paint.setStrokeWidth(setting.strokeWidth * 2);
                        break;
                    case TREND_LINE_MOVING:
                        paint.setStrokeWidth(setting.strokeWidth);
                        effect = new DashPathEffect(dot, 0);
                        paint.setPathEffect(effect);
                        break;
                    default:
                        // 線は描画せず、ラベルのみ描画する
                        drawLine = false;
                        break;
                }
                if (drawLine) {
                    canvas.drawLine((float) diff, (float) drawPointY, (float) rightMargin, (float) drawPointY, paint);
                }
            } else {
                paint.setStrokeWidth(setting.strokeWidth);
                effect = new DashPathEffect(dot, 0);
                paint.setPathEffect(effect);
                canvas.drawLine((float) diff, (float) drawPointY, (float) rightMargin, (float) drawPointY, paint);
            }
            // Clearing the dash effect each pass keeps a solid 100 % line from inheriting the
            // dashes of the levels before it; stroke width is set anew in every drawing branch.
            paint.setPathEffect(null);

            // ラベルを描画
            String caption = String.format("%.1f%%", lv);
            ChartRender.drawHorizontalValue(chartToolkit.getMainActivity(), canvas, drawPointY, chartH, chartW, margin, setting, caption);
        }
        canvas.restore();
    }

    protected void drawHorizontalLabel(Canvas canvas, CHART_LINE_TYPE type, ChartRender.DrawSetting setting, double price) {
        ChartDataManager chartModel = parentView.chartModel;
        // Price text uses the context's effective decimal digits with grouping; NaN gives an empty
        // string, but the overload below returns early on NaN anyway.
        String priceString = Double.isNaN(price) ? "" : Dates.DecimalField.of(price, chartModel.context.decimalEffectiveDigit).toGroupedString();
        drawHorizontalLabel(canvas, type, setting, price, priceString);
    }

    protected void drawHorizontalLabel(Canvas canvas, CHART_LINE_TYPE type, ChartRender.DrawSetting setting, double price, String caption) {
        // Same half-open price range and strict inside-chart test as drawHorizontalLine, so a
        // label never appears without its line.
        if (Double.isNaN(price) || price < displayMin || price >= displayMax) {
            return;
        }
        ChartRender.ChartBorder margin = getMargin();
        double y = ChartRender.valueToClient(chartH, displayMin, displayMax, price) + margin.top;
        if (y <= margin.top || y >= chartH + margin.top) {
            return;
        }

        boolean isActive = (type == CHART_LINE_TYPE.CROSS_LINE_ACTIVE || type == CHART_LINE_TYPE.TREND_LINE_ACTIVE);
        // The label starts at the left edge of the right-hand price area.
        double x = screenW - getPriceAreaWidth();
        // Cross-line labels use the pentagon shape and all other types a rounded rectangle; both
        // get the active look for the two ACTIVE types.
        if (type == CHART_LINE_TYPE.CROSS_LINE || type == CHART_LINE_TYPE.CROSS_LINE_ACTIVE) {
            ChartRender.drawHorizontalPentagonLabel(chartToolkit.getMainActivity(), canvas, x, y, getPriceAreaWidth(), chartH, margin, setting, caption, isActive);
        } else {
            ChartRender.drawHorizontalRoundRectLabel(chartToolkit.getMainActivity(), canvas, x, y, getPriceAreaWidth(), chartH, margin, setting, caption, isActive);
        }

    }

    /**
     * 価格水準をキャンバス上に描画します。水平線およびラベルを描画します。
     *
     * @param canvas
     * @param type
     * @param setting
     * @param price
     */
    protected void drawHorizontalLine(Canvas canvas, CHART_LINE_TYPE type, ChartRender.DrawSetting setting, double price) {
        if (Double.isNaN(price) || price < displayMin || price >= displayMax) {
            return;
        }
        ChartRender.ChartBorder margin = getMargin();
        // valueToClient measures from the chart's top, so margin.top is added to get a view
        // coordinate.
        double y = ChartRender.valueToClient(chartH, displayMin, displayMax, price);
        y += margin.top;
        if (y <= margin.top || y >= chartH + margin.top) {
            return;
        }

        // Stroke multiplier: 2 for the active cross line and active trend line, 3 for both chart
        // order types, otherwise 1.
        int lineWidthScale = 1;
        if (type == CHART_LINE_TYPE.CROSS_LINE_ACTIVE || type == CHART_LINE_TYPE.TREND_LINE_ACTIVE) {
            lineWidthScale = 2;
        } else if (type == CHART_LINE_TYPE.CHART_ORDER || type == CHART_LINE_TYPE.CHART_ORDER_ACTIVE) {
            lineWidthScale = 3;
        }

        // 描画
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // A moving horizontal line is dashed with dp-based lengths and gets fill-coloured circles
        // at both chart edges.
        if (type == CHART_LINE_TYPE.TREND_LINE_MOVING) {
            float dot1 = (float) ChartUtil.dp2px(chartToolkit.getMainActivity(), 8);
            float space1 = (float) ChartUtil.dp2px(chartToolkit.getMainActivity(), 2);
            float dot2 = (float) ChartUtil.dp2px(chartToolkit.getMainActivity(), 1);
            float space2 = (float) ChartUtil.dp2px(chartToolkit.getMainActivity(), 2);
            float[] pattern = {dot1, space1, dot2, space2};

            paint.setStrokeWidth(setting.strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(pattern, 0));
            paint.setColor(setting.strokeColor);
            canvas.drawLine((float) margin.left, (float) y, (float) (margin.left + chartW), (float) y, paint);
            paint.setPathEffect(null);


            canvas.save();

            // 両端の点を描く
            canvas.clipRect((float) margin.left, (float) margin.top, (float) (margin.left + chartW - 1), (float) (margin.top + chartH));

            double scaleFactor = 4;
            double radius = ChartUtil.dp2px(chartToolkit.getMainActivity(), scaleFactor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(setting.fillColor);
            canvas.drawCircle((float) margin.left, (float) y, (float) radius, paint);
            canvas.drawCircle((float) (margin.left + chartW), (float) y, (float) radius, paint);
            canvas.restore();
        } else {
            paint.setStrokeWidth(setting.strokeWidth * lineWidthScale);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(setting.strokeColor);
            canvas.drawLine((float) margin.left, (float) y, (float) (chartW + margin.left), (float) y, paint);
        }

        // ここから先は十字線/トレンドライン/チャート注文の時だけ
        if (type == CHART_LINE_TYPE.CROSS_LINE_ACTIVE || type == CHART_LINE_TYPE.TREND_LINE_MOVING || type == CHART_LINE_TYPE.CHART_ORDER_ACTIVE) {
            ChartDataManager chartModel = parentView.chartModel;
            String caption = Dates.DecimalField.of(price, chartModel.context.decimalEffectiveDigit).toGroupedString();
            ChartRender.drawHorizontalValue(chartToolkit.getMainActivity(), canvas, y, chartH, screenW - getPriceAreaWidth(), margin, setting, caption);
        }
    }


    /***
     * 2つの座標に直線を描画します。
     *
     */
    protected void drawStraightLine(Canvas canvas, CHART_LINE_TYPE type, ChartRender.DrawSetting setting, TrendLineModel.StraightLineStruct start, TrendLineModel.StraightLineStruct end) {
        // Skipped when either price is NaN or both ends lie on the same side outside the visible
        // range; a line that crosses the range is still drawn.
        if (Double.isNaN(start.price) || Double.isNaN(end.price) || (start.price < displayMin && end.price < displayMin) || (start.price >= displayMax && end.price >= displayMax)) {
            return;
        }

        // Null means an end could not be placed on screen.
        Tuple2<PointF, PointF> p = calcLinePoint(start, end);
        if (p == null) {
            return;
        }

        // The passed structs' drawPoint fields are overwritten with the clipped points, so callers
        // see the on-screen ends after this call.
        start.drawPoint = p.first;
        end.drawPoint = p.second;

        // 描画
        ChartRender.ChartBorder margin = getMargin();
        canvas.save();
        // Clipped 1 px inside the right and bottom edges; restore at the end removes the clip.
        canvas.clipRect((float) margin.left, (float) margin.top, (float) (margin.left + chartW - 1), (float) (margin.top + chartH - 1));
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        double scaleFactor = 4;
        double radius = ChartUtil.dp2px(chartToolkit.getMainActivity(), scaleFactor);
        if (type == CHART_LINE_TYPE.TREND_LINE_MOVING) {
            float dot1 = (float) ChartUtil.dp2px(chartToolkit.getMainActivity(), 8);
            float space1 = (float) ChartUtil.dp2px(chartToolkit.getMainActivity(), 2);
            float dot2 = (float) ChartUtil.dp2px(chartToolkit.getMainActivity(), 1);
            float space2 = (float) ChartUtil.dp2px(chartToolkit.getMainActivity(), 2);
            float[] pattern = {dot1, space1, dot2, space2};

            paint.setStrokeWidth(setting.strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(pattern, 0));
            paint.setColor(setting.strokeColor);
            canvas.drawLine((float) start.drawPoint.x, (float) start.drawPoint.y, (float) end.drawPoint.x, (float) end.drawPoint.y, paint);
            paint.setPathEffect(null);

            // End markers depend on tapMode. A new line gets circles at both ends. Otherwise,
            // S_START shows a square on the start only, S_END on the end only, S on both, and any
            // other mode shows none.
            if (parentView.tapMode != ChartView.CHART_TAP_MODE.TREND_LINE_S_NEW) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(setting.fillColor);

                List<PointF> points = new ArrayList<>();
                if (parentView.tapMode == ChartView.CHART_TAP_MODE.TREND_LINE_S_START) {
                    // 動かしている点が開始点なので、開始点のみ表示する
                    points.add(start.drawPoint);
                } else if (parentView.tapMode == ChartView.CHART_TAP_MODE.TREND_LINE_S_END) {
                    // 動かしている点が終了点なので、終了点のみ表示する
                    points.add(end.drawPoint);
                } else if (parentView.tapMode == ChartView.CHART_TAP_MODE.TREND_LINE_S) {
                    points.add(start.drawPoint);
                    points.add(end.drawPoint);
                }

                for (PointF point : points) {
                    canvas.drawRect(new RectF(point.x - (float) radius, point.y - (float) radius, point.x + (float) radius, point.y + (float) radius), paint);
                }
            } else {
                // 新規作成中は両端に点を描画する
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(setting.fillColor);
                canvas.drawCircle((float) start.drawPoint.x, (float) start.drawPoint.y, (float) radius, paint);
                canvas.drawCircle((float) end.drawPoint.x, (float) end.drawPoint.y, (float) radius, paint);
            }
        } else {
            // Only TREND_LINE_ACTIVE doubles the width here; CROSS_LINE_ACTIVE draws at normal
            // width on this path.
            paint.setStrokeWidth(setting.strokeWidth * ((type == CHART_LINE_TYPE.TREND_LINE_ACTIVE) ? 2 : 1));
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(setting.strokeColor);
            canvas.drawLine((float) start.drawPoint.x, (float) start.drawPoint.y, (float) end.drawPoint.x, (float) end.drawPoint.y, paint);

            if (type == CHART_LINE_TYPE.TREND_LINE_ACTIVE) {
                // 選択されているトレンドラインは両端に点を描画する
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(setting.fillColor);
                canvas.drawCircle((float) start.drawPoint.x, (float) start.drawPoint.y, (float) radius, paint);
                canvas.drawCircle((float) end.drawPoint.x, (float) end.drawPoint.y, (float) radius, paint);
            }
        }
        canvas.restore();
    }

    /**
     * トレンドラインの垂直線をキャンバス上に描画します。
     *
     * @param canvas
     * @param timeAndOffset
     * @param currentDate
     */
    protected void drawVerticalLine(Canvas canvas, CHART_LINE_TYPE type, ChartRender.DrawSetting setting, Tuple2<Dates.DateTime, Integer> timeAndOffset, Dates.DateTime currentDate, boolean forceDate) {
        // Nothing is drawn when the position is unknown or outside the chart area.
        Tuple2<Double, Dates.DateTime> r = calcPosAndTime(timeAndOffset, currentDate, forceDate);
        if (r == null) {
            return;
        }

        ChartRender.ChartBorder margin = getMargin();
        double x = r.first;
        currentDate = r.second;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if (type == CHART_LINE_TYPE.TREND_LINE_MOVING) {
            float dot1 = (float) ChartUtil.dp2px(chartToolkit.getMainActivity(), 8);
            float space1 = (float) ChartUtil.dp2px(chartToolkit.getMainActivity(), 2);
            float dot2 = (float) ChartUtil.dp2px(chartToolkit.getMainActivity(), 1);
            float space2 = (float) ChartUtil.dp2px(chartToolkit.getMainActivity(), 2);
            float[] pattern = {dot1, space1, dot2, space2};

            paint.setStrokeWidth(setting.strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            paint.setPathEffect(new DashPathEffect(pattern, 0));
            paint.setColor(setting.strokeColor);
            canvas.drawLine((float) x, (float) margin.top, (float) x, (float) (margin.top + chartH), paint);
            paint.setPathEffect(null);

            // The top and bottom markers appear only when forceDate is set, clipped to the chart
            // area.
            if (forceDate) {
                // 上下端に点を描く
                canvas.save();
                canvas.clipRect((float) margin.left, (float) margin.top, (float) (margin.left + chartW), (float) (margin.top + chartH - 1));
                double scaleFactor = 4;
                double radius = ChartUtil.dp2px(chartToolkit.getMainActivity(), scaleFactor);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(setting.fillColor);
                canvas.drawCircle((float) x, (float) margin.top, (float) radius, paint);
                canvas.drawCircle((float) x, (float) (margin.top + chartH), (float) radius, paint);
                canvas.restore();
            }
        } else {
            // Both active types double the stroke width on this path.
            int lineWidthScale = (type == CHART_LINE_TYPE.CROSS_LINE_ACTIVE || type == CHART_LINE_TYPE.TREND_LINE_ACTIVE) ? 2 : 1;
            paint.setStrokeWidth(setting.strokeWidth * lineWidthScale);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(setting.strokeColor);
            canvas.drawLine((float) x, (float) margin.top, (float) x, (float) (chartH + margin.top), paint);
        }

        // ここから先は十字線/ tap/動かしてる状態の時だけ
        if (forceDate && (type == CHART_LINE_TYPE.CROSS_LINE_ACTIVE || type == CHART_LINE_TYPE.TREND_LINE_MOVING)) {
            ChartDataManager chartModel = parentView.chartModel;
            ChartRender.drawVerticalValue(chartToolkit.getMainActivity(), canvas, x, chartH, chartW, getMargin(), setting, currentDate, chartModel.period);
        }
    }

    /**
     * 足座標と価格水準を指定して、画面上のタッチポイントとの距離を計算して返します。
     *
     * @param point
     * @param ashiCoordinate
     * @param price
     * @return
     */
    public double getDistance(PointF point, Integer ashiCoordinate, Double price) {
        ChartRender.ChartBorder margin = getMargin();
        // A null coordinate makes x 0 and a null price makes y 0. The one-axis helpers below also
        // zero the touch's matching coordinate, so that axis cancels out.
        double x = ashiCoordinate != null ? ashiCoordinateToClientPosX(ashiCoordinate) : 0;
        double y = price != null ? valueToClient(price) + margin.top : 0;

        return ChartUtil.getDistance(x, y, point.x, point.y);
    }

    /**
     * 価格水準を指定して、画面上のタッチポイントとの距離を計算して返します。
     *
     * @param point
     * @param price
     * @return
     */
    public double getDistanceHorizontal(PointF point, double price) {
        // Pure vertical distance: for a touch at y 120 and a line at y 130 this gives 10.
        return getDistance(new PointF(0, point.y), null, price);
    }

    /**
     * 足座標を指定して、画面上のタッチポイントとの距離を計算して返します。
     *
     * @param point
     * @param ashiCoordinate
     * @return
     */
    public double getDistanceVertical(PointF point, int ashiCoordinate) {
        // Pure horizontal distance between the touch and the candle centre at that coordinate.
        return getDistance(new PointF(point.x, 0), ashiCoordinate, null);
    }

    /**
     * オシレーターの値の桁数を返します。
     *
     * @param kind
     * @return
     */
    protected int getFlen(TechnicalKind.OscillatorKind kind) {
        ChartDataManager chartModel = parentView.chartModel;
        // Falls back to 3 digits when no chart model is attached.
        if (chartModel == null) {
            return 3;
        }
        // Negative flen values are relative to the context's effective digits: with 3 digits, -2
        // gives 4 and -1 gives 3; any other value is used as given.
        switch (kind.flen) {
            case -2:
                return chartModel.context.decimalEffectiveDigit + 1;
            case -1:
                return chartModel.context.decimalEffectiveDigit;
            default:
                return kind.flen;
        }
    }

    /**
     * 線の座標点を返します。
     */
    protected Tuple2<PointF, PointF> getLineClientPoint(TrendLineModel.StraightLineStruct start, TrendLineModel.StraightLineStruct end) {
        if (Double.isNaN(start.price) || Double.isNaN(end.price)) {
            return null;
        }
        ChartDataManager chartModel = parentView.chartModel;
        // 足座標から位置を算出する
        Integer startCoord = timeAndOffsetToCoordinate(start.time, start.offset);
        if (startCoord == null) {
            startCoord = chartModel.estimateIndex(start.realTime, chartModel.period);
        }
        Integer endCoord = timeAndOffsetToCoordinate(end.time, end.offset);
        if (endCoord == null) {
            endCoord = chartModel.estimateIndex(end.realTime, chartModel.period);
        }
        // The returned points are not clipped and include margin.top in Y.
        if (startCoord == null || endCoord == null) {
            return null;
        }
        ChartRender.ChartBorder margin = getMargin();
        double x1 = ashiCoordinateToClientPosX(startCoord);
        double y1 = valueToClient(start.price) + margin.top;
        double x2 = ashiCoordinateToClientPosX(endCoord);
        double y2 = valueToClient(end.price) + margin.top;

        PointF p1 = new PointF((float) x1, (float) y1);
        PointF p2 = new PointF((float) x2, (float) y2);

        return new Tuple2<>(p1, p2);

    }

    /**
     * Subclass-supplied offset of the chart area inside the view; every conversion and draw above
     * adds or subtracts it.
     */
    public abstract ChartRender.ChartBorder getMargin();

    /*
     *
     * touch したところに近い座標を取得する
     *
     * timeAndOffset : touch したところの足の時間とoffset
     * price : touch した縦座標
     *
     */
    protected double getNearPrice(Tuple2<Dates.DateTime, Integer> timeAndOffset, double price) {
        ChartDataManager chartModel = parentView.chartModel;
        Integer coordinate = timeAndOffsetToCoordinate(timeAndOffset.first, timeAndOffset.second);
        // Without a candle at that coordinate the touched price is returned unchanged, so snapping
        // quietly does nothing.
        ChartStreamManager.PriceBar curCandle = chartModel.getCandleAt(coordinate);
        if (curCandle == null) {
            return price;
        }

        // 近い値のラインスナップ .. timeframe : 始値 終値　高値　安値
        // 4本の値
        double CandleArray[] = new double[4];
        CandleArray[0] = curCandle.openValue;
        CandleArray[1] = curCandle.closeValue;
        CandleArray[2] = curCandle.highValue;
        CandleArray[3] = curCandle.lowValue;
        Double retVal = null;
        for (double value : CandleArray) {
            // The comparison is strict, so on a tie the earlier value wins in the order open,
            // close, high, low.
            if (retVal == null || Math.abs(retVal - price) > Math.abs(value - price)) {
                retVal = value;
            }
        }
        return retVal;
    }

    /*
     * 1px = ?
     */
    public double getPixelParPrice() {
        // Returns 0 until the chart height and price range are set. Otherwise it gives price units
        // per pixel: a range from 100 to 110 over 500 px gives 0.02.
        if (Double.isNaN(this.chartH) || Double.isNaN(this.displayMax) || Double.isNaN(this.displayMin)) {
            return 0;
        }
        return (this.displayMax - this.displayMin) / this.chartH;
    }

    /**
     * 右側の価格表示領域の幅をPXに変換して返します。
     *
     * @return
     */
    public double getPriceAreaWidth() {
        // Converts the dp width using the view's current display density.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return PRICE_AREA_WIDTH * metrics.density;
    }

    /**
     * タッチした座標から直近の時間・オフセットを計算して返します。
     *
     * @return
     */
    public Tuple2<Dates.DateTime, Integer> getTimeOffsetFromPoint(PointF p, boolean force) {
        if (parentView == null || parentView.chartModel == null)
        {
            return null;
        }

        ChartRender.ChartBorder margin = getMargin();

        // チャート幅を足の幅で割った余り
        double space = chartW % parentView.candleWidth;
        if (force && p.x < margin.left + space) {
            return null;
        }

        // チャート右端より右の座標を除外
        if (force && p.x > margin.left + chartW) {
            return null;
        }

        ChartDataManager chartModel = parentView.chartModel;
        if (chartModel == null) {
            return null;
        }

        //足座標 = 表示足数 - (タッチ座標 - 左マージン - 余り) / 足の幅 + 表示位置
        int idx = ((int) ((double) chartW / parentView.candleWidth)) - ((int) (((p.x - margin.left - space - parentView.zoomOffsetPixelX + parentView.candleWidth - 1) / parentView.candleWidth)))
                + parentView.ashiCoordinate;

        // オフセットなし
        int offset = 0;

        // チャートのデータより取得
        ChartStreamManager.PriceBar[] actives = parentView.chartModel.getActiveCandles();
        if (actives == null || actives.length == 0) {
            return null;
        }

        ChartStreamManager.PriceBar bar;
        try {
            // An out-of-range index throws ArrayIndexOutOfBoundsException, a subclass of the
            // caught type; inside the range the offset is always 0.
            bar = actives[idx];
            return new Tuple2<>(bar.time, offset);
        } catch (IndexOutOfBoundsException e) {
            // Outside the data the nearest end bar is used, with the distance as the offset: idx
            // -3 gives the first bar with offset -3, and idx 104 with 100 bars gives the last bar
            // with offset 5.
            if (idx < 0) {
                // 左側の余白をタッチ
                bar = actives[0];
                offset = idx;
            } else {
                // 右側の余白をタッチ
                int index = actives.length - 1;
                bar = actives[index];
                offset = idx - index;
            }
        }

        return new Tuple2<>(bar.time, offset);
    }

    /**
     * スクリーンの現在のX座標に近いトレンドラインを返します。
     */
    protected TrendLineModel.TrendLine getTrendLine(PointF p) {
        ChartDataManager chartModel = parentView.chartModel;
        // Only lines stored for the chart's current context and period are hit-tested.
        List<TrendLineModel.TrendLine> tls = chartToolkit.getMainActivity().trendLineModel.get(chartModel.context, chartModel.period);
        if (tls == null || tls.isEmpty()) {
            return null;
        }

        double distance;
        double minDistance = Double.NaN;
        TrendLineModel.TrendLine nearest = null;
        for (TrendLineModel.TrendLine tl : tls) {
            if (tl instanceof TrendLineModel.HorizontalLine) {
                distance = getDistanceHorizontal(p, ((TrendLineModel.HorizontalLine) tl).price);
            } else if (tl instanceof TrendLineModel.VerticalLine) {
                TrendLineModel.VerticalLine vl = (TrendLineModel.VerticalLine) tl;
                // Vertical lines resolve through indexOfTimeWithOffset, while straight lines use
                // timeAndOffsetToCoordinate with realTime estimation as a fallback.
                Integer idx = chartModel.indexOfTimeWithOffset(vl.timeAndOffset.first, vl.timeAndOffset.second);
                if (idx != null) {
                    distance = getDistanceVertical(p, idx);
                } else {
                    distance = Double.NaN;
                }
            } else if (tl instanceof TrendLineModel.StraightLine) {
                TrendLineModel.StraightLine sl = (TrendLineModel.StraightLine) tl;
                // 足座標から位置を算出する
                Integer idxFrom = timeAndOffsetToCoordinate(sl.from.time, sl.from.offset);
                if (idxFrom == null) {
                    idxFrom = chartModel.estimateIndex(sl.from.realTime, chartModel.period);
                }
                Integer idxTo = timeAndOffsetToCoordinate(sl.to.time, sl.to.offset);
                if (idxTo == null) {
                    idxTo = chartModel.estimateIndex(sl.to.realTime, chartModel.period);
                }
                if (idxFrom != null && idxTo != null) {
                    double distanceFrom = getDistance(p, idxFrom, sl.from.price);
                    double distanceTo = getDistance(p, idxTo, sl.to.price);
                    // A straight line is hit either near one of its ends or near its body, and the
                    // smaller of those distances counts.
                    double distanceNearest = distanceFrom < distanceTo ? distanceFrom : distanceTo;
                    // 線本体と点との距離
                    double distanceLine;
                    ChartRender.ChartBorder margin = getMargin();
                    float top = (float) margin.top;
                    distanceLine = ChartUtil.getDistance(
                            p,
                            new PointF(
                                    (float) ashiCoordinateToClientPosX(idxFrom),
                                    (float) valueToClient(sl.from.price) + top
                            ),
                            new PointF(
                                    (float) ashiCoordinateToClientPosX(idxTo),
                                    (float) valueToClient(sl.to.price) + top
                            ));
                    distance = distanceLine < distanceNearest ? distanceLine : distanceNearest;

                } else {
                    distance = Double.NaN;
                }
            } else {
                distance = Double.NaN;
            }

            // Written as a negated <= so that a NaN distance, which compares false, is skipped
            // too.
            if (!(distance <= ChartUtil.dp2px(chartToolkit.getMainActivity(), TAP_RANGE))) {
                continue;
            }
            // The <= lets a later line win a tie with an earlier one.
            if (Double.isNaN(minDistance) || distance <= minDistance) {
                minDistance = distance;
                nearest = tl;
            }
        }

        return nearest;
    }

    /**
     * タッチした座標の価格水準を計算して返します。
     *
     * @return
     */
    public double getValueFromPoint(PointF p) {
        ChartRender.ChartBorder margin = getMargin();
        // NaN left of or above the chart, or before the price range is known. There is no right or
        // bottom check, so callers such as addTrendLine and setCrossLineHorizontal compare the
        // result with the range themselves.
        if (p.x < margin.left || p.y < margin.top || Double.isNaN(displayMin) || Double.isNaN(displayMax)) {
            return Double.NaN;
        }
        return ChartRender.clientToValue(chartH, displayMin, displayMax, p.y - margin.top);
    }

    /**
     * Subclass test deciding whether a point counts as the chart area, which routes touches to the
     * in-chart or out-of-chart handlers.
     */
    protected abstract boolean isChartScreen(PointF p);

    /**
     * チャートの指定のところがクリックしたかを判定します。
     *
     * @param point
     * @param ashiCoordinate
     * @param price
     * @return
     */
    public boolean isTapJudgment(PointF point, Integer ashiCoordinate, Double price) {
        ChartRender.ChartBorder margin = getMargin();
        // Uses the same null-as-zero convention as getDistance, compared against TAP_RANGE
        // converted to pixels.
        double x = ashiCoordinate != null ? ashiCoordinateToClientPosX(ashiCoordinate) : 0;
        double y = price != null ? valueToClient(price) + margin.top : 0;

        double distance = ChartUtil.getDistance(x, y, point.x, point.y);
        return distance <= ChartUtil.dp2px(chartToolkit.getMainActivity(), TAP_RANGE);
    }

    /**
     * タッチポイントから十字線(横線)を処理します。
     *
     */
    public void setCrossLineHorizontal(PointF p, boolean force) {
        // With force set, the line only follows the finger when a horizontal or combined
        // cross-line mode is already active.
        if (force && parentView.tapMode != ChartView.CHART_TAP_MODE.CROSS_LINE_H && parentView.tapMode != ChartView.CHART_TAP_MODE.CROSS_LINE) {
            return;
        }

        double newCrossLinePrice = getValueFromPoint(p);
        if (Double.isNaN(newCrossLinePrice) || newCrossLinePrice < displayMin || newCrossLinePrice > displayMax) {
            return;
        }

        // The combined CROSS_LINE mode is kept, so moving the horizontal part does not drop the
        // vertical one.
        if (parentView.tapMode != ChartView.CHART_TAP_MODE.CROSS_LINE) {
            parentView.tapMode = ChartView.CHART_TAP_MODE.CROSS_LINE_H;
        }

        parentView.crossLinePrice = newCrossLinePrice;

        parentView.onMovedHorizontalCrossLine(parentView.crossLinePrice);

        // The chart order button appears only while the switch panel's order toggle is checked.
        if (parentView.getSwitchPanel() != null && parentView.getSwitchPanel().chartOrderBtn.isChecked()) {
            if (parentView.getChartOrderButton() != null) {
                parentView.getChartOrderButton().setVisibility(View.VISIBLE);
            }
        }

        parentView.onDataUpdated();
    }

    /*
     * 十字線(縦線)を処理します。
     *
     */
    protected void setCrossLineVertical(PointF p, boolean force) {
        // Same force rule as setCrossLineHorizontal, for the vertical or combined mode.
        if (force && parentView.tapMode != ChartView.CHART_TAP_MODE.CROSS_LINE_V && parentView.tapMode != ChartView.CHART_TAP_MODE.CROSS_LINE) {
            return;
        }

        ChartRender.ChartBorder margin = getMargin();
        if (p.x < margin.left || p.y < margin.top) {
            return;
        }

        // 足座標・オフセットの取得
        Tuple2<Dates.DateTime, Integer> timeAndOffset = getTimeOffsetFromPoint(p, true);
        if (timeAndOffset == null) {
            return;
        }
        // Converting back to a coordinate lets the check below reject a candle whose centre would
        // sit left of the chart.
        Integer coord = timeAndOffsetToCoordinate(timeAndOffset.first, timeAndOffset.second);
        if (coord == null) {
            return;
        }
        if (ashiCoordinateToClientPosX(coord) < margin.left) {
            return;
        }

        if (parentView.tapMode != ChartView.CHART_TAP_MODE.CROSS_LINE) {
            parentView.tapMode = ChartView.CHART_TAP_MODE.CROSS_LINE_V;
        }

        // Stores the time, the offset, and a date derived from both and the chart period, so
        // positions beyond the data still get a date.
        parentView.crossLineTimeAndOffset = new Tuple3<>(timeAndOffset.first, timeAndOffset.second, ChartUtil.timeAndOffsetToDate(timeAndOffset, parentView.chartModel.period));

        parentView.onMovedVerticalCrossLine(parentView.crossLineTimeAndOffset);
        parentView.onDataUpdated();
    }

    /*
     * 左右スクロールの処理です。
     */
    protected void swipeInChartScreen(PointF p) {
        // Moves only scroll the chart in SCROLLING mode, which tapInChartScreen sets.
        if (parentView.tapMode != ChartView.CHART_TAP_MODE.SCROLLING) {
            return;
        }

        // Without a previous point the first move produces zero distance instead of a jump.
        if (lastSwipePoint == null) {
            lastSwipePoint = p;
        }

        // Positive when the finger moves right; updating lastSwipePoint afterwards makes each step
        // relative to the previous event, not to the first touch.
        float diff = p.x - lastSwipePoint.x;

        // スクロール処理、座標移動
        parentView.moveAshiCoordinateWithPixelX(diff);

        parentView.onDataUpdated();

        lastSwipePoint = p;
    }

    /*
     * チャートエリア外でのスワイプを処理します。
     *
     * @param p
     */
    protected abstract void swipeOutOfChartScreen(PointF p);

    /**
     * Last touch point during a scroll, set on down and updated on every move.
     */
    protected PointF lastSwipePoint;

    /*
     * スクロールモードON
     */
    protected void tapInChartScreen(PointF p) {
        // タッチ位置を保存
        parentView.tapMode = ChartView.CHART_TAP_MODE.SCROLLING;

        lastSwipePoint = p;
        tapInPoint = lastSwipePoint;
        tapInAshiCoordinate = parentView.ashiCoordinate;
    }

    /*
     * チャートエリア外でのタップを処理します。
     *
     * @param p
     */
    protected abstract void tapOutOfChartScreen(PointF p);

    /*
     * 時間・オフセットを足座標に変換します。
     *
     * @param time
     * @param offset
     */
    public Integer timeAndOffsetToCoordinate(Dates.DateTime time, int offset) {
        ChartDataManager chartModel = parentView.chartModel;
        // Null when the time is not in the model, otherwise the index shifted by the offset: index
        // 40 with offset -3 gives 37.
        Integer idx = chartModel.indexOfTime(time);
        if (idx != null) {
            return idx + offset;
        } else {
            return null;
        }
    }

    /*
     * 足座標を、データ範囲内の足座標とオフセットに変換します。
     *
     * @param coord
     */
    public Tuple2<Integer, Integer> toCoordinateAndOffset(int coord) {
        // Example with 100 active candles (end 99): 105 gives (99, 6), -4 gives (0, -4), and 50
        // gives (50, 0).
        int end = parentView.chartModel.getActiveCandles().length - 1;

        if (coord < 0) {
            return new Tuple2<>(0, coord);
        } else if (coord > end) {
            return new Tuple2<>(end, coord - end);
        } else {
            return new Tuple2<>(coord, 0);
        }
    }

    /**
     * スケール線の描画に必要なデータを更新します。
     *
     * @param precision
     */
    public void updateScaleLineData(int precision) {
        // Nothing is rebuilt until the price range is known, so the previous lines stay.
        if (Double.isNaN(displayMin) || Double.isNaN(displayMax)) {
            return;
        }
        //最大表示線の数を計算
        //30px = スケール線の倍数調整用の係数
        int viewCount = Math.min((int) (chartH / 30), 6);
        //小数点をスケール線の計算のために拡大
        double priceRange = (displayMax - displayMin) * Math.pow(10, precision);

        double scaleValue = Double.NaN;
        double scaleLines[] = {1.0, 5.0, 10.0, 25.0, 50.0, 100.0, 250.0, 500.0, 1000.0, 2500.0, 5000.0, 10000.0, 25000.0, 50000.0, 100000.0, 250000.0, 500000.0};
        //表示数が最大数以下となるスケール間隔を選ぶ
        for (int i = 0; i < 16; i++) {
            double val = scaleLines[i];
            if ((int) (priceRange / val) <= viewCount) {
                scaleValue = val;
                break;
            }
        }

        Double[] newLineData = {};
        if (!Double.isNaN(scaleValue)) {
            // Back to price units: 250 at precision 3 is a step of 0.25.
            double scale = scaleValue * Math.pow(10, -precision);

            double scaleOffsetPrice;
            // For a positive minimum such as 100.1 with step 0.25, the remainder 0.1 puts
            // startPrice at 100.0, and lines follow at 100.25, 100.5 and so on up to displayMax.
            if (displayMin > 0) {
                scaleOffsetPrice = displayMin % scale;
            } else {
                // Java's % keeps the sign of the dividend, so for -0.3 it gives -0.05 and the
                // offset becomes 0.2. That puts startPrice at -0.5, and the first line at -0.25 is
                // still inside the range.
                scaleOffsetPrice = displayMin % scale;
                scaleOffsetPrice = scale - Math.abs(scaleOffsetPrice);
            }

            //最初のスケールラインの位置を算出（少数点以下の桁数の関係で時々スケール間隔未満の違いが発生する場合あり）
            double startPrice = displayMin - scaleOffsetPrice;
            ArrayList<Double> resutls = new ArrayList<>();
            // Starting one step above startPrice keeps every line at or above displayMin, but a
            // minimum that is already a positive multiple of the step gets no line of its own.
            for (double i = startPrice + scale; i <= displayMax; i += scale) {
                resutls.add(i);
            }

            //価格の高い方から配列に格納
            Collections.sort(
                resutls,
                (v1, v2) -> (Double.compare(v2, v1))
            );

            newLineData = resutls.toArray(new Double[resutls.size()]);
        }

        // Replaced even when empty, so stale lines disappear when no interval fits.
        scaleLineData = newLineData;
    }

    /**
     * 価格から現在の位置の座標を計算して返します。
     *
     * @param price
     */
    public double valueToClient(double price) {
        // Result is measured from the chart's top edge; callers add margin.top for a view
        // coordinate.
        return ChartRender.valueToClient(chartH, displayMin, displayMax, price);
    }
}
