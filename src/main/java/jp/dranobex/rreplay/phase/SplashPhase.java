/*
 * Shows the splash view full-screen on the root layout while this phase is active and removes it
 * on exit. A touch skips its animation, and a touch in the top-left corner also sets a refresh
 * parameter on the activity.
 */
package jp.dranobex.rreplay.phase;

import android.view.MotionEvent;
import android.view.ViewGroup;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.ui.SplashView;

/**
 * 最初の起動画像表示を行うフェーズクラス
 */
public final class SplashPhase extends BasePhase implements LayoutRects
{
	/**
	 * スプラッシュを表示するView
	 */
	private SplashView splashView;

	/**
	 * MainActivityからスプラッシュフェーズを呼び出し
	 * @param activity MainActivityを受け取る
	 */
	public SplashPhase(MainActivity activity)
	{
		super(activity);
		phase = GamePhase.PHASE_SPLASH;
	}

	/**
	 * タッチ処理
	 */
	@Override
	public final void onTouch(MotionEvent event, float x, float y)
	{
		// The corner test uses raw event pixels, not model coordinates; both X and Y must be under
		// 100. Every touch, including this one, then skips the animation.
		if (event.getY() < 100)
		{ // 左上100pxの範囲をタッチしたらrefreshパラメータを設定
			if (event.getX() < 100)
			{
				activity.putParam("refresh", "1");
			}
		}
		
		if (splashView != null)
		{
			splashView.skipAnimation(); // アニメーションを中断
		}
	}

	@Override
	public final void onEnter(String url)
	{
		super.onEnter(url);

		splashView = new SplashView(activity); // スプラッシュビュー作成
		
		activity.getRootLayout().addView(splashView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); // スプラッシュビューを全画面で追加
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
		super.onExit();
		
		activity.getRootLayout().removeView(splashView); // レイアウトからスプラッシュビューを削除
		// Once cleared, later touches skip the null-guarded animation call.
		splashView = null; // インスタンスを破棄
	}
}
