/*
 * Draws one oscillator-style technical indicator in its own strip below the main chart and handles
 * taps and drags on that strip. updateChartSize sets the pixel size and updateDisplayMinMax fits
 * the value range to the data. onDraw then paints, in order, the background, scale lines, time
 * lines, crosshair, the indicator series, a legend, the scale labels, the frame and the vertical
 * trend lines. Most state is read from parentView, which this view shares with the other strips:
 * the data model, zoom offset, candle width, crosshair position, tap mode and the trend line being
 * dragged. Taps and swipes edit vertical trend lines and change parentView's tap mode, and any
 * other gesture is passed to the base class.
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

import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.ChartDataManager;
import jp.ralvovik.model.Dates;
import jp.ralvovik.util.SafeMath;
import jp.ralvovik.util.CollectionUtils;
import jp.ralvovik.v2.ui.newchart.ChartRender;
import jp.ralvovik.v2.ui.newchart.ChartToolkit;
import jp.ralvovik.v2.ui.newchart.ChartUtil;
import jp.ralvovik.v2.ui.newchart.setting.ChartCommonSettings;
import jp.ralvovik.v2.ui.newchart.technical.CDecimal;
import jp.ralvovik.v2.ui.newchart.technical.TechCalculator;
import jp.ralvovik.v2.ui.newchart.technical.TechParam;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalInfo;
import jp.ralvovik.v2.ui.newchart.technical.TechnicalKind;
import jp.ralvovik.v2.ui.newchart.trend_line.TrendLineModel;
import jp.ralvovik.v2.util.Tuple2;

public class OscillatorView extends ChartViewer {

	/**
	 * The indicator shown by this strip. The constructor casts the given kind to OscillatorKind,
	 * so a different kind fails with ClassCastException.
	 */
	private TechnicalKind.OscillatorKind kind;

	public OscillatorView(ChartToolkit toolkit, ChartView _parentView, TechnicalKind _kind) {
		super(toolkit, _parentView);
		kind = (TechnicalKind.OscillatorKind)_kind;
	}

	/**
	 * Draws the shared crosshair's vertical part only when parentView has a crosshair position.
	 * The time and offset are copied into a fresh Tuple2, and the third element is passed on as
	 * the time value for the line. The active style is used while the crosshair is being moved
	 * vertically.
	 */
	private void drawCrossLine(Canvas canvas, ChartRender.DrawSetting drawSetting) {

		if (parentView.crossLineTimeAndOffset != null) {
			Tuple2 timeAndOffset = new Tuple2<>(parentView.crossLineTimeAndOffset.first,
				parentView.crossLineTimeAndOffset.second);
			drawVerticalLine(canvas,
				parentView.isMovingCrossLineVertical() ? ChartViewer.CHART_LINE_TYPE.CROSS_LINE_ACTIVE
					: ChartViewer.CHART_LINE_TYPE.CROSS_LINE,
				drawSetting, timeAndOffset, parentView.crossLineTimeAndOffset.third, false);
		}
	}

	/**
	 * Outlines the chart area with a stroke one density-unit wide, in the frame colour.
	 */
	private void drawFrame(Canvas canvas, RectF rect) {

		Paint paint = new Paint();
		paint.setStrokeWidth(getResources().getDisplayMetrics().density * 1);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(mapHandleColor.cl_frame);
		// The three-sided path starts at the bottom-left corner, runs up, across the top and down
		// the right side, so no bottom edge is drawn.
		if (mapHandleColor.is_expand_chart && parentView.osciList.indexOf(kind) == parentView.osciList.size() - 1) {
			// 最後のオシレーターは下辺を描かない
			Path path = new Path();
			path.moveTo(rect.left, rect.bottom);
			path.lineTo(rect.left, rect.top);
			path.lineTo(rect.right, rect.top);
			path.lineTo(rect.right, rect.bottom);
			canvas.drawPath(path, paint);
			return;
		}
		canvas.drawRect(rect, paint);
	}

	/**
	 * Draws every stored vertical trend line for the current context and period in a fixed orange,
	 * 1 dp wide. Only VerticalLine instances are drawn here, and other trend-line types are
	 * skipped. The line being dragged is drawn last with no real time.
	 */
	private void drawTrendLine(Canvas canvas) {

		int color = Color.rgb(255, 120, 0);
		ChartRender.DrawSetting drawSetting = new ChartRender.DrawSetting(color, color, -1,
			ChartUtil.dp2px(chartToolkit.getMainActivity(), 1.0), 9.0f);
		for (TrendLineModel.TrendLine tl : chartToolkit.getMainActivity().trendLineModel
				.get(parentView.chartModel.context, parentView.chartModel.period)) {
			if (tl instanceof TrendLineModel.VerticalLine) {
				TrendLineModel.VerticalLine vl = (TrendLineModel.VerticalLine) tl;
				drawVerticalLine(canvas,
					vl.isActive() ? ChartViewer.CHART_LINE_TYPE.TREND_LINE_ACTIVE
						: ChartViewer.CHART_LINE_TYPE.TREND_LINE,
					drawSetting, vl.timeAndOffset, vl.getRealTime(), true);
			}
		}
		if (parentView.movingTrendLine instanceof TrendLineModel.VerticalLine) {
			TrendLineModel.VerticalLine moving = (TrendLineModel.VerticalLine) parentView.movingTrendLine;
			drawVerticalLine(canvas, ChartViewer.CHART_LINE_TYPE.TREND_LINE_MOVING, drawSetting,
				moving.timeAndOffset, null, false);
		}
	}

	/**
	 * Fits displayMin and displayMax to the indicator values that fall inside the visible width,
	 * then rebuilds the scale lines. It returns early when there is no parent, no model, or while
	 * chartW is still NaN, so updateChartSize must have run first.
	 */
	public void updateDisplayMinMax() {

		if (parentView == null) return;
		ChartDataManager originalChartModel = parentView.chartModel;
		if (originalChartModel == null) return;
		if (Double.isNaN(chartW)) return;

		ChartDataManager chartModel = originalChartModel;
		ChartRender.ChartBorder margin = getMargin();
		// The zoom offset widens or narrows the span that is scanned, in the same way that onDraw
		// widens the width it draws.
		double chartW2 = chartW + parentView.zoomOffsetPixelX;

		// Indicators with a fixed range skip the data scan, and their scale-line data is not
		// rebuilt here.
		Tuple2<Double, Double> fix_mm = kind.fixedMinMax;
		if (fix_mm!=null) {
			Tuple2<Double, Double> mm = expandChart(fix_mm.first, fix_mm.second);
			displayMin = mm.first;
			displayMax = mm.second;
			return;
		}

		double _min = Double.NaN;
		double _max = Double.NaN;
		TechnicalInfo info = technicalSetting.getInfo(kind);
		TechCalculator calculator = chartModel.calculators.get(kind);

        // With no calculator or no results, _min and _max stay NaN, so the display range becomes
        // NaN as well.
        if (calculator!=null && calculator.resultBuf!=null) {

	            // MACD scans series 0, 1 and 2 only when params 2, 3 and 4 are enabled, the same
	            // params that gate drawing each series in onDraw.
	            if (kind.code == TechnicalKind.MACD.code) {
		            if (info.params.get(2).enabled) {
			            ChartUtil.PriceIterator cd = chartModel.getPriceIterator(kind,0,parentView.ashiCoordinate);
			            float x = (float) (parentView.candleWidth + chartW2);
			            // Each loop keeps one sample per candle slot while x is still positive.
			            // For example, with chartW2 = 300 and candleWidth = 10, x runs 310, 300,
			            // …, 10, which gives 31 samples, and it stops when x reaches 0. Non-finite
			            // values are skipped, and the first finite value sets both bounds.
			            while (cd.hasNext() && 0.1 < x) {
				            double vv = cd.next();
				            if (SafeMath.isFinite(vv)) {
					            if (Double.isNaN(_max) || vv > _max) _max = vv;
					            if (Double.isNaN(_min) || vv < _min) _min = vv;
				            }
				            x -= (float) parentView.candleWidth;
			            }
		            }
		            if (info.params.get(3).enabled) {
			            ChartUtil.PriceIterator cd = chartModel.getPriceIterator(kind,1,parentView.ashiCoordinate);
			            float x = (float) (chartW2 + parentView.candleWidth);
			            while (cd.hasNext() && 0.1 < x) {
				            double vv = cd.next();
				            if (SafeMath.isFinite(vv)) {
					            if (Double.isNaN(_max) || vv > _max) _max = vv;
					            if (Double.isNaN(_min) || vv < _min) _min = vv;
				            }
				            x -= (float) parentView.candleWidth;
			            }
		            }
		            if (info.params.get(4).enabled) {
			            ChartUtil.PriceIterator cd = chartModel.getPriceIterator(kind,2,parentView.ashiCoordinate);
			            float x = (float) (chartW2 + parentView.candleWidth);
			            while (cd.hasNext() && 0.1 < x) {
				            double vv = cd.next();
				            if (SafeMath.isFinite(vv)) {
					            if (Double.isNaN(_max) || vv > _max) _max = vv;
					            if (Double.isNaN(_min) || vv < _min) _min = vv;
				            }
				            x -= (float) parentView.candleWidth;
			            }
		            }
	            } else if (kind.code == TechnicalKind.HEIKIN.code) {
	                // For the candle-style indicator the range comes from each bar's high and low,
	                // and null bars are skipped.
	                ChartUtil.AshiIterator ashi = chartModel.getAshiIterator(kind,parentView.ashiCoordinate);
		            float x = (float) (chartW2 + parentView.candleWidth);
	                while (ashi.hasNext() && 0.1 < x) {
		                ChartStreamManager.PriceBar bar = ashi.next();
		                if (bar != null) {
			                _max = SafeMath.maxValid(_max, bar.highValue); // high
			                _min = SafeMath.minValid(_min, bar.lowValue); // low
		                }
		                x -= (float) parentView.candleWidth;
	                }
				} else {
                    // Every other kind scans all result series, whether or not each one is enabled
                    // for drawing.
                    for (int i=0; i<calculator.resultBuf.size(); i++) {
                        ChartUtil.PriceIterator cd = chartModel.getPriceIterator(kind,i,parentView.ashiCoordinate);
                        float x = (float) (chartW2 + parentView.candleWidth);
                        while(cd.hasNext() && 0.1 < x) {
                            double vv = cd.next();
                            if (SafeMath.isFinite(vv)) {
                                if (Double.isNaN(_max) || vv > _max) _max = vv;
                                if (Double.isNaN(_min) || vv < _min) _min = vv;
                            }
                            x -= (float) parentView.candleWidth;
                        }
                    }
                }
        }

		Tuple2<Double, Double> mm = expandChart(_min, _max);
		displayMin = mm.first;
		displayMax = mm.second;
		updateScaleLineData(chartModel.context.decimalEffectiveDigit);
	}

	/**
	 * Widens the range by about 5 dp of padding at the top and bottom. For example, with chartH =
	 * 200 px, 5 dp = 10 px and a range of 0 to 90, unit = 90 / 180 = 0.5, so the result is -5 to
	 * 95. The divisor is at least 1 for very short strips. When min equals max the padding is
	 * zero, and NaN inputs give NaN.
	 */
	private Tuple2<Double,Double> expandChart(double min, double max) {

		double space_high = ChartUtil.dp2px(chartToolkit.getMainActivity(), 5);
		double space_low = ChartUtil.dp2px(chartToolkit.getMainActivity(), 5);
		double unit = (max-min)/Math.max(chartH-(space_high+space_low),1);
		return new Tuple2<Double,Double>(min-space_low*unit, max+space_high*unit);
	}	
	
	public void updateData() {

		updateDisplayMinMax();
	}

	public void changeModel() {

	}

	/**
	 * Decides whether a point counts as a chart gesture. A point above or below the plot, or left
	 * of the left margin, counts only while scrolling. While the trend-line tool is open, any
	 * point inside the plot band counts. Otherwise a point over the price-label area on the right
	 * is excluded unless the view is scrolling.
	 */
	@Override
	protected boolean isChartScreen(PointF p) {

		ChartRender.ChartBorder margin = getMargin();
		if (!(p.y>=margin.top && p.y<margin.top+chartH &&
            p.x>=margin.left)) return parentView.tapMode==ChartView.CHART_TAP_MODE.SCROLLING;

		if (parentView.trendLineToolView.isOpen()) {
			return true;
		}
		if (p.x>=screenW-getPriceAreaWidth() && parentView.tapMode!=ChartView.CHART_TAP_MODE.SCROLLING) return false;
		return true;
	}
	
	/**
	 * Sets screen and chart sizes from the view's current size minus the margins. It must run
	 * before updateDisplayMinMax and onDraw, which read chartW and chartH.
	 */
	public void updateChartSize() {
		
		ChartRender.ChartBorder margin = getMargin();
		screenW = getWidth();
		screenH = getHeight();
		chartW = screenW - margin.left_right();
		chartH = screenH - margin.top_bottom();
	}

	/**
	 * Only two horizontal edges are non-zero: the first is 2.5 dp. The third is also 2.5 dp in
	 * expanded mode, or otherwise the price-area width, which leaves room for the scale labels.
	 */
	@Override
	public ChartRender.ChartBorder getMargin() {

		float density = getResources().getDisplayMetrics().density;
		double w = 2.5 * density;
		return new ChartRender.ChartBorder(w, 0, chartToolkit.getChartCommonSetting().is_expand_chart?w:getPriceAreaWidth(), 0);
	}

    @Override
	public void onDraw(Canvas canvas) {

		float density = getContext().getResources().getDisplayMetrics().density;
		ChartCommonSettings sett = chartToolkit.getChartCommonSetting();
		
		ChartRender.ChartBorder margin = getMargin();
		// The zoom offset shifts where the newest candle is placed, so series follow a zoom
		// gesture before the data is refreshed.
		double interpolatedChartW = chartW + parentView.zoomOffsetPixelX;

		RectF targetAreaRect = new RectF();
		targetAreaRect.left = (float) margin.left;
		// The background rectangle reaches 1 dp above the plot and 0.5 dp further below it than a
		// plain chartH would.
		targetAreaRect.top = (float) (margin.top - 1 * density);
		targetAreaRect.right = targetAreaRect.left + (float) chartW;
		targetAreaRect.bottom = targetAreaRect.top + (float) chartH + density * 0.5f;
		Paint paint = new Paint();
		paint.setStrokeWidth(1 * density);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(mapHandleColor.cl_background);

		canvas.drawRect(targetAreaRect, paint);

		ChartDataManager originalChartModel = parentView.chartModel;
		if (originalChartModel==null) {
			drawFrame(canvas,targetAreaRect);
			return;
		}
		ChartDataManager chartModel = originalChartModel;
		// While the model is not ready, only the frame is drawn if a range is already known. With
		// a NaN range, drawing continues with whatever data exists.
		if (chartModel.state!=ChartDataManager.ChartState.ready) {
			if (!Double.isNaN(displayMin) && !Double.isNaN(displayMax)) {
				drawFrame(canvas,targetAreaRect);
				return;
			}
		}

		{
			// 目盛りの線
			List<Dates.DecimalField> fvs = kind.fixedVScaleLine;
			if (fvs!=null) {
				for (Dates.DecimalField fv:fvs) {
					// valueToClient may return NaN, for example for an unusable range, and such
					// lines are skipped. Fixed scale lines for the indicator take priority over
					// the computed scaleLineData.
					double sy = ChartRender.valueToClient(chartH, displayMin, displayMax, fv.toDouble());
					if (!Double.isNaN(sy)) ChartRender.drawScaleLine(canvas, margin.left, sy+margin.top, margin.left+chartW, mapHandleColor.cl_rule_line);
				}
			} else {
				for (double v:scaleLineData) {
					double sy = ChartRender.valueToClient(chartH, displayMin, displayMax, v);
					if (!Double.isNaN(sy)) ChartRender.drawScaleLine(canvas, margin.left, sy+margin.top, margin.left+chartW, mapHandleColor.cl_rule_line);
				}
			}
		}

        canvas.save();
        // The clip keeps lines, crosshair, series and legend inside the plot. It is undone by the
        // restore after the legend so that the scale labels can be drawn in the margin.
        canvas.clipRect((float) margin.left, (float) margin.top, (float) (margin.left + chartW), (float) (margin.top + chartH));

		Paint linePaint = new Paint();
		linePaint.setTextSize(ChartUtil.dp2px(getContext(), 9));
		linePaint.setStrokeWidth(1);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setColor(mapHandleColor.cl_rule_line);
		// Each time-line entry holds an x offset relative to the plot's left edge as a Float in
		// its first element.
		for (Tuple2 dTime : parentView.getTimeLines()) {
			float x = (Float) dTime.first + (float) margin.left;
			canvas.drawLine(x, (float) margin.top, x, (float) (chartH + margin.top), linePaint);
		}

		{
			// 鉛筆
			ChartRender.DrawSetting drawSetting = new ChartRender.DrawSetting(
				mapHandleColor.cl_cross_line,
				mapHandleColor.cl_cross_line,
				mapHandleColor.cl_cross_line_text,
				1f * density,
				9);
			drawCrossLine(canvas, drawSetting);
		}

		{
			// オシレーターの表示
			TechnicalInfo info = technicalSetting.getInfo(kind);
			TechCalculator calculator = chartModel.calculators.get(kind);
			// Line series are drawn with the coordinate one less than the one used for the range
			// scan, while the candle-style series uses the full coordinate.
			int ashiC = parentView.ashiCoordinate-1;
			if(calculator != null && calculator.resultBuf != null){
				if (kind.code == TechnicalKind.MACD.code) {

					// The MACD histogram, series 2, is drawn first so that the two lines appear on
					// top of it. Its four colours come from params 5 to 8.
					if (info.params.get(4).enabled) {
						ChartUtil.PriceIterator cd = chartModel.getPriceIterator(kind, 2, ashiC);
						ChartRender.drawBarChart(
							chartToolkit.getMainActivity(),
							canvas, 
							cd,
							margin,
							(float) parentView.candleWidth, 
							chartH, 
							(float) (parentView.candleWidth + interpolatedChartW), 
							displayMin, 
							displayMax,
							info.params.get(5).lineColor,
							info.params.get(6).lineColor,
							info.params.get(7).lineColor,
							info.params.get(8).lineColor);
					}
					
					TechParam jp = info.params.get(2);
					if(jp.enabled){
						ChartUtil.PriceIterator cd = chartModel.getPriceIterator(kind, 0, ashiC);
						ChartRender.drawLineChart(chartToolkit.getMainActivity(), 
							canvas, 
							cd,
							margin,
							(float) parentView.candleWidth, 
							chartH, 
							(float) (parentView.candleWidth + interpolatedChartW),
                            displayMin,
							displayMax,
							jp.lineColor,
							jp.lineType);
					}
					
					jp = info.params.get(3);
					if(jp.enabled){
						ChartUtil.PriceIterator cd = chartModel.getPriceIterator(kind, 1, ashiC);
						ChartRender.drawLineChart(chartToolkit.getMainActivity(), 
							canvas,
							cd,
							margin,
							(float) parentView.candleWidth, 
							chartH, 
							(float) (parentView.candleWidth + interpolatedChartW), 
							displayMin, 
							displayMax, 
							jp.lineColor,
							jp.lineType);
					}

		        } else if (kind.code == TechnicalKind.HEIKIN.code) {
					ChartUtil.AshiIterator ashi = chartModel.getAshiIterator(kind, parentView.ashiCoordinate);
					// Unlike the line series, the candle chart is positioned from the interpolated
					// width without the extra candle width added.
					ChartRender.drawCandleChart(chartToolkit.getMainActivity(), canvas,
							ashi, margin, (float) parentView.candleWidth, chartH, (float) interpolatedChartW, displayMin, displayMax, sett);
		        } else if (kind.code == TechnicalKind.ULTIMATEOSC.code) {
					// For this kind only series 0 is drawn, gated and coloured by param 3.
					if (info.params.get(3).enabled){
						ChartUtil.PriceIterator cd = chartModel.getPriceIterator(kind, 0, ashiC);
						ChartRender.drawLineChart(chartToolkit.getMainActivity(),
								canvas,
								cd,
								margin,
								(float) parentView.candleWidth,
								chartH,
								(float) (parentView.candleWidth + interpolatedChartW),
								displayMin,
								displayMax,
								info.params.get(3).lineColor,
								info.params.get(3).lineType);
					}
		        }else{
		        	
		        	//一般的描画
		        	for(int i=0;i<calculator.resultBuf.size();i++){

						// A param that has an enable switch and is switched off hides its series,
						// while params without a switch are always drawn. Series i is paired with
						// params entry i, so params must have at least as many entries as there
						// are result series.
						if (info.params.get(i).hasEnabled && !info.params.get(i).enabled) continue;
		        		ChartUtil.PriceIterator cd = chartModel.getPriceIterator(kind, i, ashiC);
		        		ChartRender.drawLineChart(chartToolkit.getMainActivity(),
		        			canvas, 
		        			cd,
		        			margin,
							(float) parentView.candleWidth, 
		        			chartH, 
							(float) (parentView.candleWidth + interpolatedChartW), 
							displayMin, 
							displayMax,
		        			info.params.get(i).lineColor,
		        			info.params.get(i).lineType);
		        	}
		        }
			}

			// Builds the legend as a list of text and colour pairs. It starts with the indicator
			// name in gray, and the values follow only when technical detail is turned on.
			if(calculator != null && calculator.resultBuf!=null){
				double x = margin.left + 2 * density;
				double y = margin.top + 1 * density;
				List<Tuple2<String,Integer>> task = new ArrayList<Tuple2<String,Integer>>();
				int gray = Color.rgb(120, 120, 120);
				String techNickStr = this.kind.text;
				task.add(new Tuple2<String,Integer>(techNickStr+" ", gray));
				if (sett.is_show_technical_detail) {
					if (this.kind.code==TechnicalKind.HEIKIN.code && calculator.resultBuf.size()>0) {
						List<ChartStreamManager.PriceBar> ochlBars = calculator.resultBuf.get(0).data4;
						if (ochlBars!=null) {
							// Values are read at coordinate 0 unless the crosshair is shown and
							// its time maps to a coordinate. isValidIndex then drops the OHLC text
							// when that index falls outside the bar list.
							int coo = 0;
							if (parentView.crossLineTimeAndOffset != null) {
								Integer actualCoordinate = timeAndOffsetToCoordinate(parentView.crossLineTimeAndOffset.first, parentView.crossLineTimeAndOffset.second);
								if (actualCoordinate != null) coo = actualCoordinate.intValue();
							}
							if (CollectionUtils.isValidIndex(ochlBars, coo)) {
								String o = ochlBars.get(coo).open.toGroupedString();
								String h = ochlBars.get(coo).high.toGroupedString();
								String l = ochlBars.get(coo).low.toGroupedString();
								String c = ochlBars.get(coo).close.toGroupedString();
								task.add(new Tuple2<String,Integer>(
									"O:"+o
										+" H:"+h
										+" L:"+l
										+" C:"+c
										+" ", gray));
							}
						}
					} else {
						for (int i=0; i<info.params.size(); i++) {
							TechParam tp = info.params.get(i);
							if (tp.isDrawable && tp.enabled) {
								int coo = 0;
								if (parentView.crossLineTimeAndOffset != null) {
									Integer actualCoordinate = timeAndOffsetToCoordinate(
                                        parentView.crossLineTimeAndOffset.first,
                                        parentView.crossLineTimeAndOffset.second);
									if (actualCoordinate != null) coo = actualCoordinate;
								}
								// Kinds with a defined output format build their text through
								// info.createParamStr. Empty or null results are left out.
								if (info.isDefinedOutputParam) {
									String one = info.createParamStr(i, calculator, coo);
									if (one!=null && !one.isEmpty()) {
										task.add(new Tuple2<String,Integer>(one+" ", tp.lineColor));
									}
								}  else {
									// Otherwise the text is the param name, its bracketed setting
									// and the value at the coordinate. The value is empty when
									// there is no result, and the text is gray when the param has
									// no line colour.
									String val = "";
									CDecimal result = calculator.getResult(i, coo);
									if (result!=null) val = result.toString();
									int c = tp.hasLineColor?tp.lineColor:gray;
									String techParamStr = tp.text;
									String p = tp.param.toGroupedString();
									task.add(new Tuple2<String,Integer>(techParamStr+"["+p+"] "+val+" ", c));
								}
							}
						}
					}
				}

				double inner_width = chartW;

				ChartRender.drawMultiLineTextsOnChart(chartToolkit.getMainActivity(),
					canvas,
					x,
					y,
					inner_width,
					task);
			}
        }
        canvas.restore();

		{
            // 目盛りの数値を表示します
			int color = -1;
			// Label colour stays -1 unless the chart is expanded, in which case the expanded-mode
			// label colour is used.
			if (chartToolkit.getChartCommonSetting().is_expand_chart) color = mapHandleColor.cl_expanded_price_text;
			// lastDrawOffsetY carries the previous label's position into each drawScaleText call,
			// which returns the new position for the next label.
			double lastDrawOffsetY = Double.NaN;
			List<Dates.DecimalField> fvs = kind.fixedVScaleLine;
			if (fvs!=null) {
				for (Dates.DecimalField fv:fvs) {
					double scale = fv.toDouble();
					String scaleText = fv.toGroupedString();
					lastDrawOffsetY = ChartRender.drawScaleText(chartToolkit.getMainActivity(), canvas,
                        chartW, chartH,
                        margin, displayMin, displayMax, scale, scaleText, lastDrawOffsetY,
                        screenW - getPriceAreaWidth() / 2.0, color);
				}
			} else {
				// Computed scale values are formatted with the indicator's digit count from
				// getFlen.
				int flen = getFlen(kind);
				for (double scale:scaleLineData) {
					Dates.DecimalField p = Dates.DecimalField.of(scale, flen);
					String scaleText = p.toGroupedString();
					lastDrawOffsetY = ChartRender.drawScaleText(chartToolkit.getMainActivity(), canvas,
                        chartW, chartH,
                        margin, displayMin, displayMax, scale, scaleText, lastDrawOffsetY,
                        screenW - getPriceAreaWidth() / 2.0, color);
				}
			}
		}

		// The frame and then the trend lines are drawn last, so they sit above the series and
		// labels.
		drawFrame(canvas,targetAreaRect);
		
		drawTrendLine(canvas);
	}

	@Override
	protected void tapOutOfChartScreen(PointF point) {

	}
	
	@Override
	public void tapInChartScreen(PointF point) {
		// A tap that adds a trend line ends the handling here.
		if (addTrendLine(point)) return;

		if (parentView.trendLineToolView.isOpen()) {
			// With the tool open, a tap on an existing vertical line either edits it or removes
			// it. Taps that miss, or hit other line types, fall through to the base class.
			TrendLineModel.TrendLine tl = getTrendLine(point);
			if (tl instanceof TrendLineModel.VerticalLine) {
				// 削除モード
				if ((parentView.trendLineToolView.getMode()&0x20) == 32) {

					// This branch runs when the 0x20 bit of the tool mode is set, and the line is
					// deleted from the current context and period.
					chartToolkit.getMainActivity().trendLineModel.remove(parentView.chartModel.context, parentView.chartModel.period, tl);
				} else {

					// The line becomes active, a copy becomes the line being dragged, and the tap
					// mode switches so that later swipes move the copy.
					chartToolkit.getMainActivity().trendLineModel.setActiveTrendLine(tl);
					parentView.movingTrendLine = tl.copy(null);
					parentView.tapMode = ChartView.CHART_TAP_MODE.TREND_LINE_V;
				}
				// Refreshes the parent after either change.
				parentView.onDataUpdated();
				return;
			}
		}

		super.tapInChartScreen(point);
	}

	@Override
	protected void swipeOutOfChartScreen(PointF point) {

		// Swipes outside the plot still move a dragged vertical line. Points left of the margin
		// are ignored, as are times that cannot be resolved and positions whose candle lands left
		// of the margin.
		if (parentView.trendLineToolView.isOpen() && parentView.tapMode==ChartView.CHART_TAP_MODE.TREND_LINE_V) {
			if (parentView.movingTrendLine instanceof TrendLineModel.VerticalLine) {
				ChartRender.ChartBorder margin = getMargin();
				if (point.x<margin.left) return;
				Tuple2<Dates.DateTime, Integer> timeAndOffset = getTimeOffsetFromPoint(point, true);
				if (timeAndOffset==null) return;
				Integer c = timeAndOffsetToCoordinate(timeAndOffset.first, timeAndOffset.second);
				if (c==null) return;
				double x = ashiCoordinateToClientPosX(c);
				if (x<margin.left) return;
				((TrendLineModel.VerticalLine)parentView.movingTrendLine).timeAndOffset = timeAndOffset;
				parentView.onDataUpdated();
			}
		}
	}

	/**
	 * 動いているトレンドラインを移動させます
	 * 移動させる最中はタップモードが変化していることが前提
	 */
	@Override
	public void swipeInChartScreen(PointF point) {
		// Scroll, scale and unknown modes go to the base class. In vertical-line mode the dragged
		// line follows the finger, and every other mode ignores the swipe.
		switch (parentView.tapMode) {
			case UNKNOWN:
			case SCALING:
			case SCROLLING:
				super.swipeInChartScreen(point);
				break;

			case TREND_LINE_V:
			{
				// Only a vertical line being dragged is moved, and the swipe ends here otherwise.
				if (parentView.movingTrendLine instanceof TrendLineModel.VerticalLine){

				} else return;
				Tuple2<Dates.DateTime, Integer> timeAndOffset = getTimeOffsetFromPoint(point, true);
				// A point that does not map to a time leaves the line where it is.
				if (timeAndOffset==null) return;
				((TrendLineModel.VerticalLine)parentView.movingTrendLine).timeAndOffset = timeAndOffset;
				parentView.onDataUpdated();
			}
				break;

			default:
				break;
		}
	}
}
