// Stand-in for androidx.appcompat.widget.AppCompatEditText (AndroidX AppCompat): the framework EditText with the same constructors.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class AppCompatEditText extends EditText {

    public AppCompatEditText(Context context) {
        this(context, null);
    }

    public AppCompatEditText(Context context, AttributeSet attrs) {
        // The library uses its own editTextStyle attribute and adds background tinting; this stub
        // does neither.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public AppCompatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
