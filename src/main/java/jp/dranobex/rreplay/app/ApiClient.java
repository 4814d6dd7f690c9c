/*
 * Sends signed HTTP GET requests for the app and builds the OAuth-style signature they carry.
 * fetchText and fetchBytes each check connectivity first. They then build a fresh Apache HTTP
 * client, attach an Authorization header from buildAuthHeader, and shut the client's connection
 * manager down on every path. buildAuthHeader fills a sorted parameter map, and buildSignature
 * signs it with HMAC-SHA1 keyed by the static signingKey, so setCredentials must run before any
 * signed request. The static hosts filled by initHosts feed the URL helpers at the end, so
 * initHosts must run before those helpers are used.
 */
package jp.dranobex.rreplay.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public final class ApiClient implements LayoutRects {
    /**
     * Public and static, so any class can read or change these; caHost is one of the two hosts
     * that isGsOrCaUrl matches.
     */
    public static String gsHost = "gs.game.example";
    public static String caHost = "ca.game.example";
    private MainActivity activity;
    private Context context;
    public boolean enabled = true;
    /**
     * Sent by fetchText both as the uid cookie and inside the user agent; fetchBytes sends it only
     * in the user agent, and it stays empty until setCredentials.
     */
    public String uid = "";
    /**
     * Static, so every instance shares these: initHosts sets the three hosts and setCredentials
     * sets the owner id and the signing key.
     */
    private static String primaryHost;
    private static String secondaryHost;
    private static String tertiaryHost;
    private static String ownerId;
    private static String signingKey;

    public ApiClient(Context context) {
        this.context = context;
    }

    /**
     * The owner id and the signing key are static, so this call changes the signatures of every
     * instance, while the session id is stored on this instance only.
     */
    public final void setCredentials(String oid, String skey, String sessionId) {
        ownerId = oid;
        signingKey = skey;
        uid = sessionId;
    }

    public final void setActivity(MainActivity act) {
        this.activity = act;
    }

    /**
     * Any one of mobile, Wi-Fi or WiMAX in state CONNECTED is enough; when the device lacks a
     * network type its info is null, and that type counts as not connected.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo wimaxInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        NetworkInfo.State mobileState = mobileInfo != null ? mobileInfo.getState() : null;
        NetworkInfo.State wifiState = wifiInfo != null ? wifiInfo.getState() : null;
        return mobileState == NetworkInfo.State.CONNECTED || wifiState == NetworkInfo.State.CONNECTED || (wimaxInfo != null ? wimaxInfo.getState() : null) == NetworkInfo.State.CONNECTED;
    }

    /**
     * Shows an alert only when an activity is set and the caller runs on that activity's main
     * looper thread; from any other thread the error is dropped without a trace.
     */
    private void showError(int errorCode) {
        if (this.activity != null && Thread.currentThread().equals(this.activity.getMainLooper().getThread())) {
            this.activity.showAlert(errorCode, "");
        }
    }

    /**
     * Returns the UTF-8 body only for status 200; every other outcome, including no network, an
     * error status or an I/O failure, returns "".
     */
    public final String fetchText(String uri) {
        String result = "";
        if (!isNetworkAvailable()) {
            showError(1001001);
            return result;
        }
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The same cookie store goes on the client and into the execution context, so the uid
        // cookie is sent with the request.
        CookieStore cookieStore = new BasicCookieStore();
        cookieStore.addCookie(new BasicClientCookie("uid", this.uid));
        httpClient.setCookieStore(cookieStore);
        HttpContext httpContext = new BasicHttpContext();
        httpContext.setAttribute("http.cookie-store", cookieStore);
        httpClient.getParams().setParameter("http.useragent", "RenaiReplay Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + "/" + GameManager.versionName + " uid=" + this.uid);
        try {
            try {
                HttpGet request = new HttpGet(uri);
                // The signature is built from the uri without its query string; buildSignature
                // strips everything from the '?' onward.
                request.addHeader("Authorization", buildAuthHeader("GET", uri));
                HttpResponse response = httpClient.execute(request, httpContext);
                int statusCode = response.getStatusLine().getStatusCode();
                // 401, 403 and 500 each raise their own alert code, 404 quietly gives "", and any
                // other status of 400 or above raises the general code 1001010.
                if (statusCode >= 400) {
                    switch (statusCode) {
                        case 401:
                            showError(1001006);
                            break;
                        case 403:
                            showError(1001007);
                            break;
                        case 404:
                            result = "";
                            break;
                        case 500:
                            showError(1001009);
                            break;
                        default:
                            showError(1001010);
                            break;
                    }
                } else if (response.getStatusLine().getStatusCode() == 200) {
                    result = EntityUtils.toString(response.getEntity(), "UTF-8");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        } finally {
            // The finally block runs after the return value is fixed, so the connection manager is
            // shut down on both the success and the failure paths.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Unlike fetchText, this sends no uid cookie and a shorter user agent, and it reports any
     * non-200 status with the general code 1001010; it returns null when there is no network, when
     * the status is not 200 and when an I/O error occurs.
     */
    public final byte[] fetchBytes(String uri) {
        if (!isNetworkAvailable()) {
            showError(1001001);
            return null;
        }
        String authHeader = buildAuthHeader("GET", uri);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter("http.useragent", "RenaiReplay Android/" + GameManager.versionName + " uid=" + this.uid);
        HttpGet request = new HttpGet(uri);
        try {
            try {
                request.addHeader("Authorization", authHeader);
                HttpResponse response = httpClient.execute(request);
                if (response.getStatusLine().getStatusCode() != 200) {
                    showError(1001010);
                    return null;
                }
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                response.getEntity().writeTo(baos);
                if (response.getStatusLine().getStatusCode() != 200) {
                    return null;
                }
                byte[] result = baos.toByteArray();
                return result;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Needs setActivity first. When obbChecker reports useObb, both roots move under its
     * obbPath before resolving; for example, obbPath "/x" gives "/x/WEBROOT" and "/x/BG".
     */
    public final String resolveResource(String path) {
        // when the base path is available, resource roots are pointed below it
        if (this.activity.obbChecker.useObb) {
            this.activity.updateChecker.webRootUrl = this.activity.obbChecker.obbPath + "/WEBROOT";
            this.activity.updateChecker.bgUrl = this.activity.obbChecker.obbPath + "/BG";
        }
        return this.activity.updateChecker.render(path);
    }

    /**
     * Sets all three hosts to the same name and always returns true.
     */
    public static boolean initHosts() {
        primaryHost = "gs.game.example";
        secondaryHost = "gs.game.example";
        tertiaryHost = "gs.game.example";
        return true;
    }

    /**
     * Matches on substrings, so "api.gs.game.example" counts as known; initHosts must run first,
     * because String.indexOf(null) throws NullPointerException.
     */
    public static boolean isKnownHost(String host) {
        return host.indexOf(primaryHost) >= 0 || host.indexOf(secondaryHost) >= 0 || host.indexOf(tertiaryHost) >= 0;
    }

    /**
     * Each byte is written with toHexString and no padding, so 0x0a gives "a" rather than "0a",
     * and the result can be shorter than 32 characters; a failure returns "".
     */
    public static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(input.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                sb.append(Integer.toHexString(bytes[i] & 255));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            return "";
        }
    }

    /**
     * URLEncoder writes a space as '+' (byte 43) and a literal plus as "%2B", so only spaces are
     * rewritten: "a b" gives "a%20b"; if the encoding fails, the result is "".
     */
    public static String percentEncode(String input) {
        StringBuffer sb = new StringBuffer();
        try {
            String encoded = URLEncoder.encode(input, "UTF-8");
            byte[] bytes = encoded.getBytes();
            for (int i = 0; i < bytes.length; i++) {
                if ((bytes[i] & 255) == 43) {
                    sb.append("%20");
                } else {
                    sb.append((char) (bytes[i] & 255));
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Both the nonce and the timestamp come from the same millisecond clock value, and the nonce
     * is that value's md5.
     */
    public static String buildAuthHeader(String method, String url) {
        TreeMap<String, String> params = new TreeMap<>();
        params.put("oauth_consumer_key", "YOUR_CONSUMER_KEY");
        params.put("oauth_nonce", "");
        params.put("oauth_owner_id", "");
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", "");
        params.put("oauth_token", "");
        params.put("oauth_token_secret", "");
        params.put("oauth_version", "1.0");
        // This later put replaces the empty owner id set above, because a TreeMap keeps one value
        // per key; keys with empty values, such as oauth_token, still appear in the header.
        params.put("oauth_owner_id", ownerId);
        String timestamp = String.valueOf(System.currentTimeMillis());
        params.put("oauth_nonce", md5(timestamp));
        params.put("oauth_timestamp", timestamp);
        String signature = buildSignature(params, method, url);
        String header = "";
        // TreeMap iterates in key order, so the header lists key="value" pairs alphabetically,
        // joined by commas, and oauth_signature is always appended last.
        for (String key : params.keySet()) {
            // Comparing by reference works here: header still holds the interned "" literal only
            // until the first concatenation makes a new string.
            if (header != "") {
                header = header + ",";
            }
            header = header + key + "=\"" + params.get(key) + "\"";
        }
        return header + ",oauth_signature=\"" + signature + "\"";
    }

    /**
     * Builds the base string METHOD&enc(url)&enc(k1=v1&k2=v2...) from the sorted params and keys
     * HMAC-SHA1 with signingKey plus "&", with nothing after the '&'.
     */
    private static String buildSignature(TreeMap<String, String> params, String method, String url) {
        int qpos = url.indexOf("?");
        // The query is cut only when '?' comes after position 0, so its parameters never enter the
        // signature.
        if (qpos > 0) {
            url = url.substring(0, qpos);
        }
        String sorted = "";
        for (String key : params.keySet()) {
            String value = params.get(key);
            if (sorted != "") {
                sorted = sorted + "&";
            }
            sorted = sorted + key + "=" + value;
        }
        String baseString = method + "&" + percentEncode(url) + "&" + percentEncode(sorted);
        String signature = "";
        try {
            String k = signingKey + "&";
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secretKey = new SecretKeySpec(k.getBytes(), "HmacSHA1");
            mac.init(secretKey);
            // The Base64 output is percent-encoded once more, so '+', '/' and '=' become %2B, %2F
            // and %3D in the header; a failing MAC returns "".
            return percentEncode(Base64.encodeToString(mac.doFinal(baseString.getBytes()), Base64.NO_WRAP));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return signature;
        } catch (InvalidKeyException e2) {
            e2.printStackTrace();
            return signature;
        }
    }

    public static String toAbsoluteUrl(String path) {
        return path.indexOf("://") < 0 ? "http://" + primaryHost + path : path;
    }

    public static boolean isGsOrCaUrl(String url) {
        // A substring test against the primary host or caHost, so a URL that only contains either
        // name anywhere also matches.
        return url.indexOf(primaryHost) >= 0 || url.indexOf(caHost) >= 0;
    }

    public static String toSecondaryUrl(String path) {
        return !path.startsWith("http") ? "http://" + secondaryHost + path : path;
    }
}
