// Stands in for the character-model engine's missing class ParamMap: the parameter axes a
// deformer's keyforms are laid out on, and how the current values pick and weight the keyforms.
package jp.telvifen.param;

import java.io.IOException;

import jp.telvifen.ModelContext;
import jp.telvifen.io.ObjectReader;
import jp.telvifen.io.Persistent;

public final class ParamMap implements Persistent {
   private String[] paramIds = new String[0];
   /**
    * Key values per axis, ascending.
    */
   private float[][] keys = new float[0][];
   private boolean checked = false;
   /**
    * Set by calcParamDimension: the keyform index of the lower keys on every axis, and the index
    * step and weight of each axis that lies between two keys.
    */
   private int baseIndex;
   private int[] axisSteps = new int[0];
   private float[] axisWeights = new float[0];

   @Override
   public void read(ObjectReader reader) throws IOException {
      int axes = reader.readInt();
      this.paramIds = new String[axes];
      this.keys = new float[axes][];
      for (int axis = 0; axis < axes; axis++) {
         this.paramIds[axis] = reader.readString();
         this.keys[axis] = new float[reader.readInt()];
         for (int k = 0; k < this.keys[axis].length; k++) {
            this.keys[axis][k] = reader.readFloat();
         }
      }
      this.axisSteps = new int[axes];
      this.axisWeights = new float[axes];
   }

   /**
    * True the first time, then whenever one of the axes' parameters changed since the last update.
    */
   public boolean checkParamUpdated(ModelContext modelContext) {
      boolean updated = !this.checked;
      this.checked = true;
      for (String id : this.paramIds) {
         updated |= modelContext.isParamUpdated(id);
      }
      return updated;
   }

   /**
    * Returns the number of axes whose value lies strictly between two keys. A value outside the
    * keys is clamped to the end key and sets outside[0]; a value on a key, or an axis with one key,
    * adds no dimension.
    */
   public int calcParamDimension(ModelContext modelContext, boolean[] outside) {
      int dimension = 0;
      int step = 1;
      this.baseIndex = 0;
      for (int axis = 0; axis < this.paramIds.length; axis++) {
         float[] axisKeys = this.keys[axis];
         float value = modelContext.getParamFloat(this.paramIds[axis]);
         int last = axisKeys.length - 1;
         int lower = 0;
         if (value <= axisKeys[0]) {
            outside[0] |= value < axisKeys[0];
         } else if (value >= axisKeys[last]) {
            lower = last;
            outside[0] |= value > axisKeys[last];
         } else {
            while (axisKeys[lower + 1] <= value) {
               lower++;
            }
            if (axisKeys[lower] != value) {
               this.axisSteps[dimension] = step;
               this.axisWeights[dimension] = (value - axisKeys[lower]) / (axisKeys[lower + 1] - axisKeys[lower]);
               dimension++;
            }
         }
         this.baseIndex += lower * step;
         step *= axisKeys.length;
      }
      return dimension;
   }

   /**
    * Fills 2^dimension keyform indices, where bit i of n takes the upper key of the i-th blended
    * axis, and weights[i] with that axis' share of its upper key (0..1).
    */
   public void calcIndicesAndWeights(short[] indices, float[] weights, int dimension) {
      for (int n = 0; n < 1 << dimension; n++) {
         int index = this.baseIndex;
         for (int axis = 0; axis < dimension; axis++) {
            if ((n >> axis & 1) != 0) {
               index += this.axisSteps[axis];
            }
         }
         indices[n] = (short)index;
      }
      for (int axis = 0; axis < dimension; axis++) {
         weights[axis] = this.axisWeights[axis];
      }
   }
}
