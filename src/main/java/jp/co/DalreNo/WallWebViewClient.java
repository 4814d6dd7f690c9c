/*
 * Web view client for the wall. It shows a spinner for each page load, remembers the ad id of the
 * last detail page visited, and handles links carrying a "-nosdk" marker. For such links, when the
 * named scheme has an installed app, it runs the CommonUtils flow before the link is handled: look
 * up the ad id, reconcile the UUID held in preferences and at the server, save it where missing,
 * and report the action. Links to one fixed host load inside the view; all others open through an
 * ACTION_VIEW intent. All of this, including the network calls, runs inside
 * shouldOverrideUrlLoading, on the thread WebView uses for that callback.
 */
package jp.co.DalreNo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

/**
 * 商材一覧のWebViewClientクラスです。
 */
public final class WallWebViewClient extends WebViewClient {

  /** プログレス */
  private ProgressDialog progressDialog;
  // No-SDK用定数
  /** NoSDKタグ */
  private final String noSdkTag;
  /** 詳細ページ */
  private final String detailPage;
  /** メディアID */
  private final String mediaId;
  /** メディアオーナーID */
  private final String mediaOwnerId;
  /** ユーザID */
  private final String userId;
  /** プラットフォームID */
  private final String platformId;
  /** APIキー */
  private final String apiKey;
  /** timeout */
  private final String timeout;
  /** uuidの区切り文字 */
  private final String uuidSeparator;
  /** 直近に開いた詳細ページのcontentId */
  private static String lastCid = null;
  /** activity */
  private Activity activity;
  /** ローディング時のメッセージ */
  private String message;

  /**
   * Constructor.
   * @param activity Activityクラスのオブジェクト
   * @param loadingMessage ローディング画面に表示するメッセージ
   * @param mediaId メディアID
   * @param mediaOwnerId メディアオーナーID
   * @param userId ユーザーID
   * @param platformId プラットフォームID
   * @param apiKey APIキー
   * @param uuidSeparator uuidの区切り文字
   * @param timeout タイムアウト時間
   */
  public WallWebViewClient(final Activity activity,
          final String loadingMessage,
          final String mediaId,
          final String mediaOwnerId,
          final String userId,
          final String platformId,
          final String apiKey,
          final String uuidSeparator,
          final String timeout) {
      // The marker and page name are matched as substrings of each URL in
      // shouldOverrideUrlLoading.
      this.noSdkTag = "-nosdk";
      this.detailPage = "detail.php";
      this.progressDialog = null;
      this.activity = null;
      this.message = "";
      this.activity = activity;
      this.message = loadingMessage;
      this.mediaId = mediaId;
      this.mediaOwnerId = mediaOwnerId;
      this.userId = userId;
      this.platformId = platformId;
      this.apiKey = apiKey;
      this.uuidSeparator = uuidSeparator;
      this.timeout = timeout;
  }

  /**
   * プログレスを終了させます。
   */
  private void dismissProgress() {
      // Clearing the field makes repeated calls no-ops, so it can run from both page callbacks and
      // before launching an external intent.
      if (this.progressDialog != null) {
          try {
              this.progressDialog.dismiss();
          } catch (Exception e1) {
              e1.printStackTrace();
          }
          this.progressDialog = null;
      }
  }

  @Override
  public void onPageFinished(final WebView view, final String url) {
      this.dismissProgress();
  }

  @Override
  public void onPageStarted(final WebView view, final String url,
          final Bitmap favicon) {
      // Any dialog still open from an earlier load is dismissed before a new one replaces it;
      // onPageFinished then closes it.
      this.dismissProgress();
      this.progressDialog = new ProgressDialog(activity);
      this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      this.progressDialog.setMessage(this.message);
      this.progressDialog.show();
  }

  @Override
  public boolean shouldOverrideUrlLoading(final WebView view,
          String url) {
      // for cid
      if (url.indexOf(detailPage) != -1) {
          lastCid = Uri.parse(url).getQueryParameter("ad");
          Log.d("CARMIntent->", "CID:" + lastCid);
      }
      // for no-sdk
      if (url.indexOf(noSdkTag) != -1) {
          url = url.replaceAll(noSdkTag, "");
          Log.d("CARMIntent->", url);
          final PackageManager packageManager = view.getContext()
                  .getPackageManager();
          final Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(url + "://"));
          final List<ResolveInfo> list = packageManager
                  .queryIntentActivities(
                          intent,
                          PackageManager.MATCH_DEFAULT_ONLY);
          boolean isInstalled;
          if (list.size() > 0) {
              Log.d("CARMIntent->", "isInstalled:true");
              isInstalled = true;
          } else {
              Log.d("CARMIntent->", "isInstalled:false");
              isInstalled = false;
          }
          if (isInstalled) {
              // This is the ad id from the most recent detail link, and it is null if none was
              // opened yet.
              final String cid = lastCid;
              // 対象IDを取得
              final CommonUtils common = new CommonUtils();
              Log.d("CARMIntent->", "api:***");
              Log.d("CARMIntent->", "user_id:" + userId);
              Log.d("CARMIntent->", "mid:" + mediaId);
              Log.d("CARMIntent->", "cid:" + cid);
              Log.d("CARMIntent->", "timeout:" + timeout);
              // timeout must parse as an integer; a non-numeric value throws NumberFormatException
              // out of this callback.
              final String afid = common.getAfid2(apiKey,
                      userId,
                      mediaId,
                      cid,
                      Integer.parseInt(timeout));
              // 対象IDに空白以外が入っていたらアクション処理に入る
              if (afid.trim().length() > 0) {
                  // アクションAPIに送るuuid
                  String[] adAction = null;
                  // SharedPreferencesから取得するuuid
                  String[] sharedUuid = null;
                  // APIサーバーから取得してくるuuid
                  String[] apiUuid = null;
                  // SharedPreferencesからuuidを取得
                  sharedUuid = common.getUuidSpf2(activity,
                          uuidSeparator);

                  // APIからuuidを取得
                  apiUuid = common.getUuidHttp2(mediaOwnerId,
                          userId,
                          platformId,
                          uuidSeparator,
                          Integer.parseInt(timeout));
                  // If neither source has a UUID, a new one is created and saved in both places.
                  // Slot 0 (the encrypted text) is what gets stored, and slot 3 (its timestamp) is
                  // sent with the registration.
                  if (sharedUuid == null && apiUuid == null) {
                      adAction = common.getUuid2(uuidSeparator, Integer
                              .parseInt(timeout));
                      // uuidを生成して SPとAPIの両方に保存する
                      common.setUuidSpf2(activity, adAction[0]);
                      common.setUuidHttp2(mediaOwnerId, userId,
                              platformId, adAction[0],
                              adAction[3], Integer.parseInt(timeout));
                  } else {
                      if (apiUuid != null && apiUuid.length > 3
                              && sharedUuid != null
                              && sharedUuid.length > 3) {
                          // When both exist but differ, the older timestamp wins, compared
                          // numerically as yyyyMMddHHmmss values, and the winner is copied to the
                          // other side. Equal timestamps keep the preferences copy and register
                          // it.
                          if (!apiUuid[0].equals(sharedUuid[0])) {
                              if (Long.parseLong(apiUuid[3]) < Long
                                      .parseLong(sharedUuid[3])) {
                                  // APIのuuidの日時が古い場合はAPIのuuidをSPに保存する
                                  common.setUuidSpf2(activity,
                                          apiUuid[0]);
                                  adAction = new String[4];
                                  adAction[0] = apiUuid[0];
                                  adAction[1] = apiUuid[1];
                                  adAction[2] = apiUuid[2];
                                  adAction[3] = apiUuid[3];
                              } else {
                                  // それ以外はSPのuuidをAPIに登録する
                                  common.setUuidHttp2(mediaOwnerId,
                                          userId,
                                          platformId,
                                          sharedUuid[0],
                                          sharedUuid[3],
                                          Integer.parseInt(timeout));
                                  adAction = new String[4];
                                  adAction[0] = sharedUuid[0];
                                  adAction[1] = sharedUuid[1];
                                  adAction[2] = sharedUuid[2];
                                  adAction[3] = sharedUuid[3];
                              }
                          } else {
                              // uuidが一致する場合
                              adAction = new String[4];
                              adAction[0] = apiUuid[0];
                              adAction[1] = apiUuid[1];
                              adAction[2] = apiUuid[2];
                              adAction[3] = apiUuid[3];
                          }
                      } else if (apiUuid != null && apiUuid.length > 3) {
                          // APIのuuidのみある場合はSPに保存する

                          common.setUuidSpf2(activity, apiUuid[0]);
                          adAction = new String[4];
                          adAction[0] = apiUuid[0];
                          adAction[1] = apiUuid[1];
                          adAction[2] = apiUuid[2];
                          adAction[3] = apiUuid[3];
                      } else if (sharedUuid != null
                              && sharedUuid.length > 3) {
                          // SPのuuidのみある場合はAPIに登録する

                          common.setUuidHttp2(mediaOwnerId,
                                  userId,
                                  platformId,
                                  sharedUuid[0],
                                  sharedUuid[3],
                                  Integer.parseInt(timeout));
                          adAction = new String[4];
                          adAction[0] = sharedUuid[0];
                          adAction[1] = sharedUuid[1];
                          adAction[2] = sharedUuid[2];
                          adAction[3] = sharedUuid[3];
                      }
                  }

                  String adActionStr = "";
                  if (adAction != null && adAction.length > 0) {
                      adActionStr += "uuid:" + adAction[0] + "¥n";
                  }
                  if (adAction != null && adAction.length > 3) {
                      adActionStr += "uuid_date:" + adAction[3]
                              + "¥n";
                  }

                  // adAction is null only if getUuid2 failed in the first branch. The action is
                  // sent with the encrypted UUID, which getAction2 URL-encodes.
                  if (adAction != null) {
                      // アクション送信
                      common.getAction2(cid,
                              afid,
                              adAction[0],
                              Integer.parseInt(timeout));
                  }
              }
          }
      }
      // Returning false lets the web view load links on this host itself; every other link is
      // opened outside the view.
      if ("car.ad-host.example".equals(Uri.parse(url).getHost())) {
          return false;
      }
      this.dismissProgress();
      final Intent intent = new Intent(Intent.ACTION_VIEW,
              Uri.parse(url));
      try {
          // If no activity handles the intent, the error is only logged, and true is still
          // returned so the web view does not load the link.
          this.activity.startActivity(intent);
      } catch (Exception e) {
          e.printStackTrace();
      }
      return true;
  }

}
