// Stands in for the character-model engine's missing class m.d: a view rect as origin (a, b) and
// size (c, d), with its centre.
package jp.telvifen.m;

public final class d {
   public int a;
   public int b;
   public int c;
   public int d;

   /**
    * Centre x: a + c / 2.
    */
   public float a() {
      return this.a + this.c / 2.0F;
   }

   /**
    * Centre y: b + d / 2.
    */
   public float b() {
      return this.b + this.d / 2.0F;
   }
}
