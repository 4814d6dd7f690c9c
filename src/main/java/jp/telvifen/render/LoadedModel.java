/*
 * Ties a model read from a stream to the GlRenderer that draws it. load fills a new instance
 * through ModelBase.loadModel. setGL and setTextureId configure the renderer, and flush passes it
 * to ModelUtils.useRenderer.
 */
package jp.telvifen.render;

import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import jp.telvifen.ModelBase;
import jp.telvifen.util.Log2;

public final class LoadedModel extends ModelBase {
   GlRenderer renderer = new GlRenderer();

   LoadedModel() {
   }

   public static LoadedModel load(InputStream stream) {
      LoadedModel model = new LoadedModel();
      ModelBase.loadModel(model, stream);
      return model;
   }

   public final void setTextureId(int textureNo, int textureId) {
      if (this.renderer == null) {
         Log2.print(
            "LIVE2D for QT ERROR / setQtWidget() is not called!!",
            new Object[0]
         );
      }

      this.renderer.setTextureId(textureNo, textureId);
   }

   public final void setGL(GL10 gl) {
      // GlRenderer.draw throws while gl is null, so this must be called before drawing.
      this.renderer.gl = gl;
   }

   public final void flush() {
      ModelUtils.useRenderer(this.renderer);
   }
}
