package jp.dranobex.rreplay.settings;

import android.content.DialogInterface;

final class AlarmRepeatDismissListener
implements DialogInterface.OnDismissListener
{

  AlarmRepeatDismissListener(AlarmSettingsDialog settingsDialog) {
    owner = settingsDialog;
  }

  @Override
  public final void onDismiss(DialogInterface dialog) {
    // The settings dialog is told first, then the connectivity checker, whenever the repeat dialog
    // closes.
    owner.onRepeatDialogClosed();
    owner.activity.connectivityChecker.onDialogDismissed();
  }

  final AlarmSettingsDialog owner;
}
