/*
 * Loads a character model through the activity's CharacterController, sets it up with a no-op GL,
 * and checks motions by name before and after setup. loadModel leaves loadState at 2 until
 * updateModel, called as on the GL thread, builds the CharacterModel and sets loadState back to 0.
 * A second loadModel on the built model replaces the pose's motions.
 */
package jp.dranobex.rreplay.character;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.dranobex.rreplay.phase.PlayerDriver;

@RunWith(RobolectricTestRunner.class)
public class CharacterControllerTest {
    @Test
    public void loadsModelByNameThenSetsItUpOnTheGlThread() throws Exception {
        PlayerDriver player = new PlayerDriver();
        // soundPlayer is the activity field holding the CharacterController.
        CharacterController controller = player.activity.soundPlayer;

        controller.loadModel("RR01S1");
        assertEquals(2, controller.loadState);
        // The motion-name map makes the expressions F01..F06 playable by name.
        MotionController pose = controller.getPose();
        assertTrue(pose.playMotion("F01"));
        assertTrue(pose.playMotion("F06"));
        assertFalse(pose.playMotion("F07"));
        // Motions are playable by name before setup, but they can't be selected until updateModel
        // has built the model.
        assertFalse(controller.isMotionSelectable());

        CharacterModel model = controller.updateModel(PlayerDriver.NO_OP_GL, player.renderer.eventDrawer);
        assertEquals(0, controller.loadState);
        assertTrue(model.isReady());
        assertTrue(controller.isMotionSelectable());
        // The first draw after setup is skipped; the second runs the motions and the engine.
        model.draw(PlayerDriver.NO_OP_GL);
        model.draw(PlayerDriver.NO_OP_GL);
    }

    @Test
    public void aSecondModelLoadedIntoTheModelPlaysItsOwnMotions() throws Exception {
        PlayerDriver player = new PlayerDriver();
        CharacterController controller = player.activity.soundPlayer;
        controller.loadModel("RR01S1");
        CharacterModel model = controller.updateModel(PlayerDriver.NO_OP_GL, player.renderer.eventDrawer);
        // The first motion of RR01S1, kept so a later check can show that the second model's load
        // replaced it rather than reusing it.
        Object first = controller.getPose().motions.get(0);

        assertTrue(model.loadModel("RR02S1"));
        assertNotSame(first, controller.getPose().motions.get(0));
    }
}
