/*
 * Scans a QR code or barcode from the live camera preview and returns its text. onCreate opens the
 * camera, records the preview size and registers for frames. surfaceCreated starts the preview
 * once the surface exists. onPreviewFrame decodes every frame until one succeeds, then sets the
 * result and finishes. onPause releases the camera and finishes too, so leaving the screen ends
 * the scan without a result.
 */
package com.norvarex.eleek;

import java.io.IOException;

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

/**
 * 扫描二维码/条码，结果以 extra "Code" 返回
 */
public class CameraTestActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera mCamera;
	private int mPreviewWidth;
	private int mPreviewHeight;
	private MultiFormatReader mReader = new MultiFormatReader();

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_test);
		mCamera = Camera.open();
		// The preview size is read once and used to interpret the byte layout of every frame.
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		mPreviewWidth = size.width;
		mPreviewHeight = size.height;
		mCamera.setPreviewCallback(this);
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.surfaceViewPreview)).getHolder();
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		holder.addCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 离开即释放相机并取消扫描
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		finish();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Skips starting the preview if onPause has already released the camera.
		if (mCamera == null) return;
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// 每帧 NV21 数据解码，未识别则等下一帧
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The first width×height bytes of an NV21 frame are the luminance plane. The whole frame
		// is scanned and is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewWidth, mPreviewHeight,
				0, 0, mPreviewWidth, mPreviewHeight, false);
		Result result;
		try {
			result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return;
		} finally {
			// reset runs in finally so the reader starts clean for the next frame, both after a
			// miss and after a hit.
			mReader.reset();
		}
		// Stops further frame callbacks so no second code is decoded while the activity finishes.
		camera.setPreviewCallback(null);
		Intent intent = new Intent();
		intent.putExtra("Code", result.getText());
		setResult(RESULT_OK, intent);
		finish();
	}
}
