/*
 * Turns accelerometer samples into shake events. start registers the single shared instance for
 * the accelerometer at game rate, and each sample taken at least 70 ms after the last accepted one
 * is compared with that one. The instance keeps only the application context, so the singleton
 * holds no activity.
 */
package com.example.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * 摇一摇监听：加速度变化的速度超过阈值时回调 onShake
 */
public class ShakeListener implements SensorEventListener {
	/** 速度阈值，变化速度超过它即为摇晃 */
	private static final int SPEED_THRESHOLD = 3000;
	/** 两次检测的最小间隔(毫秒) */
	private static final int UPDATE_INTERVAL_TIME = 70;
	private static ShakeListener instence;
	private SensorManager sensorManager;
	private OnShakeListener onShakeListener;
	private boolean isStart;
	private float lastX, lastY, lastZ;
	private long lastUpdateTime;

	private ShakeListener(Context context) {
		sensorManager = (SensorManager) context.getApplicationContext()
				.getSystemService(Context.SENSOR_SERVICE);
	}

	public static synchronized ShakeListener getInstence(Context context) {
		if (instence == null) {
			instence = new ShakeListener(context);
		}
		return instence;
	}

	public void start() {
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// On a device without an accelerometer nothing registers and isStart stays false.
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			isStart = true;
		}
	}

	public void stop() {
		sensorManager.unregisterListener(this);
		isStart = false;
	}

	public boolean isStart() {
		return isStart;
	}

	public void setOnShakeListener(OnShakeListener listener) {
		onShakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = SystemClock.uptimeMillis();
		long timeInterval = currentUpdateTime - lastUpdateTime;
		// Samples that arrive sooner are dropped without updating the stored values, so the next
		// delta spans the whole gap.
		if (timeInterval < UPDATE_INTERVAL_TIME) {
			return;
		}
		lastUpdateTime = currentUpdateTime;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;
		// Speed is the length of the change vector per millisecond times 10000. For example, a
		// change of 21 over 70 ms gives 21/70*10000 = 3000, just enough to count.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
		if (speed >= SPEED_THRESHOLD && onShakeListener != null) {
			onShakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	public interface OnShakeListener {
		void onShake();
	}
}
