/*
 * Static helpers that draw a price chart on an Android Canvas: candlesticks, bars, lines, dots,
 * filled bands between two series, axis and crosshair labels, and a header with OHLC text. Each
 * series renderer walks an iterator from a start x toward the left, one step per item, and stops
 * once x passes the left edge. Prices become y values through valueToClient over a min/max range,
 * offset by a ChartBorder. Text helpers measure with a fresh Paint scaled by screen density. Some
 * return widths or positions so callers can chain labels: drawScaleText returns the edge to pass
 * into its next call, and getTimeLine returns label positions for the caller to draw.
 */
package jp.ralvovik.v2.ui.newchart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.model.ChartStreamManager;
import jp.ralvovik.model.Dates;
import jp.ralvovik.util.Logger;
import jp.ralvovik.util.SafeMath;
import jp.ralvovik.v2.ui.newchart.setting.ChartCommonSettings;
import jp.ralvovik.v2.ui.newchart.setting.ChartEnums;
import jp.ralvovik.v2.util.Tuple2;

public class ChartRender {
	//ローソク足の３種類のフォーム
	private static final int BULL =-1;
	/**
	 * Results of judgeChartForm matched in drawCandleChart: -1 draws the body from the close's y,
	 * 1 draws it from the open's y, and 0 draws a flat line.
	 */
	private static final int BEAR = 1;
	private static final int ZERO = 0;//陰陽同時
	
	/**
	 * Returns open compared with close. drawCandleChart draws a body only for -1, 0 and 1, so any
	 * other result leaves that bar with wicks only.
	 */
	public static int judgeChartForm(ChartStreamManager.PriceBar bar){
		return bar.open.comparePrice(bar.close);
	}

	/**
	 * Draws each bar's high price above its high and its low price below its low, centred in the
	 * bar's slot, moving one step left per bar.
	 */
	public static void drawTenkanChart(Context context, Canvas canvas, ChartUtil.AshiIterator iterator, ChartBorder border, float step, double ashiHeight, float startX, double min, double max, int col_highTenkanLine, int col_lowTenkanLine){
		if(!iterator.hasNext()) return;

		// Gaps between a label and its line are 2dp, converted to pixels with the screen density.
		float density = context.getResources().getDisplayMetrics().density;
		float txtHigh2tenkan=2*density;	//高値とラインの間隔
		float txtLow2tenkan=2*density;	//安値とラインの間隔


		//描画スペック設定
		Paint p_txt = new Paint();
		p_txt.setTextSize(9*density);
		p_txt.setDither(true);
		p_txt.setAntiAlias(true);//アンチエイリアスに設定
		p_txt.setTextAlign(Paint.Align.CENTER);
        
		Rect r = new Rect();
		// Height of the glyph "0" at this size. drawText takes a baseline, so adding this height
		// puts the low label fully below its line.
		p_txt.getTextBounds("0", 0, 1, r);

		//ここから描画処理
		while(iterator.hasNext()) {
			// The walk stops at or under 0.1 rather than exactly 0.
			if (startX <= 0.1) {
				break;
			}

			ChartStreamManager.PriceBar bar = iterator.next();
			// A missing bar still takes up a slot, so the following bars stay aligned with their
			// positions.
			if(bar == null){
				startX -= step;
				continue;
			}

			//highValueを表示する
	        if (!Double.isNaN(bar.highValue)){
	        	// The baseline sits 2dp above the high's y, so the high text is drawn above the
	        	// point.
	        	float y = (float)(ChartRender.valueToClient(ashiHeight, min, max, bar.highValue) + border.top) - txtHigh2tenkan;
	        	p_txt.setColor(col_highTenkanLine);
	        	canvas.drawText(bar.high.toPriceString(), startX- step / 2.0f, y, p_txt);
	        }
	        //lowValueを表示する
	        if (!Double.isNaN(bar.lowValue)){
	        	float y =  (float)(ChartRender.valueToClient(ashiHeight, min, max, bar.lowValue) + border.top) + r.height() + txtLow2tenkan;
	        	p_txt.setColor(col_lowTenkanLine);
	        	canvas.drawText(bar.low.toPriceString(), startX- step / 2.0f, y, p_txt);
	        }

	        // One step left for other drawing.
			startX -= step;
		}
	}


	/**
	 * Builds the date text for a crosshair position according to the chart type. Any type not
	 * listed here yields an empty string.
	 */
	private static String formatString(Dates.DateTime date, ChartStreamManager.ChartType type){
		StringBuilder s = new StringBuilder();

        switch(type) {
        case TICK:
        case SEC10:
	        {
				// Seconds-level charts show the time of day as zero-padded hour, minute and
				// second.
				Dates.TimeField tf = date.toTimeOfDay();
				s.append(Dates.padTwo(tf.hour) + ":" + Dates.padTwo(tf.minute) + ":" + Dates.padTwo(tf.second));
	        }
	        break;
        case N1:
        case N5:
        case N10:
        case N15:
        case N30:
        case N60:
	        s.append(date.toDateDay().toShortString());
	        s.append(" ");
			s.append(date.toTimeOfDay().format());
	        break;
	
        case N240:
        case N480:
        case N720:
        case N120:
			s.append(date.toDateDay().toDotString());
	        s.append(" ");
			s.append(date.toTimeOfDay().format());
	        break;
	
        case DAY:
        case WEEK:
	        s.append(date.toDateDay().toDotString());
	        break;
	
        case MONTH:
	        s.append(date.toDateDay().toSlashString());
	        break;
	
        default:
	        break;
        }

        return s.toString();
	}

	//スケール線の描画
	public static void drawScaleLine(Canvas canvas, double left, double top, double width, int col_scaleLine) {
		// Draws a 1px horizontal line at y = top from x = left to x = width. Here width is an end
		// x, not a length.
		Paint p_line = new Paint();
		p_line.setStrokeWidth(1);
		p_line.setStyle(Paint.Style.STROKE);
		p_line.setColor(col_scaleLine);
		canvas.drawLine((float) left, (float) top, (float) width, (float) top, p_line);
	}


	public static float drawTextOnChart(Context context, Canvas canvas, double x, double y, float fontSize, @ColorInt int color, String text){
		// Adding minus the ascent to y turns the given top edge into the baseline, so y is the top
		// of the text. The returned width lets drawOHLC place the next item right after this one.
		Paint p = new Paint();
		p.setTextSize( ChartUtil.dp2px(context, fontSize) );
	    //描画設定
	    p.setColor(color);
		p.setDither(true);//色の補正
		p.setAntiAlias(true);//アンチエイリアスに設定
		p.setTypeface(Typeface.MONOSPACE);//MONOSPACEにすることで描画された文字のサイズが均等になる
		//描画
		canvas.drawText(text, (float)x, (float)(y - p.getFontMetrics().ascent), p);
		//描画したstringの幅を返す
		return p.measureText(text);
	}
	
	//マルチライン表示をするテキスト
	//座標は必ず1行目のTopの値を渡す
	public static TextSize drawMultiLineTextsOnChart(Context context, Canvas canvas, final double startX, final double startY, double maxWidth, List<Tuple2<String,Integer>> texts){
        //描画スペック足設定
		double x = startX;
		// x and y track the pen position. lineWidth and lineHeight describe only the current row
		// and are reset on each wrap.
		double y = startY;
        double lineWidth = 0;	//描画線幅
        double lineHeight = 0;	//描画行高
		Paint p = new Paint();

		p.setDither(true);//色の補正
		p.setAntiAlias(true);//アンチエイリアスに設定
		p.setTextSize(ChartUtil.dp2px(context, 9));
		//１行の高さを計測する
		Paint.FontMetrics fm = p.getFontMetrics();
		// Height of one row, from ascent to descent. Every text uses the same size, so all rows
		// are this tall.
		float oneTextHeight = fm.descent - fm.ascent;
		//繰り返し表示していく
		for(Iterator<Tuple2<String,Integer>> it = texts.iterator(); it.hasNext(); ){
			Tuple2<String,Integer> text  = it.next();
			// A text wraps when it would reach maxWidth, not only when it would exceed it. A first
			// text already that wide still moves y down by 1dp, because lineWidth and lineHeight
			// start at 0. A text wider than maxWidth is drawn whole on its own row.
			double textWidth = p.measureText(text.first);

			//横幅が足りない時
			if (lineWidth + textWidth >= maxWidth){
				//改行モードに変更
				y += lineHeight + ChartUtil.dp2px(context, 1);
				// After a wrap, y has moved down by the finished row's height plus a 1dp gap.
				lineWidth = 0;
				lineHeight = 0;
				x=startX;//xをもとに戻す
			}
			//チェック完了後一応幅と高さを保存して足す
			lineWidth += textWidth;
			lineHeight = Math.max(lineHeight, oneTextHeight);

			// A null canvas only measures, which lets callers size an area before drawing.
			if(canvas != null){
				p.setColor(text.second);
				canvas.drawText(text.first, (float)x, (float)(y - fm.ascent), p);
			}
			// The returned width is that of the last row only, and the height runs from startY to
			// the bottom of the last row. Example: maxWidth 100 and widths 60 then 50: the second
			// text wraps, giving width 50 and a height of two rows plus 1dp.
			x+=textWidth;
		}
		//終わったら幅と高さを返す
		return new TextSize((float)lineWidth, (float)(y+lineHeight-startY));
		
	}

	//縦方向の中央を指定してテキストを描画する
	public static void drawVerticalCenterTextOnChart(Context context, Canvas canvas, double x, double y, float fontSize, @ColorInt int color, String text){
		Paint p = new Paint();
		p.setTextSize( ChartUtil.dp2px(context, fontSize) );
	    //描画設定
	    p.setColor(color);
		p.setDither(true);//色の補正
		p.setAntiAlias(true);//アンチエイリアスに設定
		// A baseline of y - (ascent + descent) / 2 puts the middle of the glyph box on y.
		Paint.FontMetrics fm = p.getFontMetrics();
		//描画
		canvas.drawText(text, (float)x, (float)(y- (fm.ascent + fm.descent) / 2.0), p);
	}
	
	
	/**
	 * Inverse of valueToClient: y = h gives min and y = 0 gives max. Example: h 100, min 1.0, max
	 * 2.0 and clientY 75 give 1.0 + 1.0 * 25 / 100 = 1.25. Returns 0 when min is greater than max.
	 */
	public static double clientToValue(double h, double min, double max, double clientY) {
		if(min > max) return 0;
		double price = min + (max - min) * (h - clientY) / h;
		return price;
	}

	//描画サイズ設定用クラス
	static public class TextSize{
		/**
		 * Measured width and height in pixels, returned by drawMultiLineTextsOnChart and used
		 * inside the label helpers.
		 */
		public float width;
		public float height;
		public TextSize(float w,float h){
			this.width  = w;
			this.height = h;
		}
	}
	
	//チャート枠
	static public class ChartBorder{
		/**
		 * Insets of the plot area from the canvas edges. The renderers add top to mapped y values,
		 * and most of them add left to x.
		 */
		public double left;
		public double top;
		public double right;
		public double bottom;

		public ChartBorder(double l, double t, double r, double b){
			this.left   = l;
			this.top    = t;
			this.right  = r;
			this.bottom = b;
		}

		/**
		 * Sum of the horizontal insets. The label helpers use it for padding on both sides of a
		 * text.
		 */
		public double left_right(){
			return this.left + this.right;
		}

		public double top_bottom(){
			return this.top + this.bottom;
		}
	}

	//縦線の位置に日時を表示する
	public static void drawVerticalValue(
		Context context,
		Canvas canvas,
		final double posX,
		final double posY,
		double height,
		ChartBorder border,
		DrawSetting drawSetting,
		@Nullable Dates.DateTime dateText,
		ChartStreamManager.ChartType ashiType){

		//チャートの範囲外なら処理しない
		if (posX > height + border.left){ return; }
		// Nothing is drawn when posX is at or left of border.left, when posX is past border.left +
		// height (the right bound here), or when there is no date.
		if (posX <= border.left){ return; }	//負の値
		if( dateText == null) {return;}

		float density = context.getResources().getDisplayMetrics().density;

		// The text depends on the chart type, for example hh:mm:ss for ticks or a dotted date for
		// daily bars.
		String midText = ChartRender.formatString(dateText, ashiType);
		//midTextの幅と高さを計算する
		Paint p = new Paint();
		p.setTextSize(drawSetting.fontSize * density);
		Paint.FontMetrics fm= p.getFontMetrics();
		TextSize  tsMidText = new TextSize(p.measureText(midText), fm.descent - fm.ascent);

				
		//midTextをどこに描画するかを計算する
		//X軸はテキストの右端が領域「border.left + height」を超えていたら左に置く
		//逆にテキストの左端が領域「border.left」を超えていたら右に寄せる
		double mid_textLeft = posX + 2 * density;
		// The text goes 2dp right of the line unless it would reach the right bound; then it goes
		// 2dp left of the line. Example: posX 300, text width 80, bound 350: 302 + 80 >= 350, so
		// the left edge becomes 300 - 80 - 2 = 218 at density 1.
		if (mid_textLeft + tsMidText.width >= border.left + height){
			mid_textLeft = posX - tsMidText.width - 2 * density;
		}else {
			mid_textLeft=posX + 2 * density;	//右に置く
		}

		float midText_x =(float) ( mid_textLeft); 
		// This is used as the baseline: the text height plus 10dp above posY, measured from
		// border.top.
		float midText_y = (float) (border.top + posY - (tsMidText.height + 10 * density));				
		// The left edge is clamped to the plot so a left-placed text never starts before
		// border.left.
		if(midText_x < border.left)  midText_x = (float)(border.left);
		
		p.setAntiAlias(true);
		p.setColor(drawSetting.fillColor);
		canvas.drawText(midText, midText_x, midText_y, p);
	}

	//縦方向のラベル。縦線と日時のラベルを描画する
	public static void drawVerticalLabel(
		Context context, 
		Canvas canvas,
		final double posX,
		final double posY, 
		double height, 
		ChartBorder border, 
		DrawSetting drawSetting, 
		@Nullable Dates.DateTime dateText, 
		ChartStreamManager.ChartType ashiType, 
		boolean needHightLight,	//ハイライトするか 
		boolean isRightAlign) { 	// dateTextがチャートの右端で固定するか

		//チャートの範囲外なら処理しない
		if (posX > height + border.left){ return; }
		// Same range and null checks as drawVerticalValue, with border.left + height as the right
		// bound.
		if (posX <= border.left){ return; } //負の値
		if( dateText == null) {return;}

		float density = context.getResources().getDisplayMetrics().density;

		//midTextの幅と高さを計算する
		String midText = formatString(dateText, ashiType);
		Paint p = new Paint();
		p.setTextSize(drawSetting.fontSize * density);
		Paint.FontMetrics fm= p.getFontMetrics();
		TextSize  tsMidText = new TextSize(p.measureText(midText), fm.descent - fm.ascent);
		
		//dateTextの描画範囲を確認する
		ChartBorder blankArea = new ChartBorder(4 * density, 0, 4 * density, 0);
		float dateTextLabel_width = (float)(tsMidText.width + blankArea.left_right());
		// The label is as tall as posY. drawRoundRectDisplayArea takes a centre y, so the pill
		// spans border.top to border.top + posY.
		float dateTextLabel_height = (float)(posY);
		// The label is centred on posX, then its left edge is clamped to at least border.left +
		// 1dp. With isRightAlign, its right edge is also kept 1dp inside border.left + height, and
		// this upper clamp wins when both apply.
		float dateTextLabel_x = Math.min(
							Math.max(
								(float) (posX - dateTextLabel_width / 2.0f),
								(float) (border.left + 1 * density)),
							(isRightAlign) ? (float)(border.left + height - dateTextLabel_width - 1 * density) : Float.MAX_VALUE);
		// The pill's centre y. The highlight flag below doubles the stroke width of the vertical
		// line.
		float dateTextLabel_y = (float)(border.top + dateTextLabel_height / 2.0f) ;
		
		
		//ハイライトする場合は線が2倍の太さになる
		float targetLineWeight = (needHightLight) ? 2 : 1;
		//stroke線を描画する
		p.setStrokeWidth(drawSetting.strokeWidth * targetLineWeight);
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		p.setColor(drawSetting.strokeColor);
			
		// The vertical line runs from the canvas top to the label centre. It is drawn first, so
		// the pill covers its lower part.
		canvas.drawLine((float) posX, 0, (float) posX, (float) (dateTextLabel_y), p);
		//塗りつぶしを描写する
		drawRoundRectDisplayArea(context, canvas, dateTextLabel_x, dateTextLabel_y, dateTextLabel_width, dateTextLabel_height, drawSetting.strokeColor, drawSetting.strokeColor);
		//塗りつぶしの中に文字を描写する
		p.setStyle(Paint.Style.FILL);
		// The text starts after the left padding and is vertically centred on the pill's centre.
		p.setColor(drawSetting.textColor);
		canvas.drawText(midText,
						dateTextLabel_x + (float)(blankArea.left),
						dateTextLabel_y - (fm.ascent + fm.descent) / 2.0f,
						p);
	}

	/**
	 * 水平線の位置に五角形のLabelをつける
	 * チャートの縦軸にそって移動する表示にする
	 * @param context    コンテキスト
	 * @param canvas     canvas
	 * @param posX       線の開始位置 x
	 * @param posY       線のPos y
	 * @param width      Labelの横幅
	 * @param height     Chartの縦領域
	 * @param border     チャート枠
	 * @param drawSetting   描画設定
	 * @param dateText   表示する文字
	 * @param needHightLight  線を太くするか
	 */
	public static void drawHorizontalPentagonLabel(Context context, Canvas canvas, final double posX, final double posY, double width, double height, ChartBorder border, DrawSetting drawSetting, String dateText,  boolean needHightLight){

		// Both sizes are in dp and are multiplied by density before use.
		final float arrowWidth   = 3;	//矢印部分の幅
		final float textSpace    = 6;	//Label幅から差し引くスペース

		float scale = context.getResources().getDisplayMetrics().density;

		// A highlighted label doubles the stroke width of the stub line only; the outline later
		// goes back to the base width.
		int focusedWidth = 1;
		if(needHightLight){
			focusedWidth = 2;
		}
		
		Paint p = new Paint();

		//ここから描画を始める
		p.setAntiAlias(true);
		p.setTextSize(drawSetting.fontSize * scale);
		//文字の大きさを測る
		Paint.FontMetrics fm = p.getFontMetrics();
		// The text is measured once; its height sets the label height and its width centres it.
		TextSize  tsMidText = new TextSize(p.measureText(dateText), fm.descent - fm.ascent);

		//线画ライン
		p.setStrokeWidth(drawSetting.strokeWidth * focusedWidth);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(drawSetting.strokeColor);

		float posStartX = (float) posX;
		float posStartY = (float) posY;
		float arrowWidth_dp = scale * arrowWidth;

		// A short stub along the horizontal line from posX, arrowWidth dp long, drawn at the
		// original posY before posStartY may change.
		canvas.drawLine(posStartX, posStartY, (float)(arrowWidth_dp + posX), posStartY, p);

		//文言の左右のすきまをさだめる
		ChartBorder textSpaceRect = new ChartBorder(4 * scale, 0, 4 * scale, 0);

		//文言の描画グリッドを算出する
		float dateTextLabel_width = (float)(width - textSpace * scale);
		// textSpaceRect has zero top and bottom, so the label height equals the text height.
		float dateTextLabel_height = (float)(tsMidText.height + textSpaceRect.top_bottom());

		// Three cases: if the label would pass the plot bottom it goes above posY; if centring
		// would pass border.top, its top edge is set to posY; otherwise it is centred on posY and
		// posStartY is set to its middle, so the arrow tip meets the centre.
		float dateTextLabel_y;

		/*****縦方向の座標の確定*****/

		//文言が下にはみ出さているかを確認する
		if (posY + dateTextLabel_height > border.top + height){
			dateTextLabel_y = (float)(posY - dateTextLabel_height);
		}else{
			//文字列の縦方向の重心は文字列の真ん中
			float halfHeight = dateTextLabel_height / 2.0f;
			double y2 = posY - halfHeight;
			if (y2 < border.top){
				//上にはみ出すならクロスヘアにあわせる
				dateTextLabel_y = posStartY;
			}else{
				dateTextLabel_y = (float) y2;
				posStartY = halfHeight + dateTextLabel_y;
			}
		}

		//draw corners
		Path path = new Path();
		// Size of the chamfer cut from the two right corners.
		float NotArrowWidth_dp=(float)(scale*1);//角の切り欠きの大きさ
		float labelLeft = arrowWidth_dp + posStartX;
		float labelRight = labelLeft + dateTextLabel_width;
		float labelBottom = dateTextLabel_y + dateTextLabel_height;

		// The outline goes tip, label top-left, top edge to a chamfer, right side, bottom chamfer,
		// then label bottom-left. Filling closes the shape back to the tip, forming the pointed
		// pentagon.
		path.moveTo(posStartX, posStartY);//始点
		path.lineTo(labelLeft, dateTextLabel_y);
	  
		//textランドの右隅
	    path.lineTo(labelRight - NotArrowWidth_dp, dateTextLabel_y);
	    path.lineTo(labelRight, dateTextLabel_y + NotArrowWidth_dp);
	    path.lineTo(labelRight, labelBottom - NotArrowWidth_dp);
	    path.lineTo(labelRight - NotArrowWidth_dp, labelBottom);
	    path.lineTo(labelLeft, labelBottom);
		
		// The outline uses the base stroke width, so highlighting affects only the stub.
		p.setStrokeWidth(drawSetting.strokeWidth);
		//塗りつぶし
		p.setStyle(Paint.Style.FILL);
		p.setColor(drawSetting.fillColor);
		canvas.drawPath(path, p);
		//線
		p.setStyle(Paint.Style.STROKE);
		p.setColor(drawSetting.strokeColor);
		canvas.drawPath(path, p);

		//テキスト出力
		float dateText_x = labelLeft + (dateTextLabel_width - tsMidText.width) / 2.0f;
		float dateText_y = dateTextLabel_y + (dateTextLabel_height - (fm.ascent + fm.descent)) / 2.0f;

		p.setStyle(Paint.Style.FILL);
		p.setColor(drawSetting.textColor);
		canvas.drawText(dateText,  dateText_x,dateText_y, p);
	}

	/**
	 * 水平線の表示に合わせて角丸のLabelをつける
	 * チャートの縦軸にそって移動する表示にする
	 * @param context    コンテキスト
	 * @param canvas     canvas
	 * @param posX    線のPos x
	 * @param posY    線のPos y
	 * @param width      Labelの横幅
	 * @param height     Chartの縦領域
	 * @param border     チャート枠
	 * @param drawSetting   色とか
	 * @param dateText   表示する文字
	 * @param needHightLight  線を太くするか
	 */
	public static void drawHorizontalRoundRectLabel(Context context, Canvas canvas, final double posX, final double posY, double width, double height, ChartBorder border, DrawSetting drawSetting, String dateText,  boolean needHightLight){

		// Length of the marker stub in dp. The text padding below is also in dp.
		final float markerWidth  = 5;	//クロスヘアの幅
		final float textSpace    = 4;	//テキストの左右のスペース

		float scale = context.getResources().getDisplayMetrics().density;
		Paint p = new Paint();

		//ここから描画を始める
		p.setAntiAlias(true);
		p.setTextSize(drawSetting.fontSize * scale);
		//文字の大きさを測る
		Paint.FontMetrics fm = p.getFontMetrics();
		TextSize textSize = new TextSize(p.measureText(dateText), fm.descent - fm.ascent);

		//文言の左右のすきまをさだめる
		ChartBorder textSpaceRect = new ChartBorder(textSpace * scale, 0, textSpace * scale, 0);
		
		//文言の描画グリッドを算出する
		float dateTextLabel_width = (float)(width - textSpaceRect.left);
		float dateTextLabel_height = (float)(textSize.height + textSpaceRect.top_bottom());

		// The label starts 1dp to the right of posX.
		float dateTextLabel_x = (float)(1 * scale + posX);

		//強調表示かどうか
		int focusedWidth = 1;
		if(needHightLight){
			focusedWidth = 2;
		}
		p.setStrokeWidth(drawSetting.strokeWidth * focusedWidth);

		p.setStyle(Paint.Style.STROKE);
		p.setColor(drawSetting.strokeColor);
		float dateTextLabel_y = (float)posY;
		// Vertical placement: above posY if the label would pass the plot bottom; top at posY if
		// centring would pass border.top; otherwise centred on posY.
		float posStartY = dateTextLabel_y;
		// The marker is always drawn at posY, whichever placement the label takes.
		canvas.drawLine((float) posX, posStartY, (float)(scale * markerWidth + posX), posStartY, p);
		
		/*****縦方向の座標の確定*****/
		//文言が下にはみ出すようなら線の上に置く
		if (posY + dateTextLabel_height > border.top + height){
			dateTextLabel_y = (float)(posY - dateTextLabel_height);
		}else{
			//文字列の縦方向の重心は文字列の真ん中
			double y2 = posY - dateTextLabel_height / 2.0f;

			//チャート上の場合
			if (y2 < border.top){

				//上にはみ出すようならクロスヘアにあわせる
				dateTextLabel_y = (posStartY);
		    //チャートの中に線がおさまる場合
		    }else{
		    	dateTextLabel_y = (float)(y2);
		    }
		}

		//draw corners
		drawRoundRectDisplayArea(context, canvas, dateTextLabel_x, dateTextLabel_height/2.0f+dateTextLabel_y, dateTextLabel_width, dateTextLabel_height, drawSetting.strokeColor, drawSetting.strokeColor);
		//テキスト出力
		float dateTextY = dateTextLabel_y + (dateTextLabel_height - (fm.ascent + fm.descent)) / 2.0f;
		// The text is centred in the label width starting from the label's left edge.
		float dateTextRight = dateTextLabel_x + (dateTextLabel_width - textSize.width) / 2.0f;
		
		p.setStrokeWidth(drawSetting.strokeWidth);
		p.setStyle(Paint.Style.FILL);
		p.setColor(drawSetting.textColor);
		canvas.drawText(dateText,  dateTextRight, dateTextY, p);
	}




/**
 * プライスを描く
 * @param context       コンテキスト
 * @param canvas        canvas
 * @param ypos          垂線のpos
 * @param price         プライス
 * @param chartWidth    チャートの横幅
 * @param border        枠線の設定
 * @param drawSetting      描画⾊
 * @param priceText     表示するテキスト
 */
	public static void drawHorizontalValue(Context context, Canvas canvas, double ypos, double price, double chartWidth,
			ChartBorder border, DrawSetting drawSetting, String priceText)
			{

		// Draws the price text right-aligned 10dp inside the plot's right edge (border.left +
		// chartWidth), with its baseline 2dp above ypos, in fillColor.
		float density = context.getResources().getDisplayMetrics().density;

		//初期化
		Paint p = new Paint();
		//ここから描画処理
		
		p.setTextSize(drawSetting.fontSize * density);
		//init measure 
		Paint.FontMetrics fm = p.getFontMetrics();
		//描画するテキストの幅と高さを計算する
		TextSize textSize = new TextSize(p.measureText(priceText), fm.descent - fm.ascent);

		//提示する場所を特定する
		float textX;
		float textY;
		// Near the top (ypos within one text height of border.top), the baseline moves down by one
		// text height so the text sits under the line. Example: top 20, text height 12, ypos 25:
		// 25 <= 32, so the baseline is 37 minus 2dp.
		float yoffset = (float) ypos;
		//チャートの上部にある時
		if (ypos <= textSize.height + border.top) {
			yoffset = (float) ypos + textSize.height;
		}
		//xの表示位置を決める
		textX = (float) (border.left + chartWidth - textSize.width);
		textY = yoffset;
		//チャートの右端に余裕を持たせる
		textX -= 10 * density;						//rightPadding
		//ここで描画処理
		p.setAntiAlias(true);
		p.setStrokeWidth(drawSetting.strokeWidth);
		p.setColor(drawSetting.fillColor);
		canvas.drawText(priceText, textX, textY - 2 * density, p);
	}
	
	//軸を表示する
	public static double drawScaleText(
			Context context,
			Canvas canvas,
			double width,
			double height,
			ChartBorder border,
			double min,
			double max,
			double price,
			String priceText,
			double topPadding,
			double centerX,
			int  color) {

		// The y of this price inside the plot. A NaN result, such as max equal to min with price
		// equal to min, gives 0/0, so no label is drawn and topPadding passes through.
		double price_y = valueToClient(height, min, max, price) + border.top;

		if (Double.isNaN(price_y)) {
			return topPadding;
		}

		//初期化
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTextSize(ChartUtil.dp2px(context, 9));
		Paint.FontMetrics fm = p.getFontMetrics();
		// ascent + descent, the same term drawVerticalCenterTextOnChart subtracts to centre glyphs
		// on a y.
		float textHeight = fm.ascent + fm.descent;

		//前回描画した軸と重ならないか判定する(誤差を開けている)
		boolean needDrawing = Double.isNaN(topPadding) || (topPadding - 1) <= (price_y - textHeight / 2.0);

		// A label is drawn when there is no previous edge (NaN), or when price_y - textHeight/2 is
		// at or below topPadding - 1. This 1px allowance avoids rejecting labels that only touch.
		double halfTextHeight = textHeight / 2.0;
		// next_y is price_y + textHeight/2, the edge opposite the one tested above. It is returned
		// so the next call tests against it.
		double next_y = price_y + halfTextHeight;
		//上と下にはみ出すようなら弾く
		if (next_y - border.top < 0) {
			// A label that would reach above border.top, or below the plot height, is rejected
			// even when it does not overlap.
			needDrawing = false;
		} else if (price_y - halfTextHeight - border.top > height) {
			needDrawing = false;
		}

		//描画処理
		if (needDrawing) {
			p.setColor(color);
			p.setDither(true);
			// The text is centred horizontally on centerX, with its glyphs centred on price_y.
			canvas.drawText(priceText, (float)(centerX - p.measureText(priceText) / 2.0), (float) (price_y - halfTextHeight), p);
		} else {
			// When a label is skipped, the old topPadding is returned unchanged, so the next label
			// is still tested against the last one drawn.
			next_y = topPadding;
		}

		//チェック処理のための値を返す
		return next_y;
	}

	//描画属性とか定義する
	public static class DrawSetting{
		/**
		 * Drawing style shared by the label helpers. The helpers multiply fontSize by density but
		 * pass strokeWidth to Paint as is.
		 */
		public final int strokeColor;	//線の⾊
		public final int fillColor;		//内部の描画⾊
		public final int textColor;		//テキストカラー
		public final float strokeWidth;	//線の太さ
		public final float fontSize;		//フォントサイズ

		public DrawSetting(int stroke, int fill, int text, float strokeWidth, float fontSize){
			this.strokeColor=stroke;
			this.fillColor=fill;
			this.textColor=text;
			this.strokeWidth=strokeWidth;
			this.fontSize=fontSize;
		}
	}

	//角丸で塗りつぶす
	public static void drawRoundRectDisplayArea(Context context, Canvas canvas, double x, double y, double width, double height, int areaColor, int circleStrokeColor){

		// y is the vertical centre. A radius of half the height gives fully round ends. Example: y
		// 50 and height 20 give a rect spanning 40 to 60 with radius 10.
		float scale = context.getResources().getDisplayMetrics().density;

		double radius = height / 2.0;
		double top = y - radius;
		double left = x;
		double right = x + width;
		double bottom = top + height;

		//yは縦方向の中点なので、引き算して各点を取得していく
		RectF rect_areaRectangle = new RectF(
			(float)(left), 	//left
			(float)(top), 	//top
			(float)(right),	//right
			(float)(bottom)	//bottom			
		);

		final float rX = (float)(radius);
		final float rY = (float)(radius);

		//角丸矩形の描画
		Paint p_cornerRadius = new Paint();
		p_cornerRadius.setAntiAlias(true);
	  	p_cornerRadius.setStrokeWidth(1 * scale);
				
		p_cornerRadius.setColor(areaColor);
		p_cornerRadius.setStyle(Paint.Style.FILL);
		// Fill first, then a 1dp outline on the same rect, so the outline stays visible over the
		// fill.
		canvas.drawRoundRect(rect_areaRectangle, rX, rY, p_cornerRadius);

		p_cornerRadius.setColor(circleStrokeColor);
		p_cornerRadius.setStyle(Paint.Style.STROKE);
		canvas.drawRoundRect(rect_areaRectangle, rX, rY, p_cornerRadius);
	}


	//折れ線を描画する
	public static void drawLineChart(Context context, Canvas canvas, ChartUtil.PriceIterator iterator, ChartBorder border, float step, double ashiHeight, float startX, double min, double max, int color, ChartEnums.LineType type) {
		if(!iterator.hasNext()) return;
		float density = context.getResources().getDisplayMetrics().density;

		// Line width comes from the line type in dp.
		float size = type.lineSize * density;

		//描画属性を詳しく設定する
		Paint p = new Paint();
		p.setStrokeWidth(size);
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		p.setColor(color);
		Path path = null;

		// Some line types return a dash effect; others draw solid lines.
		PathEffect pathEffect = ChartEnums.LineType.getPathEffect(context, type);
		//線種によっては点線にする
		if(pathEffect != null) {
			p.setPathEffect(pathEffect);
		}
	        
		//ここから描画処理
		path = new Path();

		double singleValue = Double.NaN;
		// The first point sits at the centre of the rightmost slot.
		float _startX = startX - step / 2.0f;
		// Despite its name, _startY holds border.left and is added to each x.
		float _startY = (float) (border.left);
		float _border_top = (float)border.top;
		while(iterator.hasNext()) {
			
			// The walk stops once x is a full step left of the inset, so one point past the edge
			// is still added and the segment to the edge is drawn.
			if (-step >= _startX) {
				break;
			}
	
			double value = iterator.next();
			// A non-finite value moves x and is kept as the previous value. The next finite value
			// then starts a new subpath with moveTo, so gaps break the line.
			if (SafeMath.isNotFinite(value)) {
				_startX -= step;
				//次のフレームに値を使いまわす
				singleValue = value;
				continue;
			}
			if(SafeMath.isNotFinite(singleValue)) {
				path.moveTo(_startX + _startY, (float)valueToClient( ashiHeight, min, max, value) + _border_top );
			} else {
				path.lineTo(_startX + _startY, (float)valueToClient( ashiHeight, min, max, value) + _border_top );
			}
			_startX -= step;
			//次のフレームに値を使いまわす
			singleValue = value;
	     }
		
		// An empty path means no finite value was found, and nothing is drawn.
		if(path.isEmpty() == false){
			canvas.drawPath(path, p);
		}
		return;
	}

	/**
	 * Linear map with min at y = h and max at y = 0; values outside the range land outside 0..h.
	 * Example: h 100, min 1.0, max 2.0, value 1.25 give 100 - 0.25 * 100 / 1.0 = 75.
	 */
	public static double valueToClient(double h, double min, double max, double value){
		double clientY = h - ((value - min) * h) / (max - min);
		return clientY;
	}

	/**
	 * Extra gap between columns, which callers add to spaceMin. A step/spaceMin ratio of 4 or more
	 * gives spaceMin, and a ratio below 3 gives 0. Between 3 and 4 it gives spaceMin times
	 * ratio/6, that is 0.5 to about 0.67 of spaceMin. Example: spaceMin 2, step 7: ratio 3.5, d
	 * about 0.583, result about 1.17.
	 */
	public static double calcAhiSpaceAndLine(double step, double spaceMin) {
		double d = 0;
		if (step / spaceMin < 4){
			//幅がどこまで埋まっているかを正規化する
			d = (step / spaceMin / 6.0 );
			if (d<0.5){
				//幅が最小値に満たないので描画しない
				return 0;
			}else{
				return spaceMin * Math.min(d, 1);
			}
		}else{
			//濃い線を描画して幅いっぱいにする
			return	spaceMin *1;
		}
	}

	//シリアルのローソク足の描画
	public static void drawCandleChart(Context context, Canvas canvas, ChartUtil.AshiIterator iterator, ChartBorder border, float step, double ashiHeight, float startX, double min, double max, ChartCommonSettings settings) {
		if(!iterator.hasNext()) return;

		// The minimum gap and the outline stroke are 1dp.
		float density = context.getResources().getDisplayMetrics().density;
		//描画スペック設計
		final float minSpaceWidth= density*1;

		//Ashiの幅と位置を補正する
		double ahiSpaceWidth = ChartRender.calcAhiSpaceAndLine(step, minSpaceWidth);
		// Total gap between bodies; the body width is step minus this gap. Example: density 2,
		// step 20: ratio 10, so the gap is 2 + 2 = 4 and the body is 16.
		float chartAshiWidth = (float) (minSpaceWidth + (float)ahiSpaceWidth);
		// areaWidth carries border.top and is added to every y. areaHeight carries border.left
		// less half the gap and is added to every x.
		float areaWidth = (float) border.top;
		float areaHeight = (float) border.left - chartAshiWidth/ 2;
		// Both widths are the body width. Raw positions the wick and Trim sizes the rect.
		float chartAshiHeightBulkRaw = (float) (step - chartAshiWidth);
	    float chartAshiHeightBulkTrim = (float) (step - chartAshiWidth);

	    //色の設定
	    int col_highAshiSpace = settings.cl_positive_frame;
	    int col_positiveAshi = settings.cl_positive_fill;
	    int col_highTenkanLine = settings.cl_concurrent_line;
	    int col_lowAshiSpace = settings.cl_negative_frame;
	    int col_negativeAshi = settings.cl_negative_fill;

	    Paint p_stroke_space = new Paint();
	    p_stroke_space.setStyle(Paint.Style.STROKE);
	    p_stroke_space.setStrokeWidth(minSpaceWidth);
		p_stroke_space.setAntiAlias(true);
		
		Paint p_fill_space = new Paint();
		p_fill_space.setStyle(Paint.Style.FILL);
		p_fill_space.setStrokeWidth(minSpaceWidth);
		p_fill_space.setAntiAlias(true);


	    //Ashi用の矩形は使いまわす
	    RectF rect = new RectF();

		// The wick colour follows the last body drawn. A bar matching no case takes the previous
		// bar's colour, or this initial value if it is the first bar.
		int col_lastLineColor = Integer.MIN_VALUE;//ありえない値(未定義値)を入れる
		while(iterator.hasNext()) {
			// Bars are drawn right to left until the slot's right edge reaches 0.
			if (startX <= 0) {
				break;
			}
	
			ChartStreamManager.PriceBar bar = iterator.next();
			// A missing bar keeps its slot empty but still shifts the next bar one step left.
			if (bar == null) {
				startX -= step;
				continue;
			}

			// All four prices are mapped once, then shared by the body and the wicks.
			float drawOpenValue = (float) valueToClient(ashiHeight, min, max, bar.openValue) + areaWidth;
			float drawHighValue = (float) valueToClient(ashiHeight, min, max, bar.highValue) + areaWidth;
			float drawLowValue = (float) valueToClient(ashiHeight, min, max, bar.lowValue) + areaWidth;
			float drawCloseValue = (float) valueToClient(ashiHeight, min, max, bar.closeValue) + areaWidth;
	
			switch (judgeChartForm(bar)) {
				//AshiFormが陽線のとき
				case BULL: {//陽線
			        // The body runs from the close's y down by the open-close distance, at least
			        // 1px, so a very small body stays visible.
			        float ashiHeightBullk = Math.max(Math.abs(drawOpenValue - drawCloseValue), 1);
			        // Left edge is the slot start (startX - step) plus the gap plus areaHeight.
			        // Every case uses this same formula.
			        rect.left = startX - step + chartAshiWidth + areaHeight;
			        rect.top = drawCloseValue;
			        rect.right = rect.left + chartAshiHeightBulkTrim;
			        rect.bottom = rect.top + ashiHeightBullk;
					
				    p_fill_space.setColor(col_positiveAshi);
				    canvas.drawRect(rect, p_fill_space);
				    p_stroke_space.setColor(col_highAshiSpace);
				    canvas.drawRect(rect, p_stroke_space);
					//この変数col_lastLineColorはラインの描写に使う形になっている
			        col_lastLineColor=col_highAshiSpace;
				}
				break;
				
				//寄値終値が同じ場合
				case ZERO: {
					// Equal open and close draw a horizontal line across the body width at the
					// close's y.
					float x1 = startX - step + chartAshiWidth + areaHeight;
					p_stroke_space.setColor(col_highTenkanLine);
					canvas.drawLine(x1, drawCloseValue, x1 + chartAshiHeightBulkTrim, drawCloseValue, p_stroke_space);
					//この変数col_lastLineColorはラインの描写に使う形になっている
					col_lastLineColor = col_highTenkanLine;
				}
				break;


				//AshiFormが陰線のとき
				case BEAR: {

					// The body runs from the open's y down by the distance, at least 1px.
					float ashiHeightBullk_doji = Math.max(Math.abs(drawCloseValue- drawOpenValue), 1);
					//描画枠を設定する
			        rect.left = startX - step + chartAshiWidth + areaHeight;
			        rect.top = drawOpenValue;
			        rect.right = rect.left + chartAshiHeightBulkTrim;
			        rect.bottom = rect.top + ashiHeightBullk_doji;
					
					//描画
				    p_fill_space.setColor(col_negativeAshi);
				    canvas.drawRect(rect, p_fill_space);
				    p_stroke_space.setColor(col_lowAshiSpace);
				    canvas.drawRect(rect, p_stroke_space);
					col_lastLineColor=col_lowAshiSpace;

				}
				break;

				default:
				break;
			}
	        
 	        //ひげ描画
			//ラインの色を設定する(直前に使った色を使いまわす)
	        p_stroke_space.setColor(col_lastLineColor);
	        // startX moves left before the wick x is computed, so startX now equals the slot
	        // start. x2 lands on the body centre: with the example above, slot start + 4 + 8 +
	        // border.left - 2.
	        startX -= step;
			// Wicks run from the high to the body top and from the low to the body bottom, each
			// only when that extreme lies beyond the body.
			float x2 = startX + chartAshiWidth + chartAshiHeightBulkRaw / 2 + areaHeight;
	        //upper line
			if (hasUpperLine(bar.openValue, bar.closeValue, bar.highValue)) {
				canvas.drawLine(x2, drawHighValue,
						x2, Math.min(drawOpenValue, drawCloseValue), p_stroke_space);
			}
			//lower line
			if (hasLowerLine(bar.openValue, bar.closeValue, bar.lowValue)) {
				canvas.drawLine(x2, drawLowValue,
						x2, Math.max(drawOpenValue, drawCloseValue), p_stroke_space);
			}
		}
	}

	//棒グラフの描画(0を基準に上下に描画する)
	public static void drawBarChart(Context context, Canvas canvas, ChartUtil.PriceIterator iterator, ChartBorder border, float step, double ashiHeight, float startX, double min, double max, int col_positiveFrame, int col_positiveFill, int col_negativeFrame, int col_negativeFill) {
		if(!iterator.hasNext()) return;

		final float minSpaceWidth = context.getResources().getDisplayMetrics().density * 1;

		//棒の幅と位置を補正する
		float chartAshiWidth = (float) calcAhiSpaceAndLine(step, minSpaceWidth) + minSpaceWidth;
		float areaTop = (float) border.top;
		float areaLeft = (float) border.left - chartAshiWidth / 2;
		float barWidth = step - chartAshiWidth;

		Paint p_stroke = new Paint();
		p_stroke.setStyle(Paint.Style.STROKE);
		p_stroke.setStrokeWidth(minSpaceWidth);
		p_stroke.setAntiAlias(true);

		Paint p_fill = new Paint();
		p_fill.setStyle(Paint.Style.FILL);
		p_fill.setStrokeWidth(minSpaceWidth);
		p_fill.setAntiAlias(true);

		RectF rect = new RectF();
		// startX moves on every pass, including skipped non-finite values, so each value keeps its
		// slot. The loop stops once startX reaches 0.
		for (; iterator.hasNext() && 0.0f < startX; startX -= step) {
			double value = iterator.next();
			if (SafeMath.isNotFinite(value)) {
				continue;
			}
			// Negative values hang from the zero line down to the value; others rise from the
			// value's y to the zero line. Height is at least 1px. Example: h 100, min -1, max 1,
			// value 0.5: zeroY 50, valueY 25, bar height 25.
			if (value < 0) {
				float zeroY = (float) valueToClient(ashiHeight, min, max, 0) + areaTop;
				float barHeight = Math.max((float) valueToClient(ashiHeight, min, max, value) + areaTop - zeroY, 1);
				rect.left = startX - step + chartAshiWidth + areaLeft;
				rect.top = zeroY;
				rect.right = rect.left + barWidth;
				rect.bottom = rect.top + barHeight;
				p_fill.setColor(col_negativeFill);
				canvas.drawRect(rect, p_fill);
				p_stroke.setColor(col_negativeFrame);
				canvas.drawRect(rect, p_stroke);
			} else {
				float valueY = (float) valueToClient(ashiHeight, min, max, value) + areaTop;
				float barHeight = Math.max((float) valueToClient(ashiHeight, min, max, 0) + areaTop - valueY, 1);
				rect.left = startX - step + chartAshiWidth + areaLeft;
				rect.top = valueY;
				rect.right = rect.left + barWidth;
				rect.bottom = rect.top + barHeight;
				p_fill.setColor(col_positiveFill);
				canvas.drawRect(rect, p_fill);
				p_stroke.setColor(col_positiveFrame);
				canvas.drawRect(rect, p_stroke);
			}
		}
	}

	//ハイローの取得汎用資料
	public static boolean hasLowerLine(double open, double close, double low) {
		// True only when the low is strictly below the body's lower price. A NaN argument makes
		// the comparison false, so no wick is drawn.
		return Math.min(open, close) > low;
	}

	public static boolean hasUpperLine(double open, double close, double high) {
		return Math.max(open, close) < high;
	}

	public static void drawParabolicChart(Context context, Canvas canvas, ChartUtil.PriceIterator iterator, ChartBorder border, float step, double ashiHeight, float startX, double min, double max, int color) {
		if(!iterator.hasNext()) return;
		float density = context.getResources().getDisplayMetrics().density;

		float areaWidth = (float) border.left;
		// The dot radius is 0.4 of step, or at least half of 1/density px. Example: step 10 gives
		// max(8, ...) / 2 = 4.
		float areaHeight = (float) border.top;
		//間隔の0.8倍の大きさで表示する
		double circleSize_double = Math.max(step * 0.8, 1.0 / density) / 2.0;


		final float startX_paravolic = startX - step / 2.0f;
		//描画スペックを設定する
		Paint _p = new Paint();
		_p.setAntiAlias(true);
	    _p.setStyle(Paint.Style.FILL_AND_STROKE);
	    _p.setColor(color);

		float x = startX_paravolic;		

	    while(iterator.hasNext()){
			if (0.0f >= x) {
				break;
			}

			double value = iterator.next();

			// Only NaN is skipped here, and the dot slot is still used.
			if(Double.isNaN(value)) {
				x -= step;
				continue;
			}
			// The centre is raised by one radius, so the dot's bottom touches the value's y.
			float y = (float)((float)valueToClient(ashiHeight, min, max, value) + areaHeight - circleSize_double);
			//描画
		    canvas.drawCircle(
		    		(float)(x + areaWidth),
		    		(float)(y),
		    		(float)(circleSize_double), _p);
			x -= step; 
	    }
	}

	//各足の時刻ラベルの表示位置を取り出す
	public static ArrayList<Tuple2<Float,String>> getTimeLine(Context context, ChartUtil.AshiIterator iterator, float step, float startX,	ChartStreamManager.ChartType ashiType) {
		// This paint is used only to measure label widths at 9dp.
		Paint _p = new Paint();
		_p.setTextSize(ChartUtil.dp2px(context, 9));
		_p.setStrokeWidth(1 );
		_p.setStyle(Paint.Style.STROKE);
		_p.setAntiAlias(true);//アンチエイリアスに設定
		//返すリストを設定する
		ArrayList<Tuple2<Float,String>> textPositionList =   new ArrayList<Tuple2<Float,String>>();
		// No bars give an empty list. Otherwise there is at most one entry per bar after the
		// first, added only when a boundary label applies.
		if(!iterator.hasNext()) return textPositionList;

		// Positions are slot centres, relative to the plot and without border.left.
		float x = startX - step / 2.0f;

		ChartStreamManager.PriceBar previousItem = null;
		//描画下限を設定する
		float lowerBounDary = Float.MAX_VALUE;
		while(iterator.hasNext()){
			// Same stop rule as the line renderers: one slot past the left edge is still checked.
			if (-step >= x) {
				break;
			}
			ChartStreamManager.PriceBar bar = iterator.next();

			//前回の足がある場合のみ比較する
			if (previousItem != null) {
				//開始時刻を確認する
				String timeLineText = ChartRender.getTimeLineText(previousItem.time, bar.time, ashiType);

				// The entry is placed at the current bar's x, but its text comes from the previous
				// bar's time.
				if(timeLineText != null){
					// Labels are placed right to left. lowerBounDary is the left edge of the last
					// kept label, and a label is kept only if its right edge lies left of it;
					// otherwise an empty string keeps the position. Example: width 40, step 10: a
					// label kept at 100 sets the bound to 80; one at 90 (right edge 110) is
					// blanked; one at 50 (right edge 70) is kept.
					float halfTextWidth = _p.measureText(timeLineText) / 2.0f;
					//右隣のラベルにかぶらないようにフラグ処理する
					if(x + halfTextWidth < lowerBounDary){
						lowerBounDary = x - halfTextWidth;
						textPositionList.add(new Tuple2<Float,String>( x,timeLineText));
					}else{
						textPositionList.add(new Tuple2<Float,String>( x,""));
					}
				}
			}
			x -= step;
			previousItem = bar;
		}
		return textPositionList;
	} 

	//開始時刻を確認する
	public static String getTimeLineText(
			Dates.DateTime fromTime,
			Dates.DateTime endTime,
			ChartStreamManager.ChartType ashiType
			){

		// Each field is compared on its own, not as a full date. The checks run from year down to
		// minute, and the first one that applies decides the text.
		boolean oneYearMoreThanBefore = fromTime.year != endTime.year;
		boolean oneMonthMoreThanBefore = fromTime.month != endTime.month;
		boolean oneWeekMoreThanBefore = fromTime.weekOfYear != endTime.weekOfYear;
		boolean oneDayMoreThanBefore = fromTime.day != endTime.day;
		boolean oneHourMoreThanBefore = fromTime.hour != endTime.hour;
		boolean oneMinuteMoreThanBefore = fromTime.minute != endTime.minute;
		
		//前回と年が違ったら
		if(oneYearMoreThanBefore) {
			//年を表示する
			return fromTime.toDateDay().toSlashString() ; 
		//月足はmonthまでしか表示しない
		}else if (ashiType.equals(ChartStreamManager.ChartType.MONTH)) {
			return null;
		//前回と月が違ったら
		}else if (oneMonthMoreThanBefore) {
			//月を表示する
			return fromTime.toDateDay().toSlashString();
		}
		
		//週足は表示しない
		if(ashiType.equals(ChartStreamManager.ChartType.WEEK)) {
			// Weekly and daily charts, like monthly ones, stop here, so they only label year and
			// month changes.
			return null;
		}
		
		//日足は表示しない
		if(ashiType.equals(ChartStreamManager.ChartType.DAY)) {
			return null;
		}

		if(oneWeekMoreThanBefore) {
			//週を表示しましょう
			return fromTime.toDateDay().toShortString();
		}
	    //前回と日が違ったら
		if(oneDayMoreThanBefore) {
			// N240, N480 and N720 skip day labels and go on to the hour check, where they also
			// yield nothing.
			switch (ashiType) {
				case N240:
				case N480:
				case N720:
				break;
				default: {
					return fromTime.toDateDay().toShortString();
				}
			}
		}
	    //前回と時間が違ったら
		if(oneHourMoreThanBefore) {
			switch (ashiType) {
				case N240:
				case N480:
				case N720:
				case N120: {
				break;
				}
				// N30/N60 label hours divisible by 8 and N10/N15 hours divisible by 4. Other hours
				// fall to break and then to the minute check, which gives null for these types.
				// Example: N15 with fromTime at hour 8 and endTime at hour 7 returns fromTime's
				// time of day.
				case N30:
				case N60: {
					//時間を表示(0,8,16)
					if((fromTime.hour % 8) == 0) {
						return fromTime.toTimeOfDay().format();
					}
				}
				break;
				case N10:
				case N15: {
					//時間を表示(0,4,8,12,16,20)
					if((fromTime.hour % 4) == 0) {
						return fromTime.toTimeOfDay().format();
					}
				}
				break;
				// Tick, 10-second, 1-minute and 5-minute charts label every hour change.
				case TICK:
				case SEC10:
				case N1:
				case N5: {
					//時間を表示
					return fromTime.toTimeOfDay().format();
				}
				default: 
				{
					// Types not listed are logged and continue to the minute check.
					Logger.error("drawVerticalLineWithLabel", "hourChanged,ashiType=" + ashiType.toString());
				}
				break;
			}
		} 
	    //前回と分が違ったら
		if(oneMinuteMoreThanBefore) {
			switch (ashiType) {
				// Only SEC10 labels minute changes, and only at minutes divisible by 10.
				case SEC10: {
					//10分を表示(0分,10分,20分,30分,40分,50分)。それ以外の分を表示しない
					if ((fromTime.minute % 10) == 0) {
						return fromTime.toTimeOfDay().format();
					}
				}
				break;
				default: 
				break;

			}
		}
		//何も表示しないんだったらnullを返す
		return null;
	}

	//確定足の日時と4本値を描画する
	public static void drawCloseAshiInfo(Context context, Canvas canvas, ChartBorder border, Tuple2<ChartStreamManager.PriceBar, ChartStreamManager.PriceBar> bars) {
		ChartStreamManager.PriceBar first = bars.first;
		ChartStreamManager.PriceBar second = bars.second;
		// Without a first bar nothing is drawn, not even the date.
		if (first == null) {
			return;
		}
		String dateText = first.time.toDateTimeString();
		float density = context.getResources().getDisplayMetrics().density;
		int text_Margin = (int) (20 * density);
		float text_x = (float) border.left;
		// The date is drawn at the top-left. drawTextOnChart treats y = 0 as the top of the text
		// and returns its width.
		float dateWidth = drawTextOnChart(context, canvas, text_x, 0.0, 9, -1, dateText);
		// In landscape, the OHLC text goes right of the date, with a 20dp gap.
		if (ChartUtil.isLandScape(context)) {
			//横画面では日時の右に並べる
			if (second != null) {
				// The header height minus 2dp is split into two rows, BID on the first and ASK on
				// the second.
				float lineHeight = (float) (border.top - density * 2) / 2.0f;
				float ohlc_x = text_x + (dateWidth + text_Margin);
				drawOHLC(context, canvas, first, ChartStreamManager.PriceType.BID, ohlc_x, 0.0f);
				drawOHLC(context, canvas, second, ChartStreamManager.PriceType.ASK, ohlc_x, lineHeight + 0.0f);
				return;
			}
			// A single bar is drawn without a price-type prefix.
			drawOHLC(context, canvas, first, null, text_x + (dateWidth + text_Margin), 0.0f);
			return;
		}
		//縦画面では日時の下に並べる
		double top = border.top;
		double bottomMargin = density * 2;
		// In portrait the space is split into thirds: the date, then BID, then ASK.
		float lineHeight = (float) (top - bottomMargin) / 3.0f;
		if (second != null) {
			float ohlc_y = 0.0f + lineHeight;
			drawOHLC(context, canvas, first, ChartStreamManager.PriceType.BID, (float) border.left, ohlc_y);
			drawOHLC(context, canvas, second, ChartStreamManager.PriceType.ASK, (float) border.left, ohlc_y + lineHeight);
			return;
		}
		// A single bar is placed halfway down the header space.
		float ohlc_y = (float) (border.top - bottomMargin) / 2.0f + 0.0f;
		drawOHLC(context, canvas, first, null, (float) border.left, ohlc_y);
	}

	//チャートのヘッダーを描画する
	public static void drawHeader(Context context, Canvas canvas, ChartBorder border, int headerType, Tuple2<ChartStreamManager.PriceBar, ChartStreamManager.PriceBar> bars, Bitmap leftIcon, Bitmap rightIcon, String title) {
		Paint p = new Paint();
		// Type 1 draws the bar info, types 2 and 4 draw icons and a title, and any other type
		// draws nothing.
		switch (headerType) {
			case 1:
				drawCloseAshiInfo(context, canvas, border, bars);
				return;
			case 2:
			case 4:
				break;
			default:
				return;
		}
		float text_x = 0.0f;
		// && binds tighter than ||, so type 2 shows icons in any orientation and type 4 only in
		// landscape. Both icons must be present.
		if ((headerType == 2 || headerType == 4 && ChartUtil.isLandScape(context)) && leftIcon != null && rightIcon != null) {
			float icon_x = (float) border.left;
			float icon_y = (float) ((border.top - leftIcon.getHeight()) / 2.0);
			canvas.drawBitmap(leftIcon, icon_x, icon_y, p);
			float rightIcon_x = icon_x + leftIcon.getWidth();
			canvas.drawBitmap(rightIcon, rightIcon_x, icon_y, p);
			// The title starts 4dp after the right icon; without icons it starts at x 0.
			text_x = rightIcon_x + (rightIcon.getWidth() + ChartUtil.dp2px(context, 4.0));
		}
		if (!title.isEmpty()) {
			// The title is vertically centred on half of border.top, at size 16 for type 2 and 11
			// for type 4.
			drawVerticalCenterTextOnChart(context, canvas, text_x, border.top / 2.0, headerType == 2 ? 16 : 11, -1, title);
		}
	}

	//4本値を描画して描画幅を返す
	private static float drawOHLC(Context context
		, Canvas canvas
		, ChartStreamManager.PriceBar pi
		, ChartStreamManager.PriceType priceType
		, float text_x
		, float text_y){
				float density = context.getResources().getDisplayMetrics().density;
			    float x = text_x;
			    float y = text_y;
			     
			    // Margins are cast to int, so fractional pixels are dropped.
			    final int text_MarginType= (int)(8 * density); //価格種別ラベルと、OHLCラベルの間のスペース
			    final int text_MarginValue= (int)(10 * density); //OHLCの数値と、OHLCラベルの次のアイテムの間のスペース
		        
			    // The optional price-type label comes first, followed by an 8dp gap.
			    if (priceType != null){
			      x += drawTextOnChart(
			    		  context, canvas, x, y,
			    		  9, 							//フォントサイズ
			    		  -1, //フォントカラー
			    		  priceType.label+":") + text_MarginType;			//TYPE表示のあとのスペース
			    }
			    	
			    // Each call returns its text width, so x moves past every item. The H and L labels
			    // take the candle colours.
			    x += drawTextOnChart(
			    		context, canvas, x, y, 9,
			    		-1, //フォントカラー
			    		"O:"+pi.open.toPriceString()) + text_MarginValue;      //Open表示とそのあとのスペース
			    
			    x += drawTextOnChart(
			    		context, canvas, x, y, 9, 
			    		ContextCompat.getColor(context, R.color.bull_candle), //フォントカラー
			    		"H:");            //その表示のラベル
			    
			    //High
			    x += drawTextOnChart(
			    		context, canvas, x, y, 9, 
			    		-1, //フォントカラー
			    		pi.high.toPriceString()) + text_MarginValue;
			    
			    //Low
			    x += drawTextOnChart(
			    		context, canvas, x, y, 9,
			    		ContextCompat.getColor(context, R.color.bear_candle), //フォントカラー
			    		"L:");
			    x += drawTextOnChart(
			    		context, canvas, x, y, 9,
			    		-1, //フォントカラー
			    		pi.low.toPriceString()) + text_MarginValue;
			    
			    //Close
			    x += drawTextOnChart(
			    		context, canvas, x, y, 9, 
			    		-1, //フォントカラー
			    		"C:"+pi.close.toPriceString());
				// Returns the total width drawn from text_x.
				return x - text_x;
	}

	public static void drawAndFill(Context context
				, Canvas canvas
				, ChartUtil.PriceIterator iterator1
				, ChartUtil.PriceIterator iterator2
				, ChartBorder border
				, float step
				, double ashiHeight
				, float startX
				, double min
				, double max
				,int col_k1
				,int col_k2){
		/*
		 * 
		 * Path and Path, and FILL
		 * 
		 * if y1 < y2 => y1 is top, col_k1 is used
		 * else        => y2 is top, col_k2 is used
		 * 
		 */
		if(!(iterator1.hasNext() && iterator2.hasNext())) return;
		    
		ArrayList<PointF> p1 = new ArrayList<PointF>();
		ArrayList<PointF> p2 = new ArrayList<PointF>();
		// Points sit at slot centres, and the same stop rule as the line renderers applies.
		float _startX = startX - step / 2.0f;

		float left = (float) border.left;
		float top = (float) border.top;

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);

		PointF p1_prev = null;
		PointF p2_prev = null;
		//最後の交点以降の上下関係(-1:交点なし, 1:線1が上, 0:線2が上)
		int lastUpper = -1;

	    while(iterator1.hasNext() && iterator2.hasNext()){
			if (-step >= _startX) {
				break;
			}

			double value1 = iterator1.next();
			double value2 = iterator2.next();
			// If either value is not finite, the slot is skipped but the previous points stay. The
			// region then joins straight across the gap.
			if((SafeMath.isNotFinite(value1)) || (SafeMath.isNotFinite(value2))){
				_startX -= step; 
		    	continue;
			}
			PointF p1_current = new PointF(_startX + left, (float)valueToClient( ashiHeight, min, max, value1) + top);
			PointF p2_current = new PointF(_startX + left, (float)valueToClient( ashiHeight, min, max, value2) + top);
			// Strict ordering that holds at both ends appends the points. Equal y at either end
			// counts as a change and goes to the intersection branch.
			if(p1_prev != null && p2_prev != null){
				//上下関係が変わらない場合はそのまま追加する
				if((p1_prev.y > p2_prev.y && p1_current.y > p2_current.y)
					|| p1_prev.y < p2_prev.y && p1_current.y < p2_current.y){
					p1.add(p1_current);
					p2.add(p2_current);
				}else{
					//ここで交点を求めていく
					PointF intercect = ChartUtil.getInterSection(
						new ChartLine(new PointF(p1_prev.x, p1_prev.y), new PointF(p1_current.x, p1_current.y)),
						new ChartLine(new PointF(p2_prev.x, p2_prev.y), new PointF(p2_current.x, p2_current.y)));
		    	
				    if(intercect!=null){
						int lC = (p1_prev.y < p2_prev.y) ?  col_k1 : col_k2;
						p1.add(p2_prev);
						p2.add(p1_prev);
						p1.add(intercect);
						p2.add(intercect);
						
						//交点までを描画する
						Path path = new Path();
						for(int j = 0; j < p1.size(); j++) {
							PointF p_val = p1.get(j);
							if(j == 0) {
								path.moveTo(p_val.x, p_val.y);
							}else {
								path.lineTo(p_val.x, p_val.y);
							}
						}
						for(int j = p2.size() - 1; j >= 0; j--) {
							PointF p_val = p2.get(j);
							path.lineTo(p_val.x, p_val.y);
						}
						p.setColor(lC);
						canvas.drawPath(path, p);
				
						p1.clear();
						p2.clear();
						//交点と現在の点から次の領域を始める
						p1.add(intercect);
						p2.add(intercect);
						p1.add(p1_current);
						p2.add(p2_current);
						// Records which line is on top after this crossing. The final fill uses it
						// to pick the colour.
						lastUpper = (p1_current.y < p2_current.y) ? 1 : 0;
		    		}else{
						// Without an intersection point, the points join the current region.
						p1.add(p1_current);
						p2.add(p2_current);
					}
				}
			}else{
				p1.add(p1_current);
				p2.add(p2_current);
			}
			_startX -= step;
			p1_prev = p1_current;
			p2_prev = p2_current;
		}

		// Any points left form the last region. A non-empty list implies p1_prev is set.
		if (p1.size() > 0 || p2.size() > 0) {
			//残りの部分を塗りつぶす
			boolean isLine1Upper = (lastUpper != -1) ? lastUpper == 1 : p1_prev.y < p2_prev.y;
			// The colour comes from the side recorded at the last crossing, or, with no crossing,
			// from the last pair of points.
			int lC = isLine1Upper ?  col_k1 : col_k2;
			Path path = new Path();
			for(int j = 0; j < p1.size(); j++) {
				PointF p_val = p1.get(j);
				if(j == 0) {
					path.moveTo(p_val.x, p_val.y);
				}else {
					path.lineTo(p_val.x, p_val.y);
				}
			}
			for(int j = p2.size() - 1; j >= 0; j--) {
				PointF p_val = p2.get(j);
				path.lineTo(p_val.x, p_val.y);
			}
			p.setColor(lC);
			canvas.drawPath(path, p);				
		}
	}

	//2本の線とその間の塗りつぶしを描画する
	public static void drawBidAndAskChart(Context context
				, Canvas canvas
				, ChartUtil.PriceIterator iterator1
				, ChartUtil.PriceIterator iterator2
				, ChartBorder border
				, float step
				, double ashiHeight
				, float startX
				, double min
				, double max){
		if(!(iterator1.hasNext() && iterator2.hasNext())) return;

		float density = context.getResources().getDisplayMetrics().density;
		ArrayList<PointF> p2 = new ArrayList<PointF>();
		ArrayList<PointF> p1 = new ArrayList<PointF>();
		float _startX = startX - step / 2.0f;
		float top = (float) border.top;
		float left = (float) border.left;

		// Colours are fixed here. The fill colour is semi-transparent so the chart shows through
		// it.
		int col_line1 = Color.rgb(0, 255, 0);
		int col_line2 = Color.rgb(255, 175, 175);
		int col_fill = Color.argb(50, 255, 128, 0);

		Path path1 = new Path();
		Path path2 = new Path();
		double prevValue1 = Double.NaN;
		double prevValue2 = Double.NaN;
		// Both iterators advance together, so their values stay paired by slot.
		while(iterator1.hasNext() && iterator2.hasNext() && -step < _startX){
			double value1 = iterator1.next();
			double value2 = iterator2.next();
			// Each line breaks at its own gaps: a non-finite previous value makes the next point
			// start with moveTo.
			if(!SafeMath.isNotFinite(value1)) {
				if(SafeMath.isNotFinite(prevValue1)) {
					path1.moveTo(_startX + left, (float)valueToClient(ashiHeight, min, max, value1) + top);
				} else {
					path1.lineTo(_startX + left, (float)valueToClient(ashiHeight, min, max, value1) + top);
				}
			}
			if(!SafeMath.isNotFinite(value2)) {
				if(SafeMath.isNotFinite(prevValue2)) {
					path2.moveTo(_startX + left, (float)valueToClient(ashiHeight, min, max, value2) + top);
				} else {
					path2.lineTo(_startX + left, (float)valueToClient(ashiHeight, min, max, value2) + top);
				}
			}
			//両方の値がある場合のみ塗りつぶし対象にする
			if(SafeMath.isFinite(value1) && SafeMath.isFinite(value2)) {
				// The fill uses only slots where both values are finite, so it bridges gaps that
				// the lines leave open.
				double topOffset = top;
				float x = _startX + left;
				p1.add(new PointF(x, (float)(valueToClient(ashiHeight, min, max, value1) + topOffset)));
				p2.add(new PointF(x, (float)(topOffset + valueToClient(ashiHeight, min, max, value2))));
			}
			_startX -= step;
			prevValue1 = value1;
			prevValue2 = value2;
		}

		Paint p = new Paint();
		p.setAntiAlias(true);
		// The fill is drawn before the lines, so the lines stay on top of it.
		if (p1.size() > 0 || p2.size() > 0) {
			Path fillPath = new Path();
			for(int j = 0; j < p1.size(); j++) {
				PointF p_val = p1.get(j);
				if(j == 0) {
					fillPath.moveTo(p_val.x, p_val.y);
				}else {
					fillPath.lineTo(p_val.x, p_val.y);
				}
			}
			for(int j = p2.size() - 1; j >= 0; j--) {
				PointF p_val = p2.get(j);
				fillPath.lineTo(p_val.x, p_val.y);
			}
			p.setStyle(Paint.Style.FILL);
			p.setColor(col_fill);
			canvas.drawPath(fillPath, p);
		}
		// Both lines are stroked at 1dp.
		p.setStrokeWidth(density * 1);
		p.setStyle(Paint.Style.STROKE);
		if(!path1.isEmpty()) {
			p.setColor(col_line1);
			canvas.drawPath(path1, p);
		}
		if(!path2.isEmpty()) {
			p.setColor(col_line2);
			canvas.drawPath(path2, p);
		}
	}
}
