/*
 * Saves the voice picked in the alarm voice list. On a click it joins the title, phrase and voice
 * file at the owner's selected index into one preference string and commits it. It then closes the
 * voice dialog and shows the chosen title in the settings view.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;
import android.widget.TextView;

import jp.dranobex.rreplay.R;

final class AlarmSaveListener
implements View.OnClickListener
{

  AlarmSaveListener(AlarmSettingsDialog alarmsettingsdialog, String titles[]) {
    owner = alarmsettingsdialog;
    this.titles = titles;
  }

  @Override
  public final void onClick(View v) {
    // Stored as "title,phrase,voiceFile", all taken from the same selected index.
    String alarmItem = (new StringBuilder(String.valueOf(titles[owner.selectedVoice]))).append(",").append(owner.phrases[owner.selectedVoice]).append(",").append(owner.voiceFiles[owner.selectedVoice]).toString();

    // The whole choice is kept under the single key ALARM_ITEM, so a new save overwrites the
    // previous one.
    owner.prefsEditor.putString("ALARM_ITEM", alarmItem);
    owner.prefsEditor.commit();
    owner.voiceDialog.dismiss();

    ((TextView)owner.view.findViewById(R.id.selVoiceText)).setText(titles[owner.selectedVoice]);
  }

  final AlarmSettingsDialog owner;
  private final String titles[];
}
