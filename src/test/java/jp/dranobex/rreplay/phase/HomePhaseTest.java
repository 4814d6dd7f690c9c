/*
 * Drives a started MainActivity through splash and title into the home phase, then plays the home
 * screen as a player would: menu buttons, the arrows that switch the home girl, taps on her body,
 * page links in the main view and popups, exchange and album flows that end in talk scripts, and
 * the idle timeout. Every test starts from the @Before setup, which signs a session in, taps title
 * start, creates the GL surface and draws frames until model and background are loaded. Helpers
 * turn model-space areas into screen taps through PlayerDriver, and load links by handing URLs to
 * the web view's client. Database rows are rewritten with SQL before the account manager reloads
 * them, so such state must be written before loadGirls or the page flow that reads it.
 */
package jp.dranobex.rreplay.phase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.PlatformSession;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.DalreNo.CARMIntent;
import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.R;
import jp.dranobex.rreplay.character.CharacterController;
import jp.dranobex.rreplay.render.GameRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/** Home from a started MainActivity after the tutorial: menus, the home girl, her taps, the links. */
@RunWith(RobolectricTestRunner.class)
public class HomePhaseTest {
    /**
     * Replaced when a test builds a fresh activity, so activity must always be read from the
     * current driver.
     */
    private PlayerDriver player;
    private MainActivity activity;

    /**
     * Also called a second time from the costume test to play a new start; each call builds a new
     * PlayerDriver and so a new activity.
     */
    @Before
    public void toHome() throws Exception {
        // Every media source reports a 600000 ms duration and no preparation delay, so BGM and
        // voices keep playing through all the frames a test draws.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Started and signed in before PlayerDriver builds the activity, so the launch finds a
        // signed-in player.
        PlatformSession.start();
        PlatformSession.saveSignedIn("1001", "Hanako");
        player = new PlayerDriver();
        activity = player.activity;
        // Set before the title is reached; the assertion right after the start tap checks that it
        // landed on home.
        activity.accountManager.markInitOk();
        player.toTitle();
        player.tap(activity.gameView.getArea("titlePartsStartDst"), 0);
        assertEquals(GamePhase.PHASE_HOME, activity.phaseManager.getCurrentPhaseType());
        // Home needs its own GL surface of the game view's size; frames are then drawn until a
        // model is chosen, loadState is back at 0 and the background can be drawn, which the tests
        // below assume.
        player.surface();
        player.framesUntil(() -> activity.soundPlayer.getPose() != null && activity.soundPlayer.loadState == 0
                && player.renderer.backgroundLayer.drawReady);
    }

    /**
     * Window y of the game view's top edge, added to model-space taps because PlayerDriver.tap
     * maps an area onto the surface only.
     */
    private int top() {
        return activity.screenController.gameView.getTop();
    }

    /** Where HomePhase finds a body area: the touch's model y on the tap list's scale. */
    private void tapBody(String place) {
        // One tap for each area carrying this label: a label on several areas taps several times,
        // and an unknown label taps nothing.
        for (Map.Entry<RectF, String> area : ((Map<RectF, String>) activity.accountManager.getTapListMap()).entrySet()) {
            if (area.getValue().equals(place)) {
                GameRenderer r = player.renderer;
                // Example: a centre y of 400 with modelScale 1 and modelY 0 gives (400 - 170) * 1
                // / 0.47 - 40 ≈ 449.4, which the RectF tap then maps to screen pixels like any
                // model-space area.
                float modelY = (area.getKey().centerY() - 170f) * r.modelScale / 0.47f - (r.modelY + 40f);
                // A zero-size rect, so its centre is exactly the computed point.
                player.tap(new RectF(area.getKey().centerX(), modelY, area.getKey().centerX(), modelY), top());
            }
        }
    }

    private WebView mainView() {
        return activity.screenController.mainWebView;
    }

    /** A link on the page in the main view. */
    private void follow(String url) {
        PlayerDriver.follow(mainView(), url);
    }

    /**
     * Idling after the dismissal lets its callbacks run, so a field such as shopScreen is already
     * cleared when the caller asserts.
     */
    private static void closeLatestDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        PlayerDriver.idle();
    }

    @Test
    public void homeShowsTheMenusAndTheHomeGirlWhomTheArrowsSwitch() {
        for (int id = 31; id <= 34; id++) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertNotNull(activity.screenController.statusLayout.findViewById(41));
        // RR01's model (MODEL/RR01_S1.moc) with the home BGM over the home background.
        assertEquals("RR01", activity.soundPlayer.getModelName());
        // A non-negative position means BGM is playing; the talk tests expect -1 once BGM stops.
        assertTrue(activity.uiController.getBgmPosition() >= 0);
        assertTrue(player.renderer.backgroundLayer.drawReady);

        // The arrow area exists only once a frame has laid it out, so frames are drawn until it
        // appears before the tap.
        player.framesUntil(() -> activity.gameView.getArea("girlsSelectrightArrowDst") != null);
        player.tap(activity.gameView.getArea("girlsSelectrightArrowDst"), top());
        // The switch reloads the model; waiting for loadState 0 lets the new model name be read.
        player.framesUntil(() -> activity.soundPlayer.loadState == 0);
        assertEquals("RR02", activity.soundPlayer.getModelName());
        // The switch is also stored as the account's home girl, not only shown.
        assertEquals("RR02", activity.accountManager.getHomeGirlId());
        player.tap(activity.gameView.getArea("girlsSelectLeftArrowDst"), top());
        player.framesUntil(() -> activity.soundPlayer.loadState == 0);
        assertEquals("RR01", activity.soundPlayer.getModelName());
    }

    @Test
    public void tapsOnHerBodyPlayAVoiceAndMotionAndOnTheBottomBandTheNextMotion() {
        // RR01's HAND tap plays motion M2 with its voice.
        tapBody("HAND");
        assertTrue(activity.uiController.isVoicePlaying());
        assertEquals(1, activity.soundPlayer.getSecondaryMotion());

        int motion = activity.soundPlayer.getMotionIndex();
        // Model x 300 mapped to pixels as PlayerDriver.tap maps area centres; the y two pixels
        // above the game view's bottom edge falls in the bottom band.
        float x = (300f - player.renderer.viewRect.a) / player.renderer.viewRect.c * player.renderer.surfaceWidth;
        player.tap(x, top() + activity.screenController.gameView.getHeight() - 2);
        // Idling past the double-tap timeout lets the tap count as a single tap, after which the
        // motion index must have moved on by exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
        assertEquals(motion + 1, activity.soundPlayer.getMotionIndex());
    }

    @Test
    public void theNextDateTagOpensTheExchangePopup() {
        // RR01 has reached her first date (step 4) with the love and ability it needs, and a date is set.
        activity.updateChecker.getWritableDatabase().execSQL(
                "UPDATE user_girls SET step = ?, impression = ?, next_week = ?, next_zone = ? WHERE girl_id = ?",
                new Object[] {4, 150, 3, 2, "RR01"});
        activity.updateChecker.getWritableDatabase().execSQL(
                "UPDATE user_states SET ability_point1 = ?, ability_point2 = ?, ability_point3 = ?", new Object[] {5, 5, 5});
        activity.updateChecker.getWritableDatabase().execSQL("UPDATE user_items SET num = ? WHERE item_id = ?", new Object[] {10, 1});
        activity.accountManager.loadGirls();
        // A DATE_ image shows that loadGirls has read the rewritten rows before the home view
        // draws its date tag.
        assertTrue(activity.accountManager.getGirlImage("RR01").startsWith("DATE_"));

        player.framesUntil(() -> activity.gameView.getArea("homeViewNextDateInfoDst") != null);
        player.tap(activity.gameView.getArea("homeViewNextDateInfoDst"), top());
        WebView popup = activity.connectivityChecker.getWebDialogView();
        assertNotNull(popup);
        assertTrue(shadowOf(popup).getLastLoadDataWithBaseURL().baseUrl.contains("/items/exchange_confirm?girl_id=RR01&item_id=8"));
        // A time warp bought there starts her date now.
        PlayerDriver.follow(popup, link(popup, "交換する"));
        // The date link appears only on the page the exchange loads, so the two follows must come
        // in this order.
        PlayerDriver.follow(popup, link(popup, "今すぐデート"));
        assertEquals(GamePhase.PHASE_TALK, activity.phaseManager.getCurrentPhaseType());
        assertEquals("RR01S_D01", activity.gameView.scriptName);
    }

    /** The link of the button with this text on the page last loaded in the view. */
    private static String link(WebView view, String text) {
        // Matches an anchor whose text sits right inside the tag; for example href="/a">交換する<
        // gives /a, which is joined to the game server's host.
        Matcher m = Pattern.compile("href=\"([^\"]*)\">" + text + "<")
                .matcher(shadowOf(view).getLastLoadDataWithBaseURL().data);
        // The whole page is the failure message, so a missing button shows what was loaded
        // instead.
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data, m.find());
        return "http://gs.game.example" + m.group(1);
    }

    @Test
    public void anExchangedMemoryPlaysItsScriptAndComesBackHome() throws Exception {
        // Each girl's first story has been played (its memory is not yet opened), and there is love to spend.
        activity.updateChecker.getWritableDatabase().execSQL("UPDATE user_items SET num = ? WHERE item_id = ?", new Object[] {100, 1});
        // Each row is the name on the album link, the girl id and the memory script expected to
        // play.
        String[][] memories = {{"優奈", "RR01", "RR01S_M01"}, {"みずほ", "RR02", "RR02S_M01"}};
        for (String[] memory : memories) {
            // buy_flag 0 leaves the memory unopened, so the album offers to open it with love.
            activity.updateChecker.getWritableDatabase().execSQL(
                    "INSERT INTO user_albums (girl_id, step, buy_flag) VALUES (?, ?, ?)", new Object[] {memory[1], 1, 0});
            press(activity.findViewById(33));
            follow(link(mainView(), memory[0]));
            follow(link(mainView(), "ラブで思い出を開く"));
            WebView popup = activity.connectivityChecker.getWebDialogView();
            PlayerDriver.follow(popup, link(popup, "交換する"));
            PlayerDriver.follow(popup, link(popup, "思い出を見る"));
            assertEquals(GamePhase.PHASE_TALK, activity.phaseManager.getCurrentPhaseType());
            assertEquals(memory[2], activity.gameView.scriptName);
            // The script is played to its end by frames and taps until the phase is home again.
            player.playUntil(() -> activity.isPhase(GamePhase.PHASE_HOME));
            assertTrue(shadowOf(mainView()).getLastLoadDataWithBaseURL().baseUrl.contains("/albums/albums?girl_id=" + memory[1]));
            // The home model reloads on return; waiting for loadState 0 before the next pass keeps
            // the next girl's taps on a settled screen.
            player.framesUntil(() -> activity.soundPlayer.loadState == 0);
        }
    }

    @Test
    public void theMenuButtonsOpenTheStatusAndSettingsAndLoadPagesFromTheLocalServer() {
        // The first child of the status layout opens the shop, which closeLatestDialog must clear
        // again.
        press(activity.screenController.statusLayout.getChildAt(0));
        assertNotNull(activity.connectivityChecker.shopScreen);
        closeLatestDialog();
        assertNull(activity.connectivityChecker.shopScreen);

        // The last child, whatever the child count, opens the settings.
        press(activity.screenController.statusLayout.getChildAt(activity.screenController.statusLayout.getChildCount() - 1));
        assertNotNull(activity.connectivityChecker.settingView);
        closeLatestDialog();

        press(activity.findViewById(32));
        assertEquals(View.VISIBLE, mainView().getVisibility());
        // Opening a page hides the game view behind the main web view.
        assertEquals(View.GONE, activity.screenController.gameView.getVisibility());
        assertTrue(shadowOf(mainView()).getLastLoadDataWithBaseURL().baseUrl.startsWith("http://gs.game.example/items/items"));
        // A page link that redirects ends on the page it redirects to.
        follow("http://gs.game.example/helps/helps");
        assertTrue(shadowOf(mainView()).getLastLoadDataWithBaseURL().baseUrl.startsWith("http://gs.game.example/pages/helps001"));
    }

    /**
     * Down and up at (1, 1) in the button's own coordinates with one timestamp, then an idle so
     * the click's handlers and any page load have run before the caller asserts.
     */
    private void press(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        PlayerDriver.idle();
    }

    @Test
    public void pageLinksGoWhereTheirLayoutSays() {
        press(activity.findViewById(32));
        // layout=popup opens the page in the dialog instead of the main view; layout=close on the
        // dialog's page shuts it.
        follow("http://gs.game.example/items/use_confirm?item_id=1&layout=popup");
        assertTrue(activity.connectivityChecker.isDialogOpen());
        PlayerDriver.follow(activity.connectivityChecker.getWebDialogView(), "http://gs.game.example/frames/close?layout=close");
        assertFalse(activity.connectivityChecker.isDialogOpen());
        // An empty height leaves the popup its own height.
        follow("http://gs.game.example/items/use_confirm?item_id=1&layout=popup&height=");
        assertTrue(activity.connectivityChecker.isDialogOpen());
        PlayerDriver.follow(activity.connectivityChecker.getWebDialogView(), "http://gs.game.example/frames/close?layout=close");

        // An alarms page opens the alarm view as a dialog, not a page.
        follow("http://gs.game.example/alarms/alarms");
        assertNotNull(activity.connectivityChecker.alarmView);
        closeLatestDialog();

        follow("http://gs.game.example/helps/helps?layout=external");
        // layout=external leaves the game: the next started activity is a view intent.
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());

        follow("http://gs.game.example/users/users?layout=reboot");
        // layout=reboot goes back to the splash phase.
        assertEquals(GamePhase.PHASE_SPLASH, activity.phaseManager.getCurrentPhaseType());
    }

    @Test
    public void aCostumeChangedInTheAlbumsIsHerModelAfterARestart() throws Exception {
        press(activity.findViewById(33));
        follow(link(mainView(), "コスチューム"));
        follow(link(mainView(), "着替える"));
        WebView popup = activity.connectivityChecker.getWebDialogView();
        PlayerDriver.follow(popup, link(popup, "はい"));
        // The confirm page asks for a restart, since the new costume is taken only at the next
        // start.
        assertTrue(shadowOf(popup).getLastLoadDataWithBaseURL().data.contains("再起動"));

        // A new start: at home, RR01 in her new costume.
        toHome();
        // Read from the private field, since the asserted value is the field as the new start set
        // it.
        Field model = CharacterController.class.getDeclaredField("modelName");
        model.setAccessible(true);
        assertEquals("RR01S2", model.get(activity.soundPlayer));
    }

    @Test
    public void theShopsOfferWallLinkOpensTheWallForThePlayer() throws Exception {
        for (String user : new String[] {"1001", "1002"}) {
            // The second pass signs in another user and starts home straight away, skipping splash
            // and title.
            if (user.equals("1002")) {
                PlatformSession.saveSignedIn(user, "Taro");
                player = new PlayerDriver();
                activity = player.activity;
                activity.accountManager.markInitOk();
                activity.requestPhase(GamePhase.PHASE_HOME, "");
                PlayerDriver.idle();
            }
            press(activity.findViewById(32));
            follow(link(mainView(), "オファーウォール"));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(CARMIntent.class.getName(), intent.getComponent().getClassName());
            String uid = activity.accountManager.getUid();
            // The account uid is the platform user id followed by a dot, so each pass checks its
            // own player.
            assertTrue(uid.startsWith(user + "."));

            // The wall asks the rewards server for its offers, then loads its page for the player.
            Activity wall = Robolectric.buildActivity(CARMIntent.class, intent).setup().get();
            WebView page = null;
            // Polls up to 500 times with 20 ms sleeps (about ten seconds), idling between, since
            // the wall adds its page view only after asking for offers; page stays null if it
            // never appears.
            for (int i = 0; i < 500 && page == null; i++) {
                Thread.sleep(20);
                PlayerDriver.idle();
                // The content's first child is the wall's layout; its first child, once added, is
                // the page.
                ViewGroup layout = (ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
                page = layout.getChildCount() > 0 ? (WebView) layout.getChildAt(0) : null;
            }
            String url = shadowOf(page).getLastLoadedUrl();
            // The page URL must begin with the intent's url and this player's user_id, and name
            // both candidate ids in target_cid.
            assertTrue(url, url.startsWith(intent.getStringExtra("url") + "?user_id=" + uid + "&")
                    && url.contains("&target_cid=1001,1002&"));
            assertTrue(fetch(url, Map.of()).contains("Offers for " + uid));
        }
    }

    /** What the stand-in answers to a GET with these headers, as a view that loads the URL asks it. */
    private static String fetch(String url, Map<String, String> headers) throws Exception {
        // A real HTTP GET carrying every header given, required to answer 200; the body is decoded
        // as UTF-8, and an empty map sends no extra headers.
        HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
        headers.forEach(request::setRequestProperty);
        assertEquals(200, request.getResponseCode());
        return new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aVisitorLinkOpensTheirProfileFromTheGameServer() throws Exception {
        // Only 3001 has a saved account, so the second pass checks a profile page for an id the
        // game server does not know.
        PlatformSession.gameServer().saveAccount("3001", "{\"User\":{\"name\":\"Mika\",\"game_name\":\"Mi\"}}");
        press(activity.findViewById(32));
        for (String id : new String[] {"3001", "3002"}) {
            follow("http://gs.game.example/visitors?visit_id=" + id);
            // Twenty milliseconds of looper time let the popup start loading the profile URL.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            ShadowWebView popup = shadowOf(activity.screenController.popupWebView);
            assertTrue(popup.getLastLoadedUrl().contains("/visitors/visitor_prof?visit_id=" + id));
            assertTrue(popup.getLastAdditionalHttpHeaders().containsKey("Authorization"));
            // The popup's own headers, Authorization among them, are sent again so the server sees
            // the same request.
            String page = fetch(popup.getLastLoadedUrl(), popup.getLastAdditionalHttpHeaders());
            assertTrue(page, page.contains(id.equals("3001") ? "<p>3001 Mika</p>" : "<p>3002</p>"));
        }
    }

    @Test
    public void halfAnHourWithoutATouchOffersTheWayBackToTheTitle() throws Exception {
        // Two minutes without a touch must not yet raise the idle dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The last touch half an hour ago (the check reads the wall clock).
        Field touched = MainActivity.class.getDeclaredField("lastTouchTime");
        touched.setAccessible(true);
        // 31 * 60 * 1000 = 1,860,000 ms, one minute beyond the half hour.
        touched.setLong(activity, System.currentTimeMillis() - 31 * 60 * 1000L);
        // One more minute of looper time gives the periodic check a chance to run and see the old
        // touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AlertDialog idle = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.error_long_no_operate_title), shadowOf(idle).getTitle().toString());
    }
}
