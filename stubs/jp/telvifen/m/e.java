// Stands in for the character-model engine's missing class m.e: a rect of floats (left, top,
// right, bottom).
package jp.telvifen.m;

public final class e {
   public float a;
   public float b;
   public float c;
   public float d;

   public e(float left, float top, float right, float bottom) {
      this.a = left;
      this.b = top;
      this.c = right;
      this.d = bottom;
   }
}
