/*
 * Records each tick and untick in the repeat list into the boolean array it was given; it writes
 * no preference itself.
 */
package jp.dranobex.rreplay.settings;

import android.content.DialogInterface;

final class RepeatChoiceListener
implements DialogInterface.OnMultiChoiceClickListener
{

  RepeatChoiceListener(AlarmSettingsDialog alarmsettingsdialog, boolean checked[]) {
    owner = alarmsettingsdialog;
    this.checked = checked;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
    // which is the row index, so the array needs a slot for every row.
    checked[which] = isChecked;
  }

  private final boolean checked[];
  final AlarmSettingsDialog owner;
}
