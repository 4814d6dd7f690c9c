// Stands in for the character-model engine's missing class b_2: its start-up call and its
// range-check flag. The stand-in always keeps parameter values within their keys (ParamMap), so
// the flag is on.
package jp.telvifen;

public final class b_2 {
   public static boolean g = true;

   public static void a() {
   }
}
