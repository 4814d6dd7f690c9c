/*
 * Tests the SDK test screen under Robolectric while every HTTP connection goes through a StandIn
 * front that also serves the rewards endpoints. setUp starts a new front on a free port and makes
 * it the proxy before the rewards handlers are registered, and tearDown stops it, so each test has
 * its own front. report polls the screen's report text view, because the screen fills that view
 * only after its network calls return. One test holds the ad host's answer on a latch to show the
 * screen is up before any answer arrives. The other test seeds a stored uuid, then checks the
 * report line by line and the wall intent that the button starts.
 */
package com.example.content_sdk_test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.DalreNo.CARMIntent;
import jp.co.DalreNo.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.RewardsServer;
import standin.StandIn;

/** The SDK test screen (job 3): its report against the rewards stand-in, and its button. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StandIn front;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the front take any free port, and useAsProxy must run before the handlers
        // are registered so that the screen's connections reach them.
        front = StandIn.start(0).useAsProxy();
        RewardsServer.register(front);
    }

    @After
    public void tearDown() {
        // Stops the front that setUp started, so the next test's setUp starts a new one.
        front.stop();
    }

    /** Waits for the report, which the screen fills in once its network calls have returned. */
    public static String report(MainActivity activity) throws Exception {
        // Polls at most 300 times at 100 ms each, about 30 seconds, and stops as soon as the text
        // is non-empty. If the report never comes, the method returns "" and the caller's
        // assertions fail.
        for (int i = 0; i < 300 && activity.reportText.getText().length() == 0; i++) {
            Thread.sleep(100);
            // Idling the main looper runs the callbacks that the screen's background work has
            // posted, and those callbacks are what fill in the text.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.reportText.getText().toString();
    }

    @Test
    public void screenIsUpBeforeTheServerAnswersAndTheReportFollows() throws Exception {
        // The handler waits on this latch, so the ad host cannot answer before the test has
        // checked the empty report. The 10-second cap still lets it answer if countDown is never
        // reached.
        CountDownLatch answer = new CountDownLatch(1);
        front.register("car.ad-host.example", ex -> {
            try {
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, then still sends the answer.
                Thread.currentThread().interrupt();
            }
            StandIn.send(ex, 200, "text/plain", "OK");
        });

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty report right after setup shows that the screen came up without blocking on the
        // server.
        assertEquals("", activity.reportText.getText().toString());
        answer.countDown();
        // (?s) makes the trailing .* match across newlines, so only the first three lines are
        // checked exactly.
        assertTrue(report(activity).matches("(?s)Root化:(true|false)\n--- サーバ日時 -----\n\\d{14}\n.*"));
    }

    @Test
    public void reportShowsServerDataAndButtonOpensWallWithFieldValues() throws Exception {
        // A uuid the wall stored before, on the server (for the screen's platform, owner and user) and locally.
        Context context = RuntimeEnvironment.getApplication();
        // Of the stored values, index 0 is passed to both setters. Later the report is expected to
        // show index 2 as the uuid and index 3 as the date.
        String[] stored = CommonUtils.getUuid2("YOUR_APP_KEY", 5000);
        CommonUtils.setUuidHttp2("51", "CAR", "0", stored[0], stored[3], 5000);
        CommonUtils.setUuidSpf2(context, stored[0]);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Splitting on "\n" gives each report field a fixed index, and the unchecked indices are
        // skipped.
        List<String> lines = Arrays.asList(report(activity).split("\n"));
        assertTrue(lines.get(0).matches("Root化:(true|false)"));
        assertEquals("--- サーバ日時 -----", lines.get(1));
        assertTrue(lines.get(2), lines.get(2).matches("\\d{14}"));
        assertEquals("test page /apl/android/app_test/aaa.html", lines.get(4));
        // The new uuid is made from the server date of its own request (a second may have passed).
        String uuid = lines.get(8).substring("new_uuid_uuid:".length());
        String date = lines.get(9).substring("new_uuid_date:".length());
        assertTrue(date, date.matches("\\d{14}") && date.compareTo(lines.get(2)) >= 0);
        // The dec line must equal the uuid, then the app key, then the date, joined in that order.
        assertEquals("new_uuid_dec:" + uuid + "YOUR_APP_KEY" + date, lines.get(7));
        assertEquals("http_uuid_uuid:" + stored[2], lines.get(13));
        assertEquals("spf_uuid_uuid:" + stored[2], lines.get(18));
        assertEquals("spf_uuid_date:" + stored[3], lines.get(19));
        // From index 21 on, the report lists package names, and this app's own package must be
        // among them.
        assertTrue(lines.subList(21, lines.size()).contains(context.getPackageName()));

        activity.userIdEdit.setText("CAR2");
        activity.launchButton.performClick();
        // Robolectric records the intent that the click started without launching it, so its
        // component and extras can be read here.
        Intent wall = shadowOf(activity).getNextStartedActivity();
        assertEquals(CARMIntent.class.getName(), wall.getComponent().getClassName());
        // The user_id extra comes from the edited field, not from a default value.
        assertEquals("CAR2", wall.getStringExtra("user_id"));
        assertEquals("282", wall.getStringExtra("m_id"));
        assertEquals("51", wall.getStringExtra("m_owner_id"));
        assertEquals("http://rewards.example:8001/spg/sp/ad/_test/sample_app/index.php", wall.getStringExtra("url"));
        assertEquals("YOUR_SAMPLE_API_KEY", wall.getStringExtra("api_key"));
        assertEquals("YOUR_APP_KEY", wall.getStringExtra("app_key"));
        assertEquals("30000", wall.getStringExtra("timeout"));
        assertTrue(wall.getBooleanExtra("show_button", false));
    }
}
