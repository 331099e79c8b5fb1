/*
 * Plays a recorded video from the "video_path" extra, sized by the "video_width" and
 * "video_height" extras, and reports the user's choice to the caller. Save finishes with RESULT_OK
 * and the path under "data", and Cancel finishes with RESULT_CANCELED. Playback starts in onCreate
 * and again on each Play press, both through doPlay.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.MediaController;

import com.pelraria.dd.ui.custom.VideoViewCustom;

public class VideoPreviewActivity extends Activity implements View.OnClickListener{
	
	private VideoViewCustom videoView;
	
	private Button btnPlay;
	private Button btnSave;
	private Button btnCancel;
	
	private String currentVideoPath = "";
	
	private int videoWidth;
	private int videoHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_preview);
		
		currentVideoPath = getIntent().getStringExtra("video_path");
		Log.i("VideoPreviewActivity","currentVideoPath: " + currentVideoPath);
		// Both sizes default to 0 when the caller passes no extra.
		videoWidth       = getIntent().getIntExtra("video_width", 0);
		videoHeight      = getIntent().getIntExtra("video_height", 0);
		
		btnSave  = (Button) this.findViewById(R.id.btnSaveVideo);
		btnSave.setOnClickListener(this);
		
		btnCancel = (Button) this.findViewById(R.id.btnRecordVideoCancel);
		btnCancel.setOnClickListener(this);
		
		btnPlay   = (Button) this.findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(this);		
		videoView = (VideoViewCustom) findViewById(R.id.videoView);
		videoView.setDimensions(videoWidth, videoHeight);
		videoView.setMediaController(new MediaController(this));
		
		// 开始播放
		this.doPlay();
	}

	/**
	 * Each call sets the URI again and attaches a new MediaController before starting playback, so
	 * Play and onCreate share one path.
	 */
	public void doPlay() {

		// 设置资源
		videoView.setVideoURI(Uri.parse(currentVideoPath));
		Log.i("VideoPreviewActivity",currentVideoPath);
		// 建立媒体控制器
		videoView.setMediaController(new MediaController(this));
		videoView.stopPlayback();
		// 视频播放获得焦点
		videoView.requestFocus();
		videoView.start();
		
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		
			case R.id.btnRecordVideoCancel:
				this.setResult(RESULT_CANCELED);
				this.finish();
				break;
			case R.id.btnSaveVideo:
				Intent intent = new Intent();
				// The caller receives back the same path it passed in, not a copy of the video.
				intent.putExtra("data", currentVideoPath);
				this.setResult(RESULT_OK, intent);
				this.finish();
				break;
			case R.id.btnPlay:
				this.doPlay();
				break;
		}
		
	}
	
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back is answered with false without calling the superclass, so the default back handling
        // that would finish the activity is skipped. The caller then gets a result only through
        // Save or Cancel.
        if (keyCode == KeyEvent.KEYCODE_BACK) {  
            return false;  
        }  
        return super.onKeyDown(keyCode, event);  
    }  
	

}
