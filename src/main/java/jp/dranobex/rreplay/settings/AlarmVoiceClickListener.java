/*
 * Keeps the AlarmSettingsDialog it was built with, so the static helper opens the voice list for
 * that dialog on each click.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;

/**
 * Only forwards the click to showVoiceDialog.
 */
final class AlarmVoiceClickListener
implements View.OnClickListener
{

  AlarmVoiceClickListener(AlarmSettingsDialog alarmsettingsdialog) {
    owner = alarmsettingsdialog;
  }

  @Override
  public final void onClick(View v) {
    AlarmSettingsDialog.showVoiceDialog(owner);
  }

  final AlarmSettingsDialog owner;
}
