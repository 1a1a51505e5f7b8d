/*
 * Runs AdLoader against the server that TestHost starts and checks both the bid it sends and the
 * message it posts back. Each load posts to a main-looper handler, and the load helper runs the
 * looper until a new message arrives, so each test reads results in call order. Success comes back
 * as what 1 with the ads in obj, and failure as what 2 with a code in arg1. The same class also
 * checks RequestBackoff's timing and a shell helper with long output.
 */
package com.norrira.library.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.norrira.library.TestHost;
import com.norrira.library.image.LocalStore;
import com.norrira.library.models.rest.NorriraModels;
import com.norrira.library.util.ShellUtils;
import com.norrira.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {

    private AdServerStub server;
    private final List<Message> messages = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a Message once handleMessage returns, so a copy is kept; storing
            // msg itself would leave its fields cleared or reused.
            Message copy = Message.obtain();
            copy.copyFrom(msg);
            messages.add(copy);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Message load(String position, int count) throws Exception {
        AdLoader loader = new AdLoader();
        loader.setPositionId(position);
        loader.setSize(320, 50);
        loader.setAdCount(count);
        // Counting first makes the first message past this index the one for this call, even when
        // earlier loads have already filled the list.
        final int before = messages.size();
        loader.load(handler);
        // waitFor runs the main looper, which is what lets the handler receive the message.
        TestHost.waitFor(() -> messages.size() > before);
        return messages.get(before);
    }

    @Test
    public void bidRefreshesTheTokenAndDeliversTheAds() throws Exception {
        Message msg = load("icon", 2);

        assertEquals(1, msg.what);
        List<NorriraModels.Adobj> ads = (List<NorriraModels.Adobj>) msg.obj;
        assertEquals(2, ads.size());
        assertEquals("Star Notes", ads.get(0).getAdtitle());

        // The first bid had no token; the retry carries the one the server issued.
        assertEquals(1, server.tokens.size());
        assertEquals(2, server.bids.size());
        // The empty token on the first bid shows the loader started without a stored token.
        assertEquals("", server.bids.get(0).getToken());
        NorriraModels.BidRequest request = server.bids.get(1);
        assertEquals(server.tokens.get(0), request.getToken());
        assertEquals("dam-1", request.getDevice().getDamid());
        assertEquals("icon", request.getPosition().getPositionid());
        assertEquals(320, request.getPosition().getWidth());
        assertEquals(50, request.getPosition().getHeight());
        assertEquals(2, request.getPosition().getAdmaxcount());
        assertEquals("app-1", request.getApp().getAppid());
        assertEquals("pub-1", request.getApp().getPublisherid());
        assertEquals("Norrira", request.getApp().getAppname());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), request.getApp().getBundleid());
        assertEquals("android", request.getDevice().getPlatform());
        assertTrue(request.getDevice().getScreenwidth() > 0);
        assertTrue(request.getDevice().getScreenheight() > 0);

        // A stored token is used as it is.
        assertEquals(1, load("image", 1).what);
        // One more bid and still one token: the stored token was sent without another refresh
        // round.
        assertEquals(1, server.tokens.size());
        assertEquals(3, server.bids.size());
    }

    @Test
    public void plainTextAppLabelIsSentAsTheAppName() throws Exception {
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        // With no label resource, the app name comes from the non-localized label instead of the
        // resource label seen in the first test.
        info.labelRes = 0;
        info.nonLocalizedLabel = "Plain Notes";
        load("icon", 1);
        // The last bid recorded belongs to this load.
        assertEquals("Plain Notes", server.bids.get(server.bids.size() - 1).getApp().getAppname());
    }

    /**
     * The timeout turns a call that never returns into a failure rather than a hung run.
     */
    @Test(timeout = 20000)
    public void shellCommandWithLongOutputEnds() {
        // seq writes about 589 000 bytes, and the call has to read all of them before it can
        // return.
        ShellUtils.CommandResult result = ShellUtils.execCommand("seq 1 100000", false);
        assertEquals(0, result.exitCode);
        // Ending on the last number shows nothing was cut off and that no trailing line break is
        // kept.
        assertTrue(result.output.endsWith("100000"));
    }

    @Test
    public void positionWithoutAdsBacksOff() throws Exception {
        Message msg = load("none", 1);
        assertEquals(2, msg.what);
        // For this position the first failure carries 204.
        assertEquals(204, msg.arg1);
        int bids = server.bids.size();

        msg = load("none", 1);
        assertEquals(2, msg.what);
        // The second load fails at once with 250 and adds no bid, because the wait from the first
        // failure has not run out.
        assertEquals(250, msg.arg1);
        assertEquals(bids, server.bids.size());
    }

    @Test
    public void backoffStartsAtTenSecondsAndDoubles() {
        RequestBackoff backoff = new RequestBackoff();
        assertTrue(backoff.canRequest());
        backoff.recordFailure();
        assertEquals(10, backoffSeconds(backoff));
        backoff.recordFailure();
        assertEquals(20, backoffSeconds(backoff));
        for (int i = 0; i < 10; i++) {
            backoff.recordFailure();
        }
        // Twelve plain doublings from 10 would reach 10 × 2^11 = 20480, so 3600 can only come from
        // a cap.
        assertEquals(3600, backoffSeconds(backoff));
        // After a reset the next request is allowed again.
        backoff.reset();
        assertTrue(backoff.canRequest());
    }

    /**
     * Reads the private field by reflection; a renamed field fails the test with an
     * AssertionError.
     */
    private static int backoffSeconds(RequestBackoff backoff) {
        try {
            java.lang.reflect.Field field = RequestBackoff.class.getDeclaredField("backoffSeconds");
            field.setAccessible(true);
            return field.getInt(backoff);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void restrictedDayFailsWithoutRequest() throws Exception {
        // A restricted day makes the loader fail with 251 before any network call, so the server
        // records no bid.
        LocalStore.getInstance().setRestricted();
        Message msg = load("icon", 1);
        assertEquals(2, msg.what);
        assertEquals(251, msg.arg1);
        assertTrue(server.bids.isEmpty());
    }

    @Test
    public void requestCarriesTheNetworkType() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Each load sends a new bid, so the last bid in the list reflects the network set just
        // before it.
        load("icon", 1);
        assertEquals(NorriraModels.NetworkType.CELLULAR_NETWORK_WWAN, server.bids.get(server.bids.size() - 1).getNetwork());

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        // An LTE mobile connection is expected to be sent as 4G.
        load("icon", 1);
        assertEquals(NorriraModels.NetworkType.CELLULAR_NETWORK_4G, server.bids.get(server.bids.size() - 1).getNetwork());

        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
        // An EDGE mobile connection is expected to be sent as 2G.
        load("icon", 1);
        assertEquals(NorriraModels.NetworkType.CELLULAR_NETWORK_2G, server.bids.get(server.bids.size() - 1).getNetwork());
    }
}
