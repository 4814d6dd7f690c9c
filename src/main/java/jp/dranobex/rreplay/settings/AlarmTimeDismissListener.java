package jp.dranobex.rreplay.settings;

import android.content.DialogInterface;

final class AlarmTimeDismissListener
implements DialogInterface.OnDismissListener
{

  AlarmTimeDismissListener(AlarmSettingsDialog alarmsettingsdialog) {
    owner = alarmsettingsdialog;
  }

  @Override
  public final void onDismiss(DialogInterface dialog) {
    // The settings dialog is told first, then the connectivity checker, whenever the time picker
    // closes.
    owner.onTimeDialogClosed();
    owner.activity.connectivityChecker.onDialogDismissed();
  }

  final AlarmSettingsDialog owner;
}
