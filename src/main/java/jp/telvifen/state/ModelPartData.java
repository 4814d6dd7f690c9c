/*
 * A persisted record read from an ObjectReader in a fixed order: header matrix, then points, then
 * keyforms. instanceCount counts constructions across every instance.
 */
package jp.telvifen.state;

import java.util.ArrayList;

import jp.telvifen.data.Matrix2;
import jp.telvifen.io.ObjectReader;
import jp.telvifen.io.Persistent;

public final class ModelPartData implements Persistent {
   static int instanceCount = 0;
   Matrix2 header = null;
   ArrayList keyforms = null;
   ArrayList points = null;

   public ModelPartData() {
      instanceCount++;
   }

   @Override
   public final void read(ObjectReader reader) {
      this.header = (Matrix2)reader.readObject();
      this.points = (ArrayList)reader.readObject();
      this.keyforms = (ArrayList)reader.readObject();
   }
}
