/*
 * Opens the dashboard home when a status bar button is clicked: the login page when no user is
 * signed in, the dashboard top otherwise.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.Context;
import android.view.View;

final class StatusbarDashboardListener
  implements View.OnClickListener
{
  final BsmoStatusbar statusbar;
  private final Context context;

  StatusbarDashboardListener(BsmoStatusbar statusbar, Context context)
  {
    this.statusbar = statusbar;
    this.context = context;
  }

  @Override
  public final void onClick(View view)
  {
    DashboardLauncher.openDashboardHome(this.context);
  }
}
