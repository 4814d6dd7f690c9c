// Stands in for the character-model engine's missing class n.c: its log and trace calls.
package jp.telvifen.n;

import jp.telvifen.util.Log2;

public final class c {
   public static void a(String format, Object... args) {
      Log2.print(format, args);
   }

   /**
    * Marks a trace point; the stand-in keeps no trace.
    */
   public static void b(String tag) {
   }
}
