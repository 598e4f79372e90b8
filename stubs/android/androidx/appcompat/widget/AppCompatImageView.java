// Stand-in for androidx.appcompat.widget.AppCompatImageView (AndroidX AppCompat): the framework ImageView with the same constructors.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Unlike the library class, this stub does not read app:srcCompat or the image tint attributes.
 */
public class AppCompatImageView extends ImageView {

    public AppCompatImageView(Context context) {
        this(context, null);
    }

    public AppCompatImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
