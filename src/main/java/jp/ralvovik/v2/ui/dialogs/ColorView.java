/*
 * A ConstraintLayout that builds two PreviousSelectedColorView children in code instead of
 * inflating them: one with id previous_color_view and one with id selected_color_view, each with
 * its own background drawable. Each constructor creates and adds both children, copies the
 * resulting layout into a ConstraintSet, chains the two children next to each other and applies
 * the set back. Callers reach the children through the getters, and isSameColor compares what the
 * two children report as their colour.
 */
package jp.ralvovik.v2.ui.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import jp.co.okasan_online.activefx.demo.R;

public final class ColorView
        extends ConstraintLayout {
    @NotNull
    private final PreviousSelectedColorView previousColorView;

    @NotNull
    private final PreviousSelectedColorView selectedColorView;

    /**
     * The three constructors run identical steps, so a change to the children or to their
     * constraints must be made in all of them.
     */
    public ColorView(@NotNull Context context) {
        super(context);
        Context viewContext = this.getContext();
        Intrinsics.checkExpressionValueIsNotNull(viewContext, "context");
        PreviousSelectedColorView colorView = new PreviousSelectedColorView(viewContext);
        this.previousColorView = colorView;
        viewContext = this.getContext();
        Intrinsics.checkExpressionValueIsNotNull(viewContext, "context");
        colorView = new PreviousSelectedColorView(viewContext);
        this.selectedColorView = colorView;
        // ConstraintSet refers to children by id, so each child gets its id before it is added and
        // before the set is built from the layout.
        this.previousColorView.setId(R.id.previous_color_view);
        this.previousColorView.setBackgroundResource(R.drawable.previous_color_view);
        this.addView((View) this.previousColorView);
        this.selectedColorView.setId(R.id.selected_color_view);
        this.selectedColorView.setBackgroundResource(R.drawable.selected_color_view);
        this.addView((View) this.selectedColorView);
        ConstraintSet constraintSet = new ConstraintSet();
        // clone copies the constraints of the children present right now, so both addView calls
        // must come before it; applyTo below writes the edited set back onto those children.
        constraintSet.clone((ConstraintLayout) this);
        // Both children get the same width and height arguments, so they are sized symmetrically
        // within the chain.
        constraintSet.constrainWidth(this.previousColorView.getId(), 0);
        constraintSet.constrainHeight(this.previousColorView.getId(), -1);
        // Side 1 of the previous view is anchored to side 1 of target 0, and its side 2 to side 1
        // of the selected view, which forms the first half of a two-view chain.
        constraintSet.connect(this.previousColorView.getId(), 1, 0, 1, 0);
        constraintSet.connect(this.previousColorView.getId(),
                2,
                this.selectedColorView.getId(),
                1,
                0);
        constraintSet.constrainWidth(this.selectedColorView.getId(), 0);
        constraintSet.constrainHeight(this.selectedColorView.getId(), -1);
        // The mirror connection, from the selected view's side 1 to the previous view's side 2,
        // links the chain in both directions as ConstraintSet chains need.
        constraintSet.connect(this.selectedColorView.getId(),
                1,
                this.previousColorView.getId(),
                2,
                0);
        // Side 2 of the selected view is anchored to side 2 of target 0, which closes the chain.
        constraintSet.connect(this.selectedColorView.getId(), 2, 0, 2, 0);
        constraintSet.applyTo((ConstraintLayout) this);
    }

    /**
     * Same steps as the single-argument constructor, with XML attributes passed to the layout.
     */
    public ColorView(@NotNull Context context,
            @NotNull AttributeSet attrs) {
        super(context, attrs);
        Context viewContext = this.getContext();
        Intrinsics.checkExpressionValueIsNotNull(viewContext, "context");
        PreviousSelectedColorView colorView = new PreviousSelectedColorView(viewContext);
        this.previousColorView = colorView;
        viewContext = this.getContext();
        Intrinsics.checkExpressionValueIsNotNull(viewContext, "context");
        colorView = new PreviousSelectedColorView(viewContext);
        this.selectedColorView = colorView;
        this.previousColorView.setId(R.id.previous_color_view);
        this.previousColorView.setBackgroundResource(R.drawable.previous_color_view);
        this.addView((View) this.previousColorView);
        this.selectedColorView.setId(R.id.selected_color_view);
        this.selectedColorView.setBackgroundResource(R.drawable.selected_color_view);
        this.addView((View) this.selectedColorView);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone((ConstraintLayout) this);
        constraintSet.constrainWidth(this.previousColorView.getId(), 0);
        constraintSet.constrainHeight(this.previousColorView.getId(), -1);
        constraintSet.connect(this.previousColorView.getId(), 1, 0, 1, 0);
        constraintSet.connect(this.previousColorView.getId(),
                2,
                this.selectedColorView.getId(),
                1,
                0);
        constraintSet.constrainWidth(this.selectedColorView.getId(), 0);
        constraintSet.constrainHeight(this.selectedColorView.getId(), -1);
        constraintSet.connect(this.selectedColorView.getId(),
                1,
                this.previousColorView.getId(),
                2,
                0);
        constraintSet.connect(this.selectedColorView.getId(), 2, 0, 2, 0);
        constraintSet.applyTo((ConstraintLayout) this);
    }

    /**
     * Same steps again, with a default style attribute added.
     */
    public ColorView(@NotNull Context context,
            @NotNull AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Context viewContext = this.getContext();
        Intrinsics.checkExpressionValueIsNotNull(viewContext, "context");
        PreviousSelectedColorView colorView = new PreviousSelectedColorView(viewContext);
        this.previousColorView = colorView;
        viewContext = this.getContext();
        Intrinsics.checkExpressionValueIsNotNull(viewContext, "context");
        colorView = new PreviousSelectedColorView(viewContext);
        this.selectedColorView = colorView;
        this.previousColorView.setId(R.id.previous_color_view);
        this.previousColorView.setBackgroundResource(R.drawable.previous_color_view);
        this.addView((View) this.previousColorView);
        this.selectedColorView.setId(R.id.selected_color_view);
        this.selectedColorView.setBackgroundResource(R.drawable.selected_color_view);
        this.addView((View) this.selectedColorView);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone((ConstraintLayout) this);
        constraintSet.constrainWidth(this.previousColorView.getId(), 0);
        constraintSet.constrainHeight(this.previousColorView.getId(), -1);
        constraintSet.connect(this.previousColorView.getId(), 1, 0, 1, 0);
        constraintSet.connect(this.previousColorView.getId(),
                2,
                this.selectedColorView.getId(),
                1,
                0);
        constraintSet.constrainWidth(this.selectedColorView.getId(), 0);
        constraintSet.constrainHeight(this.selectedColorView.getId(), -1);
        constraintSet.connect(this.selectedColorView.getId(),
                1,
                this.previousColorView.getId(),
                2,
                0);
        constraintSet.connect(this.selectedColorView.getId(), 2, 0, 2, 0);
        constraintSet.applyTo((ConstraintLayout) this);
    }

    /**
     * The children are final fields, so every call returns the same view for the life of this
     * layout.
     */
    @NotNull
    public final PreviousSelectedColorView getPreviousColorView() {
        return this.previousColorView;
    }

    @NotNull
    public final PreviousSelectedColorView getSelectedColorView() {
        return this.selectedColorView;
    }

    /**
     * The two colours are compared with ==, so the result is true only when both children report
     * identical values.
     */
    public final boolean isSameColor() {
        return this.selectedColorView.getColor() == this.previousColorView.getColor();
    }
}
