package com.tallerex.dranobex.sdk.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.tallerex.dranobex.sdk.android.DrawableIds;
import com.tallerex.dranobex.sdk.android.LayoutIds;
import com.tallerex.dranobex.sdk.android.ResourceIds;
import com.tallerex.dranobex.sdk.android.StringIds;
import com.tallerex.dranobex.sdk.android.core.ApiRequest;
import com.tallerex.dranobex.sdk.android.core.AuthManager;
import com.tallerex.dranobex.sdk.android.core.ImageUploader;
import com.tallerex.dranobex.sdk.android.helper.SdkUtils;
import jp.dranobex.chat.ChatMarker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * The WebView, progress bar and overlay are looked up through AuthManager.resolveId on each use,
 * so each lookup needs the layout chosen in onCreate to contain that view. webClient and
 * currentUrl are public and filled in onCreate only when they are null.
 */
public class BsmoWebActivity extends BsmoBaseActivity {
	/** url */
	public String currentUrl;
	
	// ヘッダーボタンの表示・非表示
	public boolean hideHeaderButton;
	
	/**
	 * Set in onCreate: the sandbox dashboard layout when AuthManager reports sandbox mode, the
	 * regular dashboard layout otherwise.
	 */
	public int layoutId;
	
	private boolean pendingFlag = false;
	
	/**
	 * Stays null until onCreate builds it; hideMenu and the click handlers call isShowing on it,
	 * so they must not run before onCreate.
	 */
	MenuPopupWindow menuPopup = null;
	
	// Cameraで取得したURI
	Uri cameraUri = null;
	
	// ログアウト状態
	boolean loggedOut = false;
	
	// クライアント
	public BsmoWebViewClient webClient;
	
	private ChatMarker chatMarker = null;
	
	/**
	 * タイムラインへ遷移
	 */
	public void openTimeline() {
		// Each open method sends a fixed dashboard address, which differs only in its "to" query
		// value, through handleUrl. When SdkUtils.isDranobexUrl accepts it, the address gets the
		// billing and dashboard headers. The menu is then closed if it is showing.
		String url = "https://www.dashboard.example/m/dashboard/?to=timeline";
		WebView webView = (WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView));
		handleUrl(webView, url);
		hideMenu();
	}

	/**
	 * アプリジャンルへ遷移
	 */
	public final void openApps() {
		String url = "https://www.dashboard.example/m/dashboard/?to=apps";
		WebView webView = (WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView));
		handleUrl(webView, url);
		hideMenu();
	}

	/**
	 * ガチャへ遷移
	 */
	public final void openGacha() {
		String url = "https://www.dashboard.example/m/dashboard/?to=gacha";
		WebView webView = (WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView));
		handleUrl(webView, url);
		hideMenu();
	}

	/**
	 * ショップへ遷移
	 */
	public final void openStore() {
		String url = "https://www.dashboard.example/m/dashboard/?to=store";
		WebView webView = (WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView));
		handleUrl(webView, url);
		hideMenu();
	}

	/**
	 * フレンドへ遷移
	 */
	public final void openFriends() {
		String url = "https://www.dashboard.example/m/dashboard/?to=friends";
		WebView webView = (WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView));
		handleUrl(webView, url);
		hideMenu();
	}

	/**
	 * ピープへ遷移
	 */
	public final void openPeep() {
		String url = "https://www.dashboard.example/m/dashboard/?to=peep";
		WebView webView = (WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView));
		handleUrl(webView, url);
		hideMenu();
	}

	/**
	 * フォローへ遷移
	 */
	public final void openFollow() {
		String url = "https://www.dashboard.example/m/dashboard/?to=follow";
		WebView webView = (WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView));
		handleUrl(webView, url);
		hideMenu();
	}

	/**
	 * チャットへ遷移
	 */
	public final void openChat() {
		String url = "https://www.dashboard.example/m/dashboard/?to=chat";
		WebView webView = (WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView));
		handleUrl(webView, url);
		hideMenu();
	}

	/**
	 * プロフィールへ遷移
	 */
	public final void openMyProfile() {
		String url = "https://www.dashboard.example/m/dashboard/?to=myprofile";
		WebView webView = (WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView));
		handleUrl(webView, url);
		hideMenu();
	}

	/**
	 * アバターへ遷移
	 */
	public final void openAvatar() {
		String url = "https://www.dashboard.example/m/dashboard/?to=avatar";
		WebView webView = (WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView));
		handleUrl(webView, url);
		hideMenu();
	}

	/**
	 * メニューを閉じる
	 */
	public final void closeMenu() {
		hideMenu();
	}

	/**
	 * コインショップへ遷移
	 */
	public final void openCoinShop() {
		// Unlike the other open methods, the coin shop page goes to another app through
		// ACTION_VIEW instead of the WebView, and the menu is left as it is.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.dashboard.example/m/store/coin_buy.htm"));
		startActivity(intent);
	}

	/**
	 * Imageをupload (onActivityResult 用
	 */
	private void uploadImage(Uri uri) {
		// The user id saved in preferences is required for the upload. Each failure below shows
		// the upload error dialog, hides the progress bar that onActivityResult made visible, and
		// stops.
		String userId = SdkUtils.getPrefs().getString("userId", null);
		if (uri == null || uri.toString().length() == 0 || userId == null) {
			SdkUtils.showDialog(null, getString(AuthManager.getInstance().resolveId(StringIds.imageUploadError)));
			if (webClient.progressBar != null) {
				webClient.progressBar.setVisibility(View.INVISIBLE);
			}
			return;
		}
		// 選択したImageのcontentUri
		Cursor cursor = managedQuery(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			SdkUtils.showDialog(null, getString(AuthManager.getInstance().resolveId(StringIds.imageUploadError)));
			if (webClient.progressBar != null) {
				webClient.progressBar.setVisibility(View.INVISIBLE);
			}
			return;
		}
		
		// imagePathを取得して圧縮
		int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// The content URI is resolved to a file path from the DATA column of the first row;
		// compressImage then reads that path directly.
		cursor.moveToFirst();
		String imgPath = cursor.getString(columnIndex);
		String filePath = compressImage(imgPath);
		// compressImage returns null only when writing the shrunk copy fails.
		if (filePath == null) {
			SdkUtils.showDialog(null, getString(AuthManager.getInstance().resolveId(StringIds.imageUploadError)));
			if (webClient.progressBar != null) {
				webClient.progressBar.setVisibility(View.INVISIBLE);
			}
			return;
		}
		// image upload apiの呼び出し
		ImageUploader imageUploader = new ImageUploader();
		// The outcome is reported to UploadResultCallback, which is given this activity.
		imageUploader.uploadImage(userId, filePath, new UploadResultCallback(this));
	}



	/**
	 * URLの種類に応じて読み込み・外部アプリ起動を振り分ける
	 */
	final boolean handleUrl(final WebView webView, String url) {
		// リクエストヘッダー用のパラメータ
		HashMap<String, String> params = new HashMap<String, String>();
		
		// Checks run in a fixed order and the first match wins. mailto, tel and market go to other
		// apps. file addresses are rewritten to the dashboard host. app and the configured app
		// scheme are handled in place. Dashboard-host pages load in the WebView. Anything left
		// goes to another app. The params map is sent as extra request headers on loadUrl.
		if (url.startsWith("mailto:")) {
			Uri uri = Uri.parse(url);
			startOrShowAppOpenError(new Intent(Intent.ACTION_SENDTO, uri));

		} else if (url.startsWith("tel:")) {
			Uri uri = Uri.parse(url);
			startOrShowAppOpenError(new Intent(Intent.ACTION_DIAL, uri));

		} else if (url.startsWith("market://")) {
			Uri uri = Uri.parse(url);
			startOrShowAppOpenError(new Intent(Intent.ACTION_VIEW, uri));

		} else if (url.startsWith("file://")) {
			if (url.startsWith("file:///m/dashboard/")) {
				// Billing headers go in first and dashboard headers second, so on a clash the
				// dashboard value wins; the chara_db case below then overrides consumerkey with
				// the string resource.
				params.putAll(billingParams());
				params.putAll(dashboardParams());
				StringBuffer sb = new StringBuffer();
				sb.append("https://");
				sb.append("www.dashboard.example");
				sb.append(url.replaceFirst("file://", ""));
				if (url.startsWith("file:///m/dashboard/?to=timeline_db")) {
					sb.append("&key=");
					sb.append(getString(AuthManager.getInstance().resolveId(StringIds.timelineKey)));
				}
				else if (url.startsWith("file:///m/dashboard/?to=chara_db")) {
					params.put("consumerkey", getString(AuthManager.getInstance().resolveId(StringIds.consumerKey)));
				}
				url = sb.toString();
				
				if (webClient.progressBar != null) {
					webClient.progressBar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(url, params);
			} else if (url.startsWith("file:///m/")) {
				StringBuffer sb = new StringBuffer();
				sb.append("http://");
				sb.append("www.dashboard.example");
				sb.append(url.replaceFirst("file://", ""));
				url = sb.toString();
				if (webClient.progressBar != null) {
					webClient.progressBar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(url, params);
			} else {
				if (webClient.progressBar != null) {
					webClient.progressBar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(url, params);
			}

		} else if (url.startsWith("app://")) {
			// The chooser offers camera, gallery and cancel; ImageSourceDialogListener handles the
			// choice and receives the full URL.
			if (url.startsWith("app://image")) {
				// Imageの取得元を選択するダイアログの表示
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(AuthManager.getInstance().resolveId(StringIds.imageDialogTitle)));
				
				builder.setItems(
						new CharSequence[] {
								getString(AuthManager.getInstance().resolveId(StringIds.imageDialogCamera)),
								getString(AuthManager.getInstance().resolveId(StringIds.imageDialogGallery)),
								getString(AuthManager.getInstance().resolveId(StringIds.imageDialogCancel)), },
								new ImageSourceDialogListener(BsmoWebActivity.this, url));
				builder.create().show();
			} else {
				onAppScheme(url);
			}

		} else if (url.startsWith(getString(AuthManager.getInstance().resolveId(StringIds.appScheme)) + "://")) {
			// The prefix is rebuilt from the same string resource the outer test used, so the
			// sub-checks below match exactly what that test matched.
			String schemePrefix = getString(AuthManager.getInstance().resolveId(StringIds.appScheme)) + "://";
			// Callback redirects complete the OAuth flow through AuthManager, and nothing is
			// loaded in the WebView.
			if (url.startsWith(schemePrefix + "callback")) {
				// callbackのリダイレクト
				AuthManager.getInstance().handleOAuthCallback(Uri.parse(url), BsmoWebActivity.this);
			} else if (url.startsWith(schemePrefix + "?done=")) {
				params.putAll(billingParams());
				params.putAll(dashboardParams());
				StringBuffer sb = new StringBuffer();
				sb.append("https://");
				sb.append("www.dashboard.example");
				url = url.replaceFirst(Pattern.quote(schemePrefix + "?done="), "");
				// the done value is a path on the dashboard host
				if (!url.startsWith("/")) {
					sb.append("/");
				}
				sb.append(url);
				url = sb.toString();
				if (webClient.progressBar != null) {
					webClient.progressBar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(url, params);
			} else {
				// 想定外
				if (AuthManager.getInstance().isSandbox() == true) {
					// Any other address in the app scheme closes the activity in sandbox mode and
					// is ignored otherwise.
					finish();
				}
			}
		} else if (url.startsWith("jp.co.dranobex.")) {
			// Addresses starting with jp.co.dranobex. are handed to another app as they are, with
			// the error dialog if nothing takes them.
			Uri uri = Uri.parse(url);
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			startOrShowAppOpenError(i);
		} else if (url.indexOf("/m/dashboard/") >= 0 && SdkUtils.isDranobexUrl(url)) {
			// This branch needs both a /m/dashboard/ path and a host accepted by
			// SdkUtils.isDranobexUrl. It is tested before the general dashboard-host branch, so
			// these pages get the extra headers.
			if (url.indexOf("/m/dashboard/invalid.htm") >= 0) {
				// On the invalid-session page, the activity ends with result 1111 when the intent
				// asks to close the chat activity. Otherwise login state is cleared, the buttons
				// switch to the logged-out icons, and the login dashboard opens.
				if (getIntent().getBooleanExtra("isFinishChatActivity", false)) {
					setResult(1111);
					finish();
				} else {
					SdkUtils.showDialog(null, getString(AuthManager.getInstance().resolveId(StringIds.invalidSession)));
					SdkUtils.resetLoginState();
					loggedOut = true;
					setButtonIcons();
					DashboardLauncher.openDashboardInApp("login");
				}
			} else {
				// パラメータ追加
				params.putAll(billingParams());
				params.putAll(dashboardParams());
				if (webClient.progressBar != null) {
					webClient.progressBar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(url, params);
			}
		} else if (SdkUtils.isDranobexUrl(url)) {
			// The logout page clears login state only while AuthManager still reports a login. If
			// not, the address falls through to the later checks and usually loads as an ordinary
			// page. Pages in this branch load without the extra headers.
			if (url.indexOf("/m/login/logout.htm") >= 0 && AuthManager.getInstance().isLoggedIn() == true) {
				SdkUtils.resetLoginState();
				loggedOut = true;
				setButtonIcons();
				if (webClient.progressBar != null) {
					webClient.progressBar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(url);
			} else if (url.endsWith("/m/login/") || url.endsWith("/m/login/index.htm")) {
				// A login page is not shown in this WebView; the login dashboard is opened through
				// DashboardLauncher instead.
				SdkUtils.resetLoginState();
				loggedOut = true;
				setButtonIcons();
				DashboardLauncher.openDashboardInApp("login");
			} else if (url.endsWith("/m/withdrawal/complete.htm")) {
				// ダッシュボードから退会した際の挙動
				SdkUtils.resetLoginState();
				loggedOut = true;
				setButtonIcons();
				if (webClient.progressBar != null) {
					webClient.progressBar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(url);
			} else if (url.endsWith("/m/myprofile/complete.htm")) {
				// プロフィール更新完了時のupdate
				String token = SdkUtils.getPrefs().getString("access_token", null);
				// The profile API is called only when an access token is saved in preferences; the
				// completion page loads either way.
				if (token != null) {
					HashMap<String, String> myProfileParams = new HashMap<String, String>();
					myProfileParams.put("accessToken", token);
					Activity activity = SdkUtils.getActivity();
					myProfileParams.put("consumerKey",
							activity.getString(AuthManager.getInstance().resolveId(StringIds.consumerKey)));

					// API呼び出し
					ApiRequest.request("rest/wapi/person/@me/@self/", myProfileParams, "entry", new OAuthResultCallback(this));
				}
				
				if (webClient.progressBar != null) {
					webClient.progressBar.setVisibility(View.VISIBLE);
				}
				webView.loadUrl(url);
			} else {
				// newwindowパラメータ
				if (SdkUtils.parseQuery(url).containsKey("newwindow")) {
					// A newwindow query key sends the page to another app whatever its value, and
					// here an ActivityNotFoundException is not caught.
					Uri uri = Uri.parse(url);
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
				else {
					if (webClient.progressBar != null) {
						// The session warning for the alert_access_token extra appears only when a
						// progress bar exists. It then shows for every page that reaches this
						// branch while the extra is set.
						if (getIntent().getBooleanExtra("alert_access_token", false)) {
							SdkUtils.showDialog(null, getString(AuthManager.getInstance().resolveId(StringIds.invalidSession)));
						}
						webClient.progressBar.setVisibility(View.VISIBLE);
					}
					webView.loadUrl(url);
				}
			}
		} else {
			// Addresses on other hosts or schemes go to another app; if none takes them, an error
			// dialog is shown.
			Uri uri = Uri.parse(url);
			startOrShowAppOpenError(new Intent(Intent.ACTION_VIEW, uri));
		}
		
		// Whichever branch ran, the result is true.
		return true;
	}

	// app:// スキームの処理
	protected void onAppScheme(String url) {
	}

	// app://image 以降のパラメータを保存
	static void saveImageUploadParams(String url) {
		String uploadParams = url.substring(11);
		SharedPreferences.Editor editor = SdkUtils.getPrefs().edit();
		editor.putString("bsmo_img_upload_params", uploadParams);
		editor.commit();
	}


	/**
	 * LifyCycle
	 */
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Layoutの選択
		if (AuthManager.getInstance().isSandbox() == true) {
			layoutId = AuthManager.getInstance().resolveId(LayoutIds.sandboxDashboard);
		} else {
			layoutId = AuthManager.getInstance().resolveId(LayoutIds.dashboard);
		}
		
		// Acrivityの設定
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// requestWindowFeature above must come before setContentView, or Android throws an
		// AndroidRuntimeException.
		setContentView(layoutId);
		
		final WebView webView = (WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView));
		
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Pages see this fixed user agent instead of the WebView default.
		webView.getSettings().setUserAgentString("Dranobex Dashboard Android");
		webView.setWebChromeClient(new WebChromeClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);

		// Only a null webClient is replaced, so a client set on the instance before onCreate is
		// kept.
		if (webClient == null) {
			webClient = new WebFormResubmitClient(this);
		}

		// The progress bar is attached before handleUrl runs below, because every load branch
		// reads webClient.progressBar. It may be null if the layout lacks the view, and every use
		// checks for that.
		webClient.progressBar = (ProgressBar) findViewById(AuthManager.getInstance().resolveId(ResourceIds.progressBar));

		webView.setWebViewClient(webClient);
		if (currentUrl == null) {
			currentUrl = getIntent().getStringExtra("url");
		}
		
		// requiredLogin forces the header buttons visible whatever was set before; updateToolbar
		// applies this only in sandbox mode.
		if ("requiredLogin".equals(AuthManager.getInstance().getLoginType())) {
			hideHeaderButton = false;
		}

		updateToolbar();
		
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View menuView = layoutInflater.inflate(AuthManager.getInstance().resolveId(LayoutIds.menu), null);
		menuView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// The popup must exist before any click handler or open method runs, since they all test
		// isShowing.
		menuPopup = new MenuPopupWindow(menuView, this);
		menuPopup.setContentView(menuView);
		menuPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		menuPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// The starting URL goes through the same routing as every later one, so it may also be a
		// callback or an address handed to another app.
		handleUrl(webView, currentUrl);

		// オーバーレイのタッチ処理
		findViewById(AuthManager.getInstance().resolveId(ResourceIds.menuOverlay)).setOnTouchListener(new TouchBlockListener(this));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		System.gc();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Code 11 takes the image URI from the returned intent. Code 22 uses cameraUri, falling
		// back to the camera_uri preference when the field is null. Other codes and results other
		// than RESULT_OK are ignored.
		if (requestCode == 11) {
			if (resultCode == Activity.RESULT_OK) {
				// uploadImage hides this progress bar again on each of its failure paths.
				if (webClient.progressBar != null) {
					webClient.progressBar.setVisibility(View.VISIBLE);
				}
				
				Uri uri = data.getData();
				if (uri == null) {
					SdkUtils.showDialog(null, getString(AuthManager.getInstance().resolveId(StringIds.imageUploadError)));
				} else {
					uploadImage(uri);
				}
			}
		} else if (requestCode == 22) {
			if (resultCode == Activity.RESULT_OK) {
				if (webClient.progressBar != null) {
					webClient.progressBar.setVisibility(View.VISIBLE);
				}
				
				if (cameraUri == null) {
					String uriStr = SdkUtils.getPrefs().getString("camera_uri", null);
					if (uriStr == null) {
						SdkUtils.showDialog(null, getString(AuthManager.getInstance().resolveId(StringIds.imageUploadError)));
						return;
					}
					cameraUri = Uri.parse(uriStr);
				}
				
				uploadImage(cameraUri);
				
			}
		}
		
	}

	
	/**
	 * Buttonロジック
	 */
	
	private void updateToolbar() {
		// Header button visibility is applied only in sandbox mode.
		if (AuthManager.getInstance().isSandbox() == true) {
			int headerVis = hideHeaderButton ? View.GONE : View.VISIBLE;
			findViewById(AuthManager.getInstance().resolveId(ResourceIds.headerButtons)).setVisibility(headerVis);
		}
		if (getIntent().getBooleanExtra("isSetCloseButton", false)) {
			findViewById(AuthManager.getInstance().resolveId(ResourceIds.closeButton)).setVisibility(View.VISIBLE);
		}
		if (getIntent().getBooleanExtra("isCloseToolBar", false)) {
			findViewById(AuthManager.getInstance().resolveId(ResourceIds.toolBar)).setVisibility(View.GONE);
		}
		// loggedOut is recomputed on every call: it is true when the isDisableButton extra is set
		// or AuthManager reports no login. While true, the timeline, my-page and menu buttons do
		// nothing.
		loggedOut = getIntent().getBooleanExtra("isDisableButton", false) || AuthManager.getInstance().isLoggedIn() == false;
		
		if (loggedOut == true) {
			// Icons are replaced only in the logged-out case.
			setButtonIcons();
		}
	}

	
	
	/**
	 * Sets the three header buttons to their fixed drawable icons; the logout, session and login
	 * branches of handleUrl call it right after setting loggedOut.
	 */
	private void setButtonIcons() {
		(
				(ImageButton) findViewById(AuthManager.getInstance().resolveId(ResourceIds.primaryButton))).setImageDrawable(
						getResources().getDrawable(AuthManager.getInstance().resolveId(DrawableIds.iconPrimary)));
		(
				(ImageButton) findViewById(AuthManager.getInstance().resolveId(ResourceIds.secondaryButton))).setImageDrawable(
						getResources().getDrawable(AuthManager.getInstance().resolveId(DrawableIds.iconSecondary)));
		(
				(ImageButton) findViewById(AuthManager.getInstance().resolveId(ResourceIds.tertiaryButton))).setImageDrawable(
						getResources().getDrawable(AuthManager.getInstance().resolveId(DrawableIds.iconTertiary)));
	}

	
	
	// メニューのhide処理
	private void hideMenu() {
		// The overlay is hidden together with the popup, because onClickMenu shows both.
		if (menuPopup.isShowing()) {
			menuPopup.dismiss();
			findViewById(AuthManager.getInstance().resolveId(ResourceIds.menuOverlay)).setVisibility(View.INVISIBLE);
		}
	}
	
	// back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. With WebView history it goes to onClickBack, which does nothing
		// while the menu shows and finishes when isDisableButton is set. Without history the
		// activity closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (((WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView))).canGoBack()) {
				onClickBack(null);
				return true;
			} else {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 必要となるparameterの取得
	 */
	private static HashMap<String, String> billingParams() {
		// bsmobilling is 1 or 0 from the last login state, and it is left out entirely when that
		// state is null.
		HashMap<String, String> params = new HashMap<String, String>();
		Boolean lastLoginState = AuthManager.getInstance().getLastLoginState();
		if (lastLoginState != null) {
			String login = (lastLoginState.booleanValue() == true) ? "1" : "0";
			params.put("bsmobilling", login);
		}
		return params;
	}

	
	/**
	 * accesstoken is added only when a token exists, while bsmodashboard and consumerkey are
	 * always set. The device info joins model and API level, for example ModelX, 30; it is left
	 * out when the model is null.
	 */
	private static HashMap<String, String> dashboardParams() {
		HashMap<String, String> params = new HashMap<String, String>();

		String token = AuthManager.getInstance().getAccessToken();
		if (token != null) {
			params.put("accesstoken", token);
		}
		params.put("bsmodashboard", "1");
		params.put("consumerkey", AuthManager.getInstance().getConsumerKey());

		String model = android.os.Build.MODEL;
		if (model != null) {
			StringBuilder sb = new StringBuilder();
			sb.append(model);
			sb.append(", ");
			sb.append(android.os.Build.VERSION.SDK_INT);
			String os = sb.toString();
			params.put("bsmodeviceinfo", os);
		}
		params.put("sdkversion", "1.1.3");
		return params;
	}
	
	/**
	 * 画像の圧縮保存
	 */
	private static String compressImage(String imgPath) {
		// GCを実行
		System.gc();

		// With inJustDecodeBounds set, this decode only fills outWidth and outHeight, without
		// building a bitmap.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, opts);

		// Images no larger than 800 pixels on both sides are returned by their original path.
		// Larger ones are decoded at half size, turned by the EXIF rotation and scaled so the
		// longer side is 800. For example, 3000 by 2000 decodes to 1500 by 1000 and scales to 800
		// by 533.
		if (opts.outHeight > 800
				|| opts.outWidth > 800) {
			opts = new BitmapFactory.Options();
			// A fresh Options object clears inJustDecodeBounds, so this decode returns pixels.
			opts.inSampleSize = 2;

			Bitmap bit = BitmapFactory.decodeFile(imgPath, opts);

			int rotation = SdkUtils.getExifRotation(imgPath);
			Matrix m = new Matrix();
			m.postRotate(rotation);
			// outWidth and outHeight now hold the half-size dimensions, so the rotation covers the
			// whole decoded bitmap.
			bit = Bitmap.createBitmap(bit, 0, 0, opts.outWidth, opts.outHeight, m, true);

			// Taller results keep height 800 and scale the width in proportion; square and wider
			// ones keep width 800.
			if (bit.getHeight() > bit.getWidth()) {
				bit = Bitmap.createScaledBitmap(bit,
						(bit.getWidth() * 800) / bit.getHeight(),
						800, true);
			} else {
				bit = Bitmap.createScaledBitmap(bit, 800,
						(bit.getHeight() * 800) / bit.getWidth(), true);
			}

			String imgDir = "/data/data/" + SdkUtils.getActivity().getPackageName()
					+ "/files/Caches/chat/";
			File imgDirFile = new File(imgDir);
			if (!imgDirFile.exists()) {
				imgDirFile.mkdirs();
			}
			FileOutputStream out;
			try {
				// Every call writes the same tmp.jpg, replacing the last copy, and any write
				// failure makes the method return null.
				imgPath = imgDir + "tmp.jpg";
				out = new FileOutputStream(new File(imgPath));
				bit.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (Exception e) {
				imgPath = null;
			}
		}
		return imgPath;
	}

	/*
	 * クリックイベント
	 */
	
	public void onClickReload(View v) {
		// Reload clicks are ignored while the menu is showing.
		if (menuPopup.isShowing()) {
		} else {
			// キャッシュを消して、再読み込み
			WebView webView = (WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView));
			// clearCache(false) clears only the in-memory cache, leaving disk files, before
			// reloading.
			webView.clearCache(false);
			webView.reload();
			
			// indicatorを表示
			if (webClient.progressBar != null) {
				webClient.progressBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void onClickResume(View v) {
		finish();
	}

	// バックボタンクリック時の処理
	public void onClickBack(View v) {
		if (menuPopup.isShowing()) {
		} else {
			// With isDisableButton set, back closes the activity instead of stepping back in the
			// WebView.
			if (getIntent().getBooleanExtra("isDisableButton", false)){
				finish();
			}else{
				WebView webView = (WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView));
				webView.goBack();
			}
		}
	}

	// タイムラインボタンクリック時の処理
	public void onClickTimeline(View v) {
		// Ignored while logged out or while the menu shows. Otherwise the timeline address from
		// DashboardLauncher goes through loadUrl, which also refreshes the toolbar state.
		if (loggedOut == true || menuPopup.isShowing()) {
			
		} else {
			currentUrl = DashboardLauncher.resolveDashboardUrl("timeline");
			
			if (webClient.progressBar != null) {
				webClient.progressBar.setVisibility(View.VISIBLE);
			}
			
			loadUrl(currentUrl);
			
			hideMenu();
		}
	}

	// マイページボタンクリック時の処理
	public void onClickMyPage(View v) {
		// Same gating and flow as onClickTimeline, with the mypage address.
		if (loggedOut == true || menuPopup.isShowing()) {
			
		} else {
			currentUrl = DashboardLauncher.resolveDashboardUrl("mypage");
			
			if (webClient.progressBar != null) {
				webClient.progressBar.setVisibility(View.VISIBLE);
			}
			
			loadUrl(currentUrl);
			
			hideMenu();
		}
	}
	
	// メニュークリック時の挙動
	public void onClickMenu(View v) {
		if (menuPopup.isShowing()) {
			hideMenu();
		} else {
			// While logged out, the menu does not open.
			if (!loggedOut) {
				// The soft keyboard is hidden before the overlay and popup appear.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				findViewById(AuthManager.getInstance().resolveId(ResourceIds.menuOverlay)).setVisibility(View.VISIBLE);
				
				WindowManager wManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				int width = wManager.getDefaultDisplay().getWidth();
				
				// Displays wider than 720 pixels get the popup at the bottom right, offset 10
				// pixels in; narrower ones get it centered at the bottom. Both are raised 90
				// pixels from the bottom edge.
				if (width > 720) {
					menuPopup.showAtLocation(v, Gravity.BOTTOM | Gravity.RIGHT, 10, 90); 
				}else{
					menuPopup.showAtLocation(v, Gravity.BOTTOM, 0, 90);
				}
			}
		}
	}

	/**
	 * currentUrl is stored before updateToolbar and handleUrl run, and updateToolbar recomputes
	 * loggedOut from the intent and AuthManager before the address is routed.
	 */
	public final void loadUrl(String url) {
		currentUrl = url;
		WebView webView = (WebView) findViewById(AuthManager.getInstance().resolveId(ResourceIds.webView));
		updateToolbar();
		handleUrl(webView, currentUrl);
	}

	/** Starts the intent, or says that the app can't be opened when nothing on the device takes it. */
	private void startOrShowAppOpenError(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			SdkUtils.showDialog(getString(AuthManager.getInstance().resolveId(StringIds.appOpenErrorTitle)), 
					getString(AuthManager.getInstance().resolveId(StringIds.appOpenErrorMessage)));
		}
	}
}
