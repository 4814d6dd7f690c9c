package com.tallerex.dranobex.sdk.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.tallerex.dranobex.sdk.android.core.AuthManager;
import com.tallerex.dranobex.sdk.android.core.EventBus;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

import standin.GameServer;
import standin.PlatformServer;
import standin.RewardsServer;
import standin.StandIn;

/** What the SDK tests share: the stand-in platform, a fresh SDK state per test, a host screen. */
public final class PlatformSession {
    private static StandIn front;
    private static GameServer game;

    /** A plain app screen on the SDK's base, as the game's MainActivity is. */
    public static class HostActivity extends BsmoBaseActivity {
    }

    private PlatformSession() {
    }

    /** Starts the stand-in platform (and the rewards server) once; this JVM's connections (re)point at it as their proxy. */
    public static void start() throws Exception {
        if (front == null) {
            front = StandIn.start(0);
            PlatformServer.register(front);
            RewardsServer.register(front);
        }
        front.useAsProxy();
    }

    /** The game server stand-in on the same front (it also takes loopback port 80), registered once. */
    public static GameServer gameServer() throws Exception {
        start();
        if (game == null) {
            game = GameServer.register(front);
        }
        return game;
    }

    /** Drops the SDK's singletons, as a new app process starts without them. */
    public static void newProcess() throws Exception {
        Field auth = AuthManager.class.getDeclaredField("instance");
        auth.setAccessible(true);
        auth.set(null, null);
        Field bus = EventBus.class.getDeclaredField("instance");
        bus.setAccessible(true);
        bus.set(null, new EventBus());
    }

    /** Saves a signed-in session the way the SDK stores it after a sign-in; returns the token. */
    public static String saveSignedIn(String id, String nickname) {
        String token = PlatformServer.signIn(id, nickname);
        RuntimeEnvironment.getApplication().getSharedPreferences("bsmo_pref", 0).edit()
                .putString("access_token", token).putString("userId", id).putString("nickname", nickname).commit();
        return token;
    }

    /** Lets the request tasks finish and runs what they hand to the UI thread, a few rounds deep. */
    public static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(30, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
