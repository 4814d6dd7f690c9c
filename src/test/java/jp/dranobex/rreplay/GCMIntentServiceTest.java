/*
 * Checks what GCMIntentService makes of a pushed "message" extra: an empty or missing message
 * posts nothing, and a real one is posted as notification 1 with MainActivity as its tap target.
 */
package jp.dranobex.rreplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A pushed message, as the push library's stand-in base class hands it to GCMIntentService. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private static Notification push(String message) {
        // A null message builds an intent without the extra at all, so a missing extra is tested
        // apart from an empty one.
        Intent intent = message == null ? new Intent() : new Intent().putExtra("message", message);
        // handleIntent hands the intent to the service's handler directly on the test thread.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
        Context context = RuntimeEnvironment.getApplication();
        // Null when nothing was posted under id 1.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    @Test
    public void aPushedMessageIsPostedAsNoticeOneAndAnEmptyOrMissingOneIsNot() {
        assertNull(push(""));
        assertNull(push(null));
        Notification notice = push("新しいイベントが始まりました");
        assertEquals("新しいイベントが始まりました", shadowOf(notice).getContentText().toString());
        // The content intent saved in the pending intent targets MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
