/*
 * Receives the result of an OAuth API call. A 200 response stores a new AuthUser, built from the
 * response map, as the current user. A 412 error posts a "versionError" event on the EventBus.
 */
package com.tallerex.dranobex.sdk.android.ui;

import java.util.HashMap;

import com.tallerex.dranobex.sdk.android.core.ApiCallback;
import com.tallerex.dranobex.sdk.android.core.AuthManager;
import com.tallerex.dranobex.sdk.android.core.AuthUser;
import com.tallerex.dranobex.sdk.android.core.EventBus;

final class OAuthResultCallback
  implements ApiCallback
{
  final BsmoWebActivity activity;

  OAuthResultCallback(BsmoWebActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onError(int returnCode, int statusCode)
  {
    String str = "oauthCallback onError " + returnCode + "," + statusCode;

    if (statusCode == 412)
      EventBus.getInstance().post("versionError");
  }

  @Override
  public final void onResponse(int statusCode, Object response)
  {
    // The cast runs before the status check, so a response of any other type throws even when the
    // status is not 200.
    HashMap map = (HashMap)response;

    if (statusCode != 200) {
      String str = "statusCode=" + statusCode;
    } else {
      AuthManager.getInstance().setUser(new AuthUser(map));
    }
  }
}
