/*
 * Animates a character model once per frame from motions, touch input and elapsed time. loadModel
 * fills six motions and a name-to-motion map. updateModel restores parameters and queues the
 * motion at motionIndex when the main queue's a() returns true, or passes the model to idleTimer
 * when a(model) returns false. It then writes lip sync, saves parameters, runs the overlay queue
 * that playMotion fills, eases the head toward the touch target and adds breathing and sway. The
 * touch methods only set targets and tap state that later frames read.
 */
package jp.dranobex.rreplay.character;

import java.util.ArrayList;
import java.util.HashMap;

import jp.dranobex.rreplay.LayoutRects;
import jp.telvifen.n.j;

public final class MotionController implements LayoutRects {

	ArrayList motions = new ArrayList();
	public int motionIndex;
	/**
	 * Null until the first loadModel, and playMotion reads it, so loadModel must run first.
	 */
	HashMap motionMap;

	private boolean loading;

	jp.telvifen.k.g mainMotionQueue = new jp.telvifen.k.g();
	jp.telvifen.k.g overlayMotionQueue = new jp.telvifen.k.g();

	/**
	 * Touch position mapped so the centre at 640 is 0, and 0 or 1280 become -1 or 1.
	 */
	float normX = 0;
	float normY = 0;
	/**
	 * Where the head should point, each axis clamped to -1..1; touchEnd resets it to 0, so the
	 * head eases back to centre.
	 */
	float targetX = 0;
	float targetY = 0;
	float angleX = 0;
	float angleY = 0;
	float velX = 0;
	float velY = 0;

	long lastFrameTime = 0;

	boolean dragging;

	double elapsedSec;

	long elapsedMs;

	// アイドル時のパラメータ更新用タイマー
	jp.telvifen.k.b idleTimer;

	CharacterController owner;

	float startX;
	float startY;
	float moveDistance;
	boolean tapCandidate;
	boolean canTrigger;
	float lastX;
	float lastY;
	long startTime;

	public MotionController (CharacterController owner) {
		this.owner = owner;

		this.dragging = false;
		idleTimer = new jp.telvifen.k.b ();
		idleTimer.a (4000);

		// 経過時間カウンタの初期化
		startTime = j.a ();
		elapsedSec = 0;
		elapsedMs = 0;

	}

	private static float clamp (float value, float min, float max) {
		if (value < min) {
			return min;
		} else if (value > max) {
			return max;
		}
		return value;
	}

	/**
	 * Reads the name plus ".mtn" from the owner's assets. On any failure it prints the name and
	 * returns a new empty motion, so loadModel still fills all six slots.
	 */
	private jp.telvifen.k.d loadMotion (String file) {
		jp.telvifen.k.d motion = null;
		try {
			motion = jp.telvifen.k.d.a (jp.telvifen.n.e.a (this.owner.openAsset (file + ".mtn")));
		} catch (Exception e) {
			System.err.printf ("failed to load motion :: %s\n", file);
			this.loading = false;
			motion = new jp.telvifen.k.d ();
		}

		return motion;
	}

	public final void applyCurrentMotion () {
		// motionIndex must be 0..5, the six motions of the model loaded last.
		jp.telvifen.k.d motion = (jp.telvifen.k.d) motions.get (this.motionIndex);
		jp.telvifen.k.d.a ();
		this.mainMotionQueue.a (motion);
	}

	/**
	 * Example: name "A" reads the map from "MODEL/A.json" and the motions "MODEL/A_M1.mtn" to
	 * "MODEL/A_M6.mtn". The list is cleared first, so indices 0..5 refer to this model.
	 */
	public final void loadModel (String name) {
		this.loading = true;

		this.motionMap = MotionMapLoader.load (this.owner, "MODEL/", name + ".json");
		
		String dir = "MODEL/" + name + "_";
		motions.clear ();
		motions.add (loadMotion (dir + "M1"));
		motions.add (loadMotion (dir + "M2"));
		motions.add (loadMotion (dir + "M3"));
		motions.add (loadMotion (dir + "M4"));
		motions.add (loadMotion (dir + "M5"));
		motions.add (loadMotion (dir + "M6"));

		for (int i = 0; i < motions.size (); i++) {
			((jp.telvifen.k.d) motions.get (i)).a (8000);
			((jp.telvifen.k.d) motions.get (i)).b (4000);
		}

		this.loading = false;
	}

	public final void updateModel (jp.telvifen.ModelBase model) {
		if (model != null) {
			// モーションカウンタの更新
			this.elapsedMs = j.a () - startTime;
			this.elapsedSec = (this.elapsedMs) / 1000.0;
			double t = (this.elapsedSec) * 2 * Math.PI;

			// restoreParams runs first each frame and saveParams only after the main motion and
			// lip sync, so the overlay, touch and sway values are written after the save.
			model.restoreParams ();

			if (this.mainMotionQueue.a ()) {
				// 現在のモーションを開始
				int index = this.motionIndex;
				this.mainMotionQueue.a ((jp.telvifen.k.a_2) this.motions.get (index));

			} else if (!this.mainMotionQueue.a (model)) {
				// モーションが無い場合はアイドルタイマーで更新
				this.idleTimer.a (model);
			}

			model.setParam ("PARAM_MOUTH_OPEN_Y", this.owner.updateLipSync ());

			model.saveParams ();

			// ----重ねあわせ----
			this.overlayMotionQueue.a (model);

			// タッチ操作制御
			if (lastFrameTime == 0) {
				lastFrameTime = j.a ();
			} else {
				long now = j.a ();
				// Elapsed time counted in 60 fps frames: 16.7 ms gives 1.0 and 33.3 ms gives 2.0.
				// It scales the allowed acceleration.
				float timeSec = (now - lastFrameTime) * 60f / 1000f;
				lastFrameTime = now;

				// 1フレームあたりの最大加速度
				float maxAccel = 0.08888889F * timeSec / 9.0F;
				float difX = this.targetX - this.angleX;
				float difY = this.targetY - this.angleY;

				if (difX != 0 || difY != 0) {
					float dist = (float) Math.sqrt (difX * difX + difY * difY);

					// The desired velocity is 0.0889 per frame toward the target. Subtracting the
					// current velocity gives the change needed, which is then scaled down to at
					// most maxAccel.
					float myVx = difX * 0.08888889F / dist - velX;
					float myVy = difY * 0.08888889F / dist - velY;
					float v = (float) Math.sqrt (myVx * myVx + myVy * myVy);

					if (v < -maxAccel || v > maxAccel) {
						myVx *= maxAccel / v;
						myVy *= maxAccel / v;
					}

					velX += myVx;
					velY += myVy;

					// 目標で止まれる最大速度
					float maxV = 0.5f * ((float) Math.sqrt (maxAccel * maxAccel + 16.0F * maxAccel * dist - dist * (8.0F * maxAccel)) - maxAccel);
					float curV = (float) Math.sqrt (velX * velX + velY * velY);

					if (curV > maxV) {
						velX *= maxV / curV;
						velY *= maxV / curV;
					}

					this.angleX += this.velX;
					this.angleY += this.velY;
					// X,Y両方が大きくなるときはZ方向にパラメータを大きく変化させる
					float angleZ = this.angleX * this.angleY;

					model.setParam ("PARAM_ANGLE_X", clamp (this.angleX * 30.0F, -30.0F, 30.0F), 1f);
					model.setParam ("PARAM_ANGLE_Y", clamp (-this.angleY * 30.0F, -30.0F, 30.0F), 1f);
					model.setParam ("PARAM_ANGLE_Z", clamp (angleZ * 30.0F, -30.0F, 30.0F), 1f);

					// body down more
					model.setParam ("PARAM_BODY_ANGLE_X", clamp (this.angleX * 5.0F, -10.0F, 10.0F), 1f);

					// eyeballs more
					model.setParam ("PARAM_EYE_BALL_X", clamp (this.angleX, -1.0F, 1.0F), 1f);
					model.setParam ("PARAM_EYE_BALL_Y", clamp (-this.angleY, -1.0F, 1.0F), 1f);

					// catch up
					if (this.angleY < -0.5F) {
						// Only set once angleY passes -0.5; angleY -0.8 gives (0.8 - 0.5) * 20 =
						// 6.
						model.setParam ("PARAM_BASE_Y", (-this.angleY - 0.5F) * 20.0F, 1f);
					}
				}
			}

			// 呼吸
			model.setParam ("PARAM_BREATH", (float) (0.5 + 0.5 * Math.sin (t / 3.2345)));

			// 体
			model.setParam ("PARAM_ALL_X", (float) (0.1f * Math.sin (t / 9.5345)), 0.5f);
			model.setParam ("PARAM_BODY_ANGLE_X", (float) (4 * Math.sin (t / 15.5345)), 0.8f);
			model.setParam ("PARAM_BODY_ANGLE_Y", (float) (4 * Math.sin (t / 12.5345)), 0.8f);

			model.setParam ("PARAM_ANGLE_X", (float) (15 * Math.sin (t / 6.5345)), 0.3f);
			model.setParam ("PARAM_ANGLE_Y", (float) (8.0 * Math.sin (t / 3.5345)), 0.3f);
			model.setParam ("PARAM_ANGLE_Z", (float) (Math.sin (t / 5.5345) * 10.0), 0.3f);

			// 4区間のループ
			int phase = (int) (elapsedMs / 2 % 4000);
			float x = 1.0f;
			float y;
			if (phase < 1000) {
				x = phase / 1000.0f;
				y = 0.0f;
			} else if (phase < 2000) {
				y = (phase - 1000) / 1000.0f;
			} else if (phase < 3000) {
				x = 1.0f - (phase - 2000) / 1000.0f;
				y = 1.0f;
			} else {
				x = 0.0f;
				y = 1.0f - (phase - 3000) / 1000.0f;
			}
			model.setParam ("PARAM_LOOP_4_SEC_X", x);
			model.setParam ("PARAM_LOOP_4_SEC_Y", y);
		}
	}

	public final void touchEnd () {
		this.dragging = false;
		this.targetX = 0;
		this.targetY = 0;
		idleTimer.a (4000);
	}

	public final void touchStart (float x, float y, int touches) {
		this.dragging = true;
		// Example: x 960 gives normX 0.5 and targetX 0.75. The 1.5 factor makes the target reach 1
		// once x passes about 1067, or -1 below about 213.
		this.normX = (x - 640.0F) * 2 / 1280;
		this.normY = (y - 640.0F) * 2 / 1280;
		this.targetX = clamp (this.normX * 1.5f, -1f, 1f);
		this.targetY = clamp (this.normY * 1.5f, -1f, 1f);
		idleTimer.a (1500);

		// タップ判定用
		this.startX = x;
		this.startY = y;
		this.lastX = x;
		this.lastY = y;
		this.moveDistance = 0;
		this.tapCandidate = touches == 1;
		this.canTrigger = true;
	}

	public final void touchMove (float x, float y, int touches) {
		this.normX = 2 * (x - 640.0F) / 1280;
		this.normY = 2 * (y - 640.0F) / 1280;
		this.targetX = clamp (this.normX * 1.5f, -1f, 1f);
		this.targetY = clamp (this.normY * 1.5f, -1f, 1f);

		// タップ判定用
		this.moveDistance += Math.sqrt ((x - lastX) * (x - lastX) + (y - lastY)
				* (y - lastY));
		this.lastX = x;
		this.lastY = y;
		this.tapCandidate = tapCandidate && touches == 1; // マルチタッチがあったらタップではない
		// Runs once per gesture. When a single-finger path passes 500 units, canTrigger flips to
		// false, and only touchStart sets it true again.
		if (tapCandidate && this.moveDistance > 500 && canTrigger) {

			// 範囲チェック(結果は使われていない)
			boolean r = (this.startX >= 400 && this.startX <= 800 && this.startY >= 200 && this.startY <= 600);
			canTrigger = !canTrigger;
		}
	}

	public final boolean playMotion (String motion) {
		if (loading || !this.motionMap.containsKey (motion) ) {
			return false;
		}
		jp.telvifen.k.a_2 overlayMotion = (jp.telvifen.k.a_2) this.motionMap.get (motion);
		this.overlayMotionQueue.a (overlayMotion);
		return true;
	}
}
