/*
 * Draws the character model from CharacterController and creates its three textures. drawModel
 * first starts any pending event motion. It then gets the model from updateModel(gl, this),
 * computes the scale and position, stores them on the renderer, and draws with that transform.
 * loadModel builds asset names from a model name and replaces any earlier texture set.
 */
package jp.dranobex.rreplay.render;

import javax.microedition.khronos.opengles.GL10;

import jp.dranobex.rreplay.GamePhase;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.StorageType;
import jp.dranobex.rreplay.character.CharacterController;
import jp.dranobex.rreplay.character.CharacterModel;

/**
 * Live2Dモデル描画レンダラ
 */
public final class ModelRenderer extends TextureManager {

	/**
	 * This is the same object as activity.soundPlayer, and drawModel reads both.
	 */
	private CharacterController gameState;
	/**
	 * The row holds the current model's three texture names. It is null until loadModel runs or
	 * after attachRenderer.
	 */
	public int[][] modelTextureIds;

	/**
	 * コンストラクタ
	 */
	public ModelRenderer( MainActivity activity )
	{
		super( activity );
		gameState = this.activity.soundPlayer;
	}

	/**
	 * GameRenderer接続時の処理
	 */
	@Override
	public final void attachRenderer(GL10 gl, GameRenderer renderer) {
		// super is not called, so nothing is loaded here. Clearing the ids means the next
		// loadModel deletes nothing.
		this.renderer = renderer;
		this.modelTextureIds = null;
	}

	/**
	 * drawModel
	 * Draws the character model to the screen.
	 */
	public final void drawModel(GL10 gl, GameRenderer renderer, float offsetX, float offsetY, float evScale)
	{
		// Clear the pending event once its motion has been started
		if (this.activity.soundPlayer.isEventPending()) {
			// For example, a secondary motion of 2 plays "F03". The pending flag is cleared only
			// when playMotion returns true, so a failed start is tried again on the next frame.
			int expressionIndex = this.gameState.getSecondaryMotion() + 1;
			String motionId = Integer.toString(expressionIndex);
			if (this.gameState.getPose().playMotion("F0" + motionId)) {
				this.gameState.clearEventPending();
			}
		}

		// Marked dirty -> load model
		if (this.gameState.isDirty()) {
			try {
				// Failures are only logged, and drawing goes on.
				CharacterModel model = this.gameState.updateModel(gl, this);
				model.updatePartVisibility(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		gl.glPushMatrix();
		gl.glLoadIdentity();

		try {
			CharacterModel model = this.gameState.updateModel(gl, this);
			// The model is drawn only while loadState is 1 or less and the model reports ready.
			if (model != null && this.gameState.loadState <= 1) {
				if (model.isReady()) {
					model.setParams(renderer.sensorTracker.gravity);

					try {
						// For example, a scale of 0.6 gives scaleFactor 1.2, and 0.7 gives 1.
						float scaleOffset = (0.7f - this.activity.getScale()) * 2.0f;
						float scaleFactor = 1.0f + scaleOffset;
						float modelScale = this.gameState.getLipSync();
						float drawnWidth = modelScale * 1900.0f * scaleFactor;

						float modelX = renderer.viewRect.a() - drawnWidth / 2.0f;
						float posY = renderer.viewRect.b + renderer.viewRect.d - modelScale * 2560.0f * scaleFactor;
						// The y position never goes below -60. Outside home it then gets +60, so
						// its lowest value is 0.
						if (posY < -60.0f) {
							posY = -60.0f;
						}

						// On home, evScale also changes the scale set below, and the offsetX/offsetY
						// offsets are added.
						if (this.activity.isPhase(GamePhase.PHASE_HOME)) {
							// For example, modelScale 0.5, scaleFactor 1 and evScale 1.2 give a
							// width of 1140 and modelX = viewRect.a() - 570 + offsetX.
							modelScale *= evScale;
							float scaledWidth = modelScale * 1900.0f * scaleFactor;
							modelX = scaledWidth / 2.0f;
							float centeredX = renderer.viewRect.a() - modelX;
							modelX = centeredX + offsetX;
							posY += offsetY;
						} else {
							posY = posY + 60.0f;
						}

						posY += this.gameState.modelOffset;

						// These values are stored on the renderer before the translate and scale
						// that use them.
						renderer.modelScale = modelScale * scaleFactor;
						renderer.modelX = modelX;
						renderer.modelY = posY;

						gl.glTranslatef(renderer.modelX, renderer.modelY, 0.0f);
						gl.glScalef(renderer.modelScale, renderer.modelScale, 1.0f);

						model.lastTime = renderer.sensorTracker.lastTime;
						model.draw(gl);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		gl.glPopMatrix();
	}

	/**
	 * モデルテクスチャのロード
	 * @param gl
	 * @param fileName モデル名 (先頭4文字と続く2文字からテクスチャ名 "MODEL/XXXX_YY_512_texNN.png" を作る)
	 */
	public final void loadModel( GL10 gl, String fileName )
	{
		// A null name is ignored. A name shorter than 6 characters makes substring throw. For
		// example, "ABCDEF" gives MODEL/ABCD_EF_512_tex00.png.
		if( fileName == null )
		{
			return;
		}

		// Clean up previous
		if( this.modelTextureIds != null )
		{
			// The old textures are deleted one index at a time before the new set is created.
			if( this.modelTextureIds[0].length != 0 )
			{
				int[] texIds = new int[this.modelTextureIds[0].length];
				texIds[0] = this.modelTextureIds[0][0];
				texIds[1] = this.modelTextureIds[0][1];
				texIds[2] = this.modelTextureIds[0][2];
				gl.glDeleteTextures( 1, texIds, 0 );
				gl.glDeleteTextures( 1, texIds, 1 );
				gl.glDeleteTextures( 1, texIds, 2 );
				this.modelTextureIds[0] = null;
			}
		}

		if( this.modelTextureIds == null )
		{
			this.modelTextureIds = new int[1][];
		}

		String baseName = "MODEL/" + fileName.substring( 0, 4 ) + "_"
				+ fileName.substring( 4, 6 ) + "_512_";

		this.modelTextureIds[0] = new int[3];
		this.modelTextureIds[0][0] = this.createTexture( gl, baseName + "tex00.png", StorageType.ASSETS );
		this.modelTextureIds[0][1] = this.createTexture( gl, baseName + "tex01.png", StorageType.ASSETS );
		this.modelTextureIds[0][2] = this.createTexture( gl, baseName + "tex02.png", StorageType.ASSETS );
	}

}
