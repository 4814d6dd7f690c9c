package jp.dranobex.rreplay.settings;

import android.view.View;

/**
 * Only forwards the click to resetAlarm.
 */
final class AlarmResetClickListener
implements View.OnClickListener
{

  AlarmResetClickListener(AlarmSettingsDialog alarmsettingsdialog) {
    owner = alarmsettingsdialog;
  }

  @Override
  public final void onClick(View v) {
    owner.resetAlarm();
  }

  final AlarmSettingsDialog owner;
}
