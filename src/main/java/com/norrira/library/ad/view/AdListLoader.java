/*
 * Requests ads for a position through AdLoader and turns each returned record into a preloaded ad
 * view, reporting progress to one ResultCallback. loadAd stores the position and starts a one-ad
 * request. The Handler callback first builds views for the returned list, then reports the request
 * outcome. All views share one CompletionCounter that reports per-ad readiness, and this loader is
 * the content listener of every view, so selections come back here to open the click target.
 * setListener must be called before loadAd, because every callback path uses the listener without
 * a null check.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.norrira.library.config.AdSettings;
import com.norrira.library.ad.AdLoader;
import com.norrira.library.ad.AdMaterial;
import com.norrira.library.ad.AdWebActivity;
import com.norrira.library.ad.ResultCallbacks;
import com.norrira.library.models.rest.NorriraModels;

import java.util.List;

/**
 * 广告数据加载,并为每条广告构建和预加载广告视图
 */
public class AdListLoader implements ResultCallbacks, AdBase.ContentListener {
    private static final String TAG = AdListLoader.class.getName();
    private AdSettings settings;
    private AdLoader requester;
    private ResultCallback listener;
    private Context context;
    private boolean useGroupLayout;


    public AdListLoader(Context context, boolean useGroupLayout, AdSettings settings) {
        requester = new AdLoader();
        this.useGroupLayout = useGroupLayout;
        this.context = context;
        this.settings = settings;
    }

    /**
     * Always returns true; success or failure arrives later through the listener, not through this
     * value.
     */
    public boolean loadAd(String position) {
        requester.setPositionId(position);
        startLoading();
        return true;
    }



    
    /**
     * 监听广告数据加载的回调.
     * @param listener 加载结果回调
     */
    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }


    @Override
    public void onAdContentSelected(AdBase ad, float x, float y) {
        // Reports code 5 to the listener first, then forces reporting. The landing page opens only
        // when resolveClickUrl hands a URL to its callback.
        this.listener.onResult(5, null);
        ad.getController().forceReportAll();
        ad.getController().resolveClickUrl(new AdMaterial.ClickUrlCallback(){

			@Override
			public void onResolved(String url) {
				AdWebActivity.displayInfo(context, url, ad.getController().getTitle());
				
			}
        	
        });
    }

    @Override
    public void onAdContentClosed(AdBase ad) {

    }

    private void startLoading() {
		// 广告请求的最大条数
		requester.setAdCount(1);
		requester.setSize(settings.width, settings.height);
		// new Handler() binds to the Looper of the calling thread, so loading must start on a
		// thread that has one, and handleMessage then runs on that thread.
		requester.load(new Handler() {

			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				@SuppressWarnings("unchecked")
				List<NorriraModels.Adobj> ads = (List<NorriraModels.Adobj>) message.obj;

				// 预加载广告视图
				createAdViews(ads);

				// A what of 1 reports code 2 with no data; any other what reports code 1 carrying
				// arg1.
				if (message.what == 1) {
				    AdListLoader.this.listener.onResult(2, null);
				} else {
				    AdListLoader.this.listener.onResult(1, message.arg1);
				}

			}

		});
	}

    
    /**
     * A null list builds nothing, but the handler still reports the outcome afterwards.
     * useGroupLayout overrides the per-ad choice; otherwise AdMaterial.isImageAd picks
     * FocusImageAd or FocusAd.
     */
    private void createAdViews(List<NorriraModels.Adobj> ads) {
        // 根据返回的广告数据构建广告视图
        if (ads == null)
            return;
        //生成广告实例个数,监听广告加载情况,加载后通知调用方
        CompletionCounter counter = new CompletionCounter(ads.size());
        for (NorriraModels.Adobj data : ads) {
        	// 文字或者图片
            if(useGroupLayout){
            	// 创建广告视图
            	GroupAdView ad = new GroupAdView(context,data,settings);
            	// 绑定事件回调
            	ad.setContentListener(this);
            	// 渲染并预加载广告物料
            	ad.prepare(counter);
            	
            }else if (AdMaterial.isImageAd(data)) {
            	// 创建图片广告视图
            	FocusImageAd ad = new FocusImageAd(context,data,settings);
            	ad.setContentListener(this);
            	// 渲染并预加载广告物料
            	ad.prepare(counter);
            }else {
            	// 创建文字广告视图
            	FocusAd ad = new FocusAd(context,data,settings);
            	// 绑定事件回调
            	ad.setContentListener(this);
            	// 渲染并预加载广告物料
            	ad.prepare(counter);
            }
        }
    }
    
    
    private class CompletionCounter implements AdBase.PreparedListener {
        private int total = 0;
        private int completed = 0;

        CompletionCounter(int total) {
            this.total = total;
        }


        /**
         * Runs per prepared view: a visible result reports code 4 with the view, otherwise code 3
         * with null.
         */
        @Override
        public void onPrepared(AdBase ad,boolean visible) {
            completed++;
            AdListLoader.this.listener.onResult(visible ? 4 : 3,
                    visible ? ad : null);

        }
        
    }


}
