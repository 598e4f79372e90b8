/*
 * Adjusts packed ARGB colour ints: a static helper swaps the alpha byte and an instance helper
 * lightens RGB while keeping alpha.
 */
package jp.ralvovik.util;

import android.graphics.Color;

public class ColorUtils {

    public ColorUtils() {
    }

    /**
     * The same colour with its alpha channel replaced by alpha (0..255).
     */
    public static int withAlpha(int color, int alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    /**
     * A lighter colour for the pressed state: each channel moves a third of the way to white.
     */
    public int brighten(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Integer division keeps each channel in 0..255, e.g. r = 0 gives 85, r = 100 gives 151
        // and r = 255 stays 255.
        return Color.argb(Color.alpha(color), r + (255 - r) / 3, g + (255 - g) / 3, b + (255 - b) / 3);
    }
}
