// Stands in for the character-model engine's missing class CoordSystem: the id of a deformer,
// by which a child names its parent.
package jp.telvifen.data;

public final class CoordSystem {
   private final String id;

   public CoordSystem(String id) {
      this.id = id;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof CoordSystem && ((CoordSystem)other).id.equals(this.id);
   }

   @Override
   public int hashCode() {
      return this.id.hashCode();
   }

   @Override
   public String toString() {
      return this.id;
   }
}
