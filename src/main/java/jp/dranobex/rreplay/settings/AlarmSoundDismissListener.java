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
    // The shown voice is refreshed before the connectivity checker hears of the close.
    AlarmSettingsDialog.clearVoiceDialog(owner);
    owner.activity.connectivityChecker.releaseDialog();
  }

  final AlarmSettingsDialog owner;
}
