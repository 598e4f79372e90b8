/*
 * Callbacks used by ImeSwitchableEditText: onClick for tap mode, getSourceText when editing
 * starts, and completeEditText for the text shown after editing.
 */
package jp.ralvovik.v2.ui.common;

import android.view.View;

import jp.ralvovik.model.Dates;

public interface ImeSwitchableEditTextListener extends View.OnClickListener {
	@Override
	void onClick(View view);

	String completeEditText(ImeSwitchableEditText editText, String value);

	String getSourceText(ImeSwitchableEditText editText);

	void setImeType(ImeSwitchableEditText editText, Dates.InputMode imeType);
}
