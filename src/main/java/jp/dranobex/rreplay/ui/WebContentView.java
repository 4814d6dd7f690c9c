/*
 * A WebView that shows pages fetched through the account manager's API rather than loading them
 * itself, and that adds an authorization header when it does load a URL for the game's own hosts.
 * handleUrl resolves a URL to HTML. A response starting with Location: is followed by asking the
 * activity to request the new URL, up to ten redirects in a row; any other response is loaded with
 * the absolute URL as its base. currentUrl tracks the last page shown, so reload can request it
 * again. Every URL except a data: URL gets a timestamp parameter, so cached copies are not reused.
 */
package jp.dranobex.rreplay.ui;

import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.app.ApiClient;
import jp.dranobex.rreplay.data.JsonObject;

public class WebContentView extends WebView implements LayoutRects {
	public static boolean isHistoryEnabled() {
		return false;
	}
	public MainActivity activity;
	private String previousUrl;
	private String currentUrl;
	private int redirectCount;

	public WebContentView(MainActivity activity) {
		super(activity);
		previousUrl = "";
		currentUrl = "";
		redirectCount = 0;

		this.activity = activity;
		getSettings().setJavaScriptEnabled(true);
		setVerticalScrollbarOverlay(true);
	}

	private static String appendCacheBuster(String url) {
		if (!url.startsWith("data:")) {
			// The value is in seconds since the epoch, so requests within the same second share
			// it. An existing query string gets &rt=..., otherwise ?rt=... is added.
			String cacheBuster = "rt="+String.valueOf(System.currentTimeMillis() / 1000L);
			if (url.indexOf("?") >= 0) {
				url += "&"+cacheBuster;
			} else {
				url += "?"+cacheBuster;
			}
		}
		return url;
	}

	public final void clearPage() {
		previousUrl = "";
		currentUrl = "";
		loadData("<html></html>", "text/html", "utf-8");
	}

	public final boolean handleUrl(String url) {
		JsonObject json = activity.accountManager.parseUrl(url);
		activity.markTouched();
		String serviceName = json.getString("/action");
		if (json.equals("info_friend")) {
			boolean friendInfo = activity.accountManager.friendInfo;
		}
		if (serviceName.equals("info_present")) {
			boolean presentInfo = activity.accountManager.presentInfo;
		}
		if (serviceName.equals("info_system")) {
			boolean systemInfo = activity.accountManager.systemInfo;
		}
		if (serviceName.equals("news")) {
			boolean newsEnabled = activity.accountManager.eventInfo;
		}

		String response = activity.accountManager.api.resolveResource(url);
		if (response.length() == 0) {
			activity.showAlert(1001011, currentUrl);
			activity.setOverlayEnabled(false);
			return false;
		}

		if(response.startsWith("Location:")) {
			// The counter resets only on a non-redirect response, so an eleventh Location: answer
			// in a row stops the chain and returns false.
			redirectCount++;
			if (redirectCount > 10) {
				return false;
			}

			// Nine characters skip the Location: prefix; the new URL goes to the activity and
			// handleUrl returns false.
			String newUrl = response.substring(9).trim();
			activity.requestUrl(newUrl);

		} else {
			redirectCount = 0;

			if (url.indexOf("_result") >= 0)
				activity.accountManager.reload();

			if (json.get("/controller").equals("news")) {
				response = activity.accountManager.updateTabImages(json, response);
			}

			url = ApiClient.toAbsoluteUrl(url);
			loadDataWithBaseURL(appendCacheBuster(url), response, "text/html", "utf-8", "");
			previousUrl = currentUrl;
			currentUrl = url;
			return true;
		}

		return false;
	}

	@Override
	public void loadUrl(String url) {
		Map<String, String> map = new HashMap<String,String>();
		// The account's authorization goes only to the game's own hosts.
		String host = Uri.parse(url).getHost();
		if (ApiClient.gsHost.equals(host) || ApiClient.caHost.equals(host)) {
			map.put("Authorization", ApiClient.buildAuthHeader("GET", url));
		}
		if (url.startsWith("http://")) {
			currentUrl = url;
		}
		super.loadUrl(appendCacheBuster(url), map);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void reload() {
		previousUrl = "";
		// A page is requested again only when currentUrl is non-empty and its host is known.
		// currentUrl is then cleared, so a second reload does nothing until currentUrl is set
		// again.
		if (currentUrl != null && currentUrl.length() != 0 &&
		activity.accountManager.api.isKnownHost(currentUrl)) {
			activity.requestUrl(currentUrl);
			currentUrl = "";
		}
	}
}
