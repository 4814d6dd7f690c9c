/*
 * Wires up the in-game settings panel. The constructor fills each control from the rr_config
 * preferences or the account data and attaches one listener object per control, each holding this
 * panel as its owner. Those listeners read and write through the shared prefs and prefsEditor
 * fields and reach the game through activity. The dialog field is not set here, but the close
 * button dismisses it, so it must be assigned before that click.
 */
package jp.dranobex.rreplay.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.R;

public final class SettingsPanel
implements LayoutRects
{

  public SettingsPanel(View view, MainActivity activity) {
    hasChanges = false;
    this.activity = activity;
    // Every listener commits through the single editor created here rather than creating its own.
    prefs = this.activity.getSharedPreferences("rr_config", Context.MODE_PRIVATE);
    prefsEditor = prefs.edit();
    this.view = view;
    ((ImageButton)view.findViewById(R.id.closeBtn)).setOnClickListener(new SettingsCloseListener(this));
    EditText editText = (EditText)view.findViewById(R.id.playerEditText);
    editText.setText(this.activity.accountManager.getUserValue("game_name"));
    editText.setOnFocusChangeListener(new NameFocusListener(this));
    ((Button)view.findViewById(R.id.exeBtn)).setOnClickListener(new NameSaveListener(this));
    SeekBar voiceBar = (SeekBar)view.findViewById(R.id.voiceSeekBar);
    // Each volume defaults to 5 when it was never saved, matching the 0.5F scale used by the
    // volume listeners.
    voiceBar.setProgress(prefs.getInt("VOICE_VOLUME", 5));
    voiceBar.setOnSeekBarChangeListener(new PanelVoiceVolumeListener(this));
    SeekBar bgmBar = (SeekBar)view.findViewById(R.id.bgmSeekBar);
    bgmBar.setProgress(prefs.getInt("BGM_VOLUME", 5));
    bgmBar.setOnSeekBarChangeListener(new PanelBgmVolumeListener(this));
    SeekBar seBar = (SeekBar)view.findViewById(R.id.seSeekBar);
    seBar.setProgress(prefs.getInt("SE_VOLUME", 5));
    seBar.setOnSeekBarChangeListener(new PanelSeVolumeListener(this));
    Button lifeBtn = (Button)view.findViewById(R.id.lifeBtn);
    // Before any click the label shows the stored state, and afterwards the toggle listener writes
    // the new state.
    lifeBtn.setText(prefs.getBoolean("LIFE", false) ? "ON" : "OFF");
    lifeBtn.setOnClickListener(new LifeToggleListener(this));
    ((Button)view.findViewById(R.id.alarmSettingBtn)).setOnClickListener(new AlarmSettingClickListener(this));
  }

  MainActivity activity;
  public Dialog dialog;
  /**
   * The close listener reads this to decide on a game reset; this class only ever sets it to
   * false.
   */
  boolean hasChanges;
  SharedPreferences prefs;
  SharedPreferences.Editor prefsEditor;
  public View view;
}
