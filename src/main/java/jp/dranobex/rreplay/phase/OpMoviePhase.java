/*
 * Plays the opening video with the BGM stopped and the drawing view hidden. A touch or the end of
 * playback moves to the title phase, and leaving the phase stops the video.
 */
package jp.dranobex.rreplay.phase;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;

public final class OpMoviePhase extends BasePhase implements LayoutRects
{
	/**
	 * OP画面の表示イベント処理
	 * 
	 * @param activity MainActivity
	 */
	public OpMoviePhase(MainActivity activity)
	{
		super(activity); // スーパークラスのコンストラクタ実行
		phase = GamePhase.PHASE_OP_MOVIE;
	}
	
	/**
	 * タッチでOPをスキップする
	 * @param event タッチイベント取得
	 * @param x X座標
	 * @param y Y座標
	 */
	@Override
	public final void onTouch(MotionEvent event, float x, float y)
	{
		// Any touch skips the video.
		activity.requestPhase(GamePhase.PHASE_TITLE, ""); // タイトル画面へ遷移させる
		super.onTouch(event, x, y);
	}

	@Override
	public final void onEnter(String url)
	{
		super.onEnter(url); // スーパークラスのメソッド実行
		activity.unlockInput();
		activity.uiController.stopBgm(); //BGM停止
		activity.setViewVisibility(View.INVISIBLE);

		try
		{
			System.gc(); // ガベージコレクションを呼び出し
			// The completion listener is attached only after playback starts. If starting throws,
			// the error is only logged by class name and the phase stays until a touch.
			activity.screenController.playIntroVideo(); // OP動画を再生

			activity.screenController.videoView.setOnCompletionListener(new OpMovieCompletionListener(this)); // 再生終了時はタイトルへ
		}
		catch (Exception e)
		{
			Log.e("VideoPlayer", "error name is " + e.getClass().getName()); // エラーログを吐く
		}
	}

	@Override
	public final void onRequest(GamePhase event, String url)
	{
	}
	
	/**
	 * 終了処理
	 */
	@Override
	public final void onExit()
	{
		activity.screenController.stopVideo();
	}
}
