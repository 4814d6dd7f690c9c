/*
 * Moves a part by a translate, scale and rotate transform whose five values are blended from
 * stored keyforms according to the current parameter values. interpolate fills a context's
 * localParams when parameters change. If a target coordinate system is set, computeTransform then
 * maps that position into the parent deformer's space, corrects the rotation by the angle the
 * parent adds at that point, and stores the result in outParams. transformPoints applies outParams
 * when present, otherwise localParams, to point arrays. The static scratch arrays are shared by
 * every instance and are overwritten on each call.
 */
package jp.telvifen.deform;

import java.io.IOException;
import java.util.ArrayList;

import jp.telvifen.Config;
import jp.telvifen.ModelContext;
import jp.telvifen.context.DeformTarget;
import jp.telvifen.data.CoordSystem;
import jp.telvifen.io.ObjectReader;
import jp.telvifen.param.ParamMap;
import jp.telvifen.util.Log2;
import jp.telvifen.util.MathUtils;

public class AffineDeformer extends Deformer {
   /**
    * Gives, for the current parameter values, the blend dimension, the keyform indices into states
    * and one weight per axis.
    */
   ParamMap paramMap = null;
   /**
    * Keyforms as TransformParams, addressed by the indices paramMap produces.
    */
   ArrayList states = null;
   /**
    * computeTransform uses tmpPoint, tmpDirection and tmpOffset, while calcDirection uses tmpBase,
    * tmpDelta and tmpProbe, so the arrays passed into calcDirection never overlap the ones it
    * writes.
    */
   static float[] tmpPoint = new float[2];
   static float[] tmpDirection = new float[2];
   static float[] tmpOffset = new float[2];
   static float[] tmpBase = new float[2];
   static float[] tmpDelta = new float[2];
   static float[] tmpProbe = new float[2];
   /**
    * One-element out-parameter that calcParamDimension writes; its value is handed on to
    * setParamOutside.
    */
   static boolean[] dirtyFlag = new boolean[]{false};

   public AffineDeformer() {
   }

   // Finds how the deformer maps a small step along the direction at the given point,
   // probing forward and backward with shrinking steps until the point moves
   private static void calcDirection(Deformer deformer, DeformTarget target,
         float[] point, float[] direction, float[] result) {
      assert deformer == target.getDeformer();

      // base holds the image of the point itself, and every delta below is measured from it.
      float[] base = tmpBase;
      tmpBase[0] = point[0];
      tmpBase[1] = point[1];
      deformer.transformPoints(target, base, base, 1);
      float[] delta = tmpDelta;
      float[] probe = tmpProbe;
      // The step shrinks tenfold per try: 1, 0.1, 0.01, and so on for up to ten tries. With
      // direction (0, -10) the first probes sit 10 units from the point, then 1, then 0.1.
      float scale = 1.0F;

      for (int tries = 0; tries < 10; scale = (float)(scale * 0.1)) {
         probe[0] = point[0] + direction[0] * scale;
         probe[1] = point[1] + direction[1] * scale;
         deformer.transformPoints(target, probe, delta, 1);
         delta[0] -= base[0];
         delta[1] -= base[1];
         if (delta[0] != 0.0F || delta[1] != 0.0F) {
            result[0] = delta[0];
            result[1] = delta[1];
            return;
         }

         // When the forward step maps onto the same image, the opposite step is tried and its
         // difference negated, so result still points along +direction.
         probe[0] = point[0] - direction[0] * scale;
         probe[1] = point[1] - direction[1] * scale;
         deformer.transformPoints(target, probe, delta, 1);
         delta[0] -= base[0];
         delta[1] -= base[1];
         if (delta[0] != 0.0F || delta[1] != 0.0F) {
            delta[0] = -delta[0];
            delta[1] = -delta[1];
            result[0] = delta[0];
            result[1] = delta[1];
            return;
         }

         tries++;
      }

      // If all ten scales leave the point unmoved, result keeps whatever it held before and only a
      // debug message is printed.
      if (Config.debug) {
         System.out.printf("failed to transform BDAffine＼n");
      }
   }

   @Override
   public final DeformTarget createContext() {
      AffineContext context = new AffineContext(this, this);
      // outParams exists only when a target coordinate system is set. transformPoints relies on
      // that null test to choose its params, and computeTransform writes outParams only under the
      // same condition.
      context.localParams = new TransformParams();
      if (this.hasTargetCoordSystem()) {
         context.outParams = new TransformParams();
      }

      return context;
   }

   @Override
   public final void interpolate(ModelContext modelContext, DeformTarget target) {
      assert this == target.getDeformer();
      AffineContext context = (AffineContext)target;
      // When parameters are unchanged, nothing is recomputed and localParams keeps its value from
      // the last update.
      if (this.paramMap.checkParamUpdated(modelContext)) {
         dirtyFlag[0] = false;
         // dimension is the number of parameter axes being blended. Per the cases below, indices
         // receives 2^dimension keyform indices and weights receives one weight per axis.
         int dimension = this.paramMap.calcParamDimension(modelContext, dirtyFlag);
         target.setParamOutside(dirtyFlag[0]);
         short[] indices = modelContext.getTmpIndices();
         float[] weights = modelContext.getTmpWeights();
         this.paramMap.calcIndicesAndWeights(indices, weights, dimension);
         // With no axis to blend, the single keyform at indices[0] is copied as is.
         if (dimension <= 0) {
            TransformParams source = (TransformParams)this.states.get(indices[0]);
            TransformParams local = context.localParams;
            local.x = source.x;
            local.y = source.y;
            local.scaleX = source.scaleX;
            local.scaleY = source.scaleY;
            local.rotation = source.rotation;
         } else if (dimension == 1) {
            TransformParams p0 = (TransformParams)this.states
               .get(indices[0]);
            TransformParams p1 = (TransformParams)this.states
               .get(indices[1]);
            float t0 = weights[0];
            context.localParams.x
               = p0.x + (p1.x - p0.x) * t0;
            context.localParams.y
               = p0.y + (p1.y - p0.y) * t0;
            context.localParams.scaleX
               = p0.scaleX + (p1.scaleX - p0.scaleX) * t0;
            context.localParams.scaleY
               = p0.scaleY + (p1.scaleY - p0.scaleY) * t0;
            context.localParams.rotation
               = p0.rotation + (p1.rotation - p0.rotation) * t0;
         } else if (dimension == 2) {
            TransformParams p0 = (TransformParams)this.states
               .get(indices[0]);
            TransformParams p1 = (TransformParams)this.states
               .get(indices[1]);
            TransformParams p2 = (TransformParams)this.states
               .get(indices[2]);
            TransformParams p3 = (TransformParams)this.states
               .get(indices[3]);
            float t0 = weights[0];
            float t1 = weights[1];
            float v0 = p0.x + (p1.x - p0.x) * t0;
            float v1 = p2.x + (p3.x - p2.x) * t0;
            context.localParams.x = v0 + (v1 - v0) * t1;
            v0 = p0.y + (p1.y - p0.y) * t0;
            v1 = p2.y + (p3.y - p2.y) * t0;
            context.localParams.y = v0 + (v1 - v0) * t1;
            v0 = p0.scaleX
               + (p1.scaleX - p0.scaleX) * t0;
            v1 = p2.scaleX
               + (p3.scaleX - p2.scaleX) * t0;
            context.localParams.scaleX = v0 + (v1 - v0) * t1;
            v0 = p0.scaleY
               + (p1.scaleY - p0.scaleY) * t0;
            v1 = p2.scaleY
               + (p3.scaleY - p2.scaleY) * t0;
            context.localParams.scaleY = v0 + (v1 - v0) * t1;
            v0 = p0.rotation
               + (p1.rotation - p0.rotation) * t0;
            v1 = p2.rotation
               + (p3.rotation - p2.rotation) * t0;
            context.localParams.rotation = v0 + (v1 - v0) * t1;
         } else if (dimension == 3) {
            TransformParams p0 = (TransformParams)this.states
               .get(indices[0]);
            TransformParams p1 = (TransformParams)this.states
               .get(indices[1]);
            TransformParams p2 = (TransformParams)this.states
               .get(indices[2]);
            TransformParams p3 = (TransformParams)this.states
               .get(indices[3]);
            TransformParams p4 = (TransformParams)this.states
               .get(indices[4]);
            TransformParams p5 = (TransformParams)this.states
               .get(indices[5]);
            TransformParams p6 = (TransformParams)this.states
               .get(indices[6]);
            TransformParams p7 = (TransformParams)this.states
               .get(indices[7]);
            float t0 = weights[0];
            float t1 = weights[1];
            float t2 = weights[2];
            float v0 = p0.x + (p1.x - p0.x) * t0;
            float v1 = p2.x + (p3.x - p2.x) * t0;
            float v2 = p4.x + (p5.x - p4.x) * t0;
            float v3 = p6.x + (p7.x - p6.x) * t0;
            context.localParams.x = (v0 + (v1 - v0) * t1) * (1.0F - t2) + ((v3 - v2) * t1 + v2) * t2;
            v0 = p0.y + (p1.y - p0.y) * t0;
            v1 = p2.y + (p3.y - p2.y) * t0;
            v2 = p4.y + (p5.y - p4.y) * t0;
            v3 = p6.y + (p7.y - p6.y) * t0;
            context.localParams.y = (v0 + (v1 - v0) * t1) * (1.0F - t2) + ((v3 - v2) * t1 + v2) * t2;
            v0 = p0.scaleX
               + (p1.scaleX - p0.scaleX) * t0;
            v1 = p2.scaleX
               + (p3.scaleX - p2.scaleX) * t0;
            v2 = p4.scaleX
               + (p5.scaleX - p4.scaleX) * t0;
            v3 = p6.scaleX
               + (p7.scaleX - p6.scaleX) * t0;
            context.localParams.scaleX = (v0 + (v1 - v0) * t1) * (1.0F - t2) + ((v3 - v2) * t1 + v2) * t2;
            v0 = p0.scaleY
               + (p1.scaleY - p0.scaleY) * t0;
            v1 = p2.scaleY
               + (p3.scaleY - p2.scaleY) * t0;
            v2 = p4.scaleY
               + (p5.scaleY - p4.scaleY) * t0;
            v3 = p6.scaleY
               + (p7.scaleY - p6.scaleY) * t0;
            context.localParams.scaleY = (v0 + (v1 - v0) * t1) * (1.0F - t2) + ((v3 - v2) * t1 + v2) * t2;
            v0 = p0.rotation
               + (p1.rotation - p0.rotation) * t0;
            v1 = p2.rotation
               + (p3.rotation - p2.rotation) * t0;
            v2 = p4.rotation
               + (p5.rotation - p4.rotation) * t0;
            v3 = p6.rotation
               + (p7.rotation - p6.rotation) * t0;
            context.localParams.rotation = (v0 + (v1 - v0) * t1) * (1.0F - t2) + ((v3 - v2) * t1 + v2) * t2;
         } else if (dimension == 4) {
            TransformParams p0 = (TransformParams)this.states
               .get(indices[0]);
            TransformParams p1 = (TransformParams)this.states
               .get(indices[1]);
            TransformParams p2 = (TransformParams)this.states
               .get(indices[2]);
            TransformParams p3 = (TransformParams)this.states
               .get(indices[3]);
            TransformParams p4 = (TransformParams)this.states
               .get(indices[4]);
            TransformParams p5 = (TransformParams)this.states
               .get(indices[5]);
            TransformParams p6 = (TransformParams)this.states
               .get(indices[6]);
            TransformParams p7 = (TransformParams)this.states
               .get(indices[7]);
            TransformParams p8 = (TransformParams)this.states
               .get(indices[8]);
            TransformParams p9 = (TransformParams)this.states
               .get(indices[9]);
            TransformParams p10 = (TransformParams)this.states
               .get(indices[10]);
            TransformParams p11 = (TransformParams)this.states
               .get(indices[11]);
            TransformParams p12 = (TransformParams)this.states
               .get(indices[12]);
            TransformParams p13 = (TransformParams)this.states
               .get(indices[13]);
            TransformParams p14 = (TransformParams)this.states
               .get(indices[14]);
            TransformParams p15 = (TransformParams)this.states
               .get(indices[15]);
            float t0 = weights[0];
            float t1 = weights[1];
            float t2 = weights[2];
            float t3 = weights[3];
            float v0 = p0.x + (p1.x - p0.x) * t0;
            float v1 = p2.x + (p3.x - p2.x) * t0;
            float v2 = p4.x + (p5.x - p4.x) * t0;
            float v3 = p6.x + (p7.x - p6.x) * t0;
            float v4 = p8.x + (p9.x - p8.x) * t0;
            float v5 = p10.x + (p11.x - p10.x) * t0;
            float v6 = p12.x + (p13.x - p12.x) * t0;
            float v7 = p14.x + (p15.x - p14.x) * t0;
            context.localParams.x = ((v0 + (v1 - v0) * t1) * (1.0F - t2) + ((v3 - v2) * t1 + v2) * t2) * (1.0F - t3)
               + ((1.0F - t2) * ((v5 - v4) * t1 + v4) + ((v7 - v6) * t1 + v6) * t2) * t3;
            v0 = p0.y + (p1.y - p0.y) * t0;
            v1 = p2.y + (p3.y - p2.y) * t0;
            v2 = p4.y + (p5.y - p4.y) * t0;
            v3 = p6.y + (p7.y - p6.y) * t0;
            v4 = p8.y + (p9.y - p8.y) * t0;
            v5 = p10.y + (p11.y - p10.y) * t0;
            v6 = p12.y + (p13.y - p12.y) * t0;
            v7 = p14.y + (p15.y - p14.y) * t0;
            context.localParams.y = ((v0 + (v1 - v0) * t1) * (1.0F - t2) + ((v3 - v2) * t1 + v2) * t2) * (1.0F - t3)
               + ((1.0F - t2) * ((v5 - v4) * t1 + v4) + ((v7 - v6) * t1 + v6) * t2) * t3;
            v0 = p0.scaleX
               + (p1.scaleX - p0.scaleX) * t0;
            v1 = p2.scaleX
               + (p3.scaleX - p2.scaleX) * t0;
            v2 = p4.scaleX
               + (p5.scaleX - p4.scaleX) * t0;
            v3 = p6.scaleX
               + (p7.scaleX - p6.scaleX) * t0;
            v4 = p8.scaleX
               + (p9.scaleX - p8.scaleX) * t0;
            v5 = p10.scaleX
               + (p11.scaleX - p10.scaleX) * t0;
            v6 = p12.scaleX
               + (p13.scaleX - p12.scaleX) * t0;
            v7 = p14.scaleX
               + (p15.scaleX - p14.scaleX) * t0;
            context.localParams.scaleX = ((v0 + (v1 - v0) * t1) * (1.0F - t2) + ((v3 - v2) * t1 + v2) * t2) * (1.0F - t3)
               + ((1.0F - t2) * ((v5 - v4) * t1 + v4) + ((v7 - v6) * t1 + v6) * t2) * t3;
            v0 = p0.scaleY
               + (p1.scaleY - p0.scaleY) * t0;
            v1 = p2.scaleY
               + (p3.scaleY - p2.scaleY) * t0;
            v2 = p4.scaleY
               + (p5.scaleY - p4.scaleY) * t0;
            v3 = p6.scaleY
               + (p7.scaleY - p6.scaleY) * t0;
            v4 = p8.scaleY
               + (p9.scaleY - p8.scaleY) * t0;
            v5 = p10.scaleY
               + (p11.scaleY - p10.scaleY) * t0;
            v6 = p12.scaleY
               + (p13.scaleY - p12.scaleY) * t0;
            v7 = p14.scaleY
               + (p15.scaleY - p14.scaleY) * t0;
            context.localParams.scaleY = ((v0 + (v1 - v0) * t1) * (1.0F - t2) + ((v3 - v2) * t1 + v2) * t2) * (1.0F - t3)
               + ((1.0F - t2) * ((v5 - v4) * t1 + v4) + ((v7 - v6) * t1 + v6) * t2) * t3;
            v0 = p0.rotation
               + (p1.rotation - p0.rotation) * t0;
            v1 = p2.rotation
               + (p3.rotation - p2.rotation) * t0;
            v2 = p4.rotation
               + (p5.rotation - p4.rotation) * t0;
            v3 = p6.rotation
               + (p7.rotation - p6.rotation) * t0;
            v4 = p8.rotation
               + (p9.rotation - p8.rotation) * t0;
            v5 = p10.rotation
               + (p11.rotation - p10.rotation) * t0;
            v6 = p12.rotation
               + (p13.rotation - p12.rotation) * t0;
            v7 = p14.rotation
               + (p15.rotation - p14.rotation) * t0;
            context.localParams.rotation = ((v0 + (v1 - v0) * t1) * (1.0F - t2) + ((v3 - v2) * t1 + v2) * t2) * (1.0F - t3)
               + ((1.0F - t2) * ((v5 - v4) * t1 + v4) + ((v7 - v6) * t1 + v6) * t2) * t3;
         } else {
            // General case: weight each of the 2^dimension keyforms by the product of its per-axis factors
            int count = (int)Math.pow(2.0, dimension);
            float[] factors = new float[count];

            // Bit k of n picks weights[k] (bit 1) or 1 - weights[k] (bit 0) for axis k, matching
            // the order of the explicit cases. For example, with dimension 5 and n = 3 (binary
            // 00011) the factor is w0·w1·(1-w2)·(1-w3)·(1-w4). The factors sum to 1, being the
            // expanded product of ((1-w)+w) over all axes.
            for (int n = 0; n < count; n++) {
               float factor = 1.0F;
               int bits = n;

               for (int axis = 0; axis < dimension; axis++) {
                  if (bits % 2 == 0) {
                     factor *= 1.0F - weights[axis];
                  } else {
                     factor *= weights[axis];
                  }

                  bits /= 2;
               }

               factors[n] = factor;
            }

            TransformParams[] keyforms = new TransformParams[count];

            for (int n = 0; n < count; n++) {
               keyforms[n] = (TransformParams)this.states.get(indices[n]);
            }

            float x = 0.0F;
            float y = 0.0F;
            float scaleX = 0.0F;
            float scaleY = 0.0F;
            float rotation = 0.0F;

            // The result is the factor-weighted sum of each field over all 2^dimension keyforms.
            for (int n = 0; n < count; n++) {
               x += factors[n] * keyforms[n].x;
               y += factors[n] * keyforms[n].y;
               scaleX += factors[n] * keyforms[n].scaleX;
               scaleY += factors[n] * keyforms[n].scaleY;
               rotation += factors[n] * keyforms[n].rotation;
            }

            context.localParams.x = x;
            context.localParams.y = y;
            context.localParams.scaleX = scaleX;
            context.localParams.scaleY = scaleY;
            context.localParams.rotation = rotation;
         }
      }
   }

   @Override
   public final void transformPoints(DeformTarget target, float[] src, float[] dst, int pointCount) {
      assert this == target.getDeformer();

      AffineContext context = (AffineContext)target;
      TransformParams params;
      // outParams, when present, holds the parent-space transform that computeTransform derived.
      if (context.outParams != null) {
         params = context.outParams;
      } else {
         params = context.localParams;
      }

      // rotation is stored in degrees and converted here.
      float sin = (float)Math.sin(MathUtils.degToRad * params.rotation);
      float cos = (float)Math.cos(MathUtils.degToRad * params.rotation);
      // The matrix scales first, then rotates, then translates by (x, y). For example, rotation
      // 90, scale (2, 1) and zero offset map (1, 0) to (0, 2).
      float m00 = params.scaleX * cos;
      float m01 = -sin * params.scaleY;
      float m10 = sin * params.scaleX;
      float m11 = cos * params.scaleY;
      float tx = params.x;
      float ty = params.y;
      int length = pointCount * 2;

      // Both coordinates are read before either is written, so src and dst may be the same array,
      // as calcDirection and computeTransform use it.
      for (int i = 0; i < length; i += 2) {
         float px = src[i];
         float py = src[i + 1];
         dst[i] = m00 * px + m01 * py + tx;
         dst[i + 1] = px * m10 + py * m11 + ty;
      }
   }

   @Override
   public final void read(ObjectReader reader) throws IOException {
      // The read order must match the stream: the base class fields, then the ParamMap, then the
      // keyform list.
      super.read(reader);
      this.paramMap = (ParamMap)reader.readObject();
      this.states = (ArrayList)reader.readObject();
   }

   @Override
   public final void computeTransform(ModelContext modelContext, DeformTarget target) {
      assert this == target.getDeformer();

      AffineContext context = (AffineContext)target;
      // Starts out available. It is cleared only when the coordinate system can't be resolved or
      // the parent is missing, and otherwise follows the parent's availability.
      context.setAvailable(true);
      if (this.hasTargetCoordSystem()) {
         CoordSystem coordSystem = this.getTargetCoordSystem();
         // -2 marks an index not yet looked up. Any result, including a negative one, is cached,
         // so the lookup runs once per context.
         if (context.partIndex == -2) {
            context.partIndex = modelContext.getDeformerIndex(coordSystem);
         }

         if (context.partIndex < 0) {
            if (Config.debug) {
               Log2.print("未対応の座標系 :: %s", coordSystem);
            }

            context.setAvailable(false);
         } else {
            // The parent's transform is taken as its context holds it at this call, so it reflects
            // this update only if the parent was computed first.
            Deformer parent = modelContext.getDeformer(context.partIndex);
            if (parent != null) {
               DeformTarget parentContext = modelContext.getDeformContext(context.partIndex);
               // The local position serves as the sample point, and an upward step serves as the
               // reference direction.
               float[] point = tmpPoint;
               point[0] = context.localParams.x;
               point[1] = context.localParams.y;
               float[] direction = tmpDirection;
               direction[0] = 0.0F;
               direction[1] = -0.1F;
               // An affine parent works in model units and takes a step of 10; any other parent, such
               // as a mesh in unit-sized coordinates, keeps the step of 0.1 inside its grid.
               if (parentContext.getDeformer() instanceof AffineDeformer) {
                  direction[1] = -10.0F;
               }
               float[] offset = tmpOffset;
               // offset is how the parent maps the upward step. The angle between the two is the
               // rotation the parent applies near this point.
               calcDirection(parent, parentContext, point, direction, offset);
               float angle = MathUtils.angleBetween(direction, offset);
               // point is overwritten with its image in the parent's space, which becomes the
               // output position.
               parent.transformPoints(parentContext, point, point, 1);
               context.outParams.x = point[0];
               context.outParams.y = point[1];
               // Scale passes through unchanged. Rotation has the parent's angle, converted from
               // radians to degrees, subtracted.
               context.outParams.scaleX = context.localParams.scaleX;
               context.outParams.scaleY = context.localParams.scaleY;
               context.outParams.rotation = context.localParams.rotation - angle * MathUtils.radToDeg;
               // The context is usable only if its parent is.
               context.setAvailable(parentContext.isAvailable());
            } else {
               context.setAvailable(false);
            }
         }
      }
   }
}
