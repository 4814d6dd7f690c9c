/*
 * Puts the background layer's fade into state 2 and copies the view's holdDuration into the fade
 * duration when it is positive.
 */
package jp.dranobex.rreplay.ui;

final class CrossFadeInTask implements Runnable {

	final GameView owner;

	CrossFadeInTask(final GameView view) {
		owner = view;
	}

	@Override
	public final void run() {
		// reverse a running fade from its current position
		if (owner.renderer.backgroundLayer.fadeState == 1) {
			// Example: progress 0.3 in a state-1 fade becomes 0.7.
			owner.renderer.backgroundLayer.fadeProgress = 1.0f - owner.renderer.backgroundLayer.fadeProgress;
		} else if (owner.renderer.backgroundLayer.fadeState != 2) {
			// A fade already in state 2 keeps its progress; any other state restarts at 0.
			owner.renderer.backgroundLayer.fadeProgress = 0.0f;
		}
		owner.renderer.backgroundLayer.fadeState = 2;
		if (owner.holdDuration > 0L) {
			owner.renderer.backgroundLayer.fadeDurationMs = (int) owner.holdDuration;
		}
	}
}
