/*
 * Button handler of the idle-timeout dialog. It clears errorShowing and asks the activity for the
 * boot phase with an empty argument, instead of finishing the app.
 */
package jp.dranobex.rreplay.app;

import android.content.DialogInterface;

import jp.dranobex.rreplay.GamePhase;

final class ReturnToTitleListener
  implements DialogInterface.OnClickListener
{
  final ErrorDialogs owner;

  ReturnToTitleListener(ErrorDialogs owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.owner.errorShowing = false;
    this.owner.activity.requestPhase(GamePhase.PHASE_BOOT, "");
  }
}
