/*
 * Handles the result of an image upload. Status 200 with a link loads a receipt page built from
 * the saved upload parameters. Any other outcome shows the upload-failed dialog.
 */
package com.tallerex.dranobex.sdk.android.ui;

import com.tallerex.dranobex.sdk.android.StringIds;
import com.tallerex.dranobex.sdk.android.helper.SdkUtils;
import com.tallerex.dranobex.sdk.android.core.ApiCallback;
import com.tallerex.dranobex.sdk.android.core.AuthManager;

final class UploadResultCallback
  implements ApiCallback
{
  final BsmoWebActivity activity;

  UploadResultCallback(BsmoWebActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onError(int returnCode, int statusCode)
  {
    SdkUtils.showDialog(null, this.activity.getString(AuthManager.getInstance().resolveId(StringIds.uploadFailed)));
  }

  @Override
  public final void onResponse(int statusCode, Object response)
  {
    String linkUrl = (String)response;

    if ((statusCode == 200) && (linkUrl != null)) {
      String uploadParams = SdkUtils.getPrefs().getString("bsmo_img_upload_params", null);
      // The saved params go right after the path and before "&image=". So params "?id=5" with link
      // "L" give a URL ending in receipt.htm?id=5&image=L.
      String receiptUrl = new StringBuffer().append("https://www.portal.example/m/img/receipt.htm").append(uploadParams).append("&image=").append(linkUrl).toString();

      if (this.activity.webClient.progressBar != null)
        SdkUtils.handler.post(new ShowProgressLoadRunnable(this, receiptUrl));
    }
    else {
      SdkUtils.showDialog(null, this.activity.getString(AuthManager.getInstance().resolveId(StringIds.uploadFailed)));
      SdkUtils.handler.post(new HideProgressRunnable(this));
    }
  }
}
