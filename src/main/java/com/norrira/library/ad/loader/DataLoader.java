package com.norrira.library.ad.loader;

import android.os.Handler;
import android.os.Looper;

import com.norrira.library.image.net.HttpQueue;
import com.norrira.library.util.StringUtil;

/**
 * Gets a URL's body and hands it to the callback on the main thread: null for an empty URL or a
 * failed request.
 */
public class DataLoader {

    public interface Callback {
        void onResult(byte[] data);
    }

    /**
     * HttpQueue calls back on its worker thread; this handler moves results to the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void load(String url, final Callback callback) {
        if (StringUtil.isEmpty(url)) {
            // Posted even here, so the callback never runs inside load itself.
            deliver(callback, null);
            return;
        }
        HttpQueue.getInstance().send(url, null, new HttpQueue.ResponseCallback() {
            @Override
            public void onResponse(HttpQueue.HttpResponse response) {
                // The body of a non-2xx answer is dropped, so the callback gets null for it.
                deliver(callback, response.error == null && response.success ? response.data : null);
            }
        });
    }

    private void deliver(final Callback callback, final byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(data);
            }
        });
    }
}
