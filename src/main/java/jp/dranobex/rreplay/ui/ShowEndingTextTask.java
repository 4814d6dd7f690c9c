package jp.dranobex.rreplay.ui;

final class ShowEndingTextTask implements Runnable {

	final GameView owner;

	ShowEndingTextTask(final GameView view) {
		owner = view;
	}

	@Override
	public final void run() {
		// Sets the message box fade to 0.01, which draws the ending text; the old value is not kept.
		owner.renderer.overlayDrawer.fadeProgress = 0.01f;
	}
}
