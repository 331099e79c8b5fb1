/*
 * Lets the user write a journey entry (place, time and up to 140 characters of text), attach a
 * photo, video, audio or chosen file, save it to the server and share it to up to three
 * microblogs. With an "edited_journey" extra it edits that journey instead and hides sharing.
 * Network work runs on AsynchThread workers; each new worker takes over the shared asyncHandler
 * field. A worker announces itself to mainHandler with an ASYNC_EVENT_* id, mainHandler posts the
 * matching ASYNC_TASK_* back to asyncHandler, and the worker returns that task id when done so
 * mainHandler can update dialogs and toasts.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.frame.handler.HttpHandler;
import com.pelraria.dd.frame.handler.IHandler;
import com.pelraria.dd.frame.msg.CommonsMessageFilter;
import com.pelraria.dd.frame.msg.beans.SaveJourneyMessage;
import com.pelraria.dd.frame.msg.beans.UploadMessage;
import com.pelraria.dd.frame.msg.model.Journey;
import com.pelraria.dd.ui.custom.LineEditText;
import com.pelraria.dd.ui.custom.SelectTimeDialog;
import com.pelraria.dd.ui.util.DataCounter;
import com.pelraria.dd.ui.util.DialogFactory;
import com.pelraria.dd.ui.util.FileUpload;
import com.pelraria.dd.ui.weibo.WeiboUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RecordJourneyActivity extends Activity {
	
	/**
	 * True only when the intent carried an "edited_journey" extra; it hides the share box, adds
	 * the journey id to the save, makes a successful save finish the screen and lets the back key
	 * close it.
	 */
	private boolean isEdit = false;
	private Journey editedJourney;
	
	private Button btnReturn;
	private Button btnSave;
	private LineEditText inputCity;
	private LineEditText inputTime;
	private EditText inputContent;
	private ImageView recordView;
	private LinearLayout shareBox;
	private CheckBox cboxTencent;
	private CheckBox cboxSina;
	private CheckBox cboxRenren;
	
	/**
	 * loading covers saving and sharing, and cancelling it aborts the worker's HTTP handler;
	 * uploading covers attachment uploads, and cancelling it interrupts fileUpload.
	 */
	private ProgressDialog loading;
	private ProgressDialog uploading;
	private SelectTimeDialog timeDialog;
	
	/**
	 * attachIconBase64 is sent as the "pic" parameter and attachFileId as "fileid"; the id comes
	 * from the edited journey or from the last successful upload, and initInput resets it to an
	 * empty string.
	 */
	private String attachIconBase64;
	private String attachFileId;
	/**
	 * Written on the worker thread and read by mainHandler only after the worker's completion
	 * message for that task has arrived.
	 */
	private UploadMessage uploadMsg;
	private SaveJourneyMessage saveMsg;
	private FileUpload fileUpload;
	
	/**
	 * Handler of the newest AsynchThread, replaced each time a worker starts; it is null until the
	 * first worker has run its setup.
	 */
	private Handler asyncHandler;
	
	/**
	 * sharePicPath follows the current attachment's picture, while shareInfo, shareArea, shareTime
	 * and shareSavePicPath are snapshots taken in saveJourney for the share tasks.
	 */
	private String shareInfo;
	private String shareArea;
	private String shareTime;
	private String sharePicPath;
	private String shareSavePicPath;
	
	private LinearLayout btnRes;
	private LinearLayout btnCamera;
	private LinearLayout btnVideo;
	private LinearLayout btnAudio;
	
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	public static final int OPS_TAKE_PICTURE = 100;
	public static final int OPS_TAKE_VIDEO = 101;
	public static final int OPS_TAKE_AUDIO = 102;
	public static final int OPS_SELECT_ATTACH = 103;
	
	/**
	 * Sent by the worker started in onCreate; mainHandler has no case for it, so that worker only
	 * installs asyncHandler and waits for tasks.
	 */
	private static final int ASYNC_EVENT_PREPARE = 199;
	
	private static final int ASYNC_EVENT_INTERRUPT = 200;
	/**
	 * Task ids name work posted to asyncHandler, and the worker posts the same id back to
	 * mainHandler when that work ends.
	 */
	private static final int ASYNC_TASK_UPLOAD_DATA = 201;
	private static final int ASYNC_TASK_UPLOAD_FILE = 202;
	private static final int ASYNC_TASK_SAVE = 203;
	
	private static final int ASYNC_TASK_SHARE_TECENT = 204;
	private static final int ASYNC_TASK_SHARE_SINA = 205;
	private static final int ASYNC_TASK_SHARE_RENREN = 206;
	
	/**
	 * Event ids go from a newly started worker to mainHandler, which answers by posting the
	 * matching task id to asyncHandler.
	 */
	private static final int ASYNC_EVENT_UPLOAD_DATA = 207;
	private static final int ASYNC_EVENT_UPLOAD_FILE = 208;
	private static final int ASYNC_EVENT_SAVE = 209;
	private static final int ASYNC_EVENT_SHARE_TENCENT = 210;
	private static final int ASYNC_EVENT_SHARE_SINA = 211;
	private static final int ASYNC_EVENT_SHARE_RENREN = 212;
	
	/**
	 * Passed with mainHandler to each DataCounter; mainHandler reads a "count_info" string from
	 * messages with this id.
	 */
	private static final int ASYNC_EVENT_COUNTER = 213;
	
	/**
	 * Save parameters, rebuilt by saveJourney on the main thread and read by the worker's
	 * ASYNC_TASK_SAVE branch.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.record_journey);
        
        btnSave = (Button)findViewById(R.id.btnSaveJourney);
        btnSave.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveJourney();
			}
		});
        
        inputCity = (LineEditText)findViewById(R.id.recordArea);
        inputTime = (LineEditText)findViewById(R.id.recordTime);
        // TYPE_NULL keeps the soft keyboard away, so the time is set through timeDialog; returning
        // false lets the touch still reach the field.
        inputTime.setInputType(InputType.TYPE_NULL);
        inputTime.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				timeDialog.show();
				return false;
			}
		});
        
        // Assigned after the touch listener is set, which works because no touch is delivered
        // before onCreate returns.
        timeDialog = DialogFactory.getSelectTimeDialog(this, inputTime);
        inputContent = (EditText)findViewById(R.id.uploadJourneyInput);
        
        recordView = (ImageView)findViewById(R.id.recordMediaView);
        recordView.setDrawingCacheEnabled(true);
        
        shareBox = (LinearLayout)findViewById(R.id.shareToBox);
        cboxTencent = (CheckBox)findViewById(R.id.cboxShareTecent);
        cboxSina = (CheckBox)findViewById(R.id.cboxShareSina);
        cboxRenren = (CheckBox)findViewById(R.id.cboxShareRenren);
        
        loading = DialogFactory.getProgressDlg(this);
        loading.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Aborts the current worker's request from here; a message would wait behind it.
				((AsynchThread) asyncHandler.getLooper().getThread()).taskHandler.abort();
			}
		});
        
        uploading = DialogFactory.getProgressDlg(this);
        uploading.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// fileUpload stays null until the first attachment is picked.
				if(fileUpload != null){
					fileUpload.interrupt();
				}
			}
		});
        
        btnRes = (LinearLayout)findViewById(R.id.uploadSelectRes);
        btnRes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecordJourneyActivity.this, AttachmentCategoryActivity.class);
				startActivityForResult(intent, OPS_SELECT_ATTACH);
			}
		});
        
        btnCamera = (LinearLayout)findViewById(R.id.uploadCamera);
        btnCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		        Intent intent= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        startActivityForResult(intent, OPS_TAKE_PICTURE);
			}
		});
        
        btnVideo = (LinearLayout)findViewById(R.id.uploadVideo);
        btnVideo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RecordJourneyActivity.this, RecordVideoActivity.class);
		        startActivityForResult(intent, OPS_TAKE_VIDEO);
			}
		});
        
        btnAudio = (LinearLayout)findViewById(R.id.uploadAudio);
        btnAudio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RecordJourneyActivity.this, RecordAudioActivity.class);
		        startActivityForResult(intent, OPS_TAKE_AUDIO);
			}
		});
        
        //edit mode
        if(getIntent().hasExtra("edited_journey")){
        	// Edit mode disables sharing and fills the fields, file id and preview from the
        	// journey passed in.
        	shareBox.setVisibility(View.GONE);
        	editedJourney = (Journey)getIntent().getSerializableExtra("edited_journey");
        	attachFileId = editedJourney.getFileid();
        	
        	TextView titleView = (TextView)findViewById(R.id.labelJourneyTitle);
        	titleView.setText(getResources().getString(R.string.edit_journey_title));
        	
        	isEdit = true;
        	btnReturn = (Button)findViewById(R.id.btnReturnBack);
        	btnReturn.setVisibility(View.VISIBLE);
        	btnReturn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
        	
        	inputCity.setText(editedJourney.getWayto());
        	inputTime.setText(editedJourney.getWaydate());
        	inputContent.setText(editedJourney.getContent());
        	
        	// Without an icon, the layout's default preview stays.
        	Bitmap iconMap = editedJourney.getAttachIcon();
        	if(iconMap != null){
        		recordView.setImageBitmap(iconMap);
        	}
        }
        
        // Starts a first worker so that asyncHandler is set, since the loading dialog's cancel
        // listener reads it.
        prepareAsyncThread();
    }
    
    /**
     * Each started AsynchThread replaces asyncHandler and hands the worker it replaced to
     * Utils.quitWhenIdle.
     */
    public void prepareAsyncThread(){
    	new AsynchThread(ASYNC_EVENT_PREPARE).start();
    }
    
	/**
	 * When checkForms fails, only its toast appears. Otherwise this rebuilds params, snapshots the
	 * share data, starts a new worker with ASYNC_EVENT_SAVE and shows loading; the result arrives
	 * in mainHandler's ASYNC_TASK_SAVE case.
	 */
	public void saveJourney(){
		if(checkForms()){
			params.clear();
			// The action stays "add" in edit mode too; an edit differs only by the "id" parameter
			// added below.
			params.add(new BasicNameValuePair("action", "add"));
			params.add(new BasicNameValuePair("wayto", inputCity.getText().toString()));
			params.add(new BasicNameValuePair("waydate", inputTime.getText().toString()));
			params.add(new BasicNameValuePair("contents", inputContent.getText().toString()));
			// fileid and pic are null or empty when no attachment was uploaded; attachFileId
			// starts null and becomes "" after initInput.
			params.add(new BasicNameValuePair("fileid", attachFileId));
			params.add(new BasicNameValuePair("pic", attachIconBase64));
			params.add(new BasicNameValuePair("uid", Constants.USER_ID));
			
			// The share text and picture are copied here because a successful new save calls
			// initInput, which clears these fields before the share tasks read them.
			shareInfo = inputContent.getText().toString();
			shareArea = inputCity.getText().toString();
			shareTime = inputTime.getText().toString();
			shareSavePicPath = sharePicPath;
			
			if(isEdit){
				params.add(new BasicNameValuePair("id", editedJourney.getId()));
			}
			new AsynchThread(ASYNC_EVENT_SAVE).start();
			loading.show();
		}
	}
	
	/**
	 * Runs after a successful new save and resets form, preview and attachment state; the share
	 * checkboxes keep their state.
	 */
	public void initInput(){
		inputCity.setText("");
		inputContent.setText("");
		inputTime.setText("");
		recordView.setImageResource(R.drawable.icon_photo);
		attachFileId = "";
		attachIconBase64 = null;
		sharePicPath = null;
	}
	
	/**
	 * Checks place, time, content and content length in that order and toasts only the first
	 * failure. Length counts chars, so 140 passes and 141 is rejected; empty means exactly "", so
	 * a field of spaces passes.
	 */
	public boolean checkForms(){
		boolean result = false;
		if("".equals(inputCity.getText().toString())){
			makeToast(getResources().getString(R.string.save_journey_empty_place));
		}else if("".equals(inputTime.getText().toString())){
			makeToast(getResources().getString(R.string.save_journey_empty_time));
		}else if("".equals(inputContent.getText().toString())){
			makeToast(getResources().getString(R.string.save_journey_empty_content));
		}else if(inputContent.getText().toString().length() > 140){
			makeToast(getResources().getString(R.string.save_journey_content_too_long));
		}else{
			result = true;
		}

		return result;
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	// A cancelled picker, or one that returns no intent, changes nothing.
    	if(data != null && resultCode == RESULT_OK){
    		if(requestCode == OPS_TAKE_PICTURE){
		        Bundle bundle = data.getExtras();
		        // The camera intent has no output URI, so the result is the small bitmap in the
		        // "data" extra.
		        Bitmap bitmap = (Bitmap)bundle.get("data");
		        recordView.setImageBitmap(bitmap);
		        
		        // The preview is Base64-encoded for the save's "pic" parameter, while the JPEG
		        // bytes written below are what gets uploaded.
		        attachIconBase64 = Utils.getBASE64OfImage(bitmap);
		        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        bitmap.compress(CompressFormat.JPEG, 100, bos);
		            
		        try {
		        	// The JPEG, written at quality 100, gets a time-based random name under
		        	// Constants.MEDIA_PATH. If writing fails, nothing is uploaded and sharePicPath
		        	// keeps its previous value; the user is told as for a failed upload.
		        	File imgFile = new File(Constants.MEDIA_PATH + Utils.getRandomNameByTime(".jpg"));
		        	if(!imgFile.exists()){
		        		imgFile.createNewFile();
		        	}
						OutputStream os = new FileOutputStream(imgFile);
						os.write(bos.toByteArray());
						os.flush();
						os.close();
						
						sharePicPath = imgFile.getAbsolutePath();
						
						// Type 0 is used for photos, 1 for recorded video, and 2 for audio and for
						// chosen files.
						fileUpload = new FileUpload(0, imgFile.getAbsolutePath());
						fileUpload.setDataCounter(new DataCounter(
								mainHandler, 
								ASYNC_EVENT_COUNTER, 
								RecordJourneyActivity.this));
						
						// Photos use the UPLOAD_DATA pair of ids and every other attachment uses
						// UPLOAD_FILE; mainHandler handles both the same way.
						new AsynchThread(ASYNC_EVENT_UPLOAD_DATA).start();
						// This placeholder is replaced by ASYNC_EVENT_COUNTER progress text and
						// reset to dlg_loading when the upload ends.
						uploading.setMessage("...");
						uploading.show();
						flurryLogRecordJourneyAtchPicture();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					makeToast(getResources().getString(R.string.upload_failed));
					recordView.setImageResource(R.drawable.icon_photo);
				} catch (IOException e) {
					e.printStackTrace();
					makeToast(getResources().getString(R.string.upload_failed));
					recordView.setImageResource(R.drawable.icon_photo);
				}
    			
    		}else if(requestCode == OPS_TAKE_VIDEO){
    			Bundle bundle = data.getExtras();
    			// The recording screen returns the file path under "data".
    			String fileDir = (String) bundle.get("data");
    			
    			fileUpload = new FileUpload(1, fileDir);
    			fileUpload.setDataCounter(new DataCounter(
						mainHandler, 
						ASYNC_EVENT_COUNTER, 
						RecordJourneyActivity.this));
    			
    			// Falls back to the no-video drawable when no thumbnail can be made, so preview,
    			// share picture and icon still get a bitmap.
    			Bitmap videoThumbnails = Utils.createVideoThumbnails(fileDir);
    			if(videoThumbnails == null){
    				videoThumbnails = ((BitmapDrawable)getResources().getDrawable(R.drawable.icon_novideo)).getBitmap();
    			}
    			
    			// The share picture is derived from the thumbnail, not from the video file.
    			sharePicPath = Utils.getSharePicPath(videoThumbnails);
    			recordView.setImageBitmap(videoThumbnails);
    			attachIconBase64 = Utils.getBASE64OfImage(videoThumbnails);
    			
    			new AsynchThread(ASYNC_EVENT_UPLOAD_FILE).start();
				uploading.setMessage("...");
				uploading.show();
				flurryLogRecordJourneyAtchVideo();
    		}else if(requestCode == OPS_TAKE_AUDIO){
    			Bundle bundle = data.getExtras();
    			String fileDir = (String) bundle.get("data");
    			
    			fileUpload = new FileUpload(2, fileDir);
    			fileUpload.setDataCounter(new DataCounter(
						mainHandler, 
						ASYNC_EVENT_COUNTER, 
						RecordJourneyActivity.this));
    			
    			// Audio has no picture, so the fixed no-music drawable serves as preview, share
    			// picture and icon.
    			Bitmap bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.icon_nomusic)).getBitmap();
    			sharePicPath = Utils.getSharePicPath(bitmap);
    			
    			recordView.setImageBitmap(bitmap);
    			attachIconBase64 = Utils.getBASE64OfImage(bitmap);
    			
    			new AsynchThread(ASYNC_EVENT_UPLOAD_FILE).start();
				uploading.setMessage("...");
				uploading.show();
				flurryLogRecordJourneyAtchAudio();
    		}else if(requestCode == OPS_SELECT_ATTACH){
    	        Bundle bundle = data.getExtras();
    	        String fileDir = (String) bundle.get("data");
    	        Log.i("RecordJourneyActivity", "OPS_SELECT_ATTACH: " + fileDir);
    	        // Without an icon, attachIconBase64 takes the empty or null value, sharePicPath
    	        // keeps its previous value, and data types other than image or video leave the
    	        // current preview in place.
    	        attachIconBase64 = bundle.getString("data_icon");
    	        String dataType = bundle.getString("data_type");
    	        if(attachIconBase64 != null && !"".equals(attachIconBase64)){
        	        Bitmap bitmap = Utils.getBitmapFromBase64(attachIconBase64);
        	        recordView.setImageBitmap(bitmap);
        	        sharePicPath = Utils.getSharePicPath(bitmap);
    	        }else{
    	        	if("type_image".equals(dataType)){
    	        		recordView.setImageResource(R.drawable.icon_nophoto);
    	        	}else if("type_video".equals(dataType)){
    	        		recordView.setImageResource(R.drawable.icon_novideo);
    	        	}
    	        }
    	        // Chosen files are uploaded as type 2, like audio.
    	        fileUpload = new FileUpload(2, fileDir);
    	        fileUpload.setDataCounter(new DataCounter(
						mainHandler, 
						ASYNC_EVENT_COUNTER, 
						RecordJourneyActivity.this));
    	        
    	        new AsynchThread(ASYNC_EVENT_UPLOAD_FILE).start();
				uploading.setMessage("...");
				uploading.show();
				flurryLogRecordJourneyAtchLocal();
    		}
    	}
    }
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {     
        // back key is ignored unless editing, where it closes the screen
          if (keyCode == KeyEvent.KEYCODE_BACK) {
        	  if(!isEdit){
        		  return false;
        	  }else{
        		  // In edit mode the key is also passed on to the superclass after finish().
        		  finish();
        	  }             
        }
        return super.onKeyDown(keyCode, event);     
    } 
    
	public void onStart() {
		super.onStart();
		// Starts an analytics session each time the screen becomes visible; onDestroy ends it.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
    
	public void onDestroy(){
		FlurryAgent.onEndSession(this);
		// Quits only the newest worker's looper; asyncHandler is null only if no worker has run
		// its setup.
		if(asyncHandler != null){
			asyncHandler.getLooper().quit();
		}
		super.onDestroy();
	}
	
    public void makeToast(String info){
    	Toast.makeText(this, info, Toast.LENGTH_LONG).show();
    }
    
    /**
     * A network worker with its own Looper, started once per action. Its taskHandler is a new
     * HttpHandler used for saving, and it is what the loading dialog's cancel aborts.
     */
    public class AsynchThread extends Thread{
    	private int taskId;
    	private IHandler taskHandler;
    	
    	public AsynchThread(int taskId){
    		this.taskId = taskId;
    		taskHandler = new HttpHandler();
    	}
    	@Override
    	public void run(){
    		this.setName("AsynchThread@RecordJourneyActivity");
    		Looper.prepare();
    		// The previous worker's handler is kept so it can be retired only after the new
    		// handler is in place.
    		Handler replaced = asyncHandler;
    		// Runs one task per message on this thread and reports back to mainHandler under the
    		// same id.
    		asyncHandler = new Handler(){
    			@Override
    			public void handleMessage(Message msg){
    				if(msg.what == ASYNC_TASK_SAVE){
    					saveMsg = new SaveJourneyMessage();
    					// saveMsg is handed to submitData for the reply; ASYNC_TASK_SAVE is sent
    					// back either way, and mainHandler judges success through
    					// CommonsMessageFilter.
    					taskHandler.submitData(params, saveMsg, "/client/journey/journey.aspx", RecordJourneyActivity.this);
    					mainHandler.sendEmptyMessage(ASYNC_TASK_SAVE);
    				}else if(msg.what == ASYNC_TASK_UPLOAD_DATA){
    					// upload() blocks this thread; the UPLOAD_DATA and UPLOAD_FILE branches
    					// differ only in the id they send back.
    					uploadMsg = fileUpload.upload();
    					mainHandler.sendEmptyMessage(ASYNC_TASK_UPLOAD_DATA);
    				}else if(msg.what == ASYNC_TASK_UPLOAD_FILE){
    					uploadMsg = fileUpload.upload();
    					mainHandler.sendEmptyMessage(ASYNC_TASK_UPLOAD_FILE);
    				}else if(msg.what == ASYNC_TASK_SHARE_TECENT){
    					Log.i("RecordJourneyActivity", "asynchHandler send weibo to tencent ...");
    					String status = shareInfo;
    					// filePath is only logged here; the picture that gets shared comes from
    					// shareSavePicPath.
    					String filePath = fileUpload != null ? fileUpload.getFileDir() : null;
    					Log.i("RecordJourneyActivity", ">>>>>>>>>>>>>>> " + filePath);
    					String[] picsPath = null;
    					// picsPath stays null, so no picture is attached, when no share picture
    					// was snapshotted.
    					if(shareSavePicPath != null && !"".equals(shareSavePicPath)){
    						picsPath = new String[]{shareSavePicPath};
    					}
    					// The link is appended directly after the text, with no separator.
    					String shareResult = WeiboUtils.shareToTencent(RecordJourneyActivity.this, status + "http://www.journeys.example", picsPath);
    					
    					flurryLogShareJourney("tencent");
    					
    					Message shareMsg = new Message();
    					shareMsg.what = ASYNC_TASK_SHARE_TECENT;
    					Bundle data = new Bundle();
    					data.putString("share_result", shareResult);
    					shareMsg.setData(data);
    					mainHandler.sendMessage(shareMsg);
    				}else if(msg.what == ASYNC_TASK_SHARE_SINA){
    					Log.i("RecordJourneyActivity", "asynchHandler send weibo to sina ...");
    					String status = shareInfo;
    					// Sina gets the picture path as it is, which may be null.
    					String shareResult = WeiboUtils.shareToSina(status + "http://www.journeys.example", RecordJourneyActivity.this, shareSavePicPath);
    					
    					flurryLogShareJourney("sina");
    					
    					Message shareMsg = new Message();
    					shareMsg.what = ASYNC_TASK_SHARE_SINA;
    					Bundle data = new Bundle();
    					data.putString("share_result", shareResult);
    					shareMsg.setData(data);
    					mainHandler.sendMessage(shareMsg);
    				}else if(msg.what == ASYNC_TASK_SHARE_RENREN){
    					Log.i("RecordJourneyActivity", "asynchHandler send weibo to renren ...");
    					// The title joins area and time with a slash, e.g. "Lyon" and "09:30" give
    					// "Lyon/09:30"; no picture is passed.
    					String shareResult = WeiboUtils.shareToRenren(shareArea + "/" + shareTime, 
    							getResources().getString(R.string.share_content_footer),
    							"http://www.journeys.example", 
    							shareInfo, 
    							RecordJourneyActivity.this);
    					
    					flurryLogShareJourney("renren");
    					
    					Message shareMsg = new Message();
    					shareMsg.what = ASYNC_TASK_SHARE_RENREN;
    					Bundle data = new Bundle();
    					data.putString("share_result", shareResult);
    					shareMsg.setData(data);
    					mainHandler.sendMessage(shareMsg);
    				}
    			}
    		};
    		// The worker this one replaces quits once it has handled what it was sent.
    		Utils.quitWhenIdle(replaced);
    		// Sent only after asyncHandler is assigned, so the task mainHandler forwards lands on
    		// this worker's queue.
    		mainHandler.sendEmptyMessage(taskId);
    		// Blocks until the looper is quit, by the next worker or in onDestroy. All tasks on this
    		// thread run one at a time, in the order they were posted.
    		Looper.loop();
    	}
    }
    
    /**
     * Created on the main thread with the activity, so every case runs on the UI thread; it
     * forwards ASYNC_EVENT_* ids to asyncHandler as tasks and turns ASYNC_TASK_* results into
     * dialogs and toasts.
     */
    private Handler mainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case ASYNC_EVENT_UPLOAD_DATA:
					asyncHandler.sendEmptyMessage(ASYNC_TASK_UPLOAD_DATA);
					break;
				case ASYNC_TASK_UPLOAD_DATA:
					// Resets the message that progress updates overwrote.
					uploading.dismiss();
					uploading.setMessage(getResources().getString(R.string.dlg_loading));
					
					CommonsMessageFilter uplodMsgFilter = new CommonsMessageFilter();
					// On failure only the preview is reset: attachFileId keeps its previous value,
					// and attachIconBase64 and sharePicPath keep the new attachment's values.
					if(uplodMsgFilter.doFilter(RecordJourneyActivity.this, uploadMsg)){
						attachFileId = uploadMsg.getFileId();
						makeToast(getResources().getString(R.string.upload_success));
					}else{
						makeToast(getResources().getString(R.string.upload_failed));
						recordView.setImageResource(R.drawable.icon_photo);
					}
					break;
				case ASYNC_EVENT_UPLOAD_FILE:
					asyncHandler.sendEmptyMessage(ASYNC_TASK_UPLOAD_FILE);
					break;
				case ASYNC_TASK_UPLOAD_FILE:
					uploading.dismiss();
					uploading.setMessage(getResources().getString(R.string.dlg_loading));
					
					CommonsMessageFilter uplodFileMsgFilter = new CommonsMessageFilter();
					if(uplodFileMsgFilter.doFilter(RecordJourneyActivity.this, uploadMsg)){
						attachFileId = uploadMsg.getFileId();
						makeToast(getResources().getString(R.string.upload_success));
					}else{
						makeToast(getResources().getString(R.string.upload_failed));
						recordView.setImageResource(R.drawable.icon_photo);
					}
					break;
				case ASYNC_EVENT_COUNTER:
					Bundle bundle = msg.getData();
					if(bundle.containsKey("count_info")){
						// Progress that arrives after the dialog has closed is dropped.
						if(uploading.isShowing()){
							String countInfo = bundle.getString("count_info");
							uploading.setMessage(countInfo);
						}
					}
					break;
				case ASYNC_EVENT_SAVE:
					asyncHandler.sendEmptyMessage(ASYNC_TASK_SAVE);
					break;
				case ASYNC_TASK_SAVE:
					loading.dismiss();
					CommonsMessageFilter saveMsgFilter = new CommonsMessageFilter();
					// On failure the form keeps its input.
					if(saveMsgFilter.doFilter(RecordJourneyActivity.this, saveMsg)){
						makeToast(getResources().getString(R.string.save_journey_success));
						if(isEdit){
							flurryLogEditJourney();
							finish();
						}else{
							initInput();
							// Each checked network is queued on the current worker, so shares run
							// one after another in Tencent, Sina, Renren order, each answered by
							// its own result message.
							if(cboxTencent.isChecked()){
								loading.show();
								Log.i("RecordJourneyActivity", "ASYNC_TASK_SHARE_TECENT ...");
								asyncHandler.sendEmptyMessage(ASYNC_TASK_SHARE_TECENT);
							}
							
							if(cboxSina.isChecked()){
								loading.show();
								asyncHandler.sendEmptyMessage(ASYNC_TASK_SHARE_SINA);
							}
							
							if(cboxRenren.isChecked()){
								loading.show();
								asyncHandler.sendEmptyMessage(ASYNC_TASK_SHARE_RENREN);
							}
							
							flurryLogRecordJourney();
						}
					}
					break;
				case ASYNC_TASK_SHARE_TECENT:
					// Each share result closes loading and toasts the text returned by WeiboUtils.
					loading.dismiss();
					Bundle tencentBundle = msg.getData();
					String tencentResult = tencentBundle.getString("share_result");
					makeToast(tencentResult);
					break;
				case ASYNC_TASK_SHARE_SINA:
					loading.dismiss();
					Bundle sinaBundle = msg.getData();
					String sinaResult = sinaBundle.getString("share_result");
					makeToast(sinaResult);
					break;
				case ASYNC_TASK_SHARE_RENREN:
					loading.dismiss();
					Bundle renrenBundle = msg.getData();
					String renrenResult = renrenBundle.getString("share_result");
					makeToast(renrenResult);
					break;
				// These events forward a share task without showing loading.
				case ASYNC_EVENT_SHARE_TENCENT:
					asyncHandler.sendEmptyMessage(ASYNC_TASK_SHARE_TECENT);
					break;
				case ASYNC_EVENT_SHARE_SINA:
					asyncHandler.sendEmptyMessage(ASYNC_TASK_SHARE_SINA);
					break;
				case ASYNC_EVENT_SHARE_RENREN:
					asyncHandler.sendEmptyMessage(ASYNC_TASK_SHARE_RENREN);
					break;
			}
		}
	};
	
	/**
	 * Each analytics helper logs one event whose single parameter, keyed by the event name, holds
	 * the user id.
	 */
	protected void flurryLogRecordJourneyAtchVideo(){
		Map<String, String> wanLogMap  = new HashMap<String, String>();
		wanLogMap.put("record_journey_video", Constants.USER_ID);
        FlurryAgent.logEvent("record_journey_video", wanLogMap);
	}
	
	protected void flurryLogRecordJourneyAtchAudio(){
		Map<String, String> wanLogMap  = new HashMap<String, String>();
		wanLogMap.put("record_journey_audio", Constants.USER_ID);
        FlurryAgent.logEvent("record_journey_audio", wanLogMap);
	}
	
	protected void flurryLogRecordJourneyAtchLocal(){
		Map<String, String> wanLogMap  = new HashMap<String, String>();
		wanLogMap.put("record_journey_local", Constants.USER_ID);
        FlurryAgent.logEvent("record_journey_local", wanLogMap);
	}
	
	protected void flurryLogRecordJourneyAtchPicture(){
		Map<String, String> wanLogMap  = new HashMap<String, String>();
		wanLogMap.put("record_journey_picture", Constants.USER_ID);
        FlurryAgent.logEvent("record_journey_picture", wanLogMap);
	}
	
	protected void flurryLogEditJourney(){
		Map<String, String> wanLogMap  = new HashMap<String, String>();
		wanLogMap.put("edit_journey", Constants.USER_ID);
        FlurryAgent.logEvent("edit_journey", wanLogMap);
	}
	
	protected void flurryLogRecordJourney(){
		Map<String, String> wanLogMap  = new HashMap<String, String>();
		wanLogMap.put("record_journey", Constants.USER_ID);
        FlurryAgent.logEvent("record_journey", wanLogMap);
	}
	
	/**
	 * The parameter joins user id and network; for example, user id 42 and "sina" give "42:sina".
	 */
	protected void flurryLogShareJourney(String microBlog){
		Map<String, String> wanLogMap  = new HashMap<String, String>();
		wanLogMap.put("share_journey", Constants.USER_ID + ":" + microBlog);
        FlurryAgent.logEvent("share_journey", wanLogMap);
	}
	
}
