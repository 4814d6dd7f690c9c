/*
 * Requests a clear of the background layer and returns its fade to idle state 0 at full progress
 * 1.0, with dimming off.
 */
package jp.dranobex.rreplay.ui;

final class ResetFadeTask implements Runnable {

	final GameView owner;

	ResetFadeTask(final GameView view) {
		owner = view;
	}

	@Override
	public final void run() {
		owner.renderer.backgroundLayer.clearRequested = true;
		owner.renderer.backgroundLayer.fadeState = 0;
		owner.renderer.backgroundLayer.fadeProgress = 1.0f;
		owner.renderer.backgroundLayer.dimmed = false;
	}
}
