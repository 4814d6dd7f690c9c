package jp.dranobex.rreplay;

/**
 * ゲーム中で利用するデータの取得位置を分けます
 * assets
 * strage
 * obb
 *
 */
public enum StorageType {
	/**
	 * name() and valueOf() use the names as spelled, including STRAGE.
	 */
	ASSETS, STRAGE, OBB,
}
