/*
 * Checks that BsmoChatWebActivity, opened while a user is saved as signed in through
 * PlatformSession, loads the dashboard's my-page URL into its web content view.
 */
package jp.dranobex.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.tallerex.dranobex.sdk.android.PlatformSession;

import jp.dranobex.rreplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BsmoChatWebActivityTest {
    @Test
    public void opensTheSignedInUsersMyPage() throws Exception {
        PlatformSession.start();
        PlatformSession.newProcess();
        // Must run before the activity is built so the screen finds the signed-in user when it
        // starts.
        PlatformSession.saveSignedIn("1001", "Hanako");

        BsmoChatWebActivity chat = Robolectric.buildActivity(BsmoChatWebActivity.class).setup().get();
        assertEquals("https://www.portal.example/m/dashboard/?to=mypage",
                shadowOf((WebView) chat.findViewById(R.id.web_content)).getLastLoadedUrl());
    }
}
