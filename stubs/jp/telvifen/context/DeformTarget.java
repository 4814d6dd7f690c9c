// Stands in for the character-model engine's missing class DeformTarget: the per-model state of
// one deformer.
package jp.telvifen.context;

import jp.telvifen.deform.Deformer;

public class DeformTarget {
   private final Deformer deformer;
   private boolean paramOutside = false;
   private boolean available = true;

   public DeformTarget(Deformer deformer) {
      this.deformer = deformer;
   }

   public Deformer getDeformer() {
      return this.deformer;
   }

   /**
    * Set when a parameter lay outside the deformer's keys and was clamped.
    */
   public void setParamOutside(boolean paramOutside) {
      this.paramOutside = paramOutside;
   }

   public void setAvailable(boolean available) {
      this.available = available;
   }

   public boolean isAvailable() {
      return this.available;
   }
}
