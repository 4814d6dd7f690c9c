/*
 * Broadcast receiver owned by BsmoBaseActivity that reads the "message" extra from each received
 * intent and only formats it into a string.
 */
package com.tallerex.dranobex.sdk.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BsmoBaseActivityReceiver extends BroadcastReceiver {
    final BsmoBaseActivity activity;

    BsmoBaseActivityReceiver(BsmoBaseActivity a) {
        activity = a;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // An intent with no extras makes getExtras return null, which throws NullPointerException
        // here.
        String message = intent.getExtras().getString("message");
        String.format("onReceive message=%s", message);
    }
}
