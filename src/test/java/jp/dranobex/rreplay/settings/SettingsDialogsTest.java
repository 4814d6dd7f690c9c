/*
 * Opens each settings-related dialog through the activity's connectivity checker and works its
 * views as a user would: clicks followed by PlayerDriver.idle, seek-bar drags that end with
 * onStopTrackingTouch, and nested pickers taken as the latest dialog. Results are read back from
 * the rr_config and rr_alarm preferences, the account manager, media player volumes and the
 * checker's count of open dialogs, which rises when one dialog opens another and falls as each
 * closes. setUp signs the player in and records every MediaPlayer created, so a test can find the
 * one its BGM call made.
 */
package jp.dranobex.rreplay.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.tallerex.dranobex.sdk.android.PlatformSession;

import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.R;
import jp.dranobex.rreplay.phase.PlayerDriver;
import jp.dranobex.rreplay.service.EventNoticeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The settings, alarm, status and talk-settings dialogs as DialogManager opens them in a started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsTest {
	private MainActivity activity;
	/**
	 * Appended in creation order, so the last entry is the newest player.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Signed in on the platform, as the title screen leaves the player.
		PlatformSession.saveSignedIn("1001", "Hanako");
		// Every source gets an empty MediaInfo, so any file that the BGM or the dialogs load can
		// be prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		activity = new PlayerDriver().activity;
	}

	private static Dialog latest() {
		// A picker opened from a panel becomes the latest dialog, so tests read it right after the
		// click that opens it.
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Runs work posted to the main looper, such as saves and new dialogs, before the test
		// asserts.
		PlayerDriver.idle();
	}

	private static void drag(Dialog dialog, int id, int progress) {
		SeekBar bar = (SeekBar) dialog.findViewById(id);
		bar.setProgress(progress);
		// setProgress alone does not end a drag; the listener's onStopTrackingTouch is called, as
		// lifting the finger would, and the values are expected stored by then.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
	}

	private SharedPreferences prefs(String name) {
		// Mode 0 is MODE_PRIVATE, the same files the service test writes.
		return activity.getSharedPreferences(name, 0);
	}

	@Test
	public void settingsPanelSavesNameVolumesAndLifeAndOpensAlarmSettings() {
		// Loads the user so the name field opens filled with game_name.
		activity.accountManager.loadUser(null);
		activity.uiController.playBgm("BGM/RR_BGM02.mp3");
		MediaPlayer bgm = players.get(players.size() - 1);
		activity.connectivityChecker.showSettingDialog();
		Dialog panel = latest();

		EditText name = (EditText) panel.findViewById(R.id.playerEditText);
		assertEquals(activity.accountManager.getUserValue("game_name"), name.getText().toString());
		name.setText("Kaito");
		click(panel, R.id.exeBtn);
		// The name is checked again after loading the user, so it was stored, and a confirming
		// alert is shown.
		assertEquals("Kaito", activity.accountManager.getUserValue("game_name"));
		activity.accountManager.loadUser(null);
		assertEquals("Kaito", activity.accountManager.getUserValue("game_name"));
		assertEquals("主人公の名前を変更しました", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		drag(panel, R.id.bgmSeekBar, 8);
		drag(panel, R.id.voiceSeekBar, 3);
		drag(panel, R.id.seSeekBar, 2);
		assertEquals(8, prefs("rr_config").getInt("BGM_VOLUME", -1));
		assertEquals(3, prefs("rr_config").getInt("VOICE_VOLUME", -1));
		assertEquals(2, prefs("rr_config").getInt("SE_VOLUME", -1));
		// A level is applied as a tenth: BGM at 8 sets the playing BGM's volume to 0.8.
		assertEquals(0.8f, shadowOf(bgm).getLeftVolume(), 0.001f);

		click(panel, R.id.lifeBtn);
		// LIFE starts off here, so one click turns it on and relabels the button ON.
		assertTrue(prefs("rr_config").getBoolean("LIFE", false));
		assertEquals("ON", ((TextView) panel.findViewById(R.id.lifeBtn)).getText().toString());

		click(panel, R.id.alarmSettingBtn);
		assertNotNull(activity.connectivityChecker.alarmView);
		// The settings panel stays open under the alarm panel, so two dialogs are counted.
		assertEquals(2, activity.connectivityChecker.getOpenCount());
	}

	@Test
	public void alarmSettingsStoreEveryChoiceAndCloseSendsAlarmSet() {
		activity.connectivityChecker.showAlarmDialog();
		Dialog panel = latest();

		click(panel, R.id.alarmOnOff);
		assertTrue(prefs("rr_alarm").getBoolean("ALARM", false));

		click(panel, R.id.alarmTime);
		TimePickerDialog picker = (TimePickerDialog) latest();
		// Hour 7, minute 5 is stored as 7:05, with no leading zero on the hour.
		picker.updateTime(7, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlayerDriver.idle();
		assertEquals("7:05", prefs("rr_alarm").getString("ALARM_TIME", ""));
		// The picker was not counted as a dialog, so closing it leaves the panel's count.
		assertEquals(1, activity.connectivityChecker.getOpenCount());

		click(panel, R.id.repeat);
		AlertDialog repeat = (AlertDialog) latest();
		// All seven days start ticked and each click toggles one, so clicking all but index 2
		// leaves Wednesday only.
		for (int day = 0; day < 7; day++) {
			if (day != 2) {
				shadowOf(repeat).clickOnItem(day);
			}
		}
		repeat.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		PlayerDriver.idle();
		assertEquals("false,false,true,false,false,false,false", prefs("rr_alarm").getString("REPEAT", ""));
		assertEquals("繰り返しあり", ((TextView) panel.findViewById(R.id.repeat)).getText().toString());
		// The repeat picker, like the time picker, leaves the count at the panel's 1.
		assertEquals(1, activity.connectivityChecker.getOpenCount());

		click(panel, R.id.snooze);
		assertTrue(prefs("rr_alarm").getBoolean("SNOOZE", false));

		click(panel, R.id.selectVoice);
		Dialog voices = latest();
		ListView list = (ListView) voices.findViewById(R.id.ListView);
		// Picks the last voice row; the click fills the phrase text, and selectOk stores title,
		// phrase and voice path as ALARM_ITEM, the format the notice service reads.
		int row = list.getCount() - 1;
		String title = (String) list.getItemAtPosition(row);
		list.performItemClick(null, row, row);
		String phrase = ((TextView) voices.findViewById(R.id.selectMessage)).getText().toString();
		assertFalse(phrase.isEmpty());
		click(voices, R.id.selectOk);
		String[] item = prefs("rr_alarm").getString("ALARM_ITEM", "").split(",");
		assertEquals(title, item[0]);
		assertEquals(phrase, item[1]);
		assertTrue(item[2].startsWith("VOICE/"));
		assertEquals(title, ((TextView) panel.findViewById(R.id.selVoiceText)).getText().toString());

		// Cleared so that the next started service is the one the close button sends.
		shadowOf(activity).clearStartedServices();
		// Closing drops alarmView, brings the count to 0 and starts EventNoticeService with
		// alarm=set, so the stored choices are scheduled.
		click(panel, R.id.closeBtn);
		assertNull(activity.connectivityChecker.alarmView);
		assertEquals(0, activity.connectivityChecker.getOpenCount());
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(EventNoticeService.class.getName(), started.getComponent().getClassName());
		assertEquals("set", started.getStringExtra("alarm"));
	}

	@Test
	public void statusDialogShowsPlayerAndGirlPagesAndWraps() {
		activity.connectivityChecker.showShopDialog();
		StatusDialog status = activity.connectivityChecker.shopScreen;
		Dialog dialog = status.dialog;
		String life = ((TextView) dialog.findViewById(R.id.statusLife)).getText().toString();
		// The life text is its label's prefix followed by one character per point of actionMax.
		assertEquals(life, "体力：".length() + activity.accountManager.actionMax, life.length());
		assertEquals("ブシモID：1001", ((TextView) dialog.findViewById(R.id.statusId)).getText().toString());

		int girls = activity.accountManager.getGirlCount();
		// girlIndex -1 is the player page; Next from there shows the first girl in mainData, index
		// 0.
		click(dialog, R.id.buttonNext);
		assertEquals(0, status.girlIndex);
		String first = activity.accountManager.mainData.keyAt(0);
		assertEquals(activity.accountManager.mainData.getValue(first, "Girl", "name") + "に関する情報",
				((TextView) dialog.findViewById(R.id.textGirlName)).getText().toString());
		assertNotNull(((android.widget.ImageView) dialog.findViewById(R.id.imageViewGirl)).getDrawable());
		ProgressBar impression = (ProgressBar) dialog.findViewById(R.id.progressBarImpression);
		assertEquals(Integer.parseInt(activity.accountManager.mainData.getValue(first, "App", "date_impression_max")),
				impression.getMax());

		click(dialog, R.id.buttonPrev);
		// Prev from the first girl wraps to the last, girls - 1, and Next from there wraps back to
		// 0.
		assertEquals(girls - 1, status.girlIndex);
		click(dialog, R.id.buttonNext);
		assertEquals(0, status.girlIndex);

		click(dialog, R.id.buttonTop);
		// Top returns to the player page, whose life view is present again.
		assertEquals(-1, status.girlIndex);
		assertNotNull(dialog.findViewById(R.id.statusLife));
	}

	@Test
	public void talkSettingsStoreSpeedAndBackLogReopensAfterBack() {
		activity.connectivityChecker.showTalkSettingDialog();
		Dialog config = latest();

		click(config, R.id.rbLeft);
		// The left radio button stores text speed 0.
		assertEquals(0, prefs("rr_config").getInt("TEXT_SPEED", -1));
		drag(config, R.id.voiceSeekBar, 7);
		assertEquals(7, prefs("rr_config").getInt("VOICE_VOLUME", -1));

		// The back log opens a second dialog over the talk settings, with the game view's text
		// log, counted as 2.
		click(config, R.id.backLogBtn);
		Dialog log = latest();
		assertNotSame(config, log);
		assertEquals(activity.gameView.getTextLog(), ((TextView) log.findViewById(R.id.backLogText)).getText().toString());
		assertEquals(2, activity.connectivityChecker.getOpenCount());

		// Back closes only the log, so the count drops to 1, and opening the log again builds a
		// new dialog rather than showing the closed one.
		log.onBackPressed();
		PlayerDriver.idle();
		assertEquals(1, activity.connectivityChecker.getOpenCount());
		click(config, R.id.backLogBtn);
		assertNotSame(log, latest());
		assertTrue(latest().isShowing());
	}
}
