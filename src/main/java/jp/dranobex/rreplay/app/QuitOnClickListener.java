/*
 * Quit button of the connection error dialog. It finishes the activity without clearing
 * connectionErrorDialog.
 */
package jp.dranobex.rreplay.app;

import android.content.DialogInterface;

final class QuitOnClickListener
  implements DialogInterface.OnClickListener
{
  final ErrorDialogs owner;

  QuitOnClickListener(ErrorDialogs owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.owner.activity.finish();
  }
}
