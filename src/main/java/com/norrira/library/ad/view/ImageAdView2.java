/*
 * Builds a full-size image ad view. The controller's bitmap fills a white area, and a tap anywhere
 * reports its position as fractions of the view size. A capsule progress ring around a small label
 * closes the ad when it reaches its end, and a larger transparent button over the label closes it
 * on click. Colour and image-resource styling have no effect, since all three apply hooks are
 * empty, and prepare() sets only the width.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norrira.library.ad.AdMaterial;
import com.norrira.library.models.rest.NorriraModels;
import com.norrira.library.util.ColorUtils;
import com.norrira.library.util.AppContext;
import com.norrira.library.util.DensityUtils;
import com.norrira.library.util.ResourceUtils;
import com.norrira.library.util.progress.PathProgressView;
import com.norrira.library.util.view.BaseTextView;

public class ImageAdView2 extends AdBase {
    private Context context;
    private ImageView imageView;

    public ImageAdView2(Context context, NorriraModels.Adobj adobj) {
        super(context, adobj, AdMaterial.AdStyle.None);

        this.context = context;
        setView(buildLayout());
    }

    @Override
    public void prepare(PreparedListener listener) {
        // Width is 85% of the real screen width, e.g. 1080 px gives 918, set before the base
        // prepare runs.
        this.width = (int) (ResourceUtils.getRealScreenSize(AppContext.context).width * 0.85F);
        super.prepare(listener);
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        // Ignores the visible flag and sets the bitmap on every change; the image stays empty
        // until the first call.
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

    private View buildLayout() {
        RelativeLayout contentLayout = new RelativeLayout(context);
        contentLayout.setBackgroundColor(Color.WHITE);
        // Returning true consumes ACTION_DOWN too, which Android requires for this view to receive
        // the later ACTION_UP. A release at x = 270 in a 540 px wide view gives xRatio 0.5.
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 给出点击的位置信息，它们是按比例的信息
                    float x = event.getX();
                    float y = event.getY();
                    float xRatio = x / v.getWidth();
                    float yRatio = y / v.getHeight();
                    if (getContentListener() != null) getContentListener().onAdContentSelected(ImageAdView2.this, xRatio, yRatio);
                }
                return true;
            }
        });

        final int closeButtonWidth = DensityUtils.dpToPx(context, 50);
        final int closeButtonHeight = DensityUtils.dpToPx(context, 18);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        contentLayout.addView(imageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        // The id only lets the progress ring's alignment rules point at this label; offset is in
        // raw pixels, not dp.
        int closeViewId = 1;
        int offset = 5;
        BaseTextView closeText = new BaseTextView(context);
        closeText.getDelegate().setBackgroundColor(ColorUtils.getCloseBackgroundColor());
        closeText.getDelegate().setRounded(true);
        closeText.setText("关闭广告");
        closeText.setGravity(Gravity.CENTER);
        closeText.setTextSize(8.0f);
        closeText.setId(closeViewId);
        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(closeButtonWidth, closeButtonHeight);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeButtonParams.setMargins(0, DensityUtils.dpToPx(context, 10), DensityUtils.dpToPx(context, 10), 0);
        contentLayout.addView(closeText, closeButtonParams);

        final PathProgressView closeProgress = new PathProgressView(context);
        // The path is inset by offset, and the ring's layout below reaches offset past the label
        // on every side, so the ring outlines the label.
        android.graphics.Path path = ResourceUtils.createCapsulePath(offset, offset, closeButtonWidth + offset, closeButtonHeight + offset);
        closeProgress.setPath(path, ColorUtils.getProgressColor(), ColorUtils.getProgressTrackColor(), offset);
        closeProgress.setAnimateDuration(5000);
        closeProgress.setCallback(new PathProgressView.ProgressCallback() {
            @Override
            public void onProgress(float progress) {
                // Closes without any tap once the progress view reports 1 or more; its animation
                // is set to 5000 ms.
                if (progress >= 1 && getContentListener() != null)
                    getContentListener().onAdContentClosed(ImageAdView2.this);
            }
        });

        RelativeLayout.LayoutParams closeProgressParams = new RelativeLayout.LayoutParams(0, 0);
        closeProgressParams.addRule(RelativeLayout.ALIGN_TOP, closeViewId);
        closeProgressParams.addRule(RelativeLayout.ALIGN_BOTTOM, closeViewId);
        closeProgressParams.addRule(RelativeLayout.ALIGN_LEFT, closeViewId);
        closeProgressParams.addRule(RelativeLayout.ALIGN_RIGHT, closeViewId);
        closeProgressParams.setMargins(-offset, -offset, -offset, -offset);
        contentLayout.addView(closeProgress, closeProgressParams);

        // Added last so it sits above the label and ring. At 100 x 54 dp anchored top-right, it
        // covers the label, which spans 10 to 28 dp from the top and 10 to 60 dp from the right.
        Button closeButton = new Button(context);
        closeButton.setText(null);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContentListener() != null) getContentListener().onAdContentClosed(ImageAdView2.this);
            }
        });
        RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams(closeButtonWidth * 2, closeButtonHeight * 3);
        closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        contentLayout.addView(closeButton, closeBtnParams);

        return contentLayout;
    }
}
