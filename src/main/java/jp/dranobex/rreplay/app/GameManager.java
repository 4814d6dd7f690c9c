/*
 * Coordinates the game's server traffic and the client state built from it. URLs are made absolute
 * through ApiClient and fetched synchronously with the api field; the JSON replies are parsed into
 * ReplayInfo (homeData), GirlTable (mainData), ReplayTaps (tapData) and a cached UserState object.
 * Stamina values and info flags come from UserState, and progress markers are kept in the
 * "rr_profile" and "rr_config" SharedPreferences. Reports and rewards go out as asynchronous
 * FetchTask requests. Several accessors dereference homeData or mainData without a check, so
 * loadHomeData or loadGirls must succeed before those accessors are called.
 */
package jp.dranobex.rreplay.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import com.tallerex.dranobex.sdk.android.core.AuthManager;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.data.JsonObject;
import jp.dranobex.rreplay.data2.GirlTable;
import jp.dranobex.rreplay.data2.ReplayInfo;
import jp.dranobex.rreplay.data2.ReplayTaps;
import jp.dranobex.rreplay.data2.VoiceList;
import jp.dranobex.rreplay.worker.FetchTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GameManager — central gameplay controller.
 * Handles API calls, user data and navigation.
 */
public final class GameManager implements LayoutRects {

    // ---- Activity / core refs ----
    public MainActivity activity;
    /**
     * Created in the constructor with the activity. It performs the synchronous fetches
     * (resolveResource, fetchText, fetchBytes) that nearly every loader here relies on.
     */
    public ApiClient      api;
    /**
     * Built on the same ApiClient. loadUser fills its user JSON, and getUserValue reads that JSON
     * before it looks at userState.
     */
    private UserProfile userCache;

    // ---- API caches ----
    private TreeMap tapCache;
    /**
     * Both caches store raw response strings. tapCache is keyed by girlId+step and live2dCache by
     * girlId+costumeId. This class only adds entries and never removes them, so each entry lasts
     * as long as the GameManager.
     */
    private TreeMap live2dCache;

    // ---- user data ----
    private String currentGirlId;
    /**
     * Set only by loadHomeData when Result.result is "OK". getHomeId, getHomeName and getHomeUrl
     * use it without a null check.
     */
    private ReplayInfo homeData;
    /**
     * Replaced by parseUserState on an "OK" result. getGirlCount, getGirlImage, getCostumeId,
     * getCurrentGirlIndex and loadTapData need it non-null; getText and getHomeGirlId handle null.
     */
    public GirlTable mainData;
    /**
     * Set by loadTapData. getTapListMap and getTapMap return null until then.
     */
    private ReplayTaps tapData;
    /**
     * "" means not yet known. isInitFailed fills it lazily from preference "3".
     * reportPendingException and markInitOk assign it directly.
     */
    private String initStatus = "";

    /**
     * Paired with dranobexSerial. setCampCredentials sets both, and sendCampSerial sends them.
     */
    private String campKey   = "";
    /**
     * Static, so every instance shares it. The constructor overwrites it with the installed
     * package's versionName. It stays "0.00" if that lookup fails, and exception reports send it
     * as the version parameter.
     */
    public static String versionName = "0.00";

    // action stamina fields
    private int actionNum;
    /**
     * parseUserState fills these stamina fields from UserState. actionRecoverySec is the length of
     * one recovery slot, and lifeRecoveryTime is compared with currentTimeMillis()/1000, so both
     * are in seconds.
     */
    public int actionMax;
    private int actionRecoverySec;
    private int lifeRecoveryTime;
    /**
     * Each call to updateActionNum overwrites this. It is "" when stamina is already full.
     */
    public String recoveryText;
    public String message = "";
    /**
     * The constructor and parseUserState only ever clear this flag; nothing in this class sets it
     * to true.
     */
    public boolean needsRefresh;

    // ---- info flags ----
    public boolean eventInfo;
    /**
     * parseUserState sets these flags when the UserState value is exactly "1". updateTabImages
     * clears them one tab at a time, and hasInfo reports whether any of them is set.
     */
    public boolean friendInfo;
    public boolean presentInfo;
    public boolean systemInfo;

    /**
     * The UserProfile receives the same ApiClient just configured with the activity. Host
     * initialisation runs last, after the version lookup.
     */
    public GameManager(MainActivity activity) {
        this.activity = activity;
        this.api      = new ApiClient(this.activity);
        this.api.setActivity(this.activity);

        this.userCache = new UserProfile(this.activity, this.api);
        this.tapCache = new TreeMap();
        this.live2dCache = new TreeMap();

        PackageManager pm = this.activity.getPackageManager();
        try {
            // GET_ACTIVITIES only adds activity details to the PackageInfo; versionName is filled
            // either way.
            PackageInfo pi = pm.getPackageInfo(this.activity.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On failure versionName keeps its previous value, which is "0.00" on the first
            // construction.
            e.printStackTrace();
        }

        // initialize host URLs
        ApiClient.initHosts();
        this.needsRefresh = false;
    }

    /** Format epoch millis as a "yyyy-MM-dd HH:mm:ss" string. */
    public static String formatTime(long epochMs) {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe. The device's default time zone applies.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        return fmt.format(new Date(epochMs));
    }

    /**
     * Build a URL path from a parsed URL map.
     * Keys starting with "/" are path-segment keys; all others become query params.
     */
    public static String buildUrl(JsonObject parsedUrl) {
        // Example: {"/controller":"girls","/action":"tap_list","girl_id":"RR01","se":"1"} gives
        // "/girls/tap_list?girl_id=RR01". The order of the query follows the JsonObject's
        // iteration order.
        String path = "/" + parsedUrl.get("/controller");

        // Append /action only if it exists
        if (parsedUrl.containsKey("/action")) {
            path = path + "/" + parsedUrl.get("/action");
        }

        // Iterate all entries and append non-slash keys as query params
        String query = "";
        Iterator it = parsedUrl.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Keys, and at the next cast values, must be Strings; any other type throws
            // ClassCastException.
            String key = (String) entry.getKey();
            // Skip empty keys or keys starting with "/"
            if (key.length() > 0 && !key.substring(0, 1).equals("/")) {
                // "se" and "layout" params are not forwarded
                if (!key.equals("se") && !key.equals("layout")) {
                    String val = (String) entry.getValue();
                    if (query.length() > 0) {
                        query = query + "&";
                    }
                    // Values are appended as stored, with no percent-encoding.
                    query = query + key + "=" + val;
                }
            }
        }

        // When only slash keys, "se" or "layout" were present, the bare path is returned without a
        // "?".
        if (query.length() <= 0) {
            return path;
        }
        return path + "?" + query;
    }

    /**
     * Extract a query parameter value from a URL string.
     * Splits on '?', then '&'/'=', returning the value for paramName.
     */
    public static String getQueryParam(String url, String paramName) {
        // The '?' is escaped because split takes a regex. Only the text between the first and
        // second '?' is searched.
        String[] parts  = url.split("\\?");
        if (parts.length < 2) {
            return "";
        }
        String   query  = parts[1];
        String[] pairs  = query.split("&");
        for (String pair : pairs) {
            String[] kv = pair.split("=");
            // The first pair with a matching name wins. Example: "p?x=1&y=2" with "y" returns "2".
            // "p?y" and "p?y=1=2" return "" and "1".
            if (kv[0].equals(paramName)) {
                return kv.length > 1 ? kv[1] : "";
            }
        }
        return "";
    }

    /** Parse "yyyy-MM-dd HH:mm:ss" to epoch millis. */
    public static long parseTime(String timeStr) {
        // This is the inverse of formatTime and uses the same pattern and default time zone.
        // Unparseable input returns 0, which reads as the epoch start.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
        try {
            return fmt.parse(timeStr).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0L;
        }
    }

    public static boolean isSupported() {
        return true;
    }

    private static String currentHost() {
        String gs = ApiClient.gsHost;
        // After the switch date the ca host is used
        if (parseTime("2014-01-14 12:00:00") < System.currentTimeMillis()) {
            return ApiClient.caHost;
        }
        return gs;
    }

    public final boolean reportPendingException() {
        // The profile login runs before init_seq is read through getUserValue.
        this.userCache.loginWithProfile();
        SharedPreferences prefs = this.activity.getSharedPreferences("rr_profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        String initSeq = this.getUserValue("init_seq");
        // Only "100" or "127" marks success and stores "OK" under preference "3". Otherwise "NG"
        // is set in memory only, and the commit that follows writes nothing new.
        if (initSeq.equals("100") || initSeq.equals("127")) {
            this.initStatus = "OK";
            editor.putString("3", this.initStatus);
        } else {
            this.initStatus = "NG";
        }
        editor.commit();

        String exception = prefs.getString("EXCEPTION", "");
        // The stored trace is cleared and committed before the report is sent, so each trace is
        // sent at most once even if the request fails.
        if (exception.length() > 0) {
            editor.putString("EXCEPTION", "");
            editor.commit();

            this.activity.getSettings();
            String userId = LoginHelper.getLoginUserId();

            String domain = ApiClient.caHost;
            String version = versionName;

            // Only the trace is percent-encoded. uid and version go into the URL as they are.
            String encoded = ApiClient.percentEncode(exception);

            String url = "http://" + domain + "/redirect/exception?uid=" + userId + "&version=" + version + "&exception_trace=" + encoded;
            // The request runs asynchronously through FetchTask with an EmptyResultHandler, and
            // the method returns true without waiting.
            FetchTask task = new FetchTask(this.activity, new EmptyResultHandler(this));
            task.execute(new String[] { url });
        }

        return true;
    }

    /** No-op. */
    public static void reset() {
    }

    // ---- public API ----

    /**
     * Load user data for the given game name via API.
     * URL: /users/users
     */
    public final boolean loadUser(String gameName) {
        String url = ApiClient.toAbsoluteUrl("/users/users");
        // A null gameName leaves the URL without a query. The name is appended unencoded.
        if (gameName != null) {
            try {
                url = url + "?game_name=" + gameName;
            } catch (Exception e) {
                // Ignore
            }
        }
        String response = this.api.resolveResource(url);
        try {
            JSONObject json = new JSONObject(response);
            // If parsing fails, userCache.user keeps its previous value. The method returns false
            // in every case, so the return value does not signal success.
            userCache.user = json.getJSONObject("User");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Load and parse home data from the given URL.
     */
    public final boolean loadHomeData(String url) {
        String absoluteUrl = ApiClient.toAbsoluteUrl(url);
        String response = this.api.resolveResource(absoluteUrl);
        // An empty reply returns false and leaves homeData unchanged.
        if (response.length() == 0) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(response);
            JSONObject result = json.getJSONObject("Result");
            if (result.getString("result").equals("OK")) {
                // ReplayInfo receives a second parse of the same response rather than the json
                // object above. A reply that is not "OK" returns false and keeps the old homeData.
                this.homeData = new ReplayInfo(new JSONObject(response));
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Load girls list and user state.
     * URL: /girls/girls
     */
    public final boolean loadGirls() {
        boolean success = true;
        String url = ApiClient.toAbsoluteUrl("/girls/girls");
        String response = this.api.resolveResource(url);

        if (response.length() == 0) {
            // An empty reply raises alert 1001003 and returns false without parsing.
            this.activity.showAlert(1001003, "");
            success = false;
        } else {
            success = this.parseUserState(response);
        }

        return success;
    }

    public final void reload() {
        // The boolean result of loadGirls is discarded.
        loadGirls();
    }

    /** Parse the girls response into the user state and the girl table. */
    private boolean parseUserState(String json) {
        boolean success = false;
        if (json.length() != 0) {

            try {
                // getJSONObject throws when a key is missing, so both "UserState" and "Result"
                // must exist. If either is missing, the reply falls to the catch with no state
                // changed and returns false.
                JSONObject jsonObj = new JSONObject(json);
                JSONObject userState = jsonObj.getJSONObject("UserState");
                JSONObject result = jsonObj.getJSONObject("Result");

                if (userState != null) {
                    this.userState = userState;

                    // Cache values from UserState
                    this.actionNum = Integer.valueOf(this.getUserValue("action_num"));
                    this.actionMax = Integer.valueOf(this.getUserValue("action_max"));
                    this.actionRecoverySec = Integer.valueOf(this.getUserValue("action_recovery_sec"));
                    this.lifeRecoveryTime = Integer.valueOf(this.getUserValue("life_recovery_time"));

                    // Full stamina epoch time calculation
                    long staminaFullEpochTime = 0L;
                    // Example: max 10, num 7, lifeRecoveryTime 1000, slot 180 s gives (1000 +
                    // 3×180) × 1000 + 6000 = 1,546,000 ms. At full stamina the value stays 0.
                    if (this.actionNum < this.actionMax) {
                        long needed = this.actionMax - this.actionNum;
                        long recoveryStart = this.lifeRecoveryTime;
                        staminaFullEpochTime = recoveryStart + needed * this.actionRecoverySec;
                        staminaFullEpochTime = staminaFullEpochTime * 1000L; // seconds → milliseconds
                        staminaFullEpochTime += 6000L; // +6 seconds adjustment
                    }

                    // Save to SharedPreferences
                    SharedPreferences prefs = this.activity.getSharedPreferences("rr_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // LIFE_TIME is written even when it is 0.
                    editor.putLong("LIFE_TIME", staminaFullEpochTime);
                    editor.commit();

                    // Info flags
                    this.friendInfo = this.getUserValue("friend_info").equals("1");
                    this.presentInfo = this.getUserValue("present_info").equals("1");
                    this.systemInfo = this.getUserValue("system_info").equals("1");
                    this.eventInfo = this.getUserValue("event_info").equals("1");

                    this.needsRefresh = false;
                }

                String resultStr = result.getString("result");
                if (resultStr.equals("OK")) {
                    // userState, the stamina fields and the flags above are updated even when
                    // Result is not "OK"; only mainData and the return value depend on "OK".
                    this.mainData = new GirlTable(jsonObj);
                    success = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Fetch alarm/info list.
     * URL: /users/alarm_list
     */
    public final JSONObject getAlarmList() {
        String url = ApiClient.toAbsoluteUrl("/users/alarm_list");
        String response = this.api.resolveResource(url);
        JSONObject json = null;
        try {
            // A reply that is empty or not JSON yields null.
            json = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private String dranobexSerial    = "";

    // ---- journey / campaign ----

    JSONObject userState;

    /**
     * Store dranobex camp credentials for later use with sendCampSerial().
     */
    public final void setCampCredentials(String campKey, String serial) {
        this.campKey      = campKey;
        this.dranobexSerial = serial;
    }

    /**
     * Report a pending dranobex camp serial to the API if serial is non-empty.
     * URL: /users/users?dranobex_camp_key=KEY&dranobex_serial=SERIAL
     */
    public final void sendCampSerial() {
        // The serial is cleared after one request whatever the reply, so each setCampCredentials
        // leads to at most one send. campKey is kept, and neither value is encoded.
        if (this.dranobexSerial.length() > 0) {
            String url = ApiClient.toAbsoluteUrl(
                    "/users/users?dranobex_camp_key=" + campKey
                            + "&dranobex_serial=" + dranobexSerial);
            this.api.fetchText(url);
            this.dranobexSerial = "";
        }
    }

    public final String getUid() {
        this.activity.getSettings();
        // getSettings runs before each lookup, both here and in the other methods that read the
        // login id or token.
        String userId = LoginHelper.getLoginUserId();

        this.activity.getSettings();
        String token = AuthManager.getInstance().getAccessToken();

        // The result has the form "<login id>.<ApiClient.md5 of the access token>", for example
        // "12345." followed by the hash. A null id becomes "null".
        StringBuilder idBuilder = new StringBuilder(String.valueOf(userId));
        idBuilder.append(".");
        idBuilder.append(ApiClient.md5(token));
        return idBuilder.toString();
    }

    // ---- data accessors ----

    public final HashMap getHomeMap() {
        HashMap result;
        // Returns null until loadHomeData has succeeded. The two tap accessors below follow the
        // same rule with tapData.
        if (this.homeData != null) {
            result = this.homeData.getTitles();
        } else {
            result = null;
        }
        return result;
    }

    public final HashMap getTapListMap() {
        HashMap result;
        if (this.tapData != null) {
            result = this.tapData.getAreas();
        } else {
            result = null;
        }
        return result;
    }

    public final HashMap getTapMap(String tapId) {
        HashMap result;
        if (this.tapData != null) {
            result = this.tapData.pickTap(tapId);
        } else {
            result = null;
        }
        return result;
    }

    /** Look up a value in the user data first, then in the user state; "" if absent. */
    public final String getUserValue(String key) {
        String value;
        // User is checked before UserState. A key absent from both, or a JSON error, returns ""
        // rather than null, so callers can compare with equals safely.
        try {
            JSONObject user = this.userCache.user;
            if (user != null && user.has(key)) {
                value = user.getString(key);
            } else {
                value = null;
            }
            if (value == null && this.userState != null && this.userState.has(key)) {
                value = this.userState.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            value = null;
        }
        return value != null ? value : "";
    }

    public final void setCurrentGirlId(String girlId) {
        this.currentGirlId = girlId;
    }

    public static String getDefaultId() {
        return "RR01";
    }

    public final String getCurrentGirlId() {
        return this.currentGirlId;
    }

    /** Get the jump path from home data. */
    public final String getHomeId() {
        // Requires homeData, so loadHomeData must have succeeded first.
        return homeData.getJumpUrl();
    }

    /** Get the script name from home data. */
    public final String getHomeName() {
        return this.homeData.getScriptName();
    }

    /** Get the effective home_girl_id, defaulting to "RR01". */
    public final String getHomeGirlId() {
        String homeGirlId = null;
        if (this.mainData != null) {
            // This reads UserState from the response held by mainData, not from the userState
            // field.
            JSONObject response = this.mainData.getJson();
            try {
                JSONObject userState = response.getJSONObject("UserState");
                homeGirlId = userState.getString("home_girl_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A missing key (caught above), a null value and an empty string all fall back to
        // getDefaultId().
        if (homeGirlId == null) {
            homeGirlId = getDefaultId();
        }
        if (homeGirlId.length() == 0) {
            homeGirlId = getDefaultId();
        }
        return homeGirlId;
    }

    /** Get the current home jump URL. */
    public final String getHomeUrl() {
        String url = null;
        url = ApiClient.toAbsoluteUrl(homeData.getJumpUrl());

        // Append pending tap param if present
        String pendingTap = activity.gameView.getChoice();
        if (pendingTap != null && !pendingTap.equals("")) {
            String separator = url.indexOf("?") >= 0 ? "&" : "?";
            url = url + separator;
            url = url + "tap=" + activity.gameView.getChoice();
            activity.gameView.clearChoice();
        }

        return url;
    }

    /**
     * Check if any info notification flag is set.
     */
    public final boolean hasInfo() {
        boolean result;
        // True when at least one of the four flags is set.
        if (!this.friendInfo && !this.presentInfo
                && !this.systemInfo && !this.eventInfo) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /** Get current text speed setting. */
    public final int getTextSpeed() {
        SharedPreferences prefs = this.activity.getSharedPreferences("rr_config", Context.MODE_PRIVATE);
        // Returns 1 when no speed has been saved.
        return prefs.getInt("TEXT_SPEED", 1);
    }

    public final void syncUserData() {
        SharedPreferences prefs = this.activity.getSharedPreferences("rr_profile", Context.MODE_PRIVATE);
        // Once preference "9" is "OK", the whole sync is skipped.
        String synced = prefs.getString("9", "NG");
        if (synced.equals("OK")) {
            return;
        }

        // Get initial user credentials from UserProfile
        String userId = UserProfile.userId;
        String authKey = UserProfile.password;
        String secretKey = UserProfile.serverName;

        // Use current user ID as the server UID
        this.activity.getSettings();
        String serverUid = LoginHelper.getLoginUserId();

        // If no user key yet, take the current user ID and token
        if (UserProfile.userId.equals("NG")) {
            this.activity.getSettings();
            userId = LoginHelper.getLoginUserId();

            this.activity.getSettings();
            authKey = AuthManager.getInstance().getAccessToken();

            this.api.setCredentials(userId, authKey, "0");
        }

        // Fetch init data from services
        String host = currentHost();
        String url = "http://" + host
                + "/services/userdata?owner_id=" + userId
                + "&token=" + authKey
                + "&uid=" + secretKey
                + "&bid=" + serverUid;
        String xmlData = this.api.fetchText(url);

        // Apply received data
        if (xmlData.length() > 100) {
            this.activity.updateChecker.importSaveData(xmlData);
            // This runs after the import so that its init_seq check sees the imported data.
            this.reportPendingException();

            SharedPreferences.Editor prefsEditor = this.activity.getSharedPreferences("rr_profile", Context.MODE_PRIVATE).edit();
            prefsEditor.putString("9", "OK");

            // Add initial items
            String itemPath = this.activity.updateChecker.render("/items/add?num=0");
            JsonObject itemResult = new JsonObject();
            itemResult.putParsed("0", itemPath);
            JsonObject itemObj = itemResult.getObject("0");
            int itemCount = itemObj.getNestedInt("UserItem", "num");

            prefsEditor.putInt("10", itemCount);
            prefsEditor.putInt("11", 0);
            prefsEditor.commit();

            // Mark as completed
            String host2 = currentHost();
            String completeUrl = "http://" + host2
                    + "/services/userdata?owner_id=" + userId
                    + "&token=" + authKey
                    + "&completed=1";
            // The completion request is sent with completed=1. markInitOk then forces the status
            // to "OK" whatever init_seq held.
            this.api.fetchText(completeUrl);
            this.markInitOk();

            return;
        }

        // If response is short but > 10 chars, consider it OK
        if (xmlData.length() > 10) {
            // No data is imported on this path; only the done flag is stored.
            SharedPreferences.Editor prefsEditor2 = this.activity.getSharedPreferences("rr_profile", Context.MODE_PRIVATE).edit();
            prefsEditor2.putString("9", "OK");
            prefsEditor2.commit();
        }

        return;
    }

    public final void sendLove() {
        if (this.activity.updateChecker.transactionCount > 0) {
            SharedPreferences prefs = this.activity.getSharedPreferences("rr_profile", Context.MODE_PRIVATE);
            // Example: "11"=2 and transactionCount=3 with "10"=5 sends use_num=5 and base_num=5,
            // and stores 5.
            int newUseNum = prefs.getInt("11", 0) + this.activity.updateChecker.transactionCount;
            int baseNum = prefs.getInt("10", 0);

            // With a base of 0, nothing is sent or stored, yet the count below is still reset, so
            // those transactions are dropped.
            if (baseNum > 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("11", newUseNum);
                editor.commit();

                this.activity.getSettings();
                String userId = LoginHelper.getLoginUserId();

                this.activity.getSettings();
                String token = AuthManager.getInstance().getAccessToken();

                String domain = ApiClient.caHost;
                StringBuilder urlBuilder = new StringBuilder();
                urlBuilder.append("http://").append(domain);
                urlBuilder.append("/redirect/love?uid=").append(userId);
                urlBuilder.append("&token=").append(token);
                urlBuilder.append("&use_num=").append(String.valueOf(newUseNum));
                urlBuilder.append("&base_num=").append(String.valueOf(baseNum));

                // A null handler means the reply is ignored.
                FetchTask task = new FetchTask(this.activity, null);
                task.execute(new String[] { String.valueOf(urlBuilder) });
            }

            this.activity.updateChecker.transactionCount = 0;
        }
    }

    public final void requestReward() {
        // Nothing is sent when the network is unavailable. The uid is the composite from getUid.
        boolean canReward = this.api.isNetworkAvailable();
        if (canReward) {
            this.activity.getSettings();
            String token = AuthManager.getInstance().getAccessToken();

            String domain = ApiClient.caHost;
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append("http://").append(domain);
            urlBuilder.append("/redirect/reward?uid=").append(this.getUid());
            urlBuilder.append("&token=").append(token);

            FetchTask task = new FetchTask(this.activity, new RewardResultHandler(this));
            task.execute(new String[] { String.valueOf(urlBuilder) });
        }
    }

    public final int getGirlCount() {
        // This and the next four girl accessors need mainData loaded.
        return this.mainData.size();
    }

    public final String getGirlImage(String girlId) {
        return this.mainData.getImage(girlId);
    }

    public final String getCostumeId(String girlId) {
        return this.mainData.getCostumeId(girlId);
    }

    public final boolean isInitFailed() {
        // Lazily reads preference "3", where a missing value counts as "NG". After that the
        // in-memory value is used.
        if (this.initStatus.length() == 0) {
            SharedPreferences prefs = this.activity.getSharedPreferences("rr_profile", Context.MODE_PRIVATE);
            this.initStatus = prefs.getString("3", "NG");
        }
        return this.initStatus.equals("NG");
    }

    public final void markInitOk() {
        // This makes both the in-memory status and preference "3" "OK".
        this.initStatus = "OK";
        SharedPreferences prefs = this.activity.getSharedPreferences("rr_profile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("3", this.initStatus);
        editor.commit();
    }

    public final int getCurrentGirlIndex() {
        int count = this.mainData.indexOf(this.currentGirlId);
        return count;
    }

    public final String getText(String girlId, String key, String defaultVal) {
        String result;
        // With no mainData the result is "", even when defaultVal is given.
        if (this.mainData == null) {
            result = "";
        } else {
            result = this.mainData.getValue(girlId, key, defaultVal);
        }
        return result;
    }

    /**
     * Clear the flag of the tab being opened and switch each tab image
     * in the HTML to its active or plain variant.
     */
    public final String updateTabImages(JsonObject parsedUrl, String html) {
        String action = parsedUrl.getString("/action");
        // The opened tab's flag is cleared first, so that tab is drawn plain. Example: action
        // "info_friend" with friendInfo true turns every "tab_friend_a.png" into "tab_friend.png".
        // "info_system" controls the tab_info images and "news" controls tab_event.
        if (action.equals("info_friend")) {
            this.friendInfo = false;
        }
        if (action.equals("info_present")) {
            this.presentInfo = false;
        }
        if (action.equals("info_system")) {
            this.systemInfo = false;
        }
        if (action.equals("news")) {
            this.eventInfo = false;
        }
        String withFriend;
        if (this.friendInfo) {
            withFriend = html.replace("tab_friend.png", "tab_friend_a.png");
        } else {
            withFriend = html.replace("tab_friend_a.png", "tab_friend.png");
        }
        String withPresent;
        if (this.presentInfo) {
            withPresent = withFriend.replace("tab_present.png", "tab_present_a.png");
        } else {
            withPresent = withFriend.replace("tab_present_a.png", "tab_present.png");
        }
        String withInfo;
        if (this.systemInfo) {
            withInfo = withPresent.replace("tab_info.png", "tab_info_a.png");
        } else {
            withInfo = withPresent.replace("tab_info_a.png", "tab_info.png");
        }
        if (this.eventInfo) {
            return withInfo.replace("tab_event.png", "tab_event_a.png");
        }
        return withInfo.replace("tab_event_a.png", "tab_event.png");
    }

    /** Get Live2D costume info, caching by girlId+costumeId. */
    public final String getLive2dInfo(String girlId, String costumeId) {
        // Example: "RR01"+"3" gives the key "RR013". An empty reply is not cached, so the next
        // call fetches again.
        String cacheKey = girlId + costumeId;
        String result;
        if (this.live2dCache.containsKey(cacheKey)) {
            result = (String) live2dCache.get(cacheKey);
        } else {
            // Fetch from API
            String url = ApiClient.toAbsoluteUrl("/girls/live2d_info?resource=1&girl_id=" + girlId + "&costume_id=" + costumeId);
            result = this.api.resolveResource(url);
            if (result.length() == 0) {
                result = "";
            } else {
                this.live2dCache.put(cacheKey, result);
            }
        }
        return result;
    }

    /** Load the tap list for a girl, caching by girlId+step, and hand its names to the game view. */
    public final void loadTapData(String girlId) {
        // The cache key includes the step from the girl's Event.tap value, so a new step fetches a
        // new list.
        String step = this.mainData.getValue(girlId, "Event", "tap");
        String cacheKey = girlId + step;
        String response;
        if (this.tapCache.containsKey(cacheKey)) {
            response = (String) this.tapCache.get(cacheKey);
        } else {
            String url = ApiClient.toAbsoluteUrl("/girls/tap_list?area=1&girl_id=" + girlId);
            response = this.api.resolveResource(url + "&step=" + step);
            // An empty reply returns early, leaving tapData and the tap layer unchanged.
            if (response.length() == 0) {
                return;
            }
            this.tapCache.put(cacheKey, response);
        }
        try {
            JSONObject json = new JSONObject(response);
            // A cached reply is parsed again on every call. Only an "OK" result replaces tapData
            // and passes its voice file names to the tap layer.
            if (json.getJSONObject("Result").getString("result").equals("OK")) {
                this.tapData = new ReplayTaps(json);
                String[] names = this.tapData.voices.getFiles();
                this.activity.gameView.tapLayer.setTaps(names);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Prepare the resource at the given index; false if it could not be fetched. */
    public final boolean prepareResource(VoiceList voiceList, int index) {
        String type = voiceList.getType(index);
        String id   = voiceList.getFile(index);
        String url  = voiceList.getUrl(index);

        // HTML needs no preparation. TAPS and LIVE2DINFO also return true even when their fetch
        // produces nothing.
        if (type.equals("HTML")) return true;

        if (type.equals("TAPS")) {
            loadTapData(id);
        } else if (type.equals("LIVE2DINFO")) {
            // The first four characters of the id are taken as the girl id, so the id must have at
            // least four.
            String girlId = id.substring(0, 4);
            String costumeId = getText(girlId, "UserGirl", "costume_id");
            getLive2dInfo(girlId, costumeId);
        } else {
            // Build resources URL if not directly provided
            String fetchUrl = url;
            // With no direct URL, the resource is fetched from the secondary host by type and id.
            // Only a null byte result counts as failure.
            if (fetchUrl == null || url.length() <= 0) {
                fetchUrl = ApiClient.toSecondaryUrl("/resources?restype=" + type + "&resid=" + id);
            }
            if (this.api.fetchBytes(fetchUrl) == null) {
                return false;
            }
        }
        return true;
    }

    /** Parse a URL string into a JsonObject. "/domain", "/controller", "/action", plus all query params. */
    public final JsonObject parseUrl(String url) {
        JsonObject result = new JsonObject();
        String absoluteUrl = ApiClient.toAbsoluteUrl(url);

        String[] parts = absoluteUrl.split("\\?");

        String[] pathParts = parts[0].split("/");
        result.setValue("/domain", pathParts[2]);

        if (pathParts.length > 3) {
            result.setValue("/controller", pathParts[3]);
            if (pathParts.length > 4) {
                result.setValue("/action", pathParts[4]);
            } else {
                result.setValue("/action", pathParts[3]);
            }
        } else {
            result.setValue("/controller", "news");
            result.setValue("/action", "news");
        }

        // Parse query params
        if (parts.length == 2) {
            String[] queryParts = parts[1].split("&");
            for (String qp : queryParts) {
                String[] kv = qp.split("=");
                String val = "";
                if (kv.length == 2) {
                    val = kv[1];
                }
                result.setValue(kv[0], val);
            }
        }

        return result;
    }

    /**
     * Save the girl ID as home_girl_id via /users/users.
     */
    public final void setHomeGirl(String girlId) {
        String url = ApiClient.toAbsoluteUrl("/users/users?home_girl_id=" + girlId);
        // The reply is not inspected. The local update below always goes to the userState field,
        // which must be non-null. getUserValue still prefers any home_girl_id in User.
        String response = this.api.resolveResource(url);

        try {
            String target = "UserState";
            if (target.equals("User")) {
                userCache.user.put("home_girl_id", girlId);
            }
            if (target.equals("UserState")) {
                this.userState.put("home_girl_id", girlId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update action_num locally based on elapsed seconds since last recovery.
     * Returns the updated action count and sets recoveryText accordingly.
     */
    public final int updateActionNum() {
        // Recovery is computed from the stored baseline on each call; actionNum itself is never
        // advanced. actionRecoverySec must be positive for the loop to end when time has elapsed.
        int newValue = this.actionNum;
        String recoveryText;

        if (newValue < this.actionMax) {
            // Count recovery slots elapsed since lifeRecoveryTime
            int elapsed;
            // Example: max 10, num 7, slot 180 s and 400 s elapsed adds two slots (400→220→40),
            // giving 9 with 140 s remaining. Exactly 180 s elapsed does not yet add a slot.
            for (elapsed = (int) (System.currentTimeMillis() / 1000L) - this.lifeRecoveryTime;
                    elapsed > this.actionRecoverySec; elapsed -= this.actionRecoverySec) {
                newValue++;
            }
            // Seconds until next recovery
            int remaining = this.actionRecoverySec - elapsed;

            if (newValue >= this.actionMax) {
                newValue = this.actionMax;
                recoveryText = "";
            } else {
                int minutes = remaining / 60;
                recoveryText = "（次の体力回復まであと約";
                // Minutes appear only when non-zero, while seconds always appear. A remaining time
                // of 140 s shows as 2 minutes 20 seconds in the Japanese text, and 45 s shows as
                // seconds alone.
                if (minutes > 0) {
                    recoveryText = recoveryText + String.valueOf(minutes);
                    recoveryText = recoveryText + "分";
                }

                recoveryText = recoveryText + String.valueOf(remaining % 60);
                recoveryText = recoveryText + "秒）";
            }
        } else {
            recoveryText = "";
        }

        this.recoveryText = recoveryText;
        return newValue;
    }
}
