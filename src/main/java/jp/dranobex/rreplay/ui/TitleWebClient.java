/*
 * The web client for the title page. Each finished page is scrolled to the top, the overlay is
 * turned off and focus is requested. A URL containing _result also reloads the account manager.
 * Navigation goes first to activity.handleUrl, and URLs it does not claim load in this view.
 */
package jp.dranobex.rreplay.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;

import jp.dranobex.rreplay.MainActivity;

public final class TitleWebClient extends WebClientBase {

	public TitleWebClient(final MainActivity context) {
		super(context);
	}

	@Override
	public final void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
		// pageUp(true) jumps to the top of the page rather than scrolling by one page.
		view.pageUp(true);
		activity.setOverlayEnabled(false);
		view.requestFocus(View.FOCUS_DOWN);
		url.indexOf("keyboard=");
		if (url.indexOf("_result") >= 0) {
			activity.accountManager.reload();
		}
	}

	@Override
	public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// Returns true for URLs handleUrl takes; the others load in this view.
		final boolean handled = activity.handleUrl(url);
		if (!handled) {
			view.loadUrl(url);
		}
		return handled;
	}
}
