/*
 * Wraps a decoded bitmap with its width and height, read once at construction; the bitmap must be
 * non-null.
 */
package co.obvevan.epgapp;

// One cached image of the guide grid (a channel's black icon or promo) and its size.

import android.graphics.Bitmap;

public class EpgImageCacheItem {
    public Bitmap bitmap;
    public int width;
    public int height;

    public EpgImageCacheItem(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }
}
