package com.norrira.library.config;

/**
 * A width and height in pixels: an ad's requested size, a view's size or the screen's.
 */
public class AdSettings {
    public int width;
    public int height;

    /**
     * Width comes first. Any int is kept, including zero.
     */
    public AdSettings(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
