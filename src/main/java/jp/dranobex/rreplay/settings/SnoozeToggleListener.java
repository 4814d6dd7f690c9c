/*
 * Flips the SNOOZE preference, which defaults to off, on each click. The button label shows the
 * new state: with snooze after enabling, and without snooze after disabling.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;
import android.widget.Button;

import jp.dranobex.rreplay.R;

final class SnoozeToggleListener
implements View.OnClickListener
{

  SnoozeToggleListener(AlarmSettingsDialog alarmsettingsdialog) {
    owner = alarmsettingsdialog;
  }

  @Override
  public final void onClick(View v) {
    Button snooze = (Button)v.findViewById(R.id.snooze);
    boolean snoozeEnabled = owner.prefs.getBoolean("SNOOZE", false);
    snooze.setText(!snoozeEnabled ? "スヌーズあり" : "スヌーズなし");
    owner.prefsEditor.putBoolean("SNOOZE", !snoozeEnabled);
    owner.prefsEditor.commit();
  }

  final AlarmSettingsDialog owner;
}
