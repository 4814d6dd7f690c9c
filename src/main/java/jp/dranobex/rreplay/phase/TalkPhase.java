package jp.dranobex.rreplay.phase;

import android.view.MotionEvent;
import android.view.View;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.app.ScriptPlayer;

/**
 * 会話（スクリプト再生）のフェーズ
 * Entered from home with a /girls/script_view URL. The reply names the script and the result page;
 * the telop screen shows while the script loads, a touch once it has faded in starts the script,
 * and the script's end returns home with the result.
 */
public final class TalkPhase extends BasePhase implements LayoutRects
{
	/**
	 * コンストラクタ
	 * @param activity MainActivity
	 */
	public TalkPhase(MainActivity activity)
	{
		super(activity);
		phase = GamePhase.PHASE_TALK;
	}

	@Override
	public final void onEnter(String url)
	{
		super.onEnter(url);
		activity.lockInput(); // タッチイベント無効
		// Options left from an earlier script count as answered.
		answered = activity.gameView.getParams();
		activity.setOverlayEnabled(true);
		activity.screenController.setMainVisible(false);
		activity.uiController.stopBgm();
		if (!gameSession.loadHomeData(url))
		{ // 取得できなければホームへ戻る
			activity.requestPhase(GamePhase.PHASE_HOME, "");
			return;
		}
		activity.setViewVisibility(View.VISIBLE); // 描画Viewを表示
		requestQueue.sendRequest(GamePhase.REQUEST_SCRIPT, GamePhase.SCRIPT_LOADING, gameSession.getHomeName(), 0);
	}

	@Override
	public final void onRequest(GamePhase event, String url)
	{
		switch (event)
		{
		case TALK_DOWNLOAD_TO_TELOP: // 読み込み完了、テロップ表示
			activity.setOverlayEnabled(false);
			activity.unlockInput();
			break;
		case TALK_SCRIPT_TO_HOME: // スクリプト終了、結果を持ってホームへ
			activity.requestPhase(GamePhase.PHASE_HOME, "Result:" + gameSession.getHomeId());
			break;
		default:
			break;
		}
	}

	/**
	 * タッチ処理
	 */
	@Override
	public final void onTouch(MotionEvent event, float x, float y)
	{
		if (activity.isInputLocked())
		{
			return;
		}
		ScriptPlayer player = activity.gameView;
		// The telop shows until touched once it has faded in.
		if (player.isDeferred())
		{
			if (player.isPaused())
			{
				player.clearDeferred();
				requestQueue.resumeScript(0);
			}
			return;
		}
		touchScript(x, y);
	}

	/**
	 * 終了処理
	 */
	@Override
	public final void onExit()
	{
		activity.uiController.stopVoice();
		activity.uiController.stopSe();
		activity.uiController.stopBgm();
		activity.setViewVisibility(View.INVISIBLE);
	}
}
