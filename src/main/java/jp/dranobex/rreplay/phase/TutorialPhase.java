package jp.dranobex.rreplay.phase;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.app.ApiClient;
import jp.dranobex.rreplay.app.ScriptPlayer;

/**
 * チュートリアルのフェーズ
 * The name entry pages show in the web dialog; once the names are stored (/tutorials/named) the
 * tutorial scripts play. After the first script the player picks the first girl (ScriptPlayer
 * state 5, panels tutorialGirl1Dst to tutorialGirl3Dst for RR01 to RR03), then the second script
 * plays, and the end marks the tutorial done and goes home.
 */
public final class TutorialPhase extends BasePhase implements LayoutRects
{
	/**
	 * チュートリアルのスクリプト名
	 */
	private static final String[] SCRIPTS = { "tutorial01", "tutorial02" };

	/**
	 * 女の子を選ぶのはこのスクリプト数を終えた後
	 */
	private static final int GIRL_CHOICE_AFTER = 1;

	/**
	 * コンストラクタ
	 * @param activity MainActivity
	 */
	public TutorialPhase(MainActivity activity)
	{
		super(activity);
		phase = GamePhase.PHASE_TUTORIAL;
	}

	/**
	 * スクリプトを開始する
	 * @param index SCRIPTSの位置
	 */
	private void startScript(int index)
	{
		answered = activity.gameView.getParams();
		activity.gameView.loadScript(SCRIPTS[index]);
		activity.unlockInput();
		requestQueue.resumeScript(0);
	}

	@Override
	public final void onEnter(String url)
	{
		super.onEnter(url);
		gameSession.loadGirls(); // 女の子の選択が読む女の子とユーザ状態
		activity.unlockInput();
		activity.setViewVisibility(View.INVISIBLE); // 描画Viewを非表示
		activity.connectivityChecker.showWebDialog(ApiClient.toAbsoluteUrl("/tutorials/tuto01")); // 名前入力
	}

	/**
	 * 名前入力ページのリンク
	 */
	@Override
	public final boolean handleUrl(String url)
	{
		if (url.indexOf("/tutorials/named") >= 0)
		{ // 名前登録終了
			activity.connectivityChecker.dismissDialog();
			requestQueue.requestStep(GamePhase.TUTORIAL_INPUT_PASS, 0);
			return true;
		}
		if (url.indexOf("/tutorials/") >= 0)
		{
			activity.connectivityChecker.showWebDialog(ApiClient.toAbsoluteUrl(url));
			return true;
		}
		return false;
	}

	@Override
	public final void onRequest(GamePhase event, String url)
	{
		switch (event)
		{
		case TUTORIAL_INPUT_PASS:
			activity.setViewVisibility(View.VISIBLE); // 描画Viewを表示
			startScript(0);
			break;
		case TUTORIAL_STEP: // スクリプトの終わり
			int count = activity.gameView.getTutorialCount();
			if (count == GIRL_CHOICE_AFTER)
			{
				activity.gameView.setState(5); // 女の子の選択
				activity.unlockInput();
			}
			else if (count < SCRIPTS.length)
			{
				startScript(count);
			}
			else
			{
				requestQueue.requestStep(GamePhase.TUTORIAL_END, 0);
			}
			break;
		case TUTORIAL_END:
			gameSession.api.resolveResource(ApiClient.toAbsoluteUrl("/tutorials/end"));
			gameSession.markInitOk();
			activity.requestPhase(GamePhase.PHASE_HOME, "");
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
		if (player.getState() == 5)
		{ // 女の子の選択
			for (int n = 1; n <= 3; n++)
			{
				RectF area = player.getArea("tutorialGirl" + n + "Dst");
				if (area != null && area.contains(x, y))
				{
					String girl = "RR0" + n;
					gameSession.setCurrentGirlId(girl);
					gameSession.setHomeGirl(girl);
					player.setState(0);
					startScript(GIRL_CHOICE_AFTER);
					return;
				}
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
		activity.connectivityChecker.dismissDialog();
		activity.uiController.stopVoice();
		activity.uiController.stopSe();
		activity.uiController.stopBgm();
		activity.setViewVisibility(View.INVISIBLE);
	}
}
