/*
 * Image banner that AdContainer creates for ad objects that isImageAd accepts. Its view is built
 * once in the constructor and stored with setView: a white layout, a stretched full-size image,
 * and a corner label. prepare narrows the requested image width and then uses the AdBase flow, so
 * the loaded image comes back through onResult into onVisibilityChanged, which puts the bitmap
 * into the image view. The color and image setters are ignored.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrira.library.config.AdSettings;
import com.norrira.library.ad.AdMaterial;
import com.norrira.library.util.ColorUtils;
import com.norrira.library.models.rest.NorriraModels;

public class TextBannerAd extends AdBase {

    /**
     * Base width, in pixels, that GroupAdView sizes its images from.
     */
    static int baseWidth = 720;

    private Context context;
    private ImageView imageView;
    private AdSettings adSize;

    public TextBannerAd(Context context, NorriraModels.Adobj adobj, AdSettings size) {
        super(context, adobj, AdMaterial.AdStyle.Banner);

        this.context = context;
        this.adSize = size;

        // Building here makes getView valid before prepare; the image stays empty until the load
        // result arrives.
        setView(buildLayout());
    }

    private View buildLayout() {
        RelativeLayout layout = new RelativeLayout(context);
        // On ACTION_UP, the tap is reported as fractions of the layout size, e.g. y = 25 in a
        // 50-tall view gives 0.5; every event is consumed.
        layout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();
                    float xRatio = x / v.getWidth();
                    float yRatio = y / v.getHeight();
                    if (getContentListener() != null) {
                        getContentListener().onAdContentSelected(TextBannerAd.this, xRatio, yRatio);
                    }
                }
                return true;
            }
        });
        layout.setBackgroundColor(ColorUtils.parseColor("#FFFFFF"));

        imageView = new ImageView(context);
        // FIT_XY stretches the bitmap to fill the banner, ignoring its aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewParams.setMargins(0, 0, 0, 0);
        layout.addView(imageView, viewParams);

        TextView markView = new TextView(context);
        markView.setText(" 广告 ");
        // The one-argument setTextSize uses scaled sp units, unlike FocusImageAd's explicit dip.
        markView.setTextSize(9);



        markView.setTextColor(Color.WHITE);
        markView.setBackgroundColor(ColorUtils.getThemeColor());

        RelativeLayout.LayoutParams markParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Added after the image, so the label is drawn over its top-right corner.
        markParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        markParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layout.addView(markView, markParams);


        return layout;
    }

    @Override
    public void prepare(PreparedListener listener) {
        // Must be set before super.prepare, which passes height and width to loadImages. Width 720
        // gives 612; height keeps the AdBase default of 200.
        width = (int) (adSize.width * 0.85f);

        super.prepare(listener);

    }

    @Override
    protected void onVisibilityChanged(boolean isVisible) {
        // isVisible is not read: whatever bitmap the controller holds after the load is shown, on
        // success and on failure alike.
        imageView.setImageBitmap(getController().getImgBitmap());
    }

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
