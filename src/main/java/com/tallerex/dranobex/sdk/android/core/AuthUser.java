/*
 * Authenticated user record: a UserData built from the same key-value map.
 */
package com.tallerex.dranobex.sdk.android.core;

import java.util.HashMap;

public final class AuthUser extends UserData {

    public AuthUser(HashMap data) {
        super(data);
    }
}
