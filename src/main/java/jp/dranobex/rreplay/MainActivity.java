/*
 * Runs the game as a single activity. onCreate mounts the expansion file or opens the downloader,
 * builds the helper objects (each given this activity), requests the splash phase and installs a
 * crash reporter. Pause and resume halt and restart the game view, sound, video and phase handler,
 * and they pass the activity's life state to EventNoticeService through the "life" extra. Touches
 * and key presses stamp lastTouchTime and go to the phase handler's current phase, while phases
 * and helpers call back through the public methods for requests, dialogs, parameters and screen
 * data.
 */
package jp.dranobex.rreplay;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tallerex.dranobex.sdk.android.ui.BsmoBaseActivity;

import java.util.TreeMap;

import jp.dranobex.rreplay.character.CharacterController;
import jp.dranobex.rreplay.data.DbHelper;
import jp.dranobex.rreplay.app.DialogManager;
import jp.dranobex.rreplay.app.ErrorDialogs;
import jp.dranobex.rreplay.app.ExpansionFileLoader;
import jp.dranobex.rreplay.app.GameManager;
import jp.dranobex.rreplay.app.LoginHelper;
import jp.dranobex.rreplay.app.ScreenLayout;
import jp.dranobex.rreplay.app.ScriptPlayer;
import jp.dranobex.rreplay.app.SoundManager;
import jp.dranobex.rreplay.obbdown.ObbDownloaderActivity;
import jp.dranobex.rreplay.phase.BasePhase;
import jp.dranobex.rreplay.service.EventNoticeService;
import jp.dranobex.rreplay.ui.WebContentView;
import jp.dranobex.rreplay.worker.CrashReporter;
import jp.dranobex.rreplay.worker.PhaseHandler;
import jp.dranobex.rreplay.worker.ReplayHandler;

public class MainActivity extends BsmoBaseActivity implements LayoutRects {
	
	public CharacterController soundPlayer;
	public SoundManager uiController;
	public ScriptPlayer gameView;
	public GameManager accountManager;
	public Bundle savedState;
	
	public ScreenLayout screenController;
	private LoginHelper settings;
	
	private boolean inputLocked = false;
	
	public DialogManager connectivityChecker;
	/**
	 * Wall-clock milliseconds of the latest touch or key press, 0 until the first one;
	 * markTouched, onKeyDown and onTouchEvent set it.
	 */
	private long lastTouchTime = 0L;
	
	public ErrorDialogs errorDialogs;
	public PhaseHandler phaseManager;
	public ReplayHandler inputGate;
	public ExpansionFileLoader obbChecker;
	public DbHelper updateChecker;
	
	/**
	 * This is a raw TreeMap, so putParam entries iterate in key order and a repeated key
	 * overwrites the old value.
	 */
	protected TreeMap params;
	
	public static void placeholder() {
	}
	
	/**
	 * Called from onResume and when the window regains focus. Video resumes in every case; the
	 * game view is resumed and set VISIBLE only when connectivityChecker shows no dialog and the
	 * view is already VISIBLE.
	 */
	private void restoreView() {
		this.screenController.resumeVideo();
		
		if (this.connectivityChecker.isDialogShowing()) {
			return;
		}
		
		boolean visible = this.screenController.gameView.getVisibility() == View.VISIBLE ? true : false;
		if (!visible) {
			return;
		}
		
		this.screenController.gameView.onResume();
		this.setViewVisibility(View.VISIBLE);	
	}
	
	public final void setViewVisibility(int visibility) {
		this.screenController.gameView.setVisibility(visibility); 
	} 
	
	/**
	 * Called by obbChecker when a mount is requested and when it has finished: files come from the
	 * mounted OBB once its path is known.
	 */
	public final void notifyObbState() {
		this.obbChecker.useObb = this.obbChecker.obbPath.length() > 0;
	}
	
	public final void showAlert(int dialogId, String msg) {
		this.errorDialogs.showError(dialogId, msg);
	}
	
	public final void requestUrl(String aUrl) {
		// Queues a REQUEST_URL through phaseManager, with NONE and 0L filling the remaining
		// arguments.
		this.phaseManager.sendRequest(GamePhase.REQUEST_URL, GamePhase.NONE, aUrl, 0L);
	}
	
	public final void putParam(String key, String value) {
		this.params.put(key, value);
	}
	
	public final void requestPhase(GamePhase id, String name) {
		this.phaseManager.requestPhase(id, name);
	}
	
	public final void setOverlayEnabled(boolean visible) {
		screenController.setOverlayVisible(visible);
	}
	
	public final boolean isPhase(GamePhase id) {
		// Enum constants are singletons, so identity comparison is exact.
		return id == this.phaseManager.getCurrentPhaseType();
	}
	
	public final boolean handleUrl(String name) {
		// The current phase decides whether it consumes the URL; before any phase exists the
		// answer is false.
		BasePhase phase = phaseManager.getCurrentPhase();
		if (phase != null) {
			return phase.handleUrl(name);
		} else {
			return false;
		}
	}
	
	public final void startNoticeService() {
		NotificationManager mgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		// Id 1 is the one GCMIntentService posts, so coming here clears a pending push
		// notification.
		mgr.cancel(1);
		
		Intent bootServiceIntent = new Intent(this, EventNoticeService.class);
		// Starts EventNoticeService with "alarm" set to "set"; onResume calls this right after
		// starting the service with "life" set to "off".
		bootServiceIntent.putExtra("alarm", "set"); //EventNoticeService cls参照。
		this.startService(bootServiceIntent);
	}
	
	public final float getScale() {
		return this.screenController.aspectRatio;
	}
	
	public final DisplayMetrics getDisplayMetrics() {
		return this.screenController.displayMetrics;
	}
	
	public final RelativeLayout getRootLayout() {
		return this.screenController.rootLayout;
	}
	
	public final LoginHelper getSettings() {
		return this.settings;
	}
	
	public final boolean isInitFailed() {
		return this.accountManager.isInitFailed(); 
	}
	public final void markTouched() {
		lastTouchTime = System.currentTimeMillis();
	}
	
	public final long getLastTouchTime() {
		return lastTouchTime;
	}
	
	public final void lockInput() {
		inputLocked = true;
	}
	
	public final void unlockInput() {
		inputLocked = false;
	}
	
	public final boolean isInputLocked() {
		return inputLocked;
	}
	/***
	 *  各インスタンスを生成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.savedState = savedInstanceState;
		
		this.obbChecker = new ExpansionFileLoader(this);
		// startActivity does not block, so when mounting fails the downloader opens while the rest
		// of onCreate still builds every helper.
		if (!this.obbChecker.mountObb()) {
			Intent intent = new Intent(this, ObbDownloaderActivity.class);
			startActivity(intent);
		}
		
		this.updateChecker = new DbHelper(this);
	    updateChecker.clearRoutines();
	    
	    String curValue = this.getString(R.string.app_mode);
	    boolean isHardCodeSandBox = (curValue.equals("SANDBOX") ? true : false);
	    
	    if (isHardCodeSandBox) {
			Toast msg = Toast.makeText(this, "ENVIRONMENT NG", Toast.LENGTH_LONG);
	        msg.setGravity(8, 0, 0);
	        msg.show();
	    }
	    
		this.params = new TreeMap();
		// Hardware volume keys then adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
		// Every helper receives this activity. phaseManager must exist before requestPhase below,
		// and screenController, uiController and soundPlayer must exist before onPause or onResume
		// touch them.
		errorDialogs = new ErrorDialogs(this);
		phaseManager = new PhaseHandler(this);
		uiController = new SoundManager(this);
	    accountManager = new GameManager(this);
	    gameView = new ScriptPlayer(this);
	    
		soundPlayer = new CharacterController(this);
		screenController = new ScreenLayout(this);
		connectivityChecker = new DialogManager(this);
		settings = new LoginHelper(this);
		
	    inputGate = new ReplayHandler(this);
	    inputGate.create();
		
		this.requestPhase(GamePhase.PHASE_SPLASH, "");
		
		// It is installed last, so an exception thrown earlier in onCreate does not reach
		// CrashReporter.
		Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog creation is delegated entirely to errorDialogs, keyed by id.
		return errorDialogs.createDialog(id);
	}
	
	/***
	 * メニューを生成
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.layout.menu, menu);
	    return true;
	}
	
	@Override
	protected void onDestroy() {
		// phaseManager is nulled after its messages are cleared, so later onKeyDown and
		// onTouchEvent calls skip it; soundPlayer is only dropped, while uiController is released.
		screenController.gameView.setVisibility(View.INVISIBLE);
	
		if (phaseManager != null) {
			phaseManager.clearMessages();
			phaseManager = null;
		}
		
		if (soundPlayer != null) {
			soundPlayer = null;
		}
		
		if (uiController != null) {
			uiController.release();
		}

		//mainWebViewお掃除
		screenController.destroyMainWebView();
		
		super.onDestroy();
	}
	
	/***
	 * 物理ボタンのイベントをキッチリ見る
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key counts as activity: it reschedules the operate check and updates lastTouchTime,
		// just as a touch does.
		if (phaseManager != null) {
			phaseManager.scheduleOperateCheck();
			lastTouchTime = System.currentTimeMillis();
		}
		
		boolean handled = false;
		
		// Back always asks to quit and reports the key handled; any other key returns false
		// without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (screenController.isMainVisible()) {
				WebContentView.isHistoryEnabled();
			}
			errorDialogs.showQuitConfirm();
			handled = true;
		}
		return handled;
	}
	
	/***
	 * 選択されたメニューの項目により分岐
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
	
		switch (item.getItemId()) {
		case R.id.appEnd:
			errorDialogs.showQuitConfirm();
			handled = true;
			break;
		}
	
		return handled;
	}
	
	@Override
	protected void onPause() {
			
		// Teardown runs in this order: game view, character animation, BGM, sound effects, video
		// if present, then the phase handler. After that, EventNoticeService is started with
		// "life" set to "on".
		super.onPause();
		System.out.printf("onPause\t@@SampleActivity\n");
		
		screenController.gameView.onPause();
		soundPlayer.stopAnimation();
		uiController.pauseBgm();
		uiController.stopSe();
		
		if (screenController.videoView != null) {
			screenController.videoView.suspend();
		}
		
		phaseManager.pause();
		
		Intent bootServiceIntent = new Intent(this, EventNoticeService.class);
		bootServiceIntent.putExtra("life", "on"); //EventNoticeService cls参照。
		this.startService(bootServiceIntent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		System.out.printf("onResume @@SampleActivity\n");
		
		restoreView();
		
		KeyguardManager km = (KeyguardManager)this.getSystemService(KEYGUARD_SERVICE);

	    // Under the lock screen only the phase handler resumes BGM; otherwise uiController resumes
	    // BGM and video resumes again.
	    if (km.inKeyguardRestrictedInputMode()) {
	    	// ロック画面中の処理
			if (phaseManager != null) {
				phaseManager.resumeBgm();
			}
	    } else {
	    	uiController.resumeBgm();
	    	screenController.resumeVideo();
	    }
	
		// After phaseManager resumes, EventNoticeService gets "life" set to "off" and then,
		// through startNoticeService, "alarm" set to "set", and notification 1 is cancelled.
		phaseManager.resume();
		
		Intent intent = new Intent(this, EventNoticeService.class);
		intent.putExtra("life", "off");
		this.startService(intent);
		
		startNoticeService();
		
		
		//　アプリコードの解析
		Intent rcvedIntent = this.getIntent();
		// A VIEW intent whose URI carries both serial_key and camp_key hands them to
		// accountManager, which then sends them. Because getIntent() keeps returning the launching
		// intent, this runs on every resume while that intent stands.
		if (Intent.ACTION_VIEW.equals(rcvedIntent.getAction())) {
			Uri uri = rcvedIntent.getData();
			if (uri != null) {
				String serialKey =  uri.getQueryParameter("serial_key");
				String campKey =  uri.getQueryParameter("camp_key");
				if (serialKey != null && campKey != null) {
					String serialData = "SERIAL:" + campKey + " \n " + serialKey;

					accountManager.setCampCredentials(campKey, serialKey);
					accountManager.sendCampSerial();
				}
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		System.out.printf("onStart @@SampleActivity\n");
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/***
	 * タッチイベントをキッチリ見る
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The time is stamped before the busy check, so even swallowed touches count as activity.
		lastTouchTime = System.currentTimeMillis();
		
		// While inputGate is busy the event is consumed here, and no phase or view sees it.
		if (inputGate.isBusy()) {
			return true;
		}
		// Screen coordinates become model coordinates first, so phases receive positions in the
		// game's own space.
		float x = screenController.gameView.screenToModelX(event.getX());
		float y = screenController.gameView.screenToModelY(event.getY());
		
		if (phaseManager != null && phaseManager.getCurrentPhase() != null) {
			// DOWN and UP reach the current phase and then the game view, while MOVE reaches only
			// the game view. Nothing is dispatched while there is no current phase.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				phaseManager.getCurrentPhase().onTouchAt(x, y);
				screenController.gameView.handleTouch(event);
				break;
			case MotionEvent.ACTION_MOVE:
				screenController.gameView.handleTouchMove(event);
				break;
			case MotionEvent.ACTION_UP:
				phaseManager.getCurrentPhase().onTouch(event, x, y);
				screenController.gameView.handleTouchUp(event);
				break;
			default:
				System.out.printf("onTouch:OTHER\n");
				break;
			}
		}
	
		// The result is always super's, whether or not a phase handled the event.
		return super.onTouchEvent(event);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Losing focus does nothing; regaining it reruns restoreView.
		if (hasFocus){
			this.restoreView();
		}
	}
	
	/**
	 * Builds its return value by joining fixed literal pieces in order, with String.valueOf(5)
	 * adding the single character between the first two long segments.
	 */
	public static String navigateAfterAuth(){
		String str = "M";
		str += "IIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArDuk2o4RQcKhRiv5aqZSEqLiFPuF5EwfZo/Y";
		str += String.valueOf(5);
		str += "/3HjEkcVEHTIhYF+kiNRxS+zYPpyyxRzPhDof/oJLdLpN+nAShlPs2U0A4ot9z3LauDn3Qbqo6YP1mgpoQENat6Sa36lEBAUKpcgNAOjN0JjAqya++Dj/BdFBZ2gDNX+BkP9y6+Haw06GnbHRc2G4i2rXKUcawmu6jlY0PGC5ypzOwWCH0LbJgEqe9nsGU+q+VVKyRc0Uz58byRhISx1vXZ/nIU02MKRNwnryODlHzPZ9SIX1RjnNpMSDID5U37JluaLb9gBpojEIkWwhRDcHn/fABlYtm8JG63GEzFcvNLqP4JTwIDAQAB";
		return str;
	}
}
