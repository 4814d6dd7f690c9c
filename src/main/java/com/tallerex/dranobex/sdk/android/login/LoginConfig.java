/*
 * Builds the login URL once, when the class is first used, by adding the consumer key string
 * resource to the login page address. The string is read through the current activity, so
 * SdkUtils.setActivity must have run first.
 */
package com.tallerex.dranobex.sdk.android.login;

import android.app.Activity;

import com.tallerex.dranobex.sdk.android.core.AuthManager;
import com.tallerex.dranobex.sdk.android.StringIds;
import com.tallerex.dranobex.sdk.android.helper.SdkUtils;

public abstract class LoginConfig {
    public static final String loginUrl;

    static {
        // A null activity here makes the static initializer throw, and the class then cannot be
        // used.
        final Activity activity = SdkUtils.getActivity();
        AuthManager.getInstance();
        //noinspection ResourceType
        loginUrl = "https://www.portal.example/m/login/index2.htm?consumer_key=" + activity.getString(AuthManager.resolveId(StringIds.consumerKey));
    }
}
