package jp.dranobex.rreplay.ui;

import android.graphics.Bitmap;
import android.webkit.WebView;

import jp.dranobex.rreplay.MainActivity;

public final class InterceptingWebClient extends WebClientBase {

	public InterceptingWebClient(final MainActivity context) {
		super(context);
	}

	@Override
	public final void onPageFinished(final WebView view, final String url) {
		super.onPageFinished(view, url);
	}

	@Override
	public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		view.stopLoading();
		// The cast is unconditional, so this client must be set only on a WebContentView.
		WebContentView content = (WebContentView) view;
		boolean handled = activity.handleUrl(url);
		if (!handled) {
			view.loadUrl(url);
			handled = content.handleUrl(url);
		}
		// True when the activity's or the view's handleUrl claimed the URL, so the WebView does not load it
		// again.
		return handled;
	}
}
