// Stands in for the character-model engine's missing interface Persistent: an object that reads
// its fields from a model file.
package jp.telvifen.io;

import java.io.IOException;

public interface Persistent {
   void read(ObjectReader reader) throws IOException;
}
