/*
 * Loads one ad, prepares it, and shows it full screen in a separate activity, reporting each stage
 * through one result callback. loadAd requests ads sized to the screen orientation, picks one at
 * random and prepares an image or title-image view for it, after which onPrepared reports 4 or 3.
 * show() registers two receivers and starts the activity. The activity finds the content by the
 * key on the shared intent and broadcasts when the ad is selected and when it closes, which the
 * receivers report as 5 and 8.
 */
package com.norrira.library.ad.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norrira.library.ad.AdMaterial;
import com.norrira.library.ad.AdWebActivity;
import com.norrira.library.ad.ResultCallbacks;
import com.norrira.library.util.AppContext;
import com.norrira.library.util.DensityUtils;
import com.norrira.library.util.Logger;
import com.norrira.library.util.ResourceUtils;
import com.norrira.library.models.rest.NorriraModels;

import java.util.List;
import java.util.Random;

public class AdLauncher2 implements ResultCallbacks, AdBase.PreparedListener {
    private static String selectedAction = AdActivity.class.getName() + ".BROAD_SELECTED";
    private static String closedAction = AdActivity.class.getName() + ".BROAD_CLOSED";

    private Intent intent;
    private com.norrira.library.ad.AdLoader loader = new com.norrira.library.ad.AdLoader();
    private ResultCallbacks.ResultCallback listener;
    private AdBase content;
    private boolean hasFooter = false;
    private BroadcastReceiver selectReceiver, closeReceiver;

    /**
     * The receivers are registered at show(), not at construction, so a launcher that is never
     * shown keeps none registered on the application context.
     */
    public AdLauncher2(Class<?> activity) {
        this.intent = new Intent(AppContext.context, activity);

        selectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (listener != null) listener.onResult(5, null);
            }
        };

        closeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (listener != null) listener.onResult(8, null);
                // Closing unregisters both receivers, so each show reports only one close; the
                // next show() registers them again.
                AppContext.context.unregisterReceiver(this);
                AppContext.context.unregisterReceiver(selectReceiver);
            }
        };
    }


    /**
     * False until a load has prepared content; before that content is null.
     */
    public boolean isReady() {
        return content != null && content.getController().isReady();
    }

    /**
     * Receivers are registered before the activity starts, so the close broadcast it sends on
     * destroy always finds the launcher listening. FLAG_ACTIVITY_NEW_TASK is needed because the
     * activity is started from the application context rather than from an activity.
     */
    public void show() {
        AppContext.context.registerReceiver(closeReceiver, new IntentFilter(closedAction));
        AppContext.context.registerReceiver(selectReceiver, new IntentFilter(selectedAction));
        intent.putExtra("", "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.context.startActivity(intent);
    }

    /**
     * Set footer image resource, 0 for no footer.
     */
    public void setFooterImage(int resId, ImageView.ScaleType scaleType) {
        // The scale type travels as an index that AdActivity converts back with indexToScaleType;
        // the footer is shown only for a resource id above 0.
        hasFooter = resId > 0;
        intent.putExtra("AD_FOOTER_IMAGE", resId);
        intent.putExtra("AD_FOOTER_IMAGE_SCALE", ResourceUtils.scaleTypeToIndex(scaleType));
    }


    @Override
    public void onPrepared(AdBase adBase, boolean ok) {
        // The adBase passed in is the content loadContent just built, so reporting the content
        // field hands the listener that same object on success (4) and null on failure (3).
        if (listener != null) listener.onResult(ok ? 4 : 3, ok ? content : null);
    }


    /**
     * Requests exactly one ad. In landscape, width and height are swapped, so with the defaults
     * the request is 1280 wide by 720 high instead of 720 by 1280. The result arrives later
     * through the handler, so the true return says nothing about it.
     */
    public boolean loadAd(String position) {
        loader.setAdCount(1);
        loader.setPositionId(position);

        if (ResourceUtils.isLandscape(AppContext.context)) {
            loader.setSize(adHeight, adWidth);
        } else {
            loader.setSize(adWidth, adHeight);
        }
        setLoadHandler();
        return true;
    }

    public void setListener(ResultCallbacks.ResultCallback listener) {
        this.listener = listener;
    }

    private static int adWidth = 720;
    private static int adHeight = 1280;
    private void setLoadHandler() {
        // A Handler built with no looper binds to the calling thread's looper, so loadAd must run
        // on a thread that has one, and the callback runs on that thread.
        loader.load(new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                List<NorriraModels.Adobj> contents = (List<NorriraModels.Adobj>) message.obj;

                // An empty list prepares nothing but still reports below. For a list of three,
                // nextInt(3) picks index 0, 1 or 2.
                if(contents.size()>0) {
                    Logger.log("Load " + contents.size() + " ads, load prepare the random one");
                    int index = new Random().nextInt(contents.size());
                    loadContent(contents.get(index));
                }

                // Preparation starts before this report: what 1 reports 2, what 2 reports 1 with
                // arg1, and any other value reports nothing.
                if (message.what == 1 && listener != null) {
                    listener.onResult(2, null);
                }
                if (message.what == 2 && listener != null) {
                    listener.onResult(1, message.arg1);
                }
            }
        });
    }

    /**
     * Image ads get ImageAdView2 and every other ad gets a TitleImageAdView. Only the content's
     * key goes on the intent, and AdActivity looks the object up again with AdBase.findByKey; a
     * later load replaces both the field and the extra.
     */
    private void loadContent(NorriraModels.Adobj adobj) {
        if (AdMaterial.isImageAd(adobj)) {
            content = new ImageAdView2(AppContext.context, adobj);
        } else {
            content = new TitleImageAdView(AppContext.context, adobj);
        }
        intent.putExtra("AD_CONTENT", content.getKey());

        content.register();
        content.prepare(this);
    }


    /**
     * Full-screen host for the prepared content: the ad fills the space above an optional footer
     * image, a tap opens its click URL in AdWebActivity, and destruction broadcasts the closed
     * action back to the launcher.
     */
    public static class AdActivity extends Activity implements AdBase.ContentListener {
        private LinearLayout mLayout;
        private LinearLayout mContentLayout;
        private LinearLayout mFooterLayout;

        private AdBase mContent;

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            hideBottomUIMenu();

            mContent = AdBase.findByKey(getIntent().getStringExtra("AD_CONTENT"));
            if (mContent != null) {
                setupContentView(mContent);
                mContent.getController().trackView(800, mContent.getView());
            }
        }

        protected void onDestroy() {
            super.onDestroy();
            // The listener is cleared so the content, still held by the launcher, no longer points
            // back at this finished activity.
            if (mContent != null) {
                mContent.setContentListener(null);
                mContentLayout.removeView(mContent.getView());
                mContent.getController().stopTracking();
            }

            // Sent on every destroy, with or without content; the launcher's close receiver turns
            // it into result 8 and unregisters both receivers.
            sendBroadcast(new Intent(closedAction));
        }

        private void setupContentView(AdBase content) {
            mContent.setContentListener(this);

            mLayout = new LinearLayout(this);
            mLayout.setBackgroundColor(Color.WHITE);
            mLayout.setOrientation(LinearLayout.VERTICAL);

            mContentLayout = new LinearLayout(this);
            // Height 0 with weight 1 lets the content take whatever height the footer leaves, and
            // since this layout is added first it sits above the footer.
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
            contentParams.weight = 1;
            mLayout.addView(mContentLayout, contentParams);

            int scale = getIntent().getIntExtra("AD_FOOTER_IMAGE_SCALE", 0);
            ImageView.ScaleType scaleType = ResourceUtils.indexToScaleType(scale);
            int footerImage = getIntent().getIntExtra("AD_FOOTER_IMAGE", 0);
            // The footer appears only with a positive resource id and when the controller reports
            // an icon ad; it is 80 dp tall in landscape and 128 dp in portrait.
            if (footerImage > 0 && content.getController().hasIconAd()) {
                mFooterLayout = new LinearLayout(this);
                LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        DensityUtils.dpToPx(this, ResourceUtils.isLandscape(this) ? 80 : 128));
                mLayout.addView(mFooterLayout, footerParams);

                ImageView imageView = new ImageView(this);
                imageView.setImageResource(footerImage);
                imageView.setScaleType(scaleType);
                mFooterLayout.addView(imageView, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
            }

            mContentLayout.addView(content.getView(), new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            setContentView(mLayout, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onAdContentSelected(AdBase content, float x, float y) {
            // The selection is broadcast first, so the launcher reports 5 before the click URL,
            // delivered through a callback, opens AdWebActivity with the ad's title.
            sendBroadcast(new Intent(selectedAction));

            mContent.getController().forceReportAll();
            mContent.getController().resolveClickUrl(new AdMaterial.ClickUrlCallback() {
                @Override
                public void onResolved(String url) {
                    AdWebActivity.displayInfo(AdActivity.this, url, mContent.getController().getTitle());
                }
            });
        }

        @Override
        public void onAdContentClosed(AdBase content) {
            finish();
        }

        protected void hideBottomUIMenu() {
            View v = getWindow().getDecorView();
            // SDK levels 12 to 18 hide the navigation bar; level 19 and above use sticky immersive
            // mode.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }
}
