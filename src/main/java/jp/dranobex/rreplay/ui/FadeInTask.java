/*
 * Restarts the background layer's state-1 fade at progress 0, whatever fade was running, and sets
 * dimming from the constructor flag.
 */
package jp.dranobex.rreplay.ui;

final class FadeInTask implements Runnable {

	final GameView owner;

	private final boolean enabled;

	FadeInTask(final GameView view, final boolean enabled) {
		owner = view;
		this.enabled = enabled;
	}

	@Override
	public final void run() {
		owner.renderer.backgroundLayer.fadeState = 1;
		owner.renderer.backgroundLayer.fadeProgress = 0.0f;
		owner.renderer.backgroundLayer.dimmed = enabled;
	}
}
