/*
 * Draws a round magnifier that enlarges the chart around the touch point. On each draw it clips to
 * a circle in an upper corner, renders the chart view into an offscreen bitmap, and copies a
 * square around the touch, clamped to the chart, into that circle at about 1.2 times size before
 * adding a gray border. Nothing is drawn until setTouchPoint supplies a point, and dispose frees
 * the snapshot bitmap.
 */
package jp.ralvovik.v2.ui.newchart.trend_line;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

import jp.ralvovik.v2.ui.newchart.ChartToolkit;
import jp.ralvovik.v2.ui.newchart.ChartUtil;
import jp.ralvovik.v2.ui.newchart.chartViews.ChartView;

public class MagnifierView extends View {

    /**
     * Radius of the magnifier circle in dp; onDraw multiplies it by the display density.
     */
    private static final float MAGNIFIER_SIZE = 50.0f;
    /**
     * Magnification factor: the source square's half-size is the radius divided by this.
     */
    private static final float SCALE = 1.2f;
    private static final float MAGNIFIER_BORDER_SIZE = 2.0f;

    private ChartToolkit ctk;
    private ChartView chartView;
    private Path path;
    private Paint paint;
    private Bitmap bitmap;
    private PointF touchPoint;
    private boolean isDrawing;

    public MagnifierView(ChartToolkit ctk, ChartView chartView) {
        super(ctk.getMainActivity());
        this.ctk = ctk;
        this.chartView = chartView;
        this.path = new Path();
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(ChartUtil.dp2px(ctk.getMainActivity(), MAGNIFIER_BORDER_SIZE));
        this.paint.setColor(Color.GRAY);
        this.paint.setFilterBitmap(true);
        // Renders this view in a software layer, where clipping to the circular path in onDraw is
        // supported.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * 保持していたBitmapを破棄する
     */
    public void dispose() {
        if (null != bitmap && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // dpに変換
        float density = getResources().getDisplayMetrics().density;

        if (null == touchPoint) {
            return;
        }

        // True only when the touch is in the upper-left quarter; the circle then sits at the right
        // edge, and in every other case at the left edge.
        boolean isLeft = touchPoint != null
                && touchPoint.x < (canvas.getWidth() / 2)
                && touchPoint.y < (canvas.getHeight() / 2);

        int circleSize = (int) (MAGNIFIER_SIZE * density);

        // 円の中心
        float circleCenterX = isLeft ? (getWidth() - ((15 * density) + circleSize)) :((15 * density) + circleSize);
        // The center sits 15dp plus the radius from the top, so the circle's edge is 15dp from the
        // top, and likewise from the side edge.
        float circleCenterY = ((15 * density) + circleSize);

        path.reset();
        path.addCircle(
                circleCenterX
                ,circleCenterY
                ,(float)circleSize
                ,Path.Direction.CW);
        canvas.clipPath(path);

        super.onDraw(canvas);

        //描画中フラグを持つことで、onDraw内の再帰ループを回避
        if (!isDrawing) {
            // A fresh snapshot is taken on each draw; the previous bitmap is recycled first to
            // free its pixels.
            if(null != bitmap) {bitmap.recycle();}
            bitmap = Bitmap.createBitmap(chartView.getWidth(), chartView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bitmap);
            // The black fill comes first so transparent parts of the chart appear black in the
            // magnifier.
            cv.drawColor(Color.BLACK);
            isDrawing = true;
            chartView.draw(cv);
            isDrawing = false;
        }

        int touchX = (int)touchPoint.x;
        int touchY = (int)touchPoint.y;

        // Clamps the crop center by the full radius, which is larger than the crop's half-size, so
        // the cropped square stays inside the chart bitmap.
        if (touchX - circleSize < 0) {
            touchX = circleSize;
        } else if (touchX + circleSize > chartView.getWidth()) {
            touchX = chartView.getWidth() - circleSize;
        }

        if (touchY - circleSize < 0) {
            touchY = circleSize;
        } else if (touchY + circleSize > chartView.getHeight()) {
            touchY = chartView.getHeight() - circleSize;
        }

        // Example at density 2: radius 100 px and half-size 83 px, so a 166 px square is drawn
        // into the 200 px circle box, about 1.2 times larger.
        int touchSizeX = (int)(circleSize / SCALE);
        int touchSizeY = (int)(circleSize / SCALE);

        canvas.drawBitmap(
                bitmap,
                new Rect(
                        touchX - touchSizeX
                        ,touchY  - touchSizeY
                        ,touchX  + touchSizeX
                        ,touchY  + touchSizeY
                ),
                new Rect(
                        (int)circleCenterX - circleSize
                        ,(int)circleCenterY - circleSize
                        ,(int)circleCenterX + circleSize
                        ,(int)circleCenterY + circleSize
                ),
                paint
        );

        // 円の枠線描画
        canvas.drawCircle(circleCenterX, circleCenterY, circleSize - ((density * 2) / 2), paint);
    }

    public void setTouchPoint(PointF point) {
        this.touchPoint = point;
    }
}
