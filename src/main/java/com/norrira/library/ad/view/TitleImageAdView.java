/*
 * Builds a two-half ad view. The top half centres the primary bitmap from BitmapHolder with the
 * ad's icon over it and a countdown close control in its corner. The bottom half centres the title
 * and subtitle above an optional logo. A transparent layer above everything turns taps into
 * selections with fractional coordinates and holds a larger transparent close button.
 * onVisibilityChanged fills in the controller's title, subtitle and icon, the apply hooks restyle
 * the text and the cover behind both halves, and prepare() derives the height from the icon and
 * the width from the screen.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Path;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrira.library.image.BitmapHolder;
import com.norrira.library.ad.AdMaterial;
import com.norrira.library.models.rest.NorriraModels;
import com.norrira.library.util.ColorUtils;
import com.norrira.library.util.AppContext;
import com.norrira.library.util.DensityUtils;
import com.norrira.library.util.ResourceUtils;
import com.norrira.library.util.progress.PathProgressView;
import com.norrira.library.util.view.BaseTextView;

public class TitleImageAdView extends AdBase {
    private PathProgressView closeProgress;
    /**
     * Fills the whole area under itemsContainer, so applyBackgroundColor and applyImageResource
     * show behind both halves.
     */
    private ImageView coverView;
    private ImageView logoView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    private Context context;

    public TitleImageAdView(Context context, NorriraModels.Adobj adobj) {
        super(context, adobj, AdMaterial.AdStyle.None);
        this.context = context;

        setView(buildLayout());
    }

    private View buildLayout() {
        // 布局：
        // - 上半部分居中显示图片和图标，右上角是关闭按钮和倒计时进度
        // - 下半部分居中显示主标题和副标题，最下面显示 LOGO
        // - 最上层是接收点击的透明层和关闭按钮

        int closeButtonWidth = DensityUtils.dpToPx(context, 50);
        int closeButtonHeight = DensityUtils.dpToPx(context, 18);

        // Children added later draw on top: mainLayout is the base, and filterLayout, added at the
        // end, covers it.
        RelativeLayout contentLayout = new RelativeLayout(context);
        contentLayout.setBackgroundColor(Color.WHITE);

        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.addView(mainLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout topContainer = new RelativeLayout(context);
        // Height 0 with weight 1 lets the top half fill the vertical list of mainLayout.
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        topParams.weight = 1;
        mainLayout.addView(topContainer, topParams);

        coverView = new ImageView(context);
        RelativeLayout.LayoutParams coverParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        topContainer.addView(coverView, coverParams);

        // Its two children each have height 0 and weight 1, so the cover part and the text part
        // split the top container's height equally.
        LinearLayout itemsContainer = new LinearLayout(context);
        itemsContainer.setOrientation(LinearLayout.VERTICAL);
        topContainer.addView(itemsContainer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout coverContainer = new RelativeLayout(context);
        LinearLayout.LayoutParams coverContainerParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        coverContainerParams.weight = 1;
        itemsContainer.addView(coverContainer, coverContainerParams);

        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(BitmapHolder.getPrimaryBitmap());
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        // 187 dp on small screens, 234 dp otherwise; with adjustViewBounds and a wrap-content
        // height the image keeps its aspect ratio at that width.
        int imageWidth = ResourceUtils.isSmallScreen(context) ? 187 : 234;
        imageWidth = DensityUtils.dpToPx(context, imageWidth);
        RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(imageWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        coverContainer.addView(imageView, imageViewParams);

        iconView = new ImageView(context);
        iconView.setBackgroundColor(Color.TRANSPARENT);
        // The icon is sized square and centred; prepare() reads its width to derive the ad
        // height.
        int iconWidth = ResourceUtils.isSmallScreen(context) ? 40 : 50;
        iconWidth = DensityUtils.dpToPx(context, iconWidth);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(iconWidth, iconWidth);
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // Added after the image in the same container, so the icon draws over the image's centre.
        coverContainer.addView(iconView, iconParams);

        // The id lets the progress ring below align to this label; offset is in raw pixels.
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
        coverContainer.addView(closeText, closeButtonParams);

        closeProgress = new PathProgressView(context);
        // The path is inset by offset, and the ring's layout grows offset past the label on each
        // side, so the ring outlines the label.
        Path path = ResourceUtils.createCapsulePath(offset, offset, closeButtonWidth + offset, closeButtonHeight + offset);
        closeProgress.setPath(path, ColorUtils.getProgressColor(), ColorUtils.getProgressTrackColor(), offset);
        closeProgress.setAnimateDuration(5000);
        closeProgress.setCallback(new PathProgressView.ProgressCallback() {
            @Override
            public void onProgress(float progress) {
                // Closes without a tap once the progress view reports 1 or more; its animation is
                // set to 5000 ms.
                if (progress >= 1 && getContentListener() != null)
                    getContentListener().onAdContentClosed(TitleImageAdView.this);
            }
        });

        RelativeLayout.LayoutParams closeProgressParams = new RelativeLayout.LayoutParams(0, 0);
        closeProgressParams.addRule(RelativeLayout.ALIGN_TOP, closeViewId);
        closeProgressParams.addRule(RelativeLayout.ALIGN_BOTTOM, closeViewId);
        closeProgressParams.addRule(RelativeLayout.ALIGN_LEFT, closeViewId);
        closeProgressParams.addRule(RelativeLayout.ALIGN_RIGHT, closeViewId);
        closeProgressParams.setMargins(-offset, -offset, -offset, -offset);
        coverContainer.addView(closeProgress, closeProgressParams);


        RelativeLayout bottomContainer = new RelativeLayout(context);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        bottomParams.weight = 1;
        itemsContainer.addView(bottomContainer, bottomParams);

        logoView = new ImageView(context);
        logoView.setImageBitmap(BitmapHolder.getSecondaryBitmap());
        logoView.setScaleType(ImageView.ScaleType.FIT_XY);
        logoView.setAdjustViewBounds(true);
        // On small screens the logo is GONE, leaving the bottom half to the centred text alone.
        logoView.setVisibility(ResourceUtils.isSmallScreen(context) ? View.GONE : View.VISIBLE);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        bottomContainer.addView(logoView, lp);

        LinearLayout vertical = new LinearLayout(context);
        vertical.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        // This text stays until onVisibilityChanged sets the controller's title; the subtitle
        // below is replaced the same way.
        titleView.setText("我是主标题");
        int ts = ResourceUtils.isSmallScreen(context) ? 21 : 28;
        // TextView.setTextSize(float) uses sp: 21 sp on small screens and 28 sp otherwise, with 12
        // and 15 for the subtitle.
        titleView.setTextSize(ts);
        titleView.setTextColor(ColorUtils.parseColor("#333333"));

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;
        vertical.addView(titleView, titleParams);

        subtitleView = new TextView(context);
        subtitleView.setText("我是副标题");
        ts = ResourceUtils.isSmallScreen(context) ? 12 : 15;
        subtitleView.setTextSize(ts);
        subtitleView.setTextColor(ColorUtils.parseColor("#888888"));
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        subtitleParams.setMargins(0, DensityUtils.dpToPx(context, 5), 0, 0);
        subtitleParams.gravity = Gravity.CENTER_HORIZONTAL;
        vertical.addView(subtitleView, subtitleParams);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        bottomContainer.addView(vertical, textParams);


        // 最上层是接收点击的透明层和关闭按钮
        RelativeLayout filterLayout = new RelativeLayout(context);
        // Added last, so it lies above every other view and receives taps first.
        contentLayout.addView(filterLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout filter = new RelativeLayout(context);
        filter.setBackgroundColor(Color.TRANSPARENT);
        // Returning true consumes ACTION_DOWN too, which lets this view receive the ACTION_UP. A
        // release at y = 300 in a 600 px tall layer gives yRatio 0.5.
        filter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // 给出点击的位置信息，它们是按比例的信息
                    float x = event.getX();
                    float y = event.getY();
                    float xRatio = x / v.getWidth();
                    float yRatio = y / v.getHeight();
                    if (getContentListener() != null) getContentListener().onAdContentSelected(TitleImageAdView.this, xRatio, yRatio);
                }
                return true;
            }
        });
        filterLayout.addView(filter, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        Button closeButton = new Button(context);
        closeButton.setText(null);
        closeButton.setBackgroundColor(Color.TRANSPARENT);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContentListener() != null) getContentListener().onAdContentClosed(TitleImageAdView.this);
            }
        });
        // At 100 x 54 dp in the top-right of the full view, it sits above the filter, so taps
        // there close the ad rather than select it. It covers the label, which is 10 to 28 dp from
        // the top and 10 to 60 dp from the right.
        RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams(closeButtonWidth * 2, closeButtonHeight * 3);
        closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        filterLayout.addView(closeButton, closeBtnParams);

        return contentLayout;
    }

    @Override
    public void prepare(PreparedListener listener) {
        // The icon's layout width was set in pixels by buildLayout during construction. A 50 dp
        // icon at density 3 is 150 px, giving a height of (int)(127.5) = 127.
        height = (int) (iconView.getLayoutParams().width * 0.85f);

        // Width is 85% of the real screen width, e.g. 1080 px gives 918; both values are set
        // before the base prepare runs.
        width = (int) (ResourceUtils.getRealScreenSize(AppContext.context).width * 0.85f);

        super.prepare(listener);
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        // Runs on every visibility change regardless of the flag, refreshing title, subtitle and
        // icon from the controller.
        titleView.setText(getController().getTitle());
        subtitleView.setText(getController().getSubtitle());
        iconView.setImageBitmap(getController().getIconBitmap());
    }

    /**
     * ctaColor is not used, as this layout has no separate call-to-action view.
     */
    @Override
    protected void applyTextColors(int titleColor, int ctaColor, int descColor) {
        titleView.setTextColor(titleColor);
        subtitleView.setTextColor(descColor);
    }

    @Override
    protected void applyBackgroundColor(int bgColor) {
        coverView.setBackgroundColor(bgColor);
    }

    @Override
    protected void applyImageResource(int resId, ImageView.ScaleType scaleType) {
        // A resId of 0 or less leaves the cover image and its scale type unchanged.
        if (resId > 0) {
            coverView.setImageResource(resId);
            coverView.setScaleType(scaleType);
        }
    }
}
