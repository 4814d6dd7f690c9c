/*
 * Draws the loading screen from one atlas whose texture coordinates are divided by 512 and 1024.
 * It draws a background fitted to the view width and centered vertically, a bar whose width
 * follows an eased progress and whose texture scrolls, and a fixed quad at the bar's height.
 * attachRenderer loads the atlas, so it has to run before drawLoading. GameRenderer builds this
 * drawer when its loading screen starts and drops it afterwards.
 */
package jp.dranobex.rreplay.render;

import javax.microedition.khronos.opengles.GL10;

import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.StorageType;

public final class LoadingDrawer extends TextureManager {
    /**
     * Horizontal texture scroll of the bar, in atlas pixels. It cycles down from 256 by 2 per
     * frame.
     */
    private float barOffset;
    private float progress;
    /**
     * Progress actually shown. It rises by at most 0.02 per frame and never passes progress.
     */
    private float displayProgress;

    public LoadingDrawer(MainActivity activity) {
        super(activity);
        this.barOffset = 0.0f;
        this.progress = 0.0f;
        this.displayProgress = 0.0f;
    }

    @Override
    public final void attachRenderer(GL10 gl, GameRenderer renderer) {
        super.attachRenderer(gl, renderer);
        this.loadTexture(gl, "OP/now_loading_bg.png", StorageType.OBB);
    }

    public final void drawLoading(GL10 gl, GameRenderer renderer, jp.telvifen.m.d viewRect) {
        int textureId = this.getTextureId("OP/now_loading_bg.png");
        this.progress = this.activity.inputGate.getProgress();
        // Once loading is complete, a full bar is shown at once instead of easing in.
        if (this.progress >= 1.0f) {
            this.displayProgress = this.progress;
        }
        // Fits the background frame to the view width; the leftover height is split evenly above
        // and below.
        float bgScale = viewRect.c / LoadingDrawer.mainBgFrame.width();
        float bgTop = viewRect.b + (viewRect.d - LoadingDrawer.mainBgFrame.height() * bgScale) / 2.0f;
        // Local y of the bar, three quarters of the way down the background; the bgTop terms
        // cancel. It shadows the scroll field of the same name.
        float barOffset = bgTop + (LoadingDrawer.mainBgFrame.height() * bgScale + bgTop - bgTop) * 0.75f;
        gl.glPushMatrix();
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glMatrixMode(GL10.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glTranslatef(LoadingDrawer.mainBgFrame.left / 512.0f, LoadingDrawer.mainBgFrame.top / 1024.0f, 0.0f);
        gl.glScalef(LoadingDrawer.mainBgFrame.width() / 512.0f, LoadingDrawer.mainBgFrame.height() / 1024.0f, 1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glTranslatef(viewRect.a, bgTop, 0.0f);
        gl.glScalef(LoadingDrawer.mainBgFrame.width() * bgScale, LoadingDrawer.mainBgFrame.height() * bgScale, 1.0f);
        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
        gl.glPopMatrix();
        gl.glPushMatrix();
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glMatrixMode(GL10.GL_TEXTURE);
        gl.glLoadIdentity();
        // The texture window slides with the scroll field. Its width scales with displayProgress
        // like the quad does, so the ratio between texture and quad stays fixed as the bar grows.
        gl.glTranslatef((LoadingDrawer.versionFrame.left + this.barOffset) / 512.0f, LoadingDrawer.versionFrame.top / 1024.0f, 0.0f);
        gl.glScalef(LoadingDrawer.versionFrame.width() * 0.2f * this.displayProgress / 512.0f, LoadingDrawer.versionFrame.height() / 1024.0f, 1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glTranslatef(viewRect.a() - 118.0f * bgScale, barOffset, 0.0f);
        gl.glScalef(236.0f * this.displayProgress * bgScale, 14.0f * bgScale, 1.0f);
        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
        gl.glPopMatrix();
        // Scroll the bar texture and ease the shown progress toward the real one
        if (this.barOffset <= 0.0f) {
            this.barOffset = 256.0f;
        }
        if (this.progress > 1.0f) {
            this.progress = 1.0f;
        }
        // For example, progress 0.5 starting from 0 takes 25 frames to show fully.
        this.displayProgress += 0.02f;
        if (this.progress < this.displayProgress) {
            this.displayProgress = this.progress;
        }
        // After 128 frames the offset reaches 0, and the next frame resets it to 256.
        this.barOffset -= 2.0f;
        gl.glPushMatrix();
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.getTextureId("OP/now_loading_bg.png"));
        gl.glMatrixMode(GL10.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glTranslatef(LoadingDrawer.copyrightFrame.left / 512.0f, LoadingDrawer.copyrightFrame.top / 1024.0f, 0.0f);
        gl.glScalef(LoadingDrawer.copyrightFrame.width() / 512.0f, LoadingDrawer.copyrightFrame.height() / 1024.0f, 1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // This quad extends 2 * bgScale past the bar on each side and is 2 * bgScale taller, drawn
        // at the same y.
        gl.glTranslatef(viewRect.a() - 120.0f * bgScale, barOffset, 0.0f);
        gl.glScalef(240.0f * bgScale, 16.0f * bgScale, 1.0f);
        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
        // Resets the texture matrix so later drawers sample with identity.
        gl.glMatrixMode(GL10.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glScalef(1.0f, 1.0f, 1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();
    }
}
