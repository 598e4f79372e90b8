// Stand-in for androidx.constraintlayout.widget.ConstraintSet (AndroidX ConstraintLayout): a set of
// sizes, anchors and visibilities keyed by view id. clone copies them from a ConstraintLayout's
// children, applyTo writes them back into the children's layout params and lays the parent out again.
package androidx.constraintlayout.widget;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class ConstraintSet {

    public static final int PARENT_ID = ConstraintLayout.LayoutParams.PARENT_ID;
    public static final int UNSET = ConstraintLayout.LayoutParams.UNSET;
    public static final int MATCH_CONSTRAINT = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
    public static final int WRAP_CONTENT = ConstraintLayout.LayoutParams.WRAP_CONTENT;

    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int TOP = 3;
    public static final int BOTTOM = 4;

    private final Map<Integer, Constraint> mConstraints = new HashMap<>();

    /** Everything the set holds for one view. */
    private static final class Constraint {
        final ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        int visibility = View.VISIBLE;
    }

    private Constraint get(int id) {
        Constraint c = mConstraints.get(id);
        if (c == null) {
            c = new Constraint();
            mConstraints.put(id, c);
        }
        return c;
    }

    public void clone(ConstraintLayout constraintLayout) {
        mConstraints.clear();
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View child = constraintLayout.getChildAt(i);
            // A child without an id is skipped here, while the library's clone throws a
            // RuntimeException asking that every child have an id.
            if (child.getId() == View.NO_ID) continue;
            Constraint c = new Constraint();
            copyInto((ConstraintLayout.LayoutParams) child.getLayoutParams(), c.params);
            c.visibility = child.getVisibility();
            mConstraints.put(child.getId(), c);
        }
    }

    public void applyTo(ConstraintLayout constraintLayout) {
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View child = constraintLayout.getChildAt(i);
            Constraint c = mConstraints.get(child.getId());
            if (c == null) continue;
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(c.params);
            child.setLayoutParams(lp);
            child.setVisibility(c.visibility);
        }
        constraintLayout.requestLayout();
    }

    public void constrainWidth(int viewId, int width) {
        get(viewId).params.width = width;
    }

    public void constrainHeight(int viewId, int height) {
        get(viewId).params.height = height;
    }

    public void setVisibility(int viewId, int visibility) {
        get(viewId).visibility = visibility;
    }

    public void connect(int startID, int startSide, int endID, int endSide) {
        connect(startID, startSide, endID, endSide, -1);
    }

    /** Anchors one side of a view to a side of the parent (PARENT_ID) or a sibling; margin -1 keeps the old margin. */
    public void connect(int startID, int startSide, int endID, int endSide, int margin) {
        ConstraintLayout.LayoutParams p = get(startID).params;
        switch (startSide) {
            case LEFT:
                checkHorizontal(endSide);
                p.leftToLeft = endSide == LEFT ? endID : UNSET;
                p.leftToRight = endSide == RIGHT ? endID : UNSET;
                // A negative margin leaves the previous margin in place here; the library's
                // five-argument connect stores the margin as given.
                if (margin >= 0) p.leftMargin = margin;
                break;
            case RIGHT:
                checkHorizontal(endSide);
                p.rightToLeft = endSide == LEFT ? endID : UNSET;
                p.rightToRight = endSide == RIGHT ? endID : UNSET;
                if (margin >= 0) p.rightMargin = margin;
                break;
            case TOP:
                checkVertical(endSide);
                p.topToTop = endSide == TOP ? endID : UNSET;
                p.topToBottom = endSide == BOTTOM ? endID : UNSET;
                if (margin >= 0) p.topMargin = margin;
                break;
            case BOTTOM:
                checkVertical(endSide);
                p.bottomToTop = endSide == TOP ? endID : UNSET;
                p.bottomToBottom = endSide == BOTTOM ? endID : UNSET;
                if (margin >= 0) p.bottomMargin = margin;
                break;
            default:
                throw new IllegalArgumentException("side " + startSide + " is not supported");
        }
    }

    /** Removes the anchor of one side of a view. */
    public void clear(int viewId, int anchor) {
        Constraint c = mConstraints.get(viewId);
        if (c == null) return;
        ConstraintLayout.LayoutParams p = c.params;
        switch (anchor) {
            case LEFT:
                p.leftToLeft = UNSET;
                p.leftToRight = UNSET;
                p.leftMargin = 0;
                break;
            case RIGHT:
                p.rightToLeft = UNSET;
                p.rightToRight = UNSET;
                p.rightMargin = 0;
                break;
            case TOP:
                p.topToTop = UNSET;
                p.topToBottom = UNSET;
                p.topMargin = 0;
                break;
            case BOTTOM:
                p.bottomToTop = UNSET;
                p.bottomToBottom = UNSET;
                p.bottomMargin = 0;
                break;
            default:
                throw new IllegalArgumentException("unknown constraint");
        }
    }

    private static void checkHorizontal(int side) {
        if (side != LEFT && side != RIGHT) throw new IllegalArgumentException("left/right side can only connect to left/right");
    }

    private static void checkVertical(int side) {
        if (side != TOP && side != BOTTOM) throw new IllegalArgumentException("top/bottom side can only connect to top/bottom");
    }

    /**
     * Copies only size, margins, the eight left/right/top/bottom anchors and the two biases; the
     * library also records start/end and baseline anchors, alpha, elevation, rotation and
     * translation, which clone and applyTo leave out here.
     */
    private static void copyInto(ConstraintLayout.LayoutParams from, ConstraintLayout.LayoutParams to) {
        to.width = from.width;
        to.height = from.height;
        to.setMargins(from.leftMargin, from.topMargin, from.rightMargin, from.bottomMargin);
        to.leftToLeft = from.leftToLeft; to.leftToRight = from.leftToRight;
        to.rightToLeft = from.rightToLeft; to.rightToRight = from.rightToRight;
        to.topToTop = from.topToTop; to.topToBottom = from.topToBottom;
        to.bottomToTop = from.bottomToTop; to.bottomToBottom = from.bottomToBottom;
        to.horizontalBias = from.horizontalBias; to.verticalBias = from.verticalBias;
    }
}
