// Stands in for the character-model engine's missing class RendererBase: the base of mesh
// renderers, with the colour every part is multiplied by (white and opaque unless changed).
package jp.telvifen.graphics;

public abstract class RendererBase {
   protected float red = 1.0F;
   protected float green = 1.0F;
   protected float blue = 1.0F;
   protected float alpha = 1.0F;

   public abstract void draw(int textureNo, int indexCount, short[] indices, float[] vertices, float[] uvs, float opacity);
}
