package jp.dranobex.rreplay.phase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.R;
import jp.dranobex.rreplay.app.GameManager;
import jp.dranobex.rreplay.app.ScriptPlayer;
import jp.dranobex.rreplay.data2.ReplayInfo;
import jp.dranobex.rreplay.render.BackgroundType;
import jp.dranobex.rreplay.render.GameRenderer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/** Talks as a player starts them from the home screen of a started MainActivity, and the tutorial's scripts. */
@RunWith(RobolectricTestRunner.class)
public class TalkPhaseTest {
    private final List<MediaPlayer> sounds = new ArrayList<>();
    private PlayerDriver player;
    private MainActivity activity;
    private ScriptPlayer script;
    private GameRenderer renderer;

    @Before
    public void start() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> sounds.add(mediaPlayer));
        player = new PlayerDriver();
        activity = player.activity;
        script = activity.gameView;
        renderer = player.renderer;
    }

    /** The home screen, where the title's start leaves a player whose tutorial is done. */
    private void toHome() {
        activity.accountManager.markInitOk();
        activity.requestPhase(GamePhase.PHASE_HOME, "");
        PlayerDriver.idle();
        player.surface();
        frames(3);
    }

    /** The link on the home screen's top banner (its text says to go and talk to her). */
    private void tapTopBanner() {
        player.tap(activity.getRootLayout().findViewById(42).getLeft() + 5, 5);
    }

    /**
     * The GL thread's part of n frames: each runs the scene changes queued for it, then draws; the
     * wall clock (which times the fades and blends) and the main looper's clock move on together.
     */
    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            CountDownLatch queued = new CountDownLatch(1);
            activity.screenController.gameView.queueEvent(queued::countDown);
            try {
                assertTrue(queued.await(5, TimeUnit.SECONDS));
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            renderer.onDrawFrame(PlayerDriver.NO_OP_GL);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private void until(BooleanSupplier done) {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            frames(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The line shown last ("speaker text", as the back log lists it). */
    private boolean showing(String line) {
        return script.isSkipRequested() && script.getTextLog().endsWith(line + "\n\n");
    }

    /** The message window's buttons 1 to 3, left to right under the window. */
    private void tapButton(int n) {
        float x = renderer.viewRect.a + LayoutRects.iconWidth * (n - 1);
        player.tap(new RectF(x, renderer.screenHeight - LayoutRects.iconHeight, x + LayoutRects.iconWidth,
                renderer.screenHeight), 0);
    }

    private void tapScene() {
        player.tap(160, 150);
    }

    /** Sounds playing in a loop: the BGM and looping sound effects. */
    private int looping() {
        int n = 0;
        for (MediaPlayer sound : sounds) {
            if (shadowOf(sound).getState() == ShadowMediaPlayer.State.STARTED && sound.isLooping()) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void aTalkFromHomeShowsItsTelopPlaysItsScriptAndReturnsWithTheAnswer() {
        toHome();
        tapTopBanner();
        assertEquals(GamePhase.PHASE_TALK, activity.phaseManager.getCurrentPhaseType());
        assertEquals("RR01S_TALK_01", script.scriptName);

        // The telop: the episode card of the reply's Title fades in, and a tap starts the script.
        Map<?, ?> title = activity.accountManager.getHomeMap();
        assertEquals("talk_system_bg06.jpg", title.get("bg_img"));
        assertEquals("talk_RR01a.png", title.get("girl_img"));
        assertEquals("talk_system_telop03c.png", title.get("telop_img"));
        until(() -> script.isPaused());
        assertTrue(script.isDeferred());
        assertFalse(script.isSkipRequested());
        tapScene();

        // BGM, background, the character fading in, a sound effect, then the first line in her voice.
        until(() -> showing("優奈 あ、来てくれたんだ。待ってたよ！"));
        assertTrue(activity.uiController.getBgmPosition() >= 0);
        assertEquals("BG/BG01_1.jpg", renderer.backgroundLayer.pendingPath);
        assertEquals("RR01", activity.soundPlayer.getModelName());
        assertEquals(1.0f, activity.soundPlayer.getFadeValue(), 0f);
        assertTrue(activity.uiController.isVoicePlaying());
        // Typed out at the settings' speed; a tap completes the line and stays on it.
        frames(2);
        assertTrue(renderer.overlayDrawer.typing);
        tapScene();
        frames(1);
        assertFalse(renderer.overlayDrawer.typing);
        assertTrue(showing("優奈 あ、来てくれたんだ。待ってたよ！"));

        // Skip (button 1) goes on by itself: her motions change, the wait holds it for a second, and
        // the two-way choice stops it.
        tapButton(1);
        until(script::isPendingAction);
        assertEquals(1, activity.soundPlayer.getSecondaryMotion());
        assertEquals(1, activity.soundPlayer.getPrimaryMotion());
        frames(50);
        assertTrue(script.isPendingAction());
        until(() -> script.getParams() != null);
        assertTrue(showing("優奈 ねえ、海と山なら、どっちが好き？海山"));
        assertFalse(script.isPressed());

        // The lower half of the window answers "山" (B); a looping sound effect and an event image
        // (a tap while it blends in does not pass over the next line).
        frames(1);
        player.tap(script.findArea("select2"), 0);
        assertEquals("B", script.getChoice());
        frames(2);
        tapScene();
        until(() -> showing("優奈 ふふ、わたしもそっちが好き。"));
        assertEquals("BG/EV_RR01_01.jpg", renderer.backgroundLayer.pendingPath);
        assertEquals(BackgroundType.EVENT, renderer.backgroundLayer.pendingType);
        assertTrue(activity.uiController.isVoicePlaying());
        // The window off (button 2): the line is not typed until the window shows again.
        tapButton(2);
        frames(30);
        assertTrue(renderer.overlayDrawer.typing);
        assertEquals(2, looping());
        assertFalse(activity.soundPlayer.isLipSyncOpen());
        tapButton(2);
        until(() -> !renderer.overlayDrawer.typing);

        // Talk settings (button 3): the fastest text, the back log of the lines so far; once they are
        // closed the player can open them again.
        tapButton(3);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.rbRight).performClick();
        settings.findViewById(R.id.backLogBtn).performClick();
        PlayerDriver.idle();
        Dialog log = ShadowDialog.getLatestDialog();
        assertEquals("優奈 あ、来てくれたんだ。待ってたよ！\n\n優奈 ねえ、海と山なら、どっちが好き？海山\n\n"
                + "優奈 ふふ、わたしもそっちが好き。\n\n", ((TextView) log.findViewById(R.id.backLogText)).getText().toString());
        log.findViewById(R.id.closeBtn).performClick();
        settings.findViewById(R.id.closeBtn).performClick();
        PlayerDriver.idle();
        assertFalse(settings.isShowing());
        tapButton(3);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again != settings && again.isShowing());
        again.findViewById(R.id.closeBtn).performClick();
        PlayerDriver.idle();

        // The sound effect stops and her motion is back.
        tapScene();
        until(() -> showing("優奈 ……ありがと。また話そうね。"));
        assertEquals(1, looping());
        assertEquals(0, activity.soundPlayer.getPrimaryMotion());

        // She fades out, and the BGM stops.
        tapScene();
        until(() -> showing(" 優奈は手を振って、帰っていった。"));
        assertFalse(activity.soundPlayer.isFading());
        assertEquals(-1, activity.uiController.getBgmPosition());

        // The end: "To be continued...", a fade to black, and home with the result of the answer.
        tapScene();
        until(() -> renderer.overlayDrawer.fadeProgress > 0.02f);
        assertEquals(GamePhase.PHASE_TALK, activity.phaseManager.getCurrentPhaseType());
        until(() -> renderer.backgroundLayer.fadeState == 4);
        until(() -> activity.isPhase(GamePhase.PHASE_HOME));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.screenController.mainWebView).getLastLoadDataWithBaseURL();
        assertTrue(page.baseUrl, page.baseUrl.contains("/girls/script_result?girl_id=RR01&tap=B"));
        // B gives 2 more than the talk's 80 (three times that in a chance hour); the talk used stamina.
        assertTrue(page.data, page.data.matches("(?s).*好感度 \\+(82|246)<.*"));
        assertTrue(page.data, page.data.contains("体力 7 / 8"));
        assertTrue(activity.screenController.isMainVisible());

        // Her next talk, now her story, shows its own telop again.
        frames(3);
        tapTopBanner();
        assertEquals("RR01S_M01", script.scriptName);
        assertEquals("talk_system_telop07.png", activity.accountManager.getHomeMap().get("telop_img"));
        until(() -> script.isPaused());
        assertTrue(script.isDeferred());
    }

    /**
     * A new player's first talk with RR01 or, as the home girl, RR02: skip plays it on to her question,
     * a tap on the named area answers it, and the talk goes on to its end; the result page home shows.
     */
    private String firstTalk(boolean rr02, String area) throws Exception {
        activity.updateChecker.close();
        activity.deleteDatabase("renai.db");
        start();
        activity.updateChecker.getWritableDatabase().execSQL("UPDATE user_states SET home_girl_id = ?", new Object[] {rr02 ? "RR02" : "RR01"});
        toHome();
        tapTopBanner();
        until(script::isPaused);
        tapScene();
        until(() -> script.isSkipRequested() && !renderer.overlayDrawer.typing);
        tapButton(1);
        until(() -> script.getParams() != null);
        frames(1);
        // Only the touch-part choice brings her close; she steps back once it is answered.
        assertEquals(rr02, activity.soundPlayer.isLipSyncOpen());
        player.tap(script.findArea(area), 0);
        assertFalse(activity.soundPlayer.isLipSyncOpen());
        player.playUntil(() -> activity.isPhase(GamePhase.PHASE_HOME));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(activity.screenController.mainWebView).getLastLoadDataWithBaseURL();
        return page.baseUrl + page.data;
    }

    @Test
    public void eachTalkIsDecidedByItsOwnAnswer() throws Exception {
        // RR01's upper half (海) answers A, 5 more than the talk's 80 where the lower half gives 2.
        String page = firstTalk(false, "select1");
        assertTrue(page, page.contains("script_result?girl_id=RR01&tap=A") && page.matches("(?s).*好感度 \\+(85|255)<.*"));
        // RR02's touch-part choice: her eye (a) answers A, her head (c) B.
        page = firstTalk(true, "a");
        assertTrue(page, page.contains("script_result?girl_id=RR02&tap=A") && page.matches("(?s).*好感度 \\+(85|255)<.*"));
        page = firstTalk(true, "c");
        assertTrue(page, page.contains("script_result?girl_id=RR02&tap=B") && page.matches("(?s).*好感度 \\+(82|246)<.*"));
    }

    @Test
    public void aTapWhileATutorialScriptChangesItsSceneIsNotTakenForTheNextLine() {
        activity.requestPhase(GamePhase.PHASE_TUTORIAL, "");
        PlayerDriver.idle();
        player.surface();
        PlayerDriver.follow(activity.connectivityChecker.getWebDialogView(),
                "http://gs.game.example/tutorials/tuto01?name=Hana&game_name=Hana&write=1");
        assertEquals("tutorial01", script.scriptName);
        until(() -> showing(" ようこそ！画面をタップすると、お話が進みます。") && renderer.overlayDrawer.typing);
        until(() -> !renderer.overlayDrawer.typing);
        tapScene();

        // An empty message, a wait in the dark, then a background blends in: a tap meanwhile is not
        // taken for a tap on the next line, which stays until it is read.
        frames(2);
        tapScene();
        until(() -> renderer.backgroundLayer.isTransitioning() && !renderer.overlayDrawer.typing);
        tapScene();
        until(() -> showing(" まずは、お話ししたい女の子を選んでね。"));
        frames(30);
        assertEquals(0, script.getState());
        until(() -> !renderer.overlayDrawer.typing);
        tapScene();
        // The script's end hands over to the tutorial, which shows the choice of the first girl.
        until(() -> script.getState() == 5);
        assertEquals(GamePhase.PHASE_TUTORIAL, activity.phaseManager.getCurrentPhaseType());
    }

    @Test
    public void withoutStaminaTheLinkOpensTheItemPopupInsteadOfTheTalk() {
        ContentValues noStamina = new ContentValues();
        noStamina.put("action_num", 0);
        activity.updateChecker.getWritableDatabase().update("user_states", noStamina, null, null);
        toHome();
        tapTopBanner();
        assertEquals(GamePhase.PHASE_HOME, activity.phaseManager.getCurrentPhaseType());
        assertTrue(activity.connectivityChecker.isDialogOpen());
        String popup = shadowOf(activity.connectivityChecker.getWebDialogView()).getLastLoadDataWithBaseURL().data;
        assertTrue(popup, popup.contains("ラブ × 0"));
    }

    @Test
    public void aTalkWhoseReplyHasNoTelopShowsABlankCardAndGoesOn() throws Exception {
        toHome();
        tapTopBanner();
        // The reply names the script but carries no Title (no telop images).
        Field reply = GameManager.class.getDeclaredField("homeData");
        reply.setAccessible(true);
        reply.set(activity.accountManager, new ReplayInfo(new JSONObject(
                "{\"Script\":{\"script_name\":\"RR01S_TALK_01\",\"jump_url\":\"/girls/script_result/?girl_id=RR01\"}}")));
        until(() -> script.isPaused());
        tapScene();
        until(() -> showing("優奈 あ、来てくれたんだ。待ってたよ！"));
    }

    @Test
    public void aBackgroundAskedForAgainWhileItBlendsInStaysDrawn() {
        toHome();
        activity.screenController.gameView.queueBackground("BG01_1", BackgroundType.BACKGROUND, true);
        frames(2);
        assertTrue(renderer.backgroundLayer.isTransitioning());
        activity.screenController.gameView.queueBackground("BG01_1", BackgroundType.BACKGROUND, true);
        until(() -> !renderer.backgroundLayer.isTransitioning());
        frames(1);
        assertTrue(renderer.backgroundLayer.getTextureId("BG/BG01_1.jpg") != -1);
    }
}
