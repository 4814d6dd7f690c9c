/*
 * Web login screen that acts on the app-scheme commands passed to onAppScheme by the page it
 * shows. It can open the login page, forward a completed login to the OAuth callback activity, or
 * decline the login.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.Intent;
import android.net.Uri;

import com.tallerex.dranobex.sdk.android.core.AuthManager;

public class BsmoLoginActivity extends BsmoWebActivity {

    public static BsmoLoginActivity current;

    @Override
    protected final void onAppScheme(String cmd) {
        // Commands are matched by prefix, so parameters after the prefix are allowed; a command
        // matching none of the prefixes is ignored.
        if (cmd.startsWith("app://yes")) {
            AuthManager.getInstance().openLoginPage(this);
            this.finish();
        } else if (cmd.startsWith("app://logined")) {
            Intent intent = new Intent(getApplicationContext(), BsmoOAuthCallbackActivity.class);

            // The full command URI is passed as the intent data, where BsmoOAuthCallbackActivity
            // reads it.
            intent.setData(Uri.parse(cmd));
            startActivity(intent);

            this.finish();
        } else if (cmd.startsWith("app://no")) {
            // 本番モードの場合のみブラウザで外部URLにリダイレクトする
            if (AuthManager.getInstance().isSandbox()) {
                // In sandbox mode declining only closes the screen; in production the mobile
                // portal opens in a browser and this activity stays open.
                this.finish();
            } else {
                final String url = "https://www.portal.example/m/";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        }
    }
}
