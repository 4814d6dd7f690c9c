/*
 * Tests the alarm and stamina notices of EventNoticeService by writing its SharedPreferences,
 * starting it with an extra such as alarm=set or life=on, and reading what Robolectric's
 * AlarmManager, NotificationManager and MediaPlayer shadows recorded. fire() closes the loop: it
 * removes the scheduled alarm and starts the service with that alarm's saved intent, so a test can
 * follow set, fire, snooze and reschedule in order. Checks against the real clock use windows, not
 * exact instants, except where the service is given an absolute time.
 */
package jp.dranobex.rreplay.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** EventNoticeService started the way MainActivity and its own alarms start it. */
@RunWith(RobolectricTestRunner.class)
public class EventNoticeServiceTest {
	private Context context;
	private ShadowAlarmManager alarms;
	/**
	 * One entry per media source that a media player was given, so its size counts the voices the
	 * service tried to play.
	 */
	private final List<DataSource> voices = new ArrayList<>();

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		// Registered before any service runs, so every source is answered with an empty MediaInfo
		// and recorded on the way.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			voices.add(source);
			return new ShadowMediaPlayer.MediaInfo();
		});
	}

	private void start(Intent intent) {
		// Each call builds a new service instance, created and then given the intent with start id
		// 1, as the system delivers it.
		Robolectric.buildService(EventNoticeService.class, intent).create().startCommand(0, 1);
	}

	private void start(String key, String value) {
		start(new Intent(context, EventNoticeService.class).putExtra(key, value));
	}

	/** Starts the service with the intent of the one scheduled alarm, as AlarmManager would. */
	private void fire() {
		// getNextScheduledAlarm removes the alarm from the shadow's list, so afterwards the list
		// holds only what the service scheduled while handling it.
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		start(shadowOf(alarm.operation).getSavedIntent());
	}

	private SharedPreferences.Editor alarmPrefs(boolean on, String time, String repeat, boolean snooze) {
		// Returned uncommitted, so each test commits when it chooses. REPEAT holds seven booleans,
		// Monday first; ALARM_ITEM holds title, text and voice path, which the fired alarm uses as
		// the notice's title, its text and the voice played.
		return context.getSharedPreferences("rr_alarm", Context.MODE_PRIVATE).edit().putBoolean("ALARM", on)
				.putString("ALARM_TIME", time).putString("REPEAT", repeat).putBoolean("SNOOZE", snooze)
				.putString("ALARM_ITEM", "Morning,Wake up!,VOICE/RR01_ALARM_01.mp3");
	}

	private static Calendar at(long millis) {
		Calendar cal = Calendar.getInstance();
		// Fields are read in the default time zone, the same one the hour and minute checks
		// assume.
		cal.setTimeInMillis(millis);
		return cal;
	}

	private Notification notice() {
		// Both the alarm and the stamina notice are read under id 1.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void alarmOnRepeatDaysSchedulesNextTickedDayAndSwitchedOffCancels() {
		// Wednesday only (Monday first).
		alarmPrefs(true, "7:05", "false,false,true,false,false,false,false", false).commit();
		long now = System.currentTimeMillis();
		start("alarm", "set");

		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		ScheduledAlarm alarm = scheduled.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		Calendar when = at(alarm.triggerAtTime);
		assertEquals(Calendar.WEDNESDAY, when.get(Calendar.DAY_OF_WEEK));
		assertEquals(7, when.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, when.get(Calendar.MINUTE));
		// The next ticked Wednesday at 7:05 is at most seven days ahead; the lower bound allows
		// one minute before now.
		assertTrue(alarm.triggerAtTime > now - 60000L && alarm.triggerAtTime <= now + 7L * 86400000L);
		// The scheduled intent carries alarm=fire, which fire() later delivers.
		assertEquals("fire", shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm"));

		alarmPrefs(false, "7:05", "false,false,true,false,false,false,false", false).commit();
		start("alarm", "set");
		// Sending set with ALARM off leaves no alarm, so the same command cancels as well as
		// schedules.
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void alarmWithoutRepeatRingsOnceWithNoticeAndVoice() {
		// An empty REPEAT makes a single alarm, due within the next day.
		alarmPrefs(true, "23:59", "", false).commit();
		long now = System.currentTimeMillis();
		start("alarm", "set");

		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Calendar when = at(alarm.triggerAtTime);
		assertEquals(23, when.get(Calendar.HOUR_OF_DAY));
		assertEquals(59, when.get(Calendar.MINUTE));
		assertTrue(alarm.triggerAtTime <= now + 86400000L);

		fire();
		Notification notice = notice();
		assertEquals("Morning", notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Wake up!", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("jp.dranobex.rreplay.MainActivity",
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(1, voices.size());
		// fire() removed the original alarm, so an empty list means nothing was scheduled again
		// with no repeat and no snooze.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void snoozeRingsAgainAfterFiveMinutesThenTheNextRepeatDay() {
		// Every day.
		alarmPrefs(true, "6:30", "true,true,true,true,true,true,true", true).commit();
		start("alarm", "set");

		// Taken before firing, so the snooze is expected about five minutes later, within one
		// minute either way.
		long before = System.currentTimeMillis();
		fire();
		ScheduledAlarm snooze = alarms.peekNextScheduledAlarm();
		assertEquals("snooze", shadowOf(snooze.operation).getSavedIntent().getStringExtra("alarm"));
		assertTrue(Math.abs(snooze.triggerAtTime - before - 5L * 60000L) < 60000L);

		// Firing the snooze shows the notice again and schedules the next repeat at 6:30 with
		// alarm=fire.
		fire();
		assertTrue(notice() != null);
		ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		assertEquals("fire", shadowOf(next.operation).getSavedIntent().getStringExtra("alarm"));
		assertEquals(6, at(next.triggerAtTime).get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at(next.triggerAtTime).get(Calendar.MINUTE));
	}

	@Test
	public void staminaNoticeFollowsLifeSetting() {
		// LIFE_TIME is the absolute moment stamina is full, one hour ahead; the alarm must trigger
		// at exactly that value.
		long full = System.currentTimeMillis() + 3600000L;
		SharedPreferences config = context.getSharedPreferences("rr_config", Context.MODE_PRIVATE);
		config.edit().putBoolean("LIFE", false).putLong("LIFE_TIME", full).commit();
		start("life", "on");
		// With LIFE off, life=on schedules nothing.
		assertNull(alarms.peekNextScheduledAlarm());

		config.edit().putBoolean("LIFE", true).commit();
		start("life", "on");
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(full, alarm.triggerAtTime);

		fire();
		assertEquals("体力が全回復しました", notice().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		start("life", "on");
		// off cancels the alarm that the on just before it scheduled.
		start("life", "off");
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
