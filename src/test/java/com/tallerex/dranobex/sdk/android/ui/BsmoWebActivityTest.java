/*
 * Drives BsmoWebActivity under Robolectric, with a signed-in session saved before each test. Links
 * are followed by calling the activity's own webClient, and results are read from the shadow
 * WebView's last loaded URL, from the intents the activity started, or from the latest dialog. The
 * tests cover which URLs load inside the view and which leave as ACTION_VIEW intents, the toolbar
 * and side menu, the sign-out and invalid-session pages, picture upload by camera and gallery, and
 * the status bar on a plain host screen.
 */
package com.tallerex.dranobex.sdk.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.PlatformSession;
import com.tallerex.dranobex.sdk.android.core.AuthManager;
import com.tallerex.dranobex.sdk.android.helper.SdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import jp.dranobex.rreplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BsmoWebActivityTest {
    /**
     * Signed-out flows end on this page. Two tests compare against it: the invalid-session page
     * and the status bar after logout.
     */
    private static final String LOGIN_PAGE = "https://www.portal.example/m/login/index2.htm?consumer_key=rreplay-consumer-key";

    private String token;

    @Before
    public void setUp() throws Exception {
        PlatformSession.start();
        PlatformSession.newProcess();
        // The order matters. The front starts, the singletons are dropped, and only then is the
        // session saved, so each new activity restores it from the preferences.
        token = PlatformSession.saveSignedIn("1001", "Hanako");
    }

    private static BsmoWebActivity open(String url) {
        Intent intent = new Intent().putExtra("url", url);
        // setup() takes the activity through create, start and resume, so the intent's url has
        // already been loaded when this returns.
        return Robolectric.buildActivity(BsmoWebActivity.class, intent).setup().get();
    }

    /** The page asks the WebView to go to url. */
    private static void follow(BsmoWebActivity web, String url) {
        // Calls the client's shouldOverrideUrlLoading directly instead of loading through the
        // view. Only the client's decision, which is a load or a started intent, shows afterwards.
        web.webClient.shouldOverrideUrlLoading(webView(web), url);
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.web_content);
    }

    private static String shown(Activity activity) {
        // Links that leave the app as intents do not change this value, so it still names the last
        // page the view itself loaded.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static String dialogMessage() {
        // Idles first so that a dialog posted to the main looper is showing before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void platformPagesStayInsideOtherHostsAndAppSchemesGoOut() {
        BsmoWebActivity web = open("https://www.dashboard.example/m/dashboard/?to=gacha");
        assertEquals("https://www.dashboard.example/m/dashboard/?to=gacha", shown(web));
        // The first load carries the saved access token and the consumer key as extra HTTP
        // headers.
        assertEquals(token, shadowOf(webView(web)).getLastAdditionalHttpHeaders().get("accesstoken"));
        assertEquals("rreplay-consumer-key", shadowOf(webView(web)).getLastAdditionalHttpHeaders().get("consumerkey"));

        follow(web, "https://www.portal.example/m/apps/my_apps.htm");
        assertEquals("https://www.portal.example/m/apps/my_apps.htm", shown(web));
        follow(web, "rreplaybsmo://?done=/m/dashboard/?to=store");
        assertEquals("https://www.dashboard.example/m/dashboard/?to=store", shown(web));
        follow(web, "file:///m/dashboard/?to=timeline_db");
        assertEquals("https://www.dashboard.example/m/dashboard/?to=timeline_db&key=rreplay-timeline", shown(web));
        // None of the links above started an activity, because all of them loaded inside the view.
        assertNull(shadowOf(web).getNextStartedActivity());

        String[] outside = {"https://www.example.org/news", "https://www.portal.example/m/apps/detail.htm?newwindow=1",
                "jp.co.dranobex.pf://open", "market://details?id=jp.co.dranobex.1"};
        // Four URLs leave the app: another host, a portal page with newwindow=1, and two other
        // schemes. Each must start an ACTION_VIEW intent with exactly the URL that was followed.
        for (String url : outside) {
            follow(web, url);
            Intent started = shadowOf(web).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        // The outside links left the shown page unchanged.
        assertEquals("https://www.dashboard.example/m/dashboard/?to=timeline_db&key=rreplay-timeline", shown(web));
        assertFalse(web.isFinishing());
    }

    @Test
    public void doneLinkStaysOnTheDashboardAndALinkNoAppOpensShowsTheError() {
        BsmoWebActivity web = open("https://www.dashboard.example/m/dashboard/?to=gacha");
        // A done path without a leading slash gives the same dashboard URL as one with a slash.
        follow(web, "rreplaybsmo://?done=m/dashboard/?to=store");
        assertEquals("https://www.dashboard.example/m/dashboard/?to=store", shown(web));
        assertEquals(token, shadowOf(webView(web)).getLastAdditionalHttpHeaders().get("accesstoken"));

        // With checkActivities on, startActivity fails when no activity resolves the intent, so
        // the outside link takes the error path and shows the dialog.
        shadowOf(web.getApplication()).checkActivities(true);
        follow(web, "https://www.example.org/news");
        assertEquals(web.getString(R.string.bsmo_app_open_error_message), dialogMessage());
        assertFalse(web.isFinishing());
    }

    @Test
    public void toolbarAndSideMenuOpenPlatformPages() {
        BsmoWebActivity web = open("https://www.dashboard.example/m/dashboard/?to=timeline");
        View overlay = web.findViewById(R.id.menuOverlay);
        // The overlay stays invisible until the menu popup opens.
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        web.findViewById(R.id.tertiaryButton).performClick();
        assertTrue(web.menuPopup.isShowing());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A menu item loads its page in the view, then closes the popup and hides the overlay
        // again.
        web.menuPopup.getContentView().findViewById(R.id.btn_friends).performClick();
        assertEquals("https://www.dashboard.example/m/dashboard/?to=friends", shown(web));
        assertFalse(web.menuPopup.isShowing());
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        web.findViewById(R.id.tertiaryButton).performClick();
        web.menuPopup.getContentView().findViewById(R.id.btn_coinShop).performClick();
        // Unlike the friends item, the coin shop opens outside the app as an intent.
        assertEquals("https://www.dashboard.example/m/store/coin_buy.htm", shadowOf(web).getNextStartedActivity().getDataString());
        web.menuPopup.getContentView().findViewById(R.id.btn_close).performClick();
        assertFalse(web.menuPopup.isShowing());

        web.findViewById(R.id.secondaryButton).performClick();
        // The secondary button loads the portal's mypage in the view.
        assertEquals("https://www.portal.example/m/dashboard/?to=mypage", shown(web));
    }

    @Test
    public void logoutAndInvalidSessionPagesEndTheSession() {
        BsmoWebActivity web = open("https://www.dashboard.example/m/dashboard/?to=mypage");
        follow(web, "https://www.portal.example/m/login/logout.htm");
        assertFalse(AuthManager.getInstance().isLoggedIn());
        assertNull(SdkUtils.getPrefs().getString("access_token", null));
        // The logout page itself is still loaded after the session ends.
        assertEquals("https://www.portal.example/m/login/logout.htm", shown(web));
        // signed out, the toolbar's platform buttons do nothing
        web.findViewById(R.id.tertiaryButton).performClick();
        // The popup stays closed because the toolbar's platform buttons need a signed-in session.
        assertFalse(web.menuPopup.isShowing());

        PlatformSession.saveSignedIn("1001", "Hanako");
        // Signs back in from the newly saved preferences, so the invalid-session page is tested
        // from a signed-in state.
        AuthManager.getInstance().restoreSession(web, null);
        follow(web, "https://www.dashboard.example/m/dashboard/invalid.htm");
        assertFalse(AuthManager.getInstance().isLoggedIn());
        assertEquals(web.getString(R.string.bsmo_invalid_session), dialogMessage());
        // After the invalid-session dialog, the view is sent to the login page.
        assertEquals(LOGIN_PAGE, shown(web));
    }

    /** The page asks for a picture; item 0 of the chooser is the camera, 1 the gallery. */
    private static ShadowActivity.IntentForResult choosePicture(BsmoWebActivity web, int item) {
        follow(web, "app://image?thread=7");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Returns null when nothing was started for a result, which is the unmounted-storage case.
        return shadowOf(web).getNextStartedActivityForResult();
    }

    /** Stores the picture's bytes in the file that the media store names for it. */
    private static void write(Activity activity, Uri picture, byte[] data) throws Exception {
        // Reads the DATA column to find the file path for the media-store row and writes the bytes
        // there.
        try (Cursor row = activity.getContentResolver().query(picture, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(0));
            // The parent folder may not exist yet, so it is created before the write.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
        }
    }

    @Test
    public void pagePictureIsUploadedAndItsReceiptShown() throws Exception {
        BsmoWebActivity web = open("https://www.dashboard.example/m/dashboard/?to=timeline");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 40x30 JPEG gives non-empty bytes, which are later compared byte for byte with
        // what the server serves.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);

        // the camera needs mounted storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, choosing the camera starts nothing and only shows the toast.
        assertNull(choosePicture(web, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(web.getString(R.string.bsmo_storage_unavailable), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowActivity.IntentForResult camera = choosePicture(web, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The picture goes to the EXTRA_OUTPUT uri that the activity passed in its capture intent.
        write(web, (Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), jpeg.toByteArray());
        // The result carries no data intent, because the camera wrote to the output uri the
        // activity gave it.
        shadowOf(web).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Runs the upload task and the UI work it hands back, so the receipt page is loaded before
        // the next line reads it.
        PlatformSession.settle();

        String receipt = shown(web);
        String prefix = "https://www.portal.example/m/img/receipt.htm?thread=7&image=";
        // The receipt embeds the uploaded image's URL, which sits under the signed-in user id
        // 1001.
        assertTrue(receipt, receipt.startsWith(prefix + "https://imgup.platform.example/image/1001/"));
        // Fetching that URL through the proxied front must return the same bytes that were
        // uploaded.
        try (InputStream served = new URL(receipt.substring(prefix.length())).openStream()) {
            assertArrayEquals(jpeg.toByteArray(), served.readAllBytes());
        }

        // an upload the server refuses (an empty picture from the gallery) ends in the failure dialog
        ShadowActivity.IntentForResult gallery = choosePicture(web, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "empty.jpg");
        // Inserting the row creates a media-store entry, and its file is then written with zero
        // bytes.
        Uri empty = web.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        write(web, empty, new byte[0]);
        // A gallery result names the picture through the data uri of the returned intent.
        shadowOf(web).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(empty));
        PlatformSession.settle();
        assertEquals(web.getString(R.string.bsmo_upload_failed), dialogMessage());
        // After the refused upload, the view still shows the earlier receipt.
        assertEquals(receipt, shown(web));
    }

    @Test
    public void statusbarOpensTheDashboardOrThePlatformApp() {
        PlatformSession.HostActivity host = Robolectric.buildActivity(PlatformSession.HostActivity.class).setup().get();
        BsmoStatusbar bar = new BsmoStatusbar(host);

        bar.findViewById(R.id.dashboardButton).performClick();
        Intent dashboard = shadowOf(host).getNextStartedActivity();
        // While signed in, the dashboard button opens BsmoLoginActivity on the bundled local index
        // page.
        assertEquals(BsmoLoginActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals("file:///android_asset/bsmo_html/index.html", dashboard.getStringExtra("url"));

        // Logging out makes the next dashboard click open the login page instead.
        AuthManager.getInstance().logout();
        bar.findViewById(R.id.dashboardButton).performClick();
        assertEquals(LOGIN_PAGE, shadowOf(host).getNextStartedActivity().getStringExtra("url"));

        bar.findViewById(R.id.platformAppButton).performClick();
        // The platform-app button starts the platform's own activity class by name.
        assertEquals("com.tallerex.dranobex.platform.ui.DranobexPFActivity",
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }
}
