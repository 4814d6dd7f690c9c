// Stands in for the character-model engine's missing class Log2: formatted log lines.
package jp.telvifen.util;

public final class Log2 {
   public static void print(String format, Object... args) {
      System.out.println(String.format(format, args));
   }
}
