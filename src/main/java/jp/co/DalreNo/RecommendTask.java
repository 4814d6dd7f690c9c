/*
 * Background task that fetches the recommendation list, checks which of the listed URL schemes
 * have a handling app on the device, then builds the wall URL and shows it in the supplied web
 * view. doInBackground runs parseResponse, which calls requestRecommendations and, on a usable
 * response, fills extraParams with target_cid and target_exist lists. onPostExecute runs on the UI
 * thread: it dismisses the progress dialog, appends user id, crypt, those parameters and v=600 to
 * the intent's url, loads the wall, registers a JavaScript interface and adds the view to the
 * layout. Settings come from intent extras, with fixed values for ad type, platform and the
 * default timeout.
 */
package jp.co.DalreNo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.CAReward_Ack.HttpRequester;

/**
 * 商材一覧取得を行う非同期タスククラスです。
 */
public final class RecommendTask extends AsyncTask {

  /** URL */
  private String url;
  /** m_id */
  private String mediaId;
  /** m_owner_id */
  private String mediaOwnerId;
  /** user_id */
  private String userId;
  /** api_key */
  private String apiKey;
  /** app_key */
  private String appKey;
  /** 区分値 */
  private String adType;
  /** ローディングメッセージ */
  private String loadingMessage;
  /** タイムアウト */
  private String timeout;
  /** 結果コード */
  private final int resultCode;
  /** 一覧取得APIのURL */
  private final String apiUrlFormat;
  /** 商材一覧取得の結果 */
  private String response;
  /** 追加パラメータ */
  private String extraParams;
  /** プログレス表示 */
  private ProgressDialog progressDialog;
  /** プラットフォームID(固定値) */
  private final String platformId;
  /** owner_type(固定値) */
  private final String ownerType;
  /** コンテキスト */
  private Context context;
  /** WebViewを配置するLinearLayout */
  private LinearLayout layout;
  /** WebViewそのもの */
  private CARMWebView webView;

  /**
   * Constructor.
   * @param intent Intent
   * @param context コンテキスト
   * @param layout LinearLayout
   * @param webView WebView
   * @param progressDialog プログレス
   */
  public RecommendTask(final Intent intent, final Context context,
          final LinearLayout layout, final CARMWebView webView,
          final ProgressDialog progressDialog) {
      // Fixed values are set before the intent is read. Only timeout has a fallback: any other
      // extra that is absent stays null and fails later, for example a null url in onPostExecute.
      resultCode = -2;
      apiUrlFormat = "https://api.wall-service.example/reward/newapi/api_recommend/ApiRecommend.php?m_id=%s&api_key=%s&user_id=%s";
      adType = "3";
      timeout = "10000";
      extraParams = "";
      platformId = "1";
      ownerType = "0";
      this.url = intent.getStringExtra("url");
      this.mediaId = intent.getStringExtra("m_id");
      this.mediaOwnerId = intent.getStringExtra("m_owner_id");
      this.userId = intent.getStringExtra("user_id");
      this.apiKey = intent.getStringExtra("api_key");
      this.appKey = intent.getStringExtra("app_key");
      this.loadingMessage = intent.getStringExtra("loading_msg");
      final String timeout = intent.getStringExtra("timeout"); 
      if (timeout != null) {
          this.timeout = timeout;
      }
      this.context = context;
      this.layout = layout;
      this.webView = webView;
      this.progressDialog = progressDialog;
  }

  /**
   * 指定したListの値をカンマ区切りで連結した文字列に変換する
   * @param list 値のリスト
   * @return カンマ区切りで連結した文字列
   */
  private static String joinList(final List list) {
      // Elements are cast to String and joined with commas: ["10", "20"] gives "10,20", and an
      // empty list gives "".
      String buffer = "";
      for (int i = 0; i < list.size(); i++) {
          if (i != 0) {
              buffer += ",";
          }
          buffer += (String) list.get(i);
      }
      return buffer;
  }

  /**
   * HTTPリクエストを発行し、商材の一覧を取得します。
   * 
   * @return エラー、空のレスポンス、通信失敗の場合にはtrue,それ以外はfalse。
   */
  private boolean requestRecommendations() {
      // The return value is inverted: true means "do not parse". A blank body returns true, a body
      // containing "[ERR]" returns true, any other body returns false, and an exception returns
      // true.
      boolean isError = false;
      boolean result = true;
      // HTTPリクエストの実行
      final String url = String.format(apiUrlFormat,
              this.mediaId,
              this.apiKey,
              this.userId);
      final HttpRequester httpRequester = new HttpRequester();

      try {
          Log.d("CARMIntent->", "API_URL:" + String.format(apiUrlFormat,
                  this.mediaId,
                  "***",
                  this.userId));
          httpRequester.setUrl(url);
          // The request uses a fixed 5000 ms timeout, independent of the timeout extra.
          httpRequester.setTimeout(5000);
          httpRequester.execute();
          this.response = httpRequester.getResponse();
          Log.d("CARMIntent->", "API-RESPONSE:" + this.response);
          final int apiError = this.response.indexOf("[ERR]");
          if (apiError != -1) {
              Log.d("CARMIntent->", "API_ERROR:" + response);
              isError = true;
          }
          if ("".equals(this.response)) {
              Log.d("CARMIntent->", "api response is blank");
          } else {
              // Reached only for a non-blank body, so result becomes false exactly when no "[ERR]"
              // marker was found.
              result = isError;
          }
      } catch (Exception e) {
          Log.d("CARMIntent->", "API CALL ERROR:" + e.toString());
      }
      return result;
  }

  /**
   * 商材一覧を取得し、各URLスキームに対応するアプリの有無から追加パラメータを作成します。
   * 
   * @return 常にnull。
   */
  private Void parseResponse() {
      if (!this.requestRecommendations()) {
          try {
              // 文字列を個々に分割
              final String[] responseSplit = this.response.split("\\|");
              // URLスキームを取り出す
              final String[] urlSchemes = responseSplit[0].split(",");
              final List targetCids = new ArrayList(
                      Arrays.asList(responseSplit[1].split(",")));
              final List isExists = new ArrayList(targetCids.size());

              // A length mismatch throws into the same catch, so no partial parameters are
              // appended.
              if (urlSchemes.length == targetCids.size()) {
                  for (int i = 0; i < urlSchemes.length; i++) {
                      final String urlScheme = urlSchemes[i];
                      final PackageManager packageManager = this.context
                              .getPackageManager();
                      final Intent intent = new Intent(Intent.ACTION_VIEW);
                      intent.setData(Uri.parse(urlScheme));
                      final List<ResolveInfo> list = packageManager
                              .queryIntentActivities(intent,
                                      PackageManager.MATCH_DEFAULT_ONLY);

                      // A scheme counts as installed when at least one activity resolves a VIEW
                      // intent for it with default matching.
                      if (list.size() != 0) {
                          isExists.add("1");
                      } else {
                          isExists.add("0");
                      }
                  }
                  this.extraParams += "&target_cid=" + joinList(targetCids);
                  this.extraParams += "&target_exist=" + joinList(isExists);
              } else {
                  throw new RuntimeException(
                          "not equal count:" + response);
              }
          } catch (Exception e) {
              Log.d("CARMIntent->",
                      "API_RESPONSE_ERROR:" + e.toString());
              Log.d("CARMIntent->",
                      "API_RESPONSE:" + this.response);
          }
      }
      return null;
  }

  /**
   * リクエストに使用するcryptを作成します。
   * 
   * 
   * @return crypt値。取得できない場合には ""
   */
  private String getCrypt() {
      // The crypt value is the SHA-1 hex of userId concatenated with apiKey (userId "u" and apiKey
      // "k" hash "uk"). On failure it is "", and the wall URL still carries an empty crypt.
      final CommonUtils common = new CommonUtils();
      String crypt = "";
      try {
          crypt = common.sha1Hex(userId + apiKey);
      } catch (Exception e) {
          Log.d("CARMIntent->", "crypt failre");
      }
      return crypt;
  }

  @Override
  protected Object doInBackground(final Object... params) {
      return this.parseResponse();
  }

  @Override
  protected void onPostExecute(final Object result) {
      try {
          progressDialog.dismiss();
          // context must be an Activity; any other type throws, and the catch below logs it
          // without showing the wall.
          Activity activity = (Activity) context;

          String url = this.url;
          // 既存のクエリの有無で区切り文字を選択
          if (url.indexOf("?") != -1) {
              url = url + "&user_id=";
          } else {
              url = url + "?user_id=";
          }
          // URLとユーザIDをくっつける
          url = url + userId;
          // URLとcryptをくっつける
          url = url + "&crypt=" + getCrypt();
          // アプリのインストール状態をくっつける
          url = url + this.extraParams;
          // v=600を指定する
          url = url + "&v=600";
          // WebViewに広告一覧を表示
                  Log.d("CARMIntent->", "WALL_URL:" + url);
          // extraParams is empty here when the recommendation request or parsing failed, so the
          // wall still loads without install data.
          webView.loadWall(activity,
                  url,
                  this.loadingMessage,
                  this.mediaId,
                  this.mediaOwnerId,
                  this.userId,
                  this.adType,
                  this.apiKey,
                  this.appKey,
                  this.timeout);
          // Android→Jsのinterfaceを登録
          webView.addJavascriptInterface(new WallJsInterface(context,
                  this.apiKey,
                  this.userId,
                  this.mediaId,
                  this.timeout,
                  this.appKey,
                  this.mediaOwnerId,
                  this.adType),
                  "CARMIntentInterface");
          // リニアレイアウトにWebviewを追加
          layout.addView(webView, new LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.WRAP_CONTENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT));
      } catch (Exception e) {
            Log.d("CAR-API-CALL",
                    "WEB-VIEW-ERR:" + e.toString());
        }
    }
}
