/*
 * Lists request kinds, top-level phases and per-area steps that MainActivity hands to the phase
 * handler; NONE fills an unused phase argument, as in MainActivity.requestUrl.
 */
package jp.dranobex.rreplay;

/**
 * 各フェイズの定義ファイル
 *
 */

public enum GamePhase
{
	// リクエスト
	REQUEST_URL, REQUEST_PHASE, REQUEST_STEP, REQUEST_SCRIPT, REQUEST_OPERATE_CHECK,

	// 各フェイズ
	PHASE_NONE, PHASE_BOOT, PHASE_SPLASH, PHASE_OP_MOVIE, PHASE_TITLE, PHASE_TUTORIAL, PHASE_HOME, PHASE_MAIN, PHASE_TALK, PHASE_DOWNLOAD,

	// Tutorials
	TUTORIAL_INPUT_PASS, TUTORIAL_STEP, TUTORIAL_END,

	// Title
	TITLE_SEC, TITLE_START_UP, TITLE_END,

	// Talk
	TALK_DOWNLOAD_TO_TELOP, TALK_SCRIPT_TO_HOME,

	// HOME
	HOME_START, HOME_VISITOR, HOME_CHANGE, HOME_INFO,

	// Scripts
	SCRIPT_LOADING, SCRIPT_WAIT_OUT, SCRIPT_RESUME, SCRIPT_BGM_WAIT,

	BGM_RESUME,

	// 空欄のフェイズ
	NONE,
}
