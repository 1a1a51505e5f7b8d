/*
 * Decodes the library's logo and footer drawables on first request and keeps each for the process;
 * it reads resources through AppContext.context, so AppContext.init must run first.
 */
package com.norrira.library.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.norrira.library.R;
import com.norrira.library.util.AppContext;

/**
 * The library's own images: the logo over the interstitial image and the footer.
 */
public class BitmapHolder {

    private static Bitmap primary;
    private static Bitmap secondary;

    /**
     * Synchronized so two first callers decode the resource only once.
     */
    public static synchronized Bitmap getPrimaryBitmap() {
        if (primary == null) {
            primary = BitmapFactory.decodeResource(AppContext.context.getResources(), R.drawable.norrira_logo);
        }
        return primary;
    }

    public static synchronized Bitmap getSecondaryBitmap() {
        if (secondary == null) {
            secondary = BitmapFactory.decodeResource(AppContext.context.getResources(), R.drawable.norrira_footer);
        }
        return secondary;
    }
}
