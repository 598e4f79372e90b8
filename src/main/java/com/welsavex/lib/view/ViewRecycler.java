/*
 * Strips a view tree of listeners, drawables, caches and children so their resources can be
 * released, optionally recycling bitmaps too. recycleView works on one view, then calls itself on
 * each child before removing them. recycleDrawable handles each drawable that is detached.
 */
package com.welsavex.lib.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * View Recycler
 */
public final class ViewRecycler {

    /**
     * Recycles the bitmap only when asked, swallowing any failure, and detaches the callback of
     * any non-null drawable so it no longer refers back to the view.
     */
    private static void recycleDrawable(Drawable drw, boolean isClearBitmap) {
        if (drw != null) {
            if ((drw instanceof BitmapDrawable) && isClearBitmap) {
                try {
                    if (((BitmapDrawable) drw).getBitmap() != null) {
                        ((BitmapDrawable) drw).getBitmap().recycle();
                    }
                } catch (Exception e) {
                }
            }
            drw.setCallback(null);
        }
    }

    public static void recycleView(View view, boolean isClearBitmap) {
        if (view == null) {
            return;
        }

        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
        }

        // A recycled bitmap cannot be drawn again, so pass true only when nothing else still uses
        // these bitmaps.
        if (isClearBitmap) {
            Bitmap cachedBitmap = view.getDrawingCache();
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                cachedBitmap.recycle();
            }
        }

        recycleDrawable(view.getBackground(), isClearBitmap);
        view.setBackground(null);

        boolean isAdapter = view instanceof AdapterView;
        // AdapterView rejects setOnClickListener and removeAllViews with an exception, so both are
        // skipped for it.
        if (!isAdapter) {
            view.setOnClickListener(null);
        }

        view.setOnTouchListener(null);
        view.destroyDrawingCache();
        view.clearAnimation();
        view.removeCallbacks(null);

        if (view instanceof ViewGroup) {
            ViewGroup viewgroup = ((ViewGroup) view);
            int childCount = viewgroup.getChildCount();
            // Children are recycled before removeAllViews, which would otherwise detach them
            // before they are visited.
            for (int i = 0; i < childCount; ++i) {
                View child = viewgroup.getChildAt(i);
                recycleView(child, isClearBitmap);
            }
            if (!isAdapter) {
                viewgroup.removeAllViews();
            }
        }
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            recycleDrawable(iv.getDrawable(), isClearBitmap);
            iv.setImageDrawable(null);
            iv.setImageBitmap(null);
        }
    }
}
