/*
 * Paints a popup-style panel: a black rounded rectangle with a 1dp white outline and a small white
 * downward-pointing triangle marker. The marker path is built once in the constructor, in pixels
 * scaled by the density at that moment. Each draw recomputes the panel rect from the bounds and
 * translates the canvas to a marker point chosen by markPosition.
 */
package jp.ralvovik.v2.ui.newchart.quickOrder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * DQのポップアップのような背景
 */
@SuppressWarnings("WeakerAccess")
public class DQFrameDrawable extends Drawable {

    private final Context context;
    private final RectF rect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int background = Color.parseColor("#000000");
    private final int foreground = Color.parseColor("#FFFFFF");
    /**
     * Public and read on every draw, so a change takes effect the next time the drawable is drawn.
     */
    public MarkPosition markPosition;

    enum MarkPosition {
        LEFT, BOTTOM
    }


    public DQFrameDrawable(Context context) {
        this(context, MarkPosition.LEFT);
    }

    public DQFrameDrawable(Context context, MarkPosition markPosition) {
        this.context = context;

        float density = context.getResources().getDisplayMetrics().density;
        float arrowSize = density * 8;
        // Triangle whose top edge runs from (-8dp, 0) to the origin, with its lower vertex at
        // (-4dp, 4dp). It points down and lies left of the point the canvas is later translated
        // to.
        path.moveTo(-1 * arrowSize, 0);
        path.lineTo(0, 0);
        path.lineTo(-0.5f * arrowSize, 0.5f * arrowSize);
        path.close();

        this.markPosition = markPosition;
    }

    @Override
    public void draw(Canvas canvas) {
        float density = context.getResources().getDisplayMetrics().density;
        Rect rect = getBounds();
        int width = rect.width();
        int height = rect.height();

        // Same inset as the quick-order buttons: 1dp at the top-left and 2dp at the bottom-right.
        this.rect.set(
                (1) * density,
                (1) * density,
                width - 2 * density,
                height - 2 * density
        );

        paint.setColor(background);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(this.rect, 8, 8, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1 * density);
        paint.setColor(foreground);
        canvas.drawRoundRect(this.rect, 8, 8, paint);

        canvas.save();
        paint.setColor(foreground);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        float centerX, centerY;
        // BOTTOM centres the marker horizontally, 10dp above the bottom edge. Otherwise, including
        // the default LEFT, the marker sits 4dp in from the right edge at mid-height.
        if (markPosition == MarkPosition.BOTTOM) {
            centerX = (this.rect.left + this.rect.right) / 2f;
            float off = 10;
            centerY = this.rect.bottom - off * density;
        } else {
            float off = 4;
            centerX = this.rect.right - off * density;
            centerY = (this.rect.top + this.rect.bottom) / 2f;
        }
        canvas.translate(centerX, centerY);
        canvas.drawPath(path, paint);
        canvas.restore();
    }

    /**
     * Alpha and color filter requests are ignored; the panel always draws black and white.
     */
    @Override
    public void setAlpha(int alpha) {
        // NOP
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // NOP
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
