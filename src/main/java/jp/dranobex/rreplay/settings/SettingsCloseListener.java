/*
 * Handles the close button of the settings panel: when the panel has recorded changes it calls
 * GameManager.reset() before dismissing the panel's dialog.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;

import jp.dranobex.rreplay.app.GameManager;

final class SettingsCloseListener
implements View.OnClickListener
{

  SettingsCloseListener(SettingsPanel settingspanel) {
    owner = settingspanel;
  }

  @Override
  public final void onClick(View view) {
    if(owner.hasChanges) {
      GameManager.reset();
    }
    owner.dialog.dismiss();
  }

  final SettingsPanel owner;
}
