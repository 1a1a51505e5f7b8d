/*
 * Fires an impression URL once its views have stayed visible enough for long enough. startTracking
 * polls on the main looper every 500 ms. Each check adds the time since the previous check while
 * at least one live view meets the visible ratio, and resets the total to zero when none does. The
 * URL is reported when the total reaches requiredDuration. Polling ends on report, on
 * stopTracking, or once every view has been collected.
 */
package com.norrira.library.ad;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.norrira.library.image.net.UrlService;
import com.norrira.library.util.AppListProvider;
import com.norrira.library.util.DateUtils;
import com.norrira.library.util.Logger;
import com.norrira.library.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

///////////////////////////////////////////////////////////////////////////////
/// Exposure Tracker
///////////////////////////////////////////////////////////////////////////////
public class ExposureTracker {

    /**
     * Bound to the main looper, so checks read view state on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private static int CHECK_INTERVAL_MS = 500;

    private ArrayList<WeakReference<View>> views;
    private int requiredDuration;
    private String impressionUrl;
    private float minVisibleRatio;
    private int accumulatedTime;
    /**
     * Set once report runs; AdMaterial reads it to avoid restarting a reported tracker.
     */
    public boolean reported = false;


    public ExposureTracker(String url) {
        this.impressionUrl = url;
    }

    /**
     * Clears any pending check and the running total, so a restart times from zero.
     */
    public void startTracking(int requiredDuration, ArrayList<WeakReference<View>> views, float minVisibleRatio) {
        this.handler.removeCallbacksAndMessages(null);
        this.views = views;
        this.requiredDuration = requiredDuration;
        this.minVisibleRatio = minVisibleRatio;
        this.accumulatedTime = 0;
        final Date now = DateUtils.now();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                checkExposure(now);
            }
        }, CHECK_INTERVAL_MS);
    }

    public void stopTracking() {
        this.views = null;
        this.handler.removeCallbacksAndMessages(null);
    }

    public void forceReport() {
        this.handler.removeCallbacksAndMessages(null);
        this.report();
    }

    /**
     * lastCheckTime is the previous check's time, or the start time, so the amount added is the
     * real gap between checks rather than a nominal 500 ms.
     */
    private void checkExposure(Date lastCheckTime) {

        Date now = DateUtils.now();

        if (views == null || reported)
            return;

        boolean allViewInvalid = true;
        boolean shouldAddTime = false;
        for (WeakReference<View> view : views) {
            if (view.get() == null) {
                continue;
            }
            allViewInvalid = false;
            if (AppListProvider.isVisible(view.get())) {
                float viewSizeRatio = AppListProvider.visibleRatio(view.get());

                if (viewSizeRatio >= minVisibleRatio) {
                    shouldAddTime = true;
                } else {
                    Logger.log("Acme Ad Exposure view no adequate visual area was found, clear the accumulative time" + viewSizeRatio + " view size:" + view.get().getWidth() + "x" + view.get().getHeight());
                }
            } else {
                Logger.log("Acme Ad Exposure view is not visible, clear the accumulative time " + view + " view size:" + view.get().getWidth() + "x" + view.get().getHeight());
            }
        }

        if (allViewInvalid) {   //  当所有的展现监测的 View 对象销毁后应该停止展现检测计时
            Logger.log("Acme Ad Exposure no view can be checked RETURN");
            return;
        }

        // One qualifying view is enough; for example, a single view at 0.5 against a 0.666 minimum
        // resets the total. With requiredDuration 0, the first check with a live view reports even
        // after a reset.
        if (shouldAddTime) {
            this.accumulatedTime += DateUtils.between(now, lastCheckTime, 1);
        } else {
            this.accumulatedTime = 0;
        }

        if (this.accumulatedTime >= this.requiredDuration) {
            this.report();
        } else {
            //check again
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    checkExposure(now);
                }
            }, CHECK_INTERVAL_MS);
        }
    }

    /**
     * The reported guard keeps forceReport and a timed check from firing the URL twice; an empty
     * URL still marks the tracker reported.
     */
    private void report() {

        if (this.reported)
            return;

        this.reported = true;

        if (!StringUtil.isEmpty(impressionUrl)) {
            UrlService.fire(impressionUrl);
        }
    }
}
