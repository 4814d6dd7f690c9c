/*
 * Wraps a user's response map; getId reads the "id" entry as a string.
 */
package com.tallerex.dranobex.sdk.android.core;

import java.util.HashMap;

public class UserData {
   protected HashMap data;

   public UserData(HashMap data) {
      this.data = data;
   }

   public final String getId() {
      return (String)this.data.get("id");
   }
}
