/*
 * Builds a white ad view that shows only the ad image and treats a tap anywhere on it as a close
 * request. The layout is built once in the constructor, and onVisibilityChanged fills the image
 * from the controller's image bitmap. The root layout and an invisible button over the close label
 * both forward to the content listener's onAdContentClosed. No path here reports a selection. The
 * color and image-resource hooks are empty, so styling has no effect on this view.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norrira.library.ad.AdMaterial;
import com.norrira.library.util.ColorUtils;
import com.norrira.library.util.DensityUtils;
import com.norrira.library.util.view.BaseTextView;
import com.norrira.library.models.rest.NorriraModels;

/**
 * 全屏图片广告视图,点击任意位置关闭
 */
public class CloseOnlyAdView extends AdBase {
	private int baseWidth, baseHeight;
	private ImageView imageView;
	private Context context;

	
	public CloseOnlyAdView(Context context,NorriraModels.Adobj data,int w,int h){
		super(context,data, AdMaterial.AdStyle.None);
		this.context = context;
		this.baseWidth = w;
		this.baseHeight = h;
		this.setView(buildLayout());
	}

	@Override
	public void prepare(PreparedListener listener) {
		// Narrows the width to 85% of the base width before delegating to AdBase.prepare, e.g. a
		// base of 1000 px gives 850 px.
		this.width = (int)(baseWidth*0.85f);
		super.prepare(listener);
	}
	
	/**
	 * Reloads the image whatever visible is, so a null bitmap from the controller leaves the image
	 * empty.
	 */
	@Override
	protected void onVisibilityChanged(boolean visible) {
		// 刷新广告状态和数据
		imageView.setImageBitmap(this.getController().getImgBitmap());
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
		// 构建布局
		int close_w = DensityUtils.dpToPx(context, 50);
		int close_h = DensityUtils.dpToPx(context, 18);

		RelativeLayout resultLayout = new RelativeLayout(context);
		resultLayout.setBackgroundColor(Color.WHITE);

		// The root listens for clicks, so a tap on the image falls through to it and closes the
		// ad, because an ImageView is not clickable by default.
		resultLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getContentListener() != null) {
					getContentListener().onAdContentClosed(CloseOnlyAdView.this);
				}
			}
		});

		imageView = new ImageView(this.context);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		RelativeLayout.LayoutParams param_image = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		param_image.setMargins(0, 0, 0, 0);

		// 关闭广告标志
		BaseTextView closeText = new BaseTextView(context);
		closeText.getDelegate().setBackgroundColor(ColorUtils.getCloseBackgroundColor());
		closeText.getDelegate().setRounded(true);
		closeText.setText("关闭广告");
		closeText.setGravity(Gravity.CENTER);
		closeText.setTextSize(8f);
		RelativeLayout.LayoutParams param_back = new RelativeLayout.LayoutParams(
				close_w, close_h);
		// The visible label is 50 × 18 dp, 10 dp in from the top-right corner.
		param_back.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		param_back.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);

		param_back.setMargins(0, DensityUtils.dpToPx(context, 10), DensityUtils.dpToPx(context, 10), 0);

		resultLayout.addView(imageView, param_image);
		resultLayout.addView(closeText, param_back);

		// 关闭按钮
		Button closeButton = new Button(context);
		// The button has no text and a transparent background, so it is invisible and works only
		// as a hit area over the label.
		closeButton.setText(null);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getContentListener() != null) {
					getContentListener().onAdContentClosed(CloseOnlyAdView.this);
				}
			}
		});
		// The tap target is twice the label's width and three times its height, 100 × 54 dp,
		// anchored at the same corner.
		RelativeLayout.LayoutParams param_close = new RelativeLayout.LayoutParams(
				close_w * 2, close_h * 3);
		param_close.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		param_close.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		// Added last so it sits above the label and image and receives taps in that corner first.
		resultLayout.addView(closeButton, param_close);
		return resultLayout;
	}

}
