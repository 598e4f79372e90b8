/*
 * Draws a filled triangle pointing up or down for a price move, and fades it out each time a
 * direction is set. The layout pass rebuilds both triangle paths to fit the view's bounds.
 * setDirection picks which path onDraw fills and starts an alpha animation from 1 to 0, and onDraw
 * takes the fill color from the app's design settings according to the design type. The hosting
 * context must be a MainActivity, because onDraw casts it.
 */
package jp.ralvovik.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.welsavex.lib.ResourceIds;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.design_setting.RDesign;

public class AnimateArrowView extends View {
    public enum PriceDirection {
        NONE, UP, DOWN
    }
    public enum DesignType {
        NONE,
        RATE,
        ORDER,
    }

    /**
     * Runs from fully opaque to fully transparent, and each frame's value is copied into the view
     * alpha, so after a run ends the arrow stays invisible until the next start.
     */
    final ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
    private final Paint paint = new Paint();
    private final Path upPath = new Path();
    private final Path downPath = new Path();
    private PriceDirection direction = PriceDirection.NONE;
    private DesignType designType = DesignType.NONE;

    public AnimateArrowView(Context context) {
        this(context, null);
        init();
    }

    public AnimateArrowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public AnimateArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attribute index 0 selects the design: 1 gives RATE, 2 gives ORDER, and any other value
        // or a missing attribute leaves NONE.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.Styleable.AnimateArrowView, 0, 0);
        try {
            switch (typedArray.getInteger(0, 0)) {
                case 1:
                    designType = DesignType.RATE;
                    break;
                case 2:
                    designType = DesignType.ORDER;
                    break;
            }
        } finally {
            typedArray.recycle();
        }

        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Fade length in milliseconds, unless setDuration changes it later.
        animator.setDuration(500);
        animator.addUpdateListener(this::applyAnimatedAlpha);
    }

    private void applyAnimatedAlpha(ValueAnimator animation) {
        float alpha = (float) animation.getAnimatedValue();
        setAlpha(alpha);
    }

    public final void setDirection(PriceDirection direction) {
        // Cancelling first and then starting again restarts the fade at full opacity, so each of
        // several quick updates is shown from alpha 1.
        if (this.animator.isRunning()) {
            this.animator.cancel();
        }
        this.direction = direction;
        invalidate();

        // NONE only clears the arrow, and no fade is started for it.
        if (direction != PriceDirection.NONE) {
            this.animator.start();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        MainActivity activity = ((MainActivity) this.getContext());
        RDesign design = activity.getFXManager().getAppSettings().design;

        Path path = null;
        // NONE leaves path null, so nothing is drawn; a design type of NONE keeps the shape but
        // paints it transparent, so it is not seen either.
        switch (direction) {
            case UP:
                path = upPath;
                switch (designType) {
                    case RATE:
                        paint.setColor(design.getRatePriceUpIconColor());
                        break;
                    case ORDER:
                        paint.setColor(design.getOrderPriceUpIconColor());
                        break;
                    default:
                        paint.setColor(Color.TRANSPARENT);
                        break;
                }
                break;
            case DOWN:
                path = downPath;
                switch (designType) {
                    case RATE:
                        paint.setColor(design.getRatePriceDownIconColor());
                        break;
                    case ORDER:
                        paint.setColor(design.getOrderPriceDownIconColor());
                        break;
                    default:
                        paint.setColor(Color.TRANSPARENT);
                        break;
                }
                break;
        }
        if (path != null) {
            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Paths use view-local coordinates built from width and height: for a 20 x 10 view the up
        // arrow is (10,0), (0,10), (20,10) and the down arrow is (0,0), (10,10), (20,0). width / 2
        // is integer division, so a width of 21 still puts the tip at x = 10.
        final int width = right - left;

        upPath.reset();
        upPath.moveTo(width / 2, 0);
        upPath.lineTo(0, bottom - top);
        upPath.lineTo(width, bottom - top);
        upPath.close();

        downPath.reset();
        downPath.moveTo(0, 0);
        downPath.lineTo(width / 2, bottom - top);
        downPath.lineTo(width, 0);
        downPath.close();
    }

    public void setDesignType(DesignType designType) {
        this.designType = designType;
    }

    public void setDuration(long millis) {
        animator.setDuration(millis);
    }
}
