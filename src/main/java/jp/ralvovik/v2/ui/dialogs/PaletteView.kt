/*
 * A colour swatch view that remembers its fill colour and shows selection with a border, both by
 * changing its GradientDrawable background.
 */
package jp.ralvovik.v2.ui.dialogs

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.graphics.Color
import android.graphics.drawable.GradientDrawable

class PaletteView : View {
    var mIsSelected: Boolean = false

    private var color: Int? = null

    private val density = context.resources.displayMetrics.density

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context,attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Throws if setColor has never been called.
     */
    fun getColor(): Int {
        return color!!
    }

    /**
     * Selected draws a 2 dp red stroke, otherwise a 1 dp grey one, so at density 3 that is 6 px or
     * 3 px; the background must already be a GradientDrawable.
     */
    fun setBorder(isSelected: Boolean) {
        (background as GradientDrawable).apply {
            if (isSelected) {
                setStroke((2 * density).toInt(), Color.RED)
            } else {
                setStroke((1 * density).toInt(), Color.GRAY)
            }
        }
    }

    /**
     * The colour is stored so getColor can return it, then painted as the background fill.
     */
    fun setColor(color: Int) {
        this.color = color
        (background as GradientDrawable).setColor(color)
    }
}
