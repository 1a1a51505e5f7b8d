/*
 * Tests AdListLoader and the template cache against a fresh AdServerStub per test. Each ad test
 * loads a position through AdListLoader, attaches the returned ad to a view in a plain activity,
 * taps it, and checks the listener codes and what the stub counted. The last test feeds a template
 * through the stub's /layout/ route into the AdTemplateCache singleton. It then lays out the
 * default focus template with TemplateLoader.
 */
package com.norrira.library.ad.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norrira.library.TestHost;
import com.norrira.library.ad.cache.AdTemplateCache;
import com.norrira.library.ad.cache.TemplateImage;
import com.norrira.library.ad.cache.TemplateLoader;
import com.norrira.library.config.AdSettings;
import com.norrira.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdListLoaderTest {

    private AdServerStub server;
    private Activity activity;
    private FrameLayout container;
    private final TestHost.Listener listener = new TestHost.Listener();
    private final List<Integer> codes = listener.codes;
    private final List<Object> results = listener.results;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        // A plain activity whose content is one FrameLayout. The idle runs any main-looper work
        // queued by setup and setContentView before a test starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private FocusBaseAd load(boolean group, String position) throws Exception {
        // The group flag is passed through unchanged. These tests get a GroupAdView when it is
        // true and a focus ad when it is false, both loaded with AdSettings(750, 320).
        AdListLoader loader = new AdListLoader(activity, group, new AdSettings(750, 320));
        loader.setListener(listener);
        loader.loadAd(position);
        // Waits for code 4, 3 or 1. Only code 4 yields an ad, taken from results at the index
        // where 4 was reported. Otherwise null comes back, and failure tests read the codes
        // instead.
        TestHost.waitFor(() -> codes.contains(4) || codes.contains(3) || codes.contains(1));
        return codes.contains(4) ? (FocusBaseAd) results.get(codes.indexOf(4)) : null;
    }

    private void assertTapOpensLanding(String landing) throws Exception {
        // Waits for code 5 and one click at the stub. The stub's /click/ handler redirects to the
        // ad's landing path, so the opened page must be that landing URL.
        TestHost.waitFor(() -> codes.contains(5) && server.clicks.size() == 1);
        assertEquals(server.url() + landing, TestHost.openedPage());
    }

    @Test
    public void focusAdIsAttachedTappedAndDetached() throws Exception {
        FocusAd ad = (FocusAd) load(false, "icon");
        // Code 2 comes before the code 4 that carried the ad.
        assertEquals(2, (int) codes.get(0));

        // attach adds exactly one child view to the container, and detach below removes it.
        ad.attach(container);
        assertEquals(1, container.getChildCount());
        assertNotNull(TestHost.text(container, "Star Notes"));
        assertNotNull(TestHost.text(container, "Notes that sync"));
        assertNotNull(TestHost.text(container, "Write, sort and find your notes"));
        assertTrue(TestHost.shows(container, ad.getController().getCrtBitmap()));

        TestHost.tap(container.getChildAt(0));
        assertTapOpensLanding("/landing/a1.html");
        // Checked only after the click wait, so both impression hits must have reached the stub by
        // then.
        assertEquals(2, server.impressions.size());

        ad.detach(container);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void imageAdBecomesFocusImageAd() throws Exception {
        FocusImageAd ad = (FocusImageAd) load(false, "image");
        ad.attach(container);
        assertTrue(TestHost.shows(container, ad.getController().getImgBitmap()));
        assertNotNull(TestHost.text(container, " 广告 "));
    }

    @Test
    public void groupAdTakesOnlyALayoutThatShowsTheAd() throws Exception {
        // The group ad adds no view of its own; it is attached to layouts the test builds. Here a
        // layout holding only unrelated text gets no reaction to a tap, while one holding the ad's
        // title text does.
        GroupAdView ad = (GroupAdView) load(true, "icon");

        LinearLayout other = new LinearLayout(activity);
        TextView otherText = new TextView(activity);
        otherText.setText("Something else");
        other.addView(otherText);
        container.addView(other);
        ad.attach(other);
        TestHost.tap(other);
        // Gives a code 5 100 ms of looper time to appear before asserting there is none.
        TestHost.runFor(100);
        assertFalse(codes.contains(5));

        LinearLayout mine = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setText("Star Notes");
        mine.addView(title);
        container.addView(mine);
        ad.attach(mine);
        TestHost.tap(mine);
        assertTapOpensLanding("/landing/a1.html");

        // After detach, a tap must add neither a second code 5 nor a click at the stub. The click
        // count is read first so that it can be compared afterwards.
        ad.detach(mine);
        int clicks = server.clicks.size();
        TestHost.tap(mine);
        TestHost.runFor(100);
        assertEquals(1, codes.stream().filter(code -> code == 5).count());
        assertEquals(clicks, server.clicks.size());
    }

    @Test
    public void failedLoadReportsItsCode() throws Exception {
        // The stub answered this position with HTTP 204. Code 1 must come first, carrying 204 as
        // its result.
        load(false, "none-list");
        assertEquals(1, (int) codes.get(0));
        assertEquals(204, results.get(0));
    }

    @Test
    public void templateIsFetchedKeptAndFallsBackToTheDefault() throws Exception {
        // A minimal template. The stub serves it at /layout/mine once it is put in layouts.
        String template = "{\"refer_width\":100,\"refer_height\":50,\"content\":{\"type\":\"View\"}}";
        server.layouts.put("mine", template);
        // A thread-safe list, so the cache callback can add to it while waitFor reads it.
        List<String> loaded = new CopyOnWriteArrayList<>();
        AdTemplateCache cache = AdTemplateCache.getInstance();

        // The callback gets the fetched text. getTemplate then gives the same text for that URL
        // and type, which shows the text was kept.
        cache.loadTemplate(server.url() + "/layout/mine", AdTemplateCache.AdType.Focus, loaded::add);
        TestHost.waitFor(() -> loaded.size() == 1);
        assertEquals(template, loaded.get(0));
        assertEquals(template, cache.getTemplate(server.url() + "/layout/mine", AdTemplateCache.AdType.Focus));

        // The stub answers 404 for a layout it does not hold. The callback then gets the cache's
        // default Native template, which must not be null.
        cache.loadTemplate(server.url() + "/layout/missing", AdTemplateCache.AdType.Native, loaded::add);
        TestHost.waitFor(() -> loaded.size() == 2);
        assertEquals(cache.getDefaultTemplate(AdTemplateCache.AdType.Native), loaded.get(1));
        assertNotNull(loaded.get(1));

        // The focus template (refer 750x320) laid out at half its size, with its src images
        String focus = cache.getDefaultTemplate(AdTemplateCache.AdType.Focus);
        // load builds the view tree from the template text, and layout then sizes that tree for
        // 375 x 160.
        View root = TemplateLoader.load(activity, focus);
        TemplateLoader.layout(activity, focus, root, 375, 160);
        TemplateLoader.AdViews views = TemplateLoader.findAdViews(root);
        assertEquals(133, views.extImage.getLayoutParams().width);
        boolean arrows = false;
        // Finds each TemplateImage whose src is DEFAULT_DOWNLOAD_ARROWS_ICON and records whether
        // it got a drawable. If several match, the last one decides.
        for (View view : TestHost.views(root)) {
            if (view instanceof TemplateImage && "DEFAULT_DOWNLOAD_ARROWS_ICON".equals(((TemplateImage) view).props.src)) {
                arrows = ((TemplateImage) view).getDrawable() != null;
            }
        }
        assertTrue(arrows);
    }
}
