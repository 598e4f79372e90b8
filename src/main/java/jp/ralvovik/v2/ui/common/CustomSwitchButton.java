/*
 * A toggle switch that sets localized on and off labels and takes its label and background colours
 * from the theme; each constructor chains to the three-argument one with switchStyle.
 */
package jp.ralvovik.v2.ui.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;

import org.backport.android.widget.switchview.ToggleSwitch;

public class CustomSwitchButton extends ToggleSwitch {
    public CustomSwitchButton(Context context) {
        this(context, null);
    }

    public CustomSwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.switchStyle);
    }

    public CustomSwitchButton(Context context,
                              AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextOn(getContext().getString(R.string.switcher_on));
        setTextOff(getContext().getString(R.string.switcher_off));
        // The context must be a MainActivity, otherwise this cast throws while the view is being
        // constructed.
        applyTheme(((MainActivity) context).getThemeManager());
    }

    private void applyTheme(ThemeManager theme) {
        setOnOffTextColor(ColorStateList.valueOf(theme.getColorFromKey("BASE_TEXT_COLOR")));
        setOnOffBackground(theme.getColorFromKey("SWITCH_ON_TINT_COLOR"));
    }
}
