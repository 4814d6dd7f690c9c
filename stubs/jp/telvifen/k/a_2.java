// Stands in for the character-model engine's missing class k.a_2: the base of motions, with the
// fade-in and fade-out times a motion queue weights it by.
package jp.telvifen.k;

import jp.telvifen.ModelBase;

public abstract class a_2 {
   int fadeInMs = 0;
   int fadeOutMs = 0;

   /**
    * Sets the fade-in time in ms.
    */
   public void a(int fadeInMs) {
      this.fadeInMs = fadeInMs;
   }

   /**
    * Sets the fade-out time in ms.
    */
   public void b(int fadeOutMs) {
      this.fadeOutMs = fadeOutMs;
   }

   abstract long getDurationMs();

   /**
    * Writes the motion's values at elapsedMs into the model, blended by weight.
    */
   abstract void apply(ModelBase model, long elapsedMs, float weight);
}
