/*
 * Loads ads for inline placement and turns each one into a TouchAdContent or a CardAdContent,
 * chosen once by the constructor flag. loadAd starts a one-ad request at the fixed ad size. The
 * handler builds and prepares content for every returned ad, then reports the load result, while
 * each ad's preparation is reported separately as 4 or 3. Taps on any prepared content come back
 * here, report 5 and open the click URL.
 */
package com.norrira.library.ad.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.norrira.library.ad.AdMaterial;
import com.norrira.library.ad.AdWebActivity;
import com.norrira.library.ad.ResultCallbacks;
import com.norrira.library.util.Constants;
import com.norrira.library.models.rest.NorriraModels;

import java.util.List;

public class AdLoader implements ResultCallbacks, AdBase.ContentListener {
    private static final String TAG = AdLoader.class.getName();
    private boolean useBanner;
    private Context context;
    private ResultCallbacks.ResultCallback listener;
    private com.norrira.library.ad.AdLoader loader = new com.norrira.library.ad.AdLoader();


    public AdLoader(Context context, boolean useBanner) {
        this.useBanner = useBanner;
        this.context = context;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Always returns true; results arrive later on the handler, whose callbacks use listener
     * without a null check, so setListener must come first.
     */
    public boolean loadAd(String position) {
        loader.setPositionId(position);
        requestAds();
        return true;
    }

    public void setListener(ResultCallbacks.ResultCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onAdContentSelected(final AdBase content, float offX, float offY) {
        listener.onResult(5, null);

        content.getController().forceReportAll();
        content.getController().resolveClickUrl(new AdMaterial.ClickUrlCallback() {
            @Override
            public void onResolved(String url) {
                AdWebActivity.displayInfo(context, url, content.getController().getTitle());
            }
        });
    }

    @Override
    public void onAdContentClosed(AdBase content) {

    }

    private void requestAds() {
        loader.setAdCount(1);
        loader.setSize(Constants.AdSize.WIDTH, Constants.AdSize.HEIGHT);

        // Contents are built and their preparation started before the load result is reported;
        // what 1 reports 2 and any other value reports 1 with arg1.
        loader.load(new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                List<NorriraModels.Adobj> contents = (List<NorriraModels.Adobj>) message.obj;

                createContents(contents);

                if (message.what == 1) {
                    listener.onResult(2, null);
                } else {
                    listener.onResult(1, message.arg1);
                }
            }
        });
    }

    private void createContents(List<NorriraModels.Adobj> contents) {
        // A null list creates nothing, yet the handler still reports the load result.
        if (contents == null) {
            return;
        }

        LoadCounter counter = new LoadCounter(contents.size());
        for (NorriraModels.Adobj obj : contents) {
            if (useBanner) {
                TouchAdContent content = new TouchAdContent(context, obj);
                content.setContentListener(AdLoader.this);
                content.prepare(counter);
            } else {
                CardAdContent content = new CardAdContent(context, obj);
                content.setContentListener(AdLoader.this);
                content.prepare(counter);
            }
        }
    }

    /**
     * One counter serves a whole batch: every ad's onPrepared forwards its own result, so a batch
     * of two ads gives two reports, each carrying the ad or null.
     */
    private class LoadCounter implements AdBase.PreparedListener {
        private int total = 0;
        private int shownCount = 0;


        LoadCounter(int count) {
            total = count;
        }

        @Override
        public void onPrepared(AdBase ad, boolean ok) {
            shownCount++;
            listener.onResult(ok ? 4 : 3, ok ? ad : null);
        }
    }
}
