/*
 * Checks AdLauncher against a fresh AdServerStub per test. Each test loads an ad for a position,
 * shows it through the intent the launcher starts, and checks the floating window, the tap and the
 * close. The class-level qualifiers give an mdpi screen of 400 x 800 dp. At mdpi, dp and pixels
 * are equal, so the size worked out for a 0 x 0 request can be checked in exact pixels.
 */
package com.norrira.library.ad.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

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
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class AdLauncherTest {

    private AdServerStub server;
    private final TestHost.Listener listener = new TestHost.Listener();
    private final List<Integer> codes = listener.codes;
    private final List<Object> results = listener.results;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns once code 4 or code 3 is reported. The width and height go straight to the
     * AdLauncher constructor.
     */
    private AdLauncher load(int width, int height, String position) throws Exception {
        AdLauncher launcher = new AdLauncher(width, height, AdLauncher.AdActivity.class);
        launcher.setListener(listener);
        launcher.load(position);
        TestHost.waitFor(() -> codes.contains(4) || codes.contains(3));
        return launcher;
    }

    @Test
    public void showsTheInterstitialThenOpensAndClosesIt() throws Exception {
        AdLauncher launcher = load(300, 400, "icon");
        // Only codes 2 and 4 come, so results.get(1) is the ImageAdView loaded for the icon
        // position.
        assertEquals(List.of(2, 4), codes);
        assertTrue(launcher.isReady());
        ImageAdView content = (ImageAdView) results.get(1);
        assertNotNull(TestHost.text(content.getView(), "Star Notes"));
        assertNotNull(TestHost.text(content.getView(), "Write, sort and find your notes"));
        assertTrue(TestHost.shows(content.getView(), content.getController().getIconBitmap()));
        assertTrue(TestHost.shows(content.getView(), BitmapHolder.getPrimaryBitmap()));
        // Besides the icon, the primary and the secondary BitmapHolder bitmaps must both be on
        // screen.
        assertTrue(TestHost.shows(content.getView(), BitmapHolder.getSecondaryBitmap()));

        launcher.show();
        // The intent comes from Robolectric's record, since no activity is launched for it. It
        // must carry the requested 300 x 400 as the AD_WIDTH and AD_HEIGHT extras.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdLauncher.AdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(300, intent.getIntExtra("AD_WIDTH", 0));
        assertEquals(400, intent.getIntExtra("AD_HEIGHT", 0));
        AdLauncher.AdActivity activity = Robolectric.buildActivity(AdLauncher.AdActivity.class, intent).setup().get();
        // The ad view's parent must belong to the activity, float, and take its 300 x 400 size
        // from those extras.
        View window = (View) content.getView().getParent();
        assertSame(activity, window.getContext());
        assertTrue(activity.getWindow().isFloating());
        assertEquals(300, window.getLayoutParams().width);
        assertEquals(400, window.getLayoutParams().height);
        // A true result from onKeyDown means the activity handled the back key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        TestHost.tap(content.getView());
        TestHost.waitFor(() -> codes.contains(5) && server.impressions.size() == 2 && server.clicks.size() == 1);
        assertEquals(server.url() + "/landing/a1.html", TestHost.openedPage());

        // Clicking the Buttons in the ad view must lead to code 8 and a finishing activity.
        // Afterwards, AdBase must hold no ad under the content's key.
        for (View view : TestHost.views(content.getView())) {
            if (view instanceof Button) {
                view.performClick();
            }
        }
        TestHost.waitFor(() -> codes.contains(8));
        assertTrue(activity.isFinishing());
        assertNull(AdBase.findByKey(content.getKey()));
    }

    @Test
    public void isNotReadyBeforeAnAdIsLoaded() {
        assertFalse(new AdLauncher(300, 400, AdLauncher.AdActivity.class).isReady());
    }

    @Test
    public void imageAdBecomesCloseOnlyView() throws Exception {
        // The image position gives a CloseOnlyAdView that shows the ad image and a fixed label.
        load(300, 400, "image");
        CloseOnlyAdView content = (CloseOnlyAdView) results.get(1);
        assertTrue(TestHost.shows(content.getView(), content.getController().getImgBitmap()));
        assertNotNull(TestHost.text(content.getView(), "关闭广告"));
    }

    @Test
    public void zeroSizeAsksForTheDefaultAndFitsTheWindowToTheScreen() throws Exception {
        // Worked sizes: a 0 x 0 request makes the bid ask for 250 x 300, while the shown window is
        // sized from the screen instead.
        AdLauncher launcher = load(0, 0, "icon");
        assertEquals(250, server.bids.get(server.bids.size() - 1).getPosition().getWidth());
        assertEquals(300, server.bids.get(server.bids.size() - 1).getPosition().getHeight());

        launcher.show();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A 400 x 800 screen is tall: 80 % of its width, and 1.2 times that as height.
        assertEquals(320, intent.getIntExtra("AD_WIDTH", 0));
        assertEquals(384, intent.getIntExtra("AD_HEIGHT", 0));
    }
}
