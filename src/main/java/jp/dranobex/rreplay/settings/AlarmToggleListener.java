/*
 * Flips the ALARM on/off preference on each click and labels the button with the new state.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;
import android.widget.Button;

import jp.dranobex.rreplay.R;

final class AlarmToggleListener
implements View.OnClickListener
{

  AlarmToggleListener(AlarmSettingsDialog alarmsettingsdialog) {
    owner = alarmsettingsdialog;
  }

  @Override
  public final void onClick(View v) {
    Button alarmBtn = (Button)v.findViewById(R.id.alarmOnOff);
    boolean alarm = owner.prefs.getBoolean("ALARM", false);
    // The label shows the state about to be written: a stored false, which is also the default,
    // gives "ON" and saves true.
    alarmBtn.setText(!alarm ? "ON" : "OFF");
    owner.prefsEditor.putBoolean("ALARM", !alarm);
    owner.prefsEditor.commit();
  }

  final AlarmSettingsDialog owner;
}
