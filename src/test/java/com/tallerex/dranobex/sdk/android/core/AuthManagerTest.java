package com.tallerex.dranobex.sdk.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tallerex.dranobex.sdk.android.PlatformSession;
import com.tallerex.dranobex.sdk.android.helper.SdkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    @Before
    public void setUp() throws Exception {
        PlatformSession.start();
        PlatformSession.newProcess();
    }

    @Test
    public void hostScreenRestoresTheSavedSession() {
        String token = PlatformSession.saveSignedIn("1001", "Hanako");
        PlatformSession.HostActivity host = Robolectric.buildActivity(PlatformSession.HostActivity.class).setup().get();

        AuthManager auth = AuthManager.getInstance();
        assertSame(host, SdkUtils.getActivity());
        assertTrue(auth.isLoggedIn());
        assertEquals(token, auth.getAccessToken());
        assertEquals("1001", auth.getUser().getId());
    }
}
