/*
 * Runnable that shows an untitled alert on SdkUtils' current activity, with an OK button that
 * calls the supplied listener; SdkUtils.showDialogWithListener posts it to the shared handler.
 */
package com.tallerex.dranobex.sdk.android.helper;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class ButtonAlertTask implements Runnable {
    /**
     * Fixed at null, so the dialog has no title bar text.
     */
    private final String title = null;
    private final String message;
    private final DialogInterface.OnClickListener listener;

    ButtonAlertTask(String message, DialogInterface.OnClickListener listener) {
        this.message = message;
        this.listener = listener;
    }

    @Override
    public final void run() {
        AlertDialog.Builder alert = new AlertDialog.Builder(SdkUtils.getActivity());
        alert.setTitle(title);
        alert.setMessage(message);
        // The listener may be null, in which case OK only dismisses the dialog.
        alert.setPositiveButton("OK", listener);
        alert.create().show();
    }
}
