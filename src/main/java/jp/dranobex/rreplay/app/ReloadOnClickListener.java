/*
 * Reload button of the connection error dialog. It reloads the web content in use, dismisses the
 * dialog and clears connectionErrorDialog so showConnectionError can open a new one.
 */
package jp.dranobex.rreplay.app;

import android.content.DialogInterface;
import android.view.View;

final class ReloadOnClickListener
  implements DialogInterface.OnClickListener
{
  final ErrorDialogs owner;

  ReloadOnClickListener(ErrorDialogs owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // When the connectivity checker's web dialog is open, only that view reloads, and the main and
    // popup views are left alone.
    if (this.owner.activity.connectivityChecker.isDialogOpen())
    {
      this.owner.activity.connectivityChecker.getWebDialogView().reload();
      dialog.dismiss();
      this.owner.connectionErrorDialog = null;
      return;
    }
    if (this.owner.activity.screenController.mainWebView != null)
      this.owner.activity.screenController.mainWebView.reload();
    // A popup web view is reloaded only if it is currently visible.
    if ((this.owner.activity.screenController.popupWebView != null) && (this.owner.activity.screenController.popupWebView.getVisibility() == View.VISIBLE))
      this.owner.activity.screenController.popupWebView.reload();
    if (this.owner.activity.inputGate.isBusy())
      this.owner.activity.inputGate.requestNext();
    dialog.dismiss();
    this.owner.connectionErrorDialog = null;
  }
}
