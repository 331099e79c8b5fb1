package com.pelraria.dd.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.commons.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Records video with a live preview. The path of the temp .3gp file is returned in the "data"
 * extra.
 */
public class RecordVideoActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

	/* for video */
	private MediaRecorder recorder;
	private int videoWidth;
	private int videoHeight;
	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurfaceView;
	private File videoFile;
	private File dir;
	private boolean hasStartRecord = false;
	private String currentVideoPath = "";
	
	private Button btnOps;
	private Button btnSave;
	private Button btnCancel;
	private Button btnPlay;
	
	private ImageView videoThumbnail;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.record_video);
		
		btnOps = (Button) findViewById(R.id.btnRecordVideo);
		btnOps.setOnClickListener(this);
		
		btnSave = (Button) findViewById(R.id.btnSaveVideo);
		btnSave.setOnClickListener(this);
		
		btnCancel = (Button) findViewById(R.id.btnRecordVideoCancel);
		btnCancel.setOnClickListener(this);
		
		btnPlay = (Button) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(this);
		
		// bind the preview surface
		mSurfaceView = (SurfaceView) findViewById(R.id.videoSurfaceView);
		mSurfaceHolder = mSurfaceView.getHolder();
		// Push-buffer surfaces are what MediaRecorder previews draw into on older Android
		// versions.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceHolder.addCallback(RecordVideoActivity.this);
		
		videoThumbnail = (ImageView) findViewById(R.id.videoThumbnail);
		
		prepareRecordPath();
	}
	
	public void prepareRecordPath() {
		String path = Constants.MEDIA_PATH;
		Log.i("RecordVideoActivity", "video path> " + path);
		dir = new File(path);
		if (!dir.exists()) {
			// mkdir creates only the last path element; parent directories must already exist.
			dir.mkdir();
		}
	}

	public void onClick(View v) {
		
		switch (v.getId()) {
		
		case R.id.btnPlay: {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + currentVideoPath), "video/*");
			startActivity(intent);
			
			break;
		}
		
		case R.id.btnRecordVideoCancel: {
			finish();

			break;
		}
		
		case R.id.btnRecordVideo: {
			if (!hasStartRecord) {
				if (recorder == null) {
					// startPreview had no temp file or could not prepare the recorder.
					makeToast("录像失败");
					break;
				}
				// Starts the recorder that startPreview already prepared for the current surface.
				startRecord();
				btnOps.setBackgroundResource(R.drawable.btn_video_focus);
				hasStartRecord = true;
			} else {
				btnOps.setBackgroundResource(R.drawable.btn_video_unfocus);
				// The recording is stopped and released before the thumbnail is built, so the file
				// is finalised.
				stopRecord();
				// Hiding the SurfaceView destroys its surface and triggers surfaceDestroyed.
				// stopRecord then finds the recorder null and returns.
				mSurfaceView.setVisibility(View.GONE);
				
				hasStartRecord = false;
				
				// show a thumbnail and delete record video view
				btnPlay.setVisibility(View.VISIBLE);
				
				Bitmap videoThumbnailIcon = Utils.createVideoThumbnails(currentVideoPath);
				videoThumbnail.setImageBitmap(videoThumbnailIcon);
				videoThumbnail.setVisibility(View.VISIBLE);
				
				btnOps.setVisibility(View.GONE);
				btnSave.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.VISIBLE);
				
			}			

			break;
		}
		
		case R.id.btnSaveVideo: {
			if (currentVideoPath != null) {
				btnOps.setBackgroundResource(R.drawable.btn_video_unfocus);
				// Does nothing if the recorder was already released by the stop press.
				stopRecord();
				mSurfaceView.setVisibility(View.GONE);
				
				Intent intent = new Intent();
				intent.putExtra("data", currentVideoPath);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				String caution = getResources().getString(R.string.record_video_save_no_video);
				makeToast(caution);
			}
			
			break;
		}
		}
	
	}
	
	/**
	 * Passes a child activity's "data" result straight back to this activity's caller.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			Intent intent = new Intent();
			intent.putExtra("data", data.getStringExtra("data"));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Every call creates a new recorder and a new temp file, then prepares without starting.
	 * Recording begins only on the button press. A recorder from an earlier call is released
	 * first and its temp file deleted.
	 */
	public void startPreview() {
		if (recorder != null) {
			stopRecord();
			videoFile.delete();
		}
		try {
			recorder = new MediaRecorder();
			videoFile = File.createTempFile("video", ".3gp", dir);
			currentVideoPath = videoFile.getAbsolutePath();
			
			recorder.setPreviewDisplay(mSurfaceHolder.getSurface());
			recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
			recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			recorder.setVideoFrameRate(15);
			recorder.setVideoSize(800, 480);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
			// max record 40 seconds
			recorder.setMaxDuration(40000);

			// The output file must be set before prepare().
			recorder.setOutputFile(videoFile.getAbsolutePath());
			recorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			// An unprepared recorder cannot be started, so none is kept.
			recorder.release();
			recorder = null;
		}
	}

	public void startRecord() {
		// Requires startPreview to have prepared the recorder.
		recorder.start(); // Recording is now started
		hasStartRecord = true;
	}

	public void stopRecord() {
		if (recorder != null) {
			// stop() is called only after start(); MediaRecorder throws IllegalStateException when
			// stopped without being started.
			if (hasStartRecord) {
				recorder.stop();
			}
			recorder.reset(); // You can reuse the object by going back to setAudioSource() step
			recorder.release(); // Now the object cannot be reused
			// A null recorder makes later stopRecord calls do nothing.
			recorder = null;
			// Also when the surface is lost while recording: the next recorder is not started yet.
			hasStartRecord = false;
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		videoWidth = width;
		videoHeight = height;
		Log.i("RecordVideoActivity", "videoWidth: " + videoWidth);
		Log.i("RecordVideoActivity", "videoHeight: " + videoHeight);
		
		// surfaceChanged can fire more than once, and each call builds a fresh recorder and temp
		// file in place of the last.
		startPreview();
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Losing the surface releases the recorder, since it can no longer preview into it.
		stopRecord();
	}
	
	public void makeToast(String info) {
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}

}
