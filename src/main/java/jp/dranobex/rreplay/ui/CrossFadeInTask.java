package jp.dranobex.rreplay.ui;

final class CrossFadeInTask implements Runnable {

	final GameView owner;

	CrossFadeInTask(final GameView view) {
		owner = view;
	}

	@Override
	public final void run() {
		// reverse a running fade from its current position
		if (owner.renderer.fade.state == 1) {
			// E.g. 0.3 in state 1 becomes 0.7 in state 2.
			owner.renderer.fade.value = 1.0f - owner.renderer.fade.value;
		} else if (owner.renderer.fade.state != 2) {
			owner.renderer.fade.value = 0.0f;
		}
		owner.renderer.fade.state = 2;
		// Only a positive holdDuration overrides time, cast from long to int.
		if (owner.holdDuration > 0L) {
			owner.renderer.fade.time = (int) owner.holdDuration;
		}
	}
}
