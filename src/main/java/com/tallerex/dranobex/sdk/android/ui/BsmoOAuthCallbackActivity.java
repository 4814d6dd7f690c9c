/*
 * Receives redirects that come back through the app's URL scheme and passes them to AuthManager.
 * The URI is compared with the scheme read from resources: a "?done=" redirect is opened through
 * openWebUrl, and any other URI goes to the OAuth callback handler.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.tallerex.dranobex.sdk.android.LayoutIds;
import com.tallerex.dranobex.sdk.android.StringIds;
import com.tallerex.dranobex.sdk.android.core.AuthManager;
import com.tallerex.dranobex.sdk.android.helper.SdkUtils;

public class BsmoOAuthCallbackActivity extends BsmoBaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A fresh Handler, bound to this activity's thread, replaces the shared one before
        // anything else in the SDK posts through it.
        SdkUtils.handler = new Handler();
        // The title bar is removed before setContentView, which the platform requires for window
        // features.
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        AuthManager.getInstance();
        setContentView(AuthManager.resolveId(LayoutIds.oauthCallback));

        final Intent intent = this.getIntent();
        if (intent == null)
            return;
        final Uri data = intent.getData();

        AuthManager.getInstance();
        String scheme = getString(AuthManager.resolveId(StringIds.urlScheme)) + "://";

        if (data != null) {
            // A null data URI does nothing, so the activity stays on the callback layout.
            if (data.toString().startsWith(scheme + "?done=")) {
                String s = "callback to " + data;
                AuthManager.getInstance().openWebUrl(data, this);
                return;
            } else {
                AuthManager.getInstance().handleOAuthCallback(data, this);
            }
        }
    }
}
