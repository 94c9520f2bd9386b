/*
 * Ties the camera's life to the preview surface. The constructor registers this view as its own
 * holder callback. When the surface appears, the first back-facing camera is opened and previewed
 * on it. When the surface is destroyed, the preview stops, the camera is released and the field is
 * cleared.
 */
package it.renvemex.MyPayRoll;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * The camera preview of ViewTakePictureActivity: a SurfaceView that opens the camera when its
 * surface is created, shows the preview on it, and releases the camera when the surface goes.
 * The activity takes pictures through the camera field.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	Camera camera;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Camera.open() with no argument opens the first back-facing camera.
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e("CameraPreview", "surfaceCreated: ", e);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.stopPreview();
		camera.release();
		// Clearing the field lets a later surfaceCreated open a fresh camera instance.
		camera = null;
	}
}
