/*
 * Stand-in for the phone the app runs on: sets up Robolectric's Android as a device with
 * Bluetooth LE switched on, an accelerometer, a location provider and a camera, and binds the
 * app's own Bluetooth service (Robolectric does not start services on bindService by itself).
 */
package com.yh.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.cws.bluetooth.BluetoothLeService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class RobolectricHost {

	public static void install(Application app) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.onBind(new Intent(app, BluetoothLeService.class)));
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** The device's location provider reports this fix. */
	public static void setLocation(Application app, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).simulateLocation(location);
	}

	/** The accelerometer reads x, y, z (m/s²). */
	public static void accelerate(Application app, float x, float y, float z) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A real accelerometer keeps reporting while a listener is registered; here a single
		// reading reaches the listeners, and the main looper is then drained so they handle it at
		// once.
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(sensor, new float[] { x, y, z }).setTimestamp(System.nanoTime()).build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The camera of an open scanning screen sees the QR code of text (a blank frame when text is
	 * null): its preview surface comes up and one frame is handed to the screen.
	 */
	public static void showToCamera(Activity capture, String text) throws Exception {
		SurfaceView preview = (SurfaceView) capture.findViewById(com.yh.cws.R.id.capture_preview);
		Field field = capture.getClass().getDeclaredField("camera");
		field.setAccessible(true);
		if (field.get(capture) == null) {
			for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
				c.surfaceCreated(preview.getHolder());
			}
		}
		Camera camera = (Camera) field.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A camera's default NV21 preview frame is a luminance plane followed by interleaved
		// chroma. Here only the width×height luminance bytes are written (0 for a set QR module,
		// 255 otherwise), and the chroma half-plane stays zero. For 640×480, that is 460800 bytes,
		// of which 307200 are filled.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		BitMatrix qr = text == null ? new BitMatrix(size.width, size.height)
				: new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
	}
}
