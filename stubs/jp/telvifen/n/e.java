// Stands in for the character-model engine's missing class n.e: reads a whole stream.
package jp.telvifen.n;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class e {
   /**
    * Reads to the end and closes the stream. A null stream throws.
    */
   public static byte[] a(InputStream stream) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      try {
         int count;
         while ((count = stream.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
         }
      } finally {
         stream.close();
      }
      return bytes.toByteArray();
   }
}
