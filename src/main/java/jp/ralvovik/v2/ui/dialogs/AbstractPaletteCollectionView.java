/*
 * An abstract ConstraintLayout that shows a fixed row of PaletteView slots and fills them with
 * colours in order. addColor colours the next free slot in allSubViews and records it in
 * coloredSubviews. Once every slot is filled, it shifts the colours one slot toward the front,
 * dropping the oldest, and writes the new colour into the last slot. Each filled slot gets a click
 * handler that, in editing mode, marks that slot as the only selected one and then reports its
 * colour to the OnTapListener. allSubViews must be set before any colour is added.
 */
package jp.ralvovik.v2.ui.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import jp.co.okasan_online.activefx.demo.R;

public abstract class AbstractPaletteCollectionView extends ConstraintLayout {
    public List<PaletteView> allSubViews;
    private boolean isEditing;
    /**
     * Holds the leading slots of allSubViews in order, because addColor takes the slot at index
     * coloredSubviews.size().
     */
    private final ArrayList<PaletteView> coloredSubviews;
    private OnTapListener listener;
    private int itemHeight;
    private int itemWidth;
    /**
     * Each constructor clones this layout's current constraints into the set right after super,
     * and subclasses can read it through getMConstraintSet.
     */
    private final ConstraintSet mConstraintSet;

    public abstract void createView();

    public abstract void setConstraintSet();

    public final List<PaletteView> getAllSubViews() {
        return this.allSubViews;
    }

    public final void setAllSubViews(List<PaletteView> allSubViews) {
        this.allSubViews = allSubViews;
    }

    public final ArrayList<PaletteView> getColoredSubviews() {
        return this.coloredSubviews;
    }

    public final void setOnTapListener(OnTapListener listener) {
        this.listener = listener;
    }

    public final int getItemHeight() {
        return this.itemHeight;
    }

    public final void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public final int getItemWidth() {
        return this.itemWidth;
    }

    public final void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public AbstractPaletteCollectionView(Context context) {
        super(context);
        this.coloredSubviews = new ArrayList();
        this.mConstraintSet = new ConstraintSet();
        this.mConstraintSet.clone(this);
    }

    public AbstractPaletteCollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.coloredSubviews = new ArrayList();
        this.mConstraintSet = new ConstraintSet();
        this.mConstraintSet.clone(this);
    }

    public AbstractPaletteCollectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.coloredSubviews = new ArrayList();
        this.mConstraintSet = new ConstraintSet();
        this.mConstraintSet.clone(this);
    }

    public final boolean isEditing() {
        return this.isEditing;
    }

    public final void setEditing(boolean isEditing) {
        this.isEditing = isEditing;
    }

    public final void setColors(ArrayList<Integer> colors) {
        // Only the list is cleared, so the views keep their colours and click handlers until the
        // addColor calls below overwrite them from slot 0. Example with three slots and colours a,
        // b, c, d: the slots fill as a, b, c, then d shifts them to b, c, d.
        this.coloredSubviews.clear();
        for (Integer color : colors) {
            addColor(color.intValue());
        }
    }

    public final ArrayList<Integer> getColors() {
        Iterable<PaletteView> views = this.coloredSubviews;
        // collectionSizeOrDefault returns the list's size here, so the result is presized to the
        // number of coloured slots.
        Collection colors = new ArrayList(CollectionsKt.collectionSizeOrDefault(views, 10));
        for (PaletteView paletteView : views) {
            colors.add(Integer.valueOf(paletteView.getColor()));
        }
        // Returns a fresh list, so a caller's changes to it do not reach the views.
        return new ArrayList((List) colors);
    }

    public final void addColor(int color) {
        if (this.coloredSubviews.size() < getAllSubViews().size()) {
            final PaletteView paletteView = getAllSubViews().get(this.coloredSubviews.size());
            paletteView.setBackgroundResource(R.drawable.palette_view);
            paletteView.setColor(color);
            paletteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clickedView) {
                    // The selection changes only while editing, but the tap is reported whether or
                    // not editing is on.
                    if (isEditing()) {
                        paletteView.setMIsSelected(true);
                        paletteView.setBorder(paletteView.getMIsSelected());
                        // Deselect every other palette item
                        List<PaletteView> others = new ArrayList<>();
                        // This compares against every slot in allSubViews, so uncoloured slots are
                        // cleared too and exactly one slot ends up selected.
                        for (PaletteView view : getAllSubViews()) {
                            if (!paletteView.equals(view)) {
                                others.add(view);
                            }
                        }
                        for (PaletteView view : others) {
                            view.setMIsSelected(false);
                            view.setBorder(view.getMIsSelected());
                        }
                    }
                    // The listener is read at click time, so one set after addColor still receives
                    // taps; when it is null, no callback is made.
                    OnTapListener tapListener = AbstractPaletteCollectionView.this.listener;
                    if (tapListener != null) {
                        tapListener.onTap(paletteView.getColor());
                    }
                }
            });
            this.coloredSubviews.add(paletteView);
            return;
        }
        // All slots are used: shift the colors forward and put the new one in the last slot
        int size = this.coloredSubviews.size() - 1;
        for (int index = 0; index < size; index++) {
            this.coloredSubviews.get(index).setColor(this.coloredSubviews.get(index + 1).getColor());
        }
        // The list can only be empty here when allSubViews is empty too, because otherwise the
        // first branch would have taken a slot; in that case there is no last slot to write.
        if (this.coloredSubviews.isEmpty()) {
            throw new NoSuchElementException("List is empty.");
        }
        this.coloredSubviews.get(this.coloredSubviews.size() - 1).setColor(color);
    }

    /**
     * Returns the first coloured slot whose selected flag is set, or null when none is, for
     * instance before any tap in editing mode.
     */
    public final PaletteView getSelectedView() {
        Iterator iterator = ((Iterable) this.coloredSubviews).iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            if (((PaletteView) obj).getMIsSelected()) {
                return (PaletteView) obj;
            }
        }
        return null;
    }

    public final ConstraintSet getMConstraintSet() {
        return this.mConstraintSet;
    }

    public interface OnTapListener {
        void onTap(int color);
    }
}
