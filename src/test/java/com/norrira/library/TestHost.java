package com.norrira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrira.library.ad.AdWebActivity;
import com.norrira.library.ad.ResultCallbacks;
import com.norrira.library.image.AppInfoHolder;
import com.norrira.library.image.DeviceInfoBuilder;
import com.norrira.library.image.LocalStore;
import com.norrira.library.image.net.ApiEndpoints;
import com.norrira.library.util.AppContext;
import com.norrira.stub.AdServerStub;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Callable;

/**
 * Does the app's part for a test: grants the permissions, starts the library against a new ad
 * server stand-in, and runs the main looper while waiting for the library's background work.
 */
public class TestHost {

    /** Records what an ad's listener hears: each code, and its result ("" for none). */
    public static class Listener implements ResultCallbacks.ResultCallback {
        /**
         * Copy-on-write lists, so the test thread can read while another thread adds.
         */
        public final List<Integer> codes = new CopyOnWriteArrayList<>();
        public final List<Object> results = new CopyOnWriteArrayList<>();

        @Override
        public void onResult(int code, Object result) {
            codes.add(code);
            // A null result is stored as "", so tests compare results against "" and never null.
            results.add(result == null ? "" : result);
        }
    }

    public static AdServerStub start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the library is initialised, so it starts with these permissions in place.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The process-wide store and device info would otherwise outlive this test's application.
        clear(LocalStore.class, "instance");
        clear(DeviceInfoBuilder.class, "info");
        // Runs after the clears, so the store and device info are rebuilt on this test's
        // application.
        AppContext.init(app);
        AppInfoHolder.getAppInfo().setAppId("app-1");
        AppInfoHolder.getAppInfo().setPublisherId("pub-1");
        AdServerStub server = AdServerStub.start();
        // Every request in the test goes to this server's URL.
        ApiEndpoints.setServer(server.url());
        return server;
    }

    private static void clear(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // The fields are static, so the receiver is null.
        field.set(null, null);
    }

    /** Runs the main looper for about the given time, keeping its clock near the real one. */
    public static void runFor(long ms) throws Exception {
        // Sleeps for real and advances the looper clock in 50 ms steps. Background threads get
        // time, and posted main-thread work comes due. The time rounds up: 120 ms runs three
        // steps, about 150 ms.
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Every view under the root, the root first. */
    public static List<View> views(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth first: each child comes right before its own descendants.
                views.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return views;
    }

    /** The first view under the root that shows the text, or null. */
    public static TextView text(View root, String text) {
        for (View view : views(root)) {
            // Matches the whole text exactly, not a part of it.
            if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
                return (TextView) view;
            }
        }
        return null;
    }

    /** Whether an image view under the root shows the bitmap. */
    public static boolean shows(View root, Bitmap bitmap) {
        for (View view : views(root)) {
            if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() == bitmap) {
                return true;
            }
        }
        return false;
    }

    /** A tap in the middle of the view, once it is laid out. */
    public static void tap(View view) {
        // Lets layout run first. Before layout the size is 0 and the tap would land at 0,0.
        shadowOf(Looper.getMainLooper()).idle();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // A down and an up at the same point, 10 ms apart, make a click.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Waits for the page that a click opened in AdWebActivity, and gives its URL. */
    public static String openedPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Peeking leaves the intent queued, so the get below still returns it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AdWebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("INFO_URL");
    }

    /** Runs the main looper, its clock moving with the real one, until the condition holds; fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round moves the looper clock 10 ms and sleeps 10 ms, keeping the two clocks close.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // Reached only after the 20 s deadline passes with the condition never met.
        fail("condition not met in time");
    }
}
