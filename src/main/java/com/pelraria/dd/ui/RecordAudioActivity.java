package com.pelraria.dd.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelraria.dd.commons.Constants;

import java.io.File;

/**
 * Records microphone audio into a temp .amr file under MEDIA_PATH. The file path is returned in
 * the "data" extra.
 */
public class RecordAudioActivity extends Activity implements View.OnClickListener {

	private MediaRecorder mMediaRecorder;
	private File mAudioPath;
	private File mAudioFile;
	private String strTempFile = "pelraria";
	private boolean isRecording = false;
	private String currentAudioPath = "";
	
	private Button btnOps;
	private Button btnSave;
	private Button btnCancel;
	private Button btnPlay;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_audio);

		btnOps = (Button) findViewById(R.id.btnAudioOps);
		btnOps.setOnClickListener(this);
		
		btnSave = (Button) findViewById(R.id.btnSaveAudio);
		btnSave.setOnClickListener(this);
		
		btnCancel = (Button) findViewById(R.id.btnRecordAudioCancel);
		btnCancel.setOnClickListener(this);
		
		btnPlay = (Button) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(this);
		
		String path = Constants.MEDIA_PATH;
				
		mAudioPath = new File(path);
		if (!mAudioPath.exists()) {
			mAudioPath.mkdirs();
		}
		
		// There is a single recorder per activity. It is released on the first stop, and that
		// branch also hides the record button; onDestroy releases it when the screen is left.
		mMediaRecorder = new MediaRecorder();
	}

	@Override
	protected void onDestroy() {
		// Leaving the screen, while recording or before, frees the microphone (release also ends a
		// recording in progress).
		mMediaRecorder.release();
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		
		
		case R.id.btnPlay: {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + currentAudioPath), "audio/*");
			startActivity(intent);
			
			break;
		}
		case R.id.btnRecordAudioCancel: {
			finish();

			break;
		}
		
		case R.id.btnAudioOps: {
			// The same button toggles recording: the first press starts, the second stops. A start
			// that fails leaves it not recording, so the next press tries again.
			if (!isRecording) {
				isRecording = doRecord();
				
				if (isRecording) {
					btnOps.setBackgroundResource(R.drawable.btn_sound_focus);
				}
			} else {
				mMediaRecorder.stop();
				mMediaRecorder.release();
				
				isRecording = false;
				btnOps.setBackgroundResource(R.drawable.btn_sound_unfocus);			
				
				btnOps.setVisibility(View.GONE);
				btnSave.setVisibility(View.VISIBLE);
				btnCancel.setVisibility(View.VISIBLE);
				btnPlay.setVisibility(View.VISIBLE);
			}
			
			break;
		}
		case R.id.btnSaveAudio:
			isRecording = false;
			
			Intent data = new Intent();
			// Holds the temp file path, or the initial empty value if nothing was recorded.
			data.putExtra("data", currentAudioPath);
			
			setResult(RESULT_OK, data);
			finish();
			
			break;
		}
	}

	public boolean doRecord() {
		try {
			// createTempFile adds a unique part between the "pelraria" prefix and the ".amr" suffix.
			mAudioFile = File.createTempFile(strTempFile, ".amr", mAudioPath);
			currentAudioPath = mAudioFile.getAbsolutePath();
			
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mMediaRecorder.setOutputFile(mAudioFile.getAbsolutePath());
			mMediaRecorder.prepare();
			mMediaRecorder.start();
			return true;
		} catch (Exception e) {
			// e.g. the microphone is busy: the recorder is reset for the next try.
			mMediaRecorder.reset();
			Toast.makeText(this, "录音失败", Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	public void doPlay() {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(mAudioFile), "audio");
		startActivity(intent);
	}
}
