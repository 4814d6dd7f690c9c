// Stands in for the character-model engine's missing class Deformer: the base of deformers, with
// the deformer's own id and the id of the parent whose space it is placed in (none for a root).
package jp.telvifen.deform;

import java.io.IOException;

import jp.telvifen.ModelContext;
import jp.telvifen.context.DeformTarget;
import jp.telvifen.data.CoordSystem;
import jp.telvifen.io.ObjectReader;
import jp.telvifen.io.Persistent;

public abstract class Deformer implements Persistent {
   private CoordSystem id = null;
   private CoordSystem targetCoordSystem = null;

   /**
    * Reads the id, then the parent's id or null.
    */
   @Override
   public void read(ObjectReader reader) throws IOException {
      this.id = (CoordSystem)reader.readObject();
      this.targetCoordSystem = (CoordSystem)reader.readObject();
   }

   public abstract DeformTarget createContext();

   public abstract void interpolate(ModelContext modelContext, DeformTarget target);

   public abstract void transformPoints(DeformTarget target, float[] src, float[] dst, int pointCount);

   public abstract void computeTransform(ModelContext modelContext, DeformTarget target);

   public CoordSystem getId() {
      return this.id;
   }

   public boolean hasTargetCoordSystem() {
      return this.targetCoordSystem != null;
   }

   public CoordSystem getTargetCoordSystem() {
      return this.targetCoordSystem;
   }
}
