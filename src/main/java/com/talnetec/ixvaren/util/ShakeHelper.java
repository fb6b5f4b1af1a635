/*
 * Turns accelerometer readings into shake callbacks. register attaches this object to the default
 * accelerometer at UI rate, and unregister detaches it. Each reading's magnitude minus standard
 * gravity is compared with the threshold, and lastShakeTime throttles the reports. The listener
 * can be set or replaced at any time; without one, shakes still update the throttle.
 */
package com.talnetec.ixvaren.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 摇一摇：listens to the accelerometer between register and unregister and reports a shake when
 * the acceleration beyond gravity passes a threshold, at most once per interval.
 */
public class ShakeHelper implements SensorEventListener {

	/** Acceleration (m/s², gravity removed) that counts as a shake. */
	private static final float SHAKE_THRESHOLD = 13f;
	/** Shakes closer together than this (ms) are reported once. */
	private static final long MIN_SHAKE_INTERVAL = 2000;

	private final SensorManager sensorManager;
	private OnShakeLinstener onShakeListener;
	/**
	 * Starts at 0, so the first shake is never throttled.
	 */
	private long lastShakeTime;

	public ShakeHelper(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeLinstener onShakeListener) {
		this.onShakeListener = onShakeListener;
	}

	public void register() {
		if (sensorManager == null) {
			return;
		}
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// On a device without an accelerometer, register does nothing and no shake is ever
		// reported.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	public void unregister() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// A phone at rest reads about 9.8, which gives about 0. A reading of (20, 10, 9.8) has a
		// magnitude of about 24.4, giving about 14.6, which counts as a shake; (15, 5, 9.8) gives
		// about 8.8, which does not.
		double acceleration = Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH;
		long now = System.currentTimeMillis();
		if (acceleration > SHAKE_THRESHOLD && now - lastShakeTime > MIN_SHAKE_INTERVAL) {
			lastShakeTime = now;
			if (onShakeListener != null) {
				onShakeListener.onShake();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeLinstener {
		void onShake();
	}
}
