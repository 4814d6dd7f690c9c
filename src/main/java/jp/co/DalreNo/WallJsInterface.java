package jp.co.DalreNo;

import android.content.Context;

/**
 * 商材一覧のページに "CARMIntentInterface" として渡すJavaScriptインターフェースです。
 */
public final class WallJsInterface {

  /**
   * Constructor.
   * @param context コンテキスト
   * @param apiKey APIキー
   * @param userId ユーザーID
   * @param mediaId メディアID
   * @param timeout タイムアウト
   * @param appKey app_key
   * @param mediaOwnerId メディアオーナーID
   * @param adType 区分値
   */
  public WallJsInterface(final Context context, final String apiKey,
          final String userId, final String mediaId, final String timeout,
          final String appKey, final String mediaOwnerId,
          final String adType) {
  }
}
