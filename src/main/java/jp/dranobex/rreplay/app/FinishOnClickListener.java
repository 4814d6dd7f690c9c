/*
 * OK handler for the maintenance dialog. It clears errorShowing so later errors can show, then
 * finishes the activity when finishOnDismiss is set.
 */
package jp.dranobex.rreplay.app;

import android.content.DialogInterface;

final class FinishOnClickListener
  implements DialogInterface.OnClickListener
{
  final ErrorDialogs owner;

  FinishOnClickListener(ErrorDialogs owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.owner.errorShowing = false;
    if (this.owner.finishOnDismiss)
      this.owner.activity.finish();
  }
}
