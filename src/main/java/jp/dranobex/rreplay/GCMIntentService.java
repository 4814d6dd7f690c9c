/*
 * Handles GCM callbacks: registration just logs the id, and a message with a non-empty "message"
 * extra becomes status-bar notification 1. That notification plays the default sound, vibrates,
 * cancels itself when tapped and opens MainActivity. MainActivity.startNoticeService cancels the
 * same id 1.
 */
package jp.dranobex.rreplay;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService implements LayoutRects{

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public GCMIntentService(){
        super(SENDER_ID);
    }

    @Override
    public final void onRegistered(String registrationId){
        Log.w("registration id:", registrationId);
    }

    @Override
    protected final void onMessage(Intent intent){
        String message = intent.getStringExtra("message");
        if (message == null)
        	message = "";
        Log.w("message:", message);

        // An empty or missing message produces no notification.
        if (message.length() == 0)
        	return;
        
        // ステータスバーに出すお知らせ
        NotificationManager nm = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // ステータスバーに出すお知らせ
        Notification notification = new Notification(R.drawable.icon,
        getApplicationContext().getString(R.string.app_name),System.currentTimeMillis());
        
        // 振動
        long[] vibrate = {0,300,100,300,100,300,100,300,100,300};
        // Durations alternate off and on in milliseconds: no delay, then five 300 ms pulses
        // separated by 100 ms pauses.
        notification.vibrate = vibrate;
        notification.defaults |= Notification.DEFAULT_SOUND;
        // Plain assignment replaces any earlier flags with FLAG_AUTO_CANCEL alone, while defaults
        // above is OR-ed, so its bits add up.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        // タップした場合に起動するアプリ
        Intent notificationIntent = new Intent(getApplication(), MainActivity.class);

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
        		notificationIntent, 0);
        
        // タイトルとメッセージ
        notification.setLatestEventInfo(getApplicationContext(), getString(R.string.app_name),
        		message, contentIntent);

        // notificationを使って表示
        nm.notify(1, notification);

    }

}
