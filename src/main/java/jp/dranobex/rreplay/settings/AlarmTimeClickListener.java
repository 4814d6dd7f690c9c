/*
 * Keeps the AlarmSettingsDialog it was built for and passes it to the static time-picker helper,
 * so each click acts on that dialog's state.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;

/**
 * Only forwards the click to showTimePicker.
 */
final class AlarmTimeClickListener
implements View.OnClickListener
{

  AlarmTimeClickListener(AlarmSettingsDialog alarmsettingsdialog) {
    owner = alarmsettingsdialog;
  }

  @Override
  public final void onClick(View v) {
    AlarmSettingsDialog.showTimePicker(owner);
  }

  final AlarmSettingsDialog owner;
}
