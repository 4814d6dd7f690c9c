package jp.dranobex.rreplay.ui;

final class SetDefaultSpeedTask implements Runnable {

	final GameView owner;

	SetDefaultSpeedTask(final GameView view) {
		owner = view;
	}

	@Override
	public final void run() {
		// Overwrites the message box speed with a fixed 0.01; the old value is not kept.
		owner.renderer.overlayDrawer.fadeProgress = 0.01f;
	}
}
