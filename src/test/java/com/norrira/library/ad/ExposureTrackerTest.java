/*
 * Checks when AdMaterial's view tracking sends an ad's impression URLs to the server. A 100 px
 * view sits in an activity, and each impression must stay on screen for its own offset before its
 * URL is sent once. The view being hidden, or having too little of it inside the window, resets
 * the time. forceReportAll sends whatever is left at once. runFor moves the main looper's clock
 * together with real time, so on-screen time adds up and the network calls have time to finish.
 */
package com.norrira.library.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.norrira.library.TestHost;
import com.norrira.library.models.rest.NorriraModels;
import com.norrira.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExposureTrackerTest {

    private AdServerStub server;
    private FrameLayout root;
    private View view;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        view = new View(activity);
        // Idling after setContentView lays the view out, so it has a real size for the visibility
        // checks.
        root.addView(view, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An ad whose impression URLs are sent at the given offsets, in seconds. */
    private AdMaterial ad(float... offsets) {
        NorriraModels.Adobj.Builder ad = NorriraModels.Adobj.newBuilder().setAdtype(2);
        for (int i = 0; i < offsets.length; i++) {
            // Each URL ends in x-i, which is what the server's list of impressions is compared
            // against.
            ad.addImpurlset(NorriraModels.AdImpurl.newBuilder().setTimeoffset(offsets[i]).setUrl(server.url() + "/imp/x-" + i));
        }
        return new AdMaterial(ad.build(), AdMaterial.AdStyle.None);
    }

    @Test
    public void eachImpressionIsSentOnceAfterItsTimeOnScreen() throws Exception {
        AdMaterial ad = ad(0, 1);
        ad.trackView(0, view);
        // At 700 ms only the 0 s impression is due; by 2200 ms the 1 s one has followed.
        TestHost.runFor(700);
        assertEquals(List.of("x-0"), server.impressions);
        TestHost.runFor(1500);
        assertEquals(List.of("x-0", "x-1"), server.impressions);

        // Both URLs were already sent, so forcing and tracking again adds nothing in the next 1200
        // ms.
        ad.forceReportAll();
        ad.trackView(0, view);
        TestHost.runFor(1200);
        assertEquals(2, server.impressions.size());
    }

    @Test
    public void hiddenOrMostlyOffScreenViewResetsTheTime() throws Exception {
        AdMaterial ad = ad(1);
        view.setVisibility(View.INVISIBLE);
        ad.trackView(0, view);
        TestHost.runFor(1500);

        // Half of the view below the window's edge is under the two thirds it needs.
        view.setVisibility(View.VISIBLE);
        // The window is root.getHeight() tall and the view is moved to start 50 px above its
        // bottom edge, so 50 of its 100 px show; half is below the two thirds required.
        view.setTranslationY(root.getHeight() - 50);
        TestHost.runFor(1500);
        assertTrue(server.impressions.isEmpty());

        view.setTranslationY(0);
        // 600 ms is under the 1 s offset, so the earlier hidden and half-visible time did not
        // count.
        TestHost.runFor(600);
        assertTrue(server.impressions.isEmpty());
        TestHost.runFor(1200);
        // 1800 ms on screen by now; waitFor leaves time for the send to finish.
        TestHost.waitFor(() -> server.impressions.size() == 1);
    }

    @Test
    public void forcedReportSendsTheRestAtOnce() throws Exception {
        AdMaterial ad = ad(5, 8);
        ad.trackView(0, view);
        // Forcing right away sends both the 5 s and 8 s URLs without their time on screen.
        ad.forceReportAll();
        TestHost.waitFor(() -> server.impressions.size() == 2);
        // One more second with no new hit shows the forced URLs are not sent again.
        TestHost.runFor(1000);
        assertEquals(2, server.impressions.size());
    }
}
