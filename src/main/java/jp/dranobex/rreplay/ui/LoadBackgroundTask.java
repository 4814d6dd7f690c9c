package jp.dranobex.rreplay.ui;

import jp.dranobex.rreplay.render.BackgroundType;

final class LoadBackgroundTask implements Runnable {

	final GameView owner;

	private final String name;

	private final BackgroundType options;

	private final boolean loop;

	LoadBackgroundTask(final GameView view, final String name, final BackgroundType options, final boolean loop) {
		owner = view;
		this.name = name;
		this.options = options;
		this.loop = loop;
	}

	@Override
	public final void run() {
		// Path is built as BG/<name>.jpg, so name carries no folder or extension; e.g. "sky" loads
		// BG/sky.jpg.
		owner.renderer.backgroundLayer.queueImage("BG/" + name + ".jpg", options, loop);
	}
}
