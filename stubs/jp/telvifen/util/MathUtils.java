// Stands in for the character-model engine's missing class MathUtils: angle units and the angle
// between two vectors.
package jp.telvifen.util;

public final class MathUtils {
   public static final float degToRad = (float)(Math.PI / 180.0);
   public static final float radToDeg = (float)(180.0 / Math.PI);

   /**
    * The angle in radians from v2 to v1 (counter-clockwise positive), within -pi..pi. For example
    * (0,1) and (1,0) give pi/2.
    */
   public static float angleBetween(float[] v1, float[] v2) {
      double angle = Math.atan2(v1[1], v1[0]) - Math.atan2(v2[1], v2[0]);
      if (angle > Math.PI) {
         angle -= 2.0 * Math.PI;
      } else if (angle < -Math.PI) {
         angle += 2.0 * Math.PI;
      }
      return (float)angle;
   }
}
