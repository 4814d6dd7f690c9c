/*
 * Pairs a registering receiver with the callback that EventBus.post invokes.
 */
package com.tallerex.dranobex.sdk.android.core;

final class Subscriber {
    public Object receiver;
    public Object callback;
}
