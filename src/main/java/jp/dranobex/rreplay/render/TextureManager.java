/*
 * Base for drawers that own GL textures. It maps each image path to the texture id created from it
 * and offers shared drawing helpers. Subclasses call attachRenderer for each new GL context, which
 * forgets the old ids, and then load their images with loadTexture. Draw code looks ids up by path
 * and unloads them by path. elapsedRatio requires attachRenderer to have run, because it reads the
 * renderer's frame delta.
 */
package jp.dranobex.rreplay.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.StorageType;

public class TextureManager implements LayoutRects {
    protected MainActivity activity;
    protected GameRenderer renderer;
    /**
     * Maps each path to its GL texture id, stored as Integer values.
     */
    protected HashMap textureIds;

    public TextureManager(MainActivity activity) {
        this.activity = activity;
        this.textureIds = new HashMap<>();
    }

    /**
     * Fills viewRect with a quad bound to texture 0, used for fade covers. positive puts alpha in
     * all four channels, which lightens toward white under the premultiplied blend. Otherwise the
     * RGB is negated, so the quad only darkens what lies below.
     */
    public static void drawSprite(GL10 gl, GameRenderer renderer, float alpha, boolean positive) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
        gl.glPushMatrix();
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        if (positive) {
            gl.glColor4f(alpha, alpha, alpha, alpha);
        } else {
            gl.glColor4f(-alpha, -alpha, -alpha, alpha);
        }
        gl.glTranslatef(renderer.viewRect.a, renderer.viewRect.b, 0.0f);
        gl.glScalef(renderer.viewRect.c, renderer.viewRect.d, 1.0f);
        gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
        gl.glMatrixMode(GL10.GL_TEXTURE);
        gl.glLoadIdentity();
        gl.glScalef(1.0f, 1.0f, 1.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glPopMatrix();
    }

    /**
     * Fraction of durationMs covered by the last frame: 16 ms over 600 gives about 0.027, and the
     * 100 ms cap gives at most 0.167.
     */
    protected final float elapsedRatio(long durationMs) {
        return 1.0f * this.renderer.frameDeltaMs / durationMs;
    }

    /**
     * Returns -1 for an empty or unknown key, which callers treat as no image.
     */
    public final int getTextureId(String key) {
        if (key.length() == 0 || !this.textureIds.containsKey(key)) {
            return -1;
        }
        return (int)this.textureIds.get(key);
    }

    /**
     * Absent keys, including the empty string, are ignored, so a repeated unload does nothing.
     */
    public final void unloadTexture(GL10 gl, String key) {
        int[] id = new int[]{0};
        if (this.textureIds.containsKey(key)) {
            id[0] = (int)this.textureIds.get(key);
            gl.glDeleteTextures(1, id, 0);
            this.textureIds.remove(key);
        }
    }

    public final void loadTexture(GL10 gl, String key, StorageType storage) {
        int id = this.createTexture(gl, key, storage);
        // put replaces any id already stored under the key.
        this.textureIds.put(key, id);
    }

    public void attachRenderer(GL10 gl, GameRenderer renderer) {
        // Ids from an earlier context are dropped without glDeleteTextures; subclasses reload
        // their images after calling this.
        this.textureIds.clear();
        this.renderer = renderer;
    }

    /**
     * Uploads the decoded bitmap with linear filtering and edge clamping, and returns the new id.
     * If reading fails the id stays 0 and is still returned, so loadTexture stores 0 and
     * getTextureId then gives 0, not -1.
     */
    protected final int createTexture(GL10 gl, String path, StorageType storage) {
        int[] textureId = new int[1];
        try {
            InputStream is = this.activity.obbChecker.openStream(path, storage);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            gl.glGenTextures(1, textureId, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId[0]);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
            // texImage2D has copied the pixels into the texture, so the bitmap can be freed.
            bitmap.recycle();
            is.close();
        } catch (IOException e) {
            Log.e("rreplay", "Textures File read error:" + path);
            e.printStackTrace();
        }
        return textureId[0];
    }
}
