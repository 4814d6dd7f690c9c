/*
 * Keeps process-wide authentication state (access token, login type, current user and consumer
 * key) in a lazily created singleton backed by shared preferences. The constructor subscribes four
 * Runnable tasks to event-bus keys, and the first getInstance call restores the saved session.
 * handleOAuthCallback verifies a redirect token with a profile request whose OAuthCallback stores
 * it, and logout clears it again. Many methods read the activity held by SdkUtils, which
 * attachActivity sets.
 */
package com.tallerex.dranobex.sdk.android.core;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.tallerex.dranobex.sdk.android.StringIds;
import com.tallerex.dranobex.sdk.android.helper.SdkUtils;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoWebActivity;
import com.tallerex.dranobex.sdk.android.ui.DashboardLauncher;

import java.util.HashMap;

public class AuthManager {
    private static AuthManager instance;
    private String consumerKey;
    /**
     * Starts true; attachActivity sets it false only for activities whose package name starts with
     * the platform's own prefix.
     */
    private boolean sandbox = true;
    /**
     * Cleared by launchLoginScreen and openWebUrl before they start an activity.
     */
    public boolean navigating;
    /**
     * resolveId reads SdkUtils.useNativeActivity, not this field.
     */
    public boolean useNativeActivity;
    /**
     * Package-private so OAuthCallback can assign it directly together with accessToken.
     */
    AuthUser user;
    String accessToken;
    private String loginType;
    private Boolean lastLoginState;
    private ApiRequest apiRequest = new ApiRequest();
    
    private AuthManager() {
        EventBus.getInstance().register(this, "authError", new LoginErrorTask(this));
        EventBus.getInstance().register(this, "versionError", new VersionErrorTask(this));
        EventBus.getInstance().register(this, "userChanged", new UserChangedTask(this));
        EventBus.getInstance().register(this, "completeAuth", new CompleteAuthTask(this));
    }
    
    /**
     * With SdkUtils.useNativeActivity set, looks up the same entry name and type in the current
     * activity's package; otherwise returns id unchanged.
     */
    public static int resolveId(int id) {
        getInstance();
        return SdkUtils.useNativeActivity ?
    		SdkUtils.getActivity().getResources().getIdentifier(SdkUtils.getActivity().getResources().getResourceEntryName(id),
    		SdkUtils.getActivity().getResources().getResourceTypeName(id), SdkUtils.getActivity().getPackageName()) : id;
    }
    
    /**
     * Double-checked locking on the class. Only the call that built the instance sees created as
     * true, so restoreSession runs once, and its nested getInstance returns the already assigned
     * instance instead of recursing.
     */
    public static AuthManager getInstance() {
        boolean created = false;
        if(instance == null) {
            synchronized(AuthManager.class) {
                if(instance == null) {
                    instance = new AuthManager();
                    created = true;
                }
            }
        }

        // the first access restores the saved session
        if (created) {
        	getInstance().restoreSession(SdkUtils.getActivity(), null);
        }

        return instance;
     }
    
    public static void init() {}
    
    /**
     * When the class named by the string resource cannot be loaded, nothing is started.
     * REORDER_TO_FRONT brings an existing instance of that activity forward.
     */
    final void launchLoginScreen(final Activity activity) {
        Class targetClass = null;

        try {
            getInstance();
            targetClass = Class.forName(activity.getString(resolveId(StringIds.loginActivityClass)));
        } catch (ClassNotFoundException e) {
        	getInstance();
        	String message = "ClassNotFoundException:" + activity.getString(resolveId(StringIds.loginActivityClass));
        }

        if (targetClass != null) {

	        // Captured before startActivity so that the previously current activity is the one
	        // finished.
	        Activity current = SdkUtils.getActivity();
	        Intent intent = new Intent(activity.getApplicationContext(), targetClass);
	        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        this.navigating = false;
	        this.useNativeActivity = false;
	        activity.startActivity(intent);
	        if(current != null) {
	           current.finish();
	        }
        }
    }
    
    public static void reset() {}
    
    /**
     * Registers the activity with SdkUtils first because resolveId may read it. The consumer key
     * is read only once.
     */
    public final void attachActivity(Activity activity) {
        SdkUtils.setActivity(activity);
        this.sandbox = !activity.getPackageName().startsWith("com.example.platform.android");
        if(this.consumerKey == null) {
           getInstance();
           this.consumerKey = activity.getString(resolveId(StringIds.consumerKey));
        }
     }
    
    /**
     * A missing stored loginType becomes "login", and a null mode falls back to it. Without a
     * token, only "optionalLogin" and "requiredLogin" open the dashboard, so the default "login"
     * does nothing. With a token, the user is rebuilt from the stored id and nickname.
     */
    public final void restoreSession(Activity activity, String mode) {
        SharedPreferences prefs = SdkUtils.getPrefs();
        this.accessToken = prefs.getString("access_token", null);
        this.loginType = prefs.getString("loginType", null);
        if(this.loginType == null) {
           this.loginType = "login";
        }

        if(mode == null) {
           mode = this.loginType;
        }

        boolean loggedIn = this.isLoggedIn();
        if(loggedIn) {
          String userId = prefs.getString("userId", null);
          String nickname = prefs.getString("nickname", null);
          HashMap data = new HashMap();
          data.put("id", userId);
          data.put("nickname", nickname);
          this.user = new AuthUser(data);
        } else if("optionalLogin".equals(mode) || "requiredLogin".equals(mode)){
          DashboardLauncher.openDashboard(activity, "login");
        }
    }
    
    /**
     * Without access_token in the redirect it falls back to the login screen. Otherwise the token
     * and consumer key go to the profile endpoint with response key "entry", and OAuthCallback
     * persists the token only once that request replies.
     */
    public final void handleOAuthCallback(Uri uri, BsmoBaseActivity activity) {
        String.format("oauthCallback %s", uri);
        String token = uri.getQueryParameter("access_token");
        if(token == null) {
        	this.launchLoginScreen(activity);
        } else {
           HashMap params = new HashMap();
           params.put("accessToken", token);
           Activity current = SdkUtils.getActivity();
           getInstance();
           params.put("consumerKey", current.getString(resolveId(StringIds.consumerKey)));
           ApiCallback callback = new OAuthCallback(this, activity, token);
           ApiRequest.request("rest/wapi/person/@me/@self/", params, "entry", callback);

        }
    }
    
    public final void setUser(AuthUser user) {
        this.user = user;
    }
    
    public final void openLoginPage(Activity activity) {
        if(!this.isLoggedIn()) {
           Uri uri = Uri.parse("https://www.platform.example/m/login/").buildUpon().appendQueryParameter("consumer_key", activity.getString(StringIds.consumerKey)).appendQueryParameter("callback_url", new StringBuilder(String.valueOf(activity.getString(StringIds.callbackScheme))).append("://callback").toString()).build();
           getInstance();
           Log.d("dbg", "consumerKey=" + activity.getString(resolveId(StringIds.consumerKey)));

           Intent intent = new Intent("android.intent.action.VIEW");
           intent.setData(uri);
           activity.startActivity(intent);
        }

     }
    
    /**
     * Shows the URI in BsmoWebActivity through the "url" extra, then finishes the previously
     * current activity.
     */
    public final void openWebUrl(Uri uri, BsmoBaseActivity activity) {
        Activity current = SdkUtils.getActivity();
        Intent intent = new Intent(activity.getApplicationContext(), BsmoWebActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("url", uri.toString());
        this.navigating = false;
        this.useNativeActivity = false;
        activity.startActivity(intent);
        if(current != null) {
           current.finish();
        }

     }
    
    /**
     * Being logged in means only that a token is held; the token is not validated here.
     */
    public final boolean isLoggedIn() {
        boolean loggedIn;
        if(this.accessToken != null) {
           loggedIn = true;
        } else {
           loggedIn = false;
        }

        return loggedIn;
     }
    
    /**
     * loginType is kept in preferences. commit writes synchronously, so the keys are removed on
     * disk before the in-memory state is cleared.
     */
    public final void logout() {
        SharedPreferences.Editor editor = SdkUtils.getPrefs().edit();
        editor.remove("access_token");
        editor.remove("userId");
        editor.remove("nickname");
        editor.commit();
        this.accessToken = null;
        this.user = null;
        CookieSyncManager.createInstance(SdkUtils.getActivity());
        CookieManager.getInstance().removeAllCookie();
    }
    
    public final String getAccessToken() {
        return accessToken;
     }
    
    public final String getConsumerKey() {
        return consumerKey;
     }
    
    public final AuthUser getUser() {
        return user;
     }
    
    public final String getLoginType() {
        return loginType;
     }
    
    public final Boolean getLastLoginState() {
        return lastLoginState;
     }
    
    public final boolean isSandbox(){
        return sandbox;
     }
}
