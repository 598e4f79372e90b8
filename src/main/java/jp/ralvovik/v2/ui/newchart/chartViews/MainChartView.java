/*
 * Draws the price pane of a chart view and turns touches on it into cross-line and trend-line
 * edits. updateChartSize sets chartW and chartH from the view size minus getMargin.
 * updateDisplayMinMax, reached through updateData, scans the bars and technical series that fit
 * across that width and sets displayMin and displayMax; onDraw then maps every price through that
 * range. changeModel refreshes the header flags and caption after the pair, period or price type
 * changes. The swipe and tap handlers branch on parentView.tapMode, write prices and times into
 * the cross line or parentView.movingTrendLine, and several of them end with
 * parentView.onDataUpdated.
 */
package jp.ralvovik.v2.ui.newchart.chartViews;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import jp.ralvovik.model.ChartDataManager;
import jp.ralvovik.model.ChartStreamManager.ChartType;
import jp.ralvovik.model.ChartStreamManager.PriceBar;
import jp.ralvovik.model.ChartStreamManager.PriceType;
import jp.ralvovik.model.CurrencyPair;
import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.model.Dates.DecimalField;
import jp.ralvovik.model.RateCache;
import jp.ralvovik.util.SafeMath;
import jp.ralvovik.v2.ui.newchart.ChartLandscapeQuickOrderContentLayout;
import jp.ralvovik.v2.ui.newchart.ChartOrderContentLayout;
import jp.ralvovik.v2.ui.newchart.ChartRender;
import jp.ralvovik.v2.ui.newchart.ChartRender.ChartBorder;
import jp.ralvovik.v2.ui.newchart.ChartRender.DrawSetting;
import jp.ralvovik.v2.ui.newchart.ChartToolkit;
import jp.ralvovik.v2.ui.newchart.ChartUtil;
import jp.ralvovik.v2.ui.newchart.chartViews.ChartView.CHART_TAP_MODE;
import jp.ralvovik.v2.ui.newchart.setting.ChartCommonSettings;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums.RCandleType;
import jp.ralvovik.v2.ui.newchart.technical.TechCalculator;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;
import jp.ralvovik.v2.ui.newchart.trend_line.TrendLineModel.FibonacciRetracement;
import jp.ralvovik.v2.ui.newchart.trend_line.TrendLineModel.HorizontalLine;
import jp.ralvovik.v2.ui.newchart.trend_line.TrendLineModel.StraightLine;
import jp.ralvovik.v2.ui.newchart.trend_line.TrendLineModel.TrendLine;
import jp.ralvovik.v2.ui.newchart.trend_line.TrendLineModel.VerticalLine;
import jp.ralvovik.v2.util.Tuple2;

/**
 * チャートの描画を行うクラスです。
 *
 */

public class MainChartView extends ChartViewer {

    /**
     * Small flag bitmaps of the base and quote currency. changeModel refreshes them from the
     * current theme, and onDraw passes them to ChartRender.drawHeader. They are null until
     * changeModel has run.
     */
    private Bitmap flag1;
    private Bitmap flag2;
    /**
     * Header caption that changeModel builds from the symbol, the period label and the
     * price-making text, separated by spaces. It is empty until changeModel runs.
     */
    private String cpInfoText = "";

    /**
     * Common chart settings taken from the toolkit when the view is built. onDraw reads the
     * average-price and tenkan flags and colors from it, and updateDisplayMinMax reads the tenkan
     * flag.
     */
    ChartCommonSettings commonSetting = null;

    /**
     * コンストラクタ
     */
    public MainChartView(ChartToolkit chartToolkit, ChartView parentView) {
        super(chartToolkit, parentView);
        commonSetting = chartToolkit.getChartCommonSetting();
    }

    // ////////////////////////////////////////////////////////////////////////////////
    // 描画系
    // ////////////////////////////////////////////////////////////////////////////////

    /**
     * クロスラインを描画します。
     */
    private void drawCrossLine(Canvas g, ChartRender.DrawSetting setting) {
        // 水平クロスラインを描画
        drawHorizontalLine(g, parentView.getSwitchPanel() != null
                && parentView.getSwitchPanel().chartOrderBtn.isChecked()
                ? (parentView.isMovingCrossLineHorizontal() ? CHART_LINE_TYPE.CHART_ORDER_ACTIVE
                : CHART_LINE_TYPE.CHART_ORDER) : (parentView
                .isMovingCrossLineHorizontal() ? CHART_LINE_TYPE.CROSS_LINE_ACTIVE
                : CHART_LINE_TYPE.CROSS_LINE), setting, parentView.crossLinePrice);

        // 垂直クロスラインを描画
        if (parentView.crossLineTimeAndOffset != null) {
            // The vertical line is drawn only when a cross-line time exists. The first two values
            // of the triple are repacked and the third is passed separately. The horizontal line
            // above is drawn on every call: it uses the chart-order type while the switch panel's
            // order toggle is checked and the cross-line type otherwise, each in its active form
            // while it is being moved.
            Tuple2<DateTime, Integer> timeAndOffset = new Tuple2<DateTime, Integer>(
                    parentView.crossLineTimeAndOffset.first, parentView.crossLineTimeAndOffset.second);
            drawVerticalLine(g,
                    parentView.isMovingCrossLineVertical() ? CHART_LINE_TYPE.CROSS_LINE_ACTIVE
                            : CHART_LINE_TYPE.CROSS_LINE, setting, timeAndOffset,
                    parentView.crossLineTimeAndOffset.third, true);
        }
    }

    /**
     * クロスラインのラベルを描画します。
     */
    private void drawCrossLineLabel(Canvas g, ChartRender.DrawSetting setting) {
        // 水平クロスラインのラベルを描画
        drawHorizontalLabel(g, parentView.isMovingCrossLineHorizontal() ? CHART_LINE_TYPE.CROSS_LINE_ACTIVE
                : CHART_LINE_TYPE.CROSS_LINE, setting, parentView.crossLinePrice);
    }

    /**
     * チャートの枠線を描画します。
     */

    private void drawFrame(Canvas g , RectF bound) {
        // A new Paint is built on every call. The 1dp stroke is scaled by the display density, so
        // at density 2.0 the frame is 2 px wide.
        Paint paint = new Paint();
        paint.setStrokeWidth(1.0f* getResources().getDisplayMetrics().density );
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(this.mapHandleColor.cl_frame);
        // 拡大表示でオシレーターが無い時は下辺を描画しない
        if (this.mapHandleColor.is_expand_chart && this.parentView.osciList.isEmpty()) {
            // The path runs from bottom-left up, across the top and down the right side, so one
            // stroked path covers the three sides that remain.
            Path p  = new Path();
            p.moveTo(bound.left,bound.bottom);
            p.lineTo(bound.left,bound.top);
            p.lineTo(bound.right,bound.top);
            p.lineTo(bound.right,bound.bottom);
            g.drawPath(p,paint);
        }
        else {
            // 通常表示の時
            g.drawRect(bound,paint);
        }
    }

    /**
     * トレンドラインとそのラベルを描画します。
     */
    private void drawTrendLine(Canvas g) {
        // Every trend line, saved or being dragged, is drawn with this one orange setting: line
        // and fill in the same color, white text, a 1dp stroke and text size 9.
        int lineColor = Color.rgb(0xFF, 0x78, 0x00);
        DrawSetting ShuehouTrendLineSetting = new DrawSetting(
                lineColor, lineColor, Color.WHITE,
                ChartUtil.dp2px(chartToolkit.getMainActivity(), 1), 9.0f);
        

        // ラベルを描画
        for (TrendLine trendLine : chartToolkit.getMainActivity().trendLineModel.get(
                parentView.chartModel.context, parentView.chartModel.period)) {
            // Only the lines saved for the displayed pair and period are visited. Horizontal lines
            // get both a line and a price label, vertical lines get a line drawn with their stored
            // real time, and no other type gets a label in this loop.
            if (trendLine instanceof HorizontalLine) {
                HorizontalLine line = (HorizontalLine) trendLine;
                drawHorizontalLine(g,
                        line.isActive() ? CHART_LINE_TYPE.TREND_LINE_ACTIVE
                                : CHART_LINE_TYPE.TREND_LINE, ShuehouTrendLineSetting, line.price);

                drawHorizontalLabel(g,
                        line.isActive() ? CHART_LINE_TYPE.TREND_LINE_ACTIVE
                                : CHART_LINE_TYPE.TREND_LINE, ShuehouTrendLineSetting, line.price);
            } else if (trendLine instanceof VerticalLine) {
                VerticalLine line = (VerticalLine) trendLine;
                drawVerticalLine(g,
                        line.isActive() ? CHART_LINE_TYPE.TREND_LINE_ACTIVE
                                : CHART_LINE_TYPE.TREND_LINE, ShuehouTrendLineSetting,
                        line.timeAndOffset, line.getRealTime(), true);
            } else if (trendLine instanceof FibonacciRetracement) {
                FibonacciRetracement fibo = (FibonacciRetracement) trendLine;
                // While a straight-type line is being created (TREND_LINE_S_NEW), the active
                // Fibonacci line is skipped here and left to the block after the loop, which can
                // draw the active line in the moving style. Other Fibonacci lines are drawn
                // normally.
                if (parentView.tapMode != CHART_TAP_MODE.TREND_LINE_S_NEW
                        || !fibo.isActive()) {
                    drawFiboRet(
                            g,
                            fibo.isActive() ? CHART_LINE_TYPE.TREND_LINE_ACTIVE
                                    : CHART_LINE_TYPE.TREND_LINE, ShuehouTrendLineSetting,
                            fibo.from, fibo.to);
                }
            } else if (trendLine instanceof StraightLine) {
                StraightLine straight = (StraightLine) trendLine;
                // Straight lines follow the same rule: during TREND_LINE_S_NEW the active one is
                // not drawn as a saved line, so it is not drawn twice in two styles.
                if (parentView.tapMode != CHART_TAP_MODE.TREND_LINE_S_NEW
                        || !straight.isActive()) {
                    drawStraightLine(
                            g,
                            straight.isActive() ? CHART_LINE_TYPE.TREND_LINE_ACTIVE
                                    : CHART_LINE_TYPE.TREND_LINE, ShuehouTrendLineSetting,
                            straight.from, straight.to);
                }
            }
        }

        // -----------------------------------------------------------------------------------
        if (parentView.movingTrendLine instanceof HorizontalLine) {
            // This overlay draws movingTrendLine on top in the TREND_LINE_MOVING style. While a
            // saved horizontal line is being dragged, both its stored price and the dragged price
            // are drawn with labels.
            HorizontalLine line = (HorizontalLine) parentView.movingTrendLine;
            drawHorizontalLine(g, CHART_LINE_TYPE.TREND_LINE_MOVING, ShuehouTrendLineSetting,
                    line.price);
            drawHorizontalLabel(g, CHART_LINE_TYPE.TREND_LINE_MOVING, ShuehouTrendLineSetting,
                    line.price);
        } else if (parentView.movingTrendLine instanceof VerticalLine) {
            VerticalLine line = (VerticalLine) parentView.movingTrendLine;
            // The vertical overlay passes null as the real time, while saved vertical lines pass
            // getRealTime().
            drawVerticalLine(g, CHART_LINE_TYPE.TREND_LINE_MOVING, ShuehouTrendLineSetting,
                    line.timeAndOffset, null, true);
        } else if (parentView.movingTrendLine instanceof FibonacciRetracement) {
            FibonacciRetracement fibo = (FibonacciRetracement) parentView.movingTrendLine;
            drawFiboRet(g, CHART_LINE_TYPE.TREND_LINE_MOVING, ShuehouTrendLineSetting, fibo.from, fibo.to);
        } else {
            // When no horizontal, vertical or Fibonacci line is moving, the model's active line
            // still gets the moving style if it is Fibonacci or straight. This is what shows the
            // line being built in TREND_LINE_S_NEW, which swipeInChartScreen edits directly in the
            // model.
            if (chartToolkit.getMainActivity().trendLineModel.getActiveTrendLine() instanceof FibonacciRetracement) {
                FibonacciRetracement fibo = (FibonacciRetracement) chartToolkit.getMainActivity().trendLineModel.getActiveTrendLine();
                drawFiboRet(g, CHART_LINE_TYPE.TREND_LINE_MOVING, ShuehouTrendLineSetting, fibo.from, fibo.to);
            } else if (parentView.movingTrendLine instanceof StraightLine) {
                StraightLine straight = (StraightLine) parentView.movingTrendLine;
                drawStraightLine(g, CHART_LINE_TYPE.TREND_LINE_MOVING, ShuehouTrendLineSetting, straight.from, straight.to);
            } else {
                if (chartToolkit.getMainActivity().trendLineModel.getActiveTrendLine() instanceof StraightLine) {
                    StraightLine straight = (StraightLine) chartToolkit.getMainActivity().trendLineModel.getActiveTrendLine();
                    drawStraightLine(g, CHART_LINE_TYPE.TREND_LINE_MOVING, ShuehouTrendLineSetting, straight.from, straight.to);
                }

            }
        }
    }

    /**
     * Pads a price range so prices keep some distance from the top and bottom of the plot. It
     * returns the pair (lower, upper).
     */
    private Tuple2<Double, Double> expandChart(double min, double max) {
        // The smallest quoted step is 10 to the power of minus the pair's effective decimal
        // digits; 3 digits give 0.001.
        double spreadMinMax = Math.pow(10, -parentView.chartModel.context.decimalEffectiveDigit);

        double range = max - min;
        // 値幅が最小単位未満の時は上下に最小単位分だけ広げる
        if (range < spreadMinMax) {
            // With 3 digits, a flat range of 150.250 to 150.250 becomes 150.249 to 150.251. This
            // also keeps the range above zero before it is mapped to pixels.
            return new Tuple2<Double, Double>(min - spreadMinMax, max + spreadMinMax);
        }

        // Padding is 5dp above and 5dp below, in screen pixels as dp2px returns them.
        double upperSpread = ChartUtil.dp2px(chartToolkit.getMainActivity(), 5.0);
        // パラボリックがあるときは上側の余白を広げる
        if (parentView.trendList.contains(TechnicalKind.PARABOLIC)) {
            // The extra top space is half of the larger of 80% of candleWidth and minBarWidth.
            // With candleWidth 10 and minBarWidth under 8, it adds 4 px.
            double minBarWidth = 1.0 / ChartUtil.getScale(chartToolkit.getMainActivity());
            upperSpread += Math.max(parentView.candleWidth * 0.8, minBarWidth) / 2.0;
        }
        double lowerSpread = ChartUtil.dp2px(chartToolkit.getMainActivity(), 5.0);

        // Holds price units per pixel of the height left after padding. The divisor is kept at 1
        // or more, so a small or zero chartH cannot divide by zero or flip the sign. For example,
        // chartH 400 with 10 px of padding on each side leaves 380 px, and a range of 1.9 gives
        // 0.005 per pixel.
        double pixelPerPrice = range / Math.max((chartH - (upperSpread + lowerSpread)), 1.0);

        // Converts the pixel padding back to price. With the numbers above, min 100 and max 101.9
        // become 99.95 and 101.95.
        return new Tuple2<Double, Double>(min - lowerSpread * pixelPerPrice, max + upperSpread * pixelPerPrice);
    }

    /**
     * 表示している通貨ペアや期間などの情報を更新します。
     */
    public void changeModel() {
        // Call this after the displayed pair, period, candle type or price type changes, because
        // onDraw passes these fields to the header unchanged.
        ChartDataManager chartModel = parentView.chartModel;
        flag1 = chartModel.context.currencyFlags.baseFlag.getSmallFlag(chartToolkit.getMainActivity().getThemeManager());
        flag2 = chartModel.context.currencyFlags.quoteFlag.getSmallFlag(chartToolkit.getMainActivity().getThemeManager());
        cpInfoText = chartModel.context.symbolText + " ";
        cpInfoText += chartModel.period.label + " ";
        // Four-pane layouts (viewCount 4) get the sstext form of the making-type label, and every
        // other count gets the stext form. Both are looked up with the same candle and price
        // types.
        cpInfoText += (parentView.viewCount == 4) ? ChartEnums.RMakingType.getByParam(chartModel.candleType,chartModel.priceType).sstext : ChartEnums.RMakingType.getByParam(chartModel.candleType,chartModel.priceType).stext;
    }

    /**
     * チャート部分の余白領域のサイズを取得します。
     *
     * @return 余白領域のサイズが格納されたオブジェクト
     */
    @Override
    public ChartBorder getMargin() {
        // All margins are in dp scaled by density. The header height is 9dp per text row plus 2dp.
        float density = getResources().getDisplayMetrics().density;
        int headerRows=2;

        // Order layouts draw their own header text (onDraw calls their drawHeaderText), so the
        // chart reserves no header rows for them.
        if(chartToolkit.getContentLayout() instanceof ChartLandscapeQuickOrderContentLayout){
            headerRows = 0;
        }
        else if(chartToolkit.getContentLayout() instanceof ChartOrderContentLayout){
            headerRows = 0;
        }
        // 通常チャート画面の時のヘッダ行数
        else {
            // For single-pane charts, BIDASK needs one row more than other price types and
            // landscape one row fewer than portrait: 3 or 2 rows for BIDASK and 2 or 1 otherwise
            // (portrait or landscape). Multi-pane charts keep 2 rows.
            headerRows = parentView.viewCount == 1 ? (parentView.chartModel.priceType == PriceType.BIDASK? (ChartUtil.isLandScape(this.chartToolkit.getMainActivity())?2:3):(ChartUtil.isLandScape(this.chartToolkit.getMainActivity())?1:2)):2;
        }

        // Example: 3 rows at density 2.0 give (3*9+2)*2 = 58 px of header height. The third value
        // is 2.5dp when the chart is expanded and the price-area width otherwise; the last value
        // is 0.
        return new ChartBorder(density * (2.5),(headerRows*9+2)*density,chartToolkit.getChartCommonSetting().is_expand_chart ? density * (2.5) : this.getPriceAreaWidth(),0);
    }

    /**
     * 指定したクライアントポイントがチャート画面になるか判定します。
     *
     * @param e
     *            クライアントの座標
     */
    @Override
    protected boolean isChartScreen(PointF e) {
        // Returns whether a point counts as inside the plot, based on the current margins and
        // chartH.
        ChartBorder margin = getMargin();
        // A point above the header line, below the plot or left of the left margin counts as chart
        // only while tapMode is SCROLLING.
        if (e.y < margin.top || (e.y >= margin.top + chartH) || (e.x < margin.left)) {
            return parentView.tapMode == CHART_TAP_MODE.SCROLLING;
        } else if (parentView.trendLineToolView.isOpen()) {
            // With the trend-line tool open, the whole vertical band counts as chart, price area
            // included.
            return true;
        } else {
            // Otherwise the price-area strip at the right edge, from screenW minus
            // getPriceAreaWidth, is excluded unless tapMode is SCROLLING.
            return !(e.x >= screenW - getPriceAreaWidth())
                    || (parentView.tapMode == CHART_TAP_MODE.SCROLLING);
        }
    }

    /**
     * 指定したCanvasにチャートを描画します。
     */
    @Override
    public void onDraw(Canvas g) {

        // Layers are painted back to front: background, header, scale and time lines, filled
        // technical areas, cross lines, price series, average-price lines, technical lines, scale
        // text, current-price lines, trend lines, cross-line label, detail text, and finally the
        // frame.
        final float density = getContext().getResources().getDisplayMetrics().density;

        long ts = System.nanoTime();

        ChartBorder margin = getMargin();
        // Right-hand pixel limit for the series renderers: the plot width plus the horizontal zoom
        // offset.
        final double chartMaxRight = this.chartW + this.parentView.zoomOffsetPixelX;

        RectF bound = new RectF();
        bound.left = (float) margin.left;
        bound.top = (float) margin.top;
        bound.right = bound.left + (float) this.chartW;
        // The bottom edge sits half a dp above margin.top + chartH.
        bound.bottom = bound.top +  (float) this.chartH - 0.5f * density;

        // ////////////////////////////////////////////////////////////
        // 背景を描画
        // ////////////////////////////////////////////////////////////
        Paint paint = new Paint();
        paint.setStrokeWidth(1.0f * density);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(this.mapHandleColor.cl_background);
        // The background fill is drawn before the early returns, so an empty or loading chart
        // still shows a filled pane.
        g.drawRect(bound,paint);


        // Without a data model, only the background and frame are drawn.
        if (parentView.chartModel == null) {
            drawFrame(g,bound);
            return;
        }
        // While the data is not ready and a display range already exists, only the background and
        // frame are drawn. The rest of onDraw runs when the state is ready or when either bound is
        // NaN.
        if (parentView.chartModel.state != ChartDataManager.ChartState.ready
                && !Double.isNaN(displayMin) && !Double.isNaN(displayMax)) {
            drawFrame(g,bound);
            return;
        }

        // ////////////////////////////////////////////////////////////
        // クロスラインの位置のBarを取得
        // ////////////////////////////////////////////////////////////

        Tuple2<PriceBar, PriceBar> barPair = null;
        // The header follows the cross line: it shows the bar under the cross line's time when
        // there is one, and otherwise the newest pair from getFirstPair.
        if (parentView.crossLineTimeAndOffset != null) {
            Integer coord = timeAndOffsetToCoordinate(parentView.crossLineTimeAndOffset.first,
                    parentView.crossLineTimeAndOffset.second);
            // Only a non-negative bar coordinate is used. A null or negative result leaves barPair
            // null, so the fallback below applies.
            if (coord != null && coord >= 0) {

                // For normal candles, the second element is the bid/ask bar at the same index, or
                // null when the index is past the end of bidAskPrices. Other candle types get no
                // second bar.
                if (parentView.chartModel.candleType == RCandleType.NORMAL) {
                    barPair = new Tuple2<PriceBar, PriceBar>(
                            parentView.chartModel.getNormalCandle(coord),
                            coord < 0 || coord >= parentView.chartModel.buffers.bidAskPrices.length ? null
                                    : parentView.chartModel.buffers.bidAskPrices[coord]);
                } else {
                    barPair = new Tuple2<PriceBar, PriceBar>(
                            parentView.chartModel.getNormalCandle(coord), null);
                }
            }
        }

        // ////////////////////////////////////////////////////////////
        // クロスライン無しの時は、最終Barを取得
        // ////////////////////////////////////////////////////////////

        if (barPair == null) {
            barPair = parentView.chartModel.getFirstPair();
        }

        // Order layouts put the header text into their own views. Only the plain chart draws the
        // header onto this canvas, with the flags and cpInfoText.
        if ( this.chartToolkit.getContentLayout() instanceof ChartLandscapeQuickOrderContentLayout ){
            ChartLandscapeQuickOrderContentLayout contentLayout = (ChartLandscapeQuickOrderContentLayout)this.chartToolkit.getContentLayout();
            contentLayout.drawHeaderText(barPair);
        }
        else if ( this.chartToolkit.getContentLayout() instanceof ChartOrderContentLayout ){
            ChartOrderContentLayout contentLayout = (ChartOrderContentLayout)this.chartToolkit.getContentLayout();
            contentLayout.drawHeaderText(barPair);
        }
        else {
            ChartRender.drawHeader(this.chartToolkit.getMainActivity(), g, margin, parentView.viewCount, barPair, this.flag1, this.flag2,
                    cpInfoText);
        }

        // 目盛り線を描画
        for (Double value : scaleLineData) {
            // Each scale value is mapped to a y offset within chartH using displayMin and
            // displayMax. Values that map to NaN get no line.
            double coord = ChartRender.valueToClient(chartH, displayMin, displayMax, value);
            if (!Double.isNaN(coord)) {
                ChartRender.drawScaleLine(g, margin.left, margin.top + coord, margin.left + chartW,
                        this.mapHandleColor.cl_rule_line);
            }
        }

        ChartUtil.AshiIterator ashiIterator;
        // ////////////////////////////////////////////////////////////
        // 時刻線を描画
        // ////////////////////////////////////////////////////////////
        g.save();
        // Clips to the plot so time lines, fills and series stay out of the header, price area and
        // margins. The clip lasts until the g.restore() after the price series.
        g.clipRect((float) margin.left, (float) margin.top, (float) (margin.left + chartW),
                (float) (margin.top + chartH));

        Paint timeLinePaint = new Paint();
        float textSize = (float) ChartUtil.dp2px(getContext(), 9.0D);
        timeLinePaint.setTextSize(textSize);
        timeLinePaint.setStrokeWidth(1);
        timeLinePaint.setStyle(Paint.Style.STROKE);
        timeLinePaint.setAntiAlias(true);
        timeLinePaint.setColor(this.mapHandleColor.cl_rule_line);
        // Time-line x positions are relative to the plot's left edge, so margin.left is added.
        // Their String labels are not drawn here.
        for (Tuple2<Float, String> t : parentView.getTimeLines()) {

            float widthCoord = (float) margin.left + t.first;
            g.drawLine(widthCoord, (float) margin.top, widthCoord,(float) (chartH + margin.top), timeLinePaint);
        }

        // ////////////////////////////////////////////////////////////
        // 塗りつぶしテクニカルの描画
        // ////////////////////////////////////////////////////////////

        for (TechnicalKind kind : parentView.trendList) {

            // Same skip rule as the line pass below: a kind whose calculator exists but has no
            // result buffer yet is left out.
            TechnicalInfo ti = technicalSetting.getInfo(kind);
            TechCalculator cal = parentView.chartModel.calculators.get(kind);
            if (cal != null && cal.resultBuf == null) {
                continue;
            }

            // Fill pass: only kinds with shaded areas are handled here. Their lines are drawn
            // later, in the technical pass, so the lines lie over the fills.
            if (kind.code == TechnicalKind.ICHIMOKU.code) {
                // 雲を描画
                TechParam param = ti.params.get(5);
                // Parameter 5 toggles the cloud. Result series 2 and 3 are the two edges filled
                // between, and parameters 6 and 7 supply the two colors.
                if (param.enabled) {

                    TechParam topParam = ti.params.get(6);
                    TechParam bottomParam = ti.params.get(7);

                    // Fill colors reuse a line color's RGB with alpha 85 out of 255, roughly one
                    // third opaque.
                    int topColor = Color.argb(85, Color.red(bottomParam.lineColor),
                            Color.green(bottomParam.lineColor), Color.blue(bottomParam.lineColor));
                    int bottomColor = Color.argb(85, Color.red(topParam.lineColor),
                            Color.green(topParam.lineColor), Color.blue(topParam.lineColor));

                    // These iterators start one index below ashiCoordinate, and the right limit is
                    // widened by one candleWidth. drawCandleChart instead gets ashiCoordinate and
                    // chartMaxRight.
                    ChartUtil.PriceIterator aLine = parentView.chartModel.getPriceIterator(kind, 2,
                            this.parentView.ashiCoordinate - 1);
                    ChartUtil.PriceIterator bLine = parentView.chartModel.getPriceIterator(kind, 3,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawAndFill(
                            this.chartToolkit.getMainActivity(),
                            g,
                            aLine, // aLine
                            bLine, // bLine
                            margin, (float) parentView.candleWidth, chartH,
                            (float) (chartMaxRight + parentView.candleWidth), displayMin, displayMax,
                            topColor, bottomColor);
                }
            } else if (kind.code == TechnicalKind.SPANMODEL.code) {
                // For the span model, parameter 2 toggles the fill between result series 0 and 1,
                // colored from parameters 3 and 4.
                TechParam param = ti.params.get(2);
                if (param.enabled) {

                    TechParam spanAParam = ti.params.get(3);
                    TechParam spanBParam = ti.params.get(4);

                    int topColor = Color.argb(85, Color.red(spanAParam.lineColor),
                            Color.green(spanAParam.lineColor), Color.blue(spanAParam.lineColor));
                    int bottomColor = Color.argb(85, Color.red(spanBParam.lineColor),
                            Color.green(spanBParam.lineColor), Color.blue(spanBParam.lineColor));

                    ChartUtil.PriceIterator aLine = parentView.chartModel.getPriceIterator(kind, 0,
                            this.parentView.ashiCoordinate - 1);
                    ChartUtil.PriceIterator bLine = parentView.chartModel.getPriceIterator(kind, 1,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawAndFill(this.chartToolkit.getMainActivity(), g, aLine, bLine,
                            margin, (float) parentView.candleWidth, chartH,
                            (float) (chartMaxRight + parentView.candleWidth), displayMin, displayMax,
                            topColor, bottomColor);
                }

            } else if (kind.code == TechnicalKind.BOLLINGERBANDS.code) {
                // band2と3を描画
                TechParam param = ti.params.get(4);
                // Bollinger fills use parameters 4, 5 and 6. Parameter 4 shades between series 1
                // and 2 in one color.
                if (param.enabled) {
                    int color = Color.argb(85, Color.red(param.lineColor),
                            Color.green(param.lineColor), Color.blue(param.lineColor));

                    ChartUtil.PriceIterator aLine = parentView.chartModel.getPriceIterator(kind, 1,
                            this.parentView.ashiCoordinate - 1);
                    ChartUtil.PriceIterator bLine = parentView.chartModel.getPriceIterator(kind, 2,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawAndFill(this.chartToolkit.getMainActivity(), g, aLine, bLine,
                            margin, (float) parentView.candleWidth, chartH,
                            (float) (chartMaxRight + parentView.candleWidth), displayMin, displayMax,
                            color, color);
                }

                // band4と5を描画
                param = ti.params.get(5);
                // Parameter 5 shades two strips, between series 3 and 1 and between series 2 and
                // 4, with the same color on both sides.
                if (param.enabled) {
                    int color = Color.argb(85, Color.red(param.lineColor),
                            Color.green(param.lineColor), Color.blue(param.lineColor));

                    ChartUtil.PriceIterator aLine = parentView.chartModel.getPriceIterator(kind, 3,
                            this.parentView.ashiCoordinate - 1);
                    ChartUtil.PriceIterator bLine = parentView.chartModel.getPriceIterator(kind, 1,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawAndFill(this.chartToolkit.getMainActivity(), g, aLine, bLine,
                            margin, (float) parentView.candleWidth, chartH,
                            (float) (chartMaxRight + parentView.candleWidth), displayMin, displayMax,
                            color, color);

                    aLine = parentView.chartModel.getPriceIterator(kind, 2,
                            this.parentView.ashiCoordinate - 1);
                    bLine = parentView.chartModel.getPriceIterator(kind, 4,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawAndFill(this.chartToolkit.getMainActivity(), g, aLine, bLine,
                            margin, (float) parentView.candleWidth, chartH,
                            (float) (parentView.candleWidth + chartMaxRight), displayMin,
                            displayMax, color, color);
                }

                // band6と7を描画
                param = ti.params.get(6);
                // Parameter 6 likewise shades between series 5 and 3 and between series 4 and 6.
                if (param.enabled) {
                    int color = Color.argb(85, Color.red(param.lineColor),
                            Color.green(param.lineColor), Color.blue(param.lineColor));

                    ChartUtil.PriceIterator aLine = parentView.chartModel.getPriceIterator(kind, 5,
                            this.parentView.ashiCoordinate - 1);
                    ChartUtil.PriceIterator bLine = parentView.chartModel.getPriceIterator(kind, 3,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawAndFill(this.chartToolkit.getMainActivity(), g, aLine, bLine,
                            margin, (float) parentView.candleWidth, chartH,
                            (float) (parentView.candleWidth + chartMaxRight), displayMin,
                            displayMax, color, color);

                    aLine = parentView.chartModel.getPriceIterator(kind, 4,
                            this.parentView.ashiCoordinate - 1);
                    bLine = parentView.chartModel.getPriceIterator(kind, 6,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawAndFill(this.chartToolkit.getMainActivity(), g, aLine, bLine,
                            margin, (float) parentView.candleWidth, chartH,
                            (float) (parentView.candleWidth + chartMaxRight), displayMin,
                            displayMax, color, color);
                }
            } else if (kind.code == TechnicalKind.SBOLLINGER.code) {
                // band2と3を描画
                TechParam param = ti.params.get(5);
                // Same layout as Bollinger with the parameters shifted by one: 5 fills series 1–2,
                // 6 fills 3–1 and 2–4, and 7 fills 5–3 and 6–4.
                if (param.enabled) {
                    int color = Color.argb(85, Color.red(param.lineColor),
                            Color.green(param.lineColor), Color.blue(param.lineColor));

                    ChartUtil.PriceIterator aLine = parentView.chartModel.getPriceIterator(kind, 1,
                            this.parentView.ashiCoordinate - 1);
                    ChartUtil.PriceIterator bLine = parentView.chartModel.getPriceIterator(kind, 2,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawAndFill(this.chartToolkit.getMainActivity(), g, aLine, bLine,
                            margin, (float) parentView.candleWidth, chartH,
                            (float) (chartMaxRight + parentView.candleWidth), displayMin, displayMax,
                            color, color);
                }

                // band4と5を描画
                param = ti.params.get(6);
                if (param.enabled) {
                    int color = Color.argb(85, Color.red(param.lineColor),
                            Color.green(param.lineColor), Color.blue(param.lineColor));

                    ChartUtil.PriceIterator aLine = parentView.chartModel.getPriceIterator(kind, 3,
                            this.parentView.ashiCoordinate - 1);
                    ChartUtil.PriceIterator bLine = parentView.chartModel.getPriceIterator(kind, 1,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawAndFill(this.chartToolkit.getMainActivity(), g, aLine, bLine,
                            margin, (float) parentView.candleWidth, chartH,
                            (float) (chartMaxRight + parentView.candleWidth), displayMin, displayMax,
                            color, color);

                    aLine = parentView.chartModel.getPriceIterator(kind, 2,
                            this.parentView.ashiCoordinate - 1);
                    bLine = parentView.chartModel.getPriceIterator(kind, 4,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawAndFill(this.chartToolkit.getMainActivity(), g, aLine, bLine,
                            margin, (float) parentView.candleWidth, chartH,
                            (float) (chartMaxRight + parentView.candleWidth), displayMin, displayMax,
                            color, color);
                }
                // band6と7を描画

                param = ti.params.get(7);
                if (param.enabled) {
                    int color = Color.argb(85, Color.red(param.lineColor),
                            Color.green(param.lineColor), Color.blue(param.lineColor));

                    ChartUtil.PriceIterator aLine = parentView.chartModel.getPriceIterator(kind, 5,
                            this.parentView.ashiCoordinate - 1);
                    ChartUtil.PriceIterator bLine = parentView.chartModel.getPriceIterator(kind, 3,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawAndFill(this.chartToolkit.getMainActivity(), g, aLine, bLine,
                            margin, (float) parentView.candleWidth, chartH,
                            (float) (chartMaxRight + parentView.candleWidth), displayMin, displayMax,
                            color, color);

                    aLine = parentView.chartModel.getPriceIterator(kind, 6,
                            this.parentView.ashiCoordinate - 1);
                    bLine = parentView.chartModel.getPriceIterator(kind, 4,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawAndFill(this.chartToolkit.getMainActivity(), g, aLine, bLine,
                            margin, (float) parentView.candleWidth, chartH,
                            (float) (chartMaxRight + parentView.candleWidth), displayMin, displayMax,
                            color, color);
                }
            }

        }

        // ////////////////////////////////////////////////////////////////////////////////
        // クロスラインを描画
        // ////////////////////////////////////////////////////////////////////////////////

        int cl_cross_line =this.mapHandleColor.cl_cross_line;
        int cl_cross_line_text = this.mapHandleColor.cl_cross_line_text;
        // Cross lines use a 1dp stroke and text size 9 in the cross-line colors. The same setting
        // is reused for the label near the end of onDraw.
        DrawSetting TechParamSetting = new DrawSetting(cl_cross_line, cl_cross_line,
                cl_cross_line_text, 1.0f * density, 9.0f);
        // Cross lines are drawn before the price series, so candles and lines paint over them.
        // Their label is drawn later, above the trend lines.
        drawCrossLine(g, TechParamSetting);

        ///////////////////////////////////////////////////////////////////////////////////
        // ラインを描画
        ///////////////////////////////////////////////////////////////////////////////////
        if (parentView.chartModel.candleBuilder.priceType.equals(PriceType.BIDASK)) {
            // BID/ASK
            ChartUtil.PriceIterator bidAshi = ChartUtil.createPriceIteratorFromAshiClose(parentView.chartModel
                    .getNormalAshiIterator(this.parentView.ashiCoordinate - 1));
            // For BIDASK, bid closes and ask closes are drawn as two lines. Both iterators start
            // at the same index, so the two lines stay aligned bar for bar.
            ChartUtil.PriceIterator askAshi = ChartUtil.createPriceIteratorFromAshiClose(parentView.chartModel
                    .getAskIterator(this.parentView.ashiCoordinate - 1));
            ChartRender.drawBidAndAskChart(this.chartToolkit.getMainActivity(), g, bidAshi, askAshi, margin,
                    (float) (parentView.candleWidth), chartH,
                    (float) (chartMaxRight + parentView.candleWidth), displayMin, displayMax);
        } else if (parentView.chartModel.candleBuilder.chartType.equals(ChartType.TICK)) {
            // Non-BIDASK TICK charts draw only the close line, in a fixed light red, instead of
            // candles.
            ChartUtil.PriceIterator bidAshi = ChartUtil.createPriceIteratorFromAshiClose(parentView.chartModel
                    .getNormalAshiIterator(this.parentView.ashiCoordinate - 1));
            ChartRender.drawLineChart(this.chartToolkit.getMainActivity(), g, bidAshi, margin,
                    (float) (parentView.candleWidth), chartH,
                    (float) (chartMaxRight + parentView.candleWidth), displayMin, displayMax,
                    Color.rgb(0xFF, 0xAF, 0xAF), ChartEnums.LineType.LINE);
        } else {
            // All other cases draw candles starting at ashiCoordinate, with commonSetting passed
            // along to drawCandleChart.
            ashiIterator = parentView.chartModel.getActiveAshiIterator(this.parentView.ashiCoordinate);
            ChartRender.drawCandleChart(this.chartToolkit.getMainActivity(), g, ashiIterator, margin,
                    (float) (parentView.candleWidth), chartH, (float) (chartMaxRight), displayMin,
                    displayMax,this.commonSetting);
        }
        // Ends the clip opened for the time lines. The average-price lines below are not clipped
        // to the plot.
        g.restore();

        // -----------------------------------------------------------------------------
        // 平均取得単価
        // -----------------------------------------------------------------------------

        if (this.commonSetting.is_show_average_price && parentView.positionSummary != null) {
            // 買い平均
            if (!parentView.positionSummary.buyLots.equals(0)) {
                // The average buy line is drawn only when buyLots is not equal to 0. It uses a 1dp
                // stroke and text size 8, and its label is the buy label followed by the
                // preformatted average-price text.
                int cl_average_buy_position_line = this.mapHandleColor.cl_average_buy_position_line;
                int cl_average_buy_position_text = this.mapHandleColor.cl_average_buy_position_text;
                float strokeWidth = ChartUtil.dp2px(chartToolkit.getMainActivity(), 1);
                DrawSetting AveragePositionSetting = new DrawSetting(cl_average_buy_position_line, cl_average_buy_position_line,
                        cl_average_buy_position_text, strokeWidth, 8.0f);

                double averageBuyPrice = parentView.positionSummary.buyAvgPrice.doubleValue();
                String label = Dates.BuySellType.BUY.label + parentView.positionSummary.buyAvgPriceText;
                drawHorizontalLine(g, CHART_LINE_TYPE.AVERAGE_PRICE_LINE, AveragePositionSetting, averageBuyPrice);
                drawHorizontalLabel(g, CHART_LINE_TYPE.AVERAGE_PRICE_LINE, AveragePositionSetting, averageBuyPrice, label);
            }

            // 売り平均
            if (!parentView.positionSummary.sellLots.equals(0)) {
                // The sell side mirrors the buy side, with the sell colors, sellLots, sellAvgPrice
                // and the sell label.
                int cl_average_sell_position_line = this.mapHandleColor.cl_average_sell_position_line;
                int cl_average_sell_position_text = this.mapHandleColor.cl_average_sell_position_text;
                float strokeWidth = ChartUtil.dp2px(chartToolkit.getMainActivity(), 1);
                DrawSetting AveragePositionSetting = new DrawSetting(cl_average_sell_position_line, cl_average_sell_position_line,
                        cl_average_sell_position_text, strokeWidth, 8.0f);
                double averageSellPrice = parentView.positionSummary.sellAvgPrice.doubleValue();
                String label = Dates.BuySellType.SELL.label + parentView.positionSummary.sellAvgPriceText;
                drawHorizontalLine(g, CHART_LINE_TYPE.AVERAGE_PRICE_LINE, AveragePositionSetting, averageSellPrice);
                drawHorizontalLabel(g, CHART_LINE_TYPE.AVERAGE_PRICE_LINE, AveragePositionSetting, averageSellPrice, label);
            }
        }


        // ////////////////////////////////////////////////////////////////////////////////
        // テクニカルを描画
        // ////////////////////////////////////////////////////////////////////////////////
        g.save();
        // Second clip, again limited to the plot, for the technical lines.
        g.clipRect((float) margin.left, (float) margin.top, (float) (margin.left + chartW),
                (float) (margin.top + chartH));

        // Turning points are drawn only for time-based charts, in cl_tenkan_ten_yama and
        // cl_tenkan_ten_tani from the settings, and only when the tenkan flag is on.
        if (this.commonSetting.is_show_tenkan_ten && parentView.chartModel.isTimeBased()) {
            ChartRender.drawTenkanChart(this.chartToolkit.getMainActivity(), g, parentView.chartModel
                    .getAshiIterator(TechnicalKind.TENKAN, this.parentView.ashiCoordinate), getMargin(),
                    (float) (parentView.candleWidth), chartH, (float) chartMaxRight, displayMin,
                    displayMax,this.commonSetting.cl_tenkan_ten_yama,this.commonSetting.cl_tenkan_ten_tani);
        }

        // Line pass over the same technical kinds as the fill pass.
        for (TechnicalKind kind : parentView.trendList) {

            TechnicalInfo ti = technicalSetting.getInfo(kind);
            TechCalculator cal = parentView.chartModel.calculators.get(kind);
            if (cal != null && cal.resultBuf == null) {
                continue;
            }

            // HEIKIN draws nothing in this pass.
            if (kind.code == TechnicalKind.HEIKIN.code) {
                // ここでは何も描画しない
            } else if (kind.code == TechnicalKind.PARABOLIC.code) {
                // For parabolic, parameters 2 and 3 toggle result series 0 and 1, each drawn with
                // drawParabolicChart in its own line color.
                TechParam param = ti.params.get(2);
                if (param.enabled) {

                    ChartUtil.PriceIterator bar = parentView.chartModel.getPriceIterator(kind, 0,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawParabolicChart(this.chartToolkit.getMainActivity(), g, bar, margin, (float) parentView.candleWidth,
                            chartH, (float) (chartMaxRight + parentView.candleWidth), displayMin,
                            displayMax, param.lineColor);
                }
                param = ti.params.get(3);
                if (param.enabled) {

                    ChartUtil.PriceIterator bar = parentView.chartModel.getPriceIterator(kind, 1,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawParabolicChart(this.chartToolkit.getMainActivity(), g, bar, margin, (float) parentView.candleWidth,
                            chartH, (float) (chartMaxRight + parentView.candleWidth), displayMin,
                            displayMax, param.lineColor);
                }

            } else if (kind.code == TechnicalKind.BOLLINGERBANDS.code) {
                // 移動平均線
                TechParam param = ti.params.get(0);
                // The middle line is result series 0, toggled by parameter 0.
                if (param.enabled) {

                    ChartUtil.PriceIterator ashi = parentView.chartModel.getPriceIterator(kind, 0,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawLineChart(this.chartToolkit.getMainActivity(), g, ashi, margin,
                            (float) parentView.candleWidth, chartH,
                            (float) (chartMaxRight + parentView.candleWidth), displayMin, displayMax,
                            param.lineColor, param.lineType);
                }

                // Band i (1 to 3) is toggled by parameter i and consists of series 2i-1 and 2i.
                // For example, band 2 draws series 3 and 4 in parameter 2's color and line type.
                int bandCount = 3;
                for (int i = 1; i <= bandCount; i++) {
                    param = ti.params.get(i);
                    if (param.enabled) {

                        ChartUtil.PriceIterator ashi = parentView.chartModel.getPriceIterator(kind,
                                (i * 2) - 1, this.parentView.ashiCoordinate - 1);

                        ChartRender.drawLineChart(this.chartToolkit.getMainActivity(), g, ashi,
                                margin, (float) parentView.candleWidth, chartH,
                                (float) (chartMaxRight + parentView.candleWidth), displayMin,
                                displayMax, param.lineColor, param.lineType);

                        ashi = parentView.chartModel.getPriceIterator(kind, (i * 2),
                                this.parentView.ashiCoordinate - 1);

                        ChartRender.drawLineChart(this.chartToolkit.getMainActivity(), g, ashi,
                                margin, (float) parentView.candleWidth, chartH,
                                (float) (chartMaxRight + parentView.candleWidth), displayMin,
                                displayMax, param.lineColor, param.lineType);
                    }
                }

            } else if (kind.code == TechnicalKind.SBOLLINGER.code) {
                // 移動平均線

                TechParam param = ti.params.get(0);
                if (param.enabled) {
                    ChartUtil.PriceIterator ashi = parentView.chartModel.getPriceIterator(kind, 0,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawLineChart(this.chartToolkit.getMainActivity(), g, ashi, margin,
                            (float) parentView.candleWidth, chartH,
                            (float) (chartMaxRight + parentView.candleWidth), displayMin, displayMax,
                            param.lineColor, param.lineType);
                }

                // Same three bands as Bollinger, from parameters 1 to 3.
                int bandCount = 3;
                for (int i = 1; i <= bandCount; i++) {
                    param = ti.params.get(i);
                    if (param.enabled) {

                        ChartUtil.PriceIterator ashi = parentView.chartModel.getPriceIterator(kind,
                                (i * 2) - 1, this.parentView.ashiCoordinate - 1);

                        ChartRender.drawLineChart(this.chartToolkit.getMainActivity(), g, ashi,
                                margin, (float) parentView.candleWidth, chartH,
                                (float) (chartMaxRight + parentView.candleWidth), displayMin,
                                displayMax, param.lineColor, param.lineType);

                        ashi = parentView.chartModel.getPriceIterator(kind, (i * 2),
                                this.parentView.ashiCoordinate - 1);

                        ChartRender.drawLineChart(this.chartToolkit.getMainActivity(), g, ashi,
                                margin, (float) parentView.candleWidth, chartH,
                                (float) (chartMaxRight + parentView.candleWidth), displayMin,
                                displayMax, param.lineColor, param.lineType);

                    }
                }
                // SBOLLINGER has one more line: parameter 4 toggles result series 7.
                param = ti.params.get(4);
                if (param.enabled) {
                    ChartUtil.PriceIterator ashi = parentView.chartModel.getPriceIterator(kind, 7,
                            this.parentView.ashiCoordinate - 1);

                    ChartRender.drawLineChart(this.chartToolkit.getMainActivity(), g, ashi, margin,
                            (float) parentView.candleWidth, chartH,
                            (float) (chartMaxRight + parentView.candleWidth), displayMin, displayMax,
                            param.lineColor, param.lineType);
                }

            } else {

                // Every other kind maps result series i to parameter i. The number of series comes
                // from the calculator's resultBuf, so ti.params needs at least that many entries.
                for (int i = 0; i < cal.resultBuf.size(); i++) {
                    TechParam param = ti.params.get(i);
                    boolean drawFlg = false;

                    // A parameter without an enabled switch is always drawn; one with a switch
                    // follows it.
                    if (param.hasEnabled) {
                        drawFlg = param.enabled;
                    } else {
                        drawFlg = true;
                    }

                    if (drawFlg) {

                        ChartUtil.PriceIterator ashi = parentView.chartModel.getPriceIterator(kind, i,
                                this.parentView.ashiCoordinate - 1);
                        ChartRender.drawLineChart(this.chartToolkit.getMainActivity(), g, ashi, margin,
                                (float) parentView.candleWidth, chartH,
                                (float) (chartMaxRight + parentView.candleWidth), displayMin,
                                displayMax, param.lineColor, param.lineType);
                    }
                }
            }
        }

        // Ends the technical clip. Scale text, price lines, trend lines and labels below can reach
        // into the price area and margins.
        g.restore();

        // ////////////////////////////////////////////////////////////////////////////////
        // スケール値を描画
        // ////////////////////////////////////////////////////////////////////////////////
        for (Double value : scaleLineData) {
            // Scale labels are formatted to the pair's effective decimal digits. The x passed is
            // screenW minus half the price-area width. Expanded charts use the expanded text
            // color, and others use white.
            ChartRender.drawScaleText(
                    this.chartToolkit.getMainActivity(),
                    g,
                    chartW,
                    chartH,
                    margin,
                    displayMin,
                    displayMax,
                    value,
                    DecimalField.of(value, parentView.chartModel.context.decimalEffectiveDigit).format(),
                    Double.NaN,
                    screenW  - (getPriceAreaWidth() / 2.0),
                    chartToolkit.getChartCommonSetting().is_expand_chart? this.mapHandleColor.cl_expanded_price_text: Color.WHITE );
        }

        // ////////////////////////////////////////////////////////////////////////////////
        // 現在のレートのラインを描画
        // ////////////////////////////////////////////////////////////////////////////////
        barPair = parentView.chartModel.getFirstPair();

        // The current-rate lines use the newest pair from getFirstPair, not the cross-line bar
        // that the header used.
        int cl_current_price_line = this.mapHandleColor.cl_current_price_line;
        int cl_current_price_text = this.mapHandleColor.cl_current_price_text;

        DrawSetting CurrentPriceSetting = new DrawSetting(cl_current_price_line,
                cl_current_price_line, cl_current_price_text, 1.0f * density, 9.0f);

        // Each line and label is drawn only when its bar exists and its close is a number. A
        // second bar in the pair gives a second line at its close.
        if (barPair.first != null && !Double.isNaN(barPair.first.closeValue)) {
            drawHorizontalLine(g, CHART_LINE_TYPE.CURRENT_PRICE_LINE, CurrentPriceSetting,
                    barPair.first.closeValue);
            drawHorizontalLabel(g, CHART_LINE_TYPE.CURRENT_PRICE_LINE, CurrentPriceSetting,
                    barPair.first.closeValue);
        }
        if (barPair.second != null && !Double.isNaN(barPair.second.closeValue)) {
            drawHorizontalLine(g, CHART_LINE_TYPE.CURRENT_PRICE_LINE, CurrentPriceSetting,
                    barPair.second.closeValue);
            drawHorizontalLabel(g, CHART_LINE_TYPE.CURRENT_PRICE_LINE, CurrentPriceSetting,
                    barPair.second.closeValue);
        }

        // Trend lines come after the price lines so they paint over them. The cross-line price
        // label follows them.
        drawTrendLine(g);
        drawCrossLineLabel(g, TechParamSetting);

        CurrencyPair r = parentView.chartModel.context;

        // Latest quote for the displayed pair from the rate cache, passed to the order button
        // below.
        RateCache.Quote price = this.chartToolkit.getRaptor().rateCache
                .getQuote(r);

        // The order button receives the cross-line price only while the order toggle is checked,
        // and NaN otherwise, always together with the quote.
        if (parentView.getChartOrderButton() != null && parentView.getSwitchPanel() != null) {
            if (parentView.getSwitchPanel().chartOrderBtn.isChecked()) {
                parentView.getChartOrderButton().setPriceAndRate(parentView.crossLinePrice, price);
            } else {
                parentView.getChartOrderButton().setPriceAndRate(Double.NaN, price);
            }
        }

        // In the order layout, the cross-line price is passed formatted to the pair's digits, or
        // null when the cross-line price is NaN.
        if ((chartToolkit.getContentLayout() instanceof ChartOrderContentLayout)) {
            DecimalField crossPrice = null;
            if (!Double.isNaN(parentView.crossLinePrice)) {
                crossPrice = DecimalField.of(parentView.crossLinePrice,
                        r.decimalEffectiveDigit);
            }
            ((ChartOrderContentLayout) chartToolkit.getContentLayout()).setCrossLinePriceForChartOrderPanel(crossPrice);
        }

        // The technical detail text starts 2dp inside the plot's top-left corner and is limited to
        // chartW.
        parentView.techTrendParamTexts.drawTechDetail(this.getContext(),g,margin.left + density * 2.0f,margin.top + density * 2.0f, chartW);

        // The frame is drawn last, so its border lies over every other layer.
        drawFrame(g,bound);

        ts = System.nanoTime();
    }

    /**
     * スワイプされた時の処理です。
     */
    @Override
    public void swipeInChartScreen(PointF clientPoint) {

        // The price and time under the finger are computed before the mode switch. Either may be
        // NaN or null, and each trend-line case checks the ones it uses.
        double value = getValueFromPoint(clientPoint);
        Tuple2<DateTime, Integer> timeAndOffset = getTimeOffsetFromPoint(
                clientPoint, true);
        StraightLine startEnd;

        // The mode set by the earlier tap decides what the drag edits. Cases that break reach
        // onDataUpdated at the end; cases that return do not.
        switch (parentView.tapMode) {
            case UNKNOWN:
            case SCALING:
            case SCROLLING:
                // Non-editing modes leave scrolling and scaling to the base class.
                super.swipeInChartScreen(clientPoint);
                return;
            case CROSS_LINE_H:
                // A single-axis cross-line drag moves only that line and returns without calling
                // onDataUpdated here.
                setCrossLineHorizontal(clientPoint, true);
                return;
            case CROSS_LINE_V:
                setCrossLineVertical(clientPoint, true);
                return;
            // Dragging the cross-line intersection moves both lines. tapMode stays CROSS_LINE for
            // the next move.
            case CROSS_LINE:
                setCrossLineHorizontal(clientPoint, true);
                setCrossLineVertical(clientPoint, true);
                parentView.tapMode = CHART_TAP_MODE.CROSS_LINE;
                break;
            case TREND_LINE_H: {
                // The horizontal case edits only the price of movingTrendLine. A NaN price leaves
                // the line where it is.
                if (!(parentView.movingTrendLine instanceof HorizontalLine)) {
                    return;
                }

                if (Double.isNaN(value)) {
                    return;
                }

                // When bit 0x10 of the tool mode is set and a time is known, the price is replaced
                // by getNearPrice for that time and price.
                if (timeAndOffset != null
                        && (parentView.trendLineToolView.getMode() & 0x10) == 0x10) {
                    value = getNearPrice(timeAndOffset, value);
                }

                ((HorizontalLine) parentView.movingTrendLine).price = value;
            }
            break;
            case TREND_LINE_V:
                if (!(parentView.movingTrendLine instanceof VerticalLine)) {
                    return;
                }

                // A vertical line needs only a time. A point with no time mapping leaves the line
                // unchanged.
                if (timeAndOffset == null) {
                    return;
                }

                ((VerticalLine) parentView.movingTrendLine).timeAndOffset = timeAndOffset;
                break;

            case TREND_LINE_S_NEW: {
                // While a line is being created, the model's active line is edited directly
                // instead of movingTrendLine, and only its to point follows the finger.
                TrendLine trendLine = chartToolkit.getMainActivity().trendLineModel.getActiveTrendLine();
                if (!(trendLine instanceof StraightLine)) {
                    return;
                }

                if (Double.isNaN(value) || timeAndOffset == null) {
                    return;
                }

                // Time and offset are written first. The price may then be replaced through
                // getNearPrice when bit 0x10 is set.
                startEnd = (StraightLine) trendLine;
                startEnd.to.time = timeAndOffset.first;
                startEnd.to.offset = timeAndOffset.second;
                if ((parentView.trendLineToolView.getMode() & 0x10) == 0x10) {
                    value = getNearPrice(timeAndOffset, value);
                }
                startEnd.to.price = value;
                break;
            }
            case TREND_LINE_S_START: {
                TrendLine trendLine = parentView.movingTrendLine;
                if (!(trendLine instanceof StraightLine)) {
                    return;
                }

                if (Double.isNaN(value) || timeAndOffset == null) {
                    return;
                }

                // Start-handle drag: only the from point of movingTrendLine is rewritten.
                startEnd = (StraightLine) trendLine;
                startEnd.from.time = timeAndOffset.first;
                startEnd.from.offset = timeAndOffset.second;
                if ((parentView.trendLineToolView.getMode() & 0x10) == 0x10) {
                    value = getNearPrice(timeAndOffset, value);
                }
                startEnd.from.price = value;
                break;
            }
            case TREND_LINE_S_END: {
                TrendLine trendLine = parentView.movingTrendLine;
                if (!(trendLine instanceof StraightLine)) {
                    return;
                }

                if (Double.isNaN(value) || timeAndOffset == null) {
                    return;
                }

                // End-handle drag: only the to point of movingTrendLine is rewritten.
                startEnd = (StraightLine) trendLine;
                startEnd.to.time = timeAndOffset.first;
                startEnd.to.offset = timeAndOffset.second;
                if ((parentView.trendLineToolView.getMode() & 0x10) == 0x10) {
                    value = getNearPrice(timeAndOffset, value);
                }
                startEnd.to.price = value;
                break;
            }
            case TREND_LINE_S: {
                TrendLine trendLine = parentView.movingTrendLine;
                if (!(trendLine instanceof StraightLine)) {
                    return;
                }

                if (Double.isNaN(value) || timeAndOffset == null) {
                    return;
                }

                // Whole-line drag: the offset runs from tapInPoint to the current point. For
                // example, tapInPoint (100,200) and clientPoint (130,180) give distX -30 and distY
                // 20, so both endpoints move 30 px right and 20 px up.
                float distX = tapInPoint.x - clientPoint.x;
                float distY = tapInPoint.y - clientPoint.y;

                // Endpoints are read from the model's active line, and the result is written to
                // movingTrendLine, which the tap set from the active line's copy. Each step
                // therefore applies the total drag since tapInPoint to the starting position
                // instead of adding up steps.
                StraightLine lineStruct = (StraightLine) chartToolkit.getMainActivity()
                        .trendLineModel
                        .getActiveTrendLine();
                Tuple2<PointF, PointF> clientPointPair = getLineClientPoint(
                        lineStruct.from, lineStruct.to);

                // If the active line has no client coordinates, this step ends without updating
                // the line or calling onDataUpdated.
                if (clientPointPair == null) {
                    return;
                }

                PointF from = new PointF(clientPointPair.first.x - distX,
                        clientPointPair.first.y - distY);
                PointF to = new PointF(clientPointPair.second.x - distX,
                        clientPointPair.second.y - distY);

                ChartBorder margin = getMargin();
                // The shifted y positions are converted back to prices relative to the plot top.
                // Times come from getTimeOffsetFromPoint with false, while the finger point used
                // true.
                double fromValue = ChartRender.clientToValue(chartH, displayMin, displayMax,
                        from.y - margin.top);
                double toValue = ChartRender.clientToValue(chartH, displayMin, displayMax,
                        to.y - margin.top);

                Tuple2<DateTime, Integer> fromTimeAndOffset = getTimeOffsetFromPoint(from, false);
                Tuple2<DateTime, Integer> toTimeAndOffset = getTimeOffsetFromPoint(to, false);

                // If either shifted endpoint has no time, the line stays as it was, but
                // onDataUpdated still runs.
                if (fromTimeAndOffset != null && toTimeAndOffset != null) {
                    StraightLine straightLine = (StraightLine) trendLine;

                    straightLine.from.time = fromTimeAndOffset.first;
                    straightLine.from.offset = fromTimeAndOffset.second;
                    straightLine.from.price = (parentView.trendLineToolView.getMode() & 0x10) == 0x10 ? getNearPrice(
                            fromTimeAndOffset, fromValue) : fromValue;
                    straightLine.to.time = toTimeAndOffset.first;
                    straightLine.to.offset = toTimeAndOffset.second;
                    straightLine.to.price = (parentView.trendLineToolView.getMode() & 0x10) == 0x10 ? getNearPrice(
                            toTimeAndOffset, toValue) : toValue;
                }
                break;
            }
            // Any other mode ignores the drag.
            default:
                return;
        }
        // Requests a redraw after a cross-line or trend-line point has changed.
        parentView.onDataUpdated();
    }

    /**
     * チャート画面外でスワイプされた時の処理です。
     */
    @Override
    protected void swipeOutOfChartScreen(PointF clientPoint) {
        // Outside the plot with the tool open, only a vertical trend line being dragged is moved;
        // other tool modes ignore the move.
        if (this.parentView.trendLineToolView.isOpen()) {

            if (this.parentView.tapMode == CHART_TAP_MODE.TREND_LINE_V
                    && this.parentView.movingTrendLine instanceof VerticalLine) {
                ChartBorder margin = this.getMargin();
                // Points left of the plot, points with no time, times with no bar coordinate, and
                // coordinates whose x falls left of the plot are all ignored, so the vertical line
                // never lands in the left margin.
                if (clientPoint.x < margin.left) {
                    return;
                }

                Tuple2<DateTime, Integer> timeAndOffset = this
                        .getTimeOffsetFromPoint(clientPoint, true);
                if (timeAndOffset == null) {
                    return;
                }

                Integer coord = this.timeAndOffsetToCoordinate(timeAndOffset.first,
                        timeAndOffset.second);
                if (coord == null) {
                    return;
                }
                double pixel = this.ashiCoordinateToClientPosX(coord);
                if (pixel < margin.left) {
                    return;
                }

                ((VerticalLine) this.parentView.movingTrendLine).timeAndOffset = timeAndOffset;
                // Only this path calls onDataUpdated. The cross-line path below does not call it
                // here.
                this.parentView.onDataUpdated();
            }

        } else {
            // With the tool closed, a drag outside the plot, such as over the price area, still
            // moves the horizontal cross line.
            setCrossLineHorizontal(clientPoint, true);
        }
    }

    /**
     * チャートをタップした時の処理です。
     */
    @Override
    public void tapInChartScreen(PointF clientPoint) {

        // The base class handles the tap first. A pending trend-line placement through
        // addTrendLine then consumes the tap, which skips the redraw at the end.
        super.tapInChartScreen(clientPoint);

        if (this.addTrendLine(clientPoint)) {
            return;
        }

        if (this.parentView.trendLineToolView.isOpen()) {

            // With the tool open, the tapped trend line is looked up. Tapping where there is no
            // line returns without a redraw.
            TrendLine trendLine = this.getTrendLine(clientPoint);
            if (trendLine == null) {
                return;
            }

            // 削除モードの時はタップしたトレンドラインを削除する
            if ((this.parentView.trendLineToolView.getMode() & 0x20) == 0x20) {
                chartToolkit.getMainActivity().trendLineModel.remove(this.parentView.chartModel.context,
                        this.parentView.chartModel.period, trendLine);
            } else {
                // Selecting makes the tapped line the model's active line, puts its copy(null)
                // result in movingTrendLine for the drag handlers, and chooses tapMode from the
                // line's type.
                chartToolkit.getMainActivity().trendLineModel.setActiveTrendLine(trendLine);
                this.parentView.movingTrendLine = trendLine.copy(null);
                if (trendLine instanceof HorizontalLine) {
                    this.parentView.tapMode = CHART_TAP_MODE.TREND_LINE_H;
                } else if (trendLine instanceof VerticalLine) {
                    this.parentView.tapMode = CHART_TAP_MODE.TREND_LINE_V;
                } else if (trendLine instanceof StraightLine) {
                    StraightLine startEnd = (StraightLine) trendLine;

                    // For straight-type lines, the tap is tested against each endpoint. An
                    // endpoint whose time is not on the loaded data falls back to estimateIndex
                    // from its real time and the period.
                    Integer fromCoord = this.timeAndOffsetToCoordinate(startEnd.from.time,
                            startEnd.from.offset);
                    if (fromCoord == null) {
                        fromCoord = this.parentView.chartModel.estimateIndex(
                                startEnd.from.realTime, this.parentView.chartModel.period);
                    }

                    Integer toCoord = this.timeAndOffsetToCoordinate(
                            startEnd.to.time, startEnd.to.offset);
                    if (toCoord == null) {
                        toCoord = this.parentView.chartModel.estimateIndex(startEnd.to.realTime,
                                this.parentView.chartModel.period);
                    }

                    // A tap near the from point selects the start handle, near the to point the
                    // end handle, and anywhere else the whole line. If either coordinate is still
                    // null, tapMode is left unchanged.
                    if (fromCoord != null && toCoord != null) {
                        if (this.isTapJudgment(clientPoint, fromCoord, startEnd.from.price)) {
                            this.parentView.tapMode = CHART_TAP_MODE.TREND_LINE_S_START;
                        } else if (this.isTapJudgment(clientPoint, toCoord, startEnd.to.price)) {
                            this.parentView.tapMode = CHART_TAP_MODE.TREND_LINE_S_END;
                        } else {
                            this.parentView.tapMode = CHART_TAP_MODE.TREND_LINE_S;
                        }
                    }
                }
            }
        } else if (this.parentView.crossLineTimeAndOffset != null
                && !Double.isNaN(this.parentView.crossLinePrice)
                && !Double.isNaN(this.getValueFromPoint(clientPoint))) {

            // With the tool closed, a tap near the cross-line intersection switches to CROSS_LINE,
            // so the next swipe moves both lines. This needs a vertical position, a cross-line
            // price and a price under the tap.
            Integer coordinate = this.parentView.chartModel.indexOfTimeWithOffset(
                    this.parentView.crossLineTimeAndOffset.first,
                    this.parentView.crossLineTimeAndOffset.second);

            if (coordinate != null && isTapJudgment(clientPoint, coordinate, this.parentView.crossLinePrice) ) {
                this.parentView.tapMode = CHART_TAP_MODE.CROSS_LINE;
            }

        }

        // Redraws after a selection, deletion or mode change.
        this.parentView.onDataUpdated();
    }

    /**
     * チャート画面外(クリック)をタップした時の処理です。
     */
    @Override
    protected void tapOutOfChartScreen(PointF clientPoint) {
        // Trend-line placement takes priority outside the plot as well. Otherwise, with the tool
        // closed, the tap sets the horizontal cross line with false as the second argument, where
        // swipes pass true.
        if (this.addTrendLine(clientPoint)) {
            return;
        }
        if (!this.parentView.trendLineToolView.isOpen()) {
            setCrossLineHorizontal(clientPoint, false);
        }
    }

    /**
     * チャート領域の幅と高さを更新します。
     */
    public void updateChartSize() {
        // onDraw and updateDisplayMinMax use the chartW and chartH set here. For example, width
        // 1080 with left_right() of 150 gives chartW 930.
        ChartBorder margin = getMargin();
        screenW = getWidth();
        screenH = getHeight();
        chartW = screenW - (margin.left_right());
        chartH = screenH - margin.top_bottom();
    }

    /**
     * データ更新時処理
     */
    public void updateData() {
        // Only recomputes the display range and scale lines; it does not draw.
        updateDisplayMinMax();
    }

    /**
     * 現在の表示範囲にしたがって、 最大値と最小値を求め、 スケールライン（目盛り線）の配置とスケールテキスト（目盛り文字）のデータを更新します。
     */
    public void updateDisplayMinMax() {

        // Returns without changes when there is no parent, no model, or chartW is NaN, leaving
        // displayMin and displayMax as they were.
        if (parentView == null) {
            return;
        }

        if (parentView.chartModel == null) {
            return;
        }

        if (Double.isNaN(chartW)) {
            return;
        }

        // Both bounds start as NaN and are combined with each value through SafeMath.maxValid and
        // minValid. They are padded by expandChart only if both end up as numbers.
        double charMin = Double.NaN;
        double charMax = Double.NaN;

        ChartUtil.AshiIterator ashiIterator;

        ChartDataManager chartModel = this.parentView.chartModel;

        ChartBorder margin = this.getMargin();
        // ////////////////////////////////////////////////////////////
        // Bid/Ask以外の時のレンジを求める
        // ////////////////////////////////////////////////////////////
        double chartMaxRight = this.chartW + this.parentView.zoomOffsetPixelX;
        // For non-BIDASK data, the high and low of each active bar from ashiCoordinate onward are
        // taken.
        if (!(chartModel.candleBuilder.priceType == PriceType.BIDASK)) {
            // このレンジにある足を取得
            ashiIterator = chartModel.getActiveAshiIterator(this.parentView.ashiCoordinate);

            float width = (float) parentView.candleWidth;

            float maxPx = (float) chartMaxRight;

            // Each bar uses up one candleWidth of chartMaxRight until no more than 0.1 px remains,
            // so only bars within the width count. For example, 300 px with candleWidth 10 scans
            // 30 bars.
            while (ashiIterator.hasNext() && (0.1 < maxPx)) {
                PriceBar b = ashiIterator.next();
                // A null bar adds nothing but still uses up its width.
                if (b != null) {
                    charMax = SafeMath.maxValid(charMax, b.highValue);
                    charMin = SafeMath.minValid(charMin, b.lowValue);
                }
                maxPx -= width;
            }
        } else {
            // ////////////////////////////////////////////////////////////
            // Bid/Askの時
            // ////////////////////////////////////////////////////////////
            ChartUtil.PriceIterator bidIterator = ChartUtil
                    .createPriceIteratorFromAshiLow(chartModel
                            .getNormalAshiIterator(this.parentView.ashiCoordinate));

            // For BIDASK, the lower bound comes from bid lows and the upper bound from ask highs,
            // each scanned with its own width budget.
            ChartUtil.PriceIterator askIterator = ChartUtil
                    .createPriceIteratorFromAshiHigh(chartModel
                            .getAskIterator(this.parentView.ashiCoordinate));

            float maxClientX = (float) chartMaxRight;
            float width = (float) parentView.candleWidth;
            float maxPx;

            // Bidを処理
            maxPx = maxClientX;
            while (bidIterator.hasNext() && (0.1 < maxPx)) {
                charMin = SafeMath.minValid(charMin, bidIterator.next());
                maxPx -= width;
            }

            // Askを処理
            maxPx = maxClientX;
            while (askIterator.hasNext() && (0.1 < maxPx)) {
                charMax = SafeMath.maxValid(charMax, askIterator.next());
                maxPx -= width;
            }
        }

        // ////////////////////////////////////////////////////////////
        // テクニカルのライン情報の最大・最小を調べる
        // ////////////////////////////////////////////////////////////
        ChartUtil.PriceIterator iterator;

        // Every result series of each technical kind counts, whether its line is enabled or not.
        // These iterators start at ashiCoordinate, not at ashiCoordinate - 1 as when drawing.
        for (TechnicalKind kind : parentView.trendList) {

            TechnicalInfo ti = technicalSetting.getInfo(kind);
            TechCalculator cal = parentView.chartModel.calculators.get(kind);
            if (cal != null && cal.resultBuf == null) {
                continue;
            }

            for (int i = 0; i < cal.resultBuf.size(); i++) {
                iterator = parentView.chartModel.getPriceIterator(kind, i,
                        this.parentView.ashiCoordinate);

                float width = (float) parentView.candleWidth;

                float maxPx = (float) chartMaxRight;

                while (iterator.hasNext() && (0.1 < maxPx)) {

                    double value = iterator.next();
                    charMax = SafeMath.maxValid(charMax, value);
                    charMin = SafeMath.minValid(charMin, value);

                    maxPx -= width;
                }
            }

        }

        // ////////////////////////////////////////////////////////////
        // 転換点のレンジを加味する
        // ////////////////////////////////////////////////////////////
        if (commonSetting.is_show_tenkan_ten && parentView.chartModel.isTimeBased()) {

            // Turning-point highs are raised and lows lowered by spread before they enter the
            // range. This scan's width budget has one extra candleWidth.
            ashiIterator = parentView.chartModel.getAshiIterator(TechnicalKind.TENKAN,
                    this.parentView.ashiCoordinate);

            float width = (float) parentView.candleWidth;

            float maxPx = (float) (chartMaxRight + parentView.candleWidth);

            // マージンは9dp分
            float density = chartToolkit.getMainActivity().getResources().getDisplayMetrics().density;
            // Converts 9dp into price with getPixelParPrice. At density 2.0, 18 px are multiplied
            // by that factor.
            double spread = density * 9.0f * getPixelParPrice();

            while (ashiIterator.hasNext() && (0.1 < maxPx)) {
                PriceBar b = ashiIterator.next();
                if (b != null) {
                    if (b.high != null) {
                        charMax = SafeMath.maxValid(charMax, b.high.toDouble() + spread);
                    }

                    if (b.low != null) {
                        charMin = SafeMath.minValid(charMin, b.low.toDouble() - spread);
                    }
                }

                maxPx -= width;
            }

            // 平均足でviewCountが4以外の場合は、上のマージンを余計に空ける
            if (parentView.chartModel.candleType == RCandleType.AVERAGE && parentView.viewCount != 4) {
                // The extra spread is added once, after the scan, to the final maximum.
                charMax += spread;
            }

        }

        // ////////////////////////////////////////////////////////////
        // 実際の表示範囲をセット
        // ////////////////////////////////////////////////////////////

        double expandedMin = Double.NaN;
        double expandedMax = Double.NaN;

        // Padding is applied only when both bounds are numbers.
        if (!Double.isNaN(charMax) && !Double.isNaN(charMin)) {
            Tuple2<Double, Double> spreadMinMax = expandChart(charMin, charMax);
            expandedMin = spreadMinMax.first;
            expandedMax = spreadMinMax.second;
        }

        // The new range is stored even when it is NaN, and the scale lines are then rebuilt for
        // the pair's decimal digits.
        displayMin = expandedMin;
        displayMax = expandedMax;

        // ////////////////////////////////////////////////////////////
        // 表示範囲にしたがって、目盛り線、目盛り文字の位置・表示内容を更新
        // ////////////////////////////////////////////////////////////
        updateScaleLineData(chartModel.context.decimalEffectiveDigit);

    }

}
