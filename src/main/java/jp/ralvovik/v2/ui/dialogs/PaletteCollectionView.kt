/*
 * Lays out eight palette views inside a constraint-based container: two rows of four in portrait,
 * and one row of eight in any other orientation. createView builds the children, gives each a
 * fixed resource ID and passes the whole child list to the base class through setAllSubViews.
 * setConstraintSet then writes a size and edge links for each of those IDs into the inherited
 * mConstraintSet and applies the set to this view. Because the second step reads the lateinit
 * fields and IDs that the first one sets, createView must run before setConstraintSet.
 */
package jp.ralvovik.v2.ui.dialogs

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintSet
import jp.co.okasan_online.activefx.demo.R

/**
 * Concrete subclass that fills in the two base hooks, createView and setConstraintSet, for a fixed
 * count of eight items; each item's size comes from the inherited itemWidth and itemHeight.
 */
class PaletteCollectionView : AbstractPaletteCollectionView {
    /**
     * All eight fields are lateinit and assigned only in createView, so if setConstraintSet runs
     * first, the first read throws UninitializedPropertyAccessException.
     */
    private lateinit var paletteView1: PaletteView
    private lateinit var paletteView2: PaletteView
    private lateinit var paletteView3: PaletteView
    private lateinit var paletteView4: PaletteView
    private lateinit var paletteView5: PaletteView
    private lateinit var paletteView6: PaletteView
    private lateinit var paletteView7: PaletteView
    private lateinit var paletteView8: PaletteView

    /**
     * The three constructors forward unchanged to the base class, following the usual Android view
     * pattern; the two-argument form is the one used when the view is inflated from XML.
     */
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Adds the children in order 1 to 8, so the child index of each view is its number minus one,
     * assuming the container held no children before.
     */
    override fun createView() {
        paletteView1 = PaletteView(context)
        // The ID has to be set before any constraint refers to this view, because ConstraintSet
        // stores and applies constraints by view ID, not by reference.
        paletteView1.id = R.id.palette_collection_view_palette_view_1
        addView(paletteView1)

        paletteView2 = PaletteView(context)
        paletteView2.id = R.id.palette_collection_view_palette_view_2
        addView(paletteView2)

        paletteView3 = PaletteView(context)
        paletteView3.id = R.id.palette_collection_view_palette_view_3
        addView(paletteView3)

        paletteView4 = PaletteView(context)
        paletteView4.id = R.id.palette_collection_view_palette_view_4
        addView(paletteView4)

        paletteView5 = PaletteView(context)
        paletteView5.id = R.id.palette_collection_view_palette_view_5
        addView(paletteView5)

        paletteView6 = PaletteView(context)
        paletteView6.id = R.id.palette_collection_view_palette_view_6
        addView(paletteView6)

        paletteView7 = PaletteView(context)
        paletteView7.id = R.id.palette_collection_view_palette_view_7
        addView(paletteView7)

        paletteView8 = PaletteView(context)
        paletteView8.id = R.id.palette_collection_view_palette_view_8
        addView(paletteView8)

        // Collects every current child by index and casts each one to PaletteView, so a child of
        // any other type would make this throw ClassCastException; with no earlier children, the
        // list holds views 1 to 8 in that order.
        setAllSubViews(
            (0 until childCount)
                .map { getChildAt(it) as PaletteView }
        )
    }

    /**
     * Every call sets all four edges of all eight views, either connecting or clearing each one,
     * so the result does not depend on which orientation filled mConstraintSet before.
     */
    override fun setConstraintSet() {
        // Only ORIENTATION_PORTRAIT takes this branch; landscape, square and undefined
        // orientations all use the single-row layout below.
        if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait: views 1-4 in a top row, views 5-8 in a bottom row
            mConstraintSet.constrainWidth(paletteView1.id, itemWidth)
            // Each item gets a fixed size of itemWidth by itemHeight; for example, at 100 by 80 a
            // row of four spans 400 wide and a row of eight spans 800, since every margin here is
            // 0.
            mConstraintSet.constrainHeight(paletteView1.id, itemHeight)
            mConstraintSet.connect(paletteView1.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT, 0)
            mConstraintSet.connect(paletteView1.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP, 0)
            // View 1's right edge is cleared rather than linked to view 2. This also removes the
            // RIGHT link the landscape branch gives view 1, so only view 2 points back at it.
            mConstraintSet.clear(paletteView1.id, ConstraintSet.RIGHT)
            mConstraintSet.clear(paletteView1.id, ConstraintSet.BOTTOM)

            mConstraintSet.constrainWidth(paletteView2.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView2.id, itemHeight)
            mConstraintSet.connect(paletteView2.id, ConstraintSet.LEFT, paletteView1.id, ConstraintSet.RIGHT, 0)
            mConstraintSet.connect(paletteView2.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP, 0)
            // Views 2 and 3 are linked on both sides to their neighbours, while view 4 is pinned
            // to the parent's right edge, which closes the top row.
            mConstraintSet.connect(paletteView2.id, ConstraintSet.RIGHT, paletteView3.id, ConstraintSet.LEFT, 0)
            mConstraintSet.clear(paletteView2.id, ConstraintSet.BOTTOM)

            mConstraintSet.constrainWidth(paletteView3.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView3.id, itemHeight)
            mConstraintSet.connect(paletteView3.id, ConstraintSet.LEFT, paletteView2.id, ConstraintSet.RIGHT, 0)
            mConstraintSet.connect(paletteView3.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP, 0)
            mConstraintSet.connect(paletteView3.id, ConstraintSet.RIGHT, paletteView4.id, ConstraintSet.LEFT, 0)
            mConstraintSet.clear(paletteView3.id, ConstraintSet.BOTTOM)

            mConstraintSet.constrainWidth(paletteView4.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView4.id, itemHeight)
            mConstraintSet.connect(paletteView4.id, ConstraintSet.LEFT, paletteView3.id, ConstraintSet.RIGHT, 0)
            mConstraintSet.connect(paletteView4.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP, 0)
            mConstraintSet.connect(paletteView4.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT, 0)
            mConstraintSet.clear(paletteView4.id, ConstraintSet.BOTTOM)

            // View 5 starts the bottom row: it is pinned to the parent's left edge and its right
            // edge is cleared, mirroring view 1.
            mConstraintSet.constrainWidth(paletteView5.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView5.id, itemHeight)
            mConstraintSet.connect(paletteView5.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT, 0)
            // Clearing TOP removes the parent-top link the landscape branch gives views 5 to 8, so
            // these views hang only from the parent's bottom edge.
            mConstraintSet.clear(paletteView5.id, ConstraintSet.TOP)
            mConstraintSet.clear(paletteView5.id, ConstraintSet.RIGHT)
            // The top row is pinned to the parent's top and the bottom row to its bottom. With a
            // container height of exactly 2 × itemHeight the rows touch; any extra height shows up
            // as a gap between them.
            mConstraintSet.connect(paletteView5.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM, 0)

            mConstraintSet.constrainWidth(paletteView6.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView6.id, itemHeight)
            mConstraintSet.connect(paletteView6.id, ConstraintSet.LEFT, paletteView5.id, ConstraintSet.RIGHT, 0)
            mConstraintSet.clear(paletteView6.id, ConstraintSet.TOP)
            mConstraintSet.connect(paletteView6.id, ConstraintSet.RIGHT, paletteView7.id, ConstraintSet.LEFT, 0)
            mConstraintSet.connect(paletteView6.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM, 0)

            mConstraintSet.constrainWidth(paletteView7.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView7.id, itemHeight)
            mConstraintSet.connect(paletteView7.id, ConstraintSet.LEFT, paletteView6.id, ConstraintSet.RIGHT, 0)
            mConstraintSet.clear(paletteView7.id, ConstraintSet.TOP)
            mConstraintSet.connect(paletteView7.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM, 0)
            // View 7 links to view 8 in the same way view 6 links to view 7, so views 6 to 8 are
            // connected on both sides.
            mConstraintSet.connect(paletteView7.id, ConstraintSet.RIGHT, paletteView8.id,
                ConstraintSet.LEFT, 0)

            mConstraintSet.constrainWidth(paletteView8.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView8.id, itemHeight)
            mConstraintSet.connect(paletteView8.id, ConstraintSet.LEFT, paletteView7.id, ConstraintSet.RIGHT, 0)
            mConstraintSet.clear(paletteView8.id, ConstraintSet.TOP)
            mConstraintSet.connect(paletteView8.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT, 0)
            mConstraintSet.connect(paletteView8.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,
                ConstraintSet.BOTTOM, 0)
        } else {
            // Landscape: all eight views chained in a single top row
            mConstraintSet.constrainWidth(paletteView1.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView1.id, itemHeight)
            mConstraintSet.connect(paletteView1.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID,
                ConstraintSet.LEFT, 0)
            mConstraintSet.connect(paletteView1.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP, 0)
            // Unlike the portrait branch, view 1's right edge links to view 2 here, so every
            // neighbouring pair in the row is linked in both directions.
            mConstraintSet.connect(paletteView1.id, ConstraintSet.RIGHT, paletteView2.id,
                ConstraintSet.LEFT, 0)
            // Clearing BOTTOM on every item leaves the row attached only to the parent's top, so
            // the row fills just the top itemHeight of the container.
            mConstraintSet.clear(paletteView1.id, ConstraintSet.BOTTOM)

            mConstraintSet.constrainWidth(paletteView2.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView2.id, itemHeight)
            mConstraintSet.connect(paletteView2.id, ConstraintSet.LEFT, paletteView1.id, ConstraintSet.RIGHT, 0)
            mConstraintSet.connect(paletteView2.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP, 0)
            mConstraintSet.connect(paletteView2.id, ConstraintSet.RIGHT, paletteView3.id, ConstraintSet.LEFT, 0)
            mConstraintSet.clear(paletteView2.id, ConstraintSet.BOTTOM)

            mConstraintSet.constrainWidth(paletteView3.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView3.id, itemHeight)
            mConstraintSet.connect(paletteView3.id, ConstraintSet.LEFT, paletteView2.id, ConstraintSet.RIGHT, 0)
            mConstraintSet.connect(paletteView3.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP, 0)
            mConstraintSet.connect(paletteView3.id, ConstraintSet.RIGHT, paletteView4.id, ConstraintSet.LEFT, 0)
            mConstraintSet.clear(paletteView3.id, ConstraintSet.BOTTOM)

            mConstraintSet.constrainWidth(paletteView4.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView4.id, itemHeight)
            mConstraintSet.connect(paletteView4.id, ConstraintSet.LEFT, paletteView3.id, ConstraintSet.RIGHT, 0)
            mConstraintSet.connect(paletteView4.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP, 0)
            // In landscape, view 4 links on to view 5 instead of to the parent's right edge, which
            // carries the row past four items.
            mConstraintSet.connect(paletteView4.id, ConstraintSet.RIGHT, paletteView5.id, ConstraintSet.LEFT, 0)
            mConstraintSet.clear(paletteView4.id, ConstraintSet.BOTTOM)

            mConstraintSet.constrainWidth(paletteView5.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView5.id, itemHeight)
            // View 5 now follows view 4 instead of being pinned to the parent's left edge, which
            // replaces the LEFT link the portrait branch set.
            mConstraintSet.connect(paletteView5.id, ConstraintSet.LEFT, paletteView4.id, ConstraintSet.RIGHT, 0)
            mConstraintSet.connect(paletteView5.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP, 0)
            mConstraintSet.connect(paletteView5.id, ConstraintSet.RIGHT, paletteView6.id, ConstraintSet.LEFT, 0)
            // Clearing BOTTOM here drops the parent-bottom link the portrait branch gives views 5
            // to 8, which would otherwise stretch them toward the bottom edge.
            mConstraintSet.clear(paletteView5.id, ConstraintSet.BOTTOM)

            mConstraintSet.constrainWidth(paletteView6.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView6.id, itemHeight)
            mConstraintSet.connect(paletteView6.id, ConstraintSet.LEFT, paletteView5.id, ConstraintSet.RIGHT, 0)
            mConstraintSet.connect(paletteView6.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP, 0)
            mConstraintSet.connect(paletteView6.id, ConstraintSet.RIGHT, paletteView7.id, ConstraintSet.LEFT, 0)
            mConstraintSet.clear(paletteView6.id, ConstraintSet.BOTTOM)

            mConstraintSet.constrainWidth(paletteView7.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView7.id, itemHeight)
            mConstraintSet.connect(paletteView7.id, ConstraintSet.LEFT, paletteView6.id, ConstraintSet.RIGHT, 0)
            mConstraintSet.connect(paletteView7.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP, 0)
            mConstraintSet.connect(paletteView7.id, ConstraintSet.RIGHT, paletteView8.id, ConstraintSet.LEFT, 0)
            mConstraintSet.clear(paletteView7.id, ConstraintSet.BOTTOM)

            mConstraintSet.constrainWidth(paletteView8.id, itemWidth)
            mConstraintSet.constrainHeight(paletteView8.id, itemHeight)
            mConstraintSet.connect(paletteView8.id, ConstraintSet.LEFT, paletteView7.id, ConstraintSet.RIGHT, 0)
            mConstraintSet.connect(paletteView8.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,
                ConstraintSet.TOP, 0)
            // Only view 8 reaches the parent's right edge, so the row runs from the parent's left
            // edge through all eight items to its right edge.
            mConstraintSet.connect(paletteView8.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID,
                ConstraintSet.RIGHT, 0)
            mConstraintSet.clear(paletteView8.id, ConstraintSet.BOTTOM)
        }
        // Nothing written above has any effect until applyTo pushes the set onto this layout's
        // children, matching them by the IDs assigned in createView.
        mConstraintSet.applyTo(this)
    }
}
