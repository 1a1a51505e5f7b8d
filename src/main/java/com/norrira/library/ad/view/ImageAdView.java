/*
 * Builds an interstitial ad view in code. A white root holds a background image, a vertical column
 * with a logo and icon area, a centered title and subtitle and a footer image, and a transparent
 * touch layer on top. The constructor builds the layout once and keeps key views in fields, so the
 * styling hooks and onVisibilityChanged can update them later; onVisibilityChanged fills in the
 * title, content and icon from the controller. Taps on the layer report a selection with
 * normalized coordinates, and a transparent button in the top-right corner reports a close.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrira.library.image.BitmapHolder;
import com.norrira.library.ad.AdMaterial;
import com.norrira.library.util.ColorUtils;
import com.norrira.library.util.DensityUtils;
import com.norrira.library.util.view.BaseTextView;
import com.norrira.library.models.rest.NorriraModels;

/**
 * 插屏广告视图
 */
public class ImageAdView extends AdBase {
	private int baseWidth, baseHeight;
	private Context context;
	private TextView titleView;
	private TextView subtitleView;
	private ImageView backgroundView;
	private ImageView mainImage;
	private ImageView footerImage;

	public ImageAdView(Context context,NorriraModels.Adobj data,int w,int h){
		super(context,data, AdMaterial.AdStyle.None);
		this.context = context;
		this.baseWidth = w;
		this.baseHeight = h;
		this.setView(buildLayout());
	}

	@Override
	public void prepare(PreparedListener listener) {
		// Height comes from the icon's layout width, 40 dp in pixels, e.g. 120 px at density 3
		// gives 102 px; width is 85% of the base width. Both are set before AdBase.prepare runs.
		// mainImage must already exist, which the constructor's buildLayout ensures.
		this.height = (int)(mainImage.getLayoutParams().width*0.85f);
		this.width = (int)(baseWidth*0.85f);
		super.prepare(listener);
	}
	
	/**
	 * Refreshes text and icon whatever visible is. The controller's content text goes into the
	 * subtitle and its icon bitmap into the centered image.
	 */
	@Override
	protected void onVisibilityChanged(boolean visible) {
		// 刷新广告状态和数据
		titleView.setText(this.getController().getTitle());
		subtitleView.setText(this.getController().getContent());
		mainImage.setImageBitmap(this.getController().getIconBitmap());
	}

	@Override
	protected void applyTextColors(int titleColor, int ctaColor, int descColor) {
		// The call-to-action color is not applied because this layout has no such view.
		titleView.setTextColor(titleColor);
		subtitleView.setTextColor(descColor);
	}

	@Override
	protected void applyBackgroundColor(int color) {
		// Colors the background image view, which fills the whole root beneath the content column.
		backgroundView.setBackgroundColor(color);
	}

	@Override
	protected void applyImageResource(int resId, ImageView.ScaleType scaleType) {
		// A resource id of 0 or less leaves the current background image and scale type unchanged.
		if (resId > 0) {
			backgroundView.setImageResource(resId);
			backgroundView.setScaleType(scaleType);
		}
	}

	private View buildLayout() {
		// 构建布局
		int close_w = DensityUtils.dpToPx(context, 50);
		int close_h = DensityUtils.dpToPx(context, 18);

		// Children draw in the order they are added: background image, content column, then the
		// touch layer. The touch layer therefore lies above everything and gets taps first.
		RelativeLayout layout = new RelativeLayout(context);
		layout.setBackgroundColor(Color.WHITE);
		
		// 背景图
		backgroundView = new ImageView(this.context);
		RelativeLayout.LayoutParams param_background = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		param_background.setMargins(0, 0, 0, 0);
		layout.addView(backgroundView, param_background);

		// 主体布局
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mainLayout, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		//3份主图
		RelativeLayout top = new RelativeLayout(context);
		// Top and center have zero height with weights 3 and 2, while the bottom has weight 0 and
		// wraps its image. The footer takes its own height and the rest is split 3:2, e.g. 500 px
		// left gives 300 and 200.
		LinearLayout.LayoutParams lp_top = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0);
		lp_top.weight = 3;

		mainLayout.addView(top, lp_top);
		//logo
		ImageView logo = new ImageView(context);
		// The logo is BitmapHolder's primary bitmap at 180 dp wide, with adjustViewBounds letting
		// its wrapped height follow the bitmap's aspect ratio.
		logo.setImageBitmap(BitmapHolder.getPrimaryBitmap());
		logo.setAdjustViewBounds(true);
		logo.setScaleType(ImageView.ScaleType.FIT_XY);
        RelativeLayout.LayoutParams param_logo = new RelativeLayout.LayoutParams(DensityUtils
                .dpToPx(context, 180), LayoutParams.WRAP_CONTENT);
        param_logo.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		top.addView(logo, param_logo);
		
		//show
		mainImage = new ImageView(context);
		// The icon sits centered over the logo at a fixed 40 × 40 dp; prepare derives the view
		// height from its width.
		mainImage.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams param_main = new RelativeLayout.LayoutParams(DensityUtils
                .dpToPx(context, 40), DensityUtils.dpToPx(context, 40));
        param_main.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
        top.addView(mainImage, param_main);

		// 关闭广告标志
		BaseTextView closeText = new BaseTextView(context);
		closeText.getDelegate().setBackgroundColor(ColorUtils.getCloseBackgroundColor());
		closeText.getDelegate().setRounded(true);
		closeText.setText("关闭广告");
		closeText.setGravity(Gravity.CENTER);
		closeText.setTextSize(8f);
		RelativeLayout.LayoutParams param_back = new RelativeLayout.LayoutParams(
				close_w, close_h);
		param_back.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		param_back.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		param_back.setMargins(0, DensityUtils.dpToPx(context, 10), DensityUtils.dpToPx(context, 10), 0);
		// This label is only visual; touches in that corner reach the transparent button on the
		// touch layer instead.
		top.addView(closeText, param_back);

		RelativeLayout center = new RelativeLayout(context);
		LinearLayout.LayoutParams lp_center = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, 0);
		lp_center.weight = 2;
		mainLayout.addView(center, lp_center);

		// 文字信息区
		LinearLayout text = new LinearLayout(context);
		text.setOrientation(LinearLayout.VERTICAL);
		// title
		titleView = new TextView(this.context);
		// The placeholder text shows until onVisibilityChanged writes the controller's title and
		// content.
		titleView.setText("我是主标题");
		titleView.setTextSize(17f);
		titleView.setTextColor(ColorUtils.parseColor("#333333"));
		LinearLayout.LayoutParams param_title = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param_title.gravity = Gravity.CENTER_HORIZONTAL;
		text.addView(titleView, param_title);
		// subtitle
		subtitleView = new TextView(this.context);
		subtitleView.setText("我是副标题");
		subtitleView.setTextSize(10f);
		subtitleView.setTextColor(ColorUtils.parseColor("#888888"));
		LinearLayout.LayoutParams param_subtitle = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param_subtitle.setMargins(0, DensityUtils.dpToPx(context, 5), 0, 0);
		param_subtitle.gravity = Gravity.CENTER_HORIZONTAL;
		text.addView(subtitleView, param_subtitle);
		RelativeLayout.LayoutParams param_center = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param_center.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
		center.addView(text, param_center);

		//目标底图
		LinearLayout bottom = new LinearLayout(context);
		LinearLayout.LayoutParams lp_bottom = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp_bottom.weight = 0;
		mainLayout.addView(bottom, lp_bottom);
		//目标底图
		footerImage = new ImageView(context);
		// The footer stretches to full width, and its height follows the secondary bitmap's aspect
		// ratio.
		footerImage.setImageBitmap(BitmapHolder.getSecondaryBitmap());
		footerImage.setScaleType(ImageView.ScaleType.FIT_XY);
		footerImage.setAdjustViewBounds(true);
		LinearLayout.LayoutParams param_bottom = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		bottom.addView(footerImage, param_bottom);
		
		RelativeLayout ad = new RelativeLayout(context);
		layout.addView(ad, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		//广告遮罩层
		RelativeLayout mask = new RelativeLayout(context);
		mask.setBackgroundColor(Color.TRANSPARENT);
		//绑定点击事件
		mask.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					float x = event.getX();
					float y = event.getY();
					x = x/v.getWidth();
					y = y/v.getHeight();
					if(getContentListener() != null){
						getContentListener().onAdContentSelected(ImageAdView.this, x, y);
					}
				}
				return true;
			}});
		ad.addView(mask, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// 关闭按钮
		Button closeButton = new Button(context);
		closeButton.setText(null);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (getContentListener() != null) {
					getContentListener().onAdContentClosed(ImageAdView.this);
				}
			}
		});
		// The 100 × 54 dp target covers the label's top-right corner. It is added after the mask
		// and so sits above it, so taps there close the ad instead of selecting it.
		RelativeLayout.LayoutParams param_close = new RelativeLayout.LayoutParams(
				close_w * 2, close_h * 3);
		param_close.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		param_close.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		ad.addView(closeButton, param_close);
		// The root is returned, not the touch layer, so setView receives the whole stack.
		return layout;
	}

}
