package jp.dranobex.rreplay.settings;

import android.view.View;

/**
 * Only forwards the click to reloadAlarm.
 */
final class AlarmReloadClickListener
implements View.OnClickListener
{

  AlarmReloadClickListener(AlarmSettingsDialog alarmsettingsdialog) {
    owner = alarmsettingsdialog;
  }

  @Override
  public final void onClick(View v) {
    owner.reloadAlarm();
  }

  final AlarmSettingsDialog owner;
}
