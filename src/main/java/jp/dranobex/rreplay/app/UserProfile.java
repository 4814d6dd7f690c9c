/*
 * Holds the player's identity and logs in from saved preferences. loginWithProfile reads stored
 * credentials into static fields, passes them to ApiClient, and requests /users/login through the
 * activity's updateChecker. It keeps the User object from the JSON reply in user.
 */
package jp.dranobex.rreplay.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserProfile
  implements LayoutRects
{
  /**
   * These fields are static, so every UserProfile instance shares the values set by the last
   * loginWithProfile call.
   */
  public static String password;
  public static String serverName;
  public static String token;
  public static String userId;
  private static String membership;
  private ApiClient api;
  public String androidId;

  private MainActivity activity;
  public boolean active = true;
  public boolean loginPending = false;
  public JSONObject user;

  public UserProfile(MainActivity activity, ApiClient api)
  {
    this.activity = activity;
    this.api = api;
    this.androidId = Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public final void loginWithProfile()
  {
    SharedPreferences preferences = this.activity.getSharedPreferences("rr_profile", Context.MODE_PRIVATE);
    // Missing entries default to "NG", or "NONE" for the server name, and these defaults are
    // passed to setCredentials unchanged.
    membership = preferences.getString("2", "NG");
    userId = preferences.getString("0", "NG");
    password = preferences.getString("1", "NG");
    token = preferences.getString("20", "NG");
    serverName = preferences.getString("21", "NONE");
    // A logged-in state in the activity settings overrides the stored membership with "1".
    if (this.activity.getSettings().isLoggedIn())
      membership = "1";
    if (userId.equals("NG"))
      this.api.setCredentials(userId, password, serverName);
    this.api.setCredentials(userId, password, serverName);
    String response = this.activity.updateChecker.render("/users/login");
    try
    {
      // If the reply does not parse or has no User object, the trace is printed and user keeps its
      // previous value, which is null before the first successful login.
      this.user = new JSONObject(response).getJSONObject("User");
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
  }
}
