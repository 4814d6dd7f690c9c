/*
 * Declares a final class that has no fields or methods.
 */
package com.tallerex.dranobex.sdk.android.core;

public final class SdkStub {
}
