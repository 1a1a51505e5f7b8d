/*
 * Drives AdLauncher2 against a local AdServerStub under Robolectric. Each test loads an ad for a
 * position, may start the ad activity from the intent the launcher fires, and then checks what is
 * drawn, what the stub received and which codes the shared listener reported. Every test gets a
 * fresh stub in setUp, and tearDown stops it. The helpers run in a fixed order: load before show,
 * and hasFooter only after a load whose second reported result is the ad content.
 */
package com.norrira.library.ad.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.norrira.library.R;
import com.norrira.library.TestHost;
import com.norrira.library.image.BitmapHolder;
import com.norrira.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdLauncher2Test {

    private AdServerStub server;
    private final TestHost.Listener listener = new TestHost.Listener();
    /**
     * codes and results are the listener's own lists and are read while they fill. The two are
     * read by the same index, so results.get(1) is the object reported with codes.get(1).
     */
    private final List<Integer> codes = listener.codes;
    private final List<Object> results = listener.results;

    @Before
    public void setUp() throws Exception {
        // Frames come only as the clock is moved on, so the count-down takes its 5 s.
        ShadowChoreographer.setPaused(true);
        server = TestHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns as soon as code 4 or code 3 has been reported and does not say which one came, so
     * callers assert the codes themselves.
     */
    private AdLauncher2 load(String position, int footer) throws Exception {
        AdLauncher2 launcher = new AdLauncher2(AdLauncher2.AdActivity.class);
        launcher.setListener(listener);
        launcher.setFooterImage(footer, ImageView.ScaleType.FIT_XY);
        launcher.loadAd(position);
        TestHost.waitFor(() -> codes.contains(4) || codes.contains(3));
        return launcher;
    }

    private ActivityController<AdLauncher2.AdActivity> show(AdLauncher2 launcher) {
        launcher.show();
        // Robolectric does not launch the activity. The launcher's intent is taken from the
        // application's record of started activities, and the activity is built from it by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdLauncher2.AdActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start, resume and visible.
        ActivityController<AdLauncher2.AdActivity> controller = Robolectric.buildActivity(AdLauncher2.AdActivity.class, intent).setup();
        // Moves the main-looper clock 100 ms so that posted work runs. This time counts toward the
        // count-down timed in the first test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    private boolean hasFooter(AdLauncher2.AdActivity activity) {
        // Looks for the footer outside the ad. ImageViews inside the ad content view are skipped,
        // so an ad image can never count. A match needs a drawable that Robolectric records as
        // created from R.drawable.norrira_footer.
        List<View> content = TestHost.views(((AdBase) results.get(1)).getView());
        for (View view : TestHost.views(activity.getWindow().getDecorView())) {
            if (view instanceof ImageView && !content.contains(view) && ((ImageView) view).getDrawable() != null
                    && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == R.drawable.norrira_footer) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsFullScreenAdThatClosesAfterTheCountDown() throws Exception {
        AdLauncher2 launcher = load("icon", R.drawable.norrira_footer);
        // Exactly two codes, 2 then 4, so results.get(1) below is the content object.
        assertEquals(List.of(2, 4), codes);
        assertTrue(launcher.isReady());
        TitleImageAdView content = (TitleImageAdView) results.get(1);
        assertNotNull(TestHost.text(content.getView(), "Star Notes"));
        assertNotNull(TestHost.text(content.getView(), "Notes that sync"));
        assertTrue(TestHost.shows(content.getView(), content.getController().getIconBitmap()));
        assertTrue(TestHost.shows(content.getView(), BitmapHolder.getPrimaryBitmap()));

        ActivityController<AdLauncher2.AdActivity> controller = show(launcher);
        // A footer resource was passed to load, so a footer must sit outside the ad view.
        assertTrue(hasFooter(controller.get()));

        TestHost.tap(content.getView());
        // The stub's /click/ handler counts the click and redirects to the ad's landing path,
        // which is the page the tap must open.
        TestHost.waitFor(() -> codes.contains(5) && server.impressions.size() == 2 && server.clicks.size() == 1);
        assertEquals(server.url() + "/landing/a1.html", TestHost.openedPage());

        // Worked timing: 0.1 s idled in show plus 4 s makes 4.1 s. That is under the 5 s
        // count-down, so the activity is still open. Another 2 s makes 6.1 s, past the count-down,
        // so the activity is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(controller.get().isFinishing());
        // Robolectric does not tear down a finishing activity by itself, so the lifecycle is
        // stepped to destroy before the test waits for code 8.
        controller.pause().stop().destroy();
        TestHost.waitFor(() -> codes.contains(8));
    }

    @Test
    public void launcherThatIsNotShownHoldsNoReceiver() {
        // Only constructs the launcher; nothing is loaded or shown. The application must then hold
        // no receiver for the action built from the AdActivity class name plus .BROAD_CLOSED.
        new AdLauncher2(AdLauncher2.AdActivity.class);
        Intent closed = new Intent(AdLauncher2.AdActivity.class.getName() + ".BROAD_CLOSED");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(closed).isEmpty());
    }

    @Test
    public void imageAdShowsItsImageWithoutFooter() throws Exception {
        // The image position gives an ImageAdView2, and no footer appears even though a footer
        // resource is passed.
        AdLauncher2 launcher = load("image", R.drawable.norrira_footer);
        ImageAdView2 content = (ImageAdView2) results.get(1);
        assertTrue(TestHost.shows(content.getView(), content.getController().getImgBitmap()));
        assertFalse(hasFooter(show(launcher).get()));
    }

    @Test
    public void closeButtonClosesAndNoFooterWithoutImage() throws Exception {
        // Footer 0 with the icon position gives no footer. The ad view is then placed at y = 0
        // with the display's full pixel height.
        AdLauncher2 launcher = load("icon", 0);
        ActivityController<AdLauncher2.AdActivity> controller = show(launcher);
        assertFalse(hasFooter(controller.get()));
        // No title bar: the ad starts at the top of the screen and fills its height.
        View ad = ((AdBase) results.get(1)).getView();
        // getLocationOnScreen fills this array with x and then y; only y is checked.
        int[] at = new int[2];
        ad.getLocationOnScreen(at);
        assertEquals(0, at[1]);
        assertEquals(controller.get().getResources().getDisplayMetrics().heightPixels, ad.getHeight());
        // Clicks every Button in the ad view. The assertion after the loop holds if any of those
        // clicks finishes the activity.
        for (View view : TestHost.views(((AdBase) results.get(1)).getView())) {
            if (view instanceof Button) {
                view.performClick();
            }
        }
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void landscapeAsksForAWideAd() throws Exception {
        // Set before load, so the bid this load sends is made in landscape. The last bid the stub
        // stored must ask for 1280 x 720.
        RuntimeEnvironment.setQualifiers("+land");
        load("icon", 0);
        assertEquals(1280, server.bids.get(server.bids.size() - 1).getPosition().getWidth());
        assertEquals(720, server.bids.get(server.bids.size() - 1).getPosition().getHeight());
    }
}
