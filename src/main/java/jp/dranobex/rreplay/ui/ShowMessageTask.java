package jp.dranobex.rreplay.ui;

/**
 * Holds title, message and duration from construction and passes them to show unchanged.
 */
final class ShowMessageTask implements Runnable {

	final GameView owner;

	private final String title;

	private final String message;

	private final int duration;

	ShowMessageTask(final GameView view, final String title, final String message, final int duration) {
		owner = view;
		this.title = title;
		this.message = message;
		this.duration = duration;
	}

	@Override
	public final void run() {
		owner.renderer.overlayDrawer.setMessage(title, message, duration);
	}
}
