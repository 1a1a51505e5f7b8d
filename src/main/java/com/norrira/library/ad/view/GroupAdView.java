/*
 * Adapts an ad to a layout supplied by the host instead of building its own. On attach it searches
 * the given view tree for a child showing the ad's title, content or subtitle, or a drawable sized
 * like one of its bitmaps. Only when it finds a match does it keep a weak reference to the parent,
 * start tracking it and take over its touches to report selections with normalized coordinates.
 * detach, and every new attach, first strip the touch listener from that parent and drop its
 * entry. prepare preloads icon, image and creative, and reports success only when all three
 * loaded.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrira.library.config.AdSettings;
import com.norrira.library.ad.AdMaterial;
import com.norrira.library.util.StringUtil;
import com.norrira.library.models.rest.NorriraModels;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 以分组方式展示 广告内容,可以是复杂的元素<br>
 * 此广告自动查找视图分组内符合广告资源类型的元素,并对其添加点击<br>
 * 无需指定具体的广告元素
 */
public class GroupAdView extends FocusBaseAd {
	
	/**
	 * Weak references let a tracked host layout be garbage-collected while it is still listed;
	 * entries whose view is gone are removed only by a cleanup with a null parent.
	 */
	private ArrayList<WeakReference<View>> trackedViews = new ArrayList<WeakReference<View>>();
	
	public GroupAdView(Context context, NorriraModels.Adobj data,AdSettings settings) {
		super(context,data,settings);
	}

	@Override
	public void attach(ViewGroup parent) {
		super.attach(parent);
		// Clearing first means a second attach of the same parent does not leave a duplicate entry
		// in trackedViews.
		clearTouchListeners(parent);
		if(GroupAdView.hasMatchingContent(parent,this.getController())){
			trackedViews.add(new WeakReference<View>(parent));
			//开启广告监测
			this.getController().trackViews(2000,trackedViews);
			//绑定视图点击共同点击事件
			parent.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Only ACTION_UP triggers a selection, with coordinates as fractions of the
					// view size, e.g. a release at x 540 in a 1080 px wide parent gives 0.5.
					// Returning true consumes every event that reaches the parent, including the
					// ACTION_DOWN it needs to receive the later ACTION_UP.
					if(event.getAction() == MotionEvent.ACTION_UP){
						float x = event.getX();
						float y = event.getY();
						x = x/v.getWidth();
						y = y/v.getHeight();
						if(getContentListener() != null){
							getContentListener().onAdContentSelected(GroupAdView.this, x, y);
						}
					}
					return true;
				}});
		}
	}
	
	@Override
	public void detach(ViewGroup parent) {
		// Removes the touch listener from this parent and its entry in trackedViews before
		// tracking is stopped.
		super.detach(parent);
		clearTouchListeners(parent);
		//停止广告监测
		this.getController().stopTracking();
		this.getController().trackViews(2000,trackedViews);
	}

	/**
	 * 清除监听
	 * 移除指定视图(为null时移除全部已跟踪视图)的触摸监听,并停止跟踪
	 */
	private void clearTouchListeners(ViewGroup parent){
		// Matches are collected first and removed in a second loop, because removing from
		// trackedViews while iterating over it would throw ConcurrentModificationException.
		// Identity comparison means only that exact parent instance is cleared.
		ArrayList<WeakReference<View>> views = new ArrayList<WeakReference<View>>();
		for(WeakReference<View> ref : trackedViews){
			// With a non-null parent, entries whose view has been collected never match and stay
			// listed; a null parent removes every entry.
			if(parent != null){
				if(parent != null && ref.get() != null && parent == ref.get()){
					views.add(ref);
				}
			}else{
				views.add(ref);
			}
		}
		for(WeakReference<View> ref : views){
			if(ref.get() != null){
				ref.get().setOnTouchListener(null);
			}
			trackedViews.remove(ref);
		}
	}
	
	// ================================================================================
	//
	// Preparation
	//
	// 外部构建
	// ================================================================================

	@Override
	public void prepare(final PreparedListener listener) {
		// initProgress runs before any load is queued. The icon is requested at 85 and the image
		// and creative at 85% of TextBannerAd.baseWidth, e.g. 720 gives 612.
		getController().initProgress();
		// 预加载素材
		getController().loadIcon(85);	
		getController().loadImage((int)(TextBannerAd.baseWidth*0.85f));
		getController().loadCreative((int)(TextBannerAd.baseWidth*0.85f));
		getController().loadAll(new AdMaterial.DoneCallback() {

			@Override
			public void onDone() {
				// Success needs all three bitmaps, so one missing bitmap reports false. The
				// listener hears the result before onVisibilityChanged runs.
				boolean success = (getController().getIconBitmap() != null
						&& getController().getImgBitmap() != null && getController().getCrtBitmap() != null);

				listener.onPrepared(GroupAdView.this,success);
				onVisibilityChanged(success);
			}
		});

	}

	@Override
	protected void onVisibilityChanged(boolean visible) {
		
	}

	// ================================================================================
	//
	// Overrides
	//
	// ================================================================================



	@Override
	protected void applyTextColors(int titleColor, int ctaColor, int descColor) {

	}

	@Override
	protected void applyBackgroundColor(int bgColor) {

	}

	@Override
	protected void applyImageResource(int resId, ImageView.ScaleType scaleType) {

	}
	
	/**
	 * 查找视图集合内与广告内容相同的显示视图
	 * @param parent 要查找的视图
	 * @param res 广告资源
	 * @return 是否找到与广告内容相同的视图
	 */
    public static boolean hasMatchingContent(ViewGroup parent,AdMaterial res){
    	// A one-element array serves as a mutable flag shared through the recursion, so a match at
    	// any depth stops the search at every level.
    	boolean[] flag =  new boolean[]{false};
    	GroupAdView.findMatch(parent,res,flag);
    	return flag[0];
    }
	
	
	/**
	 * 查找广告内容布局
	 * 在布局中递归搜索标题，内容描述，图标，配图和创意
	 * @param parent 要查找的视图
	 * @param res 广告资源
	 * @param flag 查找结果
	 */
	private static void findMatch(ViewGroup parent,AdMaterial res,boolean[] flag) {		
		// Returns at once on a null group, or as soon as an earlier branch has matched.
		if (parent == null || flag[0] == true){
			return;
		}
		for (int i = 0; i < parent.getChildCount(); i++) {
			// Each child is tested first against title, content and subtitle text, then against
			// icon, image and creative sizes. Button extends TextView, so a button's text is
			// compared as well.
			View v = parent.getChildAt(i);

			// 先查找标题和描述
			
			//Title
			if (v instanceof TextView && flag[0] == false) 
				flag[0] = StringUtil.isEqual(((TextView) v).getText().toString(), res.getTitle());
			//Content
			if (v instanceof TextView && flag[0] == false) 
				flag[0] = StringUtil.isEqual(((TextView) v).getText().toString(), res.getContent());
			//Subtitle
			if (v instanceof TextView && flag[0] == false) 
				flag[0] = StringUtil.isEqual(((TextView) v).getText().toString(), res.getSubtitle());
				
				
			//查找图标
			if (v instanceof ImageView && flag[0] == false) {
				// Image matches compare only intrinsic drawable size with bitmap size, e.g. any
				// 120 × 80 drawable counts as the icon when the icon bitmap is 120 × 80. A null
				// drawable or bitmap skips the check.
				ImageView image = (ImageView) v;

				if (image.getDrawable() != null && res.getIconBitmap() != null) {
					flag[0] = (image.getDrawable().getIntrinsicWidth() == res.getIconBitmap().getWidth()
							&& image.getDrawable().getIntrinsicHeight() == res.getIconBitmap().getHeight());
				}
				
			}
			
			//查找图标
			if (v instanceof Button && flag[0] == false) {
				Button button = (Button) v;

				// Buttons are matched through their background drawable, not an image drawable.
				if (button.getBackground() != null && res.getIconBitmap() != null) {
					flag[0] = (button.getBackground().getIntrinsicWidth() == res.getIconBitmap().getWidth()
							&& button.getBackground().getIntrinsicHeight() == res.getIconBitmap().getHeight());
				}
				
			}
			
			//查找配图
			if (v instanceof ImageView&& flag[0] == false) {
				ImageView image = (ImageView) v;
				
				if (image.getDrawable() != null && res.getImgBitmap() != null) {
					flag[0] = (image.getDrawable().getIntrinsicWidth() == res.getImgBitmap().getWidth()
							&& image.getDrawable().getIntrinsicHeight() == res.getImgBitmap().getHeight());
				}
				
			}
			
			//查找配图
			if (v instanceof Button && flag[0] == false) {
				Button button = (Button) v;

				if (button.getBackground() != null && res.getImgBitmap() != null) {
					flag[0] = (button.getBackground().getIntrinsicWidth() == res.getImgBitmap().getWidth()
							&& button.getBackground().getIntrinsicHeight() == res.getImgBitmap().getHeight());
				}
				
			}
			//查找创意
			if (v instanceof ImageView && flag[0] == false) {
				ImageView image = (ImageView) v;

				if (image.getDrawable() != null && res.getCrtBitmap() != null) {
					flag[0] = (image.getDrawable().getIntrinsicWidth() == res.getCrtBitmap().getWidth()
							&& image.getDrawable().getIntrinsicHeight() == res.getCrtBitmap().getHeight());
				}
				
			}
			//查找创意
			if (v instanceof Button && flag[0] == false) {
				Button button = (Button) v;

				if (button.getBackground() != null && res.getCrtBitmap() != null) {
					flag[0] = (button.getBackground().getIntrinsicWidth() == res.getCrtBitmap().getWidth()
							&& button.getBackground().getIntrinsicHeight() == res.getCrtBitmap().getHeight());
				}
				
			}
		
			
			// Nested groups are searched depth-first, and only while nothing has matched, so a
			// group's descendants are checked before its later siblings.
			if (v instanceof ViewGroup && flag[0] == false) {
				findMatch((ViewGroup) v,res,flag);
			}
		}
	}
}
