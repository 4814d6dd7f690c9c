/*
 * OK handler for the dialogs built by buildDialog. It clears errorShowing, releases the input lock
 * taken when the dialog was built, and then finishes the activity unless finishOnDismiss was
 * cleared.
 */
package jp.dranobex.rreplay.app;

import android.content.DialogInterface;

final class RetryOnClickListener
  implements DialogInterface.OnClickListener
{
  final ErrorDialogs owner;

  RetryOnClickListener(ErrorDialogs owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.owner.errorShowing = false;
    this.owner.activity.unlockInput();
    if (this.owner.finishOnDismiss)
      this.owner.activity.finish();
  }
}
