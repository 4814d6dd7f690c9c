/*
 * Plays a splash sequence of four asset images on black. Each image fades in, holds and fades out.
 * Each draw advances at most one step, no more often than every 10 ms, and invalidates the view so
 * drawing continues. After the last image fades out, the view requests the title phase if the
 * activity's initialisation failed, and the opening-movie phase otherwise. skipAnimation cuts
 * short the fade-in and hold of the current image.
 */
package jp.dranobex.rreplay.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.StorageType;

public final class SplashView extends View implements LayoutRects {

	private Bitmap[] images;

	private MainActivity activity;

	private int fadeOutAlpha;

	private int holdFrames;

	private int fadeAlpha;

	private int index;

	private int alpha;

	private long lastTick;

	private Paint paint;

	private boolean finished;

	public SplashView(final MainActivity activity) {
		super(activity);
		holdFrames = 0;
		fadeAlpha = 0;
		fadeOutAlpha = 0;
		alpha = 0;
		images = new Bitmap[4];
		index = 0;
		finished = false;
		paint = new Paint();
		this.activity = activity;
		final String[] files = { "wn_android.png", "CI01_and.png", "CI02_and.png", "CI03_and.png" };
		for (int i = 0; i < files.length; ++i) {
			try {
				final InputStream istream = this.activity.obbChecker.openStream("OP/" + files[i], StorageType.ASSETS);
				images[i] = BitmapFactory.decodeStream(istream);
				istream.close();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// The alpha counters start at 256 and drop by 16, so each fade takes 16 steps of more than
		// 10 ms each.
		fadeAlpha = 256;
		fadeOutAlpha = 256;
		holdFrames = 100;
		lastTick = System.currentTimeMillis();
	}

	public final void skipAnimation() {
		if (index == 0) {
			activity.uiController.playSe(1, false);
		}
		// The sound plays only when skipping the first image.
		holdFrames = 0;
		fadeAlpha = 0;
		// Capping fadeOutAlpha at 80 leaves five fade-out steps if the fade has not yet passed
		// that point.
		if (fadeOutAlpha > 80) {
			fadeOutAlpha = 80;
		}
	}

	@Override
	protected final void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.BLACK);
		// While input is locked, the screen stays black, no step advances and the view does not
		// invalidate itself.
		if (activity.isInputLocked()) {
			return;
		}
		if (fadeAlpha > 0 && lastTick + 10 < System.currentTimeMillis()) {
			// Example: fadeAlpha 256 gives alpha 1, then 240 gives 17, up to 16, which gives 241.
			alpha = 256 - (fadeAlpha - 1);
			fadeAlpha -= 16;
			lastTick = System.currentTimeMillis();
		} else if (holdFrames > 0 && lastTick + 10 < System.currentTimeMillis()) {
			alpha = 255;
			// The first image never counts down its hold, so it stays on screen until
			// skipAnimation clears holdFrames.
			if (index != 0) {
				--holdFrames;
			}
			lastTick = System.currentTimeMillis();
		} else if (fadeOutAlpha > 0 && lastTick + 10 < System.currentTimeMillis()) {
			alpha = fadeOutAlpha - 1;
			fadeOutAlpha -= 16;
			lastTick = System.currentTimeMillis();
		} else if (index < 3 && lastTick + 10 < System.currentTimeMillis()) {
			// The finished bitmap is recycled and its slot cleared before the counters are reset
			// for the next image.
			images[index].recycle();
			images[index] = null;
			++index;
			fadeAlpha = 256;
			fadeOutAlpha = 256;
			holdFrames = 100;
			alpha = 0;
			lastTick = System.currentTimeMillis();
		} else if (index >= 3 && fadeOutAlpha <= 0) {
			finished = true;
			if (activity.isInitFailed()) {
				activity.requestPhase(GamePhase.PHASE_TITLE, "");
			} else {
				activity.requestPhase(GamePhase.PHASE_OP_MOVIE, "");
			}
		}
		paint.setAlpha(alpha);
		final float scale = (float) activity.getDisplayMetrics().widthPixels / images[index].getWidth();
		final float y = (activity.getDisplayMetrics().heightPixels - images[index].getHeight() * scale) / (2 * scale);
		canvas.scale(scale, scale);
		canvas.drawBitmap(images[index], 0, y, paint);
		invalidate();
	}
}
