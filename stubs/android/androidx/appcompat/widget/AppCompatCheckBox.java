// Stand-in for androidx.appcompat.widget.AppCompatCheckBox (AndroidX AppCompat): the framework CheckBox with the same constructors.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class AppCompatCheckBox extends CheckBox {

    public AppCompatCheckBox(Context context) {
        this(context, null);
    }

    public AppCompatCheckBox(Context context, AttributeSet attrs) {
        // The library uses its own checkboxStyle attribute and supports buttonTint; this stub does
        // neither.
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public AppCompatCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
