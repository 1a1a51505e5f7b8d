/*
 * Tests AdLoader against a fresh AdServerStub per test. A card loaded without banner is attached,
 * tapped and detached in a plain activity. A touch content loaded with banner is tried on an
 * unrelated layout and on one holding its text. A failed load must report its code. Each load
 * waits for code 4, 3 or 1, and the ad, if any, is the result reported with code 4.
 */
package com.norrira.library.ad.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrira.library.TestHost;
import com.norrira.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderTest {

    private AdServerStub server;
    private Activity activity;
    private FrameLayout container;
    private final TestHost.Listener listener = new TestHost.Listener();
    private final List<Integer> codes = listener.codes;
    private final List<Object> results = listener.results;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private AbstractAdContent load(boolean useBanner, String position) throws Exception {
        // The useBanner flag goes straight to AdLoader. Here false gives a CardAdContent and true
        // gives a TouchAdContent.
        AdLoader loader = new AdLoader(activity, useBanner);
        loader.setListener(listener);
        loader.loadAd(position);
        TestHost.waitFor(() -> codes.contains(4) || codes.contains(3) || codes.contains(1));
        return codes.contains(4) ? (AbstractAdContent) results.get(codes.indexOf(4)) : null;
    }

    private void assertTapOpensLanding(String landing) throws Exception {
        // Also waits for two impression hits at the stub, so the landing check runs only after
        // both have arrived.
        TestHost.waitFor(() -> codes.contains(5) && server.clicks.size() == 1 && server.impressions.size() == 2);
        assertEquals(server.url() + landing, TestHost.openedPage());
    }

    @Test
    public void cardIsBoundAttachedTappedAndDetached() throws Exception {
        CardAdContent card = (CardAdContent) load(false, "icon");
        assertEquals(2, (int) codes.get(0));
        assertEquals(750, server.bids.get(server.bids.size() - 1).getPosition().getWidth());

        // The size is set before attach, and its width matches the 750 the bid asked for.
        card.setSize(750, 240);
        card.attach(container);
        assertEquals(1, container.getChildCount());
        assertNotNull(TestHost.text(container, "Star Notes"));
        assertNotNull(TestHost.text(container, "Notes that sync"));
        assertNotNull(TestHost.text(container, "Write, sort and find your notes"));
        assertTrue(TestHost.shows(container, card.getController().getCrtBitmap()));

        TestHost.tap(container.getChildAt(0));
        assertTapOpensLanding("/landing/a1.html");

        card.detach(container);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void touchContentTakesTheAppsContainerThatShowsTheAd() throws Exception {
        TouchAdContent content = (TouchAdContent) load(true, "image");

        // This layout holds unrelated text and is not added to the container. Tapping it must give
        // no code 5 within 100 ms.
        LinearLayout other = new LinearLayout(activity);
        TextView text = new TextView(activity);
        text.setText("Something else");
        other.addView(text);
        content.attach(other);
        TestHost.tap(other);
        TestHost.runFor(100);
        assertFalse(codes.contains(5));

        LinearLayout mine = new LinearLayout(activity);
        TextView body = new TextView(activity);
        // With this text in the layout, the tap counts, giving code 5 and one click at the stub.
        body.setText("Grow a garden one puzzle at a time");
        mine.addView(body);
        container.addView(mine);
        content.attach(mine);
        TestHost.tap(mine);
        TestHost.waitFor(() -> codes.contains(5) && server.clicks.size() == 1);

        // After detach, another tap must not add a second code 5.
        content.detach(mine);
        TestHost.tap(mine);
        TestHost.runFor(100);
        assertEquals(1, codes.stream().filter(code -> code == 5).count());
    }

    @Test
    public void failedLoadReportsItsCode() throws Exception {
        // The failed position must give code 1 first, with 204 as its result.
        load(true, "none-native");
        assertEquals(1, (int) codes.get(0));
        assertEquals(204, results.get(0));
    }
}
