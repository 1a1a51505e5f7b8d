package com.norrira.library.util.view;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Paints a view's background: fill colour, border colour and width, and corner radius in pixels,
 * or a pill shape whose ends are half circles.
 */
public class BackgroundDelegate {

    private final View view;
    private final GradientDrawable drawable = new GradientDrawable();
    private int borderColor = Color.TRANSPARENT;
    private int borderWidth = 0;
    private int cornerRadius = 0;
    private boolean rounded = false;

    public BackgroundDelegate(View view) {
        this.view = view;
        // The view's own background stays until the first setter calls apply.
        drawable.setColor(Color.TRANSPARENT);
    }

    public void setBackgroundColor(int color) {
        drawable.setColor(color);
        apply();
    }

    public void setBorderColor(int color) {
        borderColor = color;
        apply();
    }

    public void setBorderWidth(int width) {
        borderWidth = width;
        apply();
    }

    public void setCornerRadius(int radius) {
        cornerRadius = radius;
        apply();
    }

    public void setRounded(boolean rounded) {
        this.rounded = rounded;
        apply();
    }

    // The drawable clamps its radius to half the shorter side, which makes the pill.
    private void apply() {
        // A width of 0 draws no border, whatever the border colour.
        drawable.setStroke(borderWidth, borderColor);
        drawable.setCornerRadius(rounded ? Float.MAX_VALUE : cornerRadius);
        // The background is set once. Later changes alter the same drawable and only need a
        // redraw.
        if (view.getBackground() != drawable) {
            view.setBackground(drawable);
        }
        view.invalidate();
    }
}
