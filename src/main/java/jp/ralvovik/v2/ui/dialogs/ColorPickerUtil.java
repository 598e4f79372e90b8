/*
 * Converts a packed colour int into a new three-element hue, saturation and value array through
 * Color.colorToHSV. It is reachable both through the Companion instance and through a static
 * wrapper.
 */
package jp.ralvovik.v2.ui.dialogs;

import android.graphics.Color;

import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;

public final class ColorPickerUtil {
    public static final Companion Companion = new Companion(null);

    /**
     * Static form of Companion.getHSB for callers that cannot reach the Companion field.
     */
    @NotNull
    public static final float[] getHSB(int color) {
        return Companion.getHSB(color);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored; this only delegates to the private constructor for the
         * single Companion instance.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        @NotNull
        public final float[] getHSB(int color) {
            float[] hsb = new float[3];
            Color.colorToHSV(color, hsb);
            return hsb;
        }
    }
}
