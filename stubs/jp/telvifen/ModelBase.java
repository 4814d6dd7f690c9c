// Stands in for the character-model engine's missing class ModelBase (the model base that
// LoadedModel extends): parameter values and part opacities by id, the deformers read from the
// model file, and update/draw.
package jp.telvifen;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.telvifen.deform.Deformer;
import jp.telvifen.io.ObjectReader;

public abstract class ModelBase {
   private final ModelContext context = new ModelContext();
   private final HashMap<String, Float> partOpacities = new HashMap<>();

   protected ModelBase() {
   }

   /**
    * The model file holds one object, the list of the model's deformers (parents before their
    * children), in ObjectReader's format. A broken file throws.
    */
   public static void loadModel(ModelBase model, InputStream stream) {
      try {
         ArrayList deformers = (ArrayList)new ObjectReader(stream).readObject();
         for (Object deformer : deformers) {
            model.context.addDeformer((Deformer)deformer);
         }
      } catch (IOException e) {
         throw new UncheckedIOException(e);
      }
   }

   public void setParam(String id, float value) {
      this.context.setParamFloat(id, value);
   }

   /**
    * Blends toward value: weight 1 sets it, 0.5 goes half way from the current value.
    */
   public void setParam(String id, float value, float weight) {
      float current = this.context.getParamFloat(id);
      this.context.setParamFloat(id, current + (value - current) * weight);
   }

   public void saveParams() {
      this.context.saveParams();
   }

   public void restoreParams() {
      this.context.restoreParams();
   }

   public void setPartOpacity(String partId, float opacity) {
      this.partOpacities.put(partId, opacity);
   }

   /**
    * A part never set is fully shown.
    */
   public float getPartOpacity(String partId) {
      Float opacity = this.partOpacities.get(partId);
      return opacity == null ? 1.0F : opacity;
   }

   public void update() {
      this.context.update();
   }

   /**
    * Hands the model's renderer to ModelUtils. The stand-in's model files hold no meshes, so
    * nothing more is drawn.
    */
   public void draw() {
      this.flush();
   }

   public abstract void flush();
}
