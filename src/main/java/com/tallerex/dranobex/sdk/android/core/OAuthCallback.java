/*
 * Receives the profile reply requested by handleOAuthCallback. An error with status 412 returns to
 * the login screen, and any other error finishes the current activity. A 200 response replaces the
 * stored session with the new token, id and nickname, then reports app use, and AppUseCallback
 * handles that reply.
 */
package com.tallerex.dranobex.sdk.android.core;

import android.content.SharedPreferences;

import com.tallerex.dranobex.sdk.android.helper.SdkUtils;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;

import java.util.HashMap;

final class OAuthCallback implements ApiCallback {
	final AuthManager owner;
	private final BsmoBaseActivity activity;
	private final String accessToken;

	OAuthCallback(AuthManager owner, BsmoBaseActivity activity, String accessToken) {
		this.owner = owner;
		this.activity = activity;
		this.accessToken = accessToken;
	}

	@Override
	public final void onError(int returnCode, int statusCode) {
		String message = "oauthCallback onError " + returnCode + "," + statusCode;

		if (statusCode == 412) {
			this.owner.launchLoginScreen(this.activity);
		} else {
			if (SdkUtils.getActivity() != null) {
				SdkUtils.getActivity().finish();
			}
		}
	}

	@Override
	public final void onResponse(int statusCode, Object response) {
		HashMap map = (HashMap) response;

		if (statusCode != 200) {
			String message = "statusCode=" + statusCode;
			if (SdkUtils.getActivity() != null) {
				SdkUtils.getActivity().finish();
			}
		} else {
			SharedPreferences prefs = SdkUtils.getPrefs();
			String previousToken = prefs.getString("access_token", null);
			// userChanged fires only when a non-empty token was already stored, so a first login
			// does not post it.
			if (previousToken != null && previousToken.length() > 0) {
				EventBus.getInstance().post("userChanged");
			}

			// logout runs before the new values are written, so the old keys and cookies go and
			// only the new token and user remain.
			this.owner.logout();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("access_token", this.accessToken);
			// The casts expect id and nickname to be strings in the response map.
			editor.putString("userId", (String) map.get("id"));
			editor.putString("nickname", (String) map.get("nickname"));
			editor.commit();
			this.owner.accessToken = this.accessToken;
			this.owner.user = new AuthUser(map);
			String message = "oauthCallback onResponse " + statusCode + ","
					+ map;

			ApiCallback appUseCallback = new AppUseCallback(this, this.activity);
			new ApiRequest();
			HashMap params = new HashMap();
			params.put("useId", "1");
			// A null responseKey selects the map-callback overload without a key.
			ApiRequest.request("rest/wapi/app_use/", params, null, appUseCallback);

		}
	}
}
