/*
 * Holds five transform values with identity defaults (offset 0, scale 1, rotation 0 in degrees)
 * and reads them from a stream in the order x, y, scaleX, scaleY, rotation.
 */
package jp.telvifen.deform;

import java.io.IOException;

import jp.telvifen.io.ObjectReader;
import jp.telvifen.io.Persistent;

public final class TransformParams implements Persistent {
   float x = 0.0F;
   float y = 0.0F;
   float scaleX = 1.0F;
   float scaleY = 1.0F;
   float rotation = 0.0F;

   @Override
   public final void read(ObjectReader reader) throws IOException {
      this.x = reader.readFloat();
      this.y = reader.readFloat();
      this.scaleX = reader.readFloat();
      this.scaleY = reader.readFloat();
      this.rotation = reader.readFloat();
   }
}
