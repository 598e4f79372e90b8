// Stand-in for androidx.constraintlayout.widget.ConstraintLayout (AndroidX ConstraintLayout): places
// each child by left/right/top/bottom anchors to the parent or to a sibling, with margins. A child
// anchored on both sides is centred (bias), or fills the space when its size is MATCH_CONSTRAINT (0);
// siblings linked both ways form a spread chain that shares the space between the chain's ends.
// A side without an anchor starts at the parent's left/top. Anchors are set in code through
// ConstraintSet; from XML only the framework size and margin attributes are read.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * The library's start/end anchors for right-to-left layouts, baseline anchors, dimension ratios,
 * percent, min and max sizes, constrainedWidth, guidelines and barriers have no counterpart in
 * this stub.
 */
public class ConstraintLayout extends ViewGroup {

    public ConstraintLayout(Context context) {
        this(context, null);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int[] mLeft = new int[0];
    private int[] mTop = new int[0];

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int n = getChildCount();
        Axis h = new Axis(n, true);
        Axis v = new Axis(n, false);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Horizontal: natural widths, the parent width, then the positions.
        int maxContentWidth = widthMode == MeasureSpec.UNSPECIFIED ? -1 : widthSize - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (h.gone[i]) continue;
            int wSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : maxContentWidth < 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, maxContentWidth), MeasureSpec.AT_MOST);
            int hSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(wSpec, hSpec);
            h.natural[i] = child.getMeasuredWidth();
        }
        int width = resolveParentSize(h, widthMode, widthSize, getPaddingLeft(), getPaddingRight());
        h.solve(getPaddingLeft(), getPaddingRight(), width, true);

        // Vertical: natural heights at the final widths, the parent height, then the positions.
        int maxContentHeight = heightMode == MeasureSpec.UNSPECIFIED ? -1 : heightSize - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < n; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (v.gone[i]) continue;
            int hSpec = lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : maxContentHeight < 0 ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    : MeasureSpec.makeMeasureSpec(Math.max(0, maxContentHeight), MeasureSpec.AT_MOST);
            child.measure(MeasureSpec.makeMeasureSpec(h.size[i], MeasureSpec.EXACTLY), hSpec);
            v.natural[i] = child.getMeasuredHeight();
        }
        int height = resolveParentSize(v, heightMode, heightSize, getPaddingTop(), getPaddingBottom());
        v.solve(getPaddingTop(), getPaddingBottom(), height, true);

        mLeft = h.pos;
        mTop = v.pos;
        for (int i = 0; i < n; i++) {
            if (h.gone[i]) continue;
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(h.size[i], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(v.size[i], MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(Math.max(width, getSuggestedMinimumWidth()), Math.max(height, getSuggestedMinimumHeight()));
    }

    private static int resolveParentSize(Axis axis, int mode, int size, int padStart, int padEnd) {
        if (mode == MeasureSpec.EXACTLY) {
            return size;
        }
        axis.solve(padStart, padEnd, 0, false);
        int extent = axis.extent(padEnd);
        return mode == MeasureSpec.AT_MOST ? Math.min(extent, size) : extent;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount() && i < mLeft.length; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.layout(mLeft[i], mTop[i], mLeft[i] + child.getMeasuredWidth(), mTop[i] + child.getMeasuredHeight());
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    int indexOfChildId(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == id) return i;
        }
        return -1;
    }

    /** Anchors of all children along one axis (left/right or top/bottom), and their solved positions. */
    private final class Axis {
        final int n;
        final int[] startToStart, startToEnd, endToStart, endToEnd, marginStart, marginEnd, dim, natural, pos, size;
        final float[] bias;
        final boolean[] gone;
        private boolean[] resolved;
        private int parentStart, parentEnd;
        private boolean bounded;

        Axis(int n, boolean horizontal) {
            this.n = n;
            startToStart = new int[n]; startToEnd = new int[n]; endToStart = new int[n]; endToEnd = new int[n];
            marginStart = new int[n]; marginEnd = new int[n]; dim = new int[n]; natural = new int[n];
            pos = new int[n]; size = new int[n]; bias = new float[n]; gone = new boolean[n];
            for (int i = 0; i < n; i++) {
                View child = getChildAt(i);
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                gone[i] = child.getVisibility() == GONE;
                startToStart[i] = horizontal ? lp.leftToLeft : lp.topToTop;
                startToEnd[i] = horizontal ? lp.leftToRight : lp.topToBottom;
                endToStart[i] = horizontal ? lp.rightToLeft : lp.bottomToTop;
                endToEnd[i] = horizontal ? lp.rightToRight : lp.bottomToBottom;
                // A gone child counts as zero size with zero margins, as in the library. Its
                // dependents never switch to layout_goneMargin values, which the library's
                // LayoutParams carry and this stub lacks.
                marginStart[i] = gone[i] ? 0 : horizontal ? lp.leftMargin : lp.topMargin;
                marginEnd[i] = gone[i] ? 0 : horizontal ? lp.rightMargin : lp.bottomMargin;
                dim[i] = horizontal ? lp.width : lp.height;
                bias[i] = horizontal ? lp.horizontalBias : lp.verticalBias;
            }
        }

        /** Position of a target side, or null while the target is not placed yet (or is unknown). */
        private Integer anchor(int target, boolean targetStart) {
            if (target == LayoutParams.PARENT_ID) {
                if (targetStart) return parentStart;
                return bounded ? parentEnd : null;
            }
            int j = indexOfChildId(target);
            if (j < 0 || !resolved[j]) return null;
            return targetStart ? pos[j] : pos[j] + size[j];
        }

        private boolean hasStart(int i) {
            return startToStart[i] != LayoutParams.UNSET || startToEnd[i] != LayoutParams.UNSET;
        }

        private boolean hasEnd(int i) {
            if (!bounded && (endToEnd[i] == LayoutParams.PARENT_ID || endToStart[i] == LayoutParams.PARENT_ID)) return false;
            return endToStart[i] != LayoutParams.UNSET || endToEnd[i] != LayoutParams.UNSET;
        }

        private Integer startAnchor(int i) {
            return startToStart[i] != LayoutParams.UNSET ? anchor(startToStart[i], true) : anchor(startToEnd[i], false);
        }

        private Integer endAnchor(int i) {
            return endToStart[i] != LayoutParams.UNSET ? anchor(endToStart[i], true) : anchor(endToEnd[i], false);
        }

        /** The sibling this child's end is linked to both ways (a chain link), or -1. */
        private int nextInChain(int i) {
            if (endToStart[i] == LayoutParams.UNSET || endToStart[i] == LayoutParams.PARENT_ID) return -1;
            int j = indexOfChildId(endToStart[i]);
            if (j < 0 || j == i || startToEnd[j] != getChildAt(i).getId()) return -1;
            return j;
        }

        private int natural(int i) {
            return gone[i] ? 0 : dim[i] > 0 ? dim[i] : natural[i];
        }

        void solve(int padStart, int padEnd, int parentSize, boolean bounded) {
            this.parentStart = padStart;
            this.parentEnd = parentSize - padEnd;
            this.bounded = bounded;
            resolved = new boolean[n];
            boolean[] inChain = new boolean[n];
            for (int i = 0; i < n; i++) {
                int next = nextInChain(i);
                if (next >= 0) { inChain[i] = true; inChain[next] = true; }
            }
            boolean progress = true;
            while (progress) {
                progress = false;
                for (int i = 0; i < n; i++) {
                    if (resolved[i]) continue;
                    if (inChain[i]) {
                        if (isChainHead(i) && solveChain(i)) progress = true;
                    } else if (solveSingle(i, false)) {
                        progress = true;
                    }
                }
            }
            // Whatever is left (anchor loops, unknown targets) starts at the parent's start.
            for (int i = 0; i < n; i++) {
                if (!resolved[i]) solveSingle(i, true);
            }
        }

        private boolean isChainHead(int i) {
            for (int j = 0; j < n; j++) {
                if (nextInChain(j) == i) return false;
            }
            return true;
        }

        private boolean solveSingle(int i, boolean force) {
            Integer start = hasStart(i) ? startAnchor(i) : Integer.valueOf(parentStart);
            Integer end = hasEnd(i) ? endAnchor(i) : null;
            if (!force && (start == null || (hasEnd(i) && end == null))) return false;
            if (start == null) start = parentStart;
            int s;
            int length;
            if (dim[i] == LayoutParams.MATCH_PARENT && bounded && !gone[i]) {
                s = parentStart;
                length = parentEnd - parentStart;
            } else if (!hasStart(i) && end != null) {
                length = natural(i);
                s = end - marginEnd[i] - length;
            } else if (end != null) {
                int from = start + marginStart[i];
                int to = end - marginEnd[i];
                if (dim[i] == LayoutParams.MATCH_CONSTRAINT && !gone[i]) {
                    s = from;
                    length = Math.max(0, to - from);
                } else {
                    length = natural(i);
                    s = from + Math.round((to - from - length) * bias[i]);
                }
            } else {
                s = start + marginStart[i];
                length = natural(i);
            }
            pos[i] = s;
            size[i] = length;
            resolved[i] = true;
            return true;
        }

        private boolean solveChain(int head) {
            java.util.List<Integer> members = new java.util.ArrayList<>();
            for (int i = head; i >= 0 && !members.contains(i); i = nextInChain(i)) members.add(i);
            int tail = members.get(members.size() - 1);
            Integer start = hasStart(head) ? startAnchor(head) : Integer.valueOf(parentStart);
            Integer end = hasEnd(tail) ? endAnchor(tail) : null;
            if (start == null || (hasEnd(tail) && end == null)) return false;
            int from = start + marginStart[head];
            int fixed = 0;
            int matchCount = 0;
            int innerMargins = 0;
            for (int k = 0; k < members.size(); k++) {
                int i = members.get(k);
                if (k > 0) innerMargins += marginStart[i];
                if (k < members.size() - 1) innerMargins += marginEnd[i];
                if (dim[i] == LayoutParams.MATCH_CONSTRAINT && !gone[i]) matchCount++; else fixed += natural(i);
            }
            int available = end == null ? fixed + innerMargins : end - marginEnd[tail] - from;
            int free = available - fixed - innerMargins;
            // The library also offers spread_inside, packed and weighted chains, but here every
            // MATCH_CONSTRAINT member gets an equal share. For example, 301 free px over two such
            // members gives each 150 px and leaves the odd pixel unused.
            int matchSize = matchCount > 0 ? Math.max(0, free / matchCount) : 0;
            int gap = matchCount > 0 || end == null ? 0 : free / (members.size() + 1);
            int x = from + gap;
            for (int k = 0; k < members.size(); k++) {
                int i = members.get(k);
                if (k > 0) x += marginStart[i];
                pos[i] = x;
                size[i] = dim[i] == LayoutParams.MATCH_CONSTRAINT && !gone[i] ? matchSize : natural(i);
                resolved[i] = true;
                x += size[i] + marginEnd[i] + gap;
            }
            return true;
        }

        /** Space the children need (used when the parent wraps its content). */
        int extent(int padEnd) {
            int extent = parentStart + padEnd;
            for (int i = 0; i < n; i++) {
                if (gone[i]) continue;
                extent = Math.max(extent, pos[i] + size[i] + marginEnd[i] + padEnd);
            }
            return extent;
        }
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public static final int PARENT_ID = 0;
        public static final int UNSET = -1;
        public static final int MATCH_CONSTRAINT = 0;

        public int leftToLeft = UNSET;
        public int leftToRight = UNSET;
        public int rightToLeft = UNSET;
        public int rightToRight = UNSET;
        public int topToTop = UNSET;
        public int topToBottom = UNSET;
        public int bottomToTop = UNSET;
        public int bottomToBottom = UNSET;
        public float horizontalBias = 0.5f;
        public float verticalBias = 0.5f;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            if (source instanceof MarginLayoutParams) {
                MarginLayoutParams p = (MarginLayoutParams) source;
                setMargins(p.leftMargin, p.topMargin, p.rightMargin, p.bottomMargin);
            }
            if (source instanceof LayoutParams) {
                LayoutParams p = (LayoutParams) source;
                leftToLeft = p.leftToLeft; leftToRight = p.leftToRight;
                rightToLeft = p.rightToLeft; rightToRight = p.rightToRight;
                topToTop = p.topToTop; topToBottom = p.topToBottom;
                bottomToTop = p.bottomToTop; bottomToBottom = p.bottomToBottom;
                horizontalBias = p.horizontalBias; verticalBias = p.verticalBias;
            }
        }
    }
}
