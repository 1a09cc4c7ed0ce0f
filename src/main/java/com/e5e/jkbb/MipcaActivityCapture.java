/*
 * Scans camera preview frames for a barcode and returns the first decoded text to the caller under
 * the "result" extra with RESULT_OK. onResume opens the camera and registers the frame callback,
 * and the surface callback attaches the display and starts the preview. onPause detaches the
 * callback and releases the camera, so scanning runs only while the activity is in front. A frame
 * with no code is ignored and scanning continues.
 */
package com.e5e.jkbb;

import java.io.IOException;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private Camera.Size size;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// The preview size is read once here and reused for every frame, because onPreviewFrame
		// needs the buffer's width and height to wrap it.
		size = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is cleared before the camera is stopped and released, so no further frames
		// are delivered to this activity.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// This relies on the camera opened in onResume. The preview starts only once a display
			// surface exists.
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		try {
			// The whole frame is wrapped from offset 0,0 at full preview size, without mirroring.
			// Only the luminance plane at the front of the buffer is read, for example the first
			// 640*480 bytes of a 640x480 NV21 frame.
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
					data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			// The text goes back under the key "result". Finishing leads to onPause, which
			// releases the camera.
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		} catch (NotFoundException e) {
			// no code in this frame: keep scanning
		}
	}
}
