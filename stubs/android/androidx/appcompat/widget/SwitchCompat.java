// Stand-in for androidx.appcompat.widget.SwitchCompat (AndroidX AppCompat): the framework Switch.
// A default style attribute the theme does not define falls back to the framework switch style, so
// the switch always has a thumb and a track.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Switch;

/**
 * The library class extends CompoundButton and draws its own thumb and track; this one is a
 * framework Switch.
 */
public class SwitchCompat extends Switch {

    public SwitchCompat(Context context) {
        this(context, null);
    }

    public SwitchCompat(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.switchStyle);
    }

    public SwitchCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, resolveStyleAttr(context, defStyleAttr));
    }

    private static int resolveStyleAttr(Context context, int defStyleAttr) {
        TypedValue value = new TypedValue();
        if (defStyleAttr != 0 && context.getTheme().resolveAttribute(defStyleAttr, value, true)) {
            return defStyleAttr;
        }
        return android.R.attr.switchStyle;
    }
}
