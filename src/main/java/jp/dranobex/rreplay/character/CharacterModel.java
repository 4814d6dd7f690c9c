/*
 * Wraps one loaded character model and draws it each frame. loadModel reads the .moc asset whose
 * path is built from the name and hands the character id to a MotionController that initPose must
 * create first. setup, applyBaseParams and updatePartVisibility then bind textures and pick which
 * of two arm parts shows. draw applies the pose, optional angle parameters and a time-based
 * cross-fade between the arm parts before updating and drawing the model.
 */
package jp.dranobex.rreplay.character;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.render.ModelRenderer;
import jp.telvifen.n.j;

public final class CharacterModel implements LayoutRects
{
    /**
     * The two arm parts; one is faded in while the other fades out, and draw copies their opacity
     * onto the matching clothes parts.
     */
    private static String[] PART_IDS = { "PARTS_01_UNIFORM_01_ARM_01", "PARTS_01_UNIFORM_01_ARM_02" };
    private int activePart;
    transient CharacterController controller;
    transient boolean ready;
    /**
     * Optional head and body input, read as params[0] and params[1] in draw; null leaves those
     * model parameters alone.
     */
    transient float[] params;
    MotionController pose;
    jp.telvifen.render.LoadedModel model;
    /**
     * When non-zero, the next draw skips rendering once and resets it; setup sets it to 1.
     */
    public int skipFrames;
    public String modelName;
    /**
     * Timestamp of the previous draw; 0 means no draw yet, so the first elapsed time is 0.
     */
    public long lastTime;
    
    public CharacterModel(final CharacterController controller) {
        this.activePart = 0;
        this.skipFrames = 0;
        this.lastTime = 0L;
        this.model = null;
        this.ready = false;
        this.params = null;
        this.pose = null;
        this.controller = controller;
        this.modelName = "";
    }
    
    public final void setParams(final float[] array) {
        this.params = array;
    }
    
    public final boolean loadModel(final String name) throws IOException {
        boolean loaded = false;
        // Returns false without reading anything when this name is already loaded. The first four
        // characters give the character id and the next two the file suffix, so the name needs at
        // least six characters.
        if (!this.modelName.equals(name)) {
            final String characterId = name.substring(0, 4);
            final InputStream stream = this.controller.openAsset("MODEL/" + characterId + "_" + name.substring(4, 6) + ".moc");
            this.model = jp.telvifen.render.LoadedModel.load(stream);
            stream.close();
            this.pose.loadModel(characterId);
            this.modelName = name;
            loaded = true;
        }
        return loaded;
    }
    
    public final void initPose(final CharacterController controller) {
        this.pose = new MotionController(controller);
    }
    
    public final MotionController getPose() {
        return this.pose;
    }
    
    public final void setup(final String name, final ModelRenderer modelRenderer) throws IOException {
        if (this.model == null) {
            this.ready = false;
            // Only done when no model is loaded yet; ready ends true either way.
            this.loadModel(name);
            this.applyBaseParams(modelRenderer);
            this.skipFrames = 1;
            this.updatePartVisibility(false);
        }
        this.ready = true;
    }
    
    public final void applyBaseParams(final ModelRenderer modelRenderer) {
        // Needs a loaded model; binds the first row of the renderer's texture ids to slots 0 to 2.
        this.model.setTextureId(0, modelRenderer.modelTextureIds[0][0]);
        this.model.setTextureId(1, modelRenderer.modelTextureIds[0][1]);
        this.model.setTextureId(2, modelRenderer.modelTextureIds[0][2]);
    }
    
    public final void updatePartVisibility(final boolean blend) {
        final int modelIndex = this.controller.getModelIndex();
        // Chooses the arm part from the motion's parity: primary motion 2 gives (2-1)&1 = 1,
        // motion 1 gives 0; model index 1 swaps the result.
        int part = this.controller.getPrimaryMotion() - 1 & 0x1;
        if (modelIndex == 1) {
            part ^= 1;
        }
        float weight = 1.0f;
        // With blending, a change of part starts the new part at half opacity and draw fades it
        // up; the other part is hidden at once.
        if (this.activePart != part && blend) {
            weight = 0.5f;
        }
        if (part == 0) {
            this.model.setPartOpacity(CharacterModel.PART_IDS[0], weight);
            this.model.setPartOpacity(CharacterModel.PART_IDS[1], 0.0f);
        }
        else {
            this.model.setPartOpacity(CharacterModel.PART_IDS[0], 0.0f);
            this.model.setPartOpacity(CharacterModel.PART_IDS[1], weight);
        }
        this.activePart = part;
        // Consumes the dirty flag set by CharacterController.setPrimaryMotion.
        this.controller.clearDirty();
    }
    
    public final boolean isReady() {
        return this.ready;
    }
    
    public final void draw(final GL10 gl10) {
        if (!this.ready) {
            return;
        }
        // Skips one frame after setup before drawing.
        if (this.skipFrames != 0) {
            this.skipFrames = 0;
            return;
        }
        gl10.glPushMatrix();
        gl10.glEnable(GL10.GL_BLEND);
        gl10.glDisable(GL10.GL_DEPTH_TEST);
        gl10.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl10.glColor4f(0.5f, 0.5f, 0.5f, 0.5f);
        if (this.model != null) {
            if (this.pose != null) {
                this.pose.updateModel(this.model);
            }
            if (this.params != null) {
                // Example: params[0] of 0.5 gives angle 45, body angle 15 and base X -100.
                this.model.setParam("PARAM_ANGLE_X", this.params[0] * 90.0f, 0.5f);
                this.model.setParam("PARAM_ANGLE_Y", this.params[1] * 90.0f, 0.5f);
                this.model.setParam("PARAM_BODY_ANGLE_X", 30.0f * this.params[0], 0.5f);
                this.model.setParam("PARAM_BASE_X", -200.0f * this.params[0], 0.5f);
                this.model.setParam("PARAM_BASE_Y", -100.0f * this.params[1], 0.5f);
            }
            final long now = j.a();
            double elapsedSec;
            if (this.lastTime == 0L) {
                elapsedSec = 0.0;
            }
            else {
                elapsedSec = (now - this.lastTime) / 1000.0;
            }
            this.lastTime = now;
            final jp.telvifen.render.LoadedModel model = this.model;
            // fade the active arm part in; the other one fades out
            float weight = -1.0f;
            for (int index = 0; index < 2; ++index) {
                if (index == this.activePart) {
                    // The active part gains elapsedSec / 0.1 * 4 per frame, capped at 1: from 0.5
                    // after 0.01 s it reaches 0.9, and the other part then gets (1 - 0.9) / 2 =
                    // 0.05.
                    weight = (float)(elapsedSec / 0.10000000149011612 * 4.0 + model.getPartOpacity(CharacterModel.PART_IDS[index]));
                    if (weight > 1.0f) {
                        weight = 1.0f;
                    }
                    break;
                }
            }
            for (int i = 0; i < 2; ++i) {
                if (i == this.activePart) {
                    model.setPartOpacity(CharacterModel.PART_IDS[i], weight);
                }
                else {
                    model.getPartOpacity(CharacterModel.PART_IDS[i]);
                    model.setPartOpacity(CharacterModel.PART_IDS[i], (1.0f - weight) / 2.0f);
                }
            }
            // The clothes arm parts follow the arm parts' final opacity.
            final float firstArm = this.model.getPartOpacity(CharacterModel.PART_IDS[0]);
            this.model.setPartOpacity("PARTS_01_CLOTHES_01_ARM_01", firstArm);
            final float secondArm = this.model.getPartOpacity(CharacterModel.PART_IDS[1]);
            this.model.setPartOpacity("PARTS_01_CLOTHES_01_ARM_02", secondArm);
            this.model.setGL(gl10);
            this.model.update();
            this.model.draw();
        }
        // Matches the push above, so the matrix stack stays balanced even when no model is set.
        gl10.glPopMatrix();
    }
}
