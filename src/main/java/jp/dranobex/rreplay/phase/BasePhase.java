package jp.dranobex.rreplay.phase;

import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.List;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.app.GameManager;
import jp.dranobex.rreplay.app.ScriptPlayer;
import jp.dranobex.rreplay.character.CharacterController;
import jp.dranobex.rreplay.ui.GameView;
import jp.dranobex.rreplay.worker.PhaseHandler;

import org.apache.http.NameValuePair;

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
	 * 回答済みの選択肢
	 */
	protected List<NameValuePair> answered;
	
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
	
	/**
	 * スクリプト再生中のタッチ (talk and tutorial): a message-window button, an open choice,
	 * else the next line.
	 */
	protected final void touchScript(float x, float y)
	{
		ScriptPlayer player = activity.gameView;
		// A message-window button
		if (player.onTouch(x, y))
		{
			return;
		}
		List<NameValuePair> params = player.getParams();
		if (params != null && params != answered)
		{ // 選択肢の回答待ち
			for (int i = 0; i < params.size(); i++)
			{
				// A touch-part choice has an area per option name, a two-way choice select1/select2.
				RectF area = player.findArea(params.get(i).getName());
				if (area == null)
				{
					area = player.findArea("select" + (i + 1));
				}
				if (area != null && area.contains(x, y))
				{
					answered = params;
					player.chooseOption(i);
					requestQueue.resumeScript(0);
					return;
				}
			}
			return;
		}
		// A touch while the line is typing only completes it; after that it goes on, also out of a wait.
		// While the script waits for a fade or a scene change no miss is recorded, so a touch then
		// does not start a second run.
		if (!touchView.getRenderer().overlayDrawer.typing && player.consumeTouchMissed())
		{
			requestQueue.resumeScript(0);
		}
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
