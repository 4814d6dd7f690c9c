/*
 * Drives the CARMIntent offer-wall screen under Robolectric, with a local server set as proxy and
 * registered with RewardsServer. setUp makes rrsample1 resolvable for VIEW intents on its own
 * scheme and leaves rrsample2 out, which is what the expected install flags 1,0 reflect. openWall
 * starts the screen, polls until RecommendTask has added the web view, and keeps it in a field.
 * The tests then feed URLs to the wall's WebViewClient and check the loaded wall URL, the uuid
 * kept under "CARMUid" in the "DalreNo" preferences, and what the server reports back through
 * CommonUtils calls.
 */
package jp.co.DalreNo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.net.URLDecoder;

import jp.co.crypt.CryptUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.RewardsServer;
import standin.StandIn;

/** The offer wall screen and the taps in the wall, against the rewards stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CARMIntentTest {
    /**
     * Base wall URL; the screen appends user_id, crypt, v and, when the list call succeeds,
     * target_cid and target_exist, so loaded URLs are asserted as this plus that query.
     */
    private static final String WALL = "http://rewards.example:8001/spg/sp/ad/_test/sample_app/index.php";
    private static final String API_KEY = "YOUR_SAMPLE_API_KEY";
    /**
     * Used by getUuidHttp2 and as part of the string encrypted into stored uuid values; API_KEY
     * goes to getAfid2.
     */
    private static final String APP_KEY = "YOUR_APP_KEY";

    /**
     * Local server for the whole test, started in setUp and stopped in tearDown after each test.
     */
    private StandIn front;
    private Activity activity;
    private CARMWebView webView;

    @Before
    public void setUp() throws Exception {
        // useAsProxy routes the screen's HTTP calls to this server; one test later clears the
        // http.proxyHost system property to cut plain http off.
        front = StandIn.start(0).useAsProxy();
        RewardsServer.register(front);
        // rrsample1 (offer 1001) is installed, rrsample2 (offer 1002) is not.
        ComponentName app = new ComponentName("jp.example.rrsample1", "jp.example.rrsample1.Main");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("rrsample1");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @After
    public void tearDown() {
        front.stop();
    }

    /** The extras LaunchClickListener puts (DialogManager.openCarChat puts the first seven). */
    private static Intent launchIntent() {
        // A new intent on each call, so tests can override single extras with putExtra before
        // opening the wall.
        return new Intent(RuntimeEnvironment.getApplication(), CARMIntent.class)
                .putExtra("m_id", "282").putExtra("m_owner_id", "51").putExtra("user_id", "CAR")
                .putExtra("platform_id", "0").putExtra("url", WALL).putExtra("api_key", API_KEY)
                .putExtra("app_key", APP_KEY).putExtra("loading_msg", "Now Loading...")
                .putExtra("timeout", "30000").putExtra("show_button", true)
                .putExtra("button_string", "もどるボタン").putExtra("bk_color", Color.BLUE)
                .putExtra("button_gravity", Gravity.RIGHT);
    }

    /** Starts the screen, waits for RecommendTask and returns the screen's layout. */
    private LinearLayout openWall(Intent intent) throws InterruptedException {
        activity = Robolectric.buildActivity(CARMIntent.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        LinearLayout layout = (LinearLayout) content.getChildAt(0);
        // Child count before RecommendTask finishes; the loop below waits for it to change.
        int children = layout.getChildCount();
        // Polls up to 500 times at 20 ms (about 10 seconds), idling the main looper each round so
        // work posted to it runs; if the layout never grows the loop just ends and the last child
        // is taken anyway.
        for (int i = 0; i < 500 && layout.getChildCount() == children; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The web view is the last child: index 1 after the close button, index 0 when show_button
        // is false, as the no-button test's count of 1 shows.
        webView = (CARMWebView) layout.getChildAt(layout.getChildCount() - 1);
        return layout;
    }

    @Test
    public void wallLoadsWithInstallFlagsAndCloseButtonFinishes() throws Exception {
        LinearLayout layout = openWall(launchIntent());

        // The progress dialog with loading_msg was shown and is dismissed by the time the wall has
        // loaded.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(ShadowDialog.getShownDialogs().contains(progress));
        assertEquals("Now Loading...", shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());

        // Offers 1001 and 1002 are listed in target_cid, and target_exist 1,0 matches rrsample1
        // installed and rrsample2 missing from setUp; crypt is compared as an exact string.
        assertEquals(WALL + "?user_id=CAR&crypt=616bd0a0135c77da722d8eaa36437e99ae3bcd74"
                + "&target_cid=1001,1002&target_exist=1,0&v=600", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getWebViewClient() instanceof WallWebViewClient);
        // The JavaScript interface must be registered under exactly the name CARMIntentInterface.
        assertTrue(shadowOf(webView).getJavascriptInterface("CARMIntentInterface") instanceof WallJsInterface);

        // The close button sits ahead of the web view as the first child and shows button_string.
        Button close = (Button) layout.getChildAt(0);
        assertEquals("もどるボタン", close.getText().toString());
        close.performClick();
        assertTrue(activity.isFinishing());
    }

    /** openCarChat's extras have no button; a server error leaves the install flags out but the wall loads. */
    @Test
    public void withoutButtonAndOnListErrorWallStillLoads() throws Exception {
        // An empty api_key makes the list call fail at the server and show_button false drops the
        // button.
        LinearLayout layout = openWall(launchIntent().putExtra("api_key", "").putExtra("show_button", false));

        assertEquals(1, layout.getChildCount());
        // No target_cid or target_exist, and a crypt value different from the one in the full wall
        // URL.
        assertEquals(WALL + "?user_id=CAR&crypt=24c049e804f56b79fbde34ff7f1631555e019bf8&v=600",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void nosdkTapReportsActionWithUuidMadeOnceAndReadBack() throws Exception {
        openWall(launchIntent());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The screen's own preferences file, read directly to follow the uuid.
        SharedPreferences prefs = activity.getSharedPreferences("DalreNo", Context.MODE_PRIVATE);

        // An app that is not installed: no uuid is made, the link opens outside.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://car.ad-host.example/spg/detail.php?ad=1002&user_id=CAR"));
        // Handled (true) and opened outside, but rrsample2 is not installed, so no uuid is made
        // and CARMUid stays empty.
        assertTrue(client.shouldOverrideUrlLoading(webView, "rrsample2-nosdk://"));
        assertEquals("", prefs.getString("CARMUid", ""));
        // Drains that start so the next read sees only the rrsample1 launch.
        shadowOf(activity).getNextStartedActivity();

        // First run: the uuid is made, stored locally and on the server, the action is reported for
        // the last detail page's offer, and the app opens.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://car.ad-host.example/spg/detail.php?ad=1001&user_id=CAR"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "rrsample1-nosdk://"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("rrsample1://", opened.getDataString());
        String uuid = prefs.getString("CARMUid", "");
        assertNotEquals("", uuid);
        // The server returns the same uuid for owner 51, user CAR and APP_KEY, so the tap also
        // stored it remotely.
        assertEquals(uuid, CommonUtils.getUuidHttp2("51", "CAR", "3", APP_KEY, 5000)[0]);
        // Rebuilds the action URL for m_id 282 and offer 1001 with the ad id from getAfid2; the
        // server answering that the action is registered proves the tap already reported it.
        String afid = CommonUtils.getAfid2(API_KEY, "CAR", "282", "1001", 5000);
        assertEquals("ERROR: action is registered", CommonUtils.getHttpResult2(
                "https://ad-host.example/ac/action.php?cid=1001&af=" + afid + "&uid=" + uuid + "&pid=1&v=600&nosdk", 5000));

        // Second run with empty local storage: the server's uuid is read back and stored.
        prefs.edit().clear().commit();
        assertTrue(client.shouldOverrideUrlLoading(webView, "rrsample1-nosdk://"));
        assertEquals(uuid, prefs.getString("CARMUid", ""));
        shadowOf(activity).getNextStartedActivity();

        // Other hosts open outside.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://portal.example/apl/android/app/index.php"));
        assertEquals("http://portal.example/apl/android/app/index.php",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Null here shows the tap started nothing beyond that one intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** When the local and the server uuid differ, the older one wins on both sides. */
    @Test
    public void olderUuidWinsWhenLocalAndServerDiffer() throws Exception {
        openWall(launchIntent());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        SharedPreferences prefs = activity.getSharedPreferences("DalreNo", Context.MODE_PRIVATE);
        // The first tap makes the uuid and stores it locally and on the server.
        client.shouldOverrideUrlLoading(webView, "http://car.ad-host.example/spg/detail.php?ad=1001&user_id=CAR");
        client.shouldOverrideUrlLoading(webView, "rrsample1-nosdk://");
        String server = prefs.getString("CARMUid", "");

        // Built the way the test expects stored uuids to look: URL-decoded CryptUtil.encrypt
        // output over a uuid, APP_KEY and a date stamp; this stamp is later than the server
        // uuid's, so after the tap the server value replaces it locally.
        String newer = URLDecoder.decode(CryptUtil.encrypt("newer-uuid" + APP_KEY + "29991231235959"), "UTF-8");
        prefs.edit().putString("CARMUid", newer).commit();
        client.shouldOverrideUrlLoading(webView, "rrsample1-nosdk://");
        assertEquals(server, prefs.getString("CARMUid", ""));

        // With an earlier stamp the local value wins and is written to the server, which
        // getUuidHttp2 then returns.
        String older = URLDecoder.decode(CryptUtil.encrypt("older-uuid" + APP_KEY + "20000101000000"), "UTF-8");
        prefs.edit().putString("CARMUid", older).commit();
        client.shouldOverrideUrlLoading(webView, "rrsample1-nosdk://");
        assertEquals(older, CommonUtils.getUuidHttp2("51", "CAR", "3", APP_KEY, 5000)[0]);
    }

    /**
     * The wall's list, uuid and ad id calls go over https: with plain http cut off (so no server time
     * either) the install flags still come, and the uuid made on the first tap is read back on the next.
     */
    @Test
    public void withoutPlainHttpApiCallsWorkAndUuidKeepsItsDate() throws Exception {
        // Without http.proxyHost, plain http calls no longer reach the local server, yet the wall
        // URL still carries the install flags.
        System.clearProperty("http.proxyHost");
        openWall(launchIntent());
        assertEquals(WALL + "?user_id=CAR&crypt=616bd0a0135c77da722d8eaa36437e99ae3bcd74"
                + "&target_cid=1001,1002&target_exist=1,0&v=600", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        SharedPreferences prefs = activity.getSharedPreferences("DalreNo", Context.MODE_PRIVATE);
        client.shouldOverrideUrlLoading(webView, "http://car.ad-host.example/spg/detail.php?ad=1001&user_id=CAR");
        client.shouldOverrideUrlLoading(webView, "rrsample1-nosdk://");
        String uuid = prefs.getString("CARMUid", "");
        assertEquals(uuid, CommonUtils.getUuidHttp2("51", "CAR", "3", APP_KEY, 5000)[0]);
        // The second tap must keep the stored uuid and not replace it.
        client.shouldOverrideUrlLoading(webView, "rrsample1-nosdk://");
        assertEquals(uuid, prefs.getString("CARMUid", ""));
    }

    /** A detail page without its ad id stays in the wall, a link without a host opens outside. */
    @Test
    public void detailWithoutAdIdAndLinkWithoutHostOpen() throws Exception {
        openWall(launchIntent());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A detail page with no ad= parameter still stays in the wall (false).
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://car.ad-host.example/spg/detail.php?user_id=CAR"));
        // A mailto link has no host; it is handled and opened outside with the full link as data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@ad-host.example"));
        assertEquals("mailto:support@ad-host.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
