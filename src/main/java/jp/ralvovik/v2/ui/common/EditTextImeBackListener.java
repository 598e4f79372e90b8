/*
 * Callback fired by EditTextBackEvent when the back key is released before the input method
 * handles it.
 */
package jp.ralvovik.v2.ui.common;

public interface EditTextImeBackListener {
	void onImeBack();
}
