/*
 * Runs a QR scan over the camera preview: onResume opens the camera and registers this activity
 * for preview frames, and the preview itself starts only once both the camera and the
 * SurfaceView's surface exist, whichever arrives last. Each frame is decoded on its own. The first
 * frame that decodes sets the result and finishes the activity. Frames that fail only reset the
 * reader for the next try. onPause unhooks and releases the camera, so each resume opens it again.
 */
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.example.tellazo.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR scanner: decodes each preview frame (NV21, luminance plane first) and returns the text in
 * the "result" extra with RESULT_OK.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Null before the first onResume and after every onPause; surfaceCreated and surfaceDestroyed
	 * test it before touching the camera.
	 */
	private Camera camera;
	/**
	 * Read once per resume and then used for every frame; frames are assumed to keep this preview
	 * size.
	 */
	private Camera.Size size;
	private SurfaceHolder holder;
	/**
	 * Set by the surface callbacks so onResume can tell whether the surface already exists and the
	 * preview can start at once.
	 */
	private boolean hasSurface;
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If opening fails the activity simply finishes without setting a result.
		camera = Camera.open();
		if (camera == null) {
			finish();
			return;
		}
		// Rotates only what is displayed; the frame bytes passed to onPreviewFrame keep the
		// sensor's orientation.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			camera.setDisplayOrientation(90);
		size = camera.getParameters().getPreviewSize();
		camera.setPreviewCallback(this);
		if (hasSurface)
			startPreview();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is cleared before release so no frame is delivered for a camera that
			// has been released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			// A failure here is only printed, and the preview then stays off until the next resume
			// or surface creation.
			e.printStackTrace();
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Frames can keep arriving between finish() and onPause, and this check stops a later
		// frame from replacing the result.
		if (isFinishing())
			return;
		try {
			// The crop is the whole frame (left 0, top 0, full width and height, not mirrored),
			// and only its first width*height luminance bytes are read, so the NV21 chroma bytes
			// after them are ignored.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			setResult(RESULT_OK, new Intent().putExtra("result", text));
			finish();
		} catch (ReaderException e) {
			// A frame with no readable code is normal, so the reader is reset and the next frame
			// is tried.
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null)
			startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
		// Only the preview stops here; the camera stays open until onPause, and a new surface
		// restarts the preview through surfaceCreated.
		if (camera != null)
			camera.stopPreview();
	}
}
