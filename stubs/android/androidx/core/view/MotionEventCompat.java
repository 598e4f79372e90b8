// Stand-in for androidx.core.view.MotionEventCompat (AndroidX Core): hands the call to MotionEvent.
package androidx.core.view;

import android.view.MotionEvent;

public final class MotionEventCompat {

    public static int getActionMasked(MotionEvent event) {
        return event.getActionMasked();
    }
}
