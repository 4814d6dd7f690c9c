// Stands in for the character-model engine's missing class n.j: the clock, in milliseconds.
package jp.telvifen.n;

public final class j {
   public static long a() {
      return System.currentTimeMillis();
   }
}
