/*
 * Banner ad filled from a template layout. prepare loads the layout and an icon, and reports
 * success only when both are present. getView builds the view once through buildLayout and caches
 * it: the template gets the title, content and icon, plus any colors or background image stored
 * earlier. The setters only store values, so anything set after the first getView never reaches
 * the cached view.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norrira.library.config.AdSettings;
import com.norrira.library.ad.AdMaterial;
import com.norrira.library.ad.cache.TemplateImage;
import com.norrira.library.ad.cache.TemplateLoader;
import com.norrira.library.models.rest.NorriraModels;

public class BannerAd extends AdBase {

    private Context context;
    private AdSettings adSize;
    /**
     * Cached result of buildLayout; once non-null, every later getView returns this same layout.
     */
    public RelativeLayout layout;

    /**
     * These fields start at Integer.MIN_VALUE, the value buildLayout treats as not set.
     */
    private int backgroundColor = Integer.MIN_VALUE;
    private ImageView.ScaleType imageScaleType;

    private int titleColor = Integer.MIN_VALUE;
    private int descColor = Integer.MIN_VALUE;
    private int ctaColor = Integer.MIN_VALUE;
    private int imageResource = Integer.MIN_VALUE;


    /**
     * 创建一个 Banner 样式广告
     */
    public BannerAd(Context context, NorriraModels.Adobj adobj, AdSettings size) {
        super(context, adobj, AdMaterial.AdStyle.Banner);
        this.context = context;
        this.adSize = size;
    }

    public RelativeLayout buildLayout() {
        // Returns the cache, so template content and styling are fixed at first build.
        if (layout != null) {
            return layout;
        }

        layout = new RelativeLayout(context);
        //广告 View
        View view = TemplateLoader.load(context, getController().getLayout());
        // The template is laid out at the ad size, not at the size of the container that will hold
        // it.
        TemplateLoader.layout(context, getController().getLayout(), view, adSize.width, adSize.height);

        TemplateLoader.AdViews viewWrappers = TemplateLoader.findAdViews(view);

        if (viewWrappers.title != null) {
            viewWrappers.title.setText(getController().getTitle());
        }

        if (viewWrappers.content != null) {
            viewWrappers.content.setText(getController().getContent());
        }

        if (viewWrappers.logo != null) {
            viewWrappers.logo.setImageBitmap(getController().getIconBitmap());
        }

        // Integer.MIN_VALUE marks a value as not set, so a caller passing exactly 0x80000000 as a
        // color leaves the template color unchanged.
        if (titleColor != Integer.MIN_VALUE && viewWrappers.title != null) {
            viewWrappers.title.setTextColor(titleColor);
        }
        if (descColor != Integer.MIN_VALUE && viewWrappers.content != null) {
            viewWrappers.content.setTextColor(descColor);
        }

        if (backgroundColor != Integer.MIN_VALUE && viewWrappers.background != null) {
            // For a TemplateImage the color goes to its delegate view rather than to the wrapper.
            if (viewWrappers.background instanceof TemplateImage) {
                ((TemplateImage) viewWrappers.background).getDelegate().setBackgroundColor(backgroundColor);
            } else {
                viewWrappers.background.setBackgroundColor(backgroundColor);
            }
            // A custom background hides the template's default background, when there is one.
            if (viewWrappers.defaultBackground != null) {
                viewWrappers.defaultBackground.setVisibility(View.INVISIBLE);
            }
        }

        // Runs after the color step, so when both are set the image is drawn on the view whose
        // background was just colored.
        if (imageResource != Integer.MIN_VALUE && viewWrappers.background != null) {
            viewWrappers.background.setImageResource(imageResource);
            viewWrappers.background.setScaleType(imageScaleType);
            if (viewWrappers.defaultBackground != null) {
                viewWrappers.defaultBackground.setVisibility(View.INVISIBLE);
            }
        }

        // The template keeps its fixed ad size and is centered inside the outer layout, which the
        // container stretches to fill its area.
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(adSize.width, adSize.height);
        viewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        layout.addView(view, viewParams);

        // On ACTION_UP, the tap position is turned into fractions of the view size, e.g. x = 360
        // in a 720-wide view gives 0.5. Returning true consumes every event, so the view keeps
        // receiving the gesture through to ACTION_UP.
        view.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();
                    float xRatio = x / v.getWidth();
                    float yRatio = y / v.getHeight();
                    if (getContentListener() != null) {
                        getContentListener().onAdContentSelected(BannerAd.this, xRatio, yRatio);
                    }
                }
                return true;
            }
        });

        return layout;

    }

    @Override
    public void prepare(final PreparedListener listener) {
        // Icon size is 42.5% of the ad height, e.g. 100 gives 42. This override does not call
        // AdBase.prepare, so the listener is called directly from the done callback rather than
        // through onResult.
        this.height = (int) (adSize.height * 0.85f * 0.5f);
        getController().initProgress();
        getController().loadLayout();
        getController().loadIcon(height);
        getController().loadAll(new AdMaterial.DoneCallback() {
            public void onDone() {
                // Both the template layout and the icon must have loaded; the listener is told
                // before onVisibilityChanged runs, the reverse of AdBase.onResult.
                boolean success = (getController().getLayout() != null && getController().getIconBitmap() != null);
                listener.onPrepared(BannerAd.this, success);
                onVisibilityChanged(success);
            }
        });
    }

    @Override
    protected void onVisibilityChanged(boolean isVisible) {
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

    /**
     * Builds on first call and then returns the cache; this class never calls setView.
     */
    @Override
    public View getView() {
        return buildLayout();
    }
}
