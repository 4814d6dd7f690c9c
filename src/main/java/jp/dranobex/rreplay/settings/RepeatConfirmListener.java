/*
 * On confirm, turns the repeat flags into one comma-separated string, stores it under REPEAT, and
 * only then asks the owner to refresh its repeat label.
 */
package jp.dranobex.rreplay.settings;

import android.content.DialogInterface;

final class RepeatConfirmListener
implements DialogInterface.OnClickListener
{

  RepeatConfirmListener(AlarmSettingsDialog alarmsettingsdialog, boolean checked[]) {
    owner = alarmsettingsdialog;
    this.checked = checked;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    String repeat = "";
    for(int i = 0; i < checked.length; i++) {
      // A comma goes before every item except the first: {true,false,true} gives
      // "true,false,true", and an empty array stores "".
      if(i != 0)
        repeat = (new StringBuilder(String.valueOf(repeat))).append(",").toString();
      if(checked[i])
        repeat = (new StringBuilder(String.valueOf(repeat))).append("true").toString();
      else
        repeat = (new StringBuilder(String.valueOf(repeat))).append("false").toString();
    }
    owner.prefsEditor.putString("REPEAT", repeat);
    owner.prefsEditor.commit();
    owner.updateRepeatLabel();
  }

  private final boolean checked[];
  final AlarmSettingsDialog owner;
}
