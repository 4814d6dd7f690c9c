/*
 * Adapts an upload reply for the caller. Errors pass through unchanged, and a response is cast to
 * JSONObject and reduced to its linkUrl string.
 */
package com.tallerex.dranobex.sdk.android.core;

import org.json.JSONException;
import org.json.JSONObject;

final class UploadCallback implements ApiCallback {
   final ImageUploader owner;
   private final ApiCallback callback;

   UploadCallback(ImageUploader owner, ApiCallback callback) {
      this.owner = owner;
      this.callback = callback;
   }

   @Override
   public final void onError(int errorCode, int statusCode) {
	  this.callback.onError(errorCode, statusCode);
   }

   @Override
   public final void onResponse(int statusCode, Object response) {
      JSONObject jsonObject = (JSONObject)response;

      try {
    	  this.callback.onResponse(statusCode, jsonObject.getString("linkUrl"));
      } catch (JSONException e) {
    	  this.callback.onError(999, statusCode);
      }
   }
}
