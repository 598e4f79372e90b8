/*
 * Provides a RadioGroup drawn as a rounded, bordered segmented control using theme colours. It
 * keeps its own copy of the checked-change listener. That lets the index and id setters detach it
 * and reattach it around a programmatic selection, so the callback fires only when fromUser is
 * true. Touches on children are swallowed whenever the group is set not clickable. Enabling or
 * disabling segments redraws the background, because the colour key depends on the enabled state.
 */
package jp.ralvovik.v2.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Arrays;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;

@SuppressLint("DrawAllocation")
public class CustomSegmentedGroup extends RadioGroup implements View.OnTouchListener {

    private int mStrokeColor;
    private int mBaseNormalColor;
    /**
     * RadioGroup gives no way to read its listener back, so this copy is what allows it to be
     * reattached after a silent selection.
     */
    private OnCheckedChangeListener onCheckedChangeListener;
    /**
     * Mirrors the value passed to setClickable and is read by onTouch for each child touch.
     */
    private boolean mClickable;

    public CustomSegmentedGroup(Context context) {
        super(context);
    }

    public CustomSegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void doTheming() {
        // Theming applies only when the context is a MainActivity. In any other context the
        // background is left unchanged.
        if (getContext() instanceof MainActivity) {
            ThemeManager theme = ((MainActivity) getContext()).getThemeManager();

            // The enabled state chooses the fill colour, so doTheming must run again after
            // setEnabled to reflect the change.
            String normalColorKey = isEnabled() ? "SEGMENTEDCONTROL_BACKGROUND_COLOR" : "SEGMENTEDCONTROL_DISABLED_COLOR";

            mBaseNormalColor = theme.getColorFromKey(normalColorKey);
            mStrokeColor = theme.getColorFromKey("SEGMENTEDCONTROL_BORDER_COLOR");

            int radiusSize = getResources().getDimensionPixelSize(R.dimen.custom_segment_corner_radius);
            float[] radius = new float[8];
            Arrays.fill(radius, radiusSize);

            int focusColor = UIUtils.adjustBrightness(mStrokeColor, 1f);

            GradientDrawable bg = new GradientDrawable();
            bg.setColor(mBaseNormalColor);
            // The bounds come from the current size, which is 0x0 before the first layout pass.
            bg.setBounds(0, 0, getWidth(), getHeight());
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setStroke(getResources().getDimensionPixelSize(R.dimen.custom_segment_border_stroke), focusColor);
            bg.setCornerRadii(radius);
            ThemeManager.setBackground(this, bg);
        }
    }

    public RadioButton getSelectedChild() {
        int selectedIndex = getSelectedIndex();
        if (selectedIndex < 0) {
            return null;
        }
        return (RadioButton) getChildAt(selectedIndex);
    }

    /**
     * Returns the position of the first checked child, or -1 when none is checked. Every child is
     * assumed to be a RadioButton.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < getChildCount(); i++) {
            if (((RadioButton) getChildAt(i)).isChecked()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children from the XML exist only once inflation has finished, so the touch listeners are
        // attached here. Children added later do not receive them.
        setOnTouchChildListener();

        setClickable(true);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch, so a child cannot change state while the group is not
        // clickable.
        return !mClickable;
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        mClickable = clickable;
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener onCheckedChangeListener) {
        super.setOnCheckedChangeListener(onCheckedChangeListener);
        this.onCheckedChangeListener = onCheckedChangeListener;
    }

    /**
     * OnTouch Event.
     */
    public void setOnTouchChildListener() {
        int count = super.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = super.getChildAt(i);
            v.setOnTouchListener(this);
        }
    }

    /**
     * Enable/Disable Button.
     */
    public void setSegmentEnabled(boolean enabled, int ignoreIndex) {
        setEnabled(enabled);

        int count = super.getChildCount();
        for (int i = 0; i < count; i++) {

            // The child at ignoreIndex keeps its current enabled state. Passing -1 affects every
            // child.
            if (i != ignoreIndex) {
                View radare = super.getChildAt(i);

                if (radare != null) {
                    radare.setEnabled(enabled);
                }
            }
        }
        doTheming();
    }

    public void setSelectedChild(int id, boolean fromUser) {
        for (int i = 0; i < getChildCount(); i++) {
            RadioButton v = (RadioButton) getChildAt(i);
            if (v.getId() == id) {
                // The listener is removed from the superclass only, while the stored copy is kept,
                // so the programmatic check does not fire the callback.
                if (!fromUser && onCheckedChangeListener != null) {
                    super.setOnCheckedChangeListener(null);
                }
                v.setChecked(true);
                if (!fromUser && onCheckedChangeListener != null) {
                    super.setOnCheckedChangeListener(onCheckedChangeListener);
                }
            }
        }
    }

    public void setSelectedIndex(int index, boolean fromUser) {
        // Indexes outside 0 to childCount-1 are ignored without any change to the selection.
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        if (!fromUser && onCheckedChangeListener != null) {
            super.setOnCheckedChangeListener(null);
        }
        RadioButton v = (RadioButton) getChildAt(index);
        v.setChecked(true);
        if (!fromUser && onCheckedChangeListener != null) {
            super.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    public void setTextSize(float dip) {
        int count = super.getChildCount();
        for (int i = 0; i < count; i++) {
            Button v = (Button) super.getChildAt(i);
            if (v != null) {
                // The value is applied in sp units to every child, each cast to Button.
                v.setTextSize(TypedValue.COMPLEX_UNIT_SP, dip);
            }
        }
    }
}
