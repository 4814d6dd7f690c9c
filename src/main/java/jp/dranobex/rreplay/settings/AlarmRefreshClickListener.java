package jp.dranobex.rreplay.settings;

import android.view.View;

/**
 * Only forwards the click to refreshAlarm.
 */
final class AlarmRefreshClickListener
implements View.OnClickListener
{

  AlarmRefreshClickListener(AlarmSettingsDialog alarmsettingsdialog) {
    owner = alarmsettingsdialog;
  }

  @Override
  public final void onClick(View v) {
    owner.refreshAlarm();
  }

  final AlarmSettingsDialog owner;
}
