/*
 * Builds the button images for closing all positions in a currency pair. Each of the three
 * factories returns a StateListDrawable holding three instances of this class: pressed, enabled
 * and disabled. All three share one drawing lambda and differ only in background color and color
 * filter. On each draw the lambda sets the shared rect from the current bounds, then calls the
 * shadow, outline, text and arrow helpers in a set order. Those helpers all reuse one Paint and
 * restore any canvas transform they apply. The buy and sell variants add a black square cell
 * holding 買 or 売 beside the 全決済 label.
 */
package jp.ralvovik.v2.ui.newchart.quickOrder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import jp.ralvovik.util.ColorUtils;

/**
 * 通貨別全決済
 */
public class AllKessaiDrawable extends Drawable {
	
	/**
	 * Working rectangle reused on every draw. The drawer lambdas set it from the bounds, and
	 * drawFrame and drawFrameShadow stroke it, so it must be set before those helpers run.
	 */
	private final RectF rect = new RectF();
	/**
	 * One paint is shared by all helpers, and each helper sets its own style and color before
	 * drawing. The color filter given to the constructor stays on this paint for every fill,
	 * stroke and text.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Does the rendering for this instance. Each factory gives the same drawer to its pressed,
	 * enabled and disabled instances.
	 */
	private final Drawer drawable;
	/**
	 * Fill color of the main rounded rectangle. The pressed instance gets a brightened copy of the
	 * factory's color.
	 */
	private final int background;
	
	interface Drawer {
		
		void draw(AllKessaiDrawable target, Canvas canvas);
	}
	
	/**
	 * A null colorFilter leaves the paint unfiltered. The disabled-state instance passes a
	 * LightingColorFilter, so everything it draws is dimmed.
	 */
	public AllKessaiDrawable(Drawer d, int background, ColorFilter colorFilter) {
		this.drawable = d;
		this.background = background;
		
		if (colorFilter != null) {
			paint.setColorFilter(colorFilter);
		}
	}
	
	/** 通貨別全決済 */
	public static Drawable create(final Context context) {
		int backgroundColor = Color.parseColor("#254580");
		Drawer drawer = (target, canvas) -> {
            final float density = context.getResources().getDisplayMetrics().density;
            Rect rect = target.getBounds();
            int width = rect.width();
            int height = rect.height();
            // Insets the rect by 1dp at the top-left and 2dp at the bottom-right, leaving room for
            // the shadow drawn 1dp down-right. For example, width 100px at density 2 gives left 2
            // and right 96, so the shifted shadow's right edge reaches 98, plus half its 2px
            // stroke makes 99, still inside the bounds.
            target.rect.set(
                    (1) * density,
                    (1) * density,
                    width - 2 * density,
                    height - 2 * density
            );

            // Drawing order matters: shadow first, then the fill over it, then the white outline,
            // then the text, so each later layer sits on top.
            target.drawFrameShadow(canvas, density);
            target.paint.setColor(target.background);
            target.paint.setStyle(Paint.Style.FILL);
            // The corner radius is 8 raw pixels, not scaled by density, here and in every rounded
            // rectangle in this class.
            canvas.drawRoundRect(target.rect, 8, 8, target.paint);
            target.drawFrame(canvas, density);

            target.drawText(canvas, "通貨別全決済",
                    density,
                    0, 0,
                    width, height);
        };
		int pressedColor = new ColorUtils().brighten(backgroundColor);
		StateListDrawable d = new StateListDrawable();
		// StateListDrawable uses the first entry whose states match, so the pressed entry is
		// listed first to win over the plain enabled one. The negated attribute in the third entry
		// matches a disabled view.
		d.addState(new int[]{android.R.attr.state_pressed}, new AllKessaiDrawable(drawer, pressedColor, null));
		d.addState(new int[]{android.R.attr.state_enabled}, new AllKessaiDrawable(drawer, backgroundColor, null));
		// LightingColorFilter multiplies each RGB channel by the first color and adds the second.
		// Here each channel is scaled by 0xA0/0xFF, about 63%, and nothing is added.
		LightingColorFilter colorFilter = new LightingColorFilter(Color.parseColor("#A0A0A0"), Color.parseColor("#000000"));
		d.addState(new int[]{-android.R.attr.state_enabled}, new AllKessaiDrawable(drawer, backgroundColor, colorFilter));
		
		return d;
	}
	
	/** 通貨別全決済（買ポジ） */
	public static Drawable createBuy(final Context context) {
		int backgroundColor = Color.parseColor("#E33939");
		Drawer drawer = (target, canvas) -> {
            final float density = context.getResources().getDisplayMetrics().density;
            Rect rect = target.getBounds();

            int width = rect.width();
            int height = rect.height();

            RectF tableRect = target.rect;
            Paint paint = target.paint;
            tableRect.set(
                    (1) * density,
                    (1) * density,
                    width - 2 * density,
                    height - 2 * density
            );

            target.drawFrameShadow(canvas, density);
            paint.setColor(target.background);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(tableRect, 8, 8, paint);


            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);

            // Black square cell, as wide as the drawable is tall, flush with the right end of the
            // frame rect. 買 is centred inside it, and 全決済 is centred in the width left over to its
            // left.
            RectF quantityRect = new RectF(tableRect.right - height, tableRect.top, tableRect.right, tableRect.bottom);
            canvas.drawRoundRect(quantityRect, 8, 8, paint);

            float centerX = quantityRect.left;
            // On its own the arrow points right from its anchor, so flip -1 mirrors it to point
            // left. Its base sits 5dp left of the black cell and its tip 8dp further left.
            target.drawTriangle(canvas, density,
                    centerX - (5 * density),
                    (tableRect.top + tableRect.bottom) / 2f,
                    -1
            );
            target.drawText(canvas, "買",
                    density,
                    quantityRect.left, quantityRect.top,
                    quantityRect.width(), quantityRect.height());

            // The outline is drawn after the black cell so the white border stays visible over the
            // cell's edge.
            target.drawFrame(canvas, density);
            target.drawText(canvas, "全決済", density, 0, 0, width - quantityRect.width(), height);
        };
		
		int pressedColor = new ColorUtils().brighten(backgroundColor);
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[]{android.R.attr.state_pressed}, new AllKessaiDrawable(drawer, pressedColor, null));
		d.addState(new int[]{android.R.attr.state_enabled}, new AllKessaiDrawable(drawer, backgroundColor, null));
		LightingColorFilter colorFilter = new LightingColorFilter(Color.parseColor("#A0A0A0"), Color.parseColor("#000000"));
		d.addState(new int[]{-android.R.attr.state_enabled}, new AllKessaiDrawable(drawer, backgroundColor, colorFilter));
		
		return d;
	}
	
	/** 通貨別全決済（売ポジ） */
	public static Drawable createSell(final Context context) {
		int backgroundColor = Color.parseColor("#2F73D3");
		Drawer drawer = (target, canvas) -> {
            final float density = context.getResources().getDisplayMetrics().density;
            Rect rect = target.getBounds();

            int width = rect.width();
            int height = rect.height();

            RectF tableRect = target.rect;
            Paint paint = target.paint;
            tableRect.set(
                    (1) * density,
                    (1) * density,
                    width - 2 * density,
                    height - 2 * density
            );

            target.drawFrameShadow(canvas, density);
            paint.setColor(target.background);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(tableRect, 8, 8, paint);


            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);

            // Mirror of createBuy: the black cell sits at the left end of the frame rect, and the
            // unflipped arrow points right, starting 5dp past the cell.
            RectF quantityRect = new RectF(tableRect.left, tableRect.top, tableRect.left + height, tableRect.bottom);
            canvas.drawRoundRect(quantityRect, 8, 8, paint);

            float centerX = quantityRect.right;
            target.drawTriangle(canvas, density,
                    centerX + (5 * density),
                    (tableRect.top + tableRect.bottom) / 2f,
                    1);
            target.drawText(canvas, "売",
                    density,
                    quantityRect.left, quantityRect.top,
                    quantityRect.width(), quantityRect.height());

            target.drawFrame(canvas, density);
            // Centres 全決済 in a region that starts at the cell's right edge and is width minus the
            // cell width wide.
            target.drawText(canvas, "全決済", density, quantityRect.right, 0, width - quantityRect.width(), height);
        };
		
		int pressedColor = new ColorUtils().brighten(backgroundColor);
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[]{android.R.attr.state_pressed}, new AllKessaiDrawable(drawer, pressedColor, null));
		d.addState(new int[]{android.R.attr.state_enabled}, new AllKessaiDrawable(drawer, backgroundColor, null));
		LightingColorFilter colorFilter = new LightingColorFilter(Color.parseColor("#A0A0A0"), Color.parseColor("#000000"));
		d.addState(new int[]{-android.R.attr.state_enabled}, new AllKessaiDrawable(drawer, backgroundColor, colorFilter));
		
		return d;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Hands all rendering to the drawer given at construction, passing this instance so the
		// drawer can use its rect, paint, background and helpers.
		drawable.draw(this, canvas);
	}
	
	/**
	 * Strokes rect with a 1dp white outline and leaves the paint in STROKE style.
	 */
	void drawFrame(Canvas canvas, float density) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1 * density);
		paint.setColor(Color.WHITE);
		canvas.drawRoundRect(rect, 8, 8, paint);
	}
	
	/**
	 * Strokes the same outline in gray, shifted 1dp right and down. save and restore undo the
	 * shift for everything drawn afterwards.
	 */
	void drawFrameShadow(Canvas canvas, float density) {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1 * density);
		
		canvas.save();
		canvas.translate(1 * density, 1 * density);
		paint.setColor(Color.GRAY);
		canvas.drawRoundRect(rect, 8, 8, paint);
		canvas.restore();
	}
	
	/**
	 * Centres text in the box (x, y, width, height) at 14dp, drawing a gray copy 1dp down-right
	 * first and then the white text on top of it.
	 */
	void drawText(Canvas canvas, String text, float density, float x, float y, float width, float height) {
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14 * density);
		paint.setStyle(Paint.Style.FILL);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		
		float centerX = x + width / 2;
		// Places the baseline so the ascent-to-descent span is vertically centred; ascent is
		// negative. For example, height 40, ascent -26 and descent 7 give a span of 33 and a
		// baseline of (40-33)/2+26 = 29.5.
		float baseY = y + ((height - (fontMetrics.descent - fontMetrics.ascent)) / 2 - fontMetrics.ascent);
		canvas.save();
		canvas.translate(1 * density, 1 * density);
		paint.setColor(Color.GRAY);
		canvas.drawText(text, centerX, baseY, paint);
		canvas.restore();
		paint.setColor(Color.WHITE);
		canvas.drawText(text, centerX, baseY, paint);
	}
	
	/**
	 * Fills an 8dp-tall triangle whose base lies on the anchor's vertical line and whose tip is
	 * 8dp toward +x. Translating to (x, y) and scaling x by flip lets -1 mirror it to point left.
	 */
	void drawTriangle(Canvas canvas, float density, float x, float y, float flip) {
		canvas.save();
		canvas.translate(x, y);
		canvas.scale(flip, 1);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		
		float width = 8 * density;
		Path path = new Path();
		path.moveTo(0, -0.5f * width);
		path.lineTo(1 * width, 0);
		path.lineTo(0, 0.5f * width);
		path.close();
		canvas.drawPath(path, paint);
		canvas.restore();
	}
	
	@Override
	public int getOpacity() {
		// Reported as translucent because the rounded corners and the inset border leave parts of
		// the bounds uncovered.
		return PixelFormat.TRANSLUCENT;
	}
	
	/**
	 * Alpha requests are ignored, so the drawn colors never fade.
	 */
	@Override
	public void setAlpha(int alpha) {
	}
	
	/**
	 * A filter set through the Drawable API is ignored; only the filter passed to the constructor
	 * affects drawing.
	 */
	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		// NOP
	}
}
