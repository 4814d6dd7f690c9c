/*
 * Consumes every touch event by returning true, so the view's own touch handling never runs.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.view.MotionEvent;
import android.view.View;

final class TouchBlockListener
  implements View.OnTouchListener
{
  final BsmoWebActivity activity;

  TouchBlockListener(BsmoWebActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event)
  {
    return true;
  }
}
