/*
 * The web client for the replay page. URL navigation goes first to activity.handleUrl. When a page
 * finishes loading, its URL decides how the overlay, the layout, the menu and the account manager
 * are updated.
 */
package jp.dranobex.rreplay.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import jp.dranobex.rreplay.MainActivity;

public final class ReplayWebClient extends WebClientBase {

	public ReplayWebClient(final MainActivity context) {
		super(context);
	}

	@Override
	public final void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		// data: URLs skip all of this, so the overlay and layout stay as they were.
		if (url.indexOf("data:") < 0) {
			activity.setOverlayEnabled(false);
			// Pages under /visitors only turn the overlay off; every other page also shows the
			// main layout, hides the activity's view and updates the menu.
			if (url.indexOf("/visitors") < 0) {
				screenLayout.setMainVisible(true);
				activity.setViewVisibility(View.INVISIBLE);
				screenLayout.updateMenuState(url);
				// A URL containing _result also reloads the account manager.
				if (url.indexOf("_result") >= 0) {
					activity.accountManager.reload();
				}
			}
		}
	}

	@Override
	public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// While a dialog is showing, every URL is swallowed; otherwise URLs that handleUrl
		// rejects are loaded in this view.
		view.stopLoading();
		boolean handled = false;
		if (activity.connectivityChecker.isDialogShowing()) {
			handled = true;
		} else {
			handled = activity.handleUrl(url);
			if (!handled) {
				view.loadUrl(url);
			}
		}
		return handled;
	}
}
