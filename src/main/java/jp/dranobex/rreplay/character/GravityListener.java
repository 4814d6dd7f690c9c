/*
 * Receives gravity from SensorForwarder, each axis in units of standard gravity.
 */
package jp.dranobex.rreplay.character;

public interface GravityListener {
	/** 重力センサーが変化したことを通知するイベントリスナ */
	public void onGravity(float x, float y, float z);
}
