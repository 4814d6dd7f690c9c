/*
 * Keeps the AlarmSettingsDialog it was built with, so the static helper opens the repeat chooser
 * for that dialog's state on each click.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;

/**
 * Only forwards the click to showRepeatDialog.
 */
final class AlarmRepeatClickListener
implements View.OnClickListener
{

  AlarmRepeatClickListener(AlarmSettingsDialog alarmsettingsdialog) {
    owner = alarmsettingsdialog;
  }

  @Override
  public final void onClick(View v) {
    AlarmSettingsDialog.showRepeatDialog(owner);
  }

  final AlarmSettingsDialog owner;
}
