/*
 * doInBackground sends the request on a worker thread, stores the HTTP status in statusCode and
 * returns a parsed reply, an ApiException or null. onPostExecute then runs on the UI thread, reads
 * that shared status and passes the result to one callback. The caller must set jsonCallback or
 * mapCallback (and responseKey for the map form) before execute, because doInBackground picks the
 * parser by jsonCallback and onPostExecute calls whichever callback is set.
 */
package com.tallerex.dranobex.sdk.android.common.helper;

import android.os.AsyncTask;

import com.tallerex.dranobex.sdk.android.core.ApiCallback;
import com.tallerex.dranobex.sdk.android.core.EventBus;
import com.tallerex.dranobex.sdk.android.error.ApiException;
import com.tallerex.dranobex.sdk.android.helper.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sends one API request: execute(url, path, params). The params go as a form POST, or as a
 * multipart POST when a value is a "file://" path (that file is sent as a file part). The reply
 * reaches the callback on the UI thread with the HTTP status: a JSONObject for jsonCallback, the
 * fields under responseKey (or the top-level ones) for mapCallback. A status of 400 or more, an
 * unreadable reply and a failed connection (status 0) go to onError; 401 also posts "authError".
 */
public class HttpRequestTask extends AsyncTask<Object, Void, Object> {
    /**
     * Checked only in onPostExecute: setting it to true suppresses the callback and the auth
     * event, but the request itself still runs to its end.
     */
    public boolean cancelled;
    /**
     * When set, it takes precedence over mapCallback for both parsing and delivery.
     */
    public ApiCallback jsonCallback;
    public ApiCallback mapCallback;
    /**
     * Passed to JsonParser.parseMap; used only when jsonCallback is null.
     */
    public String responseKey;

    /**
     * Written on the worker thread and read in onPostExecute, where AsyncTask makes the write
     * visible; 0 marks a connection or file failure.
     */
    private int statusCode;

    @Override
    protected Object doInBackground(Object... args) {
        String url = (String) args[0];
        // The params map must not be null, since hasFile and both body builders iterate it
        // directly.
        HashMap params = (HashMap) args[2];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The body is built before getOutputStream because both builders set Content-Type, and
            // request properties can no longer be set once the connection is open.
            byte[] body = hasFile(params) ? multipartBody(connection, params) : formBody(connection, params);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            statusCode = connection.getResponseCode();
            // Error statuses have to be read from getErrorStream, as getInputStream throws for
            // them; getErrorStream may return null when there is no body, hence the check below.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = in == null ? "" : new String(readAll(in), "UTF-8");
            connection.disconnect();
            // The error body is read and dropped; onPostExecute turns this null into onError(-1,
            // status).
            if (statusCode >= 400) {
                return null;
            }
            if (jsonCallback != null) {
                return JsonParser.parseObject(text);
            }
            return JsonParser.parseMap(text, responseKey);
        } catch (ApiException e) {
            return e;
        } catch (IOException e) {
            // Any network or file error, including one raised while reading a file for a multipart
            // part, ends up as onError(-1, 0).
            statusCode = 0;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (cancelled) {
            return;
        }
        // One of the two callbacks must be set, because the one picked here is called without a
        // null check.
        ApiCallback callback = jsonCallback != null ? jsonCallback : mapCallback;
        // A 401 is always at least 400, so the callback also receives onError(-1, 401) right after
        // this event.
        if (statusCode == 401) {
            EventBus.getInstance().post("authError");
        }
        if (result instanceof ApiException) {
            callback.onError(((ApiException) result).errorCode, statusCode);
        } else if (result == null) {
            callback.onError(-1, statusCode);
        } else {
            callback.onResponse(statusCode, result);
        }
    }

    private static boolean hasFile(HashMap params) {
        for (Object value : params.values()) {
            if (String.valueOf(value).startsWith("file://")) {
                return true;
            }
        }
        return false;
    }

    private static byte[] formBody(HttpURLConnection connection, HashMap params) throws IOException {
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        StringBuilder sb = new StringBuilder();
        // Keys and values are URL-encoded, so {a=1, b=x y} gives "a=1&b=x+y", in the HashMap's
        // iteration order.
        for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return sb.toString().getBytes("UTF-8");
    }

    private static byte[] multipartBody(HttpURLConnection connection, HashMap params) throws IOException {
        // The boundary comes from the current time and must not occur inside any part's bytes.
        String boundary = "----BsmoBoundary" + System.currentTimeMillis();
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = String.valueOf(entry.getKey());
            String value = String.valueOf(entry.getValue());
            out.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
            if (value.startsWith("file://")) {
                File file = new File(value.substring("file://".length()));
                String type = URLConnection.guessContentTypeFromName(file.getName());
                out.write(("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"\r\n"
                        + "Content-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                // The whole file is read into memory, so the body grows with the file; readAll
                // closes the stream.
                out.write(readAll(in));
            } else {
                out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value).getBytes("UTF-8"));
            }
            // Each part ends with a CRLF before the next boundary line, and the closing boundary
            // below adds a trailing "--".
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until read returns -1, then closes the stream the caller passed in.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
