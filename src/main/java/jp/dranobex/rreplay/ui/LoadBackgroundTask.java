/*
 * Queues a background image on the renderer's background layer and passes the type and blend flag
 * through unchanged.
 */
package jp.dranobex.rreplay.ui;

import jp.dranobex.rreplay.render.BackgroundType;

final class LoadBackgroundTask implements Runnable {

	final GameView owner;

	private final String name;

	private final BackgroundType type;

	private final boolean blend;

	LoadBackgroundTask(final GameView view, final String name, final BackgroundType type, final boolean blend) {
		owner = view;
		this.name = name;
		this.type = type;
		this.blend = blend;
	}

	@Override
	public final void run() {
		// For the name "room" the queued path is "BG/room.jpg".
		owner.renderer.backgroundLayer.queueImage("BG/" + name + ".jpg", type, blend);
	}
}
