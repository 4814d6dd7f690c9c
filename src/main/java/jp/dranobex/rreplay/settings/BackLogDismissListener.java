package jp.dranobex.rreplay.settings;

import android.content.DialogInterface;

final class BackLogDismissListener
implements DialogInterface.OnDismissListener
{

  BackLogDismissListener(BackLogOpenListener backlogopenlistener) {
    owner = backlogopenlistener;
  }

  @Override
  public final void onDismiss(DialogInterface dialoginterface) {
    // Runs on every dismissal of the back-log dialog, including from the close button.
    owner.owner.activity.connectivityChecker.onDialogDismissed();
  }

  final BackLogOpenListener owner;
}
