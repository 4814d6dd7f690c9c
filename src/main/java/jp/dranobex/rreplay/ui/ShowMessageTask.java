package jp.dranobex.rreplay.ui;

/**
 * Holds speaker, message and mode from construction and passes them to setMessage unchanged.
 */
final class ShowMessageTask implements Runnable {

	final GameView owner;

	private final String speaker;

	private final String message;

	private final int mode;

	ShowMessageTask(final GameView view, final String speaker, final String message, final int mode) {
		owner = view;
		this.speaker = speaker;
		this.message = message;
		this.mode = mode;
	}

	@Override
	public final void run() {
		owner.renderer.overlayDrawer.setMessage(speaker, message, mode);
	}
}
