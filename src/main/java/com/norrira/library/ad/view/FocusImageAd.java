/*
 * Image-only focus ad. prepare loads one image at 85% of the ad width and reports success when
 * that image is present. getView builds a new white layout on each call: a stretched full-size
 * image, plus a small label pinned to the top-right corner. attach and detach manage views through
 * the same weak-reference list and tracking calls as FocusAd. The color and image setters are
 * ignored.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrira.library.config.AdSettings;
import com.norrira.library.ad.AdMaterial;
import com.norrira.library.util.ColorUtils;
import com.norrira.library.models.rest.NorriraModels;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FocusImageAd extends FocusBaseAd {

    /**
     * Weak references to views placed by attach; this list is what the controller tracks.
     */
    private ArrayList<WeakReference<View>> views = new ArrayList<WeakReference<View>>();
    /**
     * Points at the image view from the latest getView, or null before the first call.
     */
    private ImageView imageView;

    public FocusImageAd(Context context, NorriraModels.Adobj adobj, AdSettings size) {
        super(context, adobj, size);

    }

    @Override
    public void attach(ViewGroup container) {
        super.attach(container);
        // Earlier views in this container are removed first, so attaching twice leaves one copy.
        removeViewsFrom(container);
        View view = getView();
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        views.add(new WeakReference<View>(view));
        getController().trackViews(2000, views);
    }

    @Override
    public void detach(ViewGroup container) {
        super.detach(container);
        removeViewsFrom(container);
        // Tracking restarts over the remaining views, so copies attached to other containers stay
        // tracked.
        getController().stopTracking();
        getController().trackViews(2000, views);
    }

    private void removeViewsFrom(ViewGroup container) {
        ArrayList<WeakReference<View>> viewsToRemove = new ArrayList<WeakReference<View>>();

        for (WeakReference<View> weakViewRef : views) {
            // A null container selects every view, and cleared references are always dropped;
            // removal happens in a second pass to avoid modifying the list while iterating it.
            if (container == null || weakViewRef.get() == null || container == weakViewRef.get().getParent()) {
                viewsToRemove.add(weakViewRef);
            }
        }

        for (WeakReference<View> weakViewRef : viewsToRemove) {
            if (weakViewRef.get() != null) {
                ViewParent parent = weakViewRef.get().getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(weakViewRef.get());
                }
            }
            views.remove(weakViewRef);
        }
    }

    @Override
    public void prepare(final PreparedListener listener) {
        getController().initProgress();
        // 85% of the ad width, e.g. 720 gives 612.
        getController().loadImage((int) (adSize.width * 0.85f));
        getController().loadAll(new AdMaterial.DoneCallback() {
            public void onDone() {
                // Success depends only on the image bitmap.
                boolean success = (getController().getImgBitmap() != null);
                listener.onPrepared(FocusImageAd.this, success);
                onVisibilityChanged(success);
            }
        });
    }

    /**
     * imageView is assigned only in getView, so it points at the most recently built view; before
     * the first getView there is none yet, and getView binds the image itself.
     */
    @Override
    protected void onVisibilityChanged(boolean isVisible) {
        if (imageView != null) {
            imageView.setImageBitmap(getController().getImgBitmap());
        }
    }

    @Override
    public View getView() {

        RelativeLayout layout = new RelativeLayout(context);
        layout.setBackgroundColor(Color.WHITE);
        // The listener is on the whole layout, so a tap anywhere, including on the label, reports
        // its position as fractions of the layout size.
        layout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();
                    float xRatio = x / v.getWidth();
                    float yRatio = y / v.getHeight();
                    if (getContentListener() != null) {
                        getContentListener().onAdContentSelected(FocusImageAd.this, xRatio, yRatio);
                    }
                }
                return true;
            }
        });

        imageView = new ImageView(context);
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // FIT_XY stretches the bitmap to fill the layout, ignoring its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(getController().getImgBitmap());
        layout.addView(imageView, viewParams);

        TextView markView = new TextView(context);
        markView.setText(" 广告 ");
        // Sized in dip, so the label scales with screen density.
        markView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        markView.setTextColor(Color.WHITE);
        markView.setBackgroundColor(ColorUtils.getThemeColor());

        RelativeLayout.LayoutParams markParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Pinned to the top-right corner above the image, because it is added after the image.
        markParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        markParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layout.addView(markView, markParams);

        return layout;
    }

    /**
     * Styling does not apply to this image-only layout.
     */
    @Override
    protected void applyTextColors(int titleColor, int ctaColor, int descColor) {
    }

    @Override
    protected void applyBackgroundColor(int bgColor) {
    }

    @Override
    protected void applyImageResource(int resId, ImageView.ScaleType scaleType) {
    }
}
