/*
 * Runs the GL frame loop. Each frame it updates a clamped time delta, then draws either one
 * full-screen mode chosen by priority or the game scene. The scene path draws the background
 * layer, an optional model cross-fade, the home-phase overlays, the script overlays and finally
 * the background fade cover, so each later step lies on top. The class owns the shared unit-square
 * vertex, UV and index buffers that the drawers bind, and the viewRect and frameDeltaMs that they
 * read. onSurfaceChanged must run before anything is drawn, because a screen size of 0 makes
 * onDrawFrame return.
 */
package jp.dranobex.rreplay.render;

import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.character.CharacterController;

/**
 * Draws one frame per GL callback. The loading, title or Live2D screen takes the whole frame
 * before the normal scene. Layout space is 900 units wide with y growing downward, and its height
 * follows the surface aspect.
 */
public final class GameRenderer implements GLSurfaceView.Renderer, LayoutRects {
    MainActivity activity;
    CharacterController gameState;
    public ScriptRenderer overlayDrawer;
    public BackgroundLayer backgroundLayer;
    public ModelRenderer eventDrawer;
    /**
     * These drawers are created on first use and set to null when their screen ends.
     * onSurfaceCreated reattaches them only if they exist.
     */
    private LoadingDrawer loadingDrawer;
    private TitleScene titleDrawer;
    private TelopScene telopDrawer;
    private HomeOverlay homeDrawer;
    public float screenWidth;
    public float screenHeight;
    public int surfaceWidth;
    public int surfaceHeight;
    private FloatBuffer vertexBuffer;
    private FloatBuffer uvBuffer;
    private ByteBuffer indexBuffer;
    /**
     * Counts frames for the periodic projection reset.
     */
    int frameCounter;
    private boolean titleShown = false;
    public boolean ready = false;

    /**
     * Top of the visible layout area; this class never changes it from 0.
     */
    private float baseY = 0.0f;
    public float modelScale;
    public float modelY;
    public float modelX;
    /**
     * setupViewport stores the x offset, baseY, screenWidth and screenHeight in a, b, c and d.
     */
    public jp.telvifen.m.d viewRect;
    float designWidth = 900.0f;
    /**
     * Not set in this class. It must be assigned before the surface is created, because
     * onSurfaceCreated and onDrawFrame use it.
     */
    public jp.dranobex.rreplay.character.SensorTracker sensorTracker;
    jp.telvifen.m.e uvRectPrimary;
    jp.telvifen.m.e uvRectSecondary;
    float fadeFrom;
    float fadeTo;
    public long frameCount;
    private long lastFrameTimeMs;
    /**
     * Milliseconds since the previous frame, at most 100. TextureManager.elapsedRatio divides it
     * by a duration.
     */
    public long frameDeltaMs;

    public GameRenderer(MainActivity activity) {
        // Only the script, background and model drawers are built here; the others wait until they
        // are first needed.
        this.viewRect = new jp.telvifen.m.d();
        this.uvRectPrimary = new jp.telvifen.m.e(0.0f, 0.0f, 1.0f, 1.0f);
        this.uvRectSecondary = new jp.telvifen.m.e(0.0f, 0.0f, 1.0f, 1.0f);
        this.fadeFrom = 0.0f;
        this.fadeTo = 1.0f;
        this.frameCount = 0L;
        this.activity = activity;
        this.gameState = this.activity.soundPlayer;
        this.overlayDrawer = new ScriptRenderer(this.activity);
        this.backgroundLayer = new BackgroundLayer(this.activity);
        this.eventDrawer = new ModelRenderer(this.activity);

        // One unit square, used both as positions and as texture coordinates. Drawers scale it
        // with the matrix, and indices 0,1,2 and 0,2,3 split it into two triangles.
        float[] vertices = { 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f };
        float[] uvCoords = { 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f };
        byte[] indices = { 0, 1, 2, 0, 2, 3 };

        // GL reads client arrays from direct buffers in native byte order, at 4 bytes per float.
        // position(0) rewinds after put so GL starts at the first value.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        this.vertexBuffer = bb.asFloatBuffer();
        this.vertexBuffer.put(vertices);
        this.vertexBuffer.position(0);
        bb = ByteBuffer.allocateDirect(uvCoords.length * 4);
        bb.order(ByteOrder.nativeOrder());
        this.uvBuffer = bb.asFloatBuffer();
        this.uvBuffer.put(uvCoords);
        this.uvBuffer.position(0);
        this.indexBuffer = ByteBuffer.allocateDirect(indices.length);
        this.indexBuffer.put(indices);
        this.indexBuffer.position(0);
    }

    /**
     * Returns a new RectF with every edge multiplied by scale; the argument is not modified.
     */
    public static RectF scaleRect(RectF r, float scale) {
        return new RectF(r.left * scale, r.top * scale, r.right * scale, r.bottom * scale);
    }

    private void setupViewport(GL10 gl) {
        gl.glViewport(0, 0, this.surfaceWidth, this.surfaceHeight);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Center the design width inside the 1280-wide layout space
        float xOffset = 0.5f * (1280.0f - this.designWidth);
        // With the 900 design width these are 190, 0, 900 and screenHeight, so layout x runs from
        // 190 to 1090.
        this.viewRect.a = (int)xOffset;
        this.viewRect.b = (int)this.baseY;
        this.viewRect.c = (int)this.screenWidth;
        this.viewRect.d = (int)this.screenHeight;
        gl.glColor4f(1.0f, 1.0f, 1.0f, 0.5f);
        // Bottom is baseY + screenHeight and top is baseY, so y grows downward. Quads sit at z 0,
        // inside the 0.5 to -0.5 depth range.
        gl.glOrthof(xOffset, xOffset + this.screenWidth, this.baseY + this.screenHeight, this.baseY, 0.5f, -0.5f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
    }

    /**
     * Creates and attaches the home overlay on the first call. Later calls reuse it until
     * onDrawFrame drops it outside the home phase.
     */
    private HomeOverlay getHomeDrawer(GL10 gl) {
        if (this.homeDrawer == null) {
            this.homeDrawer = new HomeOverlay(this.activity);
            this.homeDrawer.attachRenderer(gl, this);
        }
        return this.homeDrawer;
    }

    public final FloatBuffer getVertexBuffer() { return this.vertexBuffer; }
    public final void setTitleShown(boolean titleShown) { this.titleShown = titleShown; }
    public final FloatBuffer getUvBuffer() { return this.uvBuffer; }
    public final ByteBuffer getIndexBuffer() { return this.indexBuffer; }

    @Override
    public final void onDrawFrame(GL10 gl) {
        long now = System.currentTimeMillis();
        // Clamp the frame delta so long pauses do not jump animations
        this.frameDeltaMs = now - this.lastFrameTimeMs;
        if (this.frameDeltaMs > 100) {
            this.frameDeltaMs = 100L;
        }
        this.lastFrameTimeMs = now;

        // Drawing is skipped when there is no size yet (before onSurfaceChanged) or while the
        // connectivity checker reports an open count. lastFrameTimeMs is already updated, so the
        // next delta stays small.
        if (this.screenWidth <= 0.0f || this.screenHeight <= 0.0f) return;
        if (this.activity.connectivityChecker.getOpenCount() > 0) return;

        ++this.frameCount;
        // Reapply the projection every 60 frames
        if ((this.frameCounter++ % 60) == 0) {
            this.setupViewport(gl);
        }

        // Updates gravity before the background reads it this frame.
        this.sensorTracker.update();
        // Blend ONE with ONE_MINUS_SRC_ALPHA takes premultiplied color, which is why drawers put
        // alpha in all four color channels.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
        gl.glEnable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        // Loading, title and Live2D screens each replace the normal scene
        boolean handled = false;
        // Priority is loading, then title, then Live2D. Each drawer is created and attached when
        // its screen first appears. It is dropped once the screen ends, so it is built again next
        // time.
        if (this.activity.inputGate.isBusy()) {
            if (this.loadingDrawer == null) {
                this.loadingDrawer = new LoadingDrawer(this.activity);
                this.loadingDrawer.attachRenderer(gl, this);
            }
            this.loadingDrawer.drawLoading(gl, this, this.viewRect);
            handled = true;
        } else if (this.loadingDrawer != null) {
            this.loadingDrawer = null;
        }

        if (!handled) {
            if (this.titleShown) {
                if (this.titleDrawer == null) {
                    this.titleDrawer = new TitleScene(this.activity);
                    this.titleDrawer.attachRenderer(gl, this);
                }
                this.titleDrawer.drawTitle(gl, this, this.viewRect);
                handled = true;
            } else if (this.titleDrawer != null) {
                this.titleDrawer = null;
            }

            if (!handled) {
                if (this.activity.gameView.isDeferred()) {
                    if (this.telopDrawer == null) {
                        this.telopDrawer = new TelopScene(this.activity);
                        this.telopDrawer.attachRenderer(gl, this);
                        // The sound plays only when the drawer is built, so once each time this
                        // screen appears.
                        this.activity.uiController.playSe(6, false);
                    }
                    this.telopDrawer.drawTelop(gl, this, this.viewRect);
                    handled = true;
                } else if (this.telopDrawer != null) {
                    this.telopDrawer = null;
                }

                if (!handled) {
                    // 900 / 16 = 56.25 with the design width; BackgroundLayer multiplies gravity
                    // by this value.
                    float zoom = this.screenWidth / 16.0f;
                    float scaleZoom = this.gameState.getScale();
                    float panXFactor = this.gameState.getPanX();
                    // Pan applies only when zoomed: scale 1 gives 0, and scale 1.5 with pan 100
                    // gives 50.
                    float scaledPanX = panXFactor * (scaleZoom - 1.0f);
                    float panYFactor = this.gameState.getPanY();
                    float scaledPanY = panYFactor * (scaleZoom - 1.0f);
                    this.backgroundLayer.draw(gl, this, this.sensorTracker.gravity, zoom, scaledPanX, scaledPanY, scaleZoom, 1.0f);
                    // The change flag is consumed here, so fadeFrom is updated once per change.
                    if (this.activity.soundPlayer.isLipSyncChanged()) {
                        if (this.gameState.hasLipSyncOverride()) {
                            this.fadeFrom = 1.0f;
                        } else {
                            this.fadeFrom = 0.0f;
                        }
                        this.activity.soundPlayer.clearLipSyncChanged();
                    }
                    // Cross-fade: the model is drawn, then the background is drawn again over it
                    // with alpha 1 - fade, so fade 0.25 keeps 75% of the background. This second
                    // draw call also advances a running background blend a second time.
                    if (this.activity.soundPlayer.isFading()) {
                        float fade = this.gameState.getFadeValue();
                        int fadeState = this.gameState.getFadeState();
                        if (fade > 0.0f) {
                            this.eventDrawer.drawModel(gl, this, scaledPanX, scaledPanY, scaleZoom);
                        }
                        if (fade < 1.0f) {
                            this.backgroundLayer.draw(gl, this, this.sensorTracker.gravity, zoom, scaledPanX, scaledPanY, scaleZoom, 1.0f - fade);
                        }
                        // The fade step is frame time over 500 ms, five times larger while
                        // pressed: a 16 ms frame gives 0.032, or 0.16 when pressed.
                        float effective = this.backgroundLayer.elapsedRatio(500L);
                        if (this.activity.gameView.isPressed()) {
                            effective *= 5.0f;
                        }
                        if (fadeState != 0) {
                            this.gameState.updateFade(effective);
                        }
                    }

                    if (this.activity.isPhase(GamePhase.PHASE_HOME)) {
                        // Home overlays wait until the background has an image, and they stay
                        // hidden while the main screen is visible.
                        if (this.backgroundLayer.drawReady && !this.activity.screenController.isMainVisible()) {
                            this.getHomeDrawer(gl).drawGirlSelect(gl, this);
                            this.getHomeDrawer(gl).drawDateInfo(gl, this);
                            this.getHomeDrawer(gl).drawProgress(gl, this);
                        }
                    } else if (this.homeDrawer != null) {
                        this.homeDrawer = null;
                    }

                    this.overlayDrawer.layoutText(gl);
                    this.overlayDrawer.drawOverlay(gl, this);
                    this.overlayDrawer.drawGirlsSelect(gl, this);
                    // Drawn last so the fade cover lies over everything else.
                    this.backgroundLayer.updateFade(gl, this);
                }
            }
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        // Height follows the surface aspect: a 1080x1920 surface gives screenHeight = 900 * 1920 /
        // 1080 = 1600.
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        this.screenWidth = this.designWidth;
        this.screenHeight = this.screenWidth * this.surfaceHeight / this.surfaceWidth;
        this.setupViewport(gl);
    }

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new context invalidates all textures, so each existing drawer reattaches and reloads.
        // eventDrawer is attached before gameState loads textures through it.
        this.overlayDrawer.attachRenderer(gl, this);
        this.backgroundLayer.attachRenderer(gl, this);
        this.eventDrawer.attachRenderer(gl, this);
        this.gameState.loadTextures(gl, this.eventDrawer);
        if (this.homeDrawer != null) this.homeDrawer.attachRenderer(gl, this);
        if (this.titleDrawer != null) this.titleDrawer.attachRenderer(gl, this);
        if (this.loadingDrawer != null) this.loadingDrawer.attachRenderer(gl, this);
        if (this.telopDrawer != null) this.telopDrawer.attachRenderer(gl, this);
        this.sensorTracker.markTime();
    }
}
