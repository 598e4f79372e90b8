/*
 * Wraps an inflated layout that holds a text field and an eye button, and reads an optional hint
 * and maximum length from XML attributes. Every constructor ends in the three-argument one, which
 * inflates the layout, applies the attributes and wires the eye button to switch the field between
 * password and visible text.
 */
package jp.ralvovik.v2.ui.common.layout;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.welsavex.lib.ResourceIds;
import jp.co.okasan_online.activefx.demo.R;

/**
 * An editting password view that includes a [input] and an [eye-button]. When
 * click, the eye-button toggle the input from SECURE to TEXT mode. This
 * view use `secure_edit_text_view` layout.
 */
public final class SecureEditTextView extends FrameLayout {
    public SecureEditTextView(Context context) {
        this(context, null, 0);
    }

    public SecureEditTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecureEditTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs,defStyle);
        // Inflating into this frame has to happen first, because every later findViewById call
        // looks up the edit_text and eye_button views inside it.
        LayoutInflater.from(context).inflate(R.layout.secure_edit_text_view, this);
		Resources.Theme themeObject = context.getTheme();
		int[] styleableObject = ResourceIds.Styleable.SecureEditTextView;
        TypedArray styles =
                themeObject.obtainStyledAttributes(
                    attrs,
					styleableObject,
                    0,
                    0
                );

        try {
            // Index 0 of the styleable array is read as the hint and index 1 as the maximum
            // length.
            CharSequence hint = styles.getText(0);

            // The hint is applied only when it is non-null and non-empty, so the layout's own hint
            // is kept otherwise.
            if (!(hint != null && hint.length() != 0 ? false : true)) {
                EditText editText =
                        (EditText) findViewById(ResourceIds.ViewIds.edit_text);
                editText.setHint(hint);
            }

            // A value of -1 means the attribute is not set, and it becomes null so that no filter
            // is added. Any other value, such as 8, replaces the field's filters with a single
            // LengthFilter that caps input at 8 characters.
            Integer maxLength = styles.getInt(1, -1);
            if (!(((Number) maxLength).intValue() != -1)) {
                maxLength = null;
            }
            if (maxLength != null) {
                int length = ((Number) maxLength).intValue();
                EditText editText =
                        (EditText) findViewById(ResourceIds.ViewIds.edit_text);
                editText.setFilters(new InputFilter.LengthFilter[]{
                        new InputFilter.LengthFilter(length)});
            }
        } finally {
            // Recycling in finally returns the TypedArray even if applying an attribute throws.
            styles.recycle();
        }

        ((ImageButton) findViewById(ResourceIds.ViewIds.eye_button)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        EditText editText =
                                (EditText) findViewById(ResourceIds.ViewIds.edit_text);
                        // A disabled field ignores taps, so the button's selected state stays in
                        // step with the input type.
                        if (!editText.isEnabled()) {
                            return;
                        }
                        // The selected state is the visibility flag: selected shows plain text
                        // without suggestions, and unselected masks the text as a password.
                        view.setSelected(view.isSelected() ? false : true);

                        EditText editText2 =
                                (EditText) findViewById(ResourceIds.ViewIds.edit_text);
                        editText2.setInputType(view.isSelected() ?
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS :
                                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                });
    }

    /**
     * Looks the field up on every call rather than caching it.
     */
    public final EditText getEditText() {
        EditText editText = (EditText) findViewById(ResourceIds.ViewIds.edit_text);
        return editText;
    }
}
