/*
 * Static toolkit shared by the SDK's activities, views and parsers. It holds the current activity
 * in one of two fields, chosen by useNativeActivity, and posts alert and toast tasks to a shared
 * Handler so they run on that handler's thread. It also gives access to shared preferences, resets
 * login state through AuthManager and EventBus, classifies URLs as portal or dashboard pages,
 * reads and clears EXIF rotation, splits query strings and flattens org.json objects and arrays
 * into HashMaps. The base activities must set the mode flag and call setActivity before anything
 * here reads getActivity.
 */
package com.tallerex.dranobex.sdk.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

import com.tallerex.dranobex.sdk.android.core.AuthManager;
import com.tallerex.dranobex.sdk.android.core.EventBus;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseNativeActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SdkUtils {
    /**
     * Only one of these two fields is read at a time, selected by useNativeActivity.
     */
    private static BsmoBaseNativeActivity nativeActivity;
    private static BsmoBaseActivity activity;

    /**
     * Used by getPrefs when no activity is set, so it must be assigned before that call in that
     * case.
     */
    public static Context appContext;

    /**
     * Created when the class loads, so it is bound to the looper of the thread that first touches
     * SdkUtils; BsmoOAuthCallbackActivity replaces it with one made on its own thread.
     */
    public static Handler handler = new Handler();

    /**
     * Must be set before setActivity, because setActivity casts to the type that this flag
     * selects.
     */
    public static boolean useNativeActivity = false;

    public static Activity getActivity() {
        return useNativeActivity ? nativeActivity : activity;
    }

    /**
     * Casts to the subclass chosen by the current mode, so an activity of the other base class
     * throws ClassCastException.
     */
    public static void setActivity(Activity a) {
        if (useNativeActivity) {
            nativeActivity = (BsmoBaseNativeActivity) a;
        } else {
            activity = (BsmoBaseActivity) a;
        }
    }

    public static void showDialog(String title, String message) {
        handler.post(new AlertTask(title, message));
    }

    public static void showDialogWithListener(String message, final DialogInterface.OnClickListener listener) {
        handler.post(new ButtonAlertTask(message, listener));
    }

    /**
     * In native mode the text appears in an untitled dialog; otherwise it appears as a short
     * toast.
     */
    public static void showMessage(int resId) {
        if (useNativeActivity) {
            showDialog(null, getActivity().getString(resId));
        } else {
            String message = getActivity().getString(resId);
            handler.post(new ToastTask(message));
        }
    }

    public static SharedPreferences getPrefs() {
        // Prefers the application context of the current activity, so both sources reach the same
        // private preferences file.
        Context context = getActivity() == null ? appContext : getActivity().getApplicationContext();
        return context.getSharedPreferences("bsmo_pref", Context.MODE_PRIVATE);
    }

    public static String getSdkVersion() {
        return "1.1.3";
    }

    /**
     * @return True if the external storage is mounted, and false otherwise.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static void resetLoginState() {
        // The state is captured before logout so that "userChanged" is posted only when a
        // logged-in user was actually signed out.
        boolean wasLoggedIn = AuthManager.getInstance().isLoggedIn();

        // ログイン状態をクリアする
        AuthManager.getInstance().logout();

        // ログイン状態が変わったので通知する
        if (wasLoggedIn) {
            EventBus.getInstance().post("userChanged");
        }
    }

    public static boolean isPortalUrl(String url) {
        boolean isPortalUrl = false;
        // Only these two exact strings are excluded; the same hosts with another path or scheme
        // still go through hasPortalHost.
        if (url.equals("http://daemons.portal.example/") || url.equals("http://replay.portal.example/")) {
            // these hosts are not treated as portal pages
        } else if (hasPortalHost(url)) {
            isPortalUrl = true;
        } else {
            String message = "Not a portal site. url=" + url;
        }
        return isPortalUrl;
    }

    /**
     * Platform pages: the portal site, as isPortalUrl decides, and the dashboard site
     * (dashboard.example and the hosts under it, http or https).
     */
    public static boolean isDranobexUrl(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // A URL without a host yields an empty string, which matches neither rule. Lowercasing
        // makes host matching case-insensitive, so an https host ending in the dashboard domain
        // matches in any letter case.
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
        boolean dashboard = ("http".equals(scheme) || "https".equals(scheme))
                && (host.equals("dashboard.example") || host.endsWith(".dashboard.example"));
        return dashboard || isPortalUrl(url);
    }

    private static boolean hasPortalHost(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Relative or malformed URLs have no scheme or no host and are rejected here.
        if (scheme == null || host == null) {
            return false;
        }
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        // Matches the portal domain itself or any subdomain of it, but not a host that merely
        // contains the name elsewhere.
        return host.equals("portal.example") || host.endsWith(".portal.example");
    }

    /*
     * Returns the rotation in degrees given by the EXIF orientation, or -1 if the file
     * cannot be read. A found rotation is reset in the file.
     */
    public static int getExifRotation(String filename) {
        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(filename);
            // Defaults to 0 when the tag is missing; flipped and other unmatched orientations
            // leave rotation at 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                rotation = 0;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            }
            // After a rotation is found the tag is rewritten and saved, so a second call on the
            // same file returns 0; for example, a 90-degree image gives 90 and then 0.
            if (rotation != 0) {
                // reset the orientation tag and save it
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
                exif.saveAttributes();
            }
        } catch (IOException e) {
            // Also reached when saveAttributes fails, so a readable file that cannot be written
            // reports -1.
            rotation = -1;
            e.printStackTrace();
        }
        return rotation;
    }

    public static HashMap parseQuery(String url) {
        // Null or empty input gives null, not an empty map.
        if (url == null || url.length() == 0) {
            return null;
        }
        HashMap resultMap = new HashMap();

        // Without a "?", indexOf gives -1, so the whole URL is treated as the query string.
        int queryIndex = url.indexOf("?");
        String queryString = url.substring(queryIndex + 1);
        String[] queryArray = queryString.split("&");
        for (String query : queryArray) {
            // For example, "a?x=1&y" gives x mapped to "1" and y mapped to "". Pieces with more
            // than one "=", such as "k=a=b", are dropped.
            String[] parser = query.split("=");
            if (parser.length == 0) {
                continue;
            }
            if (parser.length == 1) {
                resultMap.put(parser[0], "");
            } else if (parser.length == 2) {
                resultMap.put(parser[0], parser[1]);
            }
        }
        return resultMap;
    }

    /**
     * Copies each name of the object with its value read through getString; the order of entries
     * is not kept.
     */
    public static HashMap jsonObjectToMap(JSONObject record) throws JSONException {
        Iterator iter = record.keys();
        HashMap resultMap = new HashMap();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            resultMap.put(key, record.getString(key));
        }
        return resultMap;
    }

    public static ArrayList jsonArrayToList(JSONArray array) throws JSONException {
        final ArrayList list = new ArrayList();
        int cnt = array.length();

        String.format("cnt=%d", cnt);

        for (int i = 0; i < cnt; i += 1) {
            // Every element must be a JSON object, or getJSONObject throws and the whole
            // conversion fails.
            final HashMap map = jsonObjectToMap(array.getJSONObject(i));
            list.add(map);
        }
        return list;
    }
}
