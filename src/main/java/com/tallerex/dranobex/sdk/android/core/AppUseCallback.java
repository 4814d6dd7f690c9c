/*
 * Handles the reply to the app_use request sent after a successful OAuth exchange. An error resets
 * the login state and finishes the current activity. A response posts completeAuth, finishes the
 * current activity, then reaches through the owning OAuthCallback to its AuthManager to launch the
 * login screen.
 */
package com.tallerex.dranobex.sdk.android.core;

import com.tallerex.dranobex.sdk.android.helper.SdkUtils;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;

final class AppUseCallback implements ApiCallback {
   final OAuthCallback owner;
   private final BsmoBaseActivity activity;

   AppUseCallback(OAuthCallback owner, BsmoBaseActivity activity) {
      this.owner = owner;
      this.activity = activity;
   }

   @Override
   public final void onError(int errorCode, int statusCode) {
      String message = "app_use onError " + errorCode + "," + statusCode;
      SdkUtils.resetLoginState();
      if(SdkUtils.getActivity() != null) {
         SdkUtils.getActivity().finish();
      }

   }

   @Override
   public final void onResponse(int statusCode, Object response) {
      EventBus.getInstance().post("completeAuth");
      if(SdkUtils.getActivity() != null) {
         SdkUtils.getActivity().finish();
      }

      this.owner.owner.launchLoginScreen(this.activity);
   }
}
