/*
 * The camera's lifetime follows the preview surface. surfaceCreated opens the default camera,
 * attaches the surface and registers this activity for preview frames. surfaceDestroyed and
 * onPause release it through releaseCamera, which is safe to call repeatedly. Each frame goes to
 * onPreviewFrame, which either finishes with the decoded text or waits for the next frame.
 */
package com.zbar.lib;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.yh.cws.R;
import com.yh.util.Constant;

import java.io.IOException;

/**
 * Scans a code with the camera: every preview frame is decoded, and the first code found is
 * returned to the caller under Constant.UNIQUE_KEY.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			releaseCamera();
			finish();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		releaseCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		releaseCamera();
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame reaches a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			// Null marks the camera as released, which makes later calls no-ops.
			camera = null;
		}
	}

	/** 解码一帧预览图像（YUV），成功则返回结果 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Covers the whole frame from offset 0,0 and reads only the leading width×height
		// brightness bytes of the YUV data; nothing is cropped.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra(Constant.UNIQUE_KEY, result.getText());
			setResult(RESULT_OK, intent);
			// Releasing before finish stops further frames from producing a second result.
			releaseCamera();
			finish();
		} catch (ReaderException e) {
			// 本帧中没有可识别的码，继续下一帧
		} finally {
			// Runs after every attempt, found or not, so no reader state carries over to the next
			// frame.
			reader.reset();
		}
	}
}
