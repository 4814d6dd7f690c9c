// Stands in for the character-model engine's missing class ModelUtils: it keeps the renderer a
// model hands over before drawing.
package jp.telvifen.render;

import jp.telvifen.graphics.RendererBase;

public final class ModelUtils {
   static RendererBase renderer;

   public static void useRenderer(RendererBase renderer) {
      ModelUtils.renderer = renderer;
   }
}
