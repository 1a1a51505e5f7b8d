/*
 * Sends HTTP requests through a single daemon worker thread that takes tasks from a TaskQueue one
 * at a time, so a slow request delays the tasks behind it. send wraps a request in a task that
 * builds an HttpResponse, executes it and hands it to the callback on that worker thread. Retries
 * are not automatic: retry queues the same request again with the attempt count raised and does
 * not wait, while retryDelay only gives a delay a caller can use.
 */
package com.norrira.library.image.net;

import com.norrira.library.util.IoUtils;
import com.norrira.library.util.Logger;
import com.norrira.library.util.TaskQueue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs the library's network tasks one after another on one worker thread.
 */
public class HttpQueue {

    public interface ResponseCallback {
        void onResponse(HttpResponse response);
    }

    private static final int MAX_RETRIES = 3;
    private static HttpQueue instance = null;

    private final TaskQueue queue = new TaskQueue();

    public static synchronized HttpQueue getInstance() {
        if (instance == null) {
            instance = new HttpQueue();
        }
        return instance;
    }

    private HttpQueue() {
        queue.init();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Any Throwable from a task is logged and the loop goes on, so one failing
                        // task or callback does not stop the worker.
                        queue.take().run();
                    } catch (Throwable t) {
                        Logger.error("Exception in http task " + t);
                    }
                }
            }
        }, "norrira-http");
        // Daemon, so the endless loop does not keep the process from exiting.
        worker.setDaemon(true);
        worker.start();
    }

    public void enqueue(Runnable task) {
        queue.add(task);
    }

    /**
     * Posts the body to the URL, or gets the URL when the body is null; the callback, if any, runs
     * on the worker thread.
     */
    public void send(String url, byte[] body, ResponseCallback callback) {
        send(url, body, callback, 0);
    }

    private void send(final String url, final byte[] body, final ResponseCallback callback, final int attempt) {
        enqueue(new Runnable() {
            @Override
            public void run() {
                // A new HttpResponse per try carries the URL, body, callback and attempt, which is
                // what retry needs to send it again.
                HttpResponse response = new HttpResponse(url, body, callback, attempt);
                response.execute();
                if (callback != null) {
                    callback.onResponse(response);
                }
            }
        });
    }

    public static class HttpResponse {
        public Exception error;
        public boolean success;
        public int statusCode;
        public byte[] data = new byte[0];
        public byte[] requestData;

        private final String url;
        private final ResponseCallback callback;
        private final int attempt;

        private HttpResponse(String url, byte[] requestData, ResponseCallback callback, int attempt) {
            this.url = url;
            this.requestData = requestData;
            this.callback = callback;
            this.attempt = attempt;
        }

        public boolean canRetry() {
            // attempt starts at 0, so canRetry is true for attempts 0 to 2 and a request can be
            // tried at most four times through retry.
            return attempt < MAX_RETRIES;
        }

        /**
         * Sends requestData again to the same URL, with the same callback.
         */
        public void retry() {
            getInstance().send(url, requestData, callback, attempt + 1);
        }

        /**
         * Milliseconds to wait before the next try: one second more for each try made.
         */
        public long retryDelay() {
            // For example attempt 0 gives 1000 ms and attempt 2 gives 3000 ms.
            return 1000L * (attempt + 1);
        }

        private void execute() {
            HttpURLConnection connection = null;
            InputStream in = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // A null body means a plain GET with no output stream.
                if (requestData != null) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    OutputStream out = connection.getOutputStream();
                    out.write(requestData);
                    out.close();
                }
                statusCode = connection.getResponseCode();
                // Any 2xx status is success; other statuses still read the error stream into data
                // and leave error null.
                success = statusCode >= 200 && statusCode < 300;
                in = success ? connection.getInputStream() : connection.getErrorStream();
                data = readAll(in);
            } catch (IOException e) {
                // Only I/O failures set error; data then stays the empty array it started as.
                error = e;
                Logger.warn("Request " + url + " failed " + e);
            } finally {
                IoUtils.closeAll(in);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * getErrorStream can return null, which here gives an empty array rather than an
         * exception.
         */
        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return out.toByteArray();
        }
    }
}
