/*
 * The base class for the web clients. It caches, for subclasses, the activity's sound player as a
 * CharacterController, the account manager as a GameManager, and the screen controller reached
 * through the character's activity. It unlocks input when a page finishes. On a load error it
 * dismisses the connectivity dialog and turns the overlay off before unlocking.
 */
package jp.dranobex.rreplay.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.app.GameManager;
import jp.dranobex.rreplay.app.ScreenLayout;
import jp.dranobex.rreplay.character.CharacterController;

public abstract class WebClientBase extends WebViewClient implements LayoutRects {

	protected GameManager gameManager;

	protected MainActivity activity;

	protected CharacterController character;

	protected ScreenLayout screenLayout;

	public WebClientBase(final MainActivity activity) {
		this.activity = activity;
		character = this.activity.soundPlayer;
		gameManager = this.activity.accountManager;
		screenLayout = character.activity.screenController;
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		// The subclasses call super first, so input is unlocked before their own page handling
		// runs.
		activity.unlockInput();
	}

	@Override
	public void onReceivedError(final WebView view, final int errorCode, final String description,
	        final String failingUrl) {
		activity.connectivityChecker.dismissDialog();
		activity.setOverlayEnabled(false);
		activity.unlockInput();
	}
}
