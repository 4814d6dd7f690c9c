// Stands in for the character-model engine's missing class k.g: a motion queue that plays one
// motion at a time into a model.
package jp.telvifen.k;

import jp.telvifen.ModelBase;
import jp.telvifen.n.j;

public class g {
   private a_2 motion = null;
   private long startTime;

   /**
    * True when no motion is playing.
    */
   public synchronized boolean a() {
      return this.motion == null;
   }

   /**
    * Starts the motion from its beginning, in place of the one playing.
    */
   public synchronized void a(a_2 motion) {
      this.motion = motion;
      this.startTime = j.a();
   }

   /**
    * Writes the playing motion into the model, weighted by its fades; a motion past its end is
    * dropped. Returns false when nothing was written.
    */
   public synchronized boolean a(ModelBase model) {
      if (this.motion == null) {
         return false;
      }
      long elapsed = j.a() - this.startTime;
      long duration = this.motion.getDurationMs();
      if (elapsed >= duration) {
         this.motion = null;
         return false;
      }
      float weight = 1.0F;
      if (this.motion.fadeInMs > 0) {
         weight = Math.min(weight, (float)elapsed / this.motion.fadeInMs);
      }
      if (this.motion.fadeOutMs > 0) {
         weight = Math.min(weight, (float)(duration - elapsed) / this.motion.fadeOutMs);
      }
      this.motion.apply(model, elapsed, weight);
      return true;
   }

   public synchronized void stop() {
      this.motion = null;
   }
}
