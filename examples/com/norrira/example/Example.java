/*
 * Runs the ad library end to end in a Robolectric test against a local stub ad server: a banner
 * loads, a full-screen ad is loaded, shown and closed, then the banner is tapped. Each phase waits
 * in runUntil for a listener code or a server record before it goes on. It ends by printing what
 * the stub server received.
 */
package com.norrira.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.norrira.library.R;
import com.norrira.library.ad.view.AdContainer;
import com.norrira.library.ad.view.AdLauncher2;
import com.norrira.library.animation.SlideTransition;
import com.norrira.library.image.AppInfoHolder;
import com.norrira.library.image.net.ApiEndpoints;
import com.norrira.library.util.AppContext;
import com.norrira.stub.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * An app's part, with Robolectric as the Android host and the ad server stand-in on this machine:
 * a rotating banner, then a full-screen ad, then a tap on the banner.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Copy-on-write lists, so the conditions polled in runUntil can read them while listener
     * callbacks add codes, whatever thread those callbacks run on.
     */
    private final List<Integer> bannerCodes = new CopyOnWriteArrayList<>();
    private final List<Integer> fullScreenCodes = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        // With the choreographer paused, frame callbacks wait for the looper clock to move, which
        // happens only in runUntil's steps.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        AdServerStub server = AdServerStub.start();

        AppContext.init(app);
        AppInfoHolder.getAppInfo().setAppId("example-app");
        AppInfoHolder.getAppInfo().setPublisherId("example-publisher");
        ApiEndpoints.setServer(server.url());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdContainer banner = new AdContainer(activity, SlideTransition.slideLeft(false));
        banner.setActionHandler((code, result) -> {
            System.out.println("banner: " + code);
            bannerCodes.add(code);
        });
        activity.setContentView(banner);
        banner.start("icon");
        // Waits until the banner handler has reported code 4.
        runUntil(() -> bannerCodes.contains(4));

        AdLauncher2 launcher = new AdLauncher2(AdLauncher2.AdActivity.class);
        launcher.setListener((code, result) -> {
            System.out.println("full screen: " + code);
            fullScreenCodes.add(code);
        });
        launcher.setFooterImage(R.drawable.norrira_footer, ImageView.ScaleType.FIT_XY);
        launcher.loadAd("image");
        runUntil(() -> fullScreenCodes.contains(4));
        launcher.show();
        // show only starts an activity; the test builds that activity from the intent it sent and
        // takes it to resumed with setup.
        ActivityController<AdLauncher2.AdActivity> fullScreen =
                Robolectric.buildActivity(AdLauncher2.AdActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        runUntil(() -> fullScreen.get().isFinishing());
        // A finishing activity still has to be taken through pause, stop and destroy by hand here;
        // code 8 is awaited only after that.
        fullScreen.pause().stop().destroy();
        runUntil(() -> fullScreenCodes.contains(8));

        float x = banner.getWidth() / 2f, y = banner.getHeight() / 2f;
        // A down at time 0 and an up at time 10 make a 10 ms press at one point, the banner's
        // centre.
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        runUntil(() -> server.clicks.size() == 1);
        banner.stop();

        System.out.println("the ad server received:");
        for (int i = 0; i < server.bids.size(); i++) {
            // An empty token is printed as none.
            System.out.println("  bid " + (i + 1) + ": position " + server.bids.get(i).getPosition().getPositionid()
                    + ", token " + (server.bids.get(i).getToken().isEmpty() ? "none" : server.bids.get(i).getToken()));
        }
        System.out.println("  tokens issued: " + server.tokens);
        System.out.println("  impressions: " + server.impressions);
        System.out.println("  clicks: " + server.clicks);
        server.stop();
    }

    /** Runs the main looper, its clock moving with the real one, until the condition holds. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // Under Robolectric, SystemClock follows the looper's clock, which idleFor moves 10 ms per
        // pass, so the 30000 ms limit is about 3000 passes.
        long deadline = SystemClock.uptimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (SystemClock.uptimeMillis() > deadline) {
                throw new AssertionError("the example did not get what it waited for");
            }
            // The real sleep lets work on other threads, such as the HTTP worker, go on between
            // looper steps.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
