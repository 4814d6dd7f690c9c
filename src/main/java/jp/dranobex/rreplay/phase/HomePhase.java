/*
 * Runs the home screen, which shows the chosen girl's model over a background. Touches switch
 * girls, play tap-region motions or open URLs, and URLs are routed to dialogs, the main web view,
 * an external browser or the talk phase. onEnter builds layers and queues a HOME_START step.
 * onRequest receives that step and opens the model through openScript. handleUrl later sends
 * HOME_CHANGE and HOME_VISITOR steps that reopen the model with another key. Loading is skipped
 * while gameData.loadState is above zero, and input is locked around loads and phase changes.
 */
package jp.dranobex.rreplay.phase;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.Set;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.app.GameManager;
import jp.dranobex.rreplay.app.ScreenLayout;
import jp.dranobex.rreplay.data.JsonObject;
import jp.dranobex.rreplay.data2.VoiceList;
import jp.dranobex.rreplay.render.BackgroundType;

/**
 * ホーム画面のコントローラ
 */
public final class HomePhase extends BasePhase implements LayoutRects
{
	/**
	 * boolean型のスクリプト実行制御フラグ
	 */
	private boolean scriptStarted = false;
	
	/**
	 * ゲーム共通画面の表示
	 */
	private ScreenLayout screenLayout;

	/**
	 * ホーム画面を表示
	 * @param activity 親画面となるメインActivity
	 */
	public HomePhase(MainActivity activity)
	{
		super(activity);
		this.screenLayout = this.activity.screenController;
		phase = GamePhase.PHASE_HOME;
	}

	/**
	 * 表示中の女の子を前後に切り替える
	 * @param n 移動量（-1:前、1:次）
	 */
	private void moveGirl(int n)
	{
		String girl = activity.accountManager.getCurrentGirlId(); // 表示中の女の子のキーを取得

		final GameManager gs = activity.accountManager;
		final int loginIndex = gs.mainData.indexOf(girl); // 表示中の女の子の位置
		final int count = activity.accountManager.getGirlCount();

		// The current girl's position in mainData plus n gives the new index, wrapping at both
		// ends: with 5 girls, 4 + 1 = 5 becomes 0 and 0 - 1 = -1 becomes 4.
		int index = loginIndex + n; // 1足して次へ / 1引いて前へ
		
		// 端まで来たら反対側へ回り込む
		if (index == count) index = 0;
		if (index == -1) index = count - 1;
		
		girl = activity.accountManager.mainData.keyAt(index);
		// Switching goes through openScript, so it does nothing while a model is still loading.
		openScript(girl); // 新しいスクリプトを開く
	}
	
	/**
	 * 女の子のモデルを開く
	 * @param girl 女の子のキー（"RR01" または "RR01S1" の形式）
	 */
	private void openScript(String girl)
	{
		if (girl == null) girl = "RR01"; // NULLの場合は最初の女の子
		
		final GameManager gs = activity.accountManager;
		
		// All loading work, including the input lock, is skipped while a model load is in
		// progress, so a second request during a load has no effect.
		if (gameData.loadState <= 0)
		{
			activity.lockInput(); // タッチイベント無効
			
			String key = girl; // キーを格納
			String motion = "";	// モーションを格納
			
			// A four-character key such as "RR02" takes its motion from the girl's costume id; a
			// longer key is split, so "RR01S1" gives key "RR01" and motion "S1".
			if (key.length() == 4)	{ motion = gs.getCostumeId(key); } // キーに対応するモーションを取得
			else					{ motion = key.substring(4); key = girl.substring(0, 4); } // 女の子番号(RR01)とモーション(S1～)に分割
			
			if (key.length() == 0) key = "RR01";   // 女の子番号が取得出来なかったらRR01にする
			if (motion.length() == 0) motion = "S1";  // モーションが取得出来なかったらS1にする
	
			gs.loadTapData(key); // タップデータをロードする
			
			String voiceInfo = gs.getLive2dInfo(key, motion); // 女の子番号とモーションからボイス情報を受け取る
			// Voice data is built only when the key and motion pair returns non-empty info.
			if (voiceInfo != null && voiceInfo.length() > 0)
			{
				new VoiceList(voiceInfo); // ボイスデータを生成
				GameManager.isSupported();
			}

			// The start is queued before the model load, and the model is named by key plus
			// motion.
			activity.screenController.gameView.queueStart();

			gameData.loadModel(key + motion); // "RR01S1"
			
			activity.setViewVisibility(View.VISIBLE); // 描画Viewを表示

			activity.unlockInput(); // タッチイベント有効
			
			// The key is stored as both the current and the home girl, so moveGirl and later
			// HOME_START steps begin from this girl.
			gs.setCurrentGirlId(key);
			gs.setHomeGirl(key);
		}
	}

	/**
	 * タッチ位置に応じた処理を実行
	 * @param event MotionEventを引数にする
	 * @param x X座標
	 * @param y Y座標
	 */
	@Override
	public final void onTouch(MotionEvent event, float x, float y)
	{
		// Touches are handled only while the drawing view is not invisible, input is unlocked and
		// no model is loading.
		if (	touchView.getVisibility() != View.INVISIBLE
			&&	activity.isInputLocked() == false
			&&	gameData.loadState <= 0)
		{
			// Layout areas are in model coordinates, so the raw position is converted, with Y
			// first made relative to the view's top.
			float modelX = touchView.screenToModelX(event.getX()); // タッチ位置のX座標をモデル座標に変換
			float modelY = touchView.screenToModelY(event.getY() - touchView.getTop()); // タッチ位置のY座標をモデル座標に変換

			final String girl = activity.accountManager.getCurrentGirlId(); // 表示されている女の子

			if (	activity.gameView.getArea("girlsSelectLeftArrowDst") != null
				&&	activity.gameView.getArea("girlsSelectLeftArrowDst") != null)
			{
				if (activity.gameView.getArea("girlsSelectLeftArrowDst").contains(modelX, modelY))
				{ // 左矢印を押されたら
					activity.lockInput(); // タッチイベント無効
					activity.uiController.playSe(5, false);
					moveGirl(-1); // 前の女の子へ
				}
				else if (activity.gameView.getArea("girlsSelectrightArrowDst").contains(x, modelY))
				{ // 右矢印を押されたら
					activity.lockInput();
					activity.uiController.playSe(5, false);
					moveGirl(1); // 次の女の子へ
				}
				else if (activity.gameView.getArea("homeViewNextDateInfoDst").contains(modelX, modelY))
				{ // 次のデート/エンディングは？
					// The next-date area acts only while no dialog is showing, and only when the
					// girl's value contains "DATE" or "ENDING".
					if (activity.connectivityChecker.isDialogShowing() == false)
					{
						String nextUrl = gameSession.getGirlImage(girl);
						if (nextUrl.indexOf("DATE") != -1 || nextUrl.indexOf("ENDING") != -1)
						{ // 内容に"DATE"または"ENDING"が含まれていたら
							// For a date or ending, the girl id goes into an exchange-confirm URL,
							// which is then routed through the activity's URL handling.
							nextUrl = gameSession.api.toAbsoluteUrl("/items/exchange_confirm?girl_id=" + girl + "&item_id=8&layout=popup&se=001&nc=1");
							activity.handleUrl(nextUrl); // URLを開く
						}
					}
				}
				else if (activity.uiController.isVoicePlaying() == false)
				{ // ボイスが停止しているなら
					// Tap regions are tried only while no voice is playing, so a touch cannot
					// start a motion over a running voice.
					final Map<RectF, String> tapList = gameSession.getTapListMap(); // タップ領域とURLの対応を取得

					if (tapList != null)
					{ // 取得出来たら
						Set<RectF> keySet = tapList.keySet(); // 座標群をキーとして取得
						
						// Tap regions use their own vertical mapping: the model-space touch Y is
						// shifted by the renderer's modelY and scaled by its modelScale, so the
						// hit test follows the model's current position and zoom.
						float testY = 170.0f + (touchView.screenToModelY(event.getY() - touchView.getTop()) + (touchView.getRenderer().modelY + 40.0f)) * (0.47f / touchView.getRenderer().modelScale);
						
						// The map's iteration order is not fixed, so the catch-all "ETC" region is
						// held back and tested after all others; a touch inside both a specific
						// region and ETC plays the specific one.
						RectF dateRect = null; // "ETC"の領域は最後に判定する
						for (RectF rect : keySet)
						{ // 座標群分の処理
							if (tapList.get(rect).equals("ETC"))
							{
								dateRect = rect;
							}
							else
							{
								if (rect.contains(modelX, testY))
								{ // 指定された座標にタッチしたら対応するURLを開く
									String url = tapList.get(rect);
									System.out.printf("------- x:%f y:%f %s ------\n", modelX, testY, url);
									// The region's value is passed to the game view as a motion
									// name, and the first hit ends the touch.
									activity.gameView.playMotion(url);
									return;
								}
							}
						}
						
						if (dateRect != null)
						{
							if (dateRect.contains(modelX, testY))
							{
								String url = tapList.get(dateRect);
								System.out.printf("------- x:%f y:%f %s ------\n", modelX, testY, url);
								activity.gameView.playMotion(url);
								return;
							}
						}
						
						// Reached only when no tap region matched the touch.
						super.onTouch(event, x, y);
					}
				}
			}
		}
	}

	@Override
	public final void onEnter(String url)
	{
		super.onEnter(url);

		gameSession.loadGirls();
		
		activity.screenController.createLayers(); // 画面表示用のレイヤーを作成する

		// Only the step is queued here; the model itself is opened when onRequest receives
		// HOME_START.
		activity.phaseManager.requestStep(GamePhase.HOME_START, 0);
		
		activity.setOverlayEnabled(true);

		// A url containing "Result:" marks a return from a result screen: the main web view is
		// shown with the home URL and input stays locked. Otherwise scriptStarted is set so that
		// HOME_START shows the drawing view once the model is open.
		if (url.indexOf("Result:") >= 0)
		{ // リザルトから戻ってきた場合はメインWebViewを開く
			screenLayout.setMainVisible(true);

			activity.lockInput(); // タッチイベント無効

			final String navUrl = gameSession.getHomeUrl();
			activity.requestUrl(navUrl);
			
			activity.screenController.updateMenuState("");
		}
		else
		{
			scriptStarted = true;
			
			activity.screenController.setMainVisible(false); // メインWebViewを非表示
			activity.screenController.updateMenuState("/girls/girls");
		}
		// The drawing view starts hidden either way; HOME_START makes it visible only when
		// scriptStarted is set.
		activity.setViewVisibility(View.INVISIBLE); // 描画Viewを非表示
	}

	/**
	 * リクエストを受け取る場合の処理
	 */
	@Override
	public final void onRequest(GamePhase event, String url)
	{
		switch (event)
		{
		case HOME_START: // ホーム画面の読み込み
			gameSession.loadUser(null);
			
			activity.uiController.playBgm("BGM/RR_BGM02.mp3");
			
			/* 背景画像表示 */
			activity.screenController.gameView.queueBackground("BG15_1", BackgroundType.BACKGROUND, false);
			activity.screenController.gameView.queueFadeIdle();
			
			// Model state is reset before openScript, so the new model starts with no lip sync, a
			// fade value of 1.0 with fading on, and secondary motion 0.
			activity.soundPlayer.resetLipSync();
			activity.soundPlayer.setFadeValue(1.0f);
			activity.soundPlayer.setFading(true);
			activity.soundPlayer.setSecondaryMotion(0);
			
			final String girl = gameSession.getHomeGirlId();

			openScript(girl);
			gameSession.loadTapData(girl); // タップデータをロードする
			
			if (scriptStarted) activity.setViewVisibility(View.VISIBLE); // 描画Viewを表示
			
			break;
		case HOME_CHANGE:
			// The key may be a bare girl number such as "RR01" or include a motion such as
			// "RR01S1"; openScript splits it.
			openScript(url); // urlにはキーが入っている
			break;
		case HOME_VISITOR:
			activity.setOverlayEnabled(false);
			
			activity.screenController.setMainVisible(false); // メインWebViewを非表示

			activity.screenController.updateMenuState("");
			
			// The visitor URL is handed to the profile display, and the girl key it returns is the
			// model that is opened.
			final String newKey = screenLayout.showVisitorProfile(url); // 表示する女の子のキーを受け取って
			openScript(newKey);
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
		// Hides the view, resets the queued fade and the model fading, stops and resets the model,
		// clears the layers and overlay, and stops the BGM.
		activity.setViewVisibility(View.INVISIBLE);
		
		activity.screenController.gameView.queueFadeReset();
		activity.soundPlayer.setFading(false);
		
		if (gameData != null)
		gameData.stopAnimation();
		
		gameData.reset();

		screenLayout.clearLayers(); // 使用しているレイヤーをクリア
		
		activity.setOverlayEnabled(false);
		
		activity.uiController.stopBgm();
	}

	/**
	 * URLを解析し、遷移先に応じた処理を行う
	 * @param url 遷移先URL
	 * @return 処理しなかった場合はfalse
	 */
	@Override
	public final boolean handleUrl(String url)
	{
		// The URL is made absolute, parsed into controller, action and query values, and rebuilt.
		// Later substring checks run on the rebuilt URL, while fullUrl keeps the absolute form for
		// browsers and dialogs.
		final String fullUrl = gameSession.api.toAbsoluteUrl(url);
		final JsonObject map = gameSession.parseUrl(fullUrl); // URLを解析
		url = GameManager.buildUrl(map); // 解析結果からURLを再構成
		
		final String controller = map.getString("/controller");
		final String action = map.getString("/action");
		String layout = map.getString("layout");
		
		// se is one-based: se=3 plays sound effect index 2, and a missing or zero se plays
		// nothing.
		int se = map.containsKey("se") ? Integer.valueOf(map.getString("se")) : 0;

		if (se != 0)
		{ // SEが指定されていたら再生
			activity.uiController.playSe(se - 1, false);
		}

		// A missing layout defaults to popup while a dialog is open, and to main otherwise.
		if (layout == null || layout.length() == 0)
		{ // layoutの値がnullか空なら
			if (activity.connectivityChecker.isDialogOpen())
			{
				layout = "popup";
			}
			else
			{
				layout = "main";
			}
		}
		
		// An action of close only dismisses the dialog and ends. A layout of close dismisses it
		// and then continues as a main-layout URL.
		if (action.equals("close"))
		{ // actionが"close"ならPOPUPを消す
			activity.connectivityChecker.dismissDialog();
			return true;
		}

		if (layout.equals("close"))
		{ // layoutが"close"ならPOPUPを消してmain扱いにする
			activity.connectivityChecker.dismissDialog();
			layout = "main";
		}
		
		boolean extern = layout.equals("external");
		
		// URLs the api does not recognise as its own are forced external, unless the store layout
		// or the setting action branch takes them first.
		if (!activity.accountManager.api.isGsOrCaUrl(fullUrl))
		{ // 対象外のURLは外部ブラウザで開く
			extern = true;
		}

		boolean isScript = action.equals("script_view") || action.equals("script_redirect");
		
		// The girls page counts as a script request when neither the main web view nor a popup is
		// showing.
		if (url.indexOf("/girls/girls") >= 0 && screenLayout.isMainVisible() == false && screenLayout.isPopupShowing() == false)
		{
			isScript = true;
		}

		// Branches that show their own dialog set keepView. The others, unless they return early,
		// fall through to the final switch between the drawing view and the main web view.
		boolean keepView = false; // trueなら最後の表示切り替えを行わない
		
		if (layout.equals("store"))
		{
			activity.connectivityChecker.openCarChat();
			keepView = true;
		}
		else if (action.equals("setting"))
		{
			activity.connectivityChecker.showSettingDialog();
			keepView = true;
		}
		else if (extern || layout.equals("exit"))
		{ // layoutが"external" or "exit"なら外部で開く
			// If no app can open the URL, the failure is ignored; an exit layout still finishes
			// the activity afterwards.
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl));
			try
			{
				activity.startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				// 開けるアプリがない場合は何もしない
			}
			
			if (layout.equals("exit"))
			{ // layoutが"exit"なら終了
				activity.finish();
			}
			return true;
		}
		else if (layout.equals("reboot"))
		{
			activity.requestPhase(GamePhase.PHASE_BOOT, "");
			return true;
		}
		else if (isScript)
		{
			String girl = "";
			
			if (map.containsKey("girl_id"))
			{
				girl = map.getString("girl_id");
			}
			
			// For a plain girl id (no dot) with no visit_id, an updateActionNum result of 0 opens
			// an item-use confirmation instead of the talk.
			if (girl.indexOf(".") == -1 && map.containsKey("visit_id") == false)
			{
				if (girl.length() == 0)
				{
					girl = activity.accountManager.getHomeGirlId();
				}
				
				if (gameSession.updateActionNum() == 0)
				{ // アクション数が無い場合はアイテム使用確認を開く
					url = gameSession.api.toAbsoluteUrl("/items/use_confirm?item_id=1&layout=popup&height=60");
					
					activity.requestUrl(url);
					
					return true;
				}
			}
			
			// While a model is loading, the URL counts as handled and the phase does not change.
			if (gameData.loadState > 0)
			{ // ロード中なら処理しない
				return true;
			}
			
			// script_view, script_redirect and the girls page are all rewritten to
			// girls/script_view before the talk phase receives the URL.
			map.setValue("/controller", "girls");
			map.setValue("/action", "script_view");
			
			url = GameManager.buildUrl(map);
			
			activity.lockInput(); // タッチイベント無効
			
			activity.requestPhase(GamePhase.PHASE_TALK, url);
			
			isScript = true;
		}
		else if (url.indexOf("/visitors?") >= 0)
		{
			activity.screenController.setMainVisible(false); // メインWebViewを非表示
			activity.setViewVisibility(View.INVISIBLE); // 描画Viewを非表示
			
			activity.connectivityChecker.dismissDialog();

			activity.setOverlayEnabled(true);
			
			// The visitor URL comes back to onRequest as a HOME_VISITOR step, which opens the
			// visitor's girl.
			requestQueue.sendRequest(GamePhase.REQUEST_STEP, GamePhase.HOME_VISITOR, fullUrl, 10);
			return true;
		}
		else if (url.indexOf("/submenus/submenu") != -1)
		{
			activity.connectivityChecker.showSettingDialog();
			keepView = true;
		}
		else if (url.indexOf("/submenus/status") != -1)
		{
			activity.connectivityChecker.showShopDialog();
			keepView = true;
		}
		else if (layout.equals("popup"))
		{
			activity.connectivityChecker.showWebDialog(fullUrl);
			keepView = true;
		}
		else if (controller.equals("girls") && layout.equalsIgnoreCase("live2D"))
		{
			// A live2D layout on the girls controller reloads the home girl through a HOME_CHANGE
			// step and then queues HOME_INFO.
			activity.lockInput(); // タッチイベント無効
			
			final String girl = gameSession.getHomeGirlId();
			
			requestQueue.sendRequest(GamePhase.REQUEST_STEP, GamePhase.HOME_CHANGE, girl, 0);
				
			screenLayout.updateMenuState("/girls/girls");
			
			requestQueue.requestStep(GamePhase.HOME_INFO, 100);
					
			isScript = true;
		}
		else if (url.startsWith("/alarm"))
		{
			activity.connectivityChecker.showAlarmDialog();
			keepView = true;
		}
		else
		{
			// A URL that does not contain the api base (the absolute form of an empty path)
			// returns false with the overlay on, as not handled. Any other URL opens through the
			// activity while a dialog shows, and in the main web view otherwise.
			final String curUrl = gameSession.api.toAbsoluteUrl("");
			
			if (fullUrl.lastIndexOf(curUrl) == -1)
			{
				activity.setOverlayEnabled(true);
				return false;
			}
			
			if (activity.connectivityChecker.isDialogShowing())
			{
				activity.requestUrl(url);
			}
			else
			{
				screenLayout.mainWebView.handleUrl(url);
			}
		}
				
		if (!keepView)
		{
			activity.connectivityChecker.dismissDialog(); // POPUPWebViewを削除
			
			// Script requests show the drawing view and unlock input. All others show the main web
			// view and hide the drawing view.
			if (isScript)
			{
				screenLayout.setMainVisible(false); // mainWebViewを非表示にする
				activity.setViewVisibility(View.VISIBLE); // 描画Viewを表示
				activity.unlockInput(); // タッチイベント有効化
			}
			else
			{
				screenLayout.setMainVisible(true);
				activity.setViewVisibility(View.INVISIBLE); // 描画Viewを非表示
			}
			
			screenLayout.removePopupWebView();
		}

		return true;
	}
}
