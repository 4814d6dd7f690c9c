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
    // The picker was not opened through the dialog manager, so no dialog count is released.
    AlarmSettingsDialog.clearTimePicker(owner);
  }

  final AlarmSettingsDialog owner;
}
