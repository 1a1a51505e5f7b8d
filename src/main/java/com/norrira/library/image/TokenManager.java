package com.norrira.library.image;

import android.content.Context;

import com.norrira.library.image.net.ApiEndpoints;
import com.norrira.library.image.net.HttpQueue;
import com.norrira.library.models.store.Token;
import com.norrira.library.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Keeps the token the ad server issued to this app and device.
 */
public class TokenManager {

    public interface TokenRequestListener {
        void onFinished(boolean success);
    }

    /**
     * Null when no token has been stored.
     */
    public static Token getToken() {
        return LocalStore.getInstance().getToken();
    }

    /**
     * Without force a stored token is taken as it is; otherwise the server's token endpoint is
     * asked for a new one, which is stored. The listener hears whether a token is there.
     */
    public static void requestToken(Context context, boolean force, final TokenRequestListener listener) {
        // Here the listener runs at once on the caller's thread; after a request it runs on the
        // HTTP worker thread.
        if (!force && getToken() != null) {
            listener.onFinished(true);
            return;
        }

        // Called so that DeviceInfo exists; getInfo below would be null without it.
        DeviceInfoBuilder.build(context);
        AppInfo app = AppInfoHolder.getAppInfo();
        // Each value is URL-encoded and null is sent as empty, for example "example app" becomes
        // "example+app".
        String body = "appid=" + encode(app.getAppId()) + "&bundleid=" + encode(app.getBundleId())
                + "&deviceid=" + encode(DeviceInfoBuilder.getInfo().getUniqueId());

        HttpQueue.getInstance().send(ApiEndpoints.tokenUrl(), body.getBytes(), new HttpQueue.ResponseCallback() {
            @Override
            public void onResponse(HttpQueue.HttpResponse response) {
                Token token = null;
                if (response.error == null && response.success) {
                    token = Token.fromJsonString(Token.class, new String(response.data));
                }
                // An answer that is not JSON, or that has no tokenid, counts as a failure and
                // leaves any stored token as it was.
                if (token == null || token.tokenid == null) {
                    Logger.warn("Token request failed with code " + response.statusCode);
                    listener.onFinished(false);
                    return;
                }
                LocalStore.getInstance().saveToken(token);
                listener.onFinished(true);
            }
        });
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always supported, so the empty fallback below is not expected to run.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
