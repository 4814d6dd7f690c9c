/*
 * Runnable that builds and shows a titled alert with a single OK button that only dismisses it.
 * SdkUtils.showDialog posts it to the shared handler.
 */
package com.tallerex.dranobex.sdk.android.helper;

import android.app.AlertDialog;

final class AlertTask implements Runnable {
    private final String title;
    private final String message;

    AlertTask(String title, String message) {
        this.title = title;
        this.message = message;
    }

    @Override
    public final void run() {
        // The activity is looked up when the task runs, not when it is built, so the dialog
        // appears on whichever activity SdkUtils holds at that moment.
        AlertDialog.Builder alert = new AlertDialog.Builder(SdkUtils.getActivity());
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("OK", null);
        alert.create().show();
    }
}
