/*
 * Rotates ads inside this layout: start configures the loader and calls requestAds, which waits
 * while the container is hidden and then loads. A successful load becomes a list of AdBase
 * entries, and showNextAd takes them one at a time and prepares each. onPrepared either displays
 * the ad or moves straight to the next one. displayAd attaches the view, optionally animates from
 * the previous ad, and schedules the next step after the ad's stay time. Every delayed step goes
 * through the single handler field, and each post clears pending messages first, so at most one
 * step waits at a time. actionHandler receives a status code at each stage.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.RelativeLayout;

import com.norrira.library.config.AdSettings;
import com.norrira.library.ad.AdLoader;
import com.norrira.library.ad.AdMaterial;
import com.norrira.library.ad.AdWebActivity;
import com.norrira.library.ad.ResultCallbacks;
import com.norrira.library.animation.Transition;
import com.norrira.library.util.AppListProvider;
import com.norrira.library.util.Logger;
import com.norrira.library.models.rest.NorriraModels;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告请求与展示管理容器，从广告平台请求广告，生成广告条目，定时切换展示
 */
public class AdContainer extends RelativeLayout implements ResultCallbacks, AdBase.ContentListener, AdBase.PreparedListener {

    /**
     * Fixed 320x50 size sent to the loader; the ad views themselves are sized from this
     * container's own width and height in createAds.
     */
    private AdSettings adSize = new AdSettings(320, 50);
    private AdLoader loader = new AdLoader();
    private Handler handler = new Handler();
    private List<AdBase> ads;
    private AdBase currentAd;
    private ResultCallbacks.ResultCallback actionHandler;
    private Transition switchAnimator;

    /**
     * Gates requestAds and showNextAd. A load already in flight when stop runs still reports to
     * actionHandler, but any step it schedules returns early.
     */
    private boolean running = false;

    public AdContainer(Context context, Transition switchAnimator) {
        super(context);
        this.switchAnimator = switchAnimator;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        detachAd(currentAd);
    }

    public void setSwitchAnimator(Transition switchAnimator) {
        this.switchAnimator = switchAnimator;
    }

    /**
     * Pending steps are cleared first so a restart does not leave an old retry running. Ad count 1
     * means each load yields one entry; once it is shown, the next showNextAd finds the list empty
     * and loads again.
     */
    public boolean start(String appKey) {
        running = true;
        handler.removeCallbacksAndMessages(null);
        loader.setAdCount(1);
        loader.setPositionId(appKey);
        loader.setSize(adSize.width, adSize.height);
        requestAds();
        return true;
    }

    public boolean stop() {
        running = false;
        handler.removeCallbacksAndMessages(null);
        return true;
    }

    public void setActionHandler(ResultCallbacks.ResultCallback handler) {
        this.actionHandler = handler;
    }

    private void requestAds() {
        if (!running) {
            return;
        }

        // 容器当前不可见时，延迟 1 秒后重试
        if (!AppListProvider.isVisible(this)) {
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                public void run() {
                    requestAds();
                }
            }, 1000);
            return;
        }

        loader.setSize(adSize.width, adSize.height);
        loader.load(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // what == 1 is the success case; any other value forwards arg1 to actionHandler
                // with code 1 and retries after 10 seconds. actionHandler is called without a null
                // check, so setActionHandler must come before start.
                List<NorriraModels.Adobj> result = (List<NorriraModels.Adobj>) msg.obj;

                if (msg.what == 1) {
                    Logger.log("handleMessage: load " + result.size() + " NorriraModels.Adobj");

                    actionHandler.onResult(2, null);

                    ads = createAds(result);
                    scheduleNext(0);
                } else {
                    actionHandler.onResult(1, msg.arg1);

                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            requestAds();
                        }
                    }, 10 * 1000);
                }
            }
        });
    }

    /**
     * Even a delay of 0 runs showNextAd later, through the handler, not inside this call.
     */
    private void scheduleNext(int delay) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            public void run() {
                showNextAd();
            }
        }, delay);
    }

    private void showNextAd() {
        if (!running) {
            return;
        }

        // An empty list is the signal to fetch more ads rather than stop.
        if (ads.size() == 0) {
            Logger.log("There is no ad can be prepare, load new ads");
            requestAds();
            return;
        }

        // The head is removed before prepare, so each entry is prepared at most once, even if
        // preparation fails.
        AdBase ad = ads.get(0);
        ads.remove(0);

        Logger.log("Start to prepare an ad...");

        ad.prepare(this);
    }

    private void displayAd(final AdBase ad) {
        if (ad == null) {
            Logger.log("Got null content when display, load new ads");
            requestAds();
            return;
        }

        Logger.log("displayAd: display an ad");

        // The new view is added before the old one is removed so a transition can animate both.
        // With an animator, the old ad is detached and currentAd replaced only in onEnd; without
        // one, that happens at once.
        attachAd(ad);

        if (switchAnimator != null) {
            switchAnimator.apply((currentAd == null) ? null : currentAd.getView(), ad.getView(), new Transition.TransitionListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onEnd() {
                    detachAd(currentAd);
                    currentAd = ad;
                }
            });
        } else {
            detachAd(currentAd);
            currentAd = ad;
        }

        // Stay offset plus 10 seconds, never below 5. Offset 0 gives 10 s, so 10000 ms; offset -8
        // gives max(2, 5) = 5 s, so 5000 ms.
        float offset = Math.max(ad.getController().getStayOffset() + 10, 5);

        Logger.log("displayAd: post an delayed runnable to display next ad with " + offset + " s");

        scheduleNext((int) (offset * 1000));
    }

    /**
     * Objects that isImageAd accepts become TextBannerAd, all others BannerAd. Each entry reports
     * taps back to this container.
     */
    private List<AdBase> createAds(List<NorriraModels.Adobj> adobjs) {
        List<AdBase> ads = new ArrayList<AdBase>();
        for (NorriraModels.Adobj adobj : adobjs) {

            AdSettings adSize = new AdSettings(getWidth(), getHeight());
            AdBase ad;
            if (AdMaterial.isImageAd(adobj)) {
                ad = new TextBannerAd(getContext(), adobj, adSize);
            } else {
                ad = new BannerAd(getContext(), adobj, adSize);
            }
            ad.setContentListener(this);
            ads.add(ad);
        }
        return ads;
    }

    private void attachAd(AdBase ad) {
        // The view fills the container, and the controller tracks it with a 2000 argument.
        this.addView(ad.getView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ad.getController().trackView(2000, this);
    }

    /**
     * Null-safe, so it can be called with currentAd before any ad has been shown.
     */
    private void detachAd(AdBase ad) {
        if (ad != null) {
            this.removeView(ad.getView());
            ad.getController().stopTracking();
        }
    }

    /**
     * A tap reports to the controller, opens the resolved click URL in AdWebActivity with the ad
     * title once resolution calls back, sends code 5 and moves on to the next ad at once.
     */
    @Override
    public void onAdContentSelected(final AdBase ad, float xRatio, float yRatio) {
        ad.getController().forceReportAll();
        ad.getController().resolveClickUrl(new AdMaterial.ClickUrlCallback() {
            public void onResolved(String url) {
                AdWebActivity.displayInfo(getContext(), url, ad.getController().getTitle());
            }
        });
        actionHandler.onResult(5, null);
        scheduleNext(0);
    }

    /**
     * Closing an ad triggers nothing here.
     */
    @Override
    public void onAdContentClosed(AdBase ad) {

    }

    /**
     * Success sends code 4 with the ad; failure sends code 3 with null and skips straight to the
     * next entry.
     */
    @Override
    public void onPrepared(AdBase ad, boolean success) {
        Logger.log("Prepare an ad complete, success " + success);
        actionHandler.onResult((success ? 4 : 3), success ? ad : null);

        if (success) {
            displayAd(ad);
        } else {
            scheduleNext(0);
        }
    }
}
