/*
 * Follows an ad from its click URL to the landing page and through the download flows that
 * AdWebActivity and DownloadHelper start. TestHost starts the server. setUp then gives each test a
 * running plain Activity, mounted external storage and a Wi-Fi connection, and single tests switch
 * the network or storage to reach other branches. Started activities and enqueued downloads are
 * read back from Robolectric's shadows. Downloads that finish are reported through the
 * download-complete broadcast, which leads to the install intent.
 */
package com.norrira.library.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.norrira.library.TestHost;
import com.norrira.library.models.rest.NorriraModels;
import com.norrira.library.util.DownloadHelper;
import com.norrira.stub.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ClickThroughTest {

    private AdServerStub server;
    private Activity activity;
    private DownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // With storage mounted, downloads go through DownloadManager; the last test unmounts it to
        // reach the viewer branch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Wi-Fi is the default here, and mobileDataAsksFirst switches to mobile.
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Scans ids 0 to 9 and keeps the highest one that exists, so it returns the newest request as
     * long as fewer than ten are enqueued, and null when there is none.
     */
    private DownloadManager.Request lastDownload() {
        DownloadManager.Request last = null;
        for (long id = 0; id < 10; id++) {
            if (shadowOf(downloads).getRequest(id) != null) {
                last = shadowOf(downloads).getRequest(id);
            }
        }
        return last;
    }

    @Test
    public void clickUrlIsResolvedOnceAndTheLandingPageOpens() throws Exception {
        // The click URL points at the server, which is expected to lead to the landing page for
        // a1.
        AdMaterial ad = new AdMaterial(NorriraModels.Adobj.newBuilder().setAdtype(2).setAdtitle("Star Notes")
                .setClkurl(server.url() + "/click/a1").build(), AdMaterial.AdStyle.None);
        List<String> resolved = new CopyOnWriteArrayList<>();
        // The URL is resolved asynchronously and handed to the callback, hence the wait below.
        ad.resolveClickUrl(resolved::add);
        TestHost.waitFor(() -> resolved.size() == 1);
        assertEquals(server.url() + "/landing/a1.html", resolved.get(0));
        // This second call is checked without any wait, and clicks stays at 1, so the resolved URL
        // is kept and the click URL is requested only once.
        ad.resolveClickUrl(resolved::add);
        assertEquals(List.of(resolved.get(0), resolved.get(0)), resolved);
        assertEquals(1, server.clicks.size());

        // A page URL makes displayInfo start AdWebActivity instead of downloading.
        AdWebActivity.displayInfo(activity, resolved.get(0), "Star Notes");
        Intent intent = nextStarted();
        assertEquals(AdWebActivity.class.getName(), intent.getComponent().getClassName());
        // Building the activity from that intent lets it read the URL it was given.
        AdWebActivity web = Robolectric.buildActivity(AdWebActivity.class, intent).setup().get();
        WebView view = (WebView) TestHost.views(web.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof WebView).findFirst().get();
        assertEquals(resolved.get(0), shadowOf(view).getLastLoadedUrl());

        // A download the page starts is named after the title.
        shadowOf(view).getDownloadListener().onDownloadStart(server.url() + "/download/garden.apk", "", "", "", 4);
        assertEquals("正在下载Star Notes", ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse(server.url() + "/download/garden.apk"), shadowOf(lastDownload()).getUri());
    }

    @Test
    public void apkOnWifiDownloadsAtOnceAndOffersTheInstall() throws Exception {
        String url = server.url() + "/download/garden.apk";
        // An .apk URL makes displayInfo download at once instead of opening a page, with the same
        // toast named after the title.
        AdWebActivity.displayInfo(activity, url, "Puzzle Garden");
        assertEquals("正在下载Puzzle Garden", ShadowToast.getTextOfLatestToast());
        DownloadManager.Request request = lastDownload();
        // On Wi-Fi the request is limited to Wi-Fi.
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(request).getAllowedNetworkTypes());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith(".apk"));

        // Marking the request successful and broadcasting its id lets the receiver act; idling the
        // looper runs that receiver, which starts the install.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through a content URI whose authority is built from the package name,
        // not through a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".norrira.apkdn.fileprovider", install.getData().getAuthority());
    }

    @Test
    public void mobileDataAsksFirst() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        String url = server.url() + "/download/garden.apk";

        // On mobile data the download waits for a choice in a dialog, and nothing is enqueued
        // until a button is clicked.
        DownloadHelper.download(activity, url, "Puzzle Garden");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The view with id 1 enqueues a Wi-Fi-only download and closes the dialog.
        dialog.findViewById(1).performClick();
        assertEquals(DownloadManager.Request.NETWORK_WIFI, shadowOf(lastDownload()).getAllowedNetworkTypes());
        assertTrue(!dialog.isShowing());

        DownloadHelper.download(activity, url, "Puzzle Garden");
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        // ~0 sets every network bit, so this download may use any network.
        assertEquals(~0, shadowOf(lastDownload()).getAllowedNetworkTypes());
        assertEquals("正在下载Puzzle Garden", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutStorageTheSystemViewerOpensTheUrl() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        String url = server.url() + "/download/garden.apk";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Registering a viewer for exactly this VIEW intent lets the package manager resolve it;
        // with no match, no viewer would be found.
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new android.content.pm.ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, viewer);

        DownloadHelper.download(activity, url, "Puzzle Garden");
        Intent started = nextStarted();
        assertNotNull(started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        // In this branch no DownloadManager request is made.
        assertEquals(null, lastDownload());
    }
}
