/*
 * WebViewClient for the ad view that hides an optional progress bar when loading ends or fails,
 * and never lets the WebView follow a link itself. Portal links open BsmoLoginActivity for a
 * result with request code 9999, which the base activities answer by finishing. Every other link
 * is sent to an external viewer through ACTION_VIEW.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tallerex.dranobex.sdk.android.helper.SdkUtils;

public final class BsmoAdWebViewClient extends WebViewClient {
    public ProgressBar progressBar;
    final BsmoAdView adView;

    public BsmoAdWebViewClient(BsmoAdView view) {
        super();
        adView = view;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // The progress bar is optional; nothing is hidden while it is null.
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        String.format("%d %s %s", errorCode, description, failingUrl);

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }

    /**
     * The empty body replaces the superclass handling of HTTP authentication requests.
     */
    @Override
    public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webview, String url) {
        // isPortalUrl decides the route, so the two excluded portal addresses go to an external
        // viewer.
        if (SdkUtils.isPortalUrl(url)) {
            final Activity self = SdkUtils.getActivity();
            final Intent intent = new Intent(self, BsmoLoginActivity.class);

            intent.putExtra("url", url);
            // Request code 9999 matches the check in onActivityResult of both base activities,
            // which finish when it returns.
            self.startActivityForResult(intent, 9999);
        } else {
            // Any non-portal scheme is handed to the system, which picks the app that opens it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
            SdkUtils.getActivity().startActivity(intent);
        }
        // 必ずtrueを返して、WebViewでURLの読み込みを行わない
        return true;
    }
}
