// Stand-in for the base intent service of the push-messaging client library, which can't be had.
// It hands each intent it is started with to the subclass as a received message; no registration
// with a push server takes place, so the registered callback is never called.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService(String senderId) {
        super("GCMIntentService-" + senderId);
    }

    /** Called with the registration id once registered. */
    protected abstract void onRegistered(String registrationId);

    /** Called with a received message. */
    protected abstract void onMessage(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        onMessage(intent);
    }
}
