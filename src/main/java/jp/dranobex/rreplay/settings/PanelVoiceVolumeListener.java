/*
 * Stores the settings panel's voice slider under VOICE_VOLUME when the touch ends and sets the
 * live voice volume to a tenth of it.
 */
package jp.dranobex.rreplay.settings;

import android.widget.SeekBar;

final class PanelVoiceVolumeListener
implements SeekBar.OnSeekBarChangeListener
{

  PanelVoiceVolumeListener(SettingsPanel settingspanel) {
    owner = settingspanel;
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar)  { }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
    int progress = seekBar.getProgress();
    owner.prefsEditor.putInt("VOICE_VOLUME", progress);
    owner.prefsEditor.commit();
    // For example, progress 8 gives 0.8F.
    owner.activity.uiController.setVoiceVolume(0.1F * progress);
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

  final SettingsPanel owner;
}
