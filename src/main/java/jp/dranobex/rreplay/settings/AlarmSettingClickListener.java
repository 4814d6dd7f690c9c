/*
 * Opens the alarm settings dialog from the settings panel by passing the click to the activity's
 * connectivityChecker.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;

final class AlarmSettingClickListener
implements View.OnClickListener
{

  AlarmSettingClickListener(SettingsPanel settingspanel) {
    owner = settingspanel;
  }

  @Override
  public final void onClick(View view) {
    owner.activity.connectivityChecker.showAlarmDialog();
  }

  final SettingsPanel owner;
}
