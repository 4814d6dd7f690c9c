/*
 * Saves the player name typed in the settings panel. The keyboard is hidden first, and the field's
 * text is handed to the activity's accountManager through loadUser. A confirmation alert is then
 * shown, whose OK button only closes it.
 */
package jp.dranobex.rreplay.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import jp.dranobex.rreplay.R;

final class NameSaveListener
implements View.OnClickListener
{

  NameSaveListener(SettingsPanel settingspanel) {
    owner = settingspanel;
  }

  @Override
  public final void onClick(View v) {
    ((InputMethodManager)owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
    // The text is passed on as typed; an empty field becomes an empty string.
    String playerName = ((EditText)owner.view.findViewById(R.id.playerEditText)).getText().toString();
    owner.activity.accountManager.loadUser(playerName);
    (new AlertDialog.Builder(owner.activity)).setTitle("主人公の名前変更").setMessage("主人公の名前を変更しました").setPositiveButton("OK", null).show();
  }

  final SettingsPanel owner;
}
