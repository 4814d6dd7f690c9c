/*
 * Ties the soft keyboard to the name field's focus: gaining focus shows the keyboard for that
 * view, and losing focus hides it for the view's window.
 */
package jp.dranobex.rreplay.settings;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class NameFocusListener
implements View.OnFocusChangeListener
{

  NameFocusListener(SettingsPanel settingspanel) {
    owner = settingspanel;
  }

  @Override
  public final void onFocusChange(View view, boolean hasFocus) {
    InputMethodManager imm = (InputMethodManager)owner.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    if(hasFocus) {
      // SHOW_FORCED opens the keyboard even without an explicit request.
      imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }
    else {
      // Hiding works by window token rather than by view, so the token of the view that is losing
      // focus is used.
      IBinder token = view.getWindowToken();
      imm.hideSoftInputFromWindow(token, 0);
    }
  }

  final SettingsPanel owner;
}
