/*
 * Runnable for the userChanged event. When an activity is current, it calls the static onAuthStart
 * of either the native or the standard base activity, chosen by SdkUtils.useNativeActivity;
 * otherwise it does nothing.
 */
package com.tallerex.dranobex.sdk.android.core;

import com.tallerex.dranobex.sdk.android.helper.SdkUtils;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseNativeActivity;

final class UserChangedTask implements Runnable {
   final AuthManager owner;

   UserChangedTask(AuthManager owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      if(SdkUtils.getActivity() != null) {
         if(SdkUtils.useNativeActivity) {
        	SdkUtils.getActivity();
			BsmoBaseNativeActivity.onAuthStart();
         } else {
        	SdkUtils.getActivity();
			BsmoBaseActivity.onAuthStart();
         }
      }
   }
}
