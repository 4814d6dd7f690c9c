/*
 * Click handler for the auth-error dialog. Any button restores the session in requiredLogin mode,
 * so the login dashboard opens if no token is stored.
 */
package com.tallerex.dranobex.sdk.android.core;

import android.content.DialogInterface;

import com.tallerex.dranobex.sdk.android.helper.SdkUtils;

final class LoginDialogListener implements DialogInterface.OnClickListener {
   final LoginErrorTask owner;

   LoginDialogListener(LoginErrorTask owner) {
      this.owner = owner;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      this.owner.owner.restoreSession(SdkUtils.getActivity(), "requiredLogin");
   }
}
