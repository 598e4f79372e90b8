/*
 * Caches up to maxSize drawables by string key, evicting the least recently used one. Each
 * drawable that leaves the cache has its callback cleared.
 */
package jp.ralvovik.v2.theme;

import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;

/**
 * Drawable キャッシュ。
 */
public class DrawableCache extends LruCache<String, Drawable> {
    /**
     * @param maxSize キャッシュする最大件数
     */
    public DrawableCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, Drawable oldValue, Drawable newValue) {
        // callback の参照を解除する。
        if (oldValue != null) {
            // entryRemoved runs on eviction, on removal and on replacement by put, so the callback
            // is cleared in every case.
            oldValue.setCallback(null);
        }
    }
}
