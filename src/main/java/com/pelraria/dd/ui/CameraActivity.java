package com.pelraria.dd.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;

import com.pelraria.dd.commons.Constants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * Full-screen camera preview. A DPAD-center key-up takes a photo, saves it and draws it on the
 * preview surface.
 */
public class CameraActivity extends Activity {

	private Preview mPreview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hide the window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Create our Preview view and set it as the content of our activity.
		mPreview = new Preview(this);
		setContentView(mPreview);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			mPreview.takePicture();
		}
		
		// Returns true for every key, so no key-up reaches the default handling.
		return true;
	}

	final class Preview extends SurfaceView implements SurfaceHolder.Callback {
		SurfaceHolder mHolder;
		Camera mCamera;
		Bitmap mCameraBitmap;

		public Preview(Context context) {
			super(context);

			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			mHolder = getHolder();
			mHolder.addCallback(this);
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			// Now that the size is known, set up the camera parameters and begin
			// the preview. There is no camera when setPreviewDisplay failed in surfaceCreated.
			if(mCamera == null) {
				return;
			}
			Camera.Parameters parameters = mCamera.getParameters();
			parameters.setPictureFormat(PixelFormat.JPEG);
			// The camera takes only a preview size it supports: the largest that fits the surface,
			// else the first it lists.
			Camera.Size best = null;
			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				if (size.width <= w && size.height <= h && (best == null || size.width > best.width)) {
					best = size;
				}
			}
			if (best == null) {
				best = parameters.getSupportedPreviewSizes().get(0);
			}
			parameters.setPreviewSize(best.width, best.height);

			mCamera.setParameters(parameters);
			mCamera.startPreview();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The camera is opened when the surface appears and released when it is destroyed, so
			// it is held only while the surface exists.
			mCamera = Camera.open();
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (Exception exception) {
				// On failure the camera is released and nulled, which surfaceChanged, surfaceDestroyed
				// and takePicture check.
				mCamera.release();
				mCamera = null;
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Surface will be destroyed when we return, so stop the preview.
			// Because the CameraDevice object is not a shared resource, it's very
			// important to release it when the activity is paused. It is already released when
			// setPreviewDisplay failed.
			if(mCamera == null) {
				return;
			}
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		
		public void takePicture() {
			// mCamera is null before the surface exists, after it is destroyed, or after
			// setPreviewDisplay failed.
			if(mCamera != null) {
				mCamera.takePicture(null, null, jpegCallBack);
			}
		}
		
		private Camera.PictureCallback jpegCallBack = new Camera.PictureCallback() {
			
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
            	// The JPEG bytes are decoded and recompressed at quality 80 to a fixed path, so
            	// each capture overwrites the last one.
            	mCameraBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        		
        		File myCaptureFile = new File(Constants.MEDIA_PATH + "xxxx.jpg");
        		// The folder is made when missing, else the picture could not be written.
        		myCaptureFile.getParentFile().mkdirs();
        		try {
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
					mCameraBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.flush();
					bos.close();
					
					// Drawn unscaled at the top-left corner.
					Canvas canvas = mHolder.lockCanvas();
					
					canvas.drawBitmap(mCameraBitmap, 0, 0, null);
					
					mHolder.unlockCanvasAndPost(canvas);
					
				} catch (Exception e) {}
        		// Taking a picture stopped the preview; it runs again for the next picture.
        		c.startPreview();
            }
			
        };

        
	}
}
