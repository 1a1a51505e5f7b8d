/*
 * Opens an ad's link: APK links go straight to DownloadHelper, and other links load in a
 * full-screen WebView inside this Activity. displayInfo passes the URL and title as intent extras,
 * and onCreate reads them back. The WebView's download listener reuses the title to name any file
 * it hands to DownloadHelper.
 */
package com.norrira.library.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.norrira.library.util.DateUtils;
import com.norrira.library.util.DownloadHelper;
import com.norrira.library.util.ResourceUtils;
import com.norrira.library.util.StringUtil;

public class AdWebActivity extends Activity {

    private String mAdURL = null;
    private String mAdTitle = null;
    private WebView mWebView;


    /**
     * FLAG_ACTIVITY_NEW_TASK lets context be a non-Activity context; the extra keys must match the
     * ones onCreate reads.
     */
    static public void displayInfo(Context context, String url, String title) {
        if (ResourceUtils.isApkUrl(url)) {

            DownloadHelper.download(context, url, title);
        } else {
            Intent intent = new Intent(context, AdWebActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("INFO_URL", url);
            intent.putExtra("INFO_NAME", title);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views are built first so mWebView exists before loadUrl; a missing URL leaves the page
        // blank.
        this.setupViews();

        Intent intent = this.getIntent();
        if (intent != null) {
            this.mAdURL = intent.getStringExtra("INFO_URL");
            this.mAdTitle = intent.getStringExtra("INFO_NAME");
        }

        if (this.mAdURL != null)
            mWebView.loadUrl(this.mAdURL);
    }

    private void setupViews() {
        RelativeLayout relativeLayout = new RelativeLayout(this);
        this.setContentView(relativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mWebView = new WebView(this);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Pages with SSL errors are cancelled rather than shown, and returning the default from
        // shouldOverrideUrlLoading keeps link navigation inside this WebView.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // If the content is a downloadable file, this should trigger download
                String name = mAdTitle;
                // An empty or missing title falls back to DateUtils.nowString() as the download
                // name.
                if (StringUtil.isEmpty(name)) {
                    name = DateUtils.nowString();
                }

                DownloadHelper.download(AdWebActivity.this, url, name);
            }
        });

        relativeLayout.addView(mWebView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }


}
