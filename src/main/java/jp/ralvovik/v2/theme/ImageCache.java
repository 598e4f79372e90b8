/*
 * Limits cached bitmaps by their total bytes rather than by entry count, because sizeOf charges
 * each bitmap its byte count.
 */
package jp.ralvovik.v2.theme;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

/**
 * 画像キャッシュ。
 */
public class ImageCache extends LruCache<String, Bitmap> {
    /**
     * @param maxSize キャッシュの最大サイズ (バイト数)
     */
    public ImageCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // For example, a 100×100 ARGB_8888 bitmap costs 40,000 bytes. This value must stay
        // constant while the bitmap is cached.
        return value.getByteCount();
    }

    /**
     * Removed bitmaps are left untouched.
     */
    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        // 特にクリーンアップは不要。
    }
}
