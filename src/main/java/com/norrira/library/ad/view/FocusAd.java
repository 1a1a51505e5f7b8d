/*
 * Focus-style ad filled from a template layout, like BannerAd, but it also sets a subtitle and a
 * creative image. getView builds a fresh layout on every call. attach places a view in a container
 * and records it as a weak reference, and the whole list is handed to the controller for tracking.
 * detach removes this ad's views from a container and tracks whatever views remain. Styling
 * setters only store values, which every later getView applies.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norrira.library.config.AdSettings;
import com.norrira.library.ad.AdMaterial;
import com.norrira.library.ad.cache.TemplateImage;
import com.norrira.library.ad.cache.TemplateLoader;
import com.norrira.library.models.rest.NorriraModels;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class FocusAd extends FocusBaseAd {

    /**
     * Weak references to views placed by attach, so views released elsewhere can be collected; the
     * same list is handed to trackViews.
     */
    private ArrayList<WeakReference<View>> views = new ArrayList<WeakReference<View>>();

    private int titleColor = Integer.MIN_VALUE;
    private int descColor = Integer.MIN_VALUE;
    private int ctaColor = Integer.MIN_VALUE;
    private int backgroundColor = Integer.MIN_VALUE;
    private int imageResource = Integer.MIN_VALUE;
    private ImageView.ScaleType imageScaleType;

    public FocusAd(Context context, NorriraModels.Adobj adobj, AdSettings size) {
        super(context, adobj, size);
    }

    /**
     * Earlier views in this container are removed first, so attaching twice leaves one copy.
     * Tracking then restarts over all remaining views.
     */
    @Override
    public void attach(ViewGroup container) {
        super.attach(container);
        removeViewsFrom(container);
        View view = getView();
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        views.add(new WeakReference<View>(view));
        getController().trackViews(2000, views);
    }

    /**
     * Tracking is stopped and then restarted over the remaining list, so views still attached to
     * other containers stay tracked.
     */
    @Override
    public void detach(ViewGroup container) {
        super.detach(container);
        removeViewsFrom(container);
        getController().stopTracking();
        getController().trackViews(2000, views);
    }

    /**
     * Selected references are collected first and removed in a second pass, because removing from
     * views while iterating it would throw ConcurrentModificationException.
     */
    private void removeViewsFrom(ViewGroup container) {
        ArrayList<WeakReference<View>> viewsToRemove = new ArrayList<WeakReference<View>>();

        for (WeakReference<View> weakViewRef : views) {
            // A null container selects every view, and cleared references are always dropped.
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
        getController().loadLayout();
        // The creative is requested at 85% of the ad width, e.g. 720 gives 612.
        getController().loadCreative((int) (adSize.width * 0.85f));
        getController().loadAll(new AdMaterial.DoneCallback() {
            public void onDone() {
                // The icon is not required, so the logo may receive whatever icon bitmap the
                // controller holds, possibly none.
                boolean success = (getController().getCrtBitmap() != null && getController().getLayout() != null);
                listener.onPrepared(FocusAd.this, success);
                onVisibilityChanged(success);
            }
        });
    }

    @Override
    protected void onVisibilityChanged(boolean isVisible) {
    }

    /**
     * Each call returns a new layout with a new touch listener; callers that need one shared view
     * must keep their own reference.
     */
    @Override
    public View getView() {
        RelativeLayout layout = new RelativeLayout(context);


        //广告 View
        View view = TemplateLoader.load(context, getController().getLayout());
        TemplateLoader.layout(context, getController().getLayout(), view, adSize.width, adSize.height);
        TemplateLoader.AdViews viewWrappers = TemplateLoader.findAdViews(view);

        if (viewWrappers.title != null) {
            viewWrappers.title.setText(getController().getTitle());
        }

        if (viewWrappers.subTitle != null) {
            viewWrappers.subTitle.setText(getController().getSubtitle());
        }

        if (viewWrappers.content != null) {
            viewWrappers.content.setText(getController().getContent());
        }

        if (viewWrappers.logo != null) {
            viewWrappers.logo.setImageBitmap(getController().getIconBitmap());
        }

        if (viewWrappers.extImage != null) {
            viewWrappers.extImage.setImageBitmap(getController().getCrtBitmap());
        }

        // Integer.MIN_VALUE means not set.
        if (titleColor != Integer.MIN_VALUE && viewWrappers.title != null) {
            viewWrappers.title.setTextColor(titleColor);
        }
        if (descColor != Integer.MIN_VALUE && viewWrappers.content != null) {
            viewWrappers.content.setTextColor(descColor);
        }
        // The cta color is applied to the subtitle view.
        if (ctaColor != Integer.MIN_VALUE && viewWrappers.subTitle != null) {
            viewWrappers.subTitle.setTextColor(ctaColor);
        }
        if (backgroundColor != Integer.MIN_VALUE && viewWrappers.background != null) {
            if (viewWrappers.background instanceof TemplateImage) {
                ((TemplateImage) viewWrappers.background).getDelegate().setBackgroundColor(backgroundColor);
            } else {
                viewWrappers.background.setBackgroundColor(backgroundColor);
            }
            // defaultBackground is used here without a null check, so a template that sets a
            // background color must also provide a default background view.
            viewWrappers.defaultBackground.setVisibility(View.INVISIBLE);
        }

        if (imageResource != Integer.MIN_VALUE && viewWrappers.background != null) {
            viewWrappers.background.setImageResource(imageResource);
            viewWrappers.background.setScaleType(imageScaleType);
            viewWrappers.defaultBackground.setVisibility(View.INVISIBLE);
        }

        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(adSize.width, adSize.height);
        viewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layout.addView(view, viewParams);

        // On ACTION_UP, the tap position is reported as fractions of the template view's size;
        // every event is consumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();
                    float xRatio = x / v.getWidth();
                    float yRatio = y / v.getHeight();
                    if (getContentListener() != null) {
                        getContentListener().onAdContentSelected(FocusAd.this, xRatio, yRatio);
                    }
                }
                return true;
            }
        });

        return layout;
    }

    @Override
    protected void applyTextColors(int titleColor, int ctaColor, int descColor) {
        this.titleColor = titleColor;
        this.descColor = descColor;
        this.ctaColor = ctaColor;
    }

    @Override
    protected void applyBackgroundColor(int bgColor) {
        this.backgroundColor = bgColor;
    }

    @Override
    protected void applyImageResource(int resId, ImageView.ScaleType scaleType) {
        this.imageResource = resId;
        this.imageScaleType = scaleType;
    }
}
