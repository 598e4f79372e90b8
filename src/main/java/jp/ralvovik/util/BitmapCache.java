/*
 * Renders a fixed list of drawable resources into ARGB bitmaps once and keeps them in a public map
 * keyed by resource id, for chart code to look up by the same id.
 */
package jp.ralvovik.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import jp.co.okasan_online.activefx.demo.R;

/**
 * The chart's icon bitmaps, keyed by drawable resource id. The owner recycles them when the
 * screen is destroyed.
 */
public class BitmapCache {

    private static final int[] ICONS = {
            R.drawable.baseline_filter_1_white_24,
    };

    /**
     * Keyed by the same ids as ICONS and empty until loadIcons runs.
     */
    public final Map<Integer, Bitmap> bitmaps = new HashMap<>();

    public BitmapCache() {
    }

    /**
     * Draws each chart icon into a bitmap of its intrinsic size, so vector drawables work too.
     */
    public void loadIcons(Resources res) {
        for (int id : ICONS) {
            Drawable d = res.getDrawable(id, null);
            // A drawable with no intrinsic size reports -1, so each side is clamped to at least 1
            // pixel because createBitmap rejects a zero or negative size.
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            d.draw(canvas);
            bitmaps.put(id, bmp);
        }
    }
}
