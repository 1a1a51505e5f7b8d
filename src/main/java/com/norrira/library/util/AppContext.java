package com.norrira.library.util;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.norrira.library.image.AppInfoHolder;
import com.norrira.library.image.LocalStore;

/**
 * Holds the application context. The app calls init once before it uses the library, then sets
 * AppInfo's app id and publisher id and the ad server's address in ApiEndpoints.
 */
public class AppContext {

    public static Context context;

    public static void init(Context context) {
        // Only the application context is kept, so no activity is held past its life.
        AppContext.context = context.getApplicationContext();
        LocalStore.init(AppContext.context);
        AppInfoHolder.init(AppContext.context);
        // BitmapCache and Constants.displayOptions depend on this loader's memory cache.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(AppContext.context));
    }
}
