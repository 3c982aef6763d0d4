/*
 * Opens a web page in a screen whose title bar comes from BaseActivity. start() copies the
 * caller's bundle into the intent, and BaseActivity's onCreate runs initializeView before
 * initializeData, so the web view is configured before any url loads. mHasTitle is set once in
 * initializeView and decides whether page titles may replace the bar's text.
 */
package com.bralavia.nianlun.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseActivity;

/**
 * Shows the web page of the extra "url" under a title bar whose back button closes the screen.
 * The title is the extra "title"; without one, the page's own title is shown.
 */
public class WebviewActivity extends BaseActivity {
    private WebView mWebView;
    private boolean mHasTitle;

    public static void start(Context context, Bundle bundle) {
        Intent starter = new Intent(context, WebviewActivity.class);
        if (bundle != null) {
            starter.putExtras(bundle);
        }
        // A context that is not an Activity, such as the application context, has no task to start
        // into, and Android rejects startActivity from it without FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(starter);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_webview);
    }

    @Override
    protected void initializeView() {
        String title = getIntent().getStringExtra("title");
        // Null and "" both count as no title, so the bar shows "" until the page reports its own.
        mHasTitle = !TextUtils.isEmpty(title);
        initToolBarLeftImg(mHasTitle ? title : "", R.mipmap.ico_back_n, R.mipmap.ico_back_p, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mWebView = (WebView) findViewById(R.id.activity_webview_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // Links open inside this screen rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A title given by the caller is never overwritten; a page may report several
                // titles, and each one replaces the last.
                if (!mHasTitle && title != null) {
                    initToolBar(title);
                }
            }
        });
    }

    @Override
    protected void initializeData() {
        String url = getIntent().getStringExtra("url");
        // With no url, the web view stays blank.
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        // The web view is released before the base class removes this screen from
        // ActivityStackManager.
        mWebView.destroy();
        super.onDestroy();
    }
}
