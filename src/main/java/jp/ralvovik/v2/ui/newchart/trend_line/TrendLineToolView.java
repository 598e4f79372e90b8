/*
 * Shows a collapsible tool strip for drawing lines on the chart and reports tool changes to a
 * listener. Opening or closing shows or hides the button row, clears the tool toggles and calls
 * onOpen or onClose. The horizontal, vertical, straight, Fibonacci retracement and eraser toggles
 * are mutually exclusive, while the magnet combines with any of them, and getMode reports the
 * current choice as bit flags. onDraw paints the tab behind the open/close button and, when open,
 * the panel behind the buttons.
 */
package jp.ralvovik.v2.ui.newchart.trend_line;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.welsavex.lib.view.ScreenUtils;

import jp.co.okasan_online.activefx.demo.R;

public class TrendLineToolView extends RelativeLayout {

    /**
     * Bit flags returned by getMode. Each is a distinct power of two, so one tool flag can be ORed
     * with MAGNET: STRAIGHT | MAGNET = 20.
     */
    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;
    public static final int STRAIGHT = 4;
    public static final int FIBORET = 8;
    public static final int MAGNET = 0x10;
    public static final int ERASER = 0x20;

    private LinearLayout btnsLayout;
    private ImageButton btnOpenClose;
    private ToggleButton toggleHorizontalLine;
    private ToggleButton toggleVerticalLine;
    private ToggleButton toggleStraightLine;
    private ToggleButton toggleFiboRetLine;
    private ToggleButton toggleMagnet;
    private ToggleButton toggleEraser;
    /**
     * Changed only by open and close; getOffset and onDraw read it to size the tab.
     */
    private boolean isOpen;
    /**
     * True while this view unchecks toggles itself, so those changes are not forwarded; the
     * listener hears only about the toggle the user touched.
     */
    private boolean doSkipListener;
    private TrendLineToolListener listener;

    /**
     * Reused by every onDraw call; its style, color and anti-aliasing are set again at each use.
     */
    private final Paint paint = new Paint();

    public interface TrendLineToolListener {
        public void onCheckChangedHorizontalLine(boolean checked);
        public void onCheckChangedVerticalLine(boolean checked);
        public void onCheckChangedStraightLine(boolean checked);
        public void onCheckChangedFiboRetLine(boolean checked);
        public void onCheckChangedMagnet(boolean checked);
        public void onCheckChangedEraser(boolean checked);
        public void onClickTrash();
        public void onOpen();
        public void onClose();
    }

    public TrendLineToolView(Context context) {
        this(context, null);
    }

    public TrendLineToolView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrendLineToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * フィボナッチ・リトレースメントラインの表示可否を判定する
     *
     * @return フィボナッチ・リトレースメントラインの表示可否
     */
    private boolean isShowFiboRet() {

        // Fibonacci retracement is offered only when the width is at least 532dp. Portrait reads
        // the screen width and landscape reads the window width, both through ScreenUtils.
        boolean result = false;

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

        float windowWidth;

        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 縦向きの場合
            windowWidth =  ScreenUtils.getScreenWidth(this.getContext());
        } else {
            // 横向きの場合
            windowWidth =  ScreenUtils.getWindowWidth(this.getContext());
        }

        // dpの値をpixelに変換する
        float px = metrics.density * 532;

        // Example: at density 2 the threshold is 1064 px, so a 1080 px width shows the button.
        if (windowWidth >= px) {
            result = true;
        }

        return result;
    }

    public void close() {

        // Collapses the strip: it hides the buttons, switches the icon, narrows the button's right
        // margin to 3dp and clears the tool toggles with the listener suppressed. The listener
        // therefore gets onClose but no unchecked events.
        isOpen = false;
        btnsLayout.setVisibility(View.GONE);
        btnOpenClose.setBackgroundResource(R.drawable.trendline_close);
        ((MarginLayoutParams)btnOpenClose.getLayoutParams()).rightMargin = (int)(3 * getResources().getDisplayMetrics().density);
        reset();

        if (listener != null) listener.onClose();
    }

    public int getMode() {
        int mode = 0;

        // The else-if chain reports only the first checked tool in this order. The exclusive
        // toggle listeners normally keep at most one checked.
        if (toggleHorizontalLine.isChecked()) {
            mode |= HORIZONTAL;
        } else if (toggleVerticalLine.isChecked()) {
            mode |= VERTICAL;
        } else if (toggleStraightLine.isChecked()) {
            mode |= STRAIGHT;
        } else if (toggleFiboRetLine.isChecked()) {
            mode |= FIBORET;
        } else if (toggleEraser.isChecked()) {
            mode |= ERASER;
        }

        // The magnet is tested separately and ORed in, so with no tool checked the result is
        // MAGNET alone or 0.
        if (toggleMagnet.isChecked()) mode |= MAGNET;

        return mode;
    }

    public float getOffset() {

        // The offset is 33dp while open and 0 while closed; for example, 99 px at density 3.
        if (isOpen) {
            return 33 * getResources().getDisplayMetrics().density;
        } else {
            return 0;
        }
    }

    public void init() {

        // A RelativeLayout skips onDraw by default; this turns the custom tab drawing on.
        setWillNotDraw(false);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates the tool layout into this view so the findViewById calls below find its
        // buttons.
        inflater.inflate(R.layout.trend_line_tool_view, this, true);

        btnOpenClose = (ImageButton)findViewById(R.id.ib_open_close);
        btnOpenClose.setOnClickListener(
                view -> {
                    // A single button both opens and closes the strip, depending on the current
                    // state.
                    if (!isOpen()) {
                        open();
                    } else {
                        close();
                    }
                }
        );

        btnsLayout = (LinearLayout) findViewById(R.id.layout_button);

        // 直線
        toggleStraightLine = (ToggleButton)findViewById(R.id.tb_straight);
        // Each exclusive tool listener reads the other toggle fields only when it fires, so those
        // fields can be assigned after the listener is attached.
        toggleStraightLine.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (listener != null && !doSkipListener) {
                        listener.onCheckChangedStraightLine(isChecked);
                    }
                    // Checking this tool unchecks the other four under doSkipListener, so their
                    // listeners skip the callback. They also skip their own cascade, because the
                    // new state they receive is unchecked.
                    if (isChecked) {
                        doSkipListener = true;
                        toggleHorizontalLine.setChecked(false);
                        toggleVerticalLine.setChecked(false);
                        toggleFiboRetLine.setChecked(false);
                        toggleEraser.setChecked(false);
                        doSkipListener = false;
                    }
                }
        );

        // 水平線
        toggleHorizontalLine = (ToggleButton)findViewById(R.id.tb_horizontal);
        toggleHorizontalLine.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (listener != null && !doSkipListener) {
                        listener.onCheckChangedHorizontalLine(isChecked);
                    }
                    if (isChecked) {
                        doSkipListener = true;
                        toggleStraightLine.setChecked(false);
                        toggleVerticalLine.setChecked(false);
                        toggleFiboRetLine.setChecked(false);
                        toggleEraser.setChecked(false);
                        doSkipListener = false;
                    }
                }
        );

        // 垂直線
        toggleVerticalLine = (ToggleButton)findViewById(R.id.tb_vertical);
        toggleVerticalLine.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (listener != null && !doSkipListener) {
                        listener.onCheckChangedVerticalLine(isChecked);
                    }
                    if (isChecked) {
                        doSkipListener = true;
                        toggleStraightLine.setChecked(false);
                        toggleHorizontalLine.setChecked(false);
                        toggleFiboRetLine.setChecked(false);
                        toggleEraser.setChecked(false);
                        doSkipListener = false;
                    }
                }
        );

        // フィボナッチ・リトレースメント
        toggleFiboRetLine = (ToggleButton)findViewById(R.id.tb_fiboret);
        // When the width is too small, the button is hidden and gets no listener, but reset and
        // the other tools still call setChecked(false) on it.
        if (isShowFiboRet()) {
            toggleFiboRetLine.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        if (listener != null && !doSkipListener) {
                            listener.onCheckChangedFiboRetLine(isChecked);
                        }
                        if (isChecked) {
                            doSkipListener = true;
                            toggleStraightLine.setChecked(false);
                            toggleHorizontalLine.setChecked(false);
                            toggleVerticalLine.setChecked(false);
                            toggleEraser.setChecked(false);
                            doSkipListener = false;
                        }
                    }
            );
        } else {
            // リトレースメントボタンは表示しない
            toggleFiboRetLine.setVisibility(View.GONE);
        }

        // マグネット
        toggleMagnet = (ToggleButton)findViewById(R.id.tb_magnet);
        toggleMagnet.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    // The magnet is outside the exclusive group and is never changed by reset or
                    // by other toggles, so it needs no doSkipListener check.
                    if (listener != null) {
                        listener.onCheckChangedMagnet(isChecked);
                    }
                }
        );

        // 点取り消し
        toggleEraser = (ToggleButton)findViewById(R.id.tb_eraser);
        toggleEraser.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (listener != null && !doSkipListener) {
                        listener.onCheckChangedEraser(isChecked);
                    }
                    if (isChecked) {
                        doSkipListener = true;
                        toggleStraightLine.setChecked(false);
                        toggleHorizontalLine.setChecked(false);
                        toggleVerticalLine.setChecked(false);
                        toggleFiboRetLine.setChecked(false);
                        doSkipListener = false;
                    }
                }
        );

        findViewById(R.id.btn_trash).setOnClickListener(
                view -> {
                    // The trash button keeps no local state and only forwards the click.
                    if (listener != null) listener.onClickTrash();
                });
    }

    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // dpをpixelに変換する
        float density = getContext().getResources().getDisplayMetrics().density;

        float thickness = 1 * density;
        float rounding = 3 * density;
        float fadeoutWidth = 10 * density;
        // The right edge extends 10dp past the view's width, so the tab's right-hand rounded
        // corners fall outside the view and only the left ones show.
        float rightPadding = getWidth() + fadeoutWidth;
        // When open, bottomPadding is the button row's width plus the corner radius. It is
        // subtracted from the left edge, which widens the tab leftward over the row.
        float bottomPadding = isOpen ? btnsLayout.getWidth() + rounding : 0;
        float rightMargin = isOpen ? 7 * density : 0;
        // 枠線色
        int strokeColor = Color.argb(255, 204, 204, 204);
        // 背景色
        int bgColor = Color.argb(255, 33, 33, 33);

        RectF rectF = new RectF();
        // Example, closed at density 2 on a 400 px wide view: left = 400 − 0 − 0 − 58 − 2 = 340,
        // right = 420, bottom = 2 + 44 = 46.
        rectF.left = getWidth() - bottomPadding - rightMargin - (29 * density) - thickness;
        rectF.top = thickness;
        rectF.right = rightPadding;

        rectF.bottom = rectF.top + 22 * density;

        paint.setStrokeWidth(thickness);
        // Anti-aliasing is turned back on here because the open branch below turns it off for its
        // seam line.
        paint.setAntiAlias(true);
        // Fills and then strokes the same rectangle, drawing the background first and the border
        // on top.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bgColor);
        canvas.drawRoundRect(rectF, rounding, rounding, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(strokeColor);
        canvas.drawRoundRect(rectF, rounding, rounding, paint);

        if (isOpen) {
            RectF rect2 = new RectF();
            rect2.left = getWidth() - bottomPadding - thickness;
            rect2.top = rectF.bottom - thickness;
            rect2.right = rightPadding;
            // The panel runs from one stroke width above the tab's bottom down to the button row's
            // height, so it overlaps the tab's lower border.
            rect2.bottom = rectF.top + btnsLayout.getHeight();

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(bgColor);
            canvas.drawRect(rect2, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(strokeColor);
            canvas.drawRect(rect2, paint);
            // Redraws the panel's top edge in the background color without anti-aliasing, covering
            // the border between tab and panel. The line starts one stroke width further left so
            // it also covers the corner pixel.
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(bgColor);
            paint.setAntiAlias(false);
            canvas.drawLine(rect2.left - thickness, rect2.top, rect2.right, rect2.top, paint);
        }
    }

    public void open() {

        // Expands the strip with a 10dp right margin on the button, then clears the tools with the
        // listener suppressed before calling onOpen.
        isOpen = true;
        btnsLayout.setVisibility(View.VISIBLE);
        btnOpenClose.setBackgroundResource(R.drawable.trendline_open);
        ((MarginLayoutParams)btnOpenClose.getLayoutParams()).rightMargin = (int)(10 * getResources().getDisplayMetrics().density);
        reset();

        if (listener != null) listener.onOpen();
    }

    public void reset() {

        // Unchecks every exclusive tool but leaves the magnet as it is; doSkipListener keeps all
        // these changes from reaching the listener.
        doSkipListener = true;
        toggleHorizontalLine.setChecked(false);
        toggleVerticalLine.setChecked(false);
        toggleStraightLine.setChecked(false);
        toggleFiboRetLine.setChecked(false);
        toggleEraser.setChecked(false);
        doSkipListener = false;
    }

    /**
     * Only one listener is held, so a later call replaces it; null stops all callbacks, since each
     * call site checks for null.
     */
    public void setTrendLineToolListener(TrendLineToolListener listener) {
        this.listener = listener;
    }
}
