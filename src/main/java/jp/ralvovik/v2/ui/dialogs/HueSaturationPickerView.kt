/*
 * Lets the user pick hue and saturation by touching a rectangle that shows a 60 by 60 hue and
 * saturation chart, with hue rising left to right and saturation falling top to bottom at full
 * value. Each constructor fills that chart into the theme manager's bitmap cache under the key
 * "hueSaturationPicker" when it is not already there, and onDraw stretches the bitmap into
 * gradientRect, which onLayout sizes from the view bounds. A touch is clamped into gradientRect,
 * turned into hue and saturation, stored, reported to the listener and redrawn as a circular
 * cursor. setColor moves the cursor from code without calling the listener.
 */
package jp.ralvovik.v2.ui.dialogs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.view.MotionEventCompat

import jp.ralvovik.v2.MainActivity
import jp.ralvovik.v2.theme.ThemeManager

import kotlin.math.max
import kotlin.math.min

class HueSaturationPickerView : View {
    /**
     * Screen density, used to turn the dip sizes below into pixels.
     */
    private val density: Float
    /**
     * Inset between the view edge and the gradient on every side; 10 dip, so 20 px at density 2.
     */
    private val margin: Float
    /**
     * Width of the black frame around the gradient, 1 dip.
     */
    private val borderWidth: Float

    private val cursorPaint = Paint()
    /**
     * Reused while filling the chart, so one Paint serves all 3600 pixels.
     */
    private var elementPaint = Paint()
    /**
     * Current selection in degrees; it and saturation are what the cursor is drawn from.
     */
    private var hue = 0f
    private var saturation = 0f
    /**
     * Scratch HSV triple for the chart fill, rewritten for each pixel.
     */
    private var elementHSV = FloatArray(3)

    private val borderRect = RectF() // 枠線を引くための領域
    private val borderPaint = Paint()
    private var gradientRect = RectF() // 色の配列を表示する領域
    /**
     * Covers the whole 60 by 60 chart, so drawBitmap stretches all of it into gradientRect.
     */
    private var bmpSrcRect = Rect()
    /**
     * Filtered so the small chart is smoothed when scaled up.
     */
    private var bmpPaint: Paint
    /**
     * Source of the chart bitmap; every instance reads and writes it under the same key.
     */
    private val themeManager: ThemeManager

    /**
     * 色がのHSVが変更されたことを通知するイベントリスナーです。
     */
    interface OnColorChangedListener {
        /**
         * 色が変更されたことを示します。
         * @param hue 選択されたHue
         * @param saturation 選択されたSaturation
         */
        fun onColorChanged(hue: Float, saturation: Float)
    }
    /**
     * Null until setOnColorChangedListener is called; until then touches still move the cursor but
     * are not reported.
     */
    private var listener: OnColorChangedListener? = null

    /**
     * The context must be a MainActivity, or the cast that reads themeManager throws
     * ClassCastException.
     */
    constructor(context: Context) : super(context) {
        density = context.resources.displayMetrics.density
        margin = 10.0f * density // 10 dip
        borderWidth = 1.0f * density

        // カーソルの色・太さ・えしゃアリアシング
        cursorPaint.color = Color.GRAY
        cursorPaint.style = Paint.Style.STROKE
        cursorPaint.strokeWidth = 1.0f * density
        cursorPaint.isAntiAlias = true

        // 枠線を描画するためのPaint
        borderPaint.color = Color.BLACK

        //テーマいキャッシュされているイメージを取り出す
        themeManager = (context as MainActivity).themeManager
        // The chart is 60 by 60 pixels, so each column is 6 degrees of hue.
        val CHIP_X_SIZE = 60
        val CHIP_Y_SIZE = 60
        bmpSrcRect = Rect(0, 0, CHIP_X_SIZE, CHIP_Y_SIZE)

        // キャッシュされていなければ新規作成
        var resultBitmap= themeManager.getBitmapFromCache("hueSaturationPicker")
        // The fill runs only when getBitmapFromCache returns null for the key.
        if (resultBitmap == null) {
            resultBitmap = Bitmap.createBitmap(
                CHIP_X_SIZE, CHIP_Y_SIZE, Bitmap.Config.ARGB_8888
            )
            val buffCanvas = Canvas()
            buffCanvas.setBitmap(resultBitmap)
            for (y in 0 until CHIP_Y_SIZE) {
                for(x in 0 until CHIP_X_SIZE) {
                    // Hue grows 6 degrees per column: x = 0 gives 0 and x = 59 gives 354, so the
                    // right edge never reaches 360.
                    elementHSV[0] = 360.0f * (x.toFloat()) / CHIP_X_SIZE // Hue (0 - 360)
                    // Saturation falls 1/60 per row: y = 0 gives 1 and y = 59 gives 1/60, while
                    // value stays 1.
                    elementHSV[1] = (CHIP_Y_SIZE - y).toFloat() / CHIP_Y_SIZE // Saturation (0 - 1)
                    elementHSV[2] = 1.0f // Value (0 - 1)
                    elementPaint.color = Color.HSVToColor(elementHSV)
                    buffCanvas.drawPoint(x.toFloat(), y.toFloat(), elementPaint)
                }
            }
            // Stored under the same key that onDraw reads.
            themeManager.putBitmapToCache("hueSaturationPicker", resultBitmap)
            resultBitmap.recycle()
        }
        bmpPaint = Paint()
        bmpPaint.isFilterBitmap = true
    }

    /**
     * Same setup as the one-argument constructor; this is the form used when the view is inflated
     * from XML.
     */
    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        density = context.resources.displayMetrics.density
        margin = 10.0f * density // 10 dip?
        borderWidth = 1.0f * density

        // カーソルの色・太さ・えしゃアリアシング
        cursorPaint.color = Color.GRAY
        cursorPaint.style = Paint.Style.STROKE
        cursorPaint.strokeWidth = 1.0f * density
        cursorPaint.isAntiAlias = true

        // 枠線を描画するためのPaint
        borderPaint.color = Color.BLACK

        //テーマいキャッシュされているイメージを取り出す
        themeManager = (context as MainActivity).themeManager
        val CHIP_X_SIZE = 60
        val CHIP_Y_SIZE = 60
        bmpSrcRect = Rect(0, 0, CHIP_X_SIZE, CHIP_Y_SIZE)

        // キャッシュされていなければ新規作成
        var resultBitmap= themeManager.getBitmapFromCache("hueSaturationPicker")
        if (resultBitmap == null) {
            resultBitmap = Bitmap.createBitmap(
                CHIP_X_SIZE, CHIP_Y_SIZE, Bitmap.Config.ARGB_8888
            )
            val buffCanvas = Canvas()
            buffCanvas.setBitmap(resultBitmap)
            for (y in 0 until CHIP_Y_SIZE) {
                for(x in 0 until CHIP_X_SIZE) {
                    elementHSV[0] = 360.0f * (x.toFloat()) / CHIP_X_SIZE // Hue (0 - 360)
                    elementHSV[1] = (CHIP_Y_SIZE - y).toFloat() / CHIP_Y_SIZE // Saturation (0 - 1)
                    elementHSV[2] = 1.0f // Value (0 - 1)
                    elementPaint.color = Color.HSVToColor(elementHSV)
                    buffCanvas.drawPoint(x.toFloat(), y.toFloat(), elementPaint)
                }
            }
            themeManager.putBitmapToCache("hueSaturationPicker", resultBitmap)
            resultBitmap.recycle()
        }
        bmpPaint = Paint()
        bmpPaint.isFilterBitmap = true
    }

    /**
     * Same setup again, for inflation with a default style attribute.
     */
    constructor(ctx: Context, attrs: AttributeSet, defStyle: Int) : super(ctx, attrs, defStyle) {
        density = context.resources.displayMetrics.density
        margin = 10.0f * density // 10 dip?
        borderWidth = 1.0f * density

        // カーソルの色・太さ・えしゃアリアシング
        cursorPaint.color = Color.GRAY
        cursorPaint.style = Paint.Style.STROKE
        cursorPaint.strokeWidth = 1.0f * density
        cursorPaint.isAntiAlias = true

        // 枠線を描画するためのPaint
        borderPaint.color = Color.BLACK

        //テーマいキャッシュされているイメージを取り出す
        themeManager = (context as MainActivity).themeManager
        val CHIP_X_SIZE = 60
        val CHIP_Y_SIZE = 60
        bmpSrcRect = Rect(0, 0, CHIP_X_SIZE, CHIP_Y_SIZE)

        // キャッシュされていなければ新規作成
        var resultBitmap= themeManager.getBitmapFromCache("hueSaturationPicker")
        if (resultBitmap == null) {
            resultBitmap = Bitmap.createBitmap(
                CHIP_X_SIZE, CHIP_Y_SIZE, Bitmap.Config.ARGB_8888
            )
            val buffCanvas = Canvas()
            buffCanvas.setBitmap(resultBitmap)
            for (y in 0 until CHIP_Y_SIZE) {
                for(x in 0 until CHIP_X_SIZE) {
                    elementHSV[0] = 360.0f * (x.toFloat()) / CHIP_X_SIZE // Hue (0 - 360)
                    elementHSV[1] = (CHIP_Y_SIZE - y).toFloat() / CHIP_Y_SIZE // Saturation (0 - 1)
                    elementHSV[2] = 1.0f // Value (0 - 1)
                    elementPaint.color = Color.HSVToColor(elementHSV)
                    buffCanvas.drawPoint(x.toFloat(), y.toFloat(), elementPaint)
                }
            }
            themeManager.putBitmapToCache("hueSaturationPicker", resultBitmap)
            resultBitmap.recycle()
        }
        bmpPaint = Paint()
        bmpPaint.isFilterBitmap = true
    }

    /**
     * point() and point2HueAndSaturation assume gradientRect.left and top equal margin, which this
     * layout keeps.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        gradientRect.left = margin
        gradientRect.top = margin
        // right - left is the view width, so a 300 px wide view at density 2 gives a gradient from
        // x = 20 to 280.
        gradientRect.right = right - left - margin
        gradientRect.bottom = bottom - top - margin
        // One borderWidth outside the gradient on each side, so a 1 dip frame shows around it.
        borderRect.left = gradientRect.left - borderWidth
        borderRect.top = gradientRect.top - borderWidth
        borderRect.right = gradientRect.right + borderWidth
        borderRect.bottom = gradientRect.bottom + borderWidth
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // borderPaint keeps Paint's default fill style, so this fills the frame rect black and the
        // chart then covers all but its edge.
        canvas.drawRect(borderRect, borderPaint) // 枠線のレクトを書く
        // If the key yields no bitmap, only the frame and the cursor are drawn.
        val bitmap = themeManager.getBitmapFromKey("hueSaturationPicker")
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, bmpSrcRect, gradientRect, bmpPaint)
        }
        // Placed from the stored hue and saturation, so the cursor follows both touches and
        // setColor.
        val p = point(hue, saturation)
        canvas.drawCircle(p.x, p.y, 9.0f * density, cursorPaint) // カーソルの円を書く
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Down, move, up and cancel all move the cursor to the event position, so even a cancelled
        // gesture leaves its last position selected; other actions get the default handling.
        val point = when (MotionEventCompat.getActionMasked(event)) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_CANCEL -> PointF(
                event.x,
                event.y
            )
            else -> return super.onTouchEvent(event)
        }
        moveCursor(point)
        this.invalidate()
        // Returning true for the down event keeps the following move and up events coming to this
        // view.
        return true
    }

    /**
     * 色相と彩度を元に、ポインタの位置を計算します。
     * @param hue 色相
     * @param saturation 彩度
     * @return ポインタの位置
     */
    fun point(hue: Float, saturation: Float): PointF {
        // Inverse of point2HueAndSaturation; before the first layout gradientRect is empty, so any
        // color maps to (margin, margin).
        val point = PointF()
        // With the gradient at 20..280 across and 20..180 down, hue 180 gives x = 180 * 260 / 360
        // + 20 = 150 and saturation 0.75 gives y = 0.25 * 160 + 20 = 60.
        point.x = hue * (gradientRect.right - gradientRect.left) / 360 + margin
        point.y = (1 - saturation) * (gradientRect.bottom - gradientRect.top) + margin
        return point
    }

    /**
     * ポインタの位置を元に、色相と彩度を計算します。
     * @param point ポインタの位置
     * @return 'first'が色相、'second'が彩度
     */
    private fun point2HueAndSaturation(point: PointF): Pair<Float, Float> {
        // Makes the point relative to the gradient's top-left corner, which sits at (margin,
        // margin) after layout.
        val locPoint = PointF()
        locPoint.x = point.x - margin
        locPoint.y = point.y - margin
        // The top edge gives saturation 1 and the bottom edge 0; y = 60 in the example above gives
        // (160 - 40) / 160 = 0.75.
        val saturation = (gradientRect.bottom - gradientRect.top - locPoint.y) / (gradientRect.bottom - gradientRect.top)
        // The left edge gives hue 0 and the right edge 360; x = 150 gives 130 * 360 / 260 = 180.
        val hue = locPoint.x * 360 / (gradientRect.right - gradientRect.left)
        return Pair(hue, saturation)
    }

    /**
     * ポインタを移動します。
     * @param point ポインタの位置
     */
    private fun moveCursor(point: PointF) {
        // Clamping keeps a drag outside the gradient at its nearest edge, so hue stays within
        // 0..360 and saturation within 0..1.
        val truncatedPoint = PointF(
            max(gradientRect.left, min(gradientRect.right, point.x)),
            max(gradientRect.top, min(gradientRect.bottom, point.y))
        )
        val l = point2HueAndSaturation(truncatedPoint)
        hue = l.first
        saturation = l.second
        // Reported on every accepted touch event, even when the position has not changed.
        listener?.onColorChanged(hue, saturation)
    }

    /**
     * 色から色相と彩度を算出して設定します。
     * @param color 色
     */
    fun setColor(color: Int) {
        // Only the first two entries are used; this view keeps no brightness.
        val hsb = ColorPickerUtil.getHSB(color)
        hue = hsb[0]
        saturation = hsb[1]
        // Redraws the cursor but does not call the listener; only touches do.
        invalidate()
    }

    /**
     * 色の変更を通知するリスナーを設定します。
     */
    fun setOnColorChangedListener(listener: OnColorChangedListener) {
        this.listener = listener
    }
}
