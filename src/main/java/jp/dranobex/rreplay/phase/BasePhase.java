package jp.dranobex.rreplay.phase;

import android.view.MotionEvent;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.app.GameManager;
import jp.dranobex.rreplay.character.CharacterController;
import jp.dranobex.rreplay.ui.GameView;
import jp.dranobex.rreplay.worker.PhaseHandler;

/**
 * Base for one screen phase. Subclasses set phase in their constructor and override only the hooks
 * they need; every hook here does nothing.
 */
public abstract class BasePhase implements LayoutRects
{
	/**
	 * このフェーズの種類
	 */
	protected GamePhase phase;
	
	/**
	 * アプリ本体
	 */
	protected MainActivity activity;

	/**
	 * ゲームの動作状態
	 */
	protected CharacterController gameData;

	/**
	 * リクエスト送信先
	 */
	protected PhaseHandler requestQueue;

	/**
	 * ゲーム固有の情報
	 */
	protected GameManager gameSession;

	/**
	 * 表示View
	 */
	protected GameView touchView;
	
	/**
	 * コンストラクタ
	 * @param activity MainActivity
	 */
	public BasePhase(MainActivity activity)
	{
		// The shared objects are read from the activity once, so the activity must have them built
		// before any phase is constructed.
		this.activity = activity;
		this.gameData = this.activity.soundPlayer;
		this.requestQueue = this.activity.phaseManager;
		this.gameSession = this.activity.accountManager;
		this.touchView = this.activity.screenController.gameView;
	}

	/**
	 * Phaseを返す
	 * @return GamePhase型のPhaseを返す
	 */
	public final GamePhase getPhase() 
	{
		return phase;
	}
	
	/* 仮想関数群 */
	public void onTouchAt(float x, float y)
	{
	}

	public void onTouch(MotionEvent event, float x, float y)
	{
	}

	public void onEnter(String url)
	{
	}
	
	public void onRequest(GamePhase event, String url)
	{
	}

	public void onExit()
	{
	}

	/**
	 * URL解析
	 * @param url String型のURL
	 * @return 処理した場合はtrue
	 */
	public boolean handleUrl(String url)
	{
		// False tells the caller that this phase did not handle the URL.
		return false;
	}
}
