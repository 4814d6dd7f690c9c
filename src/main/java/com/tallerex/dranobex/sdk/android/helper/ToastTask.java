/*
 * Runnable that shows a short toast on SdkUtils' current activity; SdkUtils.showMessage posts it
 * to the shared handler outside native mode.
 */
package com.tallerex.dranobex.sdk.android.helper;

import android.widget.Toast;

final class ToastTask implements Runnable {
    private final String message;

    ToastTask(String message) {
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(SdkUtils.getActivity(), message, Toast.LENGTH_SHORT).show();
    }
}
