package jp.telvifen.deform;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import jp.telvifen.ModelContext;
import jp.telvifen.context.DeformTarget;
import jp.telvifen.data.CoordSystem;
import jp.telvifen.io.ObjectReader;

public class AffineDeformerTest {
   private static ModelContext load(String model) throws Exception {
      ModelContext context = new ModelContext();
      ObjectReader reader = new ObjectReader(new ByteArrayInputStream(model.getBytes(StandardCharsets.UTF_8)));
      // The model text must start with a list; any other top-level object fails this cast.
      for (Object deformer : (java.util.List)reader.readObject()) {
         context.addDeformer((Deformer)deformer);
      }
      return context;
   }

   @Test
   public void childFollowsParentRotation() throws Exception {
      // ARM at (100, 50) turns 0..90 degrees with PARAM_ROT; HAND sits 10 below ARM's origin in
      // ARM's space, at scale 2.
      ModelContext context = load("list 2\n"
         + "AffineDeformer CoordSystem ARM null ParamMap 1 PARAM_ROT 2 0 1\n"
         + "  list 2 TransformParams 100 50 1 1 0 TransformParams 100 50 1 1 90\n"
         + "AffineDeformer CoordSystem HAND CoordSystem ARM ParamMap 0\n"
         + "  list 1 TransformParams 0 10 2 2 0\n");
      // Index 1 is HAND, the second deformer in the list.
      AffineContext hand = (AffineContext)context.getDeformContext(1);

      context.setParamFloat("PARAM_ROT", 0.5F);
      context.update();
      // 10 times sin 45°: HAND's offset (0, 10), turned 45°, lands at (-7.071, 7.071) from ARM's
      // origin.
      float r = 7.0710678F;
      assertEquals(45.0F, hand.outParams.rotation, 1e-3F);
      assertEquals(100.0F - r, hand.outParams.x, 1e-3F);
      assertEquals(50.0F + r, hand.outParams.y, 1e-3F);
      float[] point = {1.0F, 0.0F};
      // Maps the point in place; (1, 0) scaled by 2 and turned 45° adds about 1.414 to each
      // coordinate.
      context.getDeformer(1).transformPoints(hand, point, point, 1);
      assertEquals(100.0F - r + 1.4142135F, point[0], 1e-3F);
      assertEquals(50.0F + r + 1.4142135F, point[1], 1e-3F);

      context.setParamFloat("PARAM_ROT", 1.0F);
      context.update();
      assertEquals(90.0F, hand.outParams.rotation, 1e-3F);
      // Index 0 is ARM; its own blended rotation reaches the second keyform's 90 at PARAM_ROT 1.
      assertEquals(90.0F, ((AffineContext)context.getDeformContext(0)).localParams.rotation, 1e-3F);
   }

   @Test
   public void keyformsBlendOverTwoParameters() throws Exception {
      // Keyforms run over P first: (P0,Q0) (P1,Q0) (P0,Q1) (P1,Q1), with x 0, 10, 100, 1000.
      ModelContext context = load("list 1 AffineDeformer CoordSystem BODY null ParamMap 2 P 2 0 1 Q 2 0 1 list 4"
         + " TransformParams 0 0 1 1 0 TransformParams 10 0 1 1 0"
         + " TransformParams 100 0 1 1 0 TransformParams 1000 0 1 1 0\n");
      AffineContext body = (AffineContext)context.getDeformContext(0);

      context.setParamFloat("P", 0.5F);
      context.setParamFloat("Q", 0.5F);
      context.update();
      // P at 0.5 gives 5 between 0 and 10, and 550 between 100 and 1000; Q at 0.5 then averages
      // those to 277.5.
      assertEquals((5.0F + 550.0F) / 2.0F, body.localParams.x, 1e-3F);
   }

   @Test
   public void partOnAMeshTurnsWithTheMeshWhereItSits() throws Exception {
      // A mesh over the unit square, bent so that its rows lean: (u, v) goes to (200u + 100v², 200v).
      ModelContext context = new ModelContext();
      // A hand-written parent with no keyforms or parameters, only the bending map.
      context.addDeformer(new Deformer() {
         public CoordSystem getId() { return new CoordSystem("MESH"); }
         public DeformTarget createContext() { return new DeformTarget(this); }
         public void interpolate(ModelContext modelContext, DeformTarget target) { }
         public void computeTransform(ModelContext modelContext, DeformTarget target) { }
         public void transformPoints(DeformTarget target, float[] src, float[] dst, int pointCount) {
            float u = src[0];
            float v = src[1];
            dst[0] = 200.0F * u + 100.0F * v * v;
            dst[1] = 200.0F * v;
         }
      });
      // Only the deformer is taken from the loaded context; adding it after MESH keeps the parent
      // before the child.
      context.addDeformer((Deformer)load("list 1 AffineDeformer CoordSystem PART CoordSystem MESH ParamMap 0"
         + " list 1 TransformParams 0.5 0.5 1 1 0\n").getDeformer(0));
      context.update();
      AffineContext part = (AffineContext)context.getDeformContext(1);
      // (0.5, 0.5) maps to 200·0.5 + 100·0.25 = 125 and 200·0.5 = 100.
      assertEquals(125.0F, part.outParams.x, 1e-3F);
      assertEquals(100.0F, part.outParams.y, 1e-3F);
      // The step from (0.5, 0.5) to (0.5, 0.4) maps to (-9, -20): about 24.2 degrees off straight down.
      assertEquals(-24.2F, part.outParams.rotation, 0.1F);
   }
}
