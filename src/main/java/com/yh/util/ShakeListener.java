/*
 * start registers this object for accelerometer readings at SENSOR_DELAY_GAME, and stop
 * unregisters it. On a device without an accelerometer, start silently does nothing.
 * onSensorChanged turns each reading into a multiple of gravity and calls the listener when it
 * reaches the threshold.
 */
package com.yh.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer between start() and stop() and reports a shake: a reading whose
 * strength is at least SHAKE_THRESHOLD times that of gravity.
 */
public class ShakeListener implements SensorEventListener {
	/** 摇晃判定阈值（重力加速度的倍数） */
	private static final float SHAKE_THRESHOLD = 2.0f;

	private SensorManager sensorManager;
	private OnShakeListener onShakeListener;

	public interface OnShakeListener {
		public void onShake();
	}

	public ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// Length of the three-axis vector over standard gravity; a phone at rest reads about 1.0.
		// A reading of (15, 10, 9.81) gives about 20.52 / 9.81 ≈ 2.09, which reaches the
		// threshold.
		double strength = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		// Reports are not spaced out: every reading at or above the threshold calls onShake. With
		// no listener set, readings are dropped.
		if (strength >= SHAKE_THRESHOLD && onShakeListener != null) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
