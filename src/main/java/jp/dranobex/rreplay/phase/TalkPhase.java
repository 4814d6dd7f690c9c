package jp.dranobex.rreplay.phase;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.app.ScriptPlayer;

import org.apache.http.NameValuePair;

/**
 * 会話（スクリプト再生）のフェーズ
 * Entered from home with a /girls/script_view URL. The reply names the script and the result page;
 * the telop screen shows while the script loads, a touch once it has faded in starts the script,
 * and the script's end returns home with the result.
 */
public final class TalkPhase extends BasePhase implements LayoutRects
{
	/**
	 * 回答済みの選択肢
	 */
	private List<NameValuePair> answered;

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
					player.setViewVisibilityFromStep(i);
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
