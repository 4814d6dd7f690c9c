/*
 * Handles the Yes button of the quit confirmation built by ErrorDialogs by finishing the owning
 * activity.
 */
package jp.dranobex.rreplay.app;

import android.content.DialogInterface;

final class AppQuitListener
  implements DialogInterface.OnClickListener
{
  final ErrorDialogs owner;

  AppQuitListener(ErrorDialogs owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.owner.activity.finish();
  }
}
