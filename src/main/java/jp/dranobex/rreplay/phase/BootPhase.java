/*
 * Acts as the startup phase: on enter it unlocks input and requests the splash phase at once.
 */
package jp.dranobex.rreplay.phase;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;

/**
 * アプリ起動時のフェーズ
 * ※開始後すぐにスプラッシュフェーズへ遷移する
 */
public final class BootPhase extends BasePhase implements LayoutRects
{
	/**
	 * コンストラクタ
	 * @param activity MainActivityを受け取り
	 */
	public BootPhase(MainActivity activity)
	{
		super(activity);
		phase = GamePhase.PHASE_BOOT;
	}

	@Override
	public final void onEnter(String url)
	{
		super.onEnter(url);
		// 入力を有効にしてスプラッシュPhaseへ進む
		activity.unlockInput();
		activity.requestPhase(GamePhase.PHASE_SPLASH, "");
	}

	/**
	 * Boot has nothing to do on requests or on exit; its whole job is the hand-off in onEnter.
	 */
	@Override
	public final void onRequest(GamePhase event, String url)
	{
	}
	
	@Override
	public final void onExit()
	{
	}
}
