/*
 * Runnable for the completeAuth event. When an activity is current, it calls the static onAuthEnd
 * of either the native or the standard base activity, chosen by SdkUtils.useNativeActivity;
 * otherwise it does nothing.
 */
package com.tallerex.dranobex.sdk.android.core;

import com.tallerex.dranobex.sdk.android.helper.SdkUtils;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseNativeActivity;

final class CompleteAuthTask implements Runnable {
   final AuthManager owner;

   CompleteAuthTask(AuthManager owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      if(SdkUtils.getActivity() != null) {
         if(SdkUtils.useNativeActivity) {
        	SdkUtils.getActivity();
			BsmoBaseNativeActivity.onAuthEnd();
         } else {
        	SdkUtils.getActivity();
			BsmoBaseActivity.onAuthEnd();
         }
      }
   }
}
