package jp.dranobex.rreplay.ui;

final class ClearMessageTask implements Runnable {

	final GameView owner;

	ClearMessageTask(final GameView view) {
		owner = view;
	}

	@Override
	public final void run() {
		// Resets the message box fade first, then sets an empty speaker and message in mode 2.
		owner.renderer.overlayDrawer.resetFade();
		owner.renderer.overlayDrawer.setMessage("", "", 2);
	}
}
