/*
 * Turns a campaign name into a dashboard address through resolveDashboardUrl and loads it in one
 * of the SDK's web activities. openDashboardHome chooses "login" when AuthManager has no user and
 * "dashboardtop" otherwise. openDashboard starts a new BsmoLoginActivity for a result in sandbox
 * mode, and otherwise reuses BsmoLoginActivity.current. openDashboardInApp loads the address into
 * whichever activity SdkUtils.getActivity returns, if it is one of the two web activities.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tallerex.dranobex.sdk.android.StringIds;
import com.tallerex.dranobex.sdk.android.helper.SdkUtils;
import com.tallerex.dranobex.sdk.android.login.LoginConfig;
import com.tallerex.dranobex.sdk.android.core.AuthManager;

public final class DashboardLauncher {
    public static void openDashboardHome(Context context) {
        if (AuthManager.getInstance().getUser() == null) {
            openDashboard(context, "login");
        } else {
            openDashboard(context, "dashboardtop");
        }
    }

    public static void openDashboard(Context context, String campaign) {
        String url = "gogo dashboard " + campaign;
        url = resolveDashboardUrl(campaign);
        if (AuthManager.getInstance().isSandbox()) {
            Intent localIntent = new Intent(context, BsmoLoginActivity.class);
            localIntent.putExtra("url", url);
            if ("login".equals(campaign)) {
                localIntent.putExtra("cantClose", true);
            }
            ((Activity) context).startActivityForResult(localIntent, 0);
        } else {
            // Outside sandbox no activity is started, so if no BsmoLoginActivity is currently
            // registered the call does nothing.
            BsmoLoginActivity localActivity = BsmoLoginActivity.current;
            if (localActivity != null) {
                localActivity.loadUrl(url);
            }
        }
    }

    public static void openDashboardInApp(String campaign) {
        String url = "go dashboard " + campaign;
        url = resolveDashboardUrl(campaign);
        if (AuthManager.getInstance().isSandbox()) {
            Activity localActivity = SdkUtils.getActivity();
            // In sandbox mode only a current BsmoWebActivity receives the URL; any other current
            // activity means the URL is dropped.
            if ((localActivity != null) && ((localActivity instanceof BsmoWebActivity))) {
                ((BsmoWebActivity) localActivity).loadUrl(url);
            }
        } else {
            Activity localActivity = SdkUtils.getActivity();
            if (localActivity != null) {
                if ((localActivity instanceof BsmoWebActivity)) {
                    ((BsmoWebActivity) localActivity).loadUrl(url);
                } else if ((localActivity instanceof BsmoLoginActivity)) {
                    ((BsmoLoginActivity) localActivity).loadUrl(url);
                }
            }
        }
    }

    /**
     * Each comparison is made on the literal, so a null or unknown campaign reaches the final else
     * and gets the same portal top page as "top". "login" reads LoginConfig.loginUrl at call time,
     * and "dashboardtop" points to a page bundled in the app's assets.
     */
    protected static String resolveDashboardUrl(String campaign) {
        String url;
        if ("top".equals(campaign)) {
            url = "https://www.portal.example/m/";
        } else if ("myapps".equals(campaign)) {
            url = "https://www.portal.example/m/apps/my_apps.htm";
        } else if ("mypage".equals(campaign)) {
            url = "https://www.portal.example/m/dashboard/?to=mypage";
        } else if ("login".equals(campaign)) {
            url = LoginConfig.loginUrl;
        } else if ("inapplogin".equals(campaign)) {
            url = "https://www.portal.example/m/login/";
        } else if ("apptop".equals(campaign)) {
            // The key comes from the appKey string resource, so a key of abc123 ends the URL with
            // key=abc123. This branch needs SdkUtils.getActivity() to be non-null.
            url = String.format("https://www.portal.example/m/apps/detail.htm?key=%s",
                    new Object[] { SdkUtils.getActivity().getString(AuthManager.getInstance().resolveId(StringIds.appKey)) });
        } else if ("dashboardtop".equals(campaign)) {
            url = "file:///android_asset/bsmo_html/index.html";
        } else if ("timeline".equals(campaign)) {
            url = "https://www.portal.example/m/dashboard/?to=timeline";
        } else {
            url = "https://www.portal.example/m/";
        }
        return url;
    }
}
