/*
 * Maps the SDK's string names onto the app's R.string values: configuration keys and URL schemes
 * first, then the error and image-dialog texts shown to the user.
 */
package com.tallerex.dranobex.sdk.android;

import jp.dranobex.rreplay.R;

public final class StringIds {

    public static final int consumerKey = R.string.bsmo_consumer_key;

    /**
     * callbackScheme, urlScheme and appScheme all refer to bsmo_url_scheme, so one string value
     * sets all three; giving them separate values needs separate string resources.
     */
    public static final int callbackScheme = R.string.bsmo_url_scheme;

    public static final int urlScheme = R.string.bsmo_url_scheme;

    public static final int appScheme = R.string.bsmo_url_scheme;

    public static final int loginActivityClass = R.string.bsmo_login_activity_class;

    public static final int appKey = R.string.bsmo_app_key;

    public static final int timelineKey = R.string.bsmo_timeline_key;

    /**
     * From here on the ids are messages shown to the user, not configuration values.
     */
    public static final int authErrorMessage = R.string.bsmo_auth_error;

    public static final int invalidSession = R.string.bsmo_invalid_session;

    public static final int loadError = R.string.bsmo_load_error;

    public static final int imageUploadError = R.string.bsmo_image_upload_error;

    public static final int uploadFailed = R.string.bsmo_upload_failed;

    public static final int storageUnavailable = R.string.bsmo_storage_unavailable;

    public static final int imageDialogTitle = R.string.bsmo_image_dialog_title;

    public static final int imageDialogCamera = R.string.bsmo_image_dialog_camera;

    public static final int imageDialogGallery = R.string.bsmo_image_dialog_gallery;

    public static final int imageDialogCancel = R.string.bsmo_image_dialog_cancel;

    public static final int appOpenErrorTitle = R.string.bsmo_app_open_error_title;

    public static final int appOpenErrorMessage = R.string.bsmo_app_open_error_message;

}
