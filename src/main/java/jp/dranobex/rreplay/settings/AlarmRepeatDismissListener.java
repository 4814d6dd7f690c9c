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
    // The repeat dialog was not opened through the dialog manager, so no dialog count is released.
    AlarmSettingsDialog.clearRepeatDialog(owner);
  }

  final AlarmSettingsDialog owner;
}
