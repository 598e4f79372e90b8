/*
 * A numeric EditText that either lets the listener handle taps (not focusable) or accepts direct
 * keyboard entry. setup must run first, because it stores the listener that the focus and keyboard
 * methods call. When focus arrives, it installs a digit-limiting filter, saves the current text
 * and shows the listener's source text. When focus leaves, it removes the filter, rounds the text
 * down to the scale, shows the listener's completed text and hides the keyboard.
 */
package jp.ralvovik.v2.ui.common;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.math.BigDecimal;

import jp.ralvovik.model.Dates;
import jp.ralvovik.v2.ui.order.common.OrderUtils;
import jp.ralvovik.v2.util.NumberUtil;

/**
 * Activity Control focus status of EditText, and show/hide Keyboard
 */
public class ImeSwitchableEditText extends EditText {

	private ImeSwitchableEditTextListener mListener;
	/**
	 * Non-null only from focus gain until a pre-IME key event or focus loss; while it is set,
	 * getValueAsDecimal reads this saved text instead of the live text.
	 */
	private String valueBeforeEdit;
	/**
	 * Zero means no digit-count filter for integer input.
	 */
	private int maxLength = 0;
	/**
	 * Number of decimal places; above zero, decimal input and the decimal filter are enabled.
	 */
	private int mScale = 0;

	public ImeSwitchableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ImeSwitchableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImeSwitchableEditText(Context context) {
		super(context);
	}

	public int getScale() {
		return this.mScale;
	}

	@Deprecated
	public String getValue() {
		String value = getText().toString().trim();
		// Text that does not parse falls back to pipsToRate(0, scale) for decimals, or to "0" for
		// integers.
		if (this.mScale > 0) {
			if (!NumberUtil.tryParseFloat(value)) {
				value = OrderUtils.pipsToRate(0, this.mScale);
			}
		} else if (!NumberUtil.tryParseInt(value)) {
			value = "0";
		}

		return value;
	}

	public Dates.DecimalField getValueAsDecimal() {
		String value = valueBeforeEdit == null ? this.getText().toString() : valueBeforeEdit;
		String valueTrim = value.trim();
		// Everything but digits, dots and minus signs is stripped, so " 1,234.5 " becomes
		// "1234.5".
		String valueRegex = valueTrim.replaceAll("[^\\-\\.\\d]", "");
		String text = this.mScale > 0 ? (NumberUtil.tryParseFloat(valueRegex) ? valueRegex : OrderUtils.pipsToRate(0, this.mScale)) : valueRegex;
		Dates.DecimalField valueParse = Dates.DecimalField.parse(text);
		if (valueParse != null) {
			return valueParse;
		}
		// If parsing fails, returns zero at the current scale.
		return new Dates.DecimalField(0L, this.mScale);
	}

	/**
	 * handle hidden KeyBoard
	 */
	public void handleHiddenKeyBoard() {

		String scale = null;
		// A lone "." or "-" would make BigDecimal throw, so it is treated like empty text and
		// becomes zero; any other non-numeric text still throws NumberFormatException.
		if (this.getText().toString().length() > 0
				&& !this.getText().toString().equals(".")
				&& !this.getText().toString().equals("-")) {
			// ROUND_DOWN truncates toward zero: with scale 2, "1.239" becomes "1.23" and "-1.239"
			// becomes "-1.23".
			scale = new BigDecimal(this.getText().toString()).setScale(this.mScale, BigDecimal.ROUND_DOWN).toString();
		} else {
			scale = new BigDecimal(0).setScale(this.mScale, BigDecimal.ROUND_DOWN).toString();
		}

		// mListener is set only by setup, so calling this before setup throws
		// NullPointerException.
		this.setText(this.mListener.completeEditText(this, scale));

		InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null) {
			inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
		}
	}

	public void handleShowKeyBoard() {
		this.setText(this.mListener.getSourceText(this));
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == 1) {
			// Clearing focus triggers the focus listener, which formats the text and hides the
			// keyboard.
			this.clearFocus();
		}

		// Runs for every pre-IME key event, so after any key getValueAsDecimal reads the live
		// text.
		valueBeforeEdit = null;
		return super.dispatchKeyEvent(event);
	}

	public void setImeType(int value) {
		// 0: タップでリスナーに入力を任せる, 1: IMEで直接入力
		if (value == 0) {
			// Mode 0 makes the field non-focusable so taps go to the listener; values other than 0
			// and 1 leave the current mode unchanged.
			this.setOnClickListener(this.mListener);
			this.setFocusable(false);
		} else if (value == 1) {
			this.setOnClickListener(null);
			this.setFocusable(true);
		}

	}

	public void setMaxLength(int value) {
		this.maxLength = value;
	}

	public void setScale(int value) {
		this.mScale = value;
		int inputType = getInputType();
		int inputTypeSign = inputType;
		// The decimal flag is only ever added, so setting the scale back to 0 keeps an already-set
		// decimal flag.
		if (value > 0) {
			inputTypeSign = inputType | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		}
		setInputType(inputTypeSign);
	}

	public void setup(ImeSwitchableEditTextListener listener, int imeType) {
		this.setup(listener, imeType, 0, false);
	}

	public void setup(ImeSwitchableEditTextListener listener, int imeType, int scale) {
		this.setup(listener, imeType, scale, false);
	}

	public void setup(ImeSwitchableEditTextListener listener, int imeType, int scale, boolean disableSuggestion) {

		final ImeSwitchableEditText text = this;

		this.mListener = listener;
		this.setImeType(imeType);
		// Set directly, not through setScale, because the input type is rebuilt from scratch
		// below.
		this.mScale = scale;
		int inputTypeNum = (scale > 0) ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL :
				InputType.TYPE_CLASS_NUMBER;
		// disableSuggestion only adds the signed-number flag here.
		this.setInputType(disableSuggestion ? inputTypeNum | InputType.TYPE_NUMBER_FLAG_SIGNED :  inputTypeNum);
		this.setImeOptions(268435462);

		// Finishing entry from the keyboard clears focus, which runs the focus-loss formatting;
		// returning false lets default editor handling continue.
		this.setOnEditorActionListener((OnEditorActionListener) (view, i, keyEvent) -> {
            text.clearFocus();
            return false;
        });
		this.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) {
				InputFilter filter = null;
				if (text.mScale > 0) {
					filter = (InputFilter) (source, startFilter, endFilter, dest, dstart, dend) -> {
                        // The integer part may have 6 - scale digits, raised to the current
                        // integer length if the text is already longer; with scale 3, "123.456" is
                        // accepted but typing a fourth integer digit is rejected.
                        int limitDecimalLength = 6 - text.mScale;
                        if (!text.getText().toString().equals("")) {
                            int decimalIndex = text.getText().toString().indexOf(".");
                            if (decimalIndex > limitDecimalLength) {
                                limitDecimalLength = decimalIndex;
                            }
                        }

                        String strOld = dest.toString();
						// Builds the text as it would read after the edit, so the whole result is
						// checked against the pattern, not just the inserted characters.
						String strNew = strOld.substring(0, dstart) + source + strOld.substring(dend);
                        if (strNew.matches(String.format("^\\d{0,%d}(\\.\\d{0,%d})?$", limitDecimalLength, text.mScale))) {
                            return source;
                        } else {
                            // Returning an empty string rejects the inserted characters and leaves
                            // the text unchanged.
                            return "";
                        }
                    };
				} else if (text.maxLength > 0) {
					filter = (InputFilter) (source, startFilter, endFilter, dest, dstart, dend) -> {
                        // Allows an optional leading minus and up to maxLength digits, or more if
                        // the current text already has more digits.
                        int limitDecimalLength = text.maxLength;
                        if (!text.getText().toString().equals("")) {
							String srcNotContainMinus = text.getText().toString().replace("-", "");
                            if (srcNotContainMinus.length()  > limitDecimalLength) {
                                limitDecimalLength = srcNotContainMinus.length();
                            }
                        }
                        String strOld = dest.toString();
                        String strNew = strOld.substring(0, dstart) + source + strOld.substring(dend);
                        if (strNew.matches(String.format("^[-]?\\d{0,%d}$", limitDecimalLength))) {
                            return source;
                        } else {
                            return "";
                        }
                    };
				}

				if (filter != null) {
					text.setFilters(new InputFilter[]{filter});
				}
				// Saved before handleShowKeyBoard replaces the text with the listener's source
				// text.
				text.valueBeforeEdit = text.getText().toString();
				text.handleShowKeyBoard();
			} else {
				if (text.mScale > 0 || text.maxLength > 0) {
					// Filters are removed before handleHiddenKeyBoard sets the formatted text, so
					// that text cannot be rejected; this clears every filter on the view.
					text.setFilters(new InputFilter[0]);
				}
				text.valueBeforeEdit = null;
				text.handleHiddenKeyBoard();
			}
		});
	}

	public void setup(ImeSwitchableEditTextListener listener, int imeType, boolean disableSuggestion) {
		this.setup(listener, imeType, 0, disableSuggestion);
	}
}
