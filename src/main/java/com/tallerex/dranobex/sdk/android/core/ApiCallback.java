/*
 * Callback contract that receives either an error carrying two integer codes or a response object.
 */
package com.tallerex.dranobex.sdk.android.core;

public interface ApiCallback {
    void onError(int returnCode, int statusCode);
    void onResponse(int statusCode, Object response);
}
