/*
 * An EditText that reports a back key release to a registered listener before the input method
 * consumes it, and can hide the soft keyboard for its own window.
 */
package jp.ralvovik.v2.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Back キーを制御するEditText。
 */
public class EditTextBackEvent extends EditText {
	/**
	 * Optional; when null, back releases are only passed on to normal key handling.
	 */
	private EditTextImeBackListener mOnImeBack;

	public EditTextBackEvent(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextBackEvent(Context context) {
		super(context);
	}

	public void hideInputMethod() {
		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			// Does nothing if the input method service is unavailable.
			inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the release is reported, so one back press notifies the listener once rather than
		// on both down and up.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (mOnImeBack != null)
				mOnImeBack.onImeBack();
		}
		// The event still goes through normal dispatch after the listener runs, so the back key
		// keeps its usual effect.
		return super.dispatchKeyEvent(event);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		mOnImeBack = listener;
	}
}
