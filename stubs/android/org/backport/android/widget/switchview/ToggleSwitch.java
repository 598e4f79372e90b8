// Stand-in for the switch widget of the switch backport library (the app's one switch class, which it
// also calls by six other names). A framework Switch that shows its on/off labels on the thumb, with a
// settable label colour and a settable track colour for the checked state. A default style attribute
// the theme does not define falls back to the framework switch style, so a thumb and track exist.
package org.backport.android.widget.switchview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Switch;

public class ToggleSwitch extends Switch {

    private ColorStateList mOnOffTextColor;
    private CharSequence mPlainTextOn;
    private CharSequence mPlainTextOff;
    private ColorStateList mDefaultTrackTint;
    private ColorStateList mCheckedTrackTint;

    public ToggleSwitch(Context context) {
        this(context, null);
    }

    public ToggleSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.switchStyle);
    }

    public ToggleSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, resolveStyleAttr(context, defStyle));
        mPlainTextOn = super.getTextOn();
        mPlainTextOff = super.getTextOff();
        mDefaultTrackTint = getTrackTintList();
        setShowText(true);
    }

    private static int resolveStyleAttr(Context context, int defStyle) {
        TypedValue value = new TypedValue();
        if (defStyle != 0 && context.getTheme().resolveAttribute(defStyle, value, true)) {
            return defStyle;
        }
        return android.R.attr.switchStyle;
    }

    @Override
    public void setTextOn(CharSequence textOn) {
        mPlainTextOn = textOn;
        super.setTextOn(colored(textOn));
    }

    @Override
    public void setTextOff(CharSequence textOff) {
        mPlainTextOff = textOff;
        super.setTextOff(colored(textOff));
    }

    /** Colour of the on/off labels. */
    public void setOnOffTextColor(ColorStateList colors) {
        mOnOffTextColor = colors;
        setTextOn(mPlainTextOn);
        setTextOff(mPlainTextOff);
    }

    /** Colour of the track while the switch is on. */
    public void setOnOffBackground(int color) {
        mCheckedTrackTint = ColorStateList.valueOf(color);
        updateTrackTint();
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        updateTrackTint();
    }

    private void updateTrackTint() {
        // Called from the super constructor through setChecked, before the fields are set.
        if (mCheckedTrackTint == null) {
            return;
        }
        setTrackTintList(isChecked() ? mCheckedTrackTint : mDefaultTrackTint);
    }

    private CharSequence colored(CharSequence text) {
        if (text == null || mOnOffTextColor == null) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(mOnOffTextColor.getDefaultColor()), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return spannable;
    }
}
