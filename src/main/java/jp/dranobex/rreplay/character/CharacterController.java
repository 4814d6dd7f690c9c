/*
 * Holds the on-screen character's state between the UI and the renderer: view pan and zoom, fade
 * progress, the chosen motions, a mouth-open value for lip sync, and the staged loading of the
 * model. loadModel builds a fresh CharacterModel and sets loadState to 2. updateModel, called with
 * a GL context, then finishes the load by loading textures and the vertical offset, unlocks input
 * and returns loadState to 0, which lets the next load start. Setters raise the dirty,
 * eventPending and lipSyncChanged flags, which other code polls and clears with the matching clear
 * methods; fade progress is advanced by updateFade and ended by finishFade.
 */
package jp.dranobex.rreplay.character;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.StorageType;
import jp.dranobex.rreplay.render.ModelRenderer;
import jp.telvifen.b_2;
import jp.telvifen.n.c;

public final class CharacterController implements LayoutRects
{
    public float modelOffset;
    public boolean ready;
    private int primaryMotion;
    private int secondaryMotion;
    private int motionCursor;

    public MainActivity activity;

    /**
     * Mouth value set from outside; 0.5 is the neutral value that reset and resetLipSync restore
     * and that hasLipSyncOverride and isLipSyncOpen compare against.
     */
    private float lipSync;
    private boolean lipSyncChanged;
    /**
     * 0 when idle, 1 while loadModel runs, 2 once a model is built and waiting for updateModel to
     * finish it.
     */
    public int loadState;
    private float fadeValue;
    private boolean fading;
    private boolean eventPending;
    private boolean enabled;
    /**
     * 0 means no fade, 1 fading in (fadeValue rises to 1), 2 fading out (fadeValue falls to 0);
     * see updateFade.
     */
    private int fadeState;
    private float panX;
    private float scale;
    private float panY;
    private boolean dirty;
    private CharacterModel model;
    private float smoothedLipSync;
    private int tableIndex;
    private String modelName;
    /**
     * Mouth values stepped through one per call of updateLipSync; the index is masked with 0x7F,
     * so after 127 it wraps back to 0.
     */
    private static float[] LIP_SYNC_TABLE;
    
    static {
        CharacterController.LIP_SYNC_TABLE = new float[] { 0.308014f, 0.838655f, 0.903717f, 2.396781f, 2.570649f, 2.111349f, 1.495871f, 0.911136f, 0.521011f, 0.647483f, 0.766912f, 1.085345f, 1.240519f, 1.298986f, 1.419886f, 1.184637f, 1.124137f, 0.888873f, -0.004914f, 0.620136f, 0.869042f, 0.746506f, 0.495908f, 0.285525f, 0.131298f, 0.034986f, -0.023004f, -0.056602f, -0.075509f, 0.396739f, 0.544564f, 0.820848f, 0.851187f, 0.617185f, 0.899307f, 1.593319f, 1.563684f, 1.996582f, 1.858167f, 1.596956f, 1.406443f, 1.31227f, 0.989149f, 1.682565f, 1.725006f, 1.387274f, 0.938337f, 0.883025f, 0.988363f, 1.358344f, 1.290013f, 1.031344f, 0.804186f, 0.598856f, 0.951375f, 0.822041f, 0.041781f, 0.084323f, 0.467408f, 0.407229f, 0.392359f, 0.418701f, 0.314428f, 0.194033f, 0.087584f, 0.01287f, 0.492921f, 0.839399f, 1.00347f, 1.119839f, 1.009593f, 1.043148f, 0.891593f, 1.275695f, 1.102811f, 1.156862f, 1.001835f, 0.68541f, 0.401176f, 0.643776f, 1.661833f, 1.463835f, 1.210222f, 0.897219f, 0.874808f, 1.02795f, 0.108364f, 0.406268f, 0.329299f, 0.191006f, 0.078893f, 0.00432f, -0.040864f, -0.066627f, 0.410796f, 0.707445f, 0.667752f, 0.747869f, 0.761404f, 0.675223f, 0.708512f, 0.64005f, 0.47628f, 0.290129f, 0.14034f, 0.042943f, -0.018184f, -0.053661f, -0.073895f, -0.084738f, -0.090205f, -0.091976f, 0.512034f, 0.697097f, 0.842639f, 0.903505f, 0.308014f, 0.838655f, 0.903717f, 2.396781f, 2.570649f, 2.111349f, 1.495871f, 0.911136f, 0.521011f, 0.647483f, 0.766912f, 1.085345f };
    }
    
    public CharacterController(final MainActivity activity) {
        this.ready = false;
        this.enabled = false;
        this.scale = 1.0f;
        this.panX = 0.0f;
        this.panY = 0.0f;
        this.model = null;
        this.modelOffset = 0.0f;
        this.fading = false;
        this.modelName = "";
        this.loadState = 0;
        this.eventPending = false;
        this.dirty = false;
        this.lipSyncChanged = false;
        this.tableIndex = 0;
        this.smoothedLipSync = 0.0f;
        this.activity = activity;
        b_2.a();
        if (!b_2.g) {
            c.a("RANGE_CHECK_POINT\u3092\u30aa\u30f3\u306b\u3057\u306a\u3044\u5834\u5408 \u30e2\u30c7\u30eb\u306f\u5d29\u308c\u308b\u5834\u5408\u304c\u3042\u308a\u307e\u3059", new Object[0]);
        }
        this.fadeValue = 1.0f;
        this.primaryMotion = 2;
        this.secondaryMotion = 0;
        this.lipSync = 0.5f;
    }
    
    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
    
    public final void startFade(final String modelName, final int fadeState) {
        // Reloads only when the name changes; loadModel itself ignores the call while another load
        // is in progress.
        if (!this.modelName.equals(modelName)) {
            this.loadModel(modelName);
        }
        this.fading = true;
        // A fade-in starts from 0; any other state starts at 1 and leaves fadeState as it was, so
        // a later setFadeDirection(1) can run the fade-out.
        if (fadeState == 1) {
            this.fadeValue = 0.0f;
            this.fadeState = 1;
            return;
        }
        this.fadeValue = 1.0f;
    }
    
    public final boolean hasLipSyncOverride() {
        return this.lipSync != 0.5f;
    }
    
    public final void finishFade() {
        // State 2 ends hidden and no longer fading; state 1 ends fully shown but leaves fading set
        // to true. Either way fadeState returns to 0, so updateFade stops changing the value.
        if (this.fadeState == 2) {
            this.fadeValue = 0.0f;
            this.fading = false;
        }
        if (this.fadeState == 1) {
            this.fadeValue = 1.0f;
            this.fading = true;
        }
        this.fadeState = 0;
    }
    
    public final void setFading(final boolean fading) {
        this.fading = fading;
    }
    
    public final void updateFade(final float delta) {
        // Example, fading in by 0.3 per call from 0: 0.3, 0.6, 0.9, then 1.2 triggers finishFade,
        // which snaps the value to 1.0 and sets state 0, so the fade-out branch below is skipped
        // in the same call.
        if (this.fadeState == 1) {
            this.fadeValue += delta;
            if (this.fadeValue >= 1.0f) {
                this.finishFade();
            }
        }
        if (this.fadeState == 2) {
            this.fadeValue -= delta;
            if (this.fadeValue <= 0.0f) {
                this.finishFade();
            }
        }
    }
    
    public final boolean isFading() {
        return this.fading;
    }
    
    public final float getPanX() {
        return this.panX;
    }
    
    public final float getPanY() {
        return this.panY;
    }
    
    public final float getScale() {
        return this.scale;
    }
    
    public final void reset() {
        this.scale = 1.0f;
        this.panY = 0.0f;
        this.panX = 0.0f;
        this.lipSync = 0.5f;
    }
    
    /**
     * Zoom stays in 1.0 to 1.5: scale 1.4 plus 0.2 gives 1.6, stored as 1.5; any result below 1.0
     * is stored as 1.0.
     */
    public final void scaleBy(final float delta) {
        final float newScale = delta + this.scale;
        if (newScale < 1.0f) {
            this.scale = 1.0f;
            return;
        }
        if (newScale > 1.5f) {
            this.scale = 1.5f;
            return;
        }
        this.scale = newScale;
    }
    
    /**
     * Pan is clamped to -500..500 horizontally and -1600..0 vertically; for example panY -1550
     * plus dy -100 gives -1650, stored as -1600.
     */
    public final void panBy(final float dx, final float dy) {
        final float x = dx + this.panX;
        float y;
        if ((y = dy + this.panY) < -1600.0f) {
            y = -1600.0f;
        } else if (y > 0.0f) {
            y = 0.0f;
        }
        float panX;
        if (x < -500.0f) {
            panX = -500.0f;
        } else if (x > 500.0f) {
            panX = 500.0f;
        } else {
            panX = x;
        }
        this.panX = panX;
        this.panY = y;
    }
    
    public final float getFadeValue() {
        return this.fadeValue;
    }
    
    /**
     * Clamps the value to the range 0 to 1.
     */
    public final void setFadeValue(final float value) {
        if (value > 1.0f) {
            this.fadeValue = 1.0f;
            return;
        }
        if (value < 0.0f) {
            this.fadeValue = 0.0f;
            return;
        }
        this.fadeValue = value;
    }
    
    public final int getFadeState() {
        return this.fadeState;
    }
    
    /**
     * Direction 1 starts a fade-out by setting state 2; any other value only clears the fading
     * flag and leaves fadeState unchanged.
     */
    public final void setFadeDirection(final int direction) {
        if (direction == 1) {
            this.fadeState = 2;
            return;
        }
        this.fading = false;
    }
    
    public final void setPrimaryMotion(final int primaryMotion) {
        this.primaryMotion = primaryMotion;
        // Marks the arm-part choice as stale; CharacterModel.updatePartVisibility reads this
        // motion and clears the flag.
        this.dirty = true;
    }
    
    public final void setSecondaryMotion(final int secondaryMotion) {
        this.secondaryMotion = secondaryMotion;
        // Polled through isEventPending and cleared with clearEventPending.
        this.eventPending = true;
    }
    
    public final int getPrimaryMotion() {
        return this.primaryMotion;
    }
    
    public final int getSecondaryMotion() {
        return this.secondaryMotion;
    }
    
    public final void clearDirty() {
        this.dirty = false;
    }
    
    public final void clearEventPending() {
        this.eventPending = false;
    }
    
    public final boolean isDirty() {
        return this.dirty;
    }
    
    public final boolean isEventPending() {
        return this.eventPending;
    }
    
    public final int getModelIndex() {
        // Parses the fourth character of the name as a digit, so a name whose fourth character is
        // '1' gives 1; CharacterModel swaps the shown arm part for index 1.
        return Integer.valueOf(this.modelName.substring(3, 4));
    }
    
    public final float getLipSync() {
        return this.lipSync;
    }
    
    public final boolean isLipSyncChanged() {
        return this.lipSyncChanged;
    }
    
    public final boolean isLipSyncOpen() {
        return this.lipSync > 0.5f;
    }
    
    public final void clearLipSyncChanged() {
        this.lipSyncChanged = false;
    }
    
    public final void setLipSync(final float lipSync) {
        // The changed flag is raised only for a new value, so repeated calls with the same value
        // signal nothing.
        if (this.lipSync != lipSync) {
            this.lipSync = lipSync;
            this.lipSyncChanged = true;
        }
    }
    
    public final void resetLipSync() {
        this.lipSync = 0.5f;
    }
    
    public final String getModelName() {
        // With no model loaded yet, falls back to the account's home character id; otherwise
        // returns the first four characters, which CharacterModel also uses as the character id.
        if (this.modelName.length() == 0) {
            return this.activity.accountManager.getHomeGirlId();
        }
        return this.modelName.substring(0, 4);
    }
    
    public final MotionController getPose() {
        if (this.model == null) {
            return null;
        }
        return this.model.getPose();
    }
    
    /**
     * Stops the main and overlay motions; the main motion then starts again from its beginning.
     */
    public final void stopMotion() {
        final MotionController pose = this.getPose();
        if (pose != null) {
            pose.mainMotionQueue.stop();
            pose.overlayMotionQueue.stop();
        }
    }
    
    /**
     * A tap picks the next main motion only while a model is loaded and no load is under way.
     */
    public final boolean isMotionSelectable() {
        return this.model != null && this.loadState == 0;
    }
    
    /**
     * The main motion a tap picks, 0 to 5 for M1 to M6.
     */
    public final int getMotionIndex() {
        return this.motionCursor;
    }
    
    public final void advanceMotion() {
        // Cycles through 0 to 5: from 5 the next value is 0.
        this.motionCursor = (this.motionCursor + 1) % 6;
    }
    
    public final void loadModel(final String name) {
        // Only one load at a time: any non-zero loadState, including the 2 left for updateModel,
        // makes this return at once.
        if (this.loadState > 0) {
            return;
        }
        this.loadState = 1;
        if (name.length() <= 0 || !this.modelName.equals(name)) {
        	// initPose must run before loadModel because CharacterModel.loadModel passes the
        	// character id to the pose.
        	CharacterModel characterModel = new CharacterModel(this);
        	characterModel.initPose(this);
        	if (name.length() > 0) {
        		try {
        			// model and modelName change only when loading succeeds; on an exception the
        			// previous model stays and loadState still reaches 2. An empty name builds a
        			// model that is not kept.
        			characterModel.loadModel(name);
        			model = characterModel;
        			modelName = name;
        		} catch (Exception ex) {
        			ex.printStackTrace();
        		}
        	}
        	loadState = 2;
        	return;
        }
        // Same name as the current model: nothing is rebuilt, but updateModel still runs its
        // finishing steps.
        this.loadState = 2;
    }
    
    public final InputStream openAsset(final String path) {
        return this.activity.obbChecker.openStream(path, StorageType.ASSETS);
    }
    
    public final void markReady() {
        this.ready = true;
    }
    
    public final boolean isReady() {
        return this.ready;
    }
    
    public final void startAnimation() {
        System.out.printf("start animation\n");
        if (this.activity.screenController.gameView != null) {
            this.activity.screenController.gameView.resumeSensor();
        }
    }
    
    public final void stopAnimation() {
        if (this.activity.screenController.gameView != null) {
            this.activity.screenController.gameView.pauseSensor();
            System.out.printf("stop animation\n");
        }
    }
    
    public final CharacterModel updateModel(final GL10 gl10, final ModelRenderer modelRenderer) throws IOException {
        // The model's own loadModel does nothing when it already holds this name; textures and the
        // vertical offset are then loaded and input is unlocked.
        if (this.loadState == 2) {
            if (this.loadState > 1) {
                System.out.printf("setupModel_later\n");
                if (this.modelName.length() > 0) {
                    this.model.loadModel(this.modelName);
                    this.loadTextures(gl10, modelRenderer);
                    this.modelOffset = 0.0f;
                    final String characterId = this.modelName.substring(0, 4);
                    // The offset comes from the account text for this character under "Girl" and
                    // "top"; an empty text keeps 0.
                    final String offset = this.activity.accountManager.getText(characterId, "Girl", "top");
                    if (offset.length() != 0) {
                        this.modelOffset = Float.valueOf(offset);
                    }
                }
                this.activity.unlockInput();
                if (this.activity.isPhase(GamePhase.PHASE_HOME)) {
                    this.activity.screenController.gameView.requestRender();
                }
                // Resetting to 0 lets the next loadModel call proceed.
                this.loadState = 0;
            }
            c.b("LAppLive2DManager#setupModel()");
        }
        // Runs on every call, not only after a load.
        if (this.activity.screenController.isOverlayVisible()) {
            this.activity.setOverlayEnabled(false);
        }
        // May be null when no model has been loaded yet.
        return this.model;
    }
    
    public final void loadTextures(final GL10 gl10, final ModelRenderer modelRenderer) {
        // Skipped for an empty name; setup or texture-binding exceptions are printed and do not
        // reach the caller.
        if (this.modelName.length() > 0) {
            modelRenderer.loadModel(gl10, this.modelName);
            try {
                this.model.setup(this.modelName, modelRenderer);
                this.model.applyBaseParams(modelRenderer);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public final float updateLipSync() {
    	float lipSync = 0.0f;
    	// Steps through the table while a voice plays, or while enabled and the game view is in
    	// its special mode; otherwise the target is 0.
    	if (this.activity.uiController.isVoicePlaying()) {
    		lipSync = CharacterController.LIP_SYNC_TABLE[this.tableIndex];
    		this.tableIndex = (this.tableIndex + 1 & 0x7F);
    	} else if (!this.enabled ? false : this.activity.gameView.isSpecialMode()) {
    		lipSync = CharacterController.LIP_SYNC_TABLE[this.tableIndex];
    		this.tableIndex = (this.tableIndex + 1 & 0x7F);
    	}
    	// Averages with the last result to smooth the mouth: a previous 0.4 with target 0 gives
    	// 0.2, then 0.1, so the mouth closes over a few calls.
    	this.smoothedLipSync = (lipSync + this.smoothedLipSync) / 2.0f;
    	return this.smoothedLipSync;
    }
}
