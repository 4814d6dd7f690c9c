/*
 * Layout that centres a single JavaScript-enabled WebView and routes its link handling through a
 * BsmoAdWebViewClient bound to this view. Both constructors share initView, which creates the web
 * view and the client only when they are still null.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.RelativeLayout;

public class BsmoAdView extends RelativeLayout {
    Handler handler = new Handler();
    private WebView webView;

    public BsmoAdWebViewClient webViewClient;

    public BsmoAdView(Context context) {
        super(context);
        initView(context);
    }

    public BsmoAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setGravity(Gravity.CENTER);

        // The null checks mean a repeated initView call reuses the existing web view and client
        // instead of adding a second view.
        if (webView == null) {
            webView = new WebView(context);
            webView.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(webView);
        }

        if (webViewClient == null) {
            // The field is public, so a progress bar can be attached to the client after
            // construction.
            webViewClient = new BsmoAdWebViewClient(this);
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
    }
}
