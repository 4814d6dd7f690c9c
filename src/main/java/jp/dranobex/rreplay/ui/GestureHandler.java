/*
 * Receives gestures from GameView's detector and turns single and double taps into motion changes
 * on the current model. A tap counts only when its model y falls within the bottom band made of
 * banner plus choice height, and only while the sound player allows motion selection. It then
 * copies the motion index, sets renderer.ready from the primary motion, advances the motion and
 * applies it.
 */
package jp.dranobex.rreplay.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.character.MotionController;

final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
	final GameView view;

	GestureHandler(GameView view) {
	    super();
	    this.view = view;
	}

	private boolean handleTap() {
		boolean result = true;

		view.screenToModelX(view.touchX);
		float y = view.screenToModelY(view.touchY);

		MotionController model;

		model = view.getModel();
		if(model != null) {
			// Example: with screenHeight 1280, banner 100 and choice 200, the tap's y must be
			// greater than 980.
			if(view.renderer.screenHeight
					- LayoutRects.bannerPixelHeight
					- LayoutRects.choicePixelHeight < y) {
				if (view.activity.soundPlayer.isMotionSelectable()) {
					model.motionIndex = view.activity.soundPlayer.getMotionIndex();
					if (view.activity.soundPlayer.getPrimaryMotion() == 1) {
						view.renderer.ready = false;
					} else {
						view.renderer.ready = true;
					}
					view.activity.soundPlayer.advanceMotion();
					model.applyCurrentMotion();
				}
			}
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public final boolean onDoubleTap(MotionEvent motionevent) {
		return handleTap() | super.onDoubleTap(motionevent);
	}

	@Override
	public final boolean onDown(MotionEvent motionevent) {
		super.onDown(motionevent);
		return true;
	}

	@Override
	public final boolean onSingleTapConfirmed(MotionEvent motionevent) {
		return handleTap() | super.onSingleTapUp(motionevent);
    }

	@Override
	public final boolean onSingleTapUp(MotionEvent motionevent) {
		return super.onSingleTapUp(motionevent);
	}
}
