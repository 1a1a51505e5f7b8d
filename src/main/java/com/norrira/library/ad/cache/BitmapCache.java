package com.norrira.library.ad.cache;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.List;

/**
 * Looks up the image loader's memory cache by image URL, so a bitmap that ResourceUtils.loadBitmap
 * fetched is found again under its URL.
 */
public class BitmapCache {

    /**
     * Created on the first getInstance call and kept for the process.
     */
    private static BitmapCache instance = null;

    public static synchronized BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public boolean contains(String url) {
        return getBitmap(url) != null;
    }

    public Bitmap getBitmap(String url) {
        // Several cached sizes of one URL may match; the first is taken, and null is returned when
        // there is none.
        List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache());
        return bitmaps.isEmpty() ? null : bitmaps.get(0);
    }
}
