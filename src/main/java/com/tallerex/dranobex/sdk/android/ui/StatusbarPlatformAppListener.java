/*
 * When clicked, launches the platform app's main activity by explicit package and class name. If
 * that activity cannot be found, it opens the store listing for the same package.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class StatusbarPlatformAppListener
  implements View.OnClickListener
{
  final BsmoStatusbar statusbar;
  private final Context context;

  StatusbarPlatformAppListener(BsmoStatusbar statusbar, Context context)
  {
    this.statusbar = statusbar;
    this.context = context;
  }

  @Override
  public final void onClick(View view)
  {
    Intent intent = new Intent();
    intent.setClassName("jp.co.dranobex.1", "com.tallerex.dranobex.platform.ui.DranobexPFActivity");
    try
    {
      // With an explicit class name, startActivity throws ActivityNotFoundException when the app
      // is absent instead of showing a chooser.
      this.context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      // Platform app not installed: open its store page instead
      Uri marketUri = Uri.parse("market://details?id=jp.co.dranobex.1");
      Intent marketIntent = new Intent("android.intent.action.VIEW", marketUri);
      this.context.startActivity(marketIntent);
    }
  }
}
