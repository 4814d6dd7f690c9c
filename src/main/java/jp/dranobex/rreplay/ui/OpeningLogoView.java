/*
 * A full-screen view that loads one asset image at construction and draws it on black, scaled to
 * the screen width and centred vertically. It consumes every touch, so input does not reach the
 * views below it.
 */
package jp.dranobex.rreplay.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.StorageType;

public final class OpeningLogoView extends View {

	private Bitmap image;

	private MainActivity activity;

	private Paint paint;

	public OpeningLogoView(final MainActivity activity) {
		super(activity);
		this.activity = activity;
		try {
			final InputStream istream = this.activity.obbChecker.openStream("OP/ICATCH.png", StorageType.ASSETS);
			image = BitmapFactory.decodeStream(istream);
			istream.close();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected final void onDraw(final Canvas canvas) {
		// The Paint is created lazily on the first draw and reused after that.
		if (paint == null) {
			paint = new Paint();
		}
		canvas.drawColor(Color.BLACK);
		final int screenWidth = activity.getDisplayMetrics().widthPixels;
		final int screenHeight = activity.getDisplayMetrics().heightPixels;

		// y is divided by scale because the bitmap is drawn after canvas.scale. For a 1080x1920
		// screen and a 540x480 image, scale is 2, the scaled image is 960 tall, and y = (1920 -
		// 960) / 4 = 240, which is 480 screen pixels from the top.
		final float scale = (float) screenWidth / image.getWidth();
		final float y = (screenHeight - image.getHeight() * scale) / (2 * scale);
		canvas.scale(scale, scale);
		canvas.drawBitmap(image, 0, y, paint);
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		super.onTouchEvent(event);
		return true;
	}
}
