/*
 * Holds a parameter map and an item list that are set through setters only; the class defines no
 * getters.
 */
package com.tallerex.dranobex.sdk.android.core;

import java.util.ArrayList;
import java.util.HashMap;

public final class UserSession {
    private HashMap params;
    private ArrayList items;
    
    public final void setItems(ArrayList items) {
        this.items = items;
    }
    
    public final void setParams(HashMap params) {
        this.params = params;
    }
}
