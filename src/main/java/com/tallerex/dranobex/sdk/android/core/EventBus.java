/*
 * Process-wide publish-subscribe registry that maps string keys to lists of subscribers. post
 * notifies each subscriber of a key synchronously on the caller's thread, in registration order,
 * and ignores keys nobody registered. Registrations are not deduplicated, so registering a
 * callback twice runs it twice.
 */
package com.tallerex.dranobex.sdk.android.core;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;

public final class EventBus {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    static EventBus instance = new EventBus();
    /**
     * Maps each key to an ArrayList of Subscriber entries.
     */
    HashMap receivers = new HashMap();

    public static EventBus getInstance() {
        return instance;
    }

    public final void register(final Object receiver, final String key, final Runnable callback) {
        final Subscriber subscriber = new Subscriber();
        subscriber.receiver = receiver;
        subscriber.callback = callback;
        ArrayList receivers = (ArrayList) this.receivers.get(key);
        if (receivers == null) {
            this.receivers.put(key, receivers = new ArrayList());
        }
        receivers.add(subscriber);
        String.format("key=%s,receiverCount=%d", key, receivers.size());
    }

    public final void post(final String key) {
        this.post(key, null);
    }

    public final void post(final String key, final Object payload) {
        final ArrayList receivers = (ArrayList) this.receivers.get(key);
        if (receivers != null) {
            String.format("key=%s,receiverCount=%d", key, receivers.size());
            for (final Subscriber subscriber : (ArrayList<Subscriber>) receivers) {
                String.format("key=%s", key);
                // Runnables are run directly, Handlers get the payload as Message.obj
                if (subscriber.callback instanceof Runnable) {
                    ((Runnable) subscriber.callback).run();
                } else if (subscriber.callback instanceof Handler) {
                    // what is fixed at 1 and the key is not sent, so a Handler can tell events
                    // apart only by payload.
                    final Message message = new Message();
                    message.obj = payload;
                    message.what = 1;
                    ((Handler) subscriber.callback).sendMessage(message);
                }
            }
        }
    }
}
