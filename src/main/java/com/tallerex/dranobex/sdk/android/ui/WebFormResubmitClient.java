package com.tallerex.dranobex.sdk.android.ui;

import android.os.Message;
import android.webkit.WebView;

/**
 * WebView client that always resends form data on resubmission, without asking the user.
 */
final class WebFormResubmitClient extends BsmoWebViewClient
{
  final BsmoWebActivity activity;

  WebFormResubmitClient(BsmoWebActivity paramBsmoWebActivity)
  {
    super(paramBsmoWebActivity);
    this.activity = paramBsmoWebActivity;
  }

  @Override
  public final void onFormResubmission(WebView paramWebView, Message paramMessage1, Message paramMessage2)
  {
    // The second Message is the resend one, so sending it repeats the POST.
    paramMessage2.sendToTarget();
  }
}
