/*
 * Saves the settings panel's sound-effect slider under SE_VOLUME when the touch ends. Only the
 * preference changes here; no playback volume is set.
 */
package jp.dranobex.rreplay.settings;

import android.widget.SeekBar;

final class PanelSeVolumeListener
implements SeekBar.OnSeekBarChangeListener
{

  PanelSeVolumeListener(SettingsPanel settingspanel) {
    owner = settingspanel;
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) { }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
    owner.prefsEditor.putInt("SE_VOLUME", seekBar.getProgress());
    owner.prefsEditor.commit();
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

  final SettingsPanel owner;
}
