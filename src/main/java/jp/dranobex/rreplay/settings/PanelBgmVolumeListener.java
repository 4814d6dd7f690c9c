/*
 * Stores the settings panel's BGM slider value under BGM_VOLUME when the touch ends, then applies
 * it to playback scaled by 0.1.
 */
package jp.dranobex.rreplay.settings;

import android.widget.SeekBar;

final class PanelBgmVolumeListener
implements SeekBar.OnSeekBarChangeListener
{

  PanelBgmVolumeListener(SettingsPanel settingspanel) {
    owner = settingspanel;
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) { }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
    int progress = seekBar.getProgress();
    owner.prefsEditor.putInt("BGM_VOLUME", progress);
    owner.prefsEditor.commit();
    // For example, progress 5 gives 0.5F; values seen during the drag are not saved.
    owner.activity.uiController.setBgmVolume(0.1F * progress);
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

  final SettingsPanel owner;
}
