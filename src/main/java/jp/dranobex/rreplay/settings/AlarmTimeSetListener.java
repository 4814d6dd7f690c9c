/*
 * Receives the time chosen in the alarm time picker, shows it on the alarm time button and stores
 * the same text under ALARM_TIME.
 */
package jp.dranobex.rreplay.settings;

import android.app.TimePickerDialog;
import android.widget.Button;
import android.widget.TimePicker;

import jp.dranobex.rreplay.R;

final class AlarmTimeSetListener
implements TimePickerDialog.OnTimeSetListener
{

  AlarmTimeSetListener(AlarmSettingsDialog alarmsettingsdialog) {
    owner = alarmsettingsdialog;
  }

  @Override
  public final void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    // The hour is left unpadded and the minute always has two digits: 7 and 5 give "7:05", and 23
    // and 30 give "23:30".
    String alarmTime = (new StringBuilder(String.valueOf(String.format("%d", Integer.valueOf(hourOfDay))))).append(":").append(String.format("%02d", Integer.valueOf(minute))).toString();

    ((Button)owner.view.findViewById(R.id.alarmTime)).setText(alarmTime);
    owner.prefsEditor.putString("ALARM_TIME", alarmTime);
    owner.prefsEditor.commit();
  }

  final AlarmSettingsDialog owner;
}
