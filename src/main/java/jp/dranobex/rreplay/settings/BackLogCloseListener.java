/*
 * Handles the close button of the back-log dialog. It reaches the ConfigDialog through the opening
 * listener, hides the view, dismisses the dialog and clears backLogOpen.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;

final class BackLogCloseListener
implements View.OnClickListener
{

  BackLogCloseListener(BackLogOpenListener backlogopenlistener) {
    owner = backlogopenlistener;
  }

  @Override
  public final void onClick(View v) {
    owner.owner.backLogView.setVisibility(View.INVISIBLE);
    owner.owner.backLogDialog.dismiss();
    owner.owner.backLogOpen = false;
  }

  final BackLogOpenListener owner;
}
