/*
 * Builds four PaletteViews and lays them out in one row, left to right, using a ConstraintSet.
 * createView creates the children, gives each a fixed resource id and passes them, in order, to
 * setAllSubViews. setConstraintSet then gives each view the item width and height and chains each
 * view's left edge to the right edge of the view before it. setConstraintSet reads the lateinit
 * fields, so createView must have run first.
 */
package jp.ralvovik.v2.ui.dialogs

import android.content.Context
import android.util.AttributeSet
import jp.co.okasan_online.activefx.demo.R

// 4つのPaletteViewを左から横一列に並べて表示する
class PaletteHistoryCollectionView : AbstractPaletteCollectionView {

    private lateinit var paletteView1: PaletteView
    private lateinit var paletteView2: PaletteView
    private lateinit var paletteView3: PaletteView
    private lateinit var paletteView4: PaletteView

    // Attribute
    // PaletteViewのマージン
    private val spacing = 5f // dp

    /**
     * Pixels per dp for this display, used to turn the dp spacing into whole pixels.
     */
    private val density = context.resources.displayMetrics.density

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun createView() {
        paletteView1 = PaletteView(context)
        paletteView1.id = R.id.palette_history_collection_view_palette_view_1
        addView(paletteView1)
        paletteView2 = PaletteView(context)
        paletteView2.id = R.id.palette_history_collection_view_palette_view_2
        addView(paletteView2)
        paletteView3 = PaletteView(context)
        paletteView3.id = R.id.palette_history_collection_view_palette_view_3
        addView(paletteView3)
        paletteView4 = PaletteView(context)
        paletteView4.id = R.id.palette_history_collection_view_palette_view_4
        addView(paletteView4)

        val paletteViews = mutableListOf<PaletteView>()
        // Children are read back in index order, which is the order they were added, so the list
        // runs from view 1 to view 4; every child must be a PaletteView or the cast throws.
        for (i in 0 until childCount) {
            paletteViews.add(getChildAt(i) as PaletteView)
        }
        setAllSubViews(paletteViews)
    }

    override fun setConstraintSet() {
        // 辺の指定: 1 = LEFT, 2 = RIGHT, 0 = 親
        mConstraintSet.constrainWidth(paletteView1.id, getItemWidth())
        mConstraintSet.constrainHeight(paletteView1.id, getItemHeight())
        // Only the first view is anchored to the parent, at its left edge with no margin; each
        // later view hangs off the one before it.
        mConstraintSet.connect(paletteView1.id, 1, 0, 1, 0)

        mConstraintSet.constrainWidth(paletteView2.id, getItemWidth())
        mConstraintSet.constrainHeight(paletteView2.id, getItemHeight())
        // The margin is 5 dp converted to pixels and truncated, so at density 2.75 it is 13.75,
        // giving 13 px.
        mConstraintSet.connect(paletteView2.id, 1, paletteView1.id, 2, (spacing * density).toInt())

        mConstraintSet.constrainWidth(paletteView3.id, getItemWidth())
        mConstraintSet.constrainHeight(paletteView3.id, getItemHeight())
        mConstraintSet.connect(paletteView3.id, 1, paletteView2.id, 2, (spacing * density).toInt())

        mConstraintSet.constrainWidth(paletteView4.id, getItemWidth())
        mConstraintSet.constrainHeight(paletteView4.id, getItemHeight())
        mConstraintSet.connect(paletteView4.id, 1, paletteView3.id, 2, (spacing * density).toInt())
        // Nothing takes effect until the set is applied to this layout.
        mConstraintSet.applyTo(this)
    }
}
