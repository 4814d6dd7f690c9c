/*
 * Stand-in for the push-registration library's call that the SDK's screens make in onDestroy,
 * after unregistering their push receiver (the library is not served). No push service is
 * registered in this build, so there is nothing to release.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {
    private GCMRegistrar() {
    }

    public static void onDestroy(Context context) {
    }
}
