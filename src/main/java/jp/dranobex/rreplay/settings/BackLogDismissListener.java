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
    owner.owner.activity.connectivityChecker.releaseDialog();
    // Cleared here too, so the back log opens again after the Back key closed it.
    owner.owner.backLogOpen = false;
  }

  final BackLogOpenListener owner;
}
