/*
 * Runs AdContainer against the server and records each code and result it reports through the
 * listener. A load only starts once the container is attached and shown, and shown ads are
 * rendered as BannerAd or TextBannerAd views. After an ad has stayed its time the container asks
 * for more, a failed load is retried later, and stop ends further requests. The tests move the
 * main looper's clock by hand with idleFor and use TestHost's waits for network results.
 */
package com.norrira.library.ad.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norrira.library.TestHost;
import com.norrira.library.animation.SlideTransition;
import com.norrira.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdContainerTest {

    private AdServerStub server;
    private Activity activity;
    private AdContainer container;
    private final TestHost.Listener listener = new TestHost.Listener();
    /**
     * These alias the listener's lists, so assertions read exactly what the container reported.
     */
    private final List<Integer> codes = listener.codes;
    private final List<Object> results = listener.results;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new AdContainer(activity, SlideTransition.slideLeft(false));
        container.setActionHandler(listener);
    }

    @After
    public void tearDown() {
        // Stopping the container before the server keeps pending work from reaching a closed
        // server.
        container.stop();
        server.stop();
    }

    private void show() {
        // Attaching and idling lays the container out; the last test shows that loading waits for
        // this.
        activity.setContentView(container);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rotatesBannersAndOpensTheTappedOne() throws Exception {
        show();
        container.start("icon");
        TestHost.waitFor(() -> codes.contains(4));
        // The first code reported is expected to be 2, ahead of the 4 that carries the ad.
        assertEquals(2, (int) codes.get(0));
        BannerAd ad = (BannerAd) results.get(codes.indexOf(4));
        assertNotNull(TestHost.text(container, "Star Notes"));
        assertNotNull(TestHost.text(container, "Write, sort and find your notes"));
        assertTrue(TestHost.shows(ad.getView(), ad.getController().getIconBitmap()));

        // The tap lands in the middle of the ad view and must report code 5.
        TestHost.tap(ad.getView());
        assertEquals(5, (int) codes.get(codes.size() - 1));
        // Two impressions and one click are expected to reach the server after the tap.
        TestHost.waitFor(() -> server.impressions.size() == 2 && server.clicks.size() == 1);
        assertEquals(server.url() + "/landing/a1.html", TestHost.openedPage());
    }

    @Test
    public void asksAgainOnceTheShownAdHasStayedAndStopsOnStop() throws Exception {
        show();
        container.start("icon");
        TestHost.waitFor(() -> codes.contains(4));
        int bids = server.bids.size();

        // The ad stays for its stay offset of 3 s plus 10 s; the empty queue then asks for more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals(bids, server.bids.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TestHost.waitFor(() -> codes.lastIndexOf(4) > codes.indexOf(4));
        assertEquals(bids + 1, server.bids.size());

        container.stop();
        // Neither 30 s of looper time nor 300 ms of real time after stop adds a bid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        TestHost.runFor(300);
        assertEquals(bids + 1, server.bids.size());
    }

    @Test
    public void imageAdShowsAsTextBanner() throws Exception {
        show();
        container.start("image");
        TestHost.waitFor(() -> codes.contains(4));
        // The "image" position is rendered as a TextBannerAd that shows a label and the image
        // bitmap.
        TextBannerAd ad = (TextBannerAd) results.get(codes.indexOf(4));
        assertNotNull(TestHost.text(ad.getView(), " 广告 "));
        assertTrue(TestHost.shows(ad.getView(), ad.getController().getImgBitmap()));
    }

    @Test
    public void waitsWhileHiddenAndRetriesAFailedLoad() throws Exception {
        container.start("none-banner");
        // While the container is not attached, 1500 ms pass with no bid at all.
        TestHost.runFor(1500);
        assertTrue(server.bids.isEmpty());

        show();
        // Idling 1 s after showing lets the pending load start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestHost.waitFor(() -> codes.contains(1));
        assertEquals(204, results.get(0));

        // 10 s matches RequestBackoff's first wait; the retry then reports 250, the same code
        // AdLoaderTest gets from a backed-off position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestHost.waitFor(() -> codes.size() == 2);
        assertEquals(1, (int) codes.get(1));
        assertEquals(250, results.get(1));
    }
}
