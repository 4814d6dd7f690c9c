/*
 * Drives the started game through PlayerDriver against the GameServer that PlatformSession
 * supplies. Each online call is checked by what the server recorded (exceptions, acknowledged,
 * loveReports, serials) and by the rr_profile preferences. Each test signs a user in with start,
 * lets PlatformSession.settle run the pending work, and may then run the title's start-up step
 * through titleStartUp. Server failures are queued with failNext before the call that should meet
 * them, and the dialog they bring up is checked and dismissed by confirmError. The controller and
 * activity fields are replaced on each start, so checks after a second start see only the new
 * game.
 */
package jp.dranobex.rreplay.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.tallerex.dranobex.sdk.android.PlatformSession;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.R;
import jp.dranobex.rreplay.phase.PlayerDriver;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.GameServer;

/** The game's online calls against the game server stand-in, each from where the started game makes it. */
@RunWith(RobolectricTestRunner.class)
public class OnlineCallsTest {
    /**
     * Taken from PlatformSession before each test; tests read its recorded lists after the game's
     * calls and shape its next replies through failNext and imported.
     */
    private GameServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = PlatformSession.gameServer();
    }

    /**
     * Saves the user as signed in before the activity is built, so the game starts as that user;
     * the intent is null for a plain launch. The fields are overwritten here, and settle runs last
     * so the checks that follow see the results of the start's online work.
     */
    private void start(String userId, Intent intent) throws Exception {
        PlatformSession.saveSignedIn(userId, "Hanako");
        PlayerDriver player = new PlayerDriver(intent);
        controller = player.controller;
        activity = player.activity;
        PlatformSession.settle();
    }

    /** The title's start-up step, as a touch on the title's start part requests it. */
    private void titleStartUp() throws Exception {
        // The title is shown first and idled, so the phase change has taken effect before
        // TITLE_START_UP is requested with argument 0. settle afterwards lets the step's online
        // work finish.
        activity.requestPhase(GamePhase.PHASE_TITLE, "");
        PlayerDriver.idle();
        activity.phaseManager.requestStep(GamePhase.TITLE_START_UP, 0);
        PlayerDriver.idle();
        PlatformSession.settle();
    }

    /**
     * Opened with mode 0 (private); the tests read the EXCEPTION key and the key "9" from it.
     */
    private SharedPreferences profile() {
        return activity.getSharedPreferences("rr_profile", 0);
    }

    /**
     * Renders a local path through the activity's DbHelper, held in updateChecker, and parses the
     * reply as JSON.
     */
    private JSONObject page(String path) throws Exception {
        return new JSONObject(activity.updateChecker.render(path));
    }

    /**
     * A minimal save in the shape the import reads: init_seq 100, home girl RR03, ability_point1
     * 12, RR02 at step 3 and 33 of item 1, which is love. The name is spliced in unescaped, so it
     * must hold no quote.
     */
    private static String save(String name) {
        return "{\"User\":{\"name\":\"" + name + "\",\"game_name\":\"Port\",\"init_seq\":\"100\"},"
                + "\"UserState\":{\"UserState\":{\"home_girl_id\":\"RR03\",\"ability_point1\":\"12\"}},"
                + "\"UserGirl\":{\"0\":{\"UserGirl\":{\"girl_id\":\"RR02\",\"step\":\"3\"}}},\"UserAlbum\":{},"
                + "\"UserItem\":{\"0\":{\"UserItem\":{\"item_id\":\"1\",\"num\":\"33\"}}},\"UserOption\":{}}";
    }

    // Job 1
    @Test
    public void anUncaughtExceptionIsKeptAndSentOnTheNextStart() throws Exception {
        // Kept so the finally block can restore the handler for the tests that follow.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // What the platform does after the game's handler: ends the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        try {
            // The crash below happens after this start, so it passes through the handler the game
            // has in place.
            start("2001", null);
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("lost the frame");
            });
            crash.start();
            // join waits for the thread to end, so the handler has run before the profile is read.
            crash.join();
            assertTrue(profile().getString("EXCEPTION", "").contains("lost the frame"));
            // At crash time the report is only stored locally; it reaches the server on the next
            // start.
            assertFalse(server.exceptions.toString().contains("lost the frame"));

            // The second start sends the stored report and leaves EXCEPTION as an empty string.
            // The "?" default makes the check fail if the key were removed instead of emptied.
            start("2001", null);
            assertTrue(server.exceptions.toString().contains("IllegalStateException: lost the frame"));
            assertEquals("", profile().getString("EXCEPTION", "?"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    // Job 1 before anyone signs in: the next start still reaches the title, and sends the report.
    @Test
    public void aCrashBeforeSignInIsSentAndTheNextStartReachesTheTitle() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> { });
        try {
            // A first launch with nobody signed in, so the game's handler is in place before the
            // crash.
            new PlayerDriver();
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("before sign-in");
            });
            crash.start();
            crash.join();

            // A fresh launch, still without sign-in: settle lets the stored report go out, and
            // toTitle checks that start-up still reaches the title.
            PlayerDriver player = new PlayerDriver();
            PlatformSession.settle();
            assertTrue(server.exceptions.toString().contains("IllegalStateException: before sign-in"));
            player.toTitle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    // Jobs 2, 3, 4
    @Test
    public void startUpImportsTheAccountTakesTheRewardAndReportsSpentLove() throws Exception {
        // A shipped texture, used only as bytes the reward carries; they must come back unchanged
        // in user_img.png.
        byte[] image = Files.readAllBytes(new File("src/main/assets/MODEL/RR01_S1_512_tex00.png").toPath());
        server.saveAccount("2002", save("Imp"));
        // The reward credits 50 love, the image and an SQL statement adding 7 to ability_point1.
        server.credit("2002", 50, image, "UPDATE user_states SET ability_point1=ability_point1+7");
        start("2002", null);
        // The import and reward are taken in the title's start-up step, so until it runs the game
        // still reports its init as failed.
        assertTrue(activity.isInitFailed());
        titleStartUp();

        JSONObject user = page("/users/users");
        assertEquals("Imp", user.getJSONObject("User").getString("name"));
        // The save gives 12 and the reward's SQL adds 7, making 19. Love is the save's 33 plus the
        // 50 credited, 83, read through /items/add with num 0 so that nothing is added.
        assertEquals("19", user.getJSONObject("UserState").getString("ability_point1"));
        assertEquals("83", page("/items/add?num=0").getJSONObject("UserItem").getString("num"));
        assertArrayEquals(image, Files.readAllBytes(new File(activity.getFilesDir(), "user_img.png").toPath()));
        String acks = server.acknowledged.toString();
        // Each item taken is acknowledged to the server: the user data, the reward and the SQL.
        assertTrue(acks, acks.contains("userdata:2002") && acks.contains("reward:2002:") && acks.contains("sql:"));
        // Key "9" set to OK marks the import as done, and from then on the init is no longer
        // flagged as failed.
        assertEquals("OK", profile().getString("9", ""));
        assertFalse(activity.isInitFailed());

        // Exchanging item 10 spends love locally and counts it in transactionCount. The count is
        // read before the next start-up step reports and resets it.
        activity.updateChecker.render("/items/exchange_result?item_id=10&item_num=1&before_love=83");
        int spent = activity.updateChecker.transactionCount;
        assertTrue(spent > 0);
        titleStartUp();
        // The latest love report carries the user, the spent count as use_num and 33, the save's
        // love, as base_num. After the report, transactionCount is back to 0.
        Map<String, String> love = server.loveReports.get(server.loveReports.size() - 1);
        assertEquals("2002", love.get("uid"));
        assertEquals(String.valueOf(spent), love.get("use_num"));
        assertEquals("33", love.get("base_num"));
        assertEquals(0, activity.updateChecker.transactionCount);
    }

    /**
     * A view intent for the rreplay camp link with the given query, opened the way an outside link
     * would open the game.
     */
    private Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("rreplay://camp?" + query));
    }

    /** Checks the coded error dialog on screen and presses its OK. */
    private void confirmError(int title) {
        // The most recent dialog Robolectric saw must still be showing and carry the expected
        // title. Pressing OK and then idling lets its handler run before the next check.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PlayerDriver.idle();
    }

    // Jobs 2 and 6: a 500 leaves the import pending; a short reply means it was done before
    @Test
    public void anImportStaysPendingAfterA500AndEndsWhenTheServerReportsItDone() throws Exception {
        server.saveAccount("2004", save("Far"));
        start("2004", null);
        // The local name before any import, kept so that a later check can show the server's save
        // was not applied.
        String name = page("/users/users").getJSONObject("User").getString("name");
        // The start-up step's import call gets a 500: the 500 dialog shows, the activity finishes,
        // and key "9" stays absent or NG.
        server.failNext("/services/userdata", 500);
        titleStartUp();
        confirmError(R.string.error_net_remoteserver_error500_title);
        assertTrue(activity.isFinishing());
        assertEquals("NG", profile().getString("9", "NG"));

        // With 2004 marked as imported, the server answers the next import as already done. Key
        // "9" becomes OK, the local name is kept, no userdata acknowledgement is sent, and init
        // still reports failed.
        server.imported.add("2004");
        start("2004", null);
        titleStartUp();
        assertEquals("OK", profile().getString("9", ""));
        assertEquals(name, page("/users/users").getJSONObject("User").getString("name"));
        assertFalse(server.acknowledged.contains("userdata:2004"));
        assertTrue(activity.isInitFailed());
    }

    // Jobs 5 and 6: the link's serial goes out on each resume; failures show as ApiClient decides
    @Test
    public void aCampLinkSendsItsSerialOnResumeAndServerErrorsOpenTheirDialogs() throws Exception {
        // The link's camp_key and serial_key reach the server together as "spring:S-77" during
        // this start.
        start("2003", link("serial_key=S-77&camp_key=spring"));
        assertTrue(server.serials.contains("spring:S-77"));
        // Each pair is a status to fail the next /users/users call with and the dialog title it
        // must bring up; pause then resume makes the game call /users/users again.
        int[][] replies = {{401, R.string.error_net_remoteserver_error401_title}, {403, R.string.error_net_remoteserver_error403_title}};
        for (int[] reply : replies) {
            server.failNext("/users/users", reply[0]);
            controller.pause().resume();
            confirmError(reply[1]);
        }
        // A 404 on resume brings up no new dialog: the latest is still the one dismissed before,
        // and it is not showing.
        AlertDialog last = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        server.failNext("/users/users", 404);
        controller.pause().resume();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(last.isShowing());

        // Clearing the network info for mobile, Wi-Fi and WiMAX leaves the device with no
        // connection, so the next resume shows the disconnected dialog.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_WIMAX}) {
            shadowOf((ConnectivityManager) activity.getSystemService("connectivity")).setNetworkInfo(type, null);
        }
        controller.pause().resume();
        confirmError(R.string.error_net_disconnected_title);
    }
}
