package jp.dranobex.rreplay.settings;

import android.content.DialogInterface;

final class AlarmSoundDismissListener
implements DialogInterface.OnDismissListener
{

  AlarmSoundDismissListener(AlarmSettingsDialog alarmsettingsdialog) {
    owner = alarmsettingsdialog;
  }

  @Override
  public final void onDismiss(DialogInterface dialog) {
    // The voice dialog is cleared before the dialog manager hears of the close.
    AlarmSettingsDialog.clearVoiceDialog(owner);
    owner.activity.connectivityChecker.releaseDialog();
  }

  final AlarmSettingsDialog owner;
}
