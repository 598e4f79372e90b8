/*
 * Draws the strip under the chart: date labels at the time grid lines, plus labels for vertical
 * trend lines and the vertical cross line. It also turns taps and horizontal swipes into creating,
 * deleting, selecting or dragging vertical trend lines, or into moving the cross line. Interaction
 * state lives on parentView (tapMode, movingTrendLine, crossLineTimeAndOffset) and in the main
 * activity's trendLineModel; after each change parentView.onDataUpdated is called. chartW and
 * chartH, which onDraw and both label helpers read, are set by updateChartSize from the view size
 * and getMargin.
 */
package jp.ralvovik.v2.ui.newchart.chartViews;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.ralvovik.model.Dates;
import jp.ralvovik.model.Dates.DateTime;
import jp.ralvovik.v2.ui.newchart.ChartRender;
import jp.ralvovik.v2.ui.newchart.ChartRender.ChartBorder;
import jp.ralvovik.v2.ui.newchart.ChartRender.DrawSetting;
import jp.ralvovik.v2.ui.newchart.ChartToolkit;
import jp.ralvovik.v2.ui.newchart.ChartUtil;
import jp.ralvovik.v2.ui.newchart.trend_line.TrendLineModel.TrendLine;
import jp.ralvovik.v2.ui.newchart.trend_line.TrendLineModel.VerticalLine;
import jp.ralvovik.v2.util.Tuple2;

public class ChartUnderViewer extends ChartViewer {
    public ChartUnderViewer(ChartToolkit context, ChartView p) {
        super(context, p);
    }


    /**
     * The drawable area is the view size minus the margin totals. Because onDraw uses chartW and
     * chartH, this has to run again after any size or margin change.
     */
    public void updateChartSize() {
        ChartRender.ChartBorder margin = getMargin();
        screenW = getWidth();
        screenH = getHeight();
        chartW = screenW - margin.left_right();
        chartH = screenH - margin.top_bottom();
    }

    protected boolean isChartScreen(PointF p){
        return false;
    }

    @Override
    public ChartRender.ChartBorder getMargin() {
        // The left margin is 2.5 dp (5 px at density 2) and the bottom margin is 2 dp. The third
        // value is that same left width in expanded mode, and getPriceAreaWidth otherwise.
        double margin_left = getResources().getDisplayMetrics().density * 2.5;
        float margin_bottom = (float) (getResources().getDisplayMetrics().density * 2.0);
        return new ChartRender.ChartBorder(
                margin_left,
                0,
                chartToolkit.getChartCommonSetting().is_expand_chart ? margin_left : getPriceAreaWidth(),
                margin_bottom
        );
    }

    @Override
    protected void tapOutOfChartScreen(PointF p) {
        // When addTrendLine returns true, the tap is consumed and nothing else happens.
        if (addTrendLine(p)) return;
        // While the trend-line tool is open, only vertical lines react. A hit with the 0x20 mode
        // bit removes the line for the current context and period. Otherwise the line is activated
        // and a copy goes into movingTrendLine with tapMode TREND_LINE_V, which the swipe handler
        // requires before it moves anything. The method returns even on a miss, so the cross line
        // only moves while the tool is closed.
        if (parentView.trendLineToolView.isOpen()) {
            TrendLine t;
            t = getTrendLine(p);
            if (t != null && t instanceof VerticalLine) {
                // 削除モード
                if ((parentView.trendLineToolView.getMode() & 0x20) == 0x20) {
                    chartToolkit.getMainActivity().trendLineModel.remove(parentView.chartModel.context, parentView.chartModel.period, t);
                } else {
                    chartToolkit.getMainActivity().trendLineModel.setActiveTrendLine(t);
                    parentView.movingTrendLine = t.copy(null);
                    parentView.tapMode = ChartView.CHART_TAP_MODE.TREND_LINE_V;
                }
                parentView.onDataUpdated();
            }
            return;
        }
        setCrossLineVertical(p, false);

    }

    @Override
    protected void swipeOutOfChartScreen(PointF p) {
        // Only the copy set up by a prior tap is dragged; the stored line in trendLineModel is
        // left untouched here.
        if (parentView.trendLineToolView.isOpen()) {
            if (parentView.tapMode != ChartView.CHART_TAP_MODE.TREND_LINE_V) return;
            if (!(parentView.movingTrendLine instanceof VerticalLine)) return;
            // 始点終点の画面外へのスクロールは許可しない。
            ChartBorder margin = getMargin();
            if (p.x < margin.left) {
                return;
            }

            // The point is turned into a base time and bar offset and then back into a client x,
            // so the bound check tests where the line would actually land rather than the raw
            // finger position.
            Tuple2<DateTime, Integer> diff = getTimeOffsetFromPoint(p, true);
            if (diff == null) return;

            // 変換後の位置がチャート左端より外なら無視
            Integer ax = timeAndOffsetToCoordinate(diff.first, diff.second);
            if (ax == null) return;
            if (ashiCoordinateToClientPosX(ax) < margin.left) return;

            ((VerticalLine) parentView.movingTrendLine).timeAndOffset = diff;

            parentView.onDataUpdated();

        } else {
            // With the tool closed, the swipe moves the vertical cross line; y is pinned to the
            // top margin, so only the horizontal position counts.
            setCrossLineVertical(new PointF(p.x, (float) getMargin().top), true);
        }
    }


    @Override
    public void onDraw(Canvas canvas) {

        // Colour 0 is fully transparent, so outside expanded mode the background, grid lines and
        // frame are invisible and only the white date text shows.
        int headerBackground = 0;
        int text_color = Color.WHITE;
        int rule_line_color = 0;

        if (mapHandleColor.is_expand_chart) {
            headerBackground = mapHandleColor.cl_background;
            rule_line_color = mapHandleColor.cl_rule_line;
            text_color = mapHandleColor.cl_expanded_date_text;
        }

        float scale = getContext().getResources().getDisplayMetrics().density;
        ChartRender.ChartBorder margin = getMargin();

        // The background stops half a dp above the chart bottom.
        RectF header_rect = new RectF((float) margin.left, (float) margin.top, (float) (margin.left + chartW), (float) (margin.top + chartH - scale * 0.5F));

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(headerBackground);

        canvas.drawRect(header_rect, p);

        // グラフ描写用モデル構築ができていない場合は前足用の背景のみを描写して抜ける
        if (parentView.chartModel == null) {
            drawFrame(canvas, header_rect);
            return;
        }

        double bottom = margin.top + chartH;
        int text_middle = (int) (getHeight() / 2);


        canvas.save();
        // The clip stops 2.5 dp short of the right edge for the grid lines and dates. It is
        // restored before the trend and cross labels, so those are drawn unclipped.
        canvas.clipRect((float) margin.left, (float) margin.top, (float) (screenW - 2.5 * scale), (float) bottom);

        Paint text_line_paint = new Paint();
        text_line_paint.setTextSize(scale * 9.0F);
        text_line_paint.setDither(true); //保持抖动
        text_line_paint.setAntiAlias(true); // 抗锯齿

        Paint.FontMetrics fm = text_line_paint.getFontMetrics();
        // ascent is negative and descent is positive, so a baseline at text_middle - v1/2 centres
        // the glyph box. For example, ascent -10 and descent 3 put the baseline 3.5 px below the
        // middle.
        float v1 = fm.ascent + fm.descent;

        for (Tuple2<Float, String> tt : parentView.getTimeLines()) {
            text_line_paint.setColor(rule_line_color);
            // tt.first is relative to the chart's left edge. Every grid line is drawn and left to
            // the clip, but text appears only for x in (left, left + chartW].
            float px = tt.first + (float) margin.left;
            boolean visible = px > margin.left && px <= margin.left + chartW;
            canvas.drawLine(px, (float) margin.top, px, (float) bottom, text_line_paint);
            if (tt.second != null && !tt.second.isEmpty() && visible) {
                text_line_paint.setColor(text_color);
                canvas.drawText(tt.second, (float) (px - (text_line_paint.measureText(tt.second) / 2)), (float) (text_middle - v1 / 2), text_line_paint);
            }
        }
        canvas.restore();

        drawTrendLineLabel(canvas);
        drawCrossLineLabel(canvas);
        // The frame is drawn last, so it sits over the labels.
        drawFrame(canvas, header_rect);
    }

    private void drawFrame(Canvas canvas, RectF rect) {
        Paint paint = new Paint();
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 1);
        paint.setStyle(Paint.Style.STROKE);
        int lineColor = 0;
        if (mapHandleColor.is_expand_chart) {
            lineColor = mapHandleColor.cl_frame;
        }
        paint.setColor(lineColor);

        // Only the left, bottom and right sides are stroked; the top edge stays open.
        Path path = new Path();
        path.moveTo(rect.left, rect.top);
        path.lineTo(rect.left, rect.bottom);
        path.lineTo(rect.right, rect.bottom);
        path.lineTo(rect.right, rect.top);
        canvas.drawPath(path, paint);
    }

    private void drawTrendLineLabel(Canvas canvas) {
        int color = Color.rgb(0xff, 0x78, 0x00);
        DrawSetting drawSetting = new DrawSetting(
                color,
                color,
                Color.WHITE,
                ChartUtil.dp2px(chartToolkit.getMainActivity(), 1),
                9.0F
        );
        // Copying the stored lines into a new list lets the dragged copy be appended without
        // changing the model's own list, so a line being moved is drawn too.
        List<TrendLine> trendLines = new ArrayList<TrendLine>(chartToolkit.getMainActivity().trendLineModel.get(parentView.chartModel.context, parentView.chartModel.period));
        if (parentView.movingTrendLine != null) {
            trendLines.add(parentView.movingTrendLine);
        }
        VerticalLine v;
        for (TrendLine l : trendLines) {
            if (l instanceof VerticalLine) {
                v = (VerticalLine) l;
                // The full-height line appears only in expanded mode; the label is drawn in both
                // modes whenever calcPosAndTime yields a time.
                if(chartToolkit.getChartCommonSetting().is_expand_chart) {
                    drawVerticalLine(canvas,
                            v.isActive() ? CHART_LINE_TYPE.TREND_LINE_ACTIVE : CHART_LINE_TYPE.TREND_LINE,
                            drawSetting, v.timeAndOffset, v.getRealTime(), true);
                }
                // The last argument is true only for the line equal to movingTrendLine.
                Tuple2<Double, Dates.DateTime> bb = calcPosAndTime(v.timeAndOffset, v.getRealTime(), v.equals(parentView.movingTrendLine));
                if (bb != null && bb.second != null) {
                    ChartRender.drawVerticalLabel(
                            getContext(),
                            canvas, bb.first,
                            chartH, chartW, getMargin(),
                            drawSetting,
                            bb.second, parentView.chartModel.period, v.isActive(),chartToolkit.getChartCommonSetting().is_expand_chart);
                }

            }
        }

    }

    private void drawCrossLineLabel(Canvas canvas) {
        int color = mapHandleColor.cl_cross_line;
        DrawSetting drawSetting = new DrawSetting(
                color,
                color,
                mapHandleColor.cl_cross_line_text,
                1.0F * (getResources().getDisplayMetrics().density),
                9.0F
        );

        Tuple2<Double, Dates.DateTime> bb;

        if (parentView.crossLineTimeAndOffset != null) {
            if(chartToolkit.getChartCommonSetting().is_expand_chart) {
                // crossLineTimeAndOffset holds time, offset and a third value; the first two form
                // the position, and the third is passed on separately.
                Tuple2<Dates.DateTime, Integer> dd = new Tuple2<DateTime, Integer>(parentView.crossLineTimeAndOffset.first, parentView.crossLineTimeAndOffset.second);
                drawVerticalLine(canvas,
                        parentView.isMovingCrossLineVertical() ? ChartViewer.CHART_LINE_TYPE.CROSS_LINE_ACTIVE : ChartViewer.CHART_LINE_TYPE.CROSS_LINE,
                        drawSetting, dd, parentView.crossLineTimeAndOffset.third, true);
            }

            bb = calcPosAndTime(
                    new Tuple2<Dates.DateTime, Integer>(
                            parentView.crossLineTimeAndOffset.first,
                            parentView.crossLineTimeAndOffset.second
                    ),
                    parentView.crossLineTimeAndOffset.third,
                    parentView.isMovingCrossLineVertical()
            );
            if (bb != null) {
                // Unlike the trend-line label, the date is recomputed by converting the computed x
                // back to a bar coordinate and then to a date, rather than taken from bb.second.
                DateTime bTime = coordinateToDate(clientToAshiCoordinate(bb.first));
                ChartRender.drawVerticalLabel(
                        chartToolkit.getMainActivity(),
                        canvas, bb.first,
                        chartH, chartW, getMargin(),
                        drawSetting,
                        bTime, parentView.chartModel.period, parentView.isMovingCrossLineVertical(),chartToolkit.getChartCommonSetting().is_expand_chart);

            }
        }
    }


}
