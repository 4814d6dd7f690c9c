/*
 * Draws textured triangle meshes through OpenGL ES 1.x fixed-function calls. setTextureId maps
 * model texture numbers to GL texture names. draw binds one of them, sets a premultiplied-alpha
 * blend and an opacity-scaled color, copies the index, vertex and UV arrays into buffers, and
 * issues one indexed triangle draw. The gl field must be set before draw is called. The buffers
 * are static, so every renderer shares them; they are reused between draws and grow when an array
 * doesn't fit.
 */
package jp.telvifen.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.telvifen.graphics.RendererBase;

public final class GlRenderer extends RendererBase {
   private int[] textureIds = new int[32];
   static FloatBuffer uvBuffer;
   static FloatBuffer vertexBuffer;
   static ShortBuffer indexBuffer;
   GL10 gl;

   public GlRenderer() {
      // Each new renderer replaces the shared buffers with fresh ones holding 256 elements.
      uvBuffer = allocateFloatBuffer(256);
      vertexBuffer = allocateFloatBuffer(256);
      indexBuffer = ShortBuffer.allocate(256);
   }

   private static FloatBuffer allocateFloatBuffer(int capacity) {
      // A direct buffer in native byte order at 4 bytes per float, as GL client arrays need.
      ByteBuffer bytes = ByteBuffer.allocateDirect(capacity * 4);
      bytes.order(ByteOrder.nativeOrder());
      return bytes.asFloatBuffer();
   }

   // Reuses the buffer when it is large enough, otherwise allocates a new one
   private static FloatBuffer fillBuffer(FloatBuffer buffer, float[] values) {
      if (buffer != null && buffer.capacity() >= values.length) {
         buffer.clear();
         buffer.put(values);
         buffer.position(0);
         return buffer;
      } else {
         // The new buffer is twice the needed size, so 300 floats give a capacity of 600 and
         // somewhat larger arrays later still fit.
         buffer = allocateFloatBuffer(values.length * 2);
         buffer.put(values);
         buffer.position(0);
         return buffer;
      }
   }

   public final void setTextureId(int textureNo, int textureId) {
      int length = this.textureIds.length;
      if (length < textureNo + 1) {
         // Grows to the larger of double the size or the needed size plus 10. With 32 slots,
         // texture number 40 gives 64 and texture number 100 gives 111.
         int[] grown = new int[Math.max(length * 2, textureNo + 1 + 10)];
         System.arraycopy(this.textureIds, 0,
               grown, 0, this.textureIds.length);
         this.textureIds = grown;
      }

      this.textureIds[textureNo] = textureId;
   }

   @Override
   public final void draw(int textureNo, int indexCount, short[] indices, float[] vertices, float[] uvs, float opacity) {
      // Anything with opacity below 0.01 is skipped before gl is checked, so such draws never
      // throw.
      if (!(opacity < 0.01)) {
         GL10 gl = this.gl;
         if (gl == null) {
            throw new RuntimeException("描画の前にmodel.setGL( gl )を呼ぶ必要があります");
         } else {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glEnable(GL10.GL_BLEND);
            // Source colors are treated as premultiplied, so all four color components are scaled
            // by opacity.
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            gl.glColor4f(this.red * opacity, this.green * opacity, this.blue * opacity, this.alpha * opacity);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureIds[textureNo]);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            uvBuffer = fillBuffer(uvBuffer, uvs);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvBuffer);
            vertexBuffer = fillBuffer(vertexBuffer, vertices);
            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
            if (indexBuffer != null && indexBuffer.capacity() >= indices.length) {
               indexBuffer.clear();
               indexBuffer.put(indices);
               indexBuffer.position(0);
            } else {
               indexBuffer = ShortBuffer.allocate(indices.length * 2);
               indexBuffer.put(indices);
               indexBuffer.position(0);
            }

            // Only the first indexCount entries of the index buffer are drawn.
            gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
         }
      }
   }
}
