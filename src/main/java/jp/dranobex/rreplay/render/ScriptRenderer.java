/*
 * Draws a script dialogue overlay with OpenGL ES 1.x: message lines are painted onto an Android
 * Bitmap, uploaded as a texture and revealed a character at a time, with the speaker name on a
 * second bitmap. setMessage only stores the message; the next layoutText call breaks and paints
 * it, and drawOverlay calls drawTextBox, which re-uploads canvases flagged dirty and advances the
 * typing state each frame. attachRenderer must run first, since it creates the texture ids,
 * canvases and paints the other methods index. drawOverlay also lays out the menu buttons that
 * hitButton tests and the tutorial panels, and drawGirlsSelect draws swaying choice arrows.
 */
package jp.dranobex.rreplay.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.opengl.GLUtils;

import java.nio.IntBuffer;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.StorageType;
import jp.telvifen.m.d;

import org.apache.http.NameValuePair;

public final class ScriptRenderer extends TextureManager {
	/**
	 * Phase of the sideways sway in drawGirlsSelect, which adds 0.1 per call; the offset is -20 *
	 * sin of it, so one sway takes about 63 calls.
	 */
	public float scrollAngle;
	/**
	 * Sizes the per-canvas arrays; only slots 0 (message body) and 1 (speaker caption) get pixel
	 * storage and canvases.
	 */
	private final int bufferCount;
	private Bitmap[] bitmaps;
	/**
	 * Five ids generated in attachRenderer; entry 0 holds the body text texture and entry 1 the
	 * speaker caption.
	 */
	public int[] textTextureIds;
	private Canvas[] canvases;
	private Paint[] paints;
	private String text;
	private String speaker;
	private int currentLine;
	private int lineCount;
	private int visibleChars;
	/**
	 * Per-canvas flags, set whenever a canvas is drawn or cleared and reset by drawTextBox once it
	 * has uploaded that bitmap.
	 */
	private boolean[] dirty;
	/**
	 * Text of each laid-out line, used to find where the typing cursor reaches a line's end;
	 * layoutText indexes it directly, so a message holds at most 10 lines.
	 */
	private String[] lineTexts;
	/**
	 * True while characters are still being revealed; layoutText sets it and drawTextBox clears it
	 * at the last line, on skip or during the fade.
	 */
	public boolean typing;
	/**
	 * Set by setMessage and attachRenderer; the next layoutText consumes it, so painting happens
	 * on the render call that has the GL context.
	 */
	private boolean pendingStart;
	private float fontSize;
	/**
	 * Vertical distance between text lines, fontSize + 10 = 38 px, used both for canvas baselines
	 * and for texture rows.
	 */
	private float lineStep;
	/**
	 * Message mode from setMessage: 2 shows the whole text at once, 0 reveals one character every
	 * third frame, any other value one per frame.
	 */
	private int mode;
	public int partsTexture;
	private int girlsSelectTexture1;
	private int girlsSelectTexture2;
	private final int bodyTextureWidth;
	private final int bodyTextureHeight;
	private final int captionTextureWidth;
	private final int captionTextureHeight;
	/**
	 * 0 means no fade; the exact value 0.01f makes layoutText paint the ending caption and move it
	 * to 0.02, after which drawTextBox slides it in up to 1. Volatile, so a write from any thread
	 * is seen by the render calls.
	 */
	public volatile float fadeProgress;
	/**
	 * Speaker of the last laid-out message; an empty name hides the name plate and the caption in
	 * drawOverlay.
	 */
	private String lastSpeaker;
	/**
	 * Menu button bounds, rebuilt on each drawOverlay call where isSkipRequested is true; null
	 * until then, which makes hitButton return 0.
	 */
	private RectF firstButtonRect;
	private RectF secondButtonRect;
	private RectF thirdButtonRect;

	/**
	 * Angle for the pulsing icon's alpha; drawPulseIcon adds 0.07 per call, so one pulse takes
	 * about 90 calls.
	 */
	private double pulsePhase;

	/**
	 * Staging storage for uploadPixels, sized to each canvas's full width times height.
	 */
	private IntBuffer[] pixelBuffers;
	private int[][] pixelArrays;
	public static boolean debugEnabled = false;

	/**
	 * Characters per wrapped line; also the cursor value that means a line is fully shown.
	 */
	private final int maxCharsPerLine;
	private int pauseFrames;
	/**
	 * Time layoutText finished, or 0 once a press has resumed the script, so drawTextBox resumes
	 * at most once per layout.
	 */
	private long lastTypeTime;
	private final long typeIntervalMs;

	public ScriptRenderer(MainActivity activity) {
		super(activity);
		bufferCount = 3;
		pixelBuffers = new IntBuffer[bufferCount];
		pixelArrays = new int[bufferCount][];
		bitmaps = new Bitmap[bufferCount];
		canvases = new Canvas[bufferCount];
		paints = new Paint[bufferCount];
		dirty = new boolean[bufferCount];
		bodyTextureWidth = 512;
		bodyTextureHeight = 128;
		captionTextureWidth = 128;
		captionTextureHeight = 64;
		maxCharsPerLine = 17;
		currentLine = 0;
		visibleChars = 0;
		lineTexts = new String[10];
		lastSpeaker = "";
		fadeProgress = 0.0f;
		fontSize = 28.0f;
		lineStep = fontSize + 10.0f;
		pauseFrames = 0;
		typing = false;
		pendingStart = false;
		text = "";
		speaker = "";
		lastTypeTime = 0L;
		typeIntervalMs = 50L;
		scrollAngle = 0.0f;
		// Registers inherited frames with the game view under these names; drawGirlsSelect later
		// reads scriptTargetSrc back.
		activity.gameView.addArea("girlsSelectLeftArrowSrc",
				digit0Frame);
		activity.gameView.addArea(
				"girlsSelectrightArrowSrc", digit1Frame);
		activity.gameView.addArea("girlsSeletWhitePointSrc",
				digit2Frame);
		activity.gameView.addArea("girlsSeletBlackPointSrc",
				digit3Frame);
		activity.gameView.addArea("girlsSeletBgSrc",
				digit4Frame);
		activity.gameView.addArea("scriptTargetSrc",
				rankFrame);
		// Body (512 x 128) and caption (128 x 64) slots get pixel storage; dirty starts true so
		// the first drawTextBox uploads both.
		pixelArrays[0] = new int[bodyTextureWidth * bodyTextureHeight];
		pixelBuffers[0] = IntBuffer.allocate(bodyTextureWidth
				* bodyTextureHeight);
		dirty[0] = true;
		pixelArrays[1] = new int[captionTextureWidth * captionTextureHeight];
		pixelBuffers[1] = IntBuffer.allocate(captionTextureWidth
				* captionTextureHeight);
		dirty[1] = true;
	}

	public int hitButton(float hitX, float hitY) {
		// Returns 1, 2 or 3 for the first, second or third button containing the point, checked in
		// that order, and 0 for a miss or before drawOverlay has built all three rects.
		int result = 0;
		if (this.firstButtonRect != null && this.secondButtonRect != null
				&& this.thirdButtonRect != null) {
			if (this.firstButtonRect.contains(hitX, hitY)) {
				result = 1;
			} else if (this.secondButtonRect.contains(hitX, hitY)) {
				result = 2;
			} else if (this.thirdButtonRect.contains(hitX, hitY)) {
				result = 3;
			}
		}
		return result;
	}

	private void uploadPixels(GL10 gl, int bufferIndex, int width, int height) {
		// getPixels fills the int array row by row with stride width; rewinding to position 0 lets
		// glTexImage2D read from the start and makes the next put write from index 0 instead of
		// overflowing the buffer.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textTextureIds[bufferIndex]);
		this.bitmaps[bufferIndex].getPixels(this.pixelArrays[bufferIndex], 0,
				width, 0, 0, width, height);
		this.pixelBuffers[bufferIndex].put(this.pixelArrays[bufferIndex]);
		this.pixelBuffers[bufferIndex].position(0);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, width, height, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
				pixelBuffers[bufferIndex]);
	}

	public void resetFade() {
		this.fadeProgress = 0.0f;
	}

	public void setMessage(String speaker, String content, int mode) {
		// Only records the message; line breaking and painting wait for the next layoutText call.
		this.mode = mode;
		this.speaker = speaker;
		this.text = content;
		this.pendingStart = true;
	}

	private void createTextCanvas(GL10 gl, int bufferIndex, int width,
			int height, float size) {
		// Allocates the ARGB bitmap, canvas and black antialiased paint for one slot;
		// textTextureIds must already exist, and the closing GLUtils.texImage2D defines the
		// texture storage that uploadPixels later replaces.
		this.bitmaps[bufferIndex] = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		this.bitmaps[bufferIndex].setPixel(0, 0, Color.GREEN);
		this.canvases[bufferIndex] = new Canvas(this.bitmaps[bufferIndex]);
		this.paints[bufferIndex] = new Paint();
		this.paints[bufferIndex].setTextSize(size);
		this.paints[bufferIndex].setColor(Color.BLACK);
		this.paints[bufferIndex].setAntiAlias(true);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textTextureIds[bufferIndex]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// The texture environment is shared state, not part of this texture; drawPulseIcon
		// switches it to MODULATE.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, this.bitmaps[bufferIndex], 0);
	}

	private void clearTextCanvas() {
		// CLEAR mode sets every pixel to transparent; marking dirty makes drawTextBox upload the
		// empty canvas.
		this.canvases[0].drawColor(0, PorterDuff.Mode.CLEAR);
		this.dirty[0] = true;
	}

	private void clearSpeakerCanvas() {
		this.canvases[1].drawColor(0, PorterDuff.Mode.CLEAR);
		this.dirty[1] = true;
	}

	public void layoutText(GL10 gl) {
		// While fading, only the one call that finds exactly 0.01f repaints, moving the value to
		// 0.02 so it never matches again; every other fade call does nothing.
		if (this.fadeProgress > 0.0f) {
			if (this.fadeProgress == 0.01f) {
				this.fadeProgress = 0.02f;
				activity.gameView.block();
				clearSpeakerCanvas();
				clearTextCanvas();
				// Painted at the first baseline; the fade branch of drawTextBox samples only the
				// top lineStep + 1 rows, 8 * fontSize = 224 px wide.
				this.canvases[0].drawText("To be continued...", 0.0f,
						this.lineStep, this.paints[0]);
			}
		} else if (this.pendingStart) {
			clearSpeakerCanvas();
			clearTextCanvas();
			activity.soundPlayer.setEnabled(false);
			this.pendingStart = false;
			String remaining = this.text;
			String speakerName = this.speaker;
			this.typing = true;
			this.currentLine = 0;
			this.visibleChars = 0;
			float offset = 0.0f;
			String currentLine = "";
			int count = 0;
			// Lines break at "##" or after 17 characters; closing punctuation stays on the line
			while (true) {
				// A "##" at index 17 or less ends the line there and is dropped. Example: a
				// 20-character text without "##" whose 18th character is "。" gives an 18-character
				// line and a 2-character line. An empty text, or one ending in "##", yields a
				// final empty line.
				if (remaining.indexOf("##") >= 0
						&& remaining.indexOf("##") <= 17) {
					currentLine = remaining.substring(0,
							remaining.indexOf("##"));
					remaining = remaining.substring(remaining.indexOf("##") + 2);
				} else {
					if (remaining.length() <= 17) {
						currentLine = remaining;
						remaining = null;
					} else {
						String nextChar = remaining.substring(17, 17 + 1);
						if (nextChar.equals("」") || nextChar.equals("）")
								|| nextChar.equals("、") || nextChar.equals("。")) {
							currentLine = remaining.substring(0, 18);
							remaining = remaining.substring(18);
						} else {
							currentLine = remaining.substring(0, 17);
							remaining = remaining.substring(17);
						}
					}
				}
				this.lineTexts[count++] = currentLine;
				this.dirty[0] = true;
				// Baselines fall at 38, 76 and 114 px for the first three lines; the body bitmap
				// is 128 px high.
				this.canvases[0].drawText(currentLine, 0.0f, this.lineStep
						* (1.0f + offset) + 0.0f, this.paints[0]);
				offset += 1.0f;
				if (remaining == null) {
					break;
				}
			}
			// offset counts the lines drawn, at least 1 because the loop always runs once.
			this.lineCount = (int) offset;
			if (speakerName.length() > 0) {
				this.dirty[1] = true;
				// Drawn at baseline 25 in the 128 x 64 caption bitmap with the 26 px paint,
				// uploaded at once and also flagged dirty.
				this.canvases[1].drawText(speakerName, 0.0f, 25.0f,
						this.paints[1]);
				uploadPixels(gl, 1, captionTextureWidth, captionTextureHeight);
			}
			this.lastSpeaker = speakerName;
			// Starts the interval after which a press in drawTextBox may resume the script.
			this.lastTypeTime = System.currentTimeMillis();
		}
	}

	@Override
	public void attachRenderer(GL10 gl, GameRenderer renderer) {
		super.attachRenderer(gl, renderer);
		// Must run before createTextCanvas, which binds textTextureIds entries 0 and 1.
		this.textTextureIds = new int[5];
		gl.glGenTextures(5, this.textTextureIds, 0);
		createTextCanvas(gl, 0, bodyTextureWidth, bodyTextureHeight, fontSize);
		createTextCanvas(gl, 1, captionTextureWidth, captionTextureHeight,
				fontSize - 2.0f);


		// partsTexture holds the menu, arrow and icon frames addressed as a 1024 x 512 atlas; the
		// two select textures hold the tutorial panels.
		this.partsTexture =  super.createTexture(gl, "s_parts.png", StorageType.ASSETS);
		this.girlsSelectTexture1 =  super.createTexture(gl, "girls_select1.png", StorageType.ASSETS);
		this.girlsSelectTexture2 =  super.createTexture(gl, "girls_select2.png", StorageType.ASSETS);

		
		pendingStart = true;
		currentLine = lineCount;
	}

	public void drawPulseIcon(GL10 gl, GameRenderer renderer, d viewport) {
		RectF iconRect = this.popupFrame;
		if (iconRect != null) {
			// Alpha swings between 0 and 1 with sin(pulsePhase).
			float alpha = (float) Math.sin(pulsePhase) * 0.5f + 0.5f;
			gl.glPushMatrix();
			// Positions are given for a 720-wide layout and scaled to the viewport width; the icon
			// sits at (160, 800) in those units.
			float scale = viewport.c / 720.0f;
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.partsTexture);
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glTranslatef(iconRect.left / 1024.0f, iconRect.top / 512.0f, 0.0f);
			gl.glScalef(iconRect.width() / 1024.0f, iconRect.height() / 512.0f,
					1.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glTranslatef(viewport.a + 160.0f * scale, viewport.b + 800.0f
					* scale, 0.0f);
			gl.glScalef(iconRect.width() * scale, iconRect.height() * scale,
					1.0f);
			// MODULATE multiplies the texture by glColor, and with ONE / ONE_MINUS_SRC_ALPHA
			// blending, setting all four channels to alpha fades the icon evenly.
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glColor4f(alpha, alpha, alpha, alpha);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glScalef(1.0f, 1.0f, 1.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPopMatrix();
			pulsePhase = pulsePhase + 0.07;
		}
	}


	public void drawRectTexture(GameRenderer renderer, GL10 gl, RectF dstRect, RectF srcRect) {

		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
		
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());

		// Draws srcRect of the parts atlas into dstRect; a dstRect whose right is less than its
		// left has negative width and draws mirrored.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, partsTexture);
		applyTextureRect(gl, srcRect); 
		drawQuad(renderer, gl, dstRect.left, dstRect.top,
				dstRect.width(), dstRect.height());  
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glScalef(1.0f, 1.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}
	private static void applyTextureRect(GL10 gl, RectF srcRect) {
		// Example: srcRect (512, 256, 640, 320) gives translate (0.5, 0.5) and scale (0.125,
		// 0.125), so texture coordinates 0..1 land on that region.
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glTranslatef(srcRect.left / 1024.0f, srcRect.top / 512.0f, 0.0f);
		gl.glScalef(srcRect.width() / 1024.0f, srcRect.height() / 512.0f, 1.0f);
	}

	private static void drawQuad(GameRenderer renderer, GL10 gl, float x, float y,
			float width, float height) {
		// Loading identity replaces any modelview the caller set, so callers wrap this in push and
		// pop. It then draws two triangles from six indices, resets colour to opaque white and the
		// texture matrix to identity, and leaves modelview mode current.
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glTranslatef(x, y, 0.0f);
		gl.glScalef(width, height, 1.0f);
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glScalef(1.0f, 1.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	public void drawGirlsSelect(GL10 gl, GameRenderer renderer){
		if (!activity.gameView.isMessageShown()){
			return;
		}
		// Offsets scale with modelScale, while button sizes below scale with viewRect.c / 320, a
		// 320-wide layout.
		float offsetY = 110 * renderer.modelScale;
		float offsetX = -100 * renderer.modelScale;
		float touchOffsetX = 100 * renderer.modelScale;
		
		gl.glPushMatrix();
		// Sway in the range -20 to 20 px, the same for every arrow in this frame.
		float scrollX = (float) (-20.0 * Math.sin(this.scrollAngle));
		this.scrollAngle += 0.1f;
		RectF targetRect = activity.gameView.getArea("scriptTargetSrc");
		List pairs = activity.gameView.getParams();
		// Only parameters named a, b, c or d get an arrow; a to c pick their frame by whether the
		// sound player's lip-sync is open.
		for (int i = 0; i < pairs.size(); i++) {
			RectF btnDstRect = null;
			if (((NameValuePair) pairs.get(i)).getName().equals("a")) {				
				btnDstRect = (activity.soundPlayer
						.isLipSyncOpen() ? logoFrame : playButtonFrame);
			} else if (((NameValuePair) pairs.get(i)).getName().equals("b")) {
				btnDstRect = (activity.soundPlayer
						.isLipSyncOpen() ? bannerFrame : dialogFrame);
			} else if (((NameValuePair) pairs.get(i)).getName().equals("c")) {
				btnDstRect = (activity.soundPlayer
						.isLipSyncOpen() ? panelFrame : headerFrame);
			} else if (((NameValuePair) pairs.get(i)).getName().equals("d")) {
				btnDstRect = cardFrame;
			} else {
				continue;
			}
			RectF buttonRect = GameRenderer.scaleRect(btnDstRect,
					renderer.viewRect.c / 320.0f);
			
			buttonRect.top += 60.0f + offsetY;
			
			buttonRect.bottom = (buttonRect.top + 40
					* renderer.viewRect.c / 320.0f);
			// A touch rect is stored only the first time a choice name is seen, so it keeps that
			// frame's position. It is shifted right by 100 * modelScale, is 2.5 times the button width,
			// and has no scroll offset.
			if (!activity.gameView
					.hasArea(((NameValuePair) pairs.get(i)).getName())) {
				RectF storeRect = new RectF();
				storeRect.set(buttonRect);
				float width = storeRect.width();
				storeRect.left = storeRect.left + touchOffsetX;
				storeRect.right = (storeRect.left + width * 2.5f);
				
				activity.gameView.addNamedArea(
						((NameValuePair) pairs.get(i))
								.getName(),
						storeRect);
			}
			
			// The drawn arrow is shifted by offsetX and the sway; the stored touch rect used
			// neither.
			buttonRect.left = buttonRect.left + offsetX;
			buttonRect.right = buttonRect.right + offsetX;

			
			buttonRect.set(buttonRect.left + scrollX, buttonRect.top,
					buttonRect.right + scrollX, buttonRect.bottom);
			if (targetRect != null && buttonRect != null) {
				// Left takes the old right and right lies 80 layout units to its left, so width()
				// is negative and drawQuad mirrors the target image. Example at scale 2: right 300
				// becomes left 300, right 140, width -160.
				buttonRect.left = buttonRect.right;
				
				buttonRect.right = (buttonRect.left - 80.0f
						* renderer.viewRect.c / 320.0f); //矢印位置調整
				drawRectTexture(renderer, gl, buttonRect, targetRect);
			}
		}
		// Resets the texture matrix and restores the modelview pushed above.
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		gl.glScalef(1.0f, 1.0f, 1.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();	
	}
	
	private void drawTextBox(GameRenderer renderer, GL10 gl, d viewport,
			float referenceHeight) {
		// Uploads happen here, once per change, rather than each time a canvas is drawn.
		if (this.dirty[0]) {
			this.dirty[0] = false;
			uploadPixels(gl, 0, bodyTextureWidth, bodyTextureHeight);
		}
		if (this.dirty[1]) {
			this.dirty[1] = false;
			uploadPixels(gl, 1, captionTextureWidth, captionTextureHeight);
		}
		// The early return at the end of this branch skips the normal text and the typing advance.
		if (this.fadeProgress > 0.010f) {
			this.typing = false;
			float boxScale = viewport.c / bodyTextureWidth;
			float animatedWidth = 8.0f * this.fontSize;
			gl.glPushMatrix();
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textTextureIds[0]);
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glTranslatef(0.0f, 0.0f, 0.0f);
			gl.glScalef(animatedWidth / bodyTextureWidth,
					(this.lineStep + 1.0f) / bodyTextureHeight, 1.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			// Slides in from the right: at fadeProgress 0.02 it is almost entirely past the right
			// edge, and at 1 its left edge is 224 * boxScale from it; it is drawn at 80% size.
			gl.glTranslatef(viewport.a + viewport.c - animatedWidth * boxScale
					* this.fadeProgress, referenceHeight
					- richHScrollBannerHeight + 10.0f + this.lineStep
					* 2.5f * boxScale, 0.0f);
			gl.glScalef(animatedWidth * boxScale * 0.8f, boxScale
					* this.lineStep * 0.8f, 1.0f);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glScalef(1.0f, 1.0f, 1.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPopMatrix();
			// elapsedRatio(1500L) is added each frame and the sum is capped at 1.
			this.fadeProgress = (float) (this.fadeProgress + elapsedRatio(1500L));
			if (this.fadeProgress > 1.0f) {
				this.fadeProgress = 1.0f;
			}
			return;
		}
		// The 512-px-wide body texture is scaled to span the viewport width.
		float boxScale = viewport.c / bodyTextureWidth;
		// The whole text is forced out when typing has ended, the screen is pressed, or mode is 2.
		boolean shouldSkip = !this.typing;
		if (activity.gameView.isPressed() || this.mode == 2) {
			shouldSkip = true;
		}
		// Skipping shows the whole message at once; a touch while typing does the same
		if (shouldSkip) {
			this.typing = false;
			this.currentLine = this.lineCount;
			this.visibleChars = this.maxCharsPerLine;
			activity.soundPlayer.setEnabled(false);
			activity.gameView.clearSpecialMode();
		} else if (activity.gameView.consumeTouchMissed() && this.typing) {
			this.currentLine = this.lineCount + 1;
		}
		
		// Earlier rows are drawn at (17 + 1) * 28 = 504 px and the current row at (visibleChars +
		// 1) * 28 px, e.g. 112 px for visibleChars 3; revealing widens the sampled strip instead
		// of redrawing text.
		for (int line = 0; line <= this.currentLine; line++) {
			float charWidth = (line == this.currentLine) ? (this.fontSize * (this.visibleChars + 1))
					: (this.fontSize * (this.maxCharsPerLine + 1));
			gl.glPushMatrix();
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textTextureIds[0]);
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();
			// Row n samples texture pixels 38n + 12 to 38n + 50, e.g. row 0 covers 12..50 around
			// the first baseline at 38.
			gl.glTranslatef(0.0f, (this.lineStep * line + 12.0f)
					/ bodyTextureHeight, 0.0f);
			gl.glScalef(charWidth / bodyTextureWidth, this.lineStep
					/ bodyTextureHeight, 1.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glTranslatef(
					viewport.a + 10.0f * boxScale,//左右位置調整
					referenceHeight - richHScrollBannerHeight + 10.0f + 20.0f
							+ this.lineStep * line * boxScale, 0.0f);
			gl.glScalef(charWidth * boxScale, this.lineStep * boxScale, 1.0f);
			gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glScalef(1.0f, 1.0f, 1.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPopMatrix();
		}
		if (!activity.gameView.isPressed()) {
			activity.soundPlayer.setEnabled(true);
			// In mode 0 the first two calls return early, so one character appears every third
			// frame; pauseFrames resets on the third.
			if (this.mode == 0 && this.pauseFrames++ < 2) {
				return;
			}
			this.pauseFrames = 0;
			this.visibleChars++;
			int currentLineLength = this.lineTexts[this.currentLine] != null ? this.lineTexts[this.currentLine]
					.length() : 0;
			// Passing the line's length or 17 characters starts the next line at 0; a missing
			// lineTexts entry counts as length 0.
			if (this.visibleChars > this.maxCharsPerLine
					|| this.visibleChars > currentLineLength) {
				this.visibleChars = 0;
				this.currentLine++;
			}
			// Past the last line the cursor is clamped to lineCount with all characters shown, and
			// typing ends.
			if (this.currentLine >= this.lineCount) {
				this.currentLine = this.lineCount;
				this.visibleChars = this.maxCharsPerLine ;
				this.typing = false;
				activity.soundPlayer.setEnabled(false);
			}
			return;
		}
		// While pressed, once more than 50 ms have passed since layout the script resumes; zeroing
		// lastTypeTime allows this once per layoutText.
		if (System.currentTimeMillis() - this.lastTypeTime > this.typeIntervalMs
				&& this.lastTypeTime > 0L) {
			this.lastTypeTime = 0L;
			activity.phaseManager.resumeScript(0);
			return;
		}		
	}

	public void drawOverlay(GL10 gl, GameRenderer renderer) {
		d viewport = renderer.viewRect;
		float referenceHeight = renderer.screenHeight;
		// Menu, name plate and text box are drawn only when isSkipRequested reports true; the
		// tutorial panels below do not depend on it.
		if (activity.gameView.isSkipRequested()) {
			activity.gameView.clearPaused();
			gl.glPushMatrix();
			// The layout unit is the inherited icon size, and the block starts
			// richHScrollIconHeight above referenceHeight.
			float x = viewport.a;
			float y = referenceHeight - this.richHScrollIconHeight;
			float iconWidth = this.iconWidth;
			float iconHeight = this.iconHeight;
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.partsTexture);
			if (activity.gameView.isAutoMode()) {
				if (this.lastSpeaker.length() > 0) {
					applyTextureRect(gl, this.smallIconFrame);
					drawQuad(renderer, gl, x, y, iconWidth, iconHeight);
				}
				// The banner is three icons wide and 200 / 80 = 2.5 icons high.
				applyTextureRect(gl, this.wideBannerFrame);
				drawQuad(renderer, gl, x, y + iconHeight, iconWidth * 3.0f,
						200.0f * iconHeight / 80.0f);
				// Two touch areas split the banner into halves of 1.25 icon heights; they are
				// stored only once, so they keep the first call's positions.
				if (!activity.gameView.hasArea("select1")) {
					activity.gameView.addNamedArea("select1", new RectF(x, y
							+ iconHeight, x + iconWidth * 3.0f, y + iconHeight
							+ 100.0f * iconHeight / 80.0f));
					activity.gameView.addNamedArea("select2", new RectF(x, y
							+ iconHeight + 100.0f * iconHeight / 80.0f,
							x + iconWidth * 3.0f,
							y + iconHeight + 200.0f * iconHeight / 80.0f));
				}
			}
			if (activity.isInitFailed()) {
				applyTextureRect(gl, this.optionBFrame);
			} else {
				applyTextureRect(gl, this.optionAFrame);
			}
			// The button row sits under the banner, with third, second and first buttons in
			// columns 2, 1 and 0. Example: x 0, y 1000 and 80 x 80 icons put the row at y
			// 1280..1360 and the first button at x 0..80.
			drawQuad(renderer, gl, x + 2.0f * iconWidth, y + iconHeight
					+ 200.0f * iconHeight / 80.0f, iconWidth, iconHeight);
			this.thirdButtonRect = new RectF(x + 2.0f * iconWidth, y
					+ iconHeight + 200.0f * iconHeight / 80.0f, x
					+ 2.0f * iconWidth + iconWidth, y + iconHeight + 200.0f * iconHeight
					/ 80.0f + iconHeight);
			if (activity.gameView.isAutoMode()) {
				applyTextureRect(gl, this.optionCFrame);
			} else {
				applyTextureRect(gl, this.optionDFrame);
			}
			drawQuad(renderer, gl, x + iconWidth, y + iconHeight + 200.0f
					* iconHeight / 80.0f, iconWidth, iconHeight);
			this.secondButtonRect = new RectF(x + iconWidth, y + iconHeight
					+ 200.0f * iconHeight / 80.0f, x + iconWidth + iconWidth, y
					+ iconHeight + 200.0f * iconHeight / 80.0f + iconHeight);
			applyTextureRect(gl, this.optionEFrame);
			drawQuad(renderer, gl, x, y + iconHeight + 200.0f * iconHeight
					/ 80.0f, iconWidth, iconHeight);
			this.firstButtonRect = new RectF(x, y + iconHeight + 200.0f
					* iconHeight / 80.0f, x + iconWidth, y + iconHeight + 200.0f
					* iconHeight / 80.0f + iconHeight);
			gl.glMatrixMode(GL10.GL_TEXTURE);
			gl.glLoadIdentity();
			gl.glScalef(1.0f, 1.0f, 1.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glPopMatrix();
			// The speaker caption and the text box are drawn only in auto mode.
			if (activity.gameView.isAutoMode()) {
				boolean hasSpeaker = this.lastSpeaker.length() > 0;

				if (hasSpeaker) {
					gl.glPushMatrix();
					// Applied on top of the caller's modelview; the whole 128 x 64 caption
					// texture, with the texture matrix at identity, is stretched to 256 x 128.
					gl.glTranslatef(viewport.a + 16.0f, referenceHeight
							- this.richHScrollIconHeight + 20.0f, 0.0f);
					gl.glScalef(256.0f, 128.0f, 1.0f);
					gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
					gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());
					gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textTextureIds[1]);
					gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_BYTE, renderer.getIndexBuffer());
					gl.glPopMatrix();
				}

				drawTextBox(renderer, gl, viewport, referenceHeight);
			}
		}
		// Tutorial panels appear only when initialization failed and the view state is 5.
		if (activity.isInitFailed() && activity.gameView.getState() == 5) {	
			gl.glPushMatrix();
			// Panels use a 720-wide layout and the panel row plus footer is centred vertically.
			// Example: b 0, d 2000, boxScale 2, panel height 600 and footer 100 give yTop 300 and
			// yBottom 1500.
			float boxScale = viewport.c / 720.0f;
			float yTop = viewport.b
					+ (viewport.d - boxScale * (leftPanelFrame.height() + footerBarFrame.height())) / 2.0f;
			float yBottom = yTop + boxScale * leftPanelFrame.height();

			// Each id comparison calls equals on this value, so it must not be null.
			String homeGirlId = activity.accountManager.getHomeGirlId();

			RectF leftSrcRect = leftPanelFrame;
			RectF leftDstRect = new RectF(viewport.a, yTop, viewport.a
					+ boxScale * leftPanelFrame.width(), yBottom);
			// The panel whose id matches the home girl is drawn from girlsSelectTexture2, the
			// others from girlsSelectTexture1; its screen rect is registered for touch on each
			// call.
			if (leftSrcRect != null) {
				if (homeGirlId.equals("RR01")) {
					drawTextureRegion(renderer, gl, leftDstRect, leftSrcRect,
							false);	
				} else {
					drawTextureRegion(renderer, gl, leftDstRect, leftSrcRect,
							true);
				}
				activity.gameView.addArea("tutorialGirl1Dst",
						leftDstRect);
			}

			RectF rightSrcRect = rightPanelFrame;
			// Panels run left to right, each starting where the previous one's scaled width ends.
			RectF rightDstRect = new RectF(viewport.a
					+ boxScale * leftPanelFrame.width(), yTop, viewport.a
					+ boxScale * leftPanelFrame.width()
					+ boxScale * rightPanelFrame.width(), yBottom);
			if (rightSrcRect != null) {
				if (homeGirlId.equals("RR02")) {
					drawTextureRegion(renderer, gl, rightDstRect,
							rightSrcRect, false);
				} else {
					drawTextureRegion(renderer, gl, rightDstRect,
							rightSrcRect, true);
				}
				activity.gameView.addArea("tutorialGirl2Dst",
						rightDstRect);
			}

			RectF rightEndSrcRect = sidePanelFrame;
			RectF rightEndDstRect = new RectF(viewport.a
					+ boxScale * leftPanelFrame.width() + boxScale
					* rightPanelFrame.width(), yTop, viewport.a
					+ boxScale * leftPanelFrame.width()
					+ boxScale * rightPanelFrame.width()
					+ boxScale * sidePanelFrame.width(), yBottom);
			if (rightEndSrcRect != null) {
				if (homeGirlId.equals("RR03")) {
					drawTextureRegion(renderer, gl, rightEndDstRect,
							rightEndSrcRect, false);
				} else {
					drawTextureRegion(renderer, gl, rightEndDstRect,
							rightEndSrcRect, true);
				}
				activity.gameView.addArea("tutorialGirl3Dst",
						rightEndDstRect);
			}

			RectF bottomSrcRect = footerBarFrame;
			// The footer starts at the left edge under the panels and always uses
			// girlsSelectTexture1.
			RectF bottomDstRect = new RectF(viewport.a, yBottom, viewport.a
					+ boxScale * footerBarFrame.width(), yBottom + boxScale
					* footerBarFrame.height());
			if (bottomSrcRect != null) {
				drawTextureRegion(renderer, gl, bottomDstRect, bottomSrcRect,
						true);
			}
		
			gl.glPopMatrix();
		}
	}

	/**
	 * Source rects here are in a 1024 x 1024 atlas. unselected true binds girlsSelectTexture1.
	 */
	private void drawTextureRegion(GameRenderer renderer, GL10 gl, RectF dstRect,
			RectF srcRect, boolean unselected) {

		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, renderer.getVertexBuffer());
	

		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, renderer.getUvBuffer());

		if (unselected) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, girlsSelectTexture1);
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, girlsSelectTexture2);
		}
		
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glLoadIdentity();
		// Unlike applyTextureRect, both axes are divided by 1024 here.
		gl.glTranslatef(srcRect.left / 1024.0f, srcRect.top / 1024.0f, 0.0f);
		gl.glScalef(srcRect.width() / 1024.0f, srcRect.height() / 1024.0f, 1.0f);
		 
		drawQuad(renderer, gl, dstRect.left, dstRect.top,
				dstRect.width(), dstRect.height());  
	}
}
