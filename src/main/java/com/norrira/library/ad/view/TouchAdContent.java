/*
 * Turns an existing container into a tappable ad instead of building its own view: attach tracks
 * the container and reports taps on it when GroupAdView finds matching content there. prepare
 * loads an icon, an image and a creative, and succeeds only when all three bitmaps exist. detach
 * drops the container's touch listener and restarts tracking with the containers that remain.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norrira.library.ad.AdMaterial;
import com.norrira.library.models.rest.NorriraModels;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class TouchAdContent extends AbstractAdContent {
    private Context context;
    private ArrayList<WeakReference<View>> views;


    public TouchAdContent(Context context, NorriraModels.Adobj content) {
        super(context, content);
        this.context = context;
        views = new ArrayList<>();
    }

    @Override
    public void attach(ViewGroup container) {
        super.attach(container);
        removeViews(container);

        // Without matching content the container is neither tracked nor given a touch listener,
        // although any earlier entry for it was already removed above.
        if (GroupAdView.hasMatchingContent(container, getController())) {
            views.add(new WeakReference<View>(container));
            getController().trackViews(2000, views);

            container.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Taps report on ACTION_UP as fractions of the container's size, such as 0.25
                    // for x 100 in a 400-pixel-wide container; returning true consumes every event
                    // so the up keeps arriving.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        float x = event.getX(), y = event.getY();
                        float xPct = x / v.getWidth(), yPct = y / v.getHeight();

                        if (getContentListener() != null) {
                            getContentListener().onAdContentSelected(TouchAdContent.this, xPct, yPct);
                        }
                    }
                    return true;
                }
            });

        }
    }

    @Override
    public void detach(ViewGroup container) {
        super.detach(container);
        removeViews(container);
        getController().stopTracking();
        getController().trackViews(2000, views);
    }

    // Releases tracked containers matching the given host, or all of them when it is null
    private void removeViews(ViewGroup hostView) {
        ArrayList<WeakReference<View>> removeList = new ArrayList();
        for (WeakReference<View> view : views) {
            // The tracked view is the container itself, so it is compared directly rather than
            // through its parent; a null host releases every entry.
            if (hostView == null || view.get() == null || hostView == view.get()) {
                removeList.add(view);
            }
        }
        for (WeakReference<View> view : removeList) {
            if (view.get() != null) {
                view.get().setOnTouchListener(null);
            }
            views.remove(view);
        }
    }

    /**
     * Requests an icon at 85, an image at 612 and a creative at 816; ok needs all three bitmaps.
     */
    @Override
    public void prepare(final PreparedListener listener) {
        getController().initProgress();
        getController().loadIcon(85);
        getController().loadImage(612);
        getController().loadCreative(816);
        getController().loadAll(new AdMaterial.DoneCallback() {
            @Override
            public void onDone() {
                boolean ok = getController().getIconBitmap() != null && getController().getImgBitmap() != null &&
                        getController().getCrtBitmap() != null;
                listener.onPrepared(TouchAdContent.this, ok);
                onVisibilityChanged(ok);
            }
        });
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {

    }

    /**
     * The three apply methods ignore their values, since this content has no view of its own to
     * style.
     */
    @Override
    protected void applyTextColors(int titleColor, int captionColor, int bodyColor) {
    }

    @Override
    protected void applyBackgroundColor(int color) {
    }

    @Override
    protected void applyImageResource(int resourceId, ImageView.ScaleType scaleType) {
    }
}
