/*
 * Makes the progress bar visible and loads the given URL into the activity's web_content WebView.
 * UploadResultCallback posts it to SdkUtils.handler after a successful upload.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.view.View;
import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.ResourceIds;
import com.tallerex.dranobex.sdk.android.core.AuthManager;

final class ShowProgressLoadRunnable
  implements Runnable
{
  final UploadResultCallback owner;
  private final String url;

  ShowProgressLoadRunnable(UploadResultCallback owner, String url)
  {
    this.owner = owner;
    this.url = url;
  }

  @Override
  public final void run()
  {
    // Checked again because this runs later on the handler; without a progress bar nothing loads.
    if (this.owner.activity.webClient.progressBar != null) {
      this.owner.activity.webClient.progressBar.setVisibility(View.VISIBLE);
      // The WebView is looked up when this runs, by its resolved id; if the view is missing,
      // loadUrl throws.
      WebView webView = (WebView)this.owner.activity.findViewById(AuthManager.getInstance().resolveId(ResourceIds.web_content));
      webView.loadUrl(this.url);
    }
  }
}
