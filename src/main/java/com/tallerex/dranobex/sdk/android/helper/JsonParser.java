/*
 * Turns JSON response strings into maps, objects, booleans, paged lists and UserSession values.
 * Each parser builds a JSONObject from the text, and most of them then flatten objects into
 * string-valued HashMaps through SdkUtils.jsonObjectToMap and jsonArrayToList. Any JSONException,
 * whether from bad syntax, a missing key or a wrong type, is printed and rethrown as an
 * ApiException with the message "json error" and the original exception as its cause. Callers
 * therefore handle one checked exception type for every shape of response.
 */
package com.tallerex.dranobex.sdk.android.helper;

import com.tallerex.dranobex.sdk.android.core.PageResult;
import com.tallerex.dranobex.sdk.android.core.UserSession;
import com.tallerex.dranobex.sdk.android.error.ApiException;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonParser {
    /**
     * With a null key the top-level object is flattened; otherwise the key must name a nested
     * object, or an ApiException results.
     */
    public static HashMap parseMap(String s, String key) throws ApiException {
        try {
            JSONObject data = new JSONObject(s);

            if (null != key) {
                data = data.getJSONObject(key);
            }
            HashMap map = SdkUtils.jsonObjectToMap(data);


            map.toString();

            return map;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ApiException("json error", e);
        }
    }

    public static JSONObject parseObject(String s) throws ApiException {
        try {
            JSONObject data = new JSONObject(s);

            data.toString();
            return data;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ApiException("json error", e);
        }
    }

    /**
     * Reads "result" only when "entry" is absent or null, so such a response without an integer
     * "result" throws JSONException, which the public parsers turn into ApiException.
     */
    private static void checkError(JSONObject obj) throws JSONException {
        if (obj.isNull("entry")) {
            int ret = obj.getInt("result");
        }
    }

    public static Boolean parseBoolean(String s, String key) throws ApiException {
        try {
            JSONObject data = new JSONObject(s);

            checkError(data);

            // Zero means success: with key "result", {"result":0} gives true and {"result":1}
            // gives false; a missing or non-integer value throws.
            Boolean ret = (data.getInt(key) == 0);

            String message = "ret=" + ret;

            return ret;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ApiException("json error", e);
        }
    }

    /**
     * The key must name an array of objects. Without "totalResults", only totalCount is set, to
     * the item count: 3 items give 3.
     */
    public static PageResult parsePagedResult(String s, String key) throws ApiException {
        try {
            JSONObject data = new JSONObject(s);

            checkError(data);

            ArrayList items = SdkUtils.jsonArrayToList(data.getJSONArray(key));

            items.toString();

            PageResult result = new PageResult();
            result.items = items;

            if (data.isNull("totalResults")) {
                result.totalCount = items.size();
            } else {
                // When "totalResults" is present, "startIndex" and "itemsPerPage" must also be
                // integers, or the whole parse fails.
                result.pageNumber = data.getInt("startIndex");
                result.totalCount = data.getInt("totalResults");
                result.pageSize = data.getInt("itemsPerPage");
            }

            return result;

        } catch (JSONException e) {
            e.printStackTrace();
            throw new ApiException("json error", e);
        }
    }

    /**
     * Parses the same text twice: once to flatten the top-level fields into the session's params,
     * once to check errors and read the item array.
     */
    public static UserSession parseResponse(String s, String key) throws ApiException {
        try {
            UserSession data = new UserSession();

            //まずJsonObjectに変換し、Mapに変換
            JSONObject jsonData = new JSONObject(s);
            // Every top-level field becomes a string entry in the map, nested arrays and objects
            // included.
            HashMap mapdata = SdkUtils.jsonObjectToMap(jsonData);
            data.setParams(mapdata);

            mapdata.toString();

            //さらにJsonObjectに変換
            JSONObject commitData = new JSONObject(s);
            checkError(commitData);

            // Starts as an empty array, so a null key gives the session an empty item list instead
            // of failing.
            JSONArray entry = new JSONArray();
            if (null != key) {
                entry = commitData.getJSONArray(key);
            }

            ArrayList items = SdkUtils.jsonArrayToList(entry);

            items.toString();

            data.setItems(items);

            return data;

        } catch (JSONException e) {
            e.printStackTrace();
            throw new ApiException("json error", e);
        }
    }
}
