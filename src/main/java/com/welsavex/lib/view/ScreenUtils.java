/*
 * Reads display sizes and a tablet test from the platform: real metrics for the whole display, and
 * resource metrics for the app's window.
 */
package com.welsavex.lib.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * Screen size helpers. Sizes are in pixels for the current orientation.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * A fresh DisplayMetrics on every call, filled from the default display's real size, which
     * includes the areas the system bars cover.
     */
    private static DisplayMetrics getRealMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    /**
     * Full width of the display, system bars included.
     */
    public static int getScreenWidth(Context context) {
        return getRealMetrics(context).widthPixels;
    }

    /**
     * Full height of the display, system bars included.
     */
    public static int getScreenHeight(Context context) {
        return getRealMetrics(context).heightPixels;
    }

    /**
     * Width available to the app window, without the system bars at the side.
     */
    public static int getWindowWidth(Context context) {
        // Resource metrics rather than real metrics, so the result can be smaller than
        // getScreenWidth when system bars take space.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * A device whose smallest width is 600dp or more counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
