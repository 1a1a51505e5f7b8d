/*
 * Wraps one Adobj with the bitmaps, layout address, resolved click URL and impression trackers
 * needed to show it. Assets load in one of two ways. loadImages fires the ResultCallback with
 * isReady after its bitmap arrives. Otherwise initProgress is called first, then loadIcon,
 * loadImage, loadCreative and loadLayout count their tasks on a shared Progress that loadAll waits
 * on. Impression reporting keeps one ExposureTracker per impression URL, and the click URL is
 * resolved once through UrlService and then cached.
 */
package com.norrira.library.ad;

import android.graphics.Bitmap;
import android.view.View;

import com.norrira.library.ad.cache.AdTemplateCache;
import com.norrira.library.image.net.ClickHelper;
import com.norrira.library.image.net.UrlService;
import com.norrira.library.models.rest.NorriraModels;
import com.norrira.library.util.Progress;
import com.norrira.library.util.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class AdMaterial {

    /**
     * Selects which template loadLayout requests; None requests nothing.
     */
    public enum AdStyle {
        None,
        Banner,
        InterstitialFull,
        Interstitial,
        Native,
        Focus
    }

    /**
     * Fires at most once per loadImages call, because an ad is either type 2 (icon) or type 1
     * (image), never both.
     */
    public interface ResultCallback {
        void onResult(boolean ready);
    }

    /**
     * Keyed by impression URL, so duplicate URLs share one entry; reported trackers stay in the
     * map so they are never restarted.
     */
    private HashMap<String, ExposureTracker> trackers = new HashMap<String, ExposureTracker>();
    private ClickHelper clickHelper = new ClickHelper();
    private ResultCallback callback;
    /**
     * Cache filled by the first resolveClickUrl lookup to finish.
     */
    private String resolvedClickUrl;
    private Bitmap iconBitmap;
    private Bitmap imgBitmap;
    private String layoutUrl;
    private AdStyle style;
    private NorriraModels.Adobj adData;
    private Progress progress;
    private Bitmap crtBitmap;

    public AdMaterial(NorriraModels.Adobj ad, AdStyle style) {
        this.adData = ad;
        this.style = style;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Sizes go to resizeImageUrl. Only the bitmap matching the ad type is fetched, and an ad of
     * any other type loads nothing and never calls back.
     */
    public void loadImages(int iconSize, int imgSize) {
        if (adData == null) {
            return;
        }

        if (isIconAd(adData)) {
            String url = ResourceUtils.resizeImageUrl(adData.getIconurl(), iconSize);
            ResourceUtils.loadBitmap(url, new ResourceUtils.BitmapCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    iconBitmap = bitmap;
                    if (callback != null) {
                        callback.onResult(isReady());
                    }
                }
            });
        }

        if (isImageAd(adData)) {
            String url = ResourceUtils.resizeImageUrl(adData.getImgpath(), imgSize);
            ResourceUtils.loadBitmap(url, new ResourceUtils.BitmapCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    imgBitmap = bitmap;
                    if (callback != null) {
                        callback.onResult(isReady());
                    }
                }
            });
        }
    }

    /**
     * The ad is ready only when the bitmap for its type is present: type 2 needs the icon and type
     * 1 the image. Every other type, or missing data, is never ready.
     */
    public boolean isReady() {
        if (isIconAd(adData)) {
            return (this.getIconBitmap() != null);
        }

        if (isImageAd(adData)) {
            return (this.getImgBitmap() != null);
        }

        return false;
    }

    public void trackView(int loadDelayMs, View view) {
        ArrayList<WeakReference<View>> views = new ArrayList<WeakReference<View>>();
        views.add(new WeakReference<View>(view));
        this.trackViews(loadDelayMs, views);
    }

    /**
     * Calling again restarts timing for each unreported URL; URLs already reported are skipped.
     */
    public void trackViews(int loadDelayMs, ArrayList<WeakReference<View>> views) {
        for (NorriraModels.AdImpurl impUrl : this.getImpUrls()) {
            ExposureTracker tracker = trackers.get(impUrl.getUrl());
            if (tracker != null && tracker.reported) {
                continue;
            }

            if (tracker != null) {
                tracker.stopTracking();
            }

            // For example, loadDelayMs 1000 with a timeoffset of 2.5 gives 3500 ms of required
            // exposure; a negative sum is clamped to 0.
            tracker = new ExposureTracker(impUrl.getUrl());

            // about two thirds of the view must be visible
            tracker.startTracking(Math.max((int) (loadDelayMs + impUrl.getTimeoffset() * 1000.0F), 0), views, 0.666F);
            trackers.put(impUrl.getUrl(), tracker);
        }
    }

    /**
     * Reports each tracker created so far at once; URLs that never went through trackViews have no
     * tracker and are skipped.
     */
    public void forceReportAll() {
        for (NorriraModels.AdImpurl impUrl : this.getImpUrls()) {
            ExposureTracker tracker = trackers.get(impUrl.getUrl());
            if (tracker != null) {
                tracker.forceReport();
            }
        }
    }

    /**
     * Cancels pending checks but leaves the trackers in the map, so a later trackViews replaces
     * any unreported one.
     */
    public void stopTracking() {
        for (NorriraModels.AdImpurl impUrl : this.getImpUrls()) {
            ExposureTracker tracker = trackers.get(impUrl.getUrl());
            if (tracker != null) {
                tracker.stopTracking();
            }
        }
    }

    /**
     * A null callback is ignored. Calls made before the first lookup finishes each start their own
     * UrlService lookup, and the last to finish sets the cache.
     */
    public void resolveClickUrl(final ClickUrlCallback callback) {
        if (callback == null) {
            return; // Ignore the call
        }

        if (resolvedClickUrl != null) {
            callback.onResolved(resolvedClickUrl);
        } else {
            UrlService.resolve(this.getClickUrl(), new UrlService.Callback() {
                @Override
                public void onResolved(String clickUrl) {
                    resolvedClickUrl = clickUrl;
                    callback.onResolved(resolvedClickUrl);
                }
            });
        }
    }

    public interface DoneCallback {
        void onDone();
    }

    /**
     * Must run before loadAll and the load methods below, which use progress without a null check;
     * calling it again discards the earlier counter.
     */
    public void initProgress() {
        this.progress = new Progress();
    }

    /**
     * Registers done with progress; each loader pairs progress.start() with progress.finish() in
     * its callback.
     */
    public void loadAll(final DoneCallback done) {
        this.progress.whenDone(new Progress.Callback() {
            @Override
            public void onAllDone() {
                done.onDone();
            }
        });
    }

    /**
     * Unlike loadImages, these loaders require non-null adData and fetch regardless of ad type.
     */
    public void loadIcon(int iconSize) {
        String url = ResourceUtils.resizeImageUrl(adData.getIconurl(), iconSize);
        this.progress.start();
        ResourceUtils.loadBitmap(url, new ResourceUtils.BitmapCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                iconBitmap = bitmap;
                progress.finish();
            }
        });
    }

    public void loadImage(int imgSize) {
        String url = ResourceUtils.resizeImageUrl(adData.getImgpath(), imgSize);
        this.progress.start();
        ResourceUtils.loadBitmap(url, new ResourceUtils.BitmapCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                imgBitmap = bitmap;
                progress.finish();
            }
        });
    }

    public void loadCreative(int crtSize) {
        String url = ResourceUtils.resizeImageUrl(adData.getCrtimgurl(), crtSize);
        this.progress.start();
        ResourceUtils.loadBitmap(url, new ResourceUtils.BitmapCallback() {
            @Override
            public void onLoaded(Bitmap bitmap) {
                crtBitmap = bitmap;
                progress.finish();
            }
        });
    }

    /**
     * Banner, Native and Focus pass an empty string as the first loadTemplate argument, while the
     * two interstitial styles pass a fixed default layout address; None starts no task.
     */
    public void loadLayout() {
        if (style == AdStyle.Native) {
            this.progress.start();
            AdTemplateCache.getInstance().loadTemplate("", AdTemplateCache.AdType.Native, new AdTemplateCache.TemplateCallback() {
                @Override
                public void onLoaded(String url) {
                    layoutUrl = url;
                    progress.finish();
                }
            });
        } else if (style == AdStyle.Focus) {
            this.progress.start();
            AdTemplateCache.getInstance().loadTemplate("", AdTemplateCache.AdType.Focus, new AdTemplateCache.TemplateCallback() {
                @Override
                public void onLoaded(String url) {
                    layoutUrl = url;
                    progress.finish();
                }
            });
        } else if (style == AdStyle.Banner) {
            this.progress.start();
            AdTemplateCache.getInstance().loadTemplate("", AdTemplateCache.AdType.Banner, new AdTemplateCache.TemplateCallback() {
                @Override
                public void onLoaded(String url) {
                    layoutUrl = url;
                    progress.finish();
                }
            });
        } else if (style == AdStyle.Interstitial) {
            String LAYOUT_URL_PLAQUE =                  "http://layouts.example/plaque_default.layout";
            this.progress.start();
            AdTemplateCache.getInstance().loadTemplate(LAYOUT_URL_PLAQUE, AdTemplateCache.AdType.Interstitial, new AdTemplateCache.TemplateCallback() {
                @Override
                public void onLoaded(String url) {
                    layoutUrl = url;
                    progress.finish();
                }
            });
        } else if (style == AdStyle.InterstitialFull) {
            String LAYOUT_URL_IMAX =                    "http://layouts.example/imax_default.layout";
            this.progress.start();
            AdTemplateCache.getInstance().loadTemplate(LAYOUT_URL_IMAX, AdTemplateCache.AdType.InterstitialFull, new AdTemplateCache.TemplateCallback() {
                @Override
                public void onLoaded(String url) {
                    layoutUrl = url;
                    progress.finish();
                }
            });
        }
    }

    /**
     * Type 2 counts as an icon ad, and type 1 (below) as an image ad; null is neither.
     */
    public static boolean isIconAd(NorriraModels.Adobj ad) {
        if (ad == null) {
            return false;
        }

        return (ad.getAdtype() == 2);
    }

    public static boolean isImageAd(NorriraModels.Adobj ad) {
        if (ad == null) {
            return false;
        }

        return (ad.getAdtype() == 1);
    }

    public Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public Bitmap getCrtBitmap() {
        return this.crtBitmap;
    }

    public Bitmap getImgBitmap() {
        return imgBitmap;
    }

    public String getLayout() {
        return layoutUrl;
    }

    public String getTitle() {
        return this.adData != null ? this.adData.getAdtitle() : null;
    }

    public String getSubtitle() {
        return this.adData != null ? this.adData.getSubtitle() : null;
    }

    public String getContent() {
        return this.adData != null ? this.adData.getAdcontent() : null;
    }

    public int getType() {
        return this.adData != null ? this.adData.getAdtype() : 0;
    }

    protected String getClickUrl() {
        return this.adData != null ? this.adData.getClkurl() : null;
    }

    protected String getImpUrl() {
        return this.adData != null ? this.adData.getImpurl() : null;
    }

    /**
     * Returns a new list. When the ad has no impurlset entries, the single impurl is used with
     * offset 0, so trackViews always gets at least one URL.
     */
    protected ArrayList<NorriraModels.AdImpurl> getImpUrls() {
        ArrayList<NorriraModels.AdImpurl> urls = new ArrayList<>();
        if (this.adData != null) {
            urls.addAll(this.adData.getImpurlsetList());
        }

        if (urls.size() == 0) {
            urls.add(NorriraModels.AdImpurl.newBuilder().setTimeoffset(0).setUrl(this.getImpUrl()).build());
        }

        return urls;
    }

    /**
     * Returns 0 when there is no ad data.
     */
    public float getStayOffset() {
        if (this.adData != null) {
            return this.adData.getStayoffset();
        }

        return 0;
    }

    public interface ClickUrlCallback {
        void onResolved(String url);
    }

    public boolean hasIconAd() {
        if (adData == null) {
            return false;
        }

        return isIconAd(adData);
    }
}
