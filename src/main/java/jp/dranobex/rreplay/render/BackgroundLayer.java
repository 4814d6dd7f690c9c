/*
 * Keeps a current background image and an optional next one, and draws the next over the current
 * with rising alpha until it replaces it; it also draws a full-screen fade cover. Callers such as
 * queueImage only set the public request fields (pendingOp, pendingPath, pendingType,
 * clearRequested, fadeState). draw runs each frame on the GL side and applies a clear first, then
 * a pending image, then draws. In this class textures are loaded and deleted only inside draw and
 * attachRenderer. GameRenderer calls updateFade after the rest of the scene, so the cover lies on
 * top.
 */
package jp.dranobex.rreplay.render;

import javax.microedition.khronos.opengles.GL10;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.StorageType;

public final class BackgroundLayer extends TextureManager {
    /**
     * Image drawn at full alpha. The empty string means no image, which getTextureId maps to -1.
     */
    private String currentPath;
    private BackgroundType currentType;
    /**
     * Image being blended in over currentPath; it is empty when no blend is running.
     */
    private String nextPath;
    private BackgroundType nextType;
    /**
     * Requests that draw reads and then consumes. pendingPath is not cleared after use, and
     * queuing the path that is already current loads nothing.
     */
    public String pendingPath;
    public BackgroundType pendingType;
    public int pendingOp;
    /**
     * Makes the next draw delete both textures and stop drawing until another image is queued.
     */
    public boolean clearRequested;
    public boolean drawReady;
    /**
     * Alpha of the next image, from 0 to 1.
     */
    public float blendProgress;
    public float fadeProgress;
    /**
     * Length of the next cover fade. It is reset to 600 once a fade finishes, so a custom value
     * lasts for one fade only.
     */
    public int fadeDurationMs;
    public boolean dimmed;
    /**
     * 0 means no cover; updateFade handles states 1 to 4.
     */
    public volatile int fadeState;

    public BackgroundLayer(MainActivity activity) {
        super(activity);
        this.currentPath = "";
        this.currentType = BackgroundType.NONE;
        this.nextPath = "";
        this.nextType = BackgroundType.NONE;
        this.pendingPath = "";
        this.pendingType = BackgroundType.NONE;
        this.pendingOp = 0;
        this.clearRequested = false;
        this.drawReady = false;
        this.blendProgress = 0.0f;
        this.fadeProgress = 0.0f;
        this.fadeDurationMs = 600;
    }

    /**
     * Places a 1700-unit quad for one image. The home phase uses scale and the pivot; the other
     * types use fixed layouts.
     */
    private void drawLayer(GL10 gl, GameRenderer renderer, float[] gravity, float zoom, float pivotX, float pivotY, float scale, float alpha, int textureId, BackgroundType type) {
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // Gravity parallax only while init has not failed and only for BACKGROUND; zoom 56.25
        // with gravity x 1 shifts about 95.6 left.
        if (!this.activity.isInitFailed() && type == BackgroundType.BACKGROUND) {
            gl.glTranslatef(-1.7f * zoom * gravity[0], 0.8f * zoom * gravity[1], 0.0f);
        }
        if (this.activity.isPhase(GamePhase.PHASE_HOME)) {
            // 850 and 425 are a half and a quarter of 1700, so the quad grows around a point at
            // its horizontal center and a quarter of the way down. For example, scale 1.2 gives x
            // = -380 + pivotX and a width of 2040.
            drawTexturedQuad(renderer, gl, -210.0f - 850.0f * (scale - 1.0f) + pivotX, -100.0f - 425.0f * (scale - 1.0f) + pivotY, 1700.0f * scale, 1700.0f * scale, alpha, textureId);
        } else if (type == BackgroundType.EVENT) {
            drawTexturedQuad(renderer, gl, -210.0f, 0.0f, 1700.0f, 1700.0f, alpha, textureId);
        } else if (type == BackgroundType.ENDING_CREDIT) {
            drawTexturedQuad(renderer, gl, -1.0f, renderer.viewRect.b() - 640.0f, 1282.0f, 1282.0f, alpha, textureId);
        } else {
            // lipScale is either 0 or 1. With an override the quad grows to 2550 units at x -510,
            // y -200.
            float lipScale = this.activity.soundPlayer.hasLipSyncOverride() ? 1.0f : 0.0f;
            drawTexturedQuad(renderer, gl, -210.0f - 300.0f * lipScale, -100.0f - 100.0f * lipScale, 1700.0f * (1.0f + 0.5f * lipScale), 1700.0f * (1.0f + 0.5f * lipScale), alpha, textureId);
        }
        gl.glPopMatrix();
    }

    /**
     * Draws the renderer's unit square, scaled to sx by sy and placed at tx, ty, with
     * premultiplied alpha. The vertex and UV buffers hold the same unit square, so either one
     * works as positions or as coordinates.
     */
    private static void drawTexturedQuad(GameRenderer renderer, GL10 gl, float tx, float ty, float sx, float sy, float alpha, int textureId) {
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // MODULATE, so the color alpha fades the texture; createTexture leaves REPLACE
        // set.
        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // Id -1 (nothing loaded) gets an all-zero color, so under the ONE, ONE_MINUS_SRC_ALPHA
        // blend it leaves the frame unchanged.
        if (textureId == -1) {
            gl.glColor4f(0.0f, 0.0f, 0.0f, 0.0f);
        } else {
            gl.glColor4f(alpha, alpha, alpha, alpha);
        }
        gl.glTranslatef(tx, ty, 0.0f);
        gl.glScalef(sx, sy, 1.0f);
        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
        // Restores white color and an identity texture matrix for the next drawer.
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glMatrixMode(GL10.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glScalef(1.0f, 1.0f, 1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
    }

    // pendingOp 1 blends the new image in, 2 shows it at once
    public final void queueImage(String path, BackgroundType type, boolean blend) {
        if (blend) {
            this.pendingOp = 1;
        } else {
            this.pendingOp = 2;
        }
        this.pendingPath = path;
        this.pendingType = type;
    }

    @Override
    public final void attachRenderer(GL10 gl, GameRenderer renderer) {
        super.attachRenderer(gl, renderer);
        if (this.currentPath.length() > 0) {
            this.loadTexture(gl, this.currentPath, StorageType.OBB);
        }
        if (this.nextPath.length() > 0) {
            this.loadTexture(gl, this.nextPath, StorageType.OBB);
        }
    }

    public final void draw(GL10 gl, GameRenderer renderer, float[] gravity, float zoom, float pivotX, float pivotY, float scale, float alpha) {
        // The clear runs before the pending step, so a clear and a new image queued together end
        // with just the new image.
        if (this.clearRequested) {
            this.unloadTexture(gl, this.currentPath);
            this.unloadTexture(gl, this.nextPath);
            this.currentPath = "";
            this.nextPath = "";
            this.clearRequested = false;
            this.drawReady = false;
        }
        if (this.pendingOp != 0) {
            // A blend that is still running is finished at once: next becomes current before the
            // new request is taken.
            if (this.nextPath.length() > 0) {
                this.unloadTexture(gl, this.currentPath);
                this.currentPath = this.nextPath;
                this.currentType = this.nextType;
                this.nextPath = "";
            }
            // Queuing the path already shown loads nothing but still turns drawing on.
            if (!this.currentPath.equals(this.pendingPath)) {
                this.nextPath = this.pendingPath;
                this.nextType = this.pendingType;
                this.loadTexture(gl, this.nextPath, StorageType.OBB);
                this.blendProgress = 0.0f;
                if (this.pendingOp == 2) {
                    // Op 2 starts at full alpha, so the draw in the same frame promotes it to
                    // current right away.
                    this.blendProgress = 1.0f;
                }
            }
            this.pendingOp = 0;
            this.drawReady = true;
        }
        if (this.drawReady) {
            this.drawLayer(gl, renderer, gravity, zoom, pivotX, pivotY, scale, alpha, this.getTextureId(this.currentPath), this.currentType);
            if (!this.nextPath.equals("")) {
                // Advances by frame time over 600 ms. Deltas are capped at 100 ms, so a blend
                // takes at least 6 frames; 16 ms frames take 38.
                this.blendProgress += this.elapsedRatio(600L);
                if (this.blendProgress > 1.0f) {
                    this.blendProgress = 1.0f;
                }
                this.drawLayer(gl, renderer, gravity, zoom, pivotX, pivotY, scale, alpha * this.blendProgress, this.getTextureId(this.nextPath), this.nextType);
                // A press on the game view skips the rest of the blend.
                if (this.activity.gameView.isPressed() || this.blendProgress == 1.0f) {
                    this.blendProgress = 1.0f;
                    this.unloadTexture(gl, this.currentPath);
                    this.currentPath = this.nextPath;
                    this.currentType = this.nextType;
                    this.nextPath = "";
                    this.nextType = BackgroundType.NONE;
                }
            }
        }
    }

    /**
     * True only while a next image exists and is not yet fully blended.
     */
    public final boolean isTransitioning() {
        return !this.nextPath.equals("") && this.blendProgress < 1.0f;
    }

    // States 1 and 3 fade the cover out, 2 and 4 fade it in; 1 and 2 move on to 3 and 4 when done
    public final void updateFade(GL10 gl, GameRenderer renderer) {
        // States 3 and 4 hold their result: progress stays at 1, so state 3 draws nothing and
        // state 4 draws a full cover every frame.
        if (this.fadeState != 0) {
            // A press jumps the fade to its end.
            if (this.activity.gameView.isPressed()) {
                this.fadeProgress = 1.0f;
            }
            float opacity = this.fadeProgress;
            if (this.fadeState == 1 || this.fadeState == 3) {
                opacity = 1.0f - opacity;
            }
            if (opacity > 0.0f) {
                drawSprite(gl, renderer, opacity, this.dimmed);
            }
            // For example, 16 ms frames over 600 ms add about 0.027 per frame.
            this.fadeProgress += this.elapsedRatio(this.fadeDurationMs);
            if (this.fadeProgress >= 1.0f) {
                this.fadeProgress = 1.0f;
                this.fadeDurationMs = 600;
                if (this.fadeState == 1) {
                    this.fadeState = 3;
                }
                if (this.fadeState == 2) {
                    this.fadeState = 4;
                }
            }
        }
    }
}
