/*
 * Gives the SDK web view its loading feedback and navigation rules. It hides the optional progress
 * bar when a page finishes or fails, and shows a load-error dialog on failure. Every URL the page
 * navigates to goes to the activity's handleUrl, and any HTTP authentication challenge is
 * cancelled. The progress bar starts null and every use checks for that, so the client also works
 * without one.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.tallerex.dranobex.sdk.android.StringIds;
import com.tallerex.dranobex.sdk.android.helper.SdkUtils;
import com.tallerex.dranobex.sdk.android.core.AuthManager;

public class BsmoWebViewClient extends WebViewClient
{
  public ProgressBar progressBar = null;
  final BsmoWebActivity activity;

  public BsmoWebViewClient(BsmoWebActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onPageFinished(WebView view, String url)
  {
    // GONE, unlike the INVISIBLE used after a failed upload.
    if (this.progressBar != null)
      this.progressBar.setVisibility(View.GONE);
  }

  @Override
  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
  {
    String.format("%d %s %s", new Object[] { Integer.valueOf(errorCode), description, failingUrl });

    SdkUtils.showDialog(null, this.activity.getString(AuthManager.getInstance().resolveId(StringIds.loadError)));

    if (this.progressBar != null)
      this.progressBar.setVisibility(View.GONE);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url)
  {
    this.activity.handleUrl(view, url);
    // Returning true stops the WebView from loading the URL itself, so only the activity decides
    // what happens with it.
    return true;
  }

  @Override
  public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
  {
    handler.cancel();
  }
}
