package jp.dranobex.rreplay.ui;

final class ShowPromptTask implements Runnable {

	final GameView owner;

	ShowPromptTask(final GameView view) {
		owner = view;
	}

	@Override
	public final void run() {
		// Calls the plain show first, then again with an empty title and message and duration 2.
		owner.renderer.overlayDrawer.resetFade();
		owner.renderer.overlayDrawer.setMessage("", "", 2);
	}
}
