/*
 * A GLSurfaceView that owns the GameRenderer, converts touch events into model coordinates and
 * forwards them, and hands scene changes to the GL thread. The touch handlers keep touchX/touchY
 * as either the single finger or the midpoint of two pointers, plus pinchDistance for pinch zoom,
 * which is -1 when no pinch is in progress. GestureHandler reads the same fields when a tap
 * arrives. Screen points become model points by scaling with the surface size and offsetting by
 * viewRect. The queue methods wrap their work in tasks passed to queueEvent, so the work runs on
 * the renderer's thread, while the query methods read renderer state directly. The sensor tracker
 * is stopped and started along with the view's pause and resume.
 */
package jp.dranobex.rreplay.ui;

import android.opengl.GLSurfaceView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.character.MotionController;
import jp.dranobex.rreplay.character.SensorTracker;
import jp.dranobex.rreplay.render.BackgroundType;
import jp.dranobex.rreplay.render.GameRenderer;

public final class GameView extends GLSurfaceView implements LayoutRects {
	/**
	 * Distance between the two tracked pointers on the last event, or -1 after a one-pointer
	 * event; only a positive value lets the next move compute a zoom.
	 */
	private float pinchDistance;
	private float pointer0X;
	private float pointer0Y;
	private float pointer1X;
	private float pointer1Y;
	/**
	 * Previous center point; handleTouchMove subtracts it from the new center to get the pan
	 * amount.
	 */
	private float prevCenterX;
	private float prevCenterY;
	private final android.view.GestureDetector.SimpleOnGestureListener gestureListener =
			new GestureHandler(this);

	MainActivity activity;
	GestureDetector gestureDetector;
	GameRenderer renderer;
	/**
	 * Last touch point in view pixels, either a single finger or the midpoint of two pointers.
	 */
	float touchX;
	float touchY;

	/**
	 * Set by queueStart and read by queueStop to derive holdDuration.
	 */
	private long pressTime;
	long holdDuration;

	public GameView(MainActivity activity) {
		super(activity);
		pressTime = 0L;
		holdDuration = 0L;
		pinchDistance = -1F;
		setFocusable(true);
		this.activity = activity;

		renderer = new GameRenderer(this.activity);

		setRenderer(renderer);
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		// A sensor tracker is created here only if the renderer has not already set one.
		if (renderer.sensorTracker == null) {
			renderer.sensorTracker = new SensorTracker(this.activity);
			renderer.sensorTracker.setListener(new SceneGravityListener(this));
		}
	}

	/**
	 * Compares raw screen coordinates with getLeft/Right/Top/Bottom, which are relative to the
	 * parent. Points on an edge count as inside, and a view that is not VISIBLE rejects every
	 * event.
	 */
	private boolean isInside(MotionEvent event) {
		boolean result = false;
		if(getVisibility() == View.VISIBLE) {
			int x = (int)event.getRawX();
			int y = (int)event.getRawY();
			if(x >= getLeft() && x <= getRight() &&
					y >= getTop() && y <= getBottom())
				result = true;
		}
		return result;
	}

	final MotionController getModel() {
		return activity.soundPlayer.getPose();
	}

	/**
	 * Example: with surface width 1080, viewRect.c 720 and viewRect.a -360, screen x 540 gives
	 * model x 0.
	 */
	public final float screenToModelX(float screenX) {
		float modelX = (screenX / (float)renderer.surfaceWidth)*renderer.viewRect.c;
		modelX += renderer.viewRect.a;
		return modelX;
	}

	public final int hitTest(float x, float y) {
		return renderer.overlayDrawer.hitButton(x, y);
	}

	public final void resumeSensor() {
		if (renderer.sensorTracker != null)
			renderer.sensorTracker.start();
	}

	public final void pauseSensor() {
		if (renderer.sensorTracker != null)
			renderer.sensorTracker.stop();
	}

	public final void handleTouch(MotionEvent event) {
		if (isInside(event)) {
			int pointerCount = event.getPointerCount();
			if(pointerCount == 1) {
				touchX = event.getX();
				touchY = event.getY();
				// A single pointer ends any pinch, so the next two-pointer move sets a new
				// baseline instead of zooming.
				pinchDistance = -1.0F;
			} else if(pointerCount >= 2) {
				pointer0X = event.getX(0);
				pointer0Y = event.getY(0);
				pointer1X = event.getX(1);
				pointer1Y = event.getY(1);

				// Touch-down with two or more pointers only records the first two pointers'
				// distance and midpoint as a baseline; no zoom is applied here.
				float distance = (float) Math.sqrt((pointer0X-pointer1X)*(pointer0X-pointer1X)
									+(pointer0Y-pointer1Y)*(pointer0Y-pointer1Y));
				float x = (pointer0X + pointer1X)*0.5F;
				float y = (pointer0Y + pointer1Y)*0.5F;
				touchX = x;
				touchY = y;
				prevCenterX = x;
				prevCenterY = y;
				pinchDistance = distance;
			}

			MotionController model;
			model = getModel();
			if(model != null) {
				float x = screenToModelX(this.touchX);
				float y = screenToModelY(this.touchY);
				// The model receives only touches whose model y is less than
				// renderer.screenHeight.
				if(renderer.screenHeight > y) {
					model.touchStart(x, y, pointerCount);
				}
			}
			// The detector sees the event even when there is no model, so taps still reach
			// GestureHandler.
			gestureDetector.onTouchEvent(event);
		}
	}

	public final void queueMessage(String speaker, String message, int mode) {
		// GLSurfaceView.queueEvent runs the task on the renderer's thread.
		queueEvent(new ShowMessageTask(this, speaker, message, mode));
	}

	public final void queueBackground(String name, BackgroundType type, boolean blend) {
		queueEvent(new LoadBackgroundTask(this, name, type, blend));
	}

	public final void queueFadeIn(boolean dimmed) {
		queueEvent(new FadeInTask(this, dimmed));
	}

	public final float screenToModelY(float screenY) {
		float modelY = (screenY / (float)renderer.surfaceHeight)*renderer.viewRect.d;
		modelY += renderer.viewRect.b;
		return modelY;
	}

	public final void handleTouchMove(MotionEvent event) {
		if (isInside(event)) {
			int pointerCount = event.getPointerCount();
			if(pointerCount == 1) {
				jp.telvifen.m.c point = new jp.telvifen.m.c(event.getX(), event.getY());
				touchX = point.a;
				touchY = point.b;
				pinchDistance = -1.0F;
			} else if(pointerCount >= 2) {
				// Find the two pointers that are closest to each other.
				int firstIndex = 0;
				int secondIndex = 0;
				float minDistance = 1E09F;
				// Every ordered pair is checked, giving n*(n-1) distances for n pointers; on ties,
				// the first pair found is kept.
				for (int i = 0; i < pointerCount; i++) {
					jp.telvifen.m.c first = new jp.telvifen.m.c(event.getX(i), event.getY(i));
					for (int j = 0; j < pointerCount; j++) {
						if (i == j)
							continue;
						jp.telvifen.m.c second = new jp.telvifen.m.c(event.getX(j), event.getY(j));
						float dx = first.a - second.a;
						float dy = first.b - second.b;
						float distance = (float) Math.sqrt(dy*dy + dx*dx);
						if (distance < minDistance) {
							minDistance = distance;
							firstIndex = i;
							secondIndex = j;
						}
					}
				}

				jp.telvifen.m.c first = new jp.telvifen.m.c(event.getX(firstIndex), event.getY(firstIndex));
				jp.telvifen.m.c second = new jp.telvifen.m.c(event.getX(secondIndex), event.getY(secondIndex));
				float distance = (float) Math.sqrt((first.a-second.a)*(first.a-second.a)
									+(first.b-second.b)*(first.b-second.b));
				float x = (first.a + second.a)*0.5F;
				float y = (first.b + second.b)*0.5F;
				// Zoom happens only when a previous distance exists. Spreading from 240 to 288
				// pixels gives +0.1.
				if (pinchDistance > 0.0F) {
					float zoomDelta = (distance - pinchDistance) / 480.0F;
					activity.soundPlayer.scaleBy(zoomDelta);
				}
				// The previous center is the last touchX/touchY, which is a single-finger point if
				// the previous event had one pointer.
				prevCenterX = touchX;
				prevCenterY = touchY;
				touchX = x;
				touchY = y;
				pinchDistance = distance;
				// Panning needs the two closest pointers within 200 pixels. The center shift is
				// multiplied by 4 and ignored if either axis reaches 60, so a shift of 10 pans by
				// 40, but a shift of 15 (60) is dropped.
				if (minDistance < 200.0F) {
					float moveX = (touchX - prevCenterX) * 4.0F;
					float moveY = (touchY - prevCenterY) * 4.0F;
					if (Math.abs(moveX) < 60.0F && Math.abs(moveY) < 60.0F) {
						activity.soundPlayer.panBy(moveX, moveY);
					}
				}
			}

			MotionController model = getModel();
			if(model != null) {
				float x = screenToModelX(this.touchX);
				float y = screenToModelY(this.touchY);
				if(renderer.screenHeight > y) {
					model.touchMove(x, y, pointerCount);
				}
			}
			gestureDetector.onTouchEvent(event);
		}
	}

	public final void queueFadeOut(boolean dimmed) {
		// No fade-out is queued while fadeState is 2 or 4.
		if(renderer.backgroundLayer.fadeState == 2 || renderer.backgroundLayer.fadeState == 4)
			return;
		queueEvent(new FadeOutTask(this, dimmed));
	}

	public final GameRenderer getRenderer() {
		return renderer;
	}

	public final void handleTouchUp(MotionEvent event) {
		if (isInside(event)) {
			MotionController model = getModel();
			if(model != null) {
				model.touchEnd();
			}
			gestureDetector.onTouchEvent(event);
		}
	}

	public final void queueFadeReset() {
		queueEvent(new ResetFadeTask(this));
	}

	public final void queueStart() {
		pressTime = System.currentTimeMillis();
		queueEvent(new CrossFadeInTask(this));
	}

	public final void queueStop() {
		// Eight tenths of the press length in ms, capped at 1000: a 900 ms press gives 720, and a
		// 2000 ms press gives 1000.
		holdDuration = (System.currentTimeMillis() - pressTime) * 8L / 10L;
		if(holdDuration > 1000L)
			holdDuration = 1000L;
		queueEvent(new CrossFadeOutTask(this));
	}

	public final void queueFadeIdle() {
		queueEvent(new SetFadeIdleTask(this));
	}

	public final void queueEndingText() {
		queueEvent(new ShowEndingTextTask(this));
	}

	/**
	 * True when fadeState is 3 or 4.
	 */
	public final boolean isFadeDone() {
		if(renderer.backgroundLayer.fadeState != 4)
			return renderer.backgroundLayer.fadeState == 3;
		else
			return true;
	}

	public final boolean isReady() {
		return !renderer.backgroundLayer.isTransitioning();
	}

	public final boolean isNearEnd() {
		return renderer.overlayDrawer.fadeProgress > 0.6F;
	}

	public final void queueClearMessage() {
		queueEvent(new ClearMessageTask(this));
	}

	public final boolean isTyping() {
		return renderer.overlayDrawer.typing;
	}

	@Override
	public final void onPause() {
		super.onPause();
		// The sensor stops after the GL thread has been paused.
		pauseSensor();
	}

	@Override
	public final void onResume() {
		super.onResume();
		resumeSensor();
	}

	@Override
	public final void setVisibility(int visibility) {
		// INVISIBLE is turned into GONE, so a hidden view never keeps its layout space.
		if(visibility == View.INVISIBLE)
			visibility = View.GONE;
		super.setVisibility(visibility);
	}
}
