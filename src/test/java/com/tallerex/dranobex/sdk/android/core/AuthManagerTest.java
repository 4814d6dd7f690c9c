/*
 * Checks that the SDK's base screens connect to AuthManager and SdkUtils when they are created.
 * setUp starts the platform front and drops the SDK singletons, so each test begins from a new
 * process's state. The native test swaps in a NativeActivity shadow so that creating the screen
 * does not need a native library. The other test saves a signed-in session before the host screen
 * is built and expects the new AuthManager to restore it.
 */
package com.tallerex.dranobex.sdk.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import com.tallerex.dranobex.sdk.android.PlatformSession;
import com.tallerex.dranobex.sdk.android.helper.SdkUtils;
import com.tallerex.dranobex.sdk.android.ui.BsmoBaseNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    @Before
    public void setUp() throws Exception {
        PlatformSession.start();
        PlatformSession.newProcess();
    }

    /** An app screen on the SDK's native base. */
    public static class NativeHostActivity extends BsmoBaseNativeActivity {
    }

    /** NativeActivity's onCreate loads the app's native library, which the JVM has not; Activity's part still runs. */
    @Implements(NativeActivity.class)
    public static class ShadowNativeActivity extends ShadowActivity {
        @RealObject
        private NativeActivity real;

        @Implementation
        protected void onCreate(Bundle savedInstanceState) {
            // @Direct calls Activity's own onCreate and skips the shadow chain. The SDK base
            // class's onCreate therefore still runs on top of Activity's setup.
            reflector(ActivityReflector.class, real).onCreate(savedInstanceState);
        }

        @ForType(Activity.class)
        interface ActivityReflector {
            @Direct
            void onCreate(Bundle savedInstanceState);
        }
    }

    @Test
    @Config(shadows = ShadowNativeActivity.class)
    public void nativeHostScreenReadsTheSdkStrings() {
        try {
            NativeHostActivity host = Robolectric.buildActivity(NativeHostActivity.class).setup().get();
            assertSame(host, SdkUtils.getActivity());
            // The consumer key is read from the SDK strings once the native host has registered
            // itself.
            assertEquals("rreplay-consumer-key", AuthManager.getInstance().getConsumerKey());
        } finally {
            // useNativeActivity is static. Resetting it in finally keeps it from carrying into
            // later tests, whether or not the assertions pass.
            SdkUtils.useNativeActivity = false;
        }
    }

    @Test
    public void hostScreenRestoresTheSavedSession() {
        // The session is saved before the screen is built, so the screen's creation finds it in
        // the preferences.
        String token = PlatformSession.saveSignedIn("1001", "Hanako");
        PlatformSession.HostActivity host = Robolectric.buildActivity(PlatformSession.HostActivity.class).setup().get();

        AuthManager auth = AuthManager.getInstance();
        // The screen registers itself as the SDK's current activity while it is being created.
        assertSame(host, SdkUtils.getActivity());
        assertTrue(auth.isLoggedIn());
        assertEquals(token, auth.getAccessToken());
        assertEquals("1001", auth.getUser().getId());
    }
}
