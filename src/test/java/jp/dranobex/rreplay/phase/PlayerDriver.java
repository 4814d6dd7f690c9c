package jp.dranobex.rreplay.phase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.PlatformSession;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.render.GameRenderer;
import jp.dranobex.rreplay.ui.SplashView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays a MainActivity as Robolectric starts it: taps on the screen, and the GL thread's part
 * (surface and frame callbacks with a no-op GL10), since Robolectric draws no GL frames.
 */
public final class PlayerDriver {
    /** A GL10 that does nothing: Robolectric draws no GL frames, so a test does the GL thread's part. */
    public static final GL10 NO_OP_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> method.getReturnType() == int.class ? 1
                    : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final GameRenderer renderer;

    /** MainActivity as the launcher starts it. */
    public PlayerDriver() throws Exception {
        this(null);
    }

    /** MainActivity started with this intent, in a new process: the SDK's singletons start empty. */
    public PlayerDriver(Intent intent) throws Exception {
        PlatformSession.newProcess();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        renderer = activity.screenController.gameView.getRenderer();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A link on a page: the view's client is asked to load the URL. */
    public static void follow(WebView page, String url) {
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        idle();
    }

    /** A tap at screen pixels, as the player's finger gives it. */
    public void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A tap on the middle of a rect in the renderer's model space, offset by the view's top. */
    void tap(RectF area, int viewTop) {
        tap((area.centerX() - renderer.viewRect.a) / renderer.viewRect.c * renderer.surfaceWidth,
                (area.centerY() - renderer.viewRect.b) / renderer.viewRect.d * renderer.surfaceHeight + viewTop);
    }

    /** The GL thread's part: a new surface the size of the game view. */
    public void surface() {
        renderer.onSurfaceCreated(NO_OP_GL, null);
        renderer.onSurfaceChanged(NO_OP_GL, activity.screenController.gameView.getWidth(), activity.screenController.gameView.getHeight());
    }

    /** Draws frames (running the main looper in between) until the condition holds. */
    public void framesUntil(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            renderer.onDrawFrame(NO_OP_GL);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Plays on as a player does until the condition holds: frames are drawn, time passes and the
     * middle of the screen is tapped (a tap completes a typing line, the next one goes on).
     */
    void playUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            renderer.onDrawFrame(NO_OP_GL);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (!done.getAsBoolean()) {
                tap(renderer.surfaceWidth / 2f, renderer.surfaceHeight / 4f);
            }
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Splash to title: a tap skips each logo while the splash view is drawn (it times itself on the
     * wall clock); after the tutorial the opening movie comes between, and a tap ends it. Then the
     * GL thread's part of the title: a surface and frames until the title animation has ended.
     */
    public void toTitle() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        while (activity.isPhase(GamePhase.PHASE_SPLASH) && System.currentTimeMillis() < end) {
            tap(50, 300);
            for (int i = 0; i < 8; i++) {
                for (int c = 0; c < activity.getRootLayout().getChildCount(); c++) {
                    if (activity.getRootLayout().getChildAt(c) instanceof SplashView) {
                        activity.getRootLayout().getChildAt(c).draw(canvas);
                    }
                }
                Thread.sleep(11);
                idle();
            }
        }
        if (activity.isPhase(GamePhase.PHASE_OP_MOVIE)) {
            tap(50, 300);
        }
        assertTrue(activity.isPhase(GamePhase.PHASE_TITLE));
        surface();
        framesUntil(() -> activity.soundPlayer.isReady());
    }
}
