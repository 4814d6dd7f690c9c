package com.tallerex.dranobex.sdk.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.PlatformSession;
import com.tallerex.dranobex.sdk.android.core.AuthManager;
import com.tallerex.dranobex.sdk.android.helper.SdkUtils;

import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The one login URL both entry paths must use: openLoginPage checks what the screen loads, and
     * the refused-token test checks the "url" extra of the retry intent.
     */
    private static final String LOGIN_PAGE = "https://www.portal.example/m/login/index2.htm?consumer_key=rreplay-consumer-key";

    private PlatformSession.HostActivity host;

    @Before
    public void setUp() throws Exception {
        PlatformSession.start();
        PlatformSession.newProcess();
        // The host is built only after start and newProcess have run, so it is created against the
        // session those calls prepared.
        host = Robolectric.buildActivity(PlatformSession.HostActivity.class).setup().get();
    }

    /**
     * Goes through the launcher with the "login" key, checks that the started intent targets
     * BsmoLoginActivity, and builds the screen from that very intent, so the screen reads the
     * extras the launcher put; the URL check fails early if the launcher points at another page.
     */
    private BsmoLoginActivity openLoginPage() {
        DashboardLauncher.openDashboard(host, "login");
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(BsmoLoginActivity.class.getName(), started.getComponent().getClassName());
        BsmoLoginActivity login = Robolectric.buildActivity(BsmoLoginActivity.class, started).setup().get();
        assertEquals(LOGIN_PAGE, shadowOf(webView(login)).getLastLoadedUrl());
        return login;
    }

    /**
     * Takes any BsmoWebActivity and finds its web view by R.id.web_content; the tests pass
     * BsmoLoginActivity instances.
     */
    private static WebView webView(BsmoWebActivity activity) {
        return (WebView) activity.findViewById(R.id.web_content);
    }

    private static void assertReturnedToGame(BsmoOAuthCallbackActivity callback) {
        Intent back = shadowOf(callback).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // assertEquals on the whole flag set, so any flag besides FLAG_ACTIVITY_REORDER_TO_FRONT
        // fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.getFlags());
        assertTrue(callback.isFinishing());
    }

    @Test
    public void loginPageAnswerSignsInThroughTheCallbackScreen() throws Exception {
        BsmoLoginActivity login = openLoginPage();
        // A token the server issued for user id 1001, so the callback's check of it succeeds.
        String token = PlatformServer.signIn("1001", "Hanako");

        login.webClient.shouldOverrideUrlLoading(webView(login), "app://logined?access_token=" + token);
        Intent callbackIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(BsmoOAuthCallbackActivity.class.getName(), callbackIntent.getComponent().getClassName());
        assertTrue(login.isFinishing());

        BsmoOAuthCallbackActivity callback = Robolectric.buildActivity(BsmoOAuthCallbackActivity.class, callbackIntent).setup().get();
        // Called before AuthManager and the preferences are read, so the assertions see the state
        // after the callback screen's work has run.
        PlatformSession.settle();

        AuthManager auth = AuthManager.getInstance();
        assertEquals(token, auth.getAccessToken());
        assertEquals("1001", auth.getUser().getId());
        assertEquals("1001", SdkUtils.getPrefs().getString("userId", null));
        assertEquals("Hanako", SdkUtils.getPrefs().getString("nickname", null));
        assertReturnedToGame(callback);
    }

    @Test
    public void refusedTokenLeavesTheUserLoggedOutWithTheErrorDialog() throws Exception {
        Intent fromBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("rreplaybsmo://callback?access_token=forged"));
        BsmoOAuthCallbackActivity callback = Robolectric.buildActivity(BsmoOAuthCallbackActivity.class, fromBrowser).setup().get();
        PlatformSession.settle();

        assertFalse(AuthManager.getInstance().isLoggedIn());
        // The refused token is not saved under access_token.
        assertNull(SdkUtils.getPrefs().getString("access_token", null));
        assertTrue(callback.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(callback.getString(R.string.bsmo_auth_error), shadowOf(dialog).getMessage().toString());

        // OK on the dialog offers the sign-in page again
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the click handler posted to the main thread before the next started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(callback).getNextStartedActivity();
        assertEquals(BsmoLoginActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(LOGIN_PAGE, again.getStringExtra("url"));
    }

    @Test
    public void loginPageYesGoesToTheBrowserSignInAndNoCloses() {
        BsmoLoginActivity login = openLoginPage();
        login.webClient.shouldOverrideUrlLoading(webView(login), "app://yes");
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.platform.example/m/login/?consumer_key=rreplay-consumer-key&callback_url=rreplaybsmo%3A%2F%2Fcallback",
                browser.getDataString());
        assertTrue(login.isFinishing());

        BsmoLoginActivity declined = openLoginPage();
        declined.webClient.shouldOverrideUrlLoading(webView(declined), "app://no");
        assertNull(shadowOf(declined).getNextStartedActivity());
        assertTrue(declined.isFinishing());
    }
}
