/*
 * Cleans up after the web dialog closes. It releases its count, clears dialog, detaches the client
 * and destroys the web view, reloads the main web view if it is visible, and clears webDialogOpen.
 * The next showWebDialog then builds a fresh dialog.
 */
package jp.dranobex.rreplay.app;

import android.content.DialogInterface;

/**
 * WEBダイアログのDismissListener
 */
final class WebDialogDismissListener 
    implements DialogInterface.OnDismissListener {
    
    private final DialogManager owner;
    
    WebDialogDismissListener(DialogManager owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.owner.releaseDialog();
        this.owner.dialog = null;
        if (this.owner.dialogWebView != null) {
            this.owner.dialogWebView.setWebViewClient(null);
            this.owner.dialogWebView.destroy();
        }
        this.owner.dialogWebView = null;
        this.owner.activity.screenController.reloadMainWebView();
        this.owner.webDialogOpen = false;
        System.gc();
    }
}
