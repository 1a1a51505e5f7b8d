package com.norrira.library.image.net;

import android.os.Handler;
import android.os.Looper;

import com.norrira.library.util.Logger;

import java.net.HttpURLConnection;
import java.net.URL;

public class UrlService {

    public interface Callback {
        void onResolved(String url);
    }

    /**
     * Requests the URL in the background and ignores the answer.
     */
    public static void fire(String url) {
        // With no callback, a failure only shows in the log.
        HttpQueue.getInstance().send(url, null, null);
    }

    /**
     * Requests the URL, follows its redirects and answers the final URL on the main thread, or the
     * given URL if the request fails.
     */
    public static void resolve(final String url, final Callback callback) {
        // Runs on HttpQueue's worker, in turn with the other requests.
        HttpQueue.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                String resolved = url;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    // HttpURLConnection does not follow a redirect that changes protocol, such as
                    // http to https.
                    connection.setInstanceFollowRedirects(true);
                    // On a 4xx or 5xx answer the given URL is kept.
                    if (connection.getResponseCode() < 400) {
                        resolved = connection.getURL().toString();
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    Logger.warn("Resolve " + url + " failed " + e);
                }

                final String result = resolved;
                // The callback always runs on the main thread, on failure too.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResolved(result);
                    }
                });
            }
        });
    }
}
