/*
 * Handles a close click for the alarm settings panel: it makes the owner's view invisible first,
 * then dismisses the owner's dialog.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;

final class AlarmPanelCloseListener
implements View.OnClickListener
{

  AlarmPanelCloseListener(AlarmSettingsDialog alarmsettingsdialog) {
    owner = alarmsettingsdialog;
  }

  @Override
  public final void onClick(View v) {
    owner.view.setVisibility(View.INVISIBLE);
    owner.dialog.dismiss();
  }

  final AlarmSettingsDialog owner;
}
