/*
 * Per-target state for an AffineDeformer: the cached parent index (-2 until looked up), blended
 * local params and parent-space output params.
 */
package jp.telvifen.deform;

import jp.telvifen.context.DeformTarget;

public final class AffineContext extends DeformTarget {
   final AffineDeformer owner;
   int partIndex = -2;
   TransformParams localParams = null;
   TransformParams outParams = null;

   AffineContext(AffineDeformer owner, AffineDeformer deformer) {
      super(deformer);
      this.owner = owner;
   }
}
