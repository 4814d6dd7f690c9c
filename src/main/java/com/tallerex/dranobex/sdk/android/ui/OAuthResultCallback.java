package com.tallerex.dranobex.sdk.android.ui;

import java.util.HashMap;

import com.tallerex.dranobex.sdk.android.core.ApiCallback;
import com.tallerex.dranobex.sdk.android.core.AuthManager;
import com.tallerex.dranobex.sdk.android.core.AuthUser;
import com.tallerex.dranobex.sdk.android.core.EventBus;

/**
 * Stores the signed-in user from an OAuth response.
 */
final class OAuthResultCallback
  implements ApiCallback
{
  final BsmoWebActivity activity;

  OAuthResultCallback(BsmoWebActivity paramBsmoWebActivity)
  {
    this.activity = paramBsmoWebActivity;
  }

  @Override
  public final void onError(int paramInt1, int paramInt2)
  {
    String str = "oauthCallback onError " + paramInt1 + "," + paramInt2;

    // Only a second code of 412 posts "versionError" on the event bus; other errors have no
    // effect.
    if (paramInt2 == 412)
      EventBus.getInstance().post("versionError");
  }

  @Override
  public final void onResponse(int paramInt, Object paramObject)
  {
    // The cast runs before the status check, so any non-null body must be a HashMap even on a
    // non-200 response.
    HashMap localHashMap = (HashMap)paramObject;

    // Non-200 responses leave the current user unchanged.
    if (paramInt != 200) {
      String str = "statusCode=" + paramInt;
    } else {
      AuthManager.getInstance().setUser(new AuthUser(localHashMap));
    }
  }
}
