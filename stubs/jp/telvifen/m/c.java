// Stands in for the character-model engine's missing class m.c: a point.
package jp.telvifen.m;

public final class c {
   public float a;
   public float b;

   public c(float x, float y) {
      this.a = x;
      this.b = y;
   }
}
