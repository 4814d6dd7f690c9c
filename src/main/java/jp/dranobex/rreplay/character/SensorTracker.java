/*
 * Registers a SensorForwarder for the default accelerometer between start and stop, and separately
 * smooths the static raw values set through setRaw. Each update moves the static offsets toward
 * the raw values by at most maxStep per axis. It then blends gravity toward those offsets with a
 * weight that grows with the time since the previous update.
 */
package jp.dranobex.rreplay.character;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import jp.telvifen.n.j;

public final class SensorTracker {

	private SensorManager sensorManager;
	private final Sensor accelerometer;
	/**
	 * Static, so shared by every instance; in this code only setRaw writes them.
	 */
	static float rawX = 0.0F;
	static float rawY = 0.0F;
	static float rawZ = 0.0F;
	/** Z方向 */
	static float offsetZ = 0.0F;
	/** X方向 */
	static float offsetX = 0.0F;
	/** Y方向 */
	static float offsetY = 0.0F;

	private final float maxStep = 0.01F; // 1フレームの最大移動量
	static float spareJ = 0.0F;
	static float spareK = 0.0F;
	static float spareL = 0.0F;

	/** 加速度による重力 */
	public float[] gravity;

	float[] scratch;

	/** 前回のイベントタイム **/
	public long lastTime;

	/** 重力の通知先 */
	GravityListener listener;

	/** センサーイベントリレー */
	private SensorForwarder eventForwarder;

	public SensorTracker(Activity activity) {
		super();

		this.gravity = new float[3];
		this.scratch = new float[3];
		// Stays -1 until start or markTime runs, so an earlier update measures its gap from -1;
		// any gap is capped to 1000 ms.
		this.lastTime = -1;

		this.eventForwarder = new SensorForwarder(this);

		this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public static void setRaw(float x, float y, float z) {
		rawX = x;
		rawY = y;
		rawZ = z;
	}

	public final void markTime() {
		this.lastTime = j.a();
	}

	public final void setListener(GravityListener listener) {
		this.listener = listener;
	}

	public final void start() {
		try {
			this.sensorManager.registerListener(this.eventForwarder, this.accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			this.lastTime = j.a();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		try {
			this.sensorManager.unregisterListener(this.eventForwarder);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: raw X jumping from 0 to 1 moves offsetX by 0.01 per call, so it reaches 1 after 100
	 * calls.
	 */
	public final void update() {
		float x = rawX - offsetX;
		float y = rawY - offsetY;
		float z = rawZ - offsetZ;

		// 1フレームの移動量をクランプ
		if (x > maxStep) {
			x = maxStep;
		}
		if (x < -maxStep) {
			x = -maxStep;
		}
		if (y > maxStep) {
			y = maxStep;
		}
		if (y < -maxStep) {
			y = -maxStep;
		}
		if (z > maxStep) {
			z = maxStep;
		}
		if (z < -maxStep) {
			z = -maxStep;
		}

		// 現在位置
		offsetX += x;
		offsetY += y;
		offsetZ += z;

		float moveH = offsetX;
		float moveV = offsetY;
		float forward = offsetZ;

		// 時間に合わせて追従
		long now = j.a();
		long time = now - this.lastTime;
		if (time > 1000) {
			time = 1000;
		}
		this.lastTime = now;
		// At 16.7 ms this is 0.2, and from about 42 ms up it is capped at 0.5. One update
		// therefore never moves gravity more than halfway to the offsets.
		float factor = 0.2F * time * 60.0F / 1000; // 60FPSでの、0.2F(1F)の移動量
		if ((factor > 0.5F)) {
			factor = 0.5F;
		}
		this.gravity[0] = this.gravity[0] * (1-factor) + moveH * factor;
		this.gravity[1] = this.gravity[1] * (1-factor) + moveV * factor;
		this.gravity[2] = this.gravity[2] * (1-factor) + forward * factor;
	}

}
