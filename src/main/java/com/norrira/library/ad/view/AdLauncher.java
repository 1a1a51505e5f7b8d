/*
 * Loads one ad for a position id, prepares a randomly chosen result as an AdBase view, and shows
 * it in a separate activity started from the application context. The launcher and
 * AdLauncher.AdActivity share no references. The launcher stores the content's registry key and
 * window size in its Intent, the activity looks the content up by that key, and selection and
 * closing travel back as broadcasts on two action strings. show() delivers content only after
 * load() has led to a prepared ad. Each stage is reported to one ResultCallback as an integer
 * code.
 */
package com.norrira.library.ad.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.norrira.library.ad.AdLoader;
import com.norrira.library.ad.AdMaterial;
import com.norrira.library.ad.AdWebActivity;
import com.norrira.library.ad.ResultCallbacks;
import com.norrira.library.config.AdSettings;
import com.norrira.library.models.rest.NorriraModels;
import com.norrira.library.util.AppContext;
import com.norrira.library.util.Logger;

import java.util.List;
import java.util.Random;

/**
 * 广告加载器
 */
public class AdLauncher implements ResultCallbacks, AdBase.PreparedListener {
    /**
     * Both action strings are built from the AdActivity class name, so the broadcasts sent in
     * AdActivity and the filters registered in show() match on the same text.
     */
    private static String selectedAction = AdActivity.class.getName() + ".BROAD_SELECTED";
    private static String closedAction = AdActivity.class.getName() + ".BROAD_CLOSED";

    private AdLoader adLoader;
    private ResultCallbacks.ResultCallback listener;
    private int requestedWidth, requestedHeight;  // 需求大小
    /**
     * One Intent is reused. The constructor stores the window size, prepareContent adds the
     * content key, and show() starts the activity with it, so show() carries a key only after an
     * ad has been prepared.
     */
    private Intent intent;
    private AdBase adContent;
    private BroadcastReceiver selectedReceiver, closedReceiver;

    /**
     * Builds both receivers; show() registers them on the application context.
     */
    public AdLauncher(int width, int height, Class<?> cls) {
        this.requestedWidth = width;
        this.requestedHeight = height;

        // 传递大小信息给 AdActivity，经过修饰后传递
        intent = new Intent(AppContext.context, cls);
        // Sizes of 0 are replaced here by a screen-proportioned size, while load() sends the
        // loader a fixed 250x300 default instead, so the requested and displayed sizes can differ.
        AdSettings size = computeWindowSize(width, height);
        intent.putExtra("AD_WIDTH", size.width);
        intent.putExtra("AD_HEIGHT", size.height);

        // 选中的广播只做通知；关闭的广播到达时注销两个接收器
        selectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Code 5 reports a selection; this receiver stays registered until the closed
                // broadcast arrives.
                if (listener != null) listener.onResult(5, null);
            }
        };
        // Closing unregisters both receivers; the next show() registers them again.
        closedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (listener != null) listener.onResult(8, null);
                AppContext.context.unregisterReceiver(this);
                AppContext.context.unregisterReceiver(selectedReceiver);
            }
        };
    }

    /**
     * False until prepareContent has run; before the first ad arrives adContent is null.
     */
    public boolean isReady() {
        return adContent != null && adContent.getController().isReady();
    }

    public void show() {
        AppContext.context.registerReceiver(closedReceiver, new IntentFilter(closedAction));
        AppContext.context.registerReceiver(selectedReceiver, new IntentFilter(selectedAction));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.context.startActivity(intent);
    }

    /**
     * The loader is created once, so the pid takes effect only on the first call; later calls keep
     * the earlier position id but re-apply the size. Always returns true.
     */
    public boolean load(String pid) {
        if (adLoader == null) {
            adLoader = new AdLoader();
            adLoader.setAdCount(1);
            adLoader.setPositionId(pid);
        }

        // 设置大小
        AdSettings size = sizeOrDefault(requestedWidth, requestedHeight);
        adLoader.setSize(size.width, size.height);
        startLoading();
        return true;
    }

    /**
     * 通知顺序：加载结果，准备结果，选中事件，关闭事件
     **/
    public void setListener(ResultCallbacks.ResultCallback listener) {
        this.listener = listener;
    }

    private void startLoading() {
        // The no-argument Handler binds to the looper of the thread calling load(), so results are
        // handled on that thread.
        adLoader.load(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                List<NorriraModels.Adobj> adobjs = (List<NorriraModels.Adobj>) msg.obj;
                // An empty list prepares nothing, but the load result code below is still
                // reported.
                if (adobjs.size() > 0) {
                    Logger.log("Load " + adobjs.size() + " ads, load prepare the random one");
                    // 随机处理广告
                    int rnd = new Random().nextInt(adobjs.size());
                    // nextInt(n) returns 0 to n-1, so with 3 ads index 0, 1 or 2 may be chosen.
                    prepareContent(adobjs.get(rnd));
                }

                // msg.what 1 reports code 2 with no data, msg.what 2 reports code 1 with msg.arg1,
                // and any other value reports nothing.
                if (msg.what == 1 && listener != null) listener.onResult(2, null);
                if (msg.what == 2 && listener != null) listener.onResult(1, msg.arg1);
            }
        });
    }

    private void prepareContent(NorriraModels.Adobj adobj) {
        // 大小信息在这里被修正
        AdSettings size = computeWindowSize(requestedWidth, requestedHeight);
        if (AdMaterial.isImageAd(adobj)) {
            adContent = new CloseOnlyAdView(AppContext.context, adobj, size.width, size.height);
        } else {
            adContent = new ImageAdView(AppContext.context, adobj, size.width, size.height);
        }

        // 注册后 AdActivity 可以按 key 找回该内容
        adContent.register();

        // Overwrites the key of any earlier ad, so show() opens the most recently prepared
        // content.
        intent.putExtra("AD_CONTENT", adContent.getKey());
        adContent.prepare(this);
    }

    /**
     * The 250x300 default is used only when both sizes are 0; a single 0, e.g. (300, 0), is passed
     * through unchanged.
     */
    private static AdSettings sizeOrDefault(int width, int height) {
        if (width == 0 && height == 0)
            return new AdSettings(250, 300);
        else
            return new AdSettings(width, height);
    }

    private static AdSettings computeWindowSize(int width, int height) {
        // 宽或高为 0 时按屏幕比例计算大小
        WindowManager wm = (WindowManager) AppContext.context.getSystemService(Context.WINDOW_SERVICE);
        int dev_w = wm.getDefaultDisplay().getWidth();
        int dev_h = wm.getDefaultDisplay().getHeight();
        int w = width, h = height;
        // Either size being 0 replaces both. On a 1080x1920 portrait screen the ratio is about
        // 1.78 > 1.2, so w = 864 and h = (int)(864 * 1.2) = 1036. On a 1920x1080 landscape screen
        // h = 864 and w = (int)(864 / 1.2) = 720.
        if (w == 0 || h == 0) {
            float hw_ratio = (float) dev_h / dev_w;
            if (hw_ratio > 1.2f) {
                w = (int) (dev_w * 0.8);
                h = (int) (w * 1.2);
            } else {
                h = (int) (dev_h * 0.8);
                w = (int) (h / 1.2);
            }
        }
        return new AdSettings(w, h);
    }

    /**
     * Reports the adContent field, not the ad argument: code 4 with the content on success, code 3
     * with null otherwise.
     */
    @Override
    public void onPrepared(AdBase ad, boolean success) {
        // Reports the prepared content only on success.
        if (listener != null) listener.onResult(success ? 4 : 3, success ? adContent : null);
    }

    /**
     * Hosts a prepared AdBase found by key, relays its selection and close events as broadcasts
     * back to AdLauncher, and opens the click target in AdWebActivity.
     */
    public static class AdActivity extends Activity implements AdBase.ContentListener {
        private AdBase mContent;
        private RelativeLayout mLayout;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // 点击外部不关闭
            setFinishOnTouchOutside(false);

            // With no key in the Intent, or a key no longer registered, mContent stays null and no
            // content view, listener or tracking is set up.
            mContent = AdBase.findByKey(getIntent().getStringExtra("AD_CONTENT"));
            if (mContent != null) {
                setupContentView(getIntent().getIntExtra("AD_WIDTH", 0), getIntent().getIntExtra("AD_HEIGHT", 0), mContent);
                mContent.getController().trackView(800, mContent.getView());
            }
        }

        private void setupContentView(int width, int height, AdBase content) {
            mContent.setContentListener(this);
            mLayout = new RelativeLayout(this);
            mLayout.addView(content.getView(), new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            // Width and height come from computeWindowSize, so the layout is sized as a window
            // rather than the full screen.
            setContentView(mLayout, new LinearLayout.LayoutParams(width, height));
        }

        /**
         * Back is consumed so it never dismisses the ad; every other key gets the default
         * handling.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // repel back button
            if (keyCode == KeyEvent.KEYCODE_BACK) return true;
            return super.onKeyDown(keyCode, event);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Detaches this activity from the content and takes its view out of the layout, since
            // the content object comes from the registry rather than from this activity.
            if (mContent != null) {
                mContent.setContentListener(null);
                mLayout.removeView(mContent.getView());
            }
        }

        /**
         * The broadcast reaches AdLauncher's selectedReceiver, which reports code 5; all reports
         * are then forced before the click URL is resolved.
         */
        @Override
        public void onAdContentSelected(AdBase sender, float x, float y) {
            // 广播被选中的消息
            sendBroadcast(new Intent(selectedAction));

            mContent.getController().forceReportAll();
            // The web page opens from this activity's context once the controller hands back the
            // resolved click URL, titled with the ad's title.
            mContent.getController().resolveClickUrl(new AdMaterial.ClickUrlCallback() {
                @Override
                public void onResolved(String clickUrl) {
                    // 在这个上下文里面直接执行开始 Web 的调用
                    AdWebActivity.displayInfo(AdActivity.this, clickUrl, mContent.getController().getTitle());
                }
            });
        }

        @Override
        public void onAdContentClosed(AdBase sender) {
            // finish() comes first, then tracking stops and the key is unregistered so the content
            // can no longer be found. The closed broadcast goes last and makes AdLauncher report
            // code 8 and unregister both receivers.
            finish();

            if (mContent != null) {
                mContent.getController().stopTracking();
                mContent.unregister();
            }

            // 广播被关闭的消息
            sendBroadcast(new Intent(closedAction));
        }
    }
}
