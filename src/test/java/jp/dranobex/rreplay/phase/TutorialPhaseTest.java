/*
 * Drives a signed-in player from the title into the tutorial and checks it through the web page
 * that the connectivity checker shows, the account manager and the game view's script state. setUp
 * taps the title's start part, so every test begins with the tutorial page already loaded. Helpers
 * read the page's last loaded HTML and make it follow a path on the game host, as a link or a
 * submitted form would. The tests cover the name form's check and storage, which loads carry the
 * account's Authorization header, and playing the first script through the girl choice until the
 * home phase.
 */
package jp.dranobex.rreplay.phase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.PlatformSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.dranobex.rreplay.GamePhase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tutorial from a started MainActivity, signed in: names, scripts, the first girl, the end. */
@RunWith(RobolectricTestRunner.class)
public class TutorialPhaseTest {
    /**
     * Rebuilt for each test by setUp; every helper reaches the activity through it.
     */
    private PlayerDriver player;

    @Before
    public void toTheTutorial() throws Exception {
        PlatformSession.start();
        // Signing in before the title matters: signed out, the same start part opens the platform
        // sign-in instead of the tutorial.
        PlatformSession.saveSignedIn("1001", "Hanako");
        player = new PlayerDriver();
        player.toTitle();
        player.tap(player.activity.gameView.getArea("titlePartsStartDst"), 0);
        // Asserting here makes a test fail in setUp, and not in its own steps, when the start tap
        // does not reach the tutorial.
        assertEquals(GamePhase.PHASE_TUTORIAL, player.activity.phaseManager.getCurrentPhaseType());
    }

    private WebView page() {
        // Fetched again on each call rather than kept, so helpers always act on the view the
        // dialog currently holds.
        return player.activity.connectivityChecker.getWebDialogView();
    }

    private String pageText() {
        // Only loads made with loadDataWithBaseURL change this, so it shows the HTML that the last
        // follow produced.
        return shadowOf(page()).getLastLoadDataWithBaseURL().data;
    }

    /** The page follows a link or sends its form. */
    private void follow(String path) {
        // Paths are on the game host, and the query string carries the form's fields as a submit
        // would.
        PlayerDriver.follow(page(), "http://gs.game.example" + path);
    }

    @Test
    public void theNamePageRefusesATooLongNameAndStoresAnAcceptedOne() {
        assertTrue(pageText().contains("name=\"game_name\""));
        // The name field holds six letters here, and the page comes back with its error text; the
        // four-letter name below is taken without an err element.
        follow("/tutorials/tuto01?name=Hanako&game_name=Hana&hidden_name=&hidden_game_name=&inputed=1");
        assertTrue(pageText().contains("名前は5文字以内で入力してください"));

        follow("/tutorials/tuto01?name=Hana&game_name=Hana&hidden_name=&hidden_game_name=&inputed=1");
        assertFalse(pageText().contains("class=\"err\""));
        // The accepted form offers a link whose href ends in write=1; following that captured href
        // is what stores the name.
        Matcher yes = Pattern.compile("href=\"([^\"]*write=1)\"").matcher(pageText());
        assertTrue(yes.find());
        follow(yes.group(1));

        // Stored: the page closes and the first tutorial script is started.
        assertFalse(player.activity.connectivityChecker.isDialogShowing());
        // The user is loaded again before reading, so the check is on what the write link stored.
        player.activity.accountManager.loadUser(null);
        assertEquals("Hana", player.activity.accountManager.getUserValue("name"));
        assertEquals("tutorial01", player.activity.gameView.scriptName);
    }

    @Test
    public void aLinkToAnotherHostLoadsWithoutTheAccountsAuthorizationAndAGamePageWithIt() {
        // A link off the game host loads with an rt query parameter added and no Authorization
        // header, while a game path loaded next does carry the header.
        PlayerDriver.follow(page(), "https://www.platform.example/help");
        assertTrue(shadowOf(page()).getLastLoadedUrl().startsWith("https://www.platform.example/help?rt="));
        assertFalse(shadowOf(page()).getLastAdditionalHttpHeaders().containsKey("Authorization"));
        follow("/pages/helps001");
        assertTrue(shadowOf(page()).getLastAdditionalHttpHeaders().containsKey("Authorization"));
    }

    @Test
    public void afterTheFirstScriptTheChosenGirlBecomesTheHomeGirlAndTheEndGoesHome() throws Exception {
        // Follows the write link directly, skipping the form, to store the name and start
        // tutorial01.
        follow("/tutorials/tuto01?name=Hana&game_name=Hana&write=1");
        player.surface();
        // The first script plays to its end, where the choice of the first girl shows.
        player.playUntil(() -> player.activity.gameView.getState() == 5);
        // The choice areas can appear some frames after the state is reached, so frames run until
        // the area exists; tapping a null area would fail.
        player.framesUntil(() -> player.activity.gameView.getArea("tutorialGirl2Dst") != null);
        player.tap(player.activity.gameView.getArea("tutorialGirl2Dst"), 0);
        // Tapping the second girl's area returns the state to 0, makes RR02 the home girl and
        // starts tutorial02; the same id later names the sound player's model at home.
        assertEquals(0, player.activity.gameView.getState());
        assertEquals("RR02", player.activity.accountManager.getHomeGirlId());
        assertEquals("tutorial02", player.activity.gameView.scriptName);

        player.playUntil(() -> player.activity.isPhase(GamePhase.PHASE_HOME));
        assertEquals(GamePhase.PHASE_HOME, player.activity.phaseManager.getCurrentPhaseType());
        // Home setup must also have succeeded, not only the phase change.
        assertFalse(player.activity.isInitFailed());
        assertEquals("RR02", player.activity.soundPlayer.getModelName());
    }
}
