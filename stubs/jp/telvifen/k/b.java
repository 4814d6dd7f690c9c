// Stands in for the character-model engine's missing class k.b: the timer for idle parameter
// changes. The stand-in's models have no idle parameters, so it takes its interval and changes
// nothing.
package jp.telvifen.k;

import jp.telvifen.ModelBase;

public class b {
   public void a(int intervalMs) {
   }

   public void a(ModelBase model) {
   }
}
