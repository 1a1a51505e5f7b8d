package com.norrira.library.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class Constants {

    /**
     * HH is the 24-hour clock. Used by DateUtils for formatting and parsing.
     */
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Size asked for with native contents: the reference size of the default native template.
     */
    public static class AdSize {
        /**
         * A 750 by 240 reference size, a width-to-height ratio of 3.125.
         */
        public static final int WIDTH = 750;
        public static final int HEIGHT = 240;
    }

    /**
     * Loaded images stay in the memory cache, where BitmapCache finds them by their URL.
     */
    public static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();
}
