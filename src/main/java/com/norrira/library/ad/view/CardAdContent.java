/*
 * Builds a card ad from a layout template. prepare loads the template and a creative image;
 * getView inflates the template, fills in text and images plus any colours or background image the
 * apply methods stored, and centres it in a new container. attach puts a fresh view into a
 * container and tracks every attached view still alive, while detach removes views and restarts
 * tracking with the rest. Taps on the card reach the content listener as fractions of the view
 * size.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norrira.library.ad.AdMaterial;
import com.norrira.library.ad.cache.TemplateImage;
import com.norrira.library.ad.cache.TemplateLoader;
import com.norrira.library.models.rest.NorriraModels;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CardAdContent extends AbstractAdContent {
    private Context context;
    /**
     * Weak references, so this list by itself keeps no view alive; cleared entries are dropped on
     * the next removeViews.
     */
    private ArrayList<WeakReference<View>> views;

    private int backgroundColor = Integer.MIN_VALUE;
    private int titleColor = Integer.MIN_VALUE;
    private int captionColor = Integer.MIN_VALUE;
    private int bodyColor = Integer.MIN_VALUE;
    private int imageResource = Integer.MIN_VALUE;
    private ImageView.ScaleType imageScaleType;

    public CardAdContent(Context context, NorriraModels.Adobj content) {
        super(context, content);
        this.context = context;
        views = new ArrayList<>();
    }

    @Override
    public void attach(ViewGroup container) {
        super.attach(container);
        // Earlier views in the same container are removed first, so attaching twice leaves one
        // card rather than two stacked; tracking then restarts with the whole list, including
        // views in other containers.
        removeViews(container);

        View trackedView = getView();
        container.addView(trackedView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        views.add(new WeakReference<View>(trackedView));

        getController().trackViews(2000, views);
    }

    @Override
    public void detach(ViewGroup container) {
        super.detach(container);
        // A null container removes every view. Tracking is stopped and restarted with what
        // remains, even when the list is now empty.
        removeViews(container);
        getController().stopTracking();
        getController().trackViews(2000, views);
    }

    // Removes tracked views hosted by the given container, or all of them when it is null
    private void removeViews(ViewGroup hostView) {
        // Matches are collected first and removed in a second pass, since removing from views
        // while iterating over it would throw ConcurrentModificationException.
        ArrayList<WeakReference<View>> removeList = new ArrayList();
        for (WeakReference<View> view : views) {
            if (hostView == null || view.get() == null || hostView == view.get().getParent()) {
                removeList.add(view);
            }
        }
        for (WeakReference<View> view : removeList) {
            // get() is read again because the referent may have been cleared since the first pass;
            // the entry is dropped either way.
            ViewParent parent = view.get() != null ? view.get().getParent() : null;
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view.get());
            }
            views.remove(view);
        }
    }

    /**
     * Success needs both the creative bitmap and the layout; the icon is not checked here.
     */
    @Override
    public void prepare(final PreparedListener listener) {
        getController().initProgress();
        getController().loadLayout();
        getController().loadCreative(816);
        getController().loadAll(new AdMaterial.DoneCallback() {
            @Override
            public void onDone() {
                boolean ok = getController().getCrtBitmap() != null && getController().getLayout() != null;
                listener.onPrepared(CardAdContent.this, ok);
                onVisibilityChanged(ok);
            }
        });
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {

    }

    @Override
    public View getView() {
        // Each call builds a new view tree, and setSize must have been called first because size
        // supplies the width and height the template is laid out with.
        RelativeLayout container = new RelativeLayout(context);

        final View content = TemplateLoader.load(context, getController().getLayout());
        TemplateLoader.layout(context, getController().getLayout(), content, size.width, size.height);

        // Any of the found views may be absent from a template, so each is filled only when
        // present.
        final TemplateLoader.AdViews views = TemplateLoader.findAdViews(content);

        if (views.title != null) {
            views.title.setText(getController().getTitle());
        }
        if (views.subTitle != null) {
            views.subTitle.setText(getController().getSubtitle());
        }
        if (views.content != null) {
            views.content.setText(getController().getContent());
        }
        if (views.logo != null) {
            views.logo.setImageBitmap(getController().getIconBitmap());
        }
        if (views.extImage != null) {
            views.extImage.setImageBitmap(getController().getCrtBitmap());
        }
        // Integer.MIN_VALUE marks a colour as unset; the int fields start there.
        if (this.titleColor != Integer.MIN_VALUE && views.title != null) {
            views.title.setTextColor(this.titleColor);
        }
        if (this.bodyColor != Integer.MIN_VALUE && views.content != null) {
            views.content.setTextColor(this.bodyColor);
        }
        if (this.captionColor != Integer.MIN_VALUE && views.subTitle != null) {
            views.subTitle.setTextColor(this.captionColor);
        }
        if (this.backgroundColor != Integer.MIN_VALUE && views.background != null) {
            // A TemplateImage background takes the colour on its delegate rather than on itself.
            if (views.background instanceof TemplateImage) {
                ((TemplateImage) views.background).getDelegate().setBackgroundColor(this.backgroundColor);
            } else {
                views.background.setBackgroundColor(this.backgroundColor);
            }
        }
        // The image resource and its scale type are applied together, and only once
        // applyImageResource has set a resource.
        if (this.imageResource != Integer.MIN_VALUE && views.background != null) {
            views.background.setImageResource(imageResource);
        }
        if (this.imageResource != Integer.MIN_VALUE && views.background != null) {
            views.background.setScaleType(imageScaleType);
        }


        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        container.addView(content, lp);

        content.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP reports, with the position as fractions: a tap at x 150 in a
                // 300-pixel-wide view gives 0.5. Returning true for every event keeps the
                // gesture's later events, including the up, coming to this listener.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX(), y = event.getY();
                    float xPct = x / v.getWidth(), yPct = y / v.getHeight();

                    if (getContentListener() != null) {
                        getContentListener().onAdContentSelected(CardAdContent.this, xPct, yPct);
                    }
                }
                return true;
            }
        });
        return container;
    }


    /**
     * The values are only stored, so they take effect in views built by later getView calls.
     */
    @Override
    protected void applyTextColors(int titleColor, int captionColor, int bodyColor) {
        this.titleColor = titleColor;
        this.bodyColor = bodyColor;
        this.captionColor = captionColor;
    }

    @Override
    protected void applyBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    @Override
    protected void applyImageResource(int resourceId, ImageView.ScaleType scaleType) {
        this.imageResource = resourceId;
        this.imageScaleType = scaleType;
    }
}
