package jp.dranobex.rreplay.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;
import java.util.Calendar;

import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.R;

/**
 * Schedules and posts the wake-up alarm ("rr_alarm") and the stamina-full notice ("rr_config" LIFE,
 * LIFE_TIME). Started with the extras alarm=set, life=on and life=off; the alarms it sets start it
 * again with alarm=fire, alarm=snooze or life=fire. Both notices are posted as notification 1,
 * which MainActivity.startNoticeService clears.
 */
public class EventNoticeService extends Service implements MediaPlayer.OnCompletionListener {
	
	private static final int NOTICE_ID = 1;
	
	private static final int REQUEST_ALARM = 1;
	private static final int REQUEST_LIFE = 2;
	
	// A snoozed alarm rings once more, five minutes after it first rang.
	private static final long SNOOZE_MS = 5L * 60L * 1000L;
	
	private static final String CHANNEL_ID = "rr_notice";
	
	private MediaPlayer player;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String alarm = intent.getStringExtra("alarm");
			String life = intent.getStringExtra("life");
			
			if ("set".equals(alarm)) {
				setAlarm();
			} else if ("fire".equals(alarm)) {
				fireAlarm(true);
			} else if ("snooze".equals(alarm)) {
				fireAlarm(false);
			}
			
			if ("on".equals(life)) {
				setLife();
			} else if ("off".equals(life)) {
				getAlarmManager().cancel(getPending(REQUEST_LIFE, "life", "fire"));
			} else if ("fire".equals(life)) {
				postNotice(getString(R.string.app_name), "体力が全回復しました");
			}
		}
		
		// Stays while the alarm voice plays; onCompletion stops it.
		if (player == null) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
		player = null;
		stopSelf();
	}
	
	@Override
	public void onDestroy() {
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}
	
	private AlarmManager getAlarmManager() {
		return (AlarmManager) getSystemService(Context.ALARM_SERVICE);
	}
	
	private PendingIntent getPending(int requestCode, String key, String value) {
		Intent intent = new Intent(this, EventNoticeService.class);
		intent.putExtra(key, value);
		return PendingIntent.getService(this, requestCode, intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	/**
	 * Schedules the next wake-up, or cancels it while ALARM is off. Without a repeat day the next
	 * ALARM_TIME (today or tomorrow) is used; with repeat days the next time on a ticked day.
	 */
	private void setAlarm() {
		SharedPreferences prefs = getSharedPreferences("rr_alarm", Context.MODE_PRIVATE);
		PendingIntent pending = getPending(REQUEST_ALARM, "alarm", "fire");
		
		if (!prefs.getBoolean("ALARM", false)) {
			getAlarmManager().cancel(pending);
			return;
		}
		getAlarmManager().set(AlarmManager.RTC_WAKEUP, nextAlarmTime(prefs, System.currentTimeMillis()), pending);
	}
	
	/**
	 * ALARM_TIME is "H:mm"; REPEAT holds seven booleans, Monday first, and "" means no repeat.
	 */
	private static long nextAlarmTime(SharedPreferences prefs, long now) {
		String[] time = prefs.getString("ALARM_TIME", "0:00").split(":");
		String[] flags = prefs.getString("REPEAT", "").split(",");
		boolean[] days = new boolean[7];
		boolean repeat = false;
		
		for (int i = 0; i < flags.length && i < 7; i++) {
			days[i] = Boolean.valueOf(flags[i]);
			repeat |= days[i];
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(time[0]));
		cal.set(Calendar.MINUTE, Integer.valueOf(time[1]));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		for (int i = 0; i <= 7; i++) {
			// DAY_OF_WEEK counts from Sunday = 1, so Monday = 2 becomes index 0.
			int day = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
			if (cal.getTimeInMillis() > now && (!repeat || days[day])) {
				break;
			}
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return cal.getTimeInMillis();
	}
	
	/**
	 * Posts the alarm notice and plays its voice. The first ring schedules the snooze when SNOOZE
	 * is on; otherwise, and after the snooze, repeat days schedule the next alarm.
	 */
	private void fireAlarm(boolean first) {
		SharedPreferences prefs = getSharedPreferences("rr_alarm", Context.MODE_PRIVATE);
		String[] item = prefs.getString("ALARM_ITEM", ",,RR01A001F.mp3").split(",", -1);
		
		String title = item[0].length() > 0 ? item[0] : getString(R.string.app_name);
		postNotice(title, item.length > 1 ? item[1] : "");
		if (item.length > 2) {
			playVoice(item[2]);
		}
		
		long now = System.currentTimeMillis();
		if (first && prefs.getBoolean("SNOOZE", false)) {
			getAlarmManager().set(AlarmManager.RTC_WAKEUP, now + SNOOZE_MS, getPending(REQUEST_ALARM, "alarm", "snooze"));
		} else if (prefs.getString("REPEAT", "").indexOf("true") >= 0) {
			getAlarmManager().set(AlarmManager.RTC_WAKEUP, nextAlarmTime(prefs, now), getPending(REQUEST_ALARM, "alarm", "fire"));
		}
	}
	
	/**
	 * Schedules the stamina-full notice at LIFE_TIME when LIFE is on and that time is still ahead.
	 */
	private void setLife() {
		SharedPreferences prefs = getSharedPreferences("rr_config", Context.MODE_PRIVATE);
		long lifeTime = prefs.getLong("LIFE_TIME", 0L);
		
		if (prefs.getBoolean("LIFE", false) && lifeTime > System.currentTimeMillis()) {
			getAlarmManager().set(AlarmManager.RTC_WAKEUP, lifeTime, getPending(REQUEST_LIFE, "life", "fire"));
		}
	}
	
	private void postNotice(String title, String text) {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent content = PendingIntent.getActivity(this, 0, intent,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		builder.setSmallIcon(R.drawable.icon)
			.setContentTitle(title)
			.setContentText(text)
			.setContentIntent(content)
			.setAutoCancel(true);
		manager.notify(NOTICE_ID, builder.build());
	}
	
	/**
	 * Plays VOICE/<file> from the assets; the list entries already carry the folder.
	 */
	private void playVoice(String file) {
		String path = file.startsWith("VOICE/") ? file : "VOICE/" + file;
		
		if (player != null) {
			player.release();
		}
		player = new MediaPlayer();
		try {
			AssetFileDescriptor afd = getAssets().openFd(path);
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			player.setOnCompletionListener(this);
			player.prepare();
			player.start();
		} catch (IOException e) {
			e.printStackTrace();
			player.release();
			player = null;
		}
	}
}
