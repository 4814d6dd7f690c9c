package jp.co.DalreNo;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

/**
 * 商材一覧を表示するWebViewです。
 */
public class CARMWebView extends WebView {

  /**
   * Constructor.
   * @param context コンテキスト
   */
  public CARMWebView(final Context context) {
      super(context);
  }

  /**
   * 商材一覧のWebViewClientを設定し、商材一覧を読み込みます。
   *
   * @param activity Activity
   * @param url 商材一覧のURL
   * @param loadingMessage ローディング画面に表示するメッセージ
   * @param mediaId メディアID
   * @param mediaOwnerId メディアオーナーID
   * @param userId ユーザーID
   * @param platformId プラットフォームID
   * @param apiKey APIキー
   * @param appKey uuidの区切り文字
   * @param timeout タイムアウト時間
   */
  public void loadWall(final Activity activity, final String url,
          final String loadingMessage, final String mediaId,
          final String mediaOwnerId, final String userId,
          final String platformId, final String apiKey,
          final String appKey, final String timeout) {
      getSettings().setJavaScriptEnabled(true);
      setWebViewClient(new WallWebViewClient(activity,
              loadingMessage,
              mediaId,
              mediaOwnerId,
              userId,
              platformId,
              apiKey,
              appKey,
              timeout));
      loadUrl(url);
  }
}
