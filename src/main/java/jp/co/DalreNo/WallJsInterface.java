package jp.co.DalreNo;

import android.content.Context;

/**
 * 商材一覧のページに "CARMIntentInterface" として渡すJavaScriptインターフェースです。
 */
public final class WallJsInterface {

  /** コンテキスト */
  private final Context context;
  /** APIキー */
  private final String apiKey;
  /** ユーザID */
  private final String userId;
  /** メディアID */
  private final String mediaId;
  /** タイムアウト */
  private final String timeout;
  /** app_key */
  private final String appKey;
  /** メディアオーナーID */
  private final String mediaOwnerId;
  /** 区分値 */
  private final String adType;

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
      this.context = context;
      this.apiKey = apiKey;
      this.userId = userId;
      this.mediaId = mediaId;
      this.timeout = timeout;
      this.appKey = appKey;
      this.mediaOwnerId = mediaOwnerId;
      this.adType = adType;
  }
}
