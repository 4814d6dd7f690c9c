package jp.dranobex.rreplay.phase;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;

/**
 * タイトル画面のフェーズ
 * The title art is drawn by the renderer while its title flag is on. Once the title animation has
 * ended, a touch on the start part goes on: to the platform sign-in while no user is signed in,
 * otherwise through the start-up work to the tutorial (not done yet) or home.
 */
public final class TitlePhase extends BasePhase implements LayoutRects
{
	/**
	 * コンストラクタ
	 * @param activity MainActivity
	 */
	public TitlePhase(MainActivity activity)
	{
		super(activity);
		phase = GamePhase.PHASE_TITLE;
	}

	@Override
	public final void onEnter(String url)
	{
		super.onEnter(url);
		activity.unlockInput();
		activity.setViewVisibility(View.VISIBLE); // 描画Viewを表示
		touchView.getRenderer().setTitleShown(true); // タイトル画像を表示
	}

	/**
	 * スタート部分のタッチで開始
	 */
	@Override
	public final void onTouch(MotionEvent event, float x, float y)
	{
		// gameData is ready once the title animation has ended.
		if (activity.isInputLocked() || !gameData.isReady())
		{
			return;
		}
		RectF start = activity.gameView.getArea("titlePartsStartDst");
		if (start == null || !start.contains(x, y))
		{
			return;
		}
		activity.uiController.playSe(0, false);
		if (!activity.getSettings().isLoggedIn())
		{ // 未ログインならログイン画面へ
			activity.getSettings().onClickLogin(touchView);
			return;
		}
		activity.lockInput(); // タッチイベント無効
		requestQueue.requestStep(GamePhase.TITLE_START_UP, 0);
	}

	@Override
	public final void onRequest(GamePhase event, String url)
	{
		switch (event)
		{
		case TITLE_START_UP: // 起動時の通信処理
			gameSession.syncUserData();
			gameSession.sendLove();
			gameSession.requestReward();
			requestQueue.scheduleOperateCheck(); // 無操作チェック開始
			requestQueue.requestStep(GamePhase.TITLE_END, 0);
			break;
		case TITLE_END:
			touchView.getRenderer().setTitleShown(false);
			// isInitFailed is true while the tutorial is not done.
			if (activity.isInitFailed())
			{
				activity.requestPhase(GamePhase.PHASE_TUTORIAL, "");
			}
			else
			{
				activity.requestPhase(GamePhase.PHASE_HOME, "");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 終了処理
	 */
	@Override
	public final void onExit()
	{
		touchView.getRenderer().setTitleShown(false);
		activity.setViewVisibility(View.INVISIBLE);
		activity.uiController.stopBgm();
	}
}
