/*
 * A view that shows one stored colour as the fill of its GradientDrawable background.
 */
package jp.ralvovik.v2.ui.dialogs

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View

class PreviousSelectedColorView : View {

    private var color: Int? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context,attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Throws if setColor has not been called yet.
     */
    fun getColor(): Int {
        return color!!
    }

    /**
     * The background must be a GradientDrawable, or the cast throws.
     */
    fun setColor(color: Int) {
        this.color = color
        (background as GradientDrawable).setColor(color)
    }
}
