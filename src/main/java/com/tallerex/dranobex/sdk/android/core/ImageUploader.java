package com.tallerex.dranobex.sdk.android.core;

import java.util.HashMap;

public final class ImageUploader {
   public final void uploadImage(String memberId, String imagePath, ApiCallback callback) {
      HashMap params = new HashMap();
      new ApiRequest();
      // memberId is optional and is left out of the parameters when null.
      if(memberId != null) {
         params.put("memberId", memberId);
      }

      params.put("imageFile", "file://" + imagePath);
      ApiCallback uploadCallback = new UploadCallback(this, callback);
      ApiRequest.request("https://imgup.platform.example/image/regist/timeline/", params, uploadCallback);
  }
}
