package com.norrira.library.util;

import android.graphics.Color;

public class ColorUtils {

    public static int rgb(int red, int green, int blue) {
        return Color.rgb(red, green, blue);
    }

    /**
     * Reads #RRGGBB and #AARRGGBB.
     */
    public static int parseColor(String color) {
        // Color names are also accepted; unknown text throws IllegalArgumentException.
        return Color.parseColor(color);
    }

    /**
     * Fill of the close label: a light grey under its dark text.
     */
    public static int getCloseBackgroundColor() {
        // ARGB with alpha 0xE6, about 90% opaque.
        return 0xE6F0F0F0;
    }

    /**
     * Background of the ad mark, under white text.
     */
    public static int getThemeColor() {
        return 0xFF4B8BE5;
    }

    /**
     * Same value as getThemeColor.
     */
    public static int getProgressColor() {
        return 0xFF4B8BE5;
    }

    public static int getProgressTrackColor() {
        return 0xFFD0D0D0;
    }
}
