/*
 * Combines a hue-saturation picker above a brightness bar into one color picker and reports the
 * result as an ARGB int. The two child views call back into this view. It keeps the last hue,
 * saturation and brightness and rebuilds the color with Color.HSVToColor on every change. A
 * hue-saturation change is also passed down to the brightness bar. setColor seeds all three values
 * and both children without notifying the listener; until it runs, the fields start at zero, so a
 * first hue change alone yields black.
 */
package jp.ralvovik.v2.ui.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import jp.co.okasan_online.activefx.demo.R;

/**
 * Implements both child listener interfaces; the two onColorChanged overloads are told apart only
 * by their parameter lists, one float for brightness and two for hue and saturation.
 */
public final class HSBPickerView extends ConstraintLayout implements BrightnessPickerView.OnColorChangedListener, HueSaturationPickerView.OnColorChangedListener {

    private final HueSaturationPickerView hueSaturationPickerView;
    private final BrightnessPickerView brightnessPickerView;

    /**
     * Display density, used to turn the dp sizes in the constraint setup into pixels.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final float density;

    private OnColorChangedListener listener;

    /**
     * Last known HSV components in the form Color.HSVToColor expects: hue in degrees from 0 to
     * 360, saturation and brightness from 0 to 1.
     */
    private float hue;
    private float saturation;
    private float brightness;

    /**
     * Each of the three constructors builds the same two children and the same constraints, so a
     * layout change has to be made in all three.
     */
    public HSBPickerView(Context context) {
        super(context);
        this.hueSaturationPickerView = new HueSaturationPickerView(getContext());
        this.brightnessPickerView = new BrightnessPickerView(getContext());

        this.density = getContext().getResources().getDisplayMetrics().density;

        // ConstraintSet addresses children by view ID, so the IDs must be set before the
        // constraints below can target these views.
        this.hueSaturationPickerView.setId(R.id.hue_saturation_picker_view);
        this.hueSaturationPickerView.setOnColorChangedListener(this);
        addView(hueSaturationPickerView);

        this.brightnessPickerView.setId(R.id.brightness_picker_view);
        this.brightnessPickerView.setOnColorChangedListener(this);
        addView(brightnessPickerView);

        ConstraintSet set = new ConstraintSet();
        ConstraintLayout root = this;
        // clone copies the current constraints of the freshly added children, so the calls below
        // only add to them before applyTo writes the set back to this layout.
        set.clone(root);
        // In ConstraintSet, width -1 is MATCH_PARENT, height 0 is MATCH_CONSTRAINT, side 3 is TOP,
        // side 4 is BOTTOM and target 0 is the parent. The picker therefore fills the width and
        // stretches from the parent top down to 10 dp above the brightness bar.
        set.constrainWidth(this.hueSaturationPickerView.getId(), -1);
        set.constrainHeight(this.hueSaturationPickerView.getId(), 0);
        set.connect(this.hueSaturationPickerView.getId(), 3, 0, 3, 0);
        set.connect(this.hueSaturationPickerView.getId(), 4, this.brightnessPickerView.getId(), 3, (int) (density * 10f));
        set.constrainWidth(this.brightnessPickerView.getId(), -1);
        // The brightness bar is 50 dp tall and pinned to the parent bottom; at density 2.0 that is
        // 100 px, with a 20 px gap above it.
        set.constrainHeight(this.brightnessPickerView.getId(), (int) (density * 50f));
        set.connect(this.brightnessPickerView.getId(), 4, 0, 4, 0);
        set.applyTo(root);
    }

    /**
     * Same setup as the single-argument constructor; the attributes only reach the
     * ConstraintLayout superclass.
     */
    public HSBPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.hueSaturationPickerView = new HueSaturationPickerView(getContext());
        this.brightnessPickerView = new BrightnessPickerView(getContext());

        this.density = getContext().getResources().getDisplayMetrics().density;

        this.hueSaturationPickerView.setId(R.id.hue_saturation_picker_view);
        this.hueSaturationPickerView.setOnColorChangedListener(this);
        addView(hueSaturationPickerView);

        this.brightnessPickerView.setId(R.id.brightness_picker_view);
        this.brightnessPickerView.setOnColorChangedListener(this);
        addView(brightnessPickerView);

        ConstraintSet set = new ConstraintSet();
        ConstraintLayout root = this;
        set.clone(root);
        set.constrainWidth(this.hueSaturationPickerView.getId(), -1);
        set.constrainHeight(this.hueSaturationPickerView.getId(), 0);
        set.connect(this.hueSaturationPickerView.getId(), 3, 0, 3, 0);
        set.connect(this.hueSaturationPickerView.getId(), 4, this.brightnessPickerView.getId(), 3, (int) (density * 10f));
        set.constrainWidth(this.brightnessPickerView.getId(), -1);
        set.constrainHeight(this.brightnessPickerView.getId(), (int) (density * 50f));
        set.connect(this.brightnessPickerView.getId(), 4, 0, 4, 0);
        set.applyTo(root);
    }

    public HSBPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.hueSaturationPickerView = new HueSaturationPickerView(getContext());
        this.brightnessPickerView = new BrightnessPickerView(getContext());

        this.density = getContext().getResources().getDisplayMetrics().density;

        this.hueSaturationPickerView.setId(R.id.hue_saturation_picker_view);
        this.hueSaturationPickerView.setOnColorChangedListener(this);
        addView(hueSaturationPickerView);

        this.brightnessPickerView.setId(R.id.brightness_picker_view);
        this.brightnessPickerView.setOnColorChangedListener(this);
        addView(brightnessPickerView);

        ConstraintSet set = new ConstraintSet();
        ConstraintLayout root = this;
        set.clone(root);
        set.constrainWidth(this.hueSaturationPickerView.getId(), -1);
        set.constrainHeight(this.hueSaturationPickerView.getId(), 0);
        set.connect(this.hueSaturationPickerView.getId(), 3, 0, 3, 0);
        set.connect(this.hueSaturationPickerView.getId(), 4, this.brightnessPickerView.getId(), 3, (int) (density * 10f));
        set.constrainWidth(this.brightnessPickerView.getId(), -1);
        set.constrainHeight(this.brightnessPickerView.getId(), (int) (density * 50f));
        set.connect(this.brightnessPickerView.getId(), 4, 0, 4, 0);
        set.applyTo(root);
    }

    /**
     * Called by the brightness bar and combines the new brightness with the stored hue and
     * saturation. For example, hue 120, saturation 1 and brightness 1 give 0xFF00FF00.
     */
    @Override
    public final void onColorChanged(float brightness) {
        this.brightness = brightness;

        int color = Color.HSVToColor(new float[]{hue, saturation, brightness});
        if (listener != null)
        {
            listener.onColorChanged(color);
        }
    }

    /**
     * Called by the hue-saturation picker. The listener is notified first, then the brightness bar
     * receives the new hue and saturation.
     */
    @Override
    public final void onColorChanged(float hue, float saturation) {
        this.hue = hue;
        this.saturation = saturation;

        int color = Color.HSVToColor(new float[]{hue, saturation, this.brightness});
        if (listener != null)
        {
            listener.onColorChanged(color);
        }

        this.brightnessPickerView.setHueAndSaturation(hue, saturation);
    }

    /**
     * Stores the components and updates both children, but this method itself never calls the
     * listener.
     */
    public final void setColor(int color) {
        float[] hsb = ColorPickerUtil.Companion.getHSB(color);

        this.hue = hsb[0];
        this.saturation = hsb[1];
        this.brightness = hsb[2];

        this.hueSaturationPickerView.setColor(color);
        this.brightnessPickerView.setColor(color);
    }

    // Callbacks
    public final void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    // Listeners
    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

}
