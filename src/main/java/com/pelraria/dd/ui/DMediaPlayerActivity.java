/*
 * Downloads the media file named by the "media_url" extra into the local temp directory on a
 * background looper thread, then hands the local file to a system viewer and closes itself.
 * Start-up uses two worker threads. The first only posts ASYNC_EVENT_PREPARE, which makes the main
 * handler start a second worker and show the progress dialog. The second worker replaces
 * asyncHandler and posts ASYNC_EVENT_HANDLER_READY, and the main handler then asks it to download.
 * The worker posts the outcome to mainHandler, which dismisses the dialog and either plays the
 * file or shows an error and finishes; mediaLocalPath and fileDownload are written on the worker
 * before the message that makes the UI thread use them.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.ui.util.DataCounter;
import com.pelraria.dd.ui.util.DialogFactory;
import com.pelraria.dd.ui.util.FileDownload;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DMediaPlayerActivity extends Activity {

	/**
	 * Message codes shared by both handlers. 102 means "download now" when sent to asyncHandler
	 * and "download finished" when sent to mainHandler.
	 */
	public  static final int ASYNC_EVENT_PREPARE  = 99;
	public  static final int ASYNC_EVENT_HANDLER_READY    = 100;
	public  static final int ASYNC_TASK_DOWNLOAD_FAILED = 101;
	public  static final int ASYNC_TASK_DOWNLOAD_MEDIA  = 102;
	public static final int ASYNC_EVENT_COUNTER = 103;
	public static final int ASYNC_EVENT_INTERRUPT = 104;

    private ProgressDialog   loading;
    private Handler          asyncHandler;
    private FileDownload     fileDownload;

	private String           mediaURL;
    private String           mediaLocalPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.media_player);

        loading = DialogFactory.getProgressDlg(this);
        // Cancelling only stops a download once fileDownload exists; a cancel before the worker
        // has created it just closes the dialog and leaves the activity open.
        loading.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				if(fileDownload != null){
					fileDownload.interrupt();
					makeToast(getResources().getString(R.string.error_interrupted_download));
					DMediaPlayerActivity.this.finish();
				}
			}
        });

		Intent intent = getIntent();
		this.mediaURL = intent.getStringExtra("media_url");
		prepareAsyncThread();
	}

	//异步事件线程
	public void prepareAsyncThread(){
		new AsyncThread(ASYNC_EVENT_PREPARE).start();
	}

	//异步事件线程
    public class AsyncThread extends Thread{
    	private int taskId;
    	public AsyncThread(int taskId){
    		this.taskId = taskId;
    	}
		@Override
        public void run() {
        	setName("AsyncThread@SearchJourneyBookActivity");
        	Looper.prepare();
        	// The handler being replaced is kept so its looper can be stopped after the new
        	// handler takes over.
        	Handler replaced = asyncHandler;

        	// Created after Looper.prepare, so this handler runs on this worker thread and the
        	// download blocks only the worker.
        	asyncHandler = new Handler(){
    			@Override
    			public void handleMessage(Message msg) {
    				switch(msg.what){
    				case ASYNC_TASK_DOWNLOAD_MEDIA:
    					//将媒体文件下载至本地临时目录
    					String tempName = Utils.getFileNameFromURL(mediaURL);
    					mediaLocalPath  = Constants.LOCAL_TEMP_DIR + tempName;
    					File file       = new File(mediaLocalPath);
    					// A file already at the temp path is reused without downloading again. For
    					// that reason a failed download deletes its file, so a partial copy is not
    					// later taken for a finished one.
    					if(!file.exists()){
    						// The counter is given mainHandler and ASYNC_EVENT_COUNTER, the code
    						// the main handler answers by updating the dialog text.
    						fileDownload   = new FileDownload(mediaURL, mediaLocalPath, new DataCounter(mainHandler, ASYNC_EVENT_COUNTER, DMediaPlayerActivity.this));
        					if(fileDownload.download()){
        						mainHandler.sendEmptyMessage(ASYNC_TASK_DOWNLOAD_MEDIA);
        					}else{
        						file.delete();
        						mainHandler.sendEmptyMessage(ASYNC_TASK_DOWNLOAD_FAILED);
        					}
    					}else{
    						mainHandler.sendEmptyMessage(ASYNC_TASK_DOWNLOAD_MEDIA);
    					}
    					break;
    				}
    			}
        	};
        	// The worker this one replaces quits once it has handled what it was sent.
        	Utils.quitWhenIdle(replaced);

        	// taskId is sent only after asyncHandler is assigned, so the main thread reaches the
        	// new handler when it reacts to this message.
        	mainHandler.sendEmptyMessage(taskId);
        	Looper.loop();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so every case here runs on the
     * UI thread and may touch the dialog.
     */
    public Handler mainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
			case ASYNC_EVENT_PREPARE:
				// PREPARE comes from the first worker; downloadMedia starts the second worker, and
				// its READY message starts the actual download.
				downloadMedia();
				break;
			case ASYNC_EVENT_HANDLER_READY:
				asyncHandler.sendEmptyMessage(ASYNC_TASK_DOWNLOAD_MEDIA);
				break;
			case ASYNC_TASK_DOWNLOAD_MEDIA:
				loading.dismiss();
				doPlay(mediaLocalPath);
				break;
			case ASYNC_TASK_DOWNLOAD_FAILED:
				loading.dismiss();
				makeToast(getResources().getString(R.string.download_media_failed));
				DMediaPlayerActivity.this.finish();
				break;
			case ASYNC_EVENT_COUNTER:
                Bundle data = msg.getData();
                // Progress text is applied only while the dialog is still showing, so counts that
                // arrive after it is dismissed are dropped.
                if(data.containsKey("count_info") && loading.isShowing()){
                    String countInfo = data.getString("count_info");
                    loading.setMessage(countInfo);
                }
                break;
			}
		}
    };

    //启动下载线程并显示进度框
    public void downloadMedia(){
		new AsyncThread(ASYNC_EVENT_HANDLER_READY).start();
		loading.show();
    }

    //根据媒体文件类型进行播放操作
    public void doPlay(String mediaPath){
    	Log.i("DMediaPlayerActivity", "mediaPath:"+mediaPath);

    	if(isImage(mediaPath)){
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setDataAndType(Uri.parse("file://"+mediaPath),"image/*");
    		startActivity(intent);
    		DMediaPlayerActivity.this.finish();
    	}else{
    		Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setDataAndType(Uri.parse("file://"+mediaPath),"video/*");
    		startActivity(intent);
    		DMediaPlayerActivity.this.finish();
    	}
    }

    /**
     * Returns the matched suffix with its dot, for example ".mp3" for a name ending
     * in "clip.mp3". Returns "" when nothing matches. Matching is case-sensitive, so ".MP3" gives
     * "".
     */
    public String getRemoteMediaSuffix(String mediaURL){
    	String regex = "(\\.wav|\\.3gp|\\.mpeg|\\.amr|\\.mp3|\\.mp4|\\.jpg|\\.jpeg|\\.gif|\\.png)$";
    	Pattern  pattern = Pattern.compile(regex);
    	Matcher  matcher = pattern.matcher(mediaURL);

    	if(matcher.find()){
			return matcher.group();
		}

    	return "";
    }

    /**
     * True only when the name ends in .jpg, .jpeg, .gif or .png in lower case; the pattern is
     * compiled again on each call.
     */
    public boolean isImage(String fileAbsName){
    	String regex = "(\\.jpg|\\.jpeg|\\.gif|\\.png)$";
    	Pattern  pattern = Pattern.compile(regex);
    	Matcher  matcher = pattern.matcher(fileAbsName);

    	return matcher.find();
    }

    public void makeToast(String info){
    	Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
    }

	@Override
	public void onDestroy() {
		if(asyncHandler != null){
			// Quits only the looper of the latest worker; the worker it replaced was handed to
			// quitWhenIdle in run.
			asyncHandler.getLooper().quit();
		}
		super.onDestroy();
	}
}
