/*
 * Runs MainActivity through a PlayerDriver, which builds the activity and offers taps, surface
 * set-up, frame stepping and looper idling. The tests cover start-up with the expansion-file
 * downloader, the splash logos, the choice between opening movie and title, the quit prompt, coded
 * error dialogs, and what pause and resume do to the BGM and to EventNoticeService. The splash
 * times itself on the wall clock, so drawSplash and the first test sleep between draws. Most tests
 * call start first; the early-touch test builds the activity itself, only up to create, so no
 * phase has begun.
 */
package jp.dranobex.rreplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.tallerex.dranobex.sdk.android.PlatformSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.dranobex.rreplay.obbdown.ObbDownloaderActivity;
import jp.dranobex.rreplay.phase.PlayerDriver;
import jp.dranobex.rreplay.service.EventNoticeService;
import jp.dranobex.rreplay.ui.SplashView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Start-up, quit and error dialogs, and the lifecycle, through MainActivity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The driver owns the activity; start() sets both fields for each test.
     */
    private PlayerDriver player;
    private MainActivity activity;

    private void start() throws Exception {
        player = new PlayerDriver();
        activity = player.activity;
    }

    /**
     * Scans the root layout for the SplashView; null once the splash has been removed, which the
     * first test asserts after the logos.
     */
    private SplashView splashView() {
        for (int i = 0; i < activity.getRootLayout().getChildCount(); i++) {
            View child = activity.getRootLayout().getChildAt(i);
            if (child instanceof SplashView) {
                return (SplashView) child;
            }
        }
        return null;
    }

    /**
     * Draws the splash as the screen would (it times itself on the wall clock) until the phase
     * leaves PHASE_SPLASH, and returns the scale of each logo drawn, in order. The four logo
     * placeholders have different widths, so each has its own scale.
     */
    private List<String> drawSplash() throws InterruptedException {
        List<String> scales = new ArrayList<>();
        // A 15-second wall-clock cap ends the loop if the phase never leaves splash, so the
        // caller's logo-count assertion fails instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (activity.isPhase(GamePhase.PHASE_SPLASH) && System.currentTimeMillis() < end) {
            Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
            splashView().draw(canvas);
            String description = shadowOf(canvas).getDescription();
            // The shadow canvas records each bitmap draw with its scale; the text from "scaled by"
            // on tells which logo is shown, and only changes are kept, so a logo drawn over many
            // frames counts once.
            String scale = description.substring(description.indexOf("scaled by"));
            if (scales.isEmpty() || !scales.get(scales.size() - 1).equals(scale)) {
                scales.add(scale);
            }
            // About 11 ms per draw lets wall-clock time pass; the idle runs phase changes posted
            // to the main thread.
            Thread.sleep(11);
            PlayerDriver.idle();
        }
        return scales;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles after the click so the button's handler and anything it posts have run before the
        // caller asserts.
        PlayerDriver.idle();
    }

    /**
     * Pops the next service intent the application started, or null when none remain, so the calls
     * read the starts in order.
     */
    private static Intent nextService() {
        Application application = RuntimeEnvironment.getApplication();
        return shadowOf(application).getNextStartedService();
    }

    @Test
    public void startShowsTheSplashLogosThenTheTitleWhileTheTutorialIsPending() throws Exception {
        start();
        assertTrue(activity.obbChecker != null && activity.updateChecker != null && activity.errorDialogs != null
                && activity.phaseManager != null && activity.uiController != null && activity.accountManager != null
                && activity.gameView != null && activity.soundPlayer != null && activity.screenController != null
                && activity.connectivityChecker != null && activity.getSettings() != null && activity.inputGate != null);
        // No expansion file: the downloader screen says the download is unavailable and finishes.
        Intent downloader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ObbDownloaderActivity.class.getName(), downloader.getComponent().getClassName());
        ObbDownloaderActivity obb = Robolectric.buildActivity(ObbDownloaderActivity.class, downloader).setup().get();
        assertTrue(obb.isFinishing());
        assertEquals(activity.getString(R.string.obb_download_unavailable), ShadowToast.getTextOfLatestToast());

        assertEquals(GamePhase.PHASE_SPLASH, activity.phaseManager.getCurrentPhaseType());
        // Init is reported failed here; the next test calls markInitOk and gets the opening movie
        // instead of the title.
        assertTrue(activity.isInitFailed());
        // The first logo stays until a tap skips it (the others last 16 + 100 + 16 draws).
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        // 200 draws at 11 ms (over 2 seconds) without a tap leave the phase on the first logo; the
        // tap at (50, 300) then skips it.
        for (int i = 0; i < 200; i++) {
            splashView().draw(canvas);
            Thread.sleep(11);
        }
        assertTrue(activity.isPhase(GamePhase.PHASE_SPLASH));
        player.tap(50, 300);
        List<String> logos = drawSplash();
        // Four distinct scales: the skipped first logo plus the three timed ones; the list itself
        // is the failure message.
        assertEquals(logos.toString(), 4, logos.size());
        assertNull(splashView());

        // Straight to the title, without the opening movie.
        assertEquals(GamePhase.PHASE_TITLE, activity.phaseManager.getCurrentPhaseType());
        // No VideoView was made and the game view stays visible.
        assertNull(activity.screenController.videoView);
        assertEquals(View.VISIBLE, activity.screenController.gameView.getVisibility());
        player.surface();
        // After the surface exists, frames run until the sound player is ready; the title's
        // "titlePartsStartDst" area must then exist.
        player.framesUntil(() -> activity.soundPlayer.isReady());
        assertNotNull(activity.gameView.getArea("titlePartsStartDst"));
    }

    @Test
    public void afterTheTutorialTheSplashGoesToTheOpeningMovieWhoseEndGoesToTheTitle() throws Exception {
        start();
        // Marks init as done, so the splash leads to the opening movie.
        activity.accountManager.markInitOk();
        player.tap(50, 300);
        drawSplash();
        assertEquals(GamePhase.PHASE_OP_MOVIE, activity.phaseManager.getCurrentPhaseType());
        VideoView video = activity.screenController.videoView;
        assertNotNull(video);
        // Compared as the exact android.resource URI the screen builds for the movie.
        assertEquals("android.resource://jp.dranobex.rreplay/2130968606", shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, activity.screenController.gameView.getVisibility());

        // The test calls the completion listener itself, with a null player, to simulate the movie
        // ending; the idle lets the switch to the title run.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        PlayerDriver.idle();
        assertEquals(GamePhase.PHASE_TITLE, activity.phaseManager.getCurrentPhaseType());
        assertNull(activity.screenController.videoView);
        // The video view is removed from the root layout as well as cleared from the controller.
        assertEquals(-1, activity.getRootLayout().indexOfChild(video));
    }

    @Test
    public void aTouchBeforeTheFirstPhaseHasStartedIsTakenAndTheSplashFollows() throws Exception {
        PlatformSession.newProcess();
        // Built only up to create, so the phase is still NONE when the touch arrives.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(GamePhase.PHASE_NONE, activity.phaseManager.getCurrentPhaseType());
        long t = SystemClock.uptimeMillis();
        // A down and up at (50, 300) before any phase are accepted, and after idling the splash
        // phase has begun.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 300, 0));
        PlayerDriver.idle();
        assertEquals(GamePhase.PHASE_SPLASH, activity.phaseManager.getCurrentPhaseType());
    }

    @Test
    public void backAndTheMenuEndItemAskBeforeQuitting() throws Exception {
        start();
        // A back key down opens the quit prompt; the negative button closes it without finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = latestDialog();
        assertEquals("アプリを終了しますか？", shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // RoboMenu lets onCreateOptionsMenu inflate the real menu so R.id.appEnd exists; selecting
        // it opens a new prompt, and its positive button finishes the activity.
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem end = menu.findItem(R.id.appEnd);
        assertTrue(activity.onOptionsItemSelected(end));
        AlertDialog again = latestDialog();
        assertTrue(again != dialog && again.isShowing());
        click(again, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void codedErrorDialogsShowTheirTextsAndCloseAsTheirCodeSays() throws Exception {
        start();
        // A page that failed to load (1001011 with its URL) keeps the game running.
        activity.showAlert(1001011, "http://gs.game.example/items/items");
        AlertDialog pageError = latestDialog();
        assertEquals(activity.getString(R.string.error_http_disconnected), shadowOf(pageError).getMessage().toString());
        assertTrue(activity.isInputLocked());
        click(pageError, AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.isInputLocked());
        assertFalse(activity.isFinishing());

        // The idle alert returns to the title through the boot phase.
        activity.showAlert(2001001, "");
        AlertDialog idle = latestDialog();
        assertEquals(activity.getString(R.string.error_long_no_operate_title), shadowOf(idle).getTitle().toString());
        click(idle, AlertDialog.BUTTON_POSITIVE);
        assertEquals(GamePhase.PHASE_SPLASH, activity.phaseManager.getCurrentPhaseType());
        assertFalse(activity.isInputLocked());

        // One error at a time: a second code while the first is open is dropped; OK quits.
        activity.showAlert(1001009, "");
        AlertDialog serverError = latestDialog();
        // Sent while 1001009 is open: no new dialog appears, so the latest is still the first.
        activity.showAlert(1001006, "");
        assertSame(serverError, latestDialog());
        assertEquals(activity.getString(R.string.error_net_remoteserver_error500_title), shadowOf(serverError).getTitle().toString());
        assertEquals(activity.getString(R.string.error_net_remoteserver_error500), shadowOf(serverError).getMessage().toString());
        click(serverError, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeHoldTheBgmAndTellTheNoticeService() throws Exception {
        // Every media source reports a 600000 ms duration and no preparation delay, so the BGM
        // plays and its position moves with looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        start();
        // Start-up sends exactly two service intents, in order: life=off, then alarm=set.
        String[] startUp = {nextService().getStringExtra("life"), nextService().getStringExtra("alarm")};
        assertEquals("off", startUp[0]);
        assertEquals("set", startUp[1]);
        assertNull(nextService());

        activity.uiController.playBgm("BGM/RR_BGM02.mp3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        int playing = activity.uiController.getBgmPosition();
        // One second of looper time moves the BGM position by at least 1000 ms.
        assertTrue(playing >= 1000);

        // Pause sends life=on to EventNoticeService and holds the BGM position through the next
        // second.
        player.controller.pause();
        Intent paused = nextService();
        assertEquals(EventNoticeService.class.getName(), paused.getComponent().getClassName());
        assertEquals("on", paused.getStringExtra("life"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(playing, activity.uiController.getBgmPosition());

        // Resume sends life=off, then alarm=set, and playback continues from the held position.
        player.controller.resume();
        assertEquals("off", nextService().getStringExtra("life"));
        assertEquals("set", nextService().getStringExtra("alarm"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(activity.uiController.getBgmPosition() >= playing + 1000);
    }
}
