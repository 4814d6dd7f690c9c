package com.tallerex.dranobex.sdk.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Status bar tap handler that launches the platform app by explicit package and activity class
 * name.
 */
final class StatusbarPlatformAppListener
  implements View.OnClickListener
{
  final BsmoStatusbar statusbar;
  private final Context context;

  StatusbarPlatformAppListener(BsmoStatusbar paramBsmoStatusbar, Context paramContext)
  {
    this.statusbar = paramBsmoStatusbar;
    this.context = paramContext;
  }

  @Override
  public final void onClick(View paramView)
  {
    Intent localIntent = new Intent();
    // With an explicit component, a missing package or activity makes startActivity throw
    // ActivityNotFoundException, which is handled below.
    localIntent.setClassName("jp.co.dranobex.1", "com.tallerex.dranobex.platform.ui.DranobexPFActivity");
    try
    {
      this.context.startActivity(localIntent);
    } catch (ActivityNotFoundException localActivityNotFoundException) {
      // Platform app not installed: open its store page instead
      Uri localUri = Uri.parse("market://details?id=jp.co.dranobex.1");
      // market: URIs are handled by the installed app store, which opens the listing for that
      // package id.
      Intent localIntent1 = new Intent("android.intent.action.VIEW", localUri);
      this.context.startActivity(localIntent1);
    }
  }
}
