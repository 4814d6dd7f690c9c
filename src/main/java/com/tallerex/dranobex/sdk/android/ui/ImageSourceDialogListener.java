/*
 * Acts on the choice made in the image-source dialog. Item 0 captures a photo with the camera,
 * item 1 picks an image from the gallery, item 2 cancels the dialog, and any other index does
 * nothing. Both capture paths save the upload parameters for this.url first. They then start an
 * external activity for a result, with request code 22 for the camera and 11 for the gallery, so
 * the two results can be told apart.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.MediaStore;

import com.tallerex.dranobex.sdk.android.StringIds;
import com.tallerex.dranobex.sdk.android.helper.SdkUtils;
import com.tallerex.dranobex.sdk.android.core.AuthManager;

final class ImageSourceDialogListener
  implements DialogInterface.OnClickListener
{
  final BsmoWebActivity activity;
  private final String url;

  ImageSourceDialogListener(BsmoWebActivity activity, String url)
  {
    this.activity = activity;
    this.url = url;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    System.gc();
    switch (which) {
    default:
      break;
    // camera
    case 0:
      // Without mounted external storage the camera path only shows a message and starts nothing.
      if (!SdkUtils.isExternalStorageMounted()) {
        SdkUtils.showMessage(AuthManager.getInstance().resolveId(StringIds.storageUnavailable));
      }
      else
      {
        // The upload params are saved before the external activity starts, so they are in place when
        // the result returns.
        BsmoWebActivity.saveImageUploadParams(this.url);

        ContentValues localContentValues = new ContentValues();
        localContentValues.put("title", "tmp.jpg");
        localContentValues.put("mime_type", "image/jpeg");
        // The MediaStore insert creates an empty image entry whose URI is passed as the capture
        // output, so the camera writes the photo to that entry.
        this.activity.cameraUri = this.activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, localContentValues);

        Intent localIntent = new Intent();
        localIntent.setAction("android.media.action.IMAGE_CAPTURE");
        localIntent.putExtra("output", this.activity.cameraUri);

        // The URI is also committed synchronously to preferences, so it is stored before the
        // camera activity starts and can be read back from there later.
        SharedPreferences.Editor localEditor = SdkUtils.getPrefs().edit();
        localEditor.putString("camera_uri", this.activity.cameraUri.toString());
        localEditor.commit();
        this.activity.startActivityForResult(localIntent, 22);
      }
      break;
    // gallery
    case 1:
      BsmoWebActivity.saveImageUploadParams(this.url);
      Intent localIntent = new Intent("android.intent.action.PICK");
      localIntent.setType("image/*");
      localIntent.setAction("android.intent.action.GET_CONTENT");
      localIntent.addCategory("android.intent.category.OPENABLE");
      this.activity.startActivityForResult(localIntent, 11);
      break;
    case 2:
      dialog.cancel();
    }
  }
}
