/*
 * Builds and shows the back-log dialog for a ConfigDialog. On a click it inflates the back-log
 * layout, fills it with the owner's backLogLabel text and wires the close button. It then asks the
 * activity's connectivityChecker to show the view and stores the returned dialog on the owner.
 */
package jp.dranobex.rreplay.settings;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.dranobex.rreplay.R;

final class BackLogOpenListener
implements View.OnClickListener
{

  BackLogOpenListener(ConfigDialog configdialog) {
    owner = configdialog;
  }

  @Override
  public final void onClick(View view) {
    // The backLogOpen flag stops a second back-log dialog being built while one is open.
    if(!owner.backLogOpen) {
      owner.backLogOpen = true;
      owner.backLogView = owner.activity.getLayoutInflater().inflate(R.layout.back_log_view, null);
      ((TextView)owner.backLogView.findViewById(R.id.backLogText)).setText(owner.backLogLabel);
      ((ImageButton)owner.backLogView.findViewById(R.id.closeBtn)).setOnClickListener(new BackLogCloseListener(this));
      owner.backLogDialog = owner.activity.connectivityChecker.showDialog(owner.backLogView, -1);
      // This is attached to the dialog that showDialog returned, so both a close click and the
      // Back key lead to releaseDialog.
      owner.backLogDialog.setOnDismissListener(new BackLogDismissListener(this));
    }
  }

  final ConfigDialog owner;
}
