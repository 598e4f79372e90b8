/*
 * A SwitchCompat whose on and off labels come from string resources and which, while being
 * constructed, reads theme colors by key from the hosting activity's ThemeManager.
 */
package jp.ralvovik.v2.ui.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;

/**
 * カスタムSwitchCompatButton
 */
public class CustomSwitchCompatButton extends SwitchCompat {

	public CustomSwitchCompatButton(Context context) {
		this(context, null);
	}

	public CustomSwitchCompatButton(Context context, AttributeSet attrs) {
		// Falls back to the theme's switchStyle attribute, so a switch inflated without an
		// explicit style still gets the default switch look.
		this(context, attrs, R.attr.switchStyle);
	}

	public CustomSwitchCompatButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setTextOn(getContext().getString(R.string.switcher_on));
		setTextOff(getContext().getString(R.string.switcher_off));

		// The cast requires the view's context to be a MainActivity; inflating this view under any
		// other context throws ClassCastException.
		MainActivity activity = (MainActivity) context;
		ThemeManager themeManager = activity.getThemeManager();
		applyTheme(themeManager);
	}

	/**
	 * テーマの適用
	 *
	 * @param themeManager テーママネージャ
	 */
	private void applyTheme(ThemeManager themeManager) {

		int textColor = themeManager.getColorFromKey("BASE_TEXT_COLOR");

		int switchOnTintColor = themeManager.getColorFromKey("SWITCH_ON_TINT_COLOR");

		ColorStateList textColors = ColorStateList.valueOf(textColor);
	}


}
