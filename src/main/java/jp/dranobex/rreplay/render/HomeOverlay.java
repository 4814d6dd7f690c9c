/*
 * Draws the home-screen overlays: a progress bar, the heroine-select bar with its position dots,
 * and a date/info tag. attachRenderer loads the atlas OP/tag.png, which drawProgress and
 * drawDateInfo then bind by name, so it must run before them. Each atlas draw picks one pixel tile
 * by moving the texture matrix by tile/1024 and tile/512, then scales the quad to a destination
 * rect. drawGirlSelect instead draws through renderer.overlayDrawer, using source rects it looks
 * up in gameView. Destination rects for the arrows and the date tag are registered back on
 * gameView with addArea.
 */
package jp.dranobex.rreplay.render;

import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.StorageType;

/**
 * ホーム画面オーバーレイ描画クラス
 */
public final class HomeOverlay extends TextureManager {

	/**
	 * Phase of the sine pulse in drawDateInfo. It grows by 0.07 on each call that shows a DATE
	 * image and is never reset.
	 */
	private float pulseTime;
	/**
	 * Scratch rect in drawGirlSelect. It is set for the strip between the arrows, then set again
	 * for each dot.
	 */
	private RectF bgRect;

	/**
	 * Set on every drawGirlSelect call, and the same instance is passed to addArea each time it is
	 * drawn.
	 */
	private RectF leftArrowRect;
	private RectF rightArrowRect;

	// map: image name from AccountManager.getInfoImageName() → RectF tile in OP/tag.png
	private Map textureRects;

	/**
	 * コンストラクタ
	 */
	public HomeOverlay( MainActivity activity )
	{
		// Image names that drawDateInfo can get map to atlas tiles: ENDING and DATE each take
		// first index 0 to 6 with second index 1 to 3, plus four single names, 46 keys in all. A
		// name with no key draws nothing.
		super( activity );
		this.pulseTime = 0;
		this.bgRect = new RectF();
		this.leftArrowRect = new RectF();
		this.rightArrowRect = new RectF();

		// Initialize texture rect map
		this.textureRects = new HashMap();
		// ENDING_X_Y keys
		this.textureRects.put( "ENDING_0_1.png", tileFrame1 );
		this.textureRects.put( "ENDING_0_2.png", tileFrame2 );
		this.textureRects.put( "ENDING_0_3.png", tileFrame3 );
		this.textureRects.put( "ENDING_1_1.png", tileFrame4 );
		this.textureRects.put( "ENDING_1_2.png", tileFrame5 );
		this.textureRects.put( "ENDING_1_3.png", tileFrame6 );
		this.textureRects.put( "ENDING_2_1.png", tileFrame7 );
		this.textureRects.put( "ENDING_2_2.png", tileFrame8 );
		this.textureRects.put( "ENDING_2_3.png", tileFrame9 );
		this.textureRects.put( "ENDING_3_1.png", tileFrame10 );
		this.textureRects.put( "ENDING_3_2.png", tileFrame11 );
		this.textureRects.put( "ENDING_3_3.png", tileFrame12 );
		this.textureRects.put( "ENDING_4_1.png", tileFrame13 );
		this.textureRects.put( "ENDING_4_2.png", tileFrame14 );
		this.textureRects.put( "ENDING_4_3.png", tileFrame15 );
		this.textureRects.put( "ENDING_5_1.png", tileFrame16 );
		this.textureRects.put( "ENDING_5_2.png", tileFrame17 );
		this.textureRects.put( "ENDING_5_3.png", tileFrame18 );
		this.textureRects.put( "ENDING_6_1.png", tileFrame19 );
		this.textureRects.put( "ENDING_6_2.png", tileFrame20 );
		this.textureRects.put( "ENDING_6_3.png", tileFrame21 );
		// DATE_X_Y keys
		this.textureRects.put( "DATE_0_1.png", tileFrame22 );
		this.textureRects.put( "DATE_0_2.png", tileFrame23 );
		this.textureRects.put( "DATE_0_3.png", tileFrame24 );
		this.textureRects.put( "DATE_1_1.png", tileFrame25 );
		this.textureRects.put( "DATE_1_2.png", tileFrame26 );
		this.textureRects.put( "DATE_1_3.png", tileFrame27 );
		this.textureRects.put( "DATE_2_1.png", tileFrame28 );
		this.textureRects.put( "DATE_2_2.png", tileFrame29 );
		this.textureRects.put( "DATE_2_3.png", tileFrame30 );
		this.textureRects.put( "DATE_3_1.png", tileFrame31 );
		this.textureRects.put( "DATE_3_2.png", tileFrame32 );
		this.textureRects.put( "DATE_3_3.png", tileFrame33 );
		this.textureRects.put( "DATE_4_1.png", tileFrame34 );
		this.textureRects.put( "DATE_4_2.png", tileFrame35 );
		this.textureRects.put( "DATE_4_3.png", tileFrame36 );
		this.textureRects.put( "DATE_5_1.png", tileFrame37 );
		this.textureRects.put( "DATE_5_2.png", tileFrame38 );
		this.textureRects.put( "DATE_5_3.png", tileFrame39 );
		this.textureRects.put( "DATE_6_1.png", tileFrame40 );
		this.textureRects.put( "DATE_6_2.png", tileFrame41 );
		this.textureRects.put( "DATE_6_3.png", tileFrame42 );
		this.textureRects.put( "STEP.png", tileFrame43 );
		this.textureRects.put( "STORY.png", tileFrame44 );
		this.textureRects.put( "TALK.png", tileFrame45 );
		this.textureRects.put( "INTRO.png", tileFrame46 );
	}

	/**
	 * GameRenderer接続時の処理
	 */
	@Override
	public final void attachRenderer(GL10 gl, GameRenderer renderer) {
		// The atlas loads here once, so that later getTextureId("OP/tag.png") calls find it.
		super.attachRenderer(gl, renderer);
		loadTexture(gl, "OP/tag.png", StorageType.ASSETS);
	}

	/**
	 * drawProgress
	 * Progress marks drawn on home screen.
	 * OP/tag.png texture, arrowRightFrame/arrowLeftFrame.
	 */
	public final void drawProgress( GL10 gl, GameRenderer renderer )
	{
		// Marks whose index is below this value use arrowRightFrame, and the rest use
		// arrowLeftFrame.
		int currentStep = this.activity.accountManager.updateActionNum();
		int stepCount = this.activity.accountManager.actionMax;
		// One rect is reused for the background and for every mark.
		RectF rectF = new RectF();
		jp.telvifen.m.d viewRect = renderer.viewRect;

		gl.glPushMatrix();

		// --- Bind OP/tag.png ---
		gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, renderer.getUvBuffer() );
		gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer() );
		gl.glBindTexture( GL10.GL_TEXTURE_2D, this.getTextureId( "OP/tag.png" ) );

		// The texture matrix is reset so each tile's translate starts from identity. The blend
		// expects premultiplied alpha, and a white colour leaves texels unchanged under MODULATE.
		gl.glMatrixMode( GL10.GL_TEXTURE );
		gl.glLoadIdentity();
		gl.glTexEnvx( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );
		gl.glBlendFunc( GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA );
		gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );

		// Draw the background frame
		{
			// The tile picks its own UVs. For example, a tile with left 512, top 256 and size
			// 128x64 gives a translate of (0.5, 0.5) and a scale of (0.125, 0.125).
			RectF s = tileFrame47;
			float u = s.left / 1024.0f;
			float v = s.top / 512.0f;
			gl.glTranslatef( u, v, 0.0f );
			float w = s.width();
			float h = s.height();
			gl.glScalef( w / 1024.0f, h / 512.0f, 1.0f );

			float dW = w;
			float dH = h;
			float x = viewRect.a;
			// The frame sits at viewRect.a, 3.5555556 below viewRect.b, and is drawn at its tile
			// size times 1.7777778. For example, a 90x18 tile draws as 160x32.
			float y = viewRect.b + 3.5555556f;
			dW *= 1.7777778f;
			dH *= 1.7777778f;
			rectF.set( x, y, x + dW, y + dH );

			// The 6 byte indices draw the quad as two triangles.
			gl.glMatrixMode( GL10.GL_MODELVIEW );
			gl.glLoadIdentity();
			gl.glTranslatef( rectF.left, rectF.top, 0.0f );
			gl.glScalef( rectF.width(), rectF.height(), 1.0f );
			gl.glDrawElements( GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer() );
		}

		// The texture matrix is reset so the loop's first translate is not added to the frame's.
		gl.glMatrixMode( GL10.GL_TEXTURE );
		gl.glLoadIdentity();
		gl.glScalef( 1.0f, 1.0f, 1.0f );
		gl.glMatrixMode( GL10.GL_MODELVIEW );

		// Draw progress marks (reached steps use arrowRightFrame)
		int i = 0;
		// A stepCount of zero or less draws no marks.
		while( i < stepCount )
		{
			RectF s2;
			gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, renderer.getUvBuffer() );
			gl.glVertexPointer( 2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer() );
			gl.glBindTexture( GL10.GL_TEXTURE_2D, this.getTextureId( "OP/tag.png" ) );

			gl.glMatrixMode( GL10.GL_TEXTURE );
			gl.glLoadIdentity();
			gl.glTexEnvx( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE );
			gl.glBlendFunc( GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA );
			gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );

			// For example, with currentStep 2 and stepCount 5, marks 0 and 1 take the right tile
			// and marks 2 to 4 take the left tile.
			if( i < currentStep )
				s2 = arrowRightFrame;
			else
				s2 = arrowLeftFrame;

			float u = s2.left / 1024.0f;
			float v = s2.top / 512.0f;
			gl.glTranslatef( u, v, 0.0f );
			float w = s2.width();
			float h = s2.height();
			gl.glScalef( w / 1024.0f, h / 512.0f, 1.0f );

			float dW = w;
			float dH = h;
			// Each mark takes its tile width plus 2, times 1.7777778. For example, a 16-wide tile
			// gives 18 * 1.7777778 = 32, so mark 3 starts 76.44444 + 96 after viewRect.a. Spacing
			// uses the current mark's tile, so tiles of different widths shift the marks.
			float x = viewRect.a + 76.44444f + ( 2.0f + dW ) * 1.7777778f * i;
			float y = viewRect.b + 17.777779f;
			dW *= 1.7777778f;
			dH *= 1.7777778f;
			rectF.set( x, y, x + dW, y + dH );

			gl.glMatrixMode( GL10.GL_MODELVIEW );
			gl.glLoadIdentity();
			gl.glTranslatef( rectF.left, rectF.top, 0.0f );
			gl.glScalef( rectF.width(), rectF.height(), 1.0f );
			gl.glDrawElements( GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer() );

			i++;
			// The texture matrix is reset after each mark so the next translate starts from
			// identity.
			gl.glMatrixMode( GL10.GL_TEXTURE );
			gl.glLoadIdentity();
			gl.glScalef( 1.0f, 1.0f, 1.0f );
			gl.glMatrixMode( GL10.GL_MODELVIEW );
		}

		gl.glPopMatrix();
	}

	/**
	 * drawGirlSelect
	 * Heroine selection overlay with arrows, background, and position dots
	 */
	public final void drawGirlSelect( GL10 gl, GameRenderer renderer )
	{
		// Positions use the screen size. Any source area that gameView does not return (null) is
		// skipped.
		jp.telvifen.m.d viewRect = renderer.viewRect;
		float srcWidth = renderer.screenWidth;
		float srcHeight = renderer.screenHeight;

		gl.glPushMatrix();

		// --- Left arrow ---
		RectF leftArrowSrc = this.activity.gameView.getArea("girlsSelectLeftArrowSrc");
		// The left arrow is an 85.333336 square at the bottom-left, running from viewRect.a and
		// from screenHeight - 85.333336 down to screenHeight.
		this.leftArrowRect.set(viewRect.a, srcHeight - 85.333336f, viewRect.a + 85.333336f, srcHeight);
		if (leftArrowSrc != null) {
			renderer.overlayDrawer.drawRectTexture(renderer, gl, this.leftArrowRect, leftArrowSrc);
			// The destination is registered only when the arrow was drawn.
			this.activity.gameView.addArea("girlsSelectLeftArrowDst", this.leftArrowRect);
		}

		// --- Right arrow ---
		RectF rightArrowSrc = this.activity.gameView.getArea("girlsSelectrightArrowSrc");
		// The right square ends at viewRect.a + screenWidth + 1. Area keys are matched exactly as
		// written, including their letter case.
		rightArrowRect.set(viewRect.a + srcWidth - 85.333336f + 1.0f, srcHeight - 85.333336f, viewRect.a + srcWidth + 1.0f, srcHeight);
		if (rightArrowSrc != null) {
			renderer.overlayDrawer.drawRectTexture(renderer, gl, rightArrowRect, rightArrowSrc);
			this.activity.gameView.addArea("girlsSelectrightArrowDst", rightArrowRect);
		}

		// --- Background between the arrows ---
		RectF bgDotSrc = this.activity.gameView.getArea("girlsSeletBgSrc");
		// The strip runs from the left arrow's right edge to the right arrow's left edge, at the
		// same height.
		this.bgRect.set(viewRect.a + 85.333336f, srcHeight - 85.333336f, viewRect.a - 85.333336f + srcWidth + 1.0f, srcHeight);
		if (bgDotSrc != null) {
			renderer.overlayDrawer.drawRectTexture(renderer, gl, this.bgRect, bgDotSrc);
		}

		int charCount = this.activity.accountManager.getGirlCount();
		int selIdx = this.activity.accountManager.getCurrentGirlIndex();
		// The dots are centred as a row of charCount * 56.88889. For example, with screenWidth
		// 1280 and 5 dots the row is 284.44 wide and starts at viewRect.a + 497.78.
		float dotStartX = viewRect.a + (srcWidth - charCount * 56.88889f) * 0.5f;

		for (int i = 0; i < charCount; i++) {
			RectF dotSrc;
			// The selected index gets the white source and every other index gets the black one.
			// If selIdx lies outside 0..charCount-1, all dots are black.
			if (selIdx == i) {
				dotSrc = this.activity.gameView.getArea("girlsSeletWhitePointSrc");
				this.bgRect.set(i * 56.88889f + dotStartX, srcHeight - 71.111115f, (i + 1) * 56.88889f + dotStartX,
						srcHeight - 71.111115f + 56.88889f);
			} else {
				dotSrc = this.activity.gameView.getArea("girlsSeletBlackPointSrc");
				this.bgRect.set(i * 56.88889f + dotStartX, srcHeight - 71.111115f, (i + 1) * 56.88889f + dotStartX,
						srcHeight - 71.111115f + 56.88889f);
			}
			// A missing source skips only that dot.
			if (dotSrc != null) {
				renderer.overlayDrawer.drawRectTexture(renderer, gl, this.bgRect, dotSrc);
			}
		}

		gl.glPopMatrix();
	}

	/**
	 * drawDateInfo
	 * Date/replay info display with pulsating alpha
	 */
	public final void drawDateInfo( GL10 gl, GameRenderer renderer )
	{
		jp.telvifen.m.d viewRect = renderer.viewRect;
		float width = renderer.screenWidth;

		RectF rect = new RectF();

		// The image name for the current model is looked up in textureRects. getGirlImage must not
		// return null, because indexOf runs before the map result is checked.
		String key = this.activity.soundPlayer.getModelName();
		String info = this.activity.accountManager.getGirlImage(key);

		// Look up RectF from textureRects map
		RectF tileRect = (RectF) this.textureRects.get(info);

		float alpha;
		// Names containing DATE pulse with alpha 0.5 + 0.5 sin(t), in the range 0 to 1, for
		// example 0.5 at t = 0. The phase advances even if the tile is then not found.
		if (info.indexOf("DATE") >= 0) {
			alpha = 0.5f + ((float) Math.sin(this.pulseTime)) * 0.5f;
			this.pulseTime += 0.07f;
		} else {
			alpha = 1.0f;
		}

		if (tileRect != null) {
			gl.glPushMatrix();

			// Bind OP/tag.png
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.getTextureId("OP/tag.png"));

			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			// All four channels get alpha, which fits the premultiplied blend, so the whole tile
			// fades evenly.
			gl.glColor4f(alpha, alpha, alpha, alpha);

			float u = tileRect.left / 1024.0f;
			float v = tileRect.top / 512.0f;
			gl.glTranslatef(u, v, 0.0f);

			float texW = tileRect.width();
			float texH = tileRect.height();
			gl.glScalef(texW / 1024.0f, texH / 512.0f, 1.0f);

			float dW = texW;
			float dH = texH;
			// The tag is right-aligned at 1.7777778 * 1.5 scale, with 5% extra margin. For
			// example, a 120x40 tile draws as 320x106.67 at dx = viewRect.a + width - 336, dy =
			// viewRect.b + 8.
			float dx = viewRect.a + width - dW * 1.7777778f * 1.5f * 1.05f;
			float dy = viewRect.b + dH * 0.2f;
			dW = dW * 1.7777778f * 1.5f;
			dH = dH * 1.7777778f * 1.5f;
			rect.set(dx, dy, dx + dW, dy + dH);

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glTranslatef(rect.left, rect.top, 0.0f);
			gl.glScalef(rect.width(), rect.height(), 1.0f);
			// The drawn rect is registered for later lookup under this key.
			this.activity.gameView.addArea("homeViewNextDateInfoDst", rect);

			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());

			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glScalef(1.0f, 1.0f, 1.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);

			gl.glPopMatrix();
		}
	}

}
