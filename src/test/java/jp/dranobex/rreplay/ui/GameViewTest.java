package jp.dranobex.rreplay.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.character.CharacterController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
	private static final GL10 NO_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class[] { GL10.class }, (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);

	@Test
	public void tapOnTheBottomAreaPlaysTheNextMotion() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		GameView view = activity.screenController.gameView;
		CharacterController character = activity.soundPlayer;
		character.loadModel("RR01S1");
		character.updateModel(NO_GL, view.getRenderer().eventDrawer);
		activity.setViewVisibility(View.VISIBLE);
		shadowOf(Looper.getMainLooper()).idle();
		view.getRenderer().onSurfaceChanged(NO_GL, view.getWidth(), view.getHeight());

		float x = view.getWidth() / 2f;
		float y = view.getHeight() - 2f;
		activity.onTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.onTouchEvent(MotionEvent.obtain(0L, 50L, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));

		assertEquals(0, character.getPose().motionIndex);
		assertEquals(1, character.getMotionIndex());
	}
}
