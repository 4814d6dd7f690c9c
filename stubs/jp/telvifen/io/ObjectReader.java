// Stands in for the character-model engine's missing class ObjectReader. The stand-in's model
// files are its own plain text format: tokens separated by white space, '#' starts a comment that
// runs to the end of the line. An object is a tag followed by its fields:
//   null
//   list <count> <object>...                          a java.util.ArrayList
//   CoordSystem <id>
//   ParamMap <axes> then per axis: <param id> <key count> <key value>...
//   TransformParams <x> <y> <scaleX> <scaleY> <rotation in degrees>
//   AffineDeformer <CoordSystem id> <parent CoordSystem or null> <ParamMap> <list of keyforms>
// Keyforms are ordered with the first axis changing fastest.
package jp.telvifen.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import jp.telvifen.data.CoordSystem;
import jp.telvifen.deform.AffineDeformer;
import jp.telvifen.deform.TransformParams;
import jp.telvifen.n.e;
import jp.telvifen.param.ParamMap;

public final class ObjectReader {
   private final String[] tokens;
   private int position = 0;

   public ObjectReader(InputStream stream) throws IOException {
      String text = new String(e.a(stream), StandardCharsets.UTF_8).replaceAll("#[^\n]*", "").trim();
      this.tokens = text.isEmpty() ? new String[0] : text.split("\\s+");
   }

   /**
    * Throws an unchecked exception for an unknown tag or a file that ends early.
    */
   public Object readObject() {
      try {
         String tag = this.readString();
         Persistent object;
         switch (tag) {
            case "null":
               return null;
            case "list":
               int count = this.readInt();
               ArrayList list = new ArrayList(count);
               for (int i = 0; i < count; i++) {
                  list.add(this.readObject());
               }
               return list;
            case "CoordSystem":
               return new CoordSystem(this.readString());
            case "ParamMap":
               object = new ParamMap();
               break;
            case "TransformParams":
               object = new TransformParams();
               break;
            case "AffineDeformer":
               object = new AffineDeformer();
               break;
            default:
               throw new IOException("unknown object tag: " + tag);
         }
         object.read(this);
         return object;
      } catch (IOException ex) {
         throw new UncheckedIOException(ex);
      }
   }

   public String readString() throws IOException {
      if (this.position >= this.tokens.length) {
         throw new EOFException("model data ends early");
      }
      return this.tokens[this.position++];
   }

   public float readFloat() throws IOException {
      return Float.parseFloat(this.readString());
   }

   public int readInt() throws IOException {
      return Integer.parseInt(this.readString());
   }
}
