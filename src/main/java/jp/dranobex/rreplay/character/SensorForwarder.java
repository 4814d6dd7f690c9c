/*
 * Relays accelerometer events to the owning SensorTracker's listener. Other sensor types and
 * accuracy changes are ignored, and nothing is sent while the listener is null.
 */
package jp.dranobex.rreplay.character;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class SensorForwarder implements SensorEventListener {
	final SensorTracker owner;

	SensorForwarder(SensorTracker owner) {
		this.owner = owner;
	}

	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public final void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			// Each axis is negated and divided by standard gravity, so a device lying face up
			// reports about (0, 0, -1).
			if (this.owner.listener != null) {
				// 加速度には重力のべクトルが含まれている
				// 重力定数 1=9.80665[m/s^2]
				this.owner.listener.onGravity(-event.values[0] / SensorManager.GRAVITY_EARTH, -event.values[1]
						/ SensorManager.GRAVITY_EARTH, -event.values[2] / SensorManager.GRAVITY_EARTH);
			}
		}
	}
}
