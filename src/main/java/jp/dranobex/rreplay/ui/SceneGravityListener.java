/*
 * Passes each gravity reading to the renderer's sensor tracker as raw x, y and z values.
 */
package jp.dranobex.rreplay.ui;

import jp.dranobex.rreplay.character.GravityListener;

final class SceneGravityListener implements GravityListener {

	final GameView owner;

	SceneGravityListener(final GameView view) {
		owner = view;
	}

	@Override
	public final void onGravity(final float x, final float y, final float z) {
		// Any exception is printed and dropped, so a failed update does not reach the sensor
		// callback.
		try {
			owner.renderer.sensorTracker.setRaw(x, y, z);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
