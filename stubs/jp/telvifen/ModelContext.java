// Stands in for the character-model engine's missing class ModelContext: the model's deformers
// with their per-model contexts, the parameter values with their changed flags, and the scratch
// arrays the deformers blend with.
package jp.telvifen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import jp.telvifen.context.DeformTarget;
import jp.telvifen.data.CoordSystem;
import jp.telvifen.deform.Deformer;

public final class ModelContext {
   /**
    * A deformer may blend over at most this many parameter axes at once.
    */
   static final int MAX_DIMENSION = 10;
   private final ArrayList<Deformer> deformers = new ArrayList<>();
   private final ArrayList<DeformTarget> contexts = new ArrayList<>();
   private final HashMap<String, Float> params = new HashMap<>();
   private HashMap<String, Float> savedParams = new HashMap<>();
   private final HashSet<String> updatedParams = new HashSet<>();
   private final short[] tmpIndices = new short[1 << MAX_DIMENSION];
   private final float[] tmpWeights = new float[MAX_DIMENSION];

   public void addDeformer(Deformer deformer) {
      this.deformers.add(deformer);
      this.contexts.add(deformer.createContext());
   }

   /**
    * The index of the deformer whose id is coordSystem, or -1.
    */
   public int getDeformerIndex(CoordSystem coordSystem) {
      for (int i = 0; i < this.deformers.size(); i++) {
         if (coordSystem.equals(this.deformers.get(i).getId())) {
            return i;
         }
      }
      return -1;
   }

   public Deformer getDeformer(int index) {
      return this.deformers.get(index);
   }

   public DeformTarget getDeformContext(int index) {
      return this.contexts.get(index);
   }

   public short[] getTmpIndices() {
      return this.tmpIndices;
   }

   public float[] getTmpWeights() {
      return this.tmpWeights;
   }

   /**
    * An id never set reads 0.
    */
   public float getParamFloat(String id) {
      Float value = this.params.get(id);
      return value == null ? 0.0F : value;
   }

   public void setParamFloat(String id, float value) {
      if (value != this.getParamFloat(id)) {
         this.updatedParams.add(id);
      }
      this.params.put(id, value);
   }

   /**
    * True when the value changed since the last update.
    */
   public boolean isParamUpdated(String id) {
      return this.updatedParams.contains(id);
   }

   public void saveParams() {
      this.savedParams = new HashMap<>(this.params);
   }

   /**
    * Sets every parameter back to its saved value; one set only after the save goes back to 0.
    */
   public void restoreParams() {
      for (String id : new ArrayList<>(this.params.keySet())) {
         Float saved = this.savedParams.get(id);
         this.setParamFloat(id, saved == null ? 0.0F : saved);
      }
   }

   /**
    * Blends and places each deformer in list order, so a parent must come before its children.
    */
   public void update() {
      for (int i = 0; i < this.deformers.size(); i++) {
         Deformer deformer = this.deformers.get(i);
         deformer.interpolate(this, this.contexts.get(i));
         deformer.computeTransform(this, this.contexts.get(i));
      }
      this.updatedParams.clear();
   }
}
