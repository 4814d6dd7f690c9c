/*
 * Puts the background layer's fade into state 1 and leaves the duration unchanged.
 */
package jp.dranobex.rreplay.ui;

final class CrossFadeOutTask implements Runnable {

	final GameView owner;

	CrossFadeOutTask(final GameView view) {
		owner = view;
	}

	@Override
	public final void run() {
		// reverse a running fade from its current position
		if (owner.renderer.backgroundLayer.fadeState == 2) {
			owner.renderer.backgroundLayer.fadeProgress = 1.0f - owner.renderer.backgroundLayer.fadeProgress;
		} else if (owner.renderer.backgroundLayer.fadeState != 1) {
			// A fade that is neither in state 2 nor already in state 1 starts at 0.4 rather than
			// 0.
			owner.renderer.backgroundLayer.fadeProgress = 0.4f;
		}
		owner.renderer.backgroundLayer.fadeState = 1;
	}
}
