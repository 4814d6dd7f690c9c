/*
 * Runnable for the authError event. With a current activity, it resets the login state and shows
 * the resolved auth-error message in a dialog whose click restores the session in requiredLogin
 * mode. Without a current activity, it returns at once.
 */
package com.tallerex.dranobex.sdk.android.core;

import android.app.Activity;

import com.tallerex.dranobex.sdk.android.StringIds;
import com.tallerex.dranobex.sdk.android.helper.SdkUtils;

final class LoginErrorTask implements Runnable {
   final AuthManager owner;

   LoginErrorTask(AuthManager owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      if(SdkUtils.getActivity() == null) {
         return;
      }
      SdkUtils.resetLoginState();
      Activity activity = SdkUtils.getActivity();
      AuthManager.getInstance();
      String message = activity.getString(AuthManager.resolveId(StringIds.authErrorMessage));
      LoginDialogListener listener = new LoginDialogListener(this);
      SdkUtils.showDialogWithListener(message, listener);
   }
}
