/*
 * Handles the No button of the quit confirmation: it closes the dialog and then calls markTouched
 * on the owning activity.
 */
package jp.dranobex.rreplay.app;

import android.content.DialogInterface;

final class CancelOnClickListener
  implements DialogInterface.OnClickListener
{
  final ErrorDialogs owner;

  CancelOnClickListener(ErrorDialogs owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    dialog.dismiss();
    this.owner.activity.markTouched();
  }
}
