// Stands in for the character-model engine's missing class k.d: a motion read from a motion
// file. The stand-in's motion files are its own plain text format: one line per parameter, the
// parameter id followed by its value in each frame, 30 frames a second; '#' starts a comment.
// An empty file is a motion of no length.
package jp.telvifen.k;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import jp.telvifen.ModelBase;

public class d extends a_2 {
   private final ArrayList<String> paramIds = new ArrayList<>();
   private final ArrayList<float[]> frames = new ArrayList<>();
   private int frameCount = 0;

   public static d a(byte[] data) {
      d motion = new d();
      for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
         String[] tokens = line.replaceAll("#.*", "").trim().split("\\s+");
         if (tokens[0].isEmpty()) {
            continue;
         }
         float[] values = new float[tokens.length - 1];
         for (int i = 0; i < values.length; i++) {
            values[i] = Float.parseFloat(tokens[i + 1]);
         }
         motion.paramIds.add(tokens[0]);
         motion.frames.add(values);
         motion.frameCount = Math.max(motion.frameCount, values.length);
      }
      return motion;
   }

   /**
    * Nothing to prepare in the stand-in.
    */
   public static void a() {
   }

   @Override
   long getDurationMs() {
      return this.frameCount * 1000L / 30L;
   }

   /**
    * A parameter with fewer frames than the motion keeps its last value.
    */
   @Override
   void apply(ModelBase model, long elapsedMs, float weight) {
      int frame = (int)(elapsedMs * 30L / 1000L);
      for (int i = 0; i < this.paramIds.size(); i++) {
         float[] values = this.frames.get(i);
         if (values.length > 0) {
            model.setParam(this.paramIds.get(i), values[Math.min(frame, values.length - 1)], weight);
         }
      }
   }
}
