package jp.dranobex.rreplay.character;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.dranobex.rreplay.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class CharacterControllerTest {
    private static final GL10 NO_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class[] { GL10.class }, (proxy, method, args) -> method.getReturnType() == int.class ? 0 : null);

    @Test
    public void loadsModelByNameThenSetsItUpOnTheGlThread() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CharacterController controller = activity.soundPlayer;

        controller.loadModel("RR01S1");
        assertEquals(2, controller.loadState);
        // The motion-name map makes the expressions F01..F06 playable by name.
        MotionController pose = controller.getPose();
        assertTrue(pose.playMotion("F01"));
        assertTrue(pose.playMotion("F06"));
        assertFalse(pose.playMotion("F07"));
        assertFalse(controller.isMotionSelectable());

        CharacterModel model = controller.updateModel(NO_GL, activity.screenController.gameView.getRenderer().eventDrawer);
        assertEquals(0, controller.loadState);
        assertTrue(model.isReady());
        assertTrue(controller.isMotionSelectable());
        // The first draw after setup is skipped; the second runs the motions and the engine.
        model.draw(NO_GL);
        model.draw(NO_GL);
    }
}
