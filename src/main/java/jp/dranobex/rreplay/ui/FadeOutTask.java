package jp.dranobex.rreplay.ui;

final class FadeOutTask implements Runnable {

	final GameView owner;

	private final boolean enabled;

	FadeOutTask(final GameView view, final boolean enabled) {
		owner = view;
		this.enabled = enabled;
	}

	@Override
	public final void run() {
		// State 2 with value restarted at 0; flag takes the constructor's enabled.
		owner.renderer.fade.state = 2;
		owner.renderer.fade.value = 0.0f;
		owner.renderer.fade.flag = enabled;
	}
}
