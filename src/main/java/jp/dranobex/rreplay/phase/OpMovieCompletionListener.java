/*
 * Sends the app to the title phase when the opening video finishes, through the activity of the
 * movie phase that created it.
 */
package jp.dranobex.rreplay.phase;

import android.media.MediaPlayer;

import jp.dranobex.rreplay.GamePhase;

final class OpMovieCompletionListener implements MediaPlayer.OnCompletionListener
{
	/**
	 * 動画を再生しているフェーズ
	 */
	final OpMoviePhase owner;

	OpMovieCompletionListener(OpMoviePhase moviePhase)
	{
		owner = moviePhase;
	}
	
	@Override
	public final void onCompletion(MediaPlayer mp)
	{ // 動画再生終了時のコールバック
		owner.activity.requestPhase(GamePhase.PHASE_TITLE, ""); // タイトル画面へ
	}
}
