package jp.dranobex.rreplay.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.StorageType;

/**
 * Telop screen: a background, a telop image and a character image drawn with one shared scale, the
 * two images sliding into their final spots as fadeAlpha rises over repeated drawTelop calls.
 */
public final class TelopScene extends TextureManager {
	private float fadeAlpha;
	private String characterPath;
	private String backgroundPath;
	private String telopPath;

	public TelopScene(MainActivity activity) {
		super(activity);
		fadeAlpha = 0.0F;
		// When no telop data is returned, the three paths stay empty: nothing is loaded and the
		// card is drawn without images.
		characterPath = backgroundPath = telopPath = "";
		Map<?, ?> map = this.activity.accountManager.getHomeMap();
		if (map != null) {
			backgroundPath = "TELOP/"+(String) map.get("bg_img");
			characterPath = "PNG/"+(String) map.get("girl_img");
			telopPath = "PNG/"+(String) map.get("telop_img");
			fadeAlpha = 0.0F;
		}
	}

	// Draws the image onto a blank canvas of the given width and uploads it as a texture.
	private void loadTexture(GL10 gl, String path, int width, TextureAlign align) {
		IntBuffer textureBuffer = IntBuffer.allocate(1);
		try {
			InputStream stream = activity.obbChecker.openStream(path, StorageType.OBB);
			Bitmap source = BitmapFactory.decodeStream(stream);
			// The canvas height is always 1024 and only the width varies, so drawTelop divides
			// texture coordinates by 1024 vertically and by the load width horizontally.
			Bitmap canvasBitmap = Bitmap.createBitmap(width, 1024, Bitmap.Config.ARGB_8888);
			// Opaque white; the image drawn next covers this pixel only
			// where it overlaps the corner.
			canvasBitmap.setPixel(0, 0, Color.WHITE);
			Canvas canvas = new Canvas(canvasBitmap);
			Paint paint = new Paint();
			float left;
			float top;
			if (align == TextureAlign.CENTER) {
				// Integer division before the float conversion: a 999-wide image on a 1024 canvas
				// gives 25 / 2 = 12, not 12.5. An image larger than the canvas gets a negative
				// offset and is clipped on both sides.
				left = (width - source.getWidth()) / 2;
				top = (1024 - source.getHeight()) / 2;
			} else {
				left = 0.0F;
				top = 0.0F;
			}
			canvas.drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()),
				new RectF(left, top, source.getWidth() + left, source.getHeight() + top), paint);
			gl.glGenTextures(1, textureBuffer);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureBuffer.get(0));
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, canvasBitmap, 0);
			source.recycle();
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If an IOException is thrown before a texture is generated, the buffer still holds its
		// initial 0, and 0 is stored under this path.
		int textureId = textureBuffer.get(0);
		// Textures are keyed by path; drawTelop looks them up with the same strings.
		textureIds.put(path, textureId);
	}

	@Override
	public final void attachRenderer(GL10 gl, GameRenderer renderer) {
		super.attachRenderer(gl, renderer);
		if (backgroundPath.length() == 0) {
			return;
		}
		// The background is centered on a 1024-wide canvas, while both PNGs sit top-left on a
		// 512-wide one. drawTelop's divisors of 1024 and 512 depend on these widths.
		loadTexture(gl, backgroundPath, 1024, TextureAlign.CENTER);
		loadTexture(gl, characterPath, 512, TextureAlign.LEFT_TOP);
		loadTexture(gl, telopPath, 512, TextureAlign.LEFT_TOP);
	}

	public final void drawTelop(GL10 gl, GameRenderer renderer, jp.telvifen.m.d viewRect) {
		drawSprite(gl, renderer, 1.0F, true);

		RectF backgroundRect = gameAltAreaFrame;
		float scale = viewRect.c / 720.0F;
		// Vertical position shared by all three layers: viewRect.b() less half of the scaled
		// background height.
		float offsetY =
			viewRect.b() - backgroundRect.height() * scale * 0.5F;
		gl.glPushMatrix();
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
		gl.glBindTexture(GL10.GL_TEXTURE_2D, getTextureId(backgroundPath));
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		// The texture matrix maps the unit quad onto the frame's part of the 1024 x 1024 texture.
		// A frame at left 0 with width 512 gives translate 0 and scale 0.5.
		gl.glTranslatef(backgroundRect.left / 1024F, backgroundRect.top / 1024F, 0.0F);
		gl.glScalef(backgroundRect.width() / 1024F, backgroundRect.height() / 1024F, 1.0F);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslatef(viewRect.a, offsetY, 0.0F);
		gl.glScalef(backgroundRect.width() * scale, backgroundRect.height() * scale, 1.0F);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
		gl.glPopMatrix();

		gl.glPushMatrix();
		RectF characterRect = squareFrame;
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
		gl.glBindTexture(GL10.GL_TEXTURE_2D, getTextureId(telopPath));
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		// This texture is 512 wide and 1024 tall, hence the different divisors.
		gl.glTranslatef(characterRect.left / 512F, characterRect.top / 1024F, 0.0F);
		gl.glScalef(characterRect.width() / 512F, characterRect.height() / 1024F, 1.0F);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// All four components equal fadeAlpha, so the layer fades in as a whole.
		gl.glColor4f(fadeAlpha, fadeAlpha, fadeAlpha, fadeAlpha);
		// The offset starts at a quarter of the scaled width and shrinks to zero at fadeAlpha 1.
		// At 0.5 it is an eighth of the width.
		gl.glTranslatef(
			viewRect.a - characterRect.width() * scale / 4F * (1.0F - fadeAlpha),
			offsetY, 0.0F);
		gl.glScalef(characterRect.width() * scale, characterRect.height() * scale, 1.0F);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
		gl.glPopMatrix();

		gl.glPushMatrix();
		RectF portraitRect = portraitFrame;
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
		gl.glBindTexture(GL10.GL_TEXTURE_2D, getTextureId(characterPath));
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glTranslatef(portraitRect.left / 512F, portraitRect.top / 1024F, 0.0F);
		gl.glScalef(portraitRect.width() / 512F, portraitRect.height() / 1024F, 1.0F);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// The final position is 360 * scale from viewRect.a, with an extra 90 * scale at the start of
		// the fade.
		gl.glTranslatef(
			viewRect.a + 360F * scale + 90F * scale * (1.0F - fadeAlpha),
			offsetY, 0.0F);
		gl.glScalef(portraitRect.width() * scale, portraitRect.height() * scale, 1.0F);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
		// Leaves the texture matrix at identity and the modelview stack current for whatever draws
		// next.
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glScalef(1.0F, 1.0F, 1.0F);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();

		// At 0.03 per call the fade takes roughly 34 calls. After that fadeAlpha stays clamped at
		// 1, so setPaused is called on every later frame.
		fadeAlpha = (float)(fadeAlpha + 0.029999999999999999D);
		if(fadeAlpha >= 1.0F) {
			fadeAlpha = 1.0F;
			activity.gameView.setPaused();
		}
		// The loading overlay is drawn last so it lies over all three layers.
		if(activity.gameView.isPaused()) {
			renderer.overlayDrawer.drawPulseIcon(gl, renderer, viewRect);
		}
	}
}
