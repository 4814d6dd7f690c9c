/*
 * Draws the title screen from two asset textures loaded when the renderer attaches: a table image
 * scaled to the full view width, then title, subtitle or description, and notice parts cut from
 * one parts atlas. One scale, viewRect.c over the table width, sizes every part, and vertical
 * positions stack upward from viewRect.d. scrollOffset persists across drawTitle calls, so the
 * title part slides down and fades in over successive frames. Once it reaches its resting height,
 * the subtitle or description is drawn and its on-screen rectangle is registered with the game
 * view under a fixed name.
 */
package jp.dranobex.rreplay.render;

import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.StorageType;

public final class TitleScene extends TextureManager {
	/**
	 * Current y of the title part in view units; it grows by 6 * scale per frame until it reaches
	 * animStartY.
	 */
	private float scrollOffset;

	public TitleScene(MainActivity activity) {
		super(activity);
		scrollOffset = 0.0F;
	}

	@Override
	public final void attachRenderer(GL10 gl, GameRenderer renderer) {
		super.attachRenderer(gl, renderer);
		// Reset here as well as in the constructor, so a reattached renderer restarts the slide
		// from the top.
		scrollOffset = 0.0F;
		// Both textures come from app assets and are looked up later in drawTitle by these same
		// path strings.
		loadTexture(gl, "OP/Title01.png", StorageType.ASSETS);
		loadTexture(gl, "OP/Titleparts.png", StorageType.ASSETS);
	}

	public final void drawTitle(GL10 gl, GameRenderer renderer, jp.telvifen.m.d viewRect) {
		boolean isRead = activity.getSettings().isLoggedIn();
		// Mode 0 (logged in) shows the subtitle part and mode 1 shows the description part, in the
		// same slot.
		int mode = isRead ? 0 : 1;
		gl.glPushMatrix();
		RectF tableRect = tableFrame;
		// The table is scaled to exactly viewRect.c wide, and every other part uses the same scale.
		float scale = viewRect.c / tableRect.width();
		float noticeTop = 0.0F + viewRect.d - (noticeFrame.height() + 16F) * scale;
		RectF subtitleRect = subtitleFrame;
		float descBase = noticeTop - subtitleRect.height() * 1.5F * scale;
		RectF titleRect = titleFrame;
		// The parts stack upward from viewRect.d. With scale 1, viewRect.d 1000, notice 100 tall,
		// subtitle 40 and title 200: noticeTop = 884, descBase = 824, animStartY = 604.
		float animStartY = descBase - (titleRect.height() + subtitleRect.height() * 0.5F) * scale;
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
		gl.glBindTexture(GL10.GL_TEXTURE_2D, getTextureId("OP/Title01.png"));
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		// The table is sampled as if from a 512 by 1024 texture, while the parts below treat their
		// atlas as 512 square.
		gl.glTranslatef(tableRect.left / 512F, tableRect.top / 1024F, 0.0F);
		gl.glScalef(tableRect.width() / 512F, tableRect.height() / 1024F, 1.0F);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// The table's top edge sits at y 0 and its left edge at viewRect.a.
		gl.glTranslatef(viewRect.a, 0.0F, 0.0F);
		gl.glScalef(tableRect.width() * scale, tableRect.height() * scale, 1.0F);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
		gl.glPopMatrix();

		// Records only whether the slide has finished this frame; a value of 1 enables the
		// subtitle or description draw below.
		float fadeAlpha = 0.0F;
		gl.glPushMatrix();
		RectF partRect = titleRect;
		float partHalfWidth = titleRect.width() * scale * 0.5F;
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
		gl.glBindTexture(GL10.GL_TEXTURE_2D, getTextureId("OP/Titleparts.png"));
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glTranslatef(partRect.left / 512F, partRect.top / 512F, 0.0F);
		gl.glScalef(partRect.width() / 512F, partRect.height() / 512F, 1.0F);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		float alpha = 1.0F;
		float posY;
		// Clamping a negative offset keeps alpha from going below zero.
		if(scrollOffset < 0.0F) {
			scrollOffset = 0.0F;
		}
		// While sliding, alpha equals progress: with animStartY 604 and offset 302, alpha is 0.5.
		// If animStartY is zero or negative, this branch never runs and the part appears at rest
		// at once.
		if(scrollOffset < animStartY) {
			alpha = scrollOffset / animStartY;
			posY = scrollOffset;
			scrollOffset += 6F * scale;
		} else {
			// Runs on every frame after the slide ends, not only the first.
			activity.soundPlayer.markReady();
			fadeAlpha = 1.0F;
			posY = animStartY;
		}
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		// Subtracting half the scaled width centers the part on viewRect.a().
		gl.glTranslatef(viewRect.a() - partHalfWidth, posY, 0.0F);
		gl.glScalef(partRect.width() * scale, partRect.height() * scale, 1.0F);
		// With GL_MODULATE and the color set to alpha in all four channels, this blend fades the
		// whole part evenly.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4f(alpha, alpha, alpha, alpha);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
		gl.glPopMatrix();

		if(fadeAlpha == 1.0F) {
			gl.glPushMatrix();
			RectF alphaPartRect;
			if(mode == 0) {
				alphaPartRect = subtitleFrame;
			} else {
				alphaPartRect = descFrame;
			}

			RectF partDst;
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
			gl.glBindTexture(GL10.GL_TEXTURE_2D, getTextureId("OP/Titleparts.png"));
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glTranslatef(alphaPartRect.left / 512F, alphaPartRect.top / 512F, 0.0F);
			gl.glScalef(alphaPartRect.width() / 512F, alphaPartRect.height() / 512F, 1.0F);

			partDst = new RectF();
			// The rectangle is centered on viewRect.a() at descBase; the same rectangle is used
			// for the draw and is registered again on every frame.
			partDst.left = viewRect.a() - alphaPartRect.width() * scale * 0.5F;
			partDst.top = descBase;
			partDst.right = partDst.left + alphaPartRect.width() * scale;
			partDst.bottom = partDst.top + alphaPartRect.height() * scale;
			activity.gameView.addArea("titlePartsStartDst", partDst);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glTranslatef(partDst.left, partDst.top, 0.0F);
			gl.glScalef(partDst.width(), partDst.height(), 1.0F);
			// fadeAlpha is always 1 inside this branch, so the part is drawn fully opaque.
			gl.glColor4f(fadeAlpha, fadeAlpha, fadeAlpha, fadeAlpha);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
			gl.glPopMatrix();
		}

		gl.glPushMatrix();
		RectF noticeRect = noticeFrame;
		float noticeHalfWidth = noticeRect.width() * scale * 0.5F;
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
		gl.glBindTexture(GL10.GL_TEXTURE_2D, getTextureId("OP/Titleparts.png"));
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glTranslatef(noticeRect.left / 512F, noticeRect.top / 512F, 0.0F);
		gl.glScalef(noticeRect.width() / 512F, noticeRect.height() / 512F, 1.0F);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		// The notice is drawn on every frame at noticeTop, whatever the slide state.
		gl.glTranslatef(viewRect.a() - noticeHalfWidth, noticeTop, 0.0F);
		gl.glScalef(noticeRect.width() * scale, noticeRect.height() * scale, 1.0F);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
		gl.glPopMatrix();
	}
}
