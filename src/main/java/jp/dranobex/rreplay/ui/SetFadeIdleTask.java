/*
 * Sets the background fade state to 0 and leaves progress and dimming unchanged.
 */
package jp.dranobex.rreplay.ui;

final class SetFadeIdleTask implements Runnable {

	final GameView owner;

	SetFadeIdleTask(final GameView view) {
		owner = view;
	}

	@Override
	public final void run() {
		owner.renderer.backgroundLayer.fadeState = 0;
	}
}
