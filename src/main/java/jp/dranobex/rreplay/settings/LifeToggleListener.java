/*
 * Flips the LIFE preference on each click of the settings panel button and relabels the button to
 * match.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;
import android.widget.Button;

import jp.dranobex.rreplay.R;

final class LifeToggleListener
implements View.OnClickListener
{

  LifeToggleListener(SettingsPanel settingspanel) {
    owner = settingspanel;
  }

  @Override
  public final void onClick(View v) {
    Button lifeBtn = (Button)v.findViewById(R.id.lifeBtn);
    boolean life = owner.prefs.getBoolean("LIFE", false);
    // The text shows the new state: a stored false, which is the default, gives "ON" and saves
    // true.
    lifeBtn.setText(!life ? "ON" : "OFF");
    owner.prefsEditor.putBoolean("LIFE", !(life));
    owner.prefsEditor.commit();
  }

  final SettingsPanel owner;
}
