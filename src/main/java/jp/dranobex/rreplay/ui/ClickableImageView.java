/*
 * An image button in a RelativeLayout that swaps between a normal and a pressed drawable and
 * passes touches to the main activity. addToLayout stores the two resource ids that
 * setPressedImage switches between. A touch down asks the activity to open url and refresh the
 * menu state, then starts the notice service. A release refreshes the menu state again.
 */
package jp.dranobex.rreplay.ui;

import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.dranobex.rreplay.MainActivity;

public final class ClickableImageView extends ImageView {

	public String url;

	private int normalResId;

	private int pressedResId;

	private MainActivity activity;

	public ClickableImageView(final MainActivity context) {
		super(context);
		activity = context;
	}

	public final void addToLayout(final RelativeLayout layout, final int resId, final int resIdPressed, final int x,
	        final int width, final int height) {
		normalResId = resId;
		pressedResId = resIdPressed;
		setImageResource(resId);
		setPadding(0, 0, 0, 0);
		final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(RelativeLayout.ALIGN_RIGHT);
		layoutParams.setMargins(x, 0, 0, 0);
		layout.addView(this, layoutParams);
	}

	public final void setPressedImage(final boolean pressed) {
		if (pressed) {
			this.setImageResource(pressedResId);
			invalidate();
		} else {
			this.setImageResource(normalResId);
			invalidate();
		}
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		super.onTouchEvent(event);
		// Every event is consumed even while input is locked, so no view underneath receives it.
		if (activity.isInputLocked()) {
			return true;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The url is requested only while no dialog is showing; the notice service starts on
			// every down.
			if (!activity.connectivityChecker.isDialogShowing() && !activity.connectivityChecker.webDialogOpen) {
				if (url != null) {
					activity.requestUrl(url);
					activity.screenController.updateMenuState(url);
				}
			}
			activity.startNoticeService();
			break;

		case MotionEvent.ACTION_UP:
			// Runs on every release, with url passed even when it is null.
			activity.screenController.updateMenuState(url);
			break;

		default:
			break;
		}
		return true;
	}
}
