/*
 * Checks ForegroundMonitor with a subclass that records each foreground and background callback.
 * The test sets this process's importance through Robolectric's ActivityManager shadow. The waits
 * are real sleeps, so each change must be noticed within 900 ms. Starting in the foreground
 * reports nothing, and without the INTERNET permission nothing is reported at all.
 */
package com.norrira.library.image;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ForegroundMonitorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Thread-safe, so callbacks can add to it while the test thread reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final ForegroundMonitor monitor = new ForegroundMonitor() {
        @Override
        protected void onEnterForeground() {
            events.add("foreground");
        }

        @Override
        protected void onEnterBackground() {
            events.add("background");
        }
    };

    private void importance(int importance) {
        // Replaces the running processes with one entry for this package and pid, carrying the
        // given importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    @Test
    public void reportsLeavingAndComingBackOnce() throws Exception {
        // Granted first; the second test shows that without this permission no event comes.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        monitor.start(app);
        // Started in the foreground, the monitor reports nothing during the first 700 ms.
        Thread.sleep(700);
        assertEquals(List.of(), events);

        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Thread.sleep(900);
        assertEquals(List.of("background"), events);

        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        Thread.sleep(900);
        assertEquals(List.of("background", "foreground"), events);

        // After stop, going to the background is not reported.
        monitor.stop();
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Thread.sleep(900);
        assertEquals(List.of("background", "foreground"), events);

        // A stopped monitor starts again.
        monitor.start(app);
        // The importance is still cached, so the restarted monitor reports background once more.
        Thread.sleep(900);
        monitor.stop();
        assertEquals(List.of("background", "foreground", "background"), events);
    }

    @Test
    public void withoutInternetPermissionNothingIsReported() throws Exception {
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        monitor.start(app);
        Thread.sleep(900);
        monitor.stop();
        assertEquals(List.of(), events);
    }
}
