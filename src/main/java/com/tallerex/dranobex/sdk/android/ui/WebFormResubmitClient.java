/*
 * Always resends form data when a page asks to resubmit it. Everything else behaves as in
 * BsmoWebViewClient.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.os.Message;
import android.webkit.WebView;

final class WebFormResubmitClient extends BsmoWebViewClient
{
  final BsmoWebActivity activity;

  WebFormResubmitClient(BsmoWebActivity activity)
  {
    super(activity);
    this.activity = activity;
  }

  @Override
  public final void onFormResubmission(WebView view, Message dontResend, Message resend)
  {
    resend.sendToTarget();
  }
}
