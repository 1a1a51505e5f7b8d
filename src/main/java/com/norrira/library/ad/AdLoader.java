/*
 * Requests ads for one placement slot and hands the result to an Android Handler as a Message.
 * load queues requestAds on HttpQueue. requestAds first checks the slot's shared RequestBackoff
 * and the LocalStore restriction flag, then sends the protobuf BidRequest from buildRequest. The
 * response callback parses the BidResponse. On a respcode of 2 with a retry allowed, it refreshes
 * the token and resends; every other outcome goes through deliver. The configuration fields are
 * read when the queued task runs, not when load is called.
 */
package com.norrira.library.ad;

import android.os.Handler;
import android.os.Message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.norrira.library.image.AppInfoHolder;
import com.norrira.library.image.DeviceInfo;
import com.norrira.library.image.DeviceInfoBuilder;
import com.norrira.library.image.LocalStore;
import com.norrira.library.image.TokenManager;
import com.norrira.library.image.net.ApiEndpoints;
import com.norrira.library.image.net.HttpQueue;
import com.norrira.library.models.rest.NorriraModels;
import com.norrira.library.models.store.Token;
import com.norrira.library.util.AppContext;
import com.norrira.library.util.Constants;
import com.norrira.library.util.DateUtils;
import com.norrira.library.util.Logger;
import com.norrira.library.util.Scheduler;
import com.norrira.library.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AdLoader {

    /**
     * Defaults sent in the DamPosition when the setters are not called; buildRequest reads them on
     * every send, including a token retry.
     */
    private int adCount = 1;
    private int width = 512;
    private int height = 512;
    private String positionId = "1";
    private String apiVersion = "1.3";

    private Handler handler = new Handler();

    public void setAdCount(int count) {
        this.adCount = count;
    }

    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    /**
     * Returns at once; results arrive only as messages on handler, which may be null.
     */
    public void load(final Handler handler) {
        HttpQueue.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                requestAds(handler);
            }
        });
    }

    private void requestAds(final Handler handler) {
        // The registry shares one RequestBackoff per positionId, so every loader for a slot waits
        // out the same backoff; an empty id falls into one default slot.
        RequestBackoff backoff = RequestBackoff.BackoffRegistry.getInstance().forSlot(this.positionId);
        if (!backoff.canRequest()) {
            // Slot is still backing off after failed requests
            deliver(handler, null, false, 250);
            return;
        }

        LocalStore store = LocalStore.getInstance();
        // A restricted store ends the request before any network traffic, with 251 as the error
        // code.
        if (store.isRestricted()) {
            deliver(handler, null, false, 251);
            return;
        }


        // The body is built here; a token retry rebuilds it, giving a new reqid, time and token.
        HttpQueue.getInstance().send(ApiEndpoints.bidUrl(), this.buildRequest().toByteArray(), new HttpQueue.ResponseCallback() {

            @Override
            public void onResponse(final HttpQueue.HttpResponse response) {

                if (response.error == null && response.success) // success
                {
                    // parseResponse gives null for an empty body or unparsable bytes; the result
                    // is only used after the 204 check.
                    final NorriraModels.BidResponse pbresponse = parseResponse(response.data);

                    // Only a 204 lengthens the slot's backoff; a null body or an HTTP error
                    // delivers a failure without touching it.
                    if (response.statusCode == 204) {
                        Logger.log("AdLoader [code : " + response.statusCode + "] got NO_CONTENT response");
                        RequestBackoff.BackoffRegistry.getInstance().forSlot(positionId).recordFailure();
                        deliver(handler, null, false, response.statusCode);
                        return;
                    }

                    if (pbresponse == null) {
                        Logger.log("AdLoader [code : " + response.statusCode + "] get a null BidResponse");
                        deliver(handler, null, false, response.statusCode);
                        return;
                    }

                    // If got response respcode==2 {invalid token}
                    if (pbresponse.getRespcode() == 2 && response.canRetry()) {
                        Logger.log("Ad response is invalid token, force refresh token and retry again");
                        // The token is force-refreshed; on success the resend waits retryDelay,
                        // and on failure the caller gets the original status code as the error.
                        TokenManager.requestToken(AppContext.context, true, new TokenManager.TokenRequestListener() {
                            @Override
                            public void onFinished(boolean success) {
                                if (success) {
                                    Scheduler.schedule(response.retryDelay(), new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reset request data, since the token has been refreshed
                                            response.requestData = buildRequest().toByteArray();
                                            // The body is swapped first so the resend carries the
                                            // new token; this same callback then handles the new
                                            // response.
                                            response.retry();
                                        }
                                    });

                                    Logger.log("Force refresh token success, retry ad request after " + response.retryDelay() + " ms");
                                } else {
                                    deliver(handler, null, false, response.statusCode);
                                    Logger.log("Force refresh token failed, make ad request failed");
                                }
                            }
                        });
                    } else {
                        // A parsed response clears the slot's backoff and delivers its ad list,
                        // which may be empty; a respcode of 2 also lands here once canRetry is
                        // false.
                        RequestBackoff.BackoffRegistry.getInstance().forSlot(positionId).reset();
                        deliver(handler, pbresponse.getAdobjsList(), true, response.statusCode);
                    }
                } else {

                    // Transport errors and unsuccessful responses pass statusCode as arg1 and
                    // leave the backoff unchanged.
                    deliver(handler, null, false, response.statusCode);
                }
            }
        });
    }

    /**
     * Success sends what=1 with the ad list; failure sends what=2 with an empty list and
     * arg1=errCode, so msg.obj is never null. With a null handler only the log line runs.
     */
    private void deliver(Handler handler, List<NorriraModels.Adobj> ads, boolean success, int errCode) {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = success ? 1 : 2;
            msg.obj = ads == null ? new ArrayList<NorriraModels.Adobj>() : ads;
            if (!success) {
                msg.arg1 = errCode;
            }
            handler.sendMessage(msg);
        }

        Logger.log("AdLoader got " + (ads == null ? "null" : ads.size()) + " ads, Yeah!");
    }

    /**
     * A parse error is printed and also yields null, so callers see one failure signal for empty
     * and bad bodies.
     */
    private NorriraModels.BidResponse parseResponse(byte[] data) {
        if (data.length == 0) {
            return null;
        }

        NorriraModels.BidResponse resp = null;
        try {
            resp = NorriraModels.BidResponse.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }

        return resp;
    }

    /**
     * Builds a fresh request from the current token and device state on each call, with a new UUID
     * reqid each time; without a stored token, token and damid go out as empty strings.
     */
    private NorriraModels.BidRequest buildRequest() {

        String tokenid = "";
        String damid = "";
        Token t = TokenManager.getToken();
        if (t != null) {
            tokenid = t.getTokenidFromNorriraToken();
            damid = t.getDamidFromNorriraToken();
        }

        // construct DamPositions
        NorriraModels.DamPosition pos = NorriraModels.DamPosition.newBuilder()
                .setPositionid(StringUtil.isEmpty(this.positionId) ? "1" : this.positionId)
                .setWidth(this.width)
                .setHeight(this.height)
                .setAdmaxcount(this.adCount)
                .setActiontype(1)
                .setContenttype(0).build();


        // construct DamApp
        NorriraModels.DamApp app = AppInfoHolder.createDamApp(AppContext.context);

        // construct DamDevice
        NorriraModels.DamDevice device = DeviceInfoBuilder.build(AppContext.context).toBuilder().setDamid(damid).build();


        // Maps DeviceInfo's network type onto the protobuf enum; any type not listed becomes
        // UNKNOWN.
        NorriraModels.NetworkType networktype;
        if (DeviceInfoBuilder.getInfo().getNetworkType() == DeviceInfo.NetworkType.Wifi) {
            networktype = NorriraModels.NetworkType.CELLULAR_NETWORK_WWAN;
        } else if (DeviceInfoBuilder.getInfo().getNetworkType() == DeviceInfo.NetworkType.WWAN2G) {
            networktype = NorriraModels.NetworkType.CELLULAR_NETWORK_2G;
        } else if (DeviceInfoBuilder.getInfo().getNetworkType() == DeviceInfo.NetworkType.WWAN3G) {
            networktype = NorriraModels.NetworkType.CELLULAR_NETWORK_3G;
        } else if (DeviceInfoBuilder.getInfo().getNetworkType() == DeviceInfo.NetworkType.WWAN4G) {
            networktype = NorriraModels.NetworkType.CELLULAR_NETWORK_4G;
        } else {
            networktype = NorriraModels.NetworkType.UNKNOWN;
        }

        // construct BidRequest
        return NorriraModels.BidRequest.newBuilder()
                .setPversion(this.apiVersion)
                .setReqid(UUID.randomUUID().toString())
                .setToken(tokenid)
                .setTime(DateUtils.format(Constants.TIME_FORMAT))
                .setPlatform("2")
                .setPosition(pos)
                .setApp(app)
                .setDevice(device)
                .setNetwork(networktype).build();
    }
}
