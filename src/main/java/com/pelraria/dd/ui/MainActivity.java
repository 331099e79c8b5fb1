/*
 * Serves as the launch screen: it turns away devices whose shorter screen side exceeds 600dp,
 * creates the local folders, starts a background login and asks the server whether the client must
 * be upgraded. Work passes between two handlers: mainHandler on the UI thread and asyncHandler on
 * a looper thread built by AsyncThread. Event codes go to the worker, and the same task codes come
 * back to the UI when the work is done. The shared CheckVersionMessage is filled on the worker and
 * read on the UI thread only after the result message. An optional upgrade asks first, a forced
 * one downloads at once, and a finished download installs or offers a retry; otherwise the user
 * goes to the guide or to home.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.frame.handler.HttpHandler;
import com.pelraria.dd.frame.handler.IHandler;
import com.pelraria.dd.frame.msg.CommonsMessageFilter;
import com.pelraria.dd.frame.msg.beans.CheckVersionMessage;
import com.pelraria.dd.frame.msg.beans.LoginMessage;
import com.pelraria.dd.ui.custom.DialogOkNoActivity;
import com.pelraria.dd.ui.util.DataCounter;
import com.pelraria.dd.ui.util.DialogFactory;
import com.pelraria.dd.ui.util.FileDownload;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends Activity {
	/**
	 * The what codes share one number space across both handlers: 100, 101 and 106 are UI-side
	 * events, and 102 to 104 are sent to the worker and then echoed back to mainHandler as
	 * results.
	 */
	private final static int ASYNC_EVENT_CHECK_VERSION = 100;//小于100的未使用
	private final static int ASYNC_EVENT_DOWNLOAD_APK = 101;
	private final static int ASYNC_TASK_CHECK_VERSION = 102;
	private final static int ASYNC_TASK_DOWNLOAD_APK = 103;
	private final static int ASYNC_TASK_REDOWNLOAD_APK = 104;
	private final static int ASYNC_TASK_INTERRUPT_TASK = 105;
	public final static int ASYNC_EVENT_COUNTER = 106;
	/**
	 * Each code serves as the request code for startActivityForResult and as the action_key extra
	 * that tells DialogOkNoActivity which prompt to show.
	 */
	public final static int RESULT_CODE_UPGRADE = 100;
	public final static int RESULT_CODE_REDOWNLOADE = 101;
	/**
	 * onResume reads these two flags to decide whether a return to the foreground should finish
	 * the activity.
	 */
	private boolean hasInit = false;
	private boolean backFromInstallDlg = false;
	private ProgressDialog loading;
	private Handler asyncHandler;
	private FileDownload fileDownload;
	/**
	 * Only the worker sets this, after a successful download; installApk reads it on the UI
	 * thread.
	 */
	private String installApkDir = "";
	private CheckVersionMessage checkVersionMsg = new CheckVersionMessage();
	/**
	 * Built during instance initialisation on the main thread, so its messages run on the UI
	 * looper.
	 */
	public Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ASYNC_EVENT_CHECK_VERSION:
				// AsyncThread posts this only after assigning asyncHandler, so the forward never
				// hits a null handler.
				asyncHandler.sendEmptyMessage(ASYNC_TASK_CHECK_VERSION);
				break;
			case ASYNC_EVENT_DOWNLOAD_APK:
				// The download reuses the worker looper created by the version check, so
				// checkVersion must have started that thread first.
				loading.show();
				asyncHandler.sendEmptyMessage(ASYNC_TASK_DOWNLOAD_APK);
				break;
			case ASYNC_EVENT_COUNTER: {
				Bundle data = msg.getData();
				// Progress text is applied only while the dialog is visible, so counter messages
				// that arrive after dismissal are dropped.
				if (data.containsKey("count_info") && loading.isShowing()) {
					String countInfo = data.getString("count_info");
					loading.setMessage(countInfo);
				}
				break;
			}
			case ASYNC_TASK_CHECK_VERSION:
				loading.dismiss();
				Log.i("MainActivity", "ASYNC_TASK_CHECK_VERSION");
				CommonsMessageFilter filter = new CommonsMessageFilter();
				// If the filter rejects the response, the upgrade logic is skipped and the app
				// opens as usual.
				boolean canContinue = filter.doFilter(MainActivity.this,checkVersionMsg);
				if(canContinue)
					handleResponse();
				else
					goHome();
				break;
			case ASYNC_TASK_DOWNLOAD_APK:
				loading.dismiss();
				installApk();
				break;
			case ASYNC_TASK_REDOWNLOAD_APK:
				loading.dismiss();
				// A failed download that may continue leads to a prompt asking whether to retry.
				redownload();
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        setContentView(R.layout.main);
        loading = DialogFactory.getProgressDlg(this);
        // This listener acts only after a download has been created: it interrupts the download
        // and closes the app.
        loading.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				if(fileDownload != null){
					fileDownload.interrupt();
					makeToast(getResources().getString(R.string.error_interrupted_download));
					MainActivity.this.finish();
				}	
			}
        	
        });
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
    	// The check uses float division in dp. For example, 800x1280 at density 2.0 gives 400dp
    	// and counts as a phone, while 1600x2560 at 2.0 gives 800dp and counts as a pad.
    	if(Math.min(dm.widthPixels, dm.heightPixels) / dm.density > 600){//短边超过600dp默认就pad屏
    		makeToast(getResources().getString(R.string.error_device_is_pad));
    		MainActivity.this.finish();
    	}else{
    		initLocalDirs();
    		new LoginThread().start();
            // Login and the version check run at the same time, and nothing waits for the login to
            // finish.
            checkVersion();
    	}
	}
	
    public void initLocalDirs(){
       String[] dirs = {Constants.MEDIA_PATH,Constants.MEDIA_DIR,Constants.LOCAL_TEMP_DIR,Constants.DATA_BASE_DIR};
       for(int i = 0; i < dirs.length; i++){
	        File dir = new File(dirs[i]);
	        if(!dir.exists()){
	        	 dir.mkdirs();
         }
       }
    }
    
    public void checkVersion(){
    	 PackageManager pm = this.getPackageManager();
    	 try {
    		PackageInfo pi =  pm.getPackageInfo(this.getPackageName(), 0);
			String versionName = pi.versionName;
			String model = Build.MODEL;//手机型号
			String release = Build.VERSION.RELEASE;//版本号
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mobmodel",model));
			params.add(new BasicNameValuePair("mobverno",release));
			params.add(new BasicNameValuePair("clienttype","1"));
			params.add(new BasicNameValuePair("clientverno",versionName));
			params.add(new BasicNameValuePair("info",""));
			// The thread prepares its looper and then posts ASYNC_EVENT_CHECK_VERSION, which
			// mainHandler turns into the worker task.
			new AsyncThread(params, ASYNC_EVENT_CHECK_VERSION).start();	
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
    
    public void handleResponse(){
    	// Type "1" is an optional upgrade and "2" is a forced one; anything else, null included,
    	// goes home, because equals is called on the literal.
    	if("1".equals(checkVersionMsg.getUpdateType())){
			Intent intent = new Intent(this, DialogOkNoActivity.class);
			intent.putExtra("action_key", RESULT_CODE_UPGRADE);
			intent.putExtra("upgrade_version", checkVersionMsg.getClientVersion());
			startActivityForResult(intent, RESULT_CODE_UPGRADE);
		}else if("2".equals(checkVersionMsg.getUpdateType())){
			makeToast(getResources().getString(R.string.need_force_upgrade));
			mainHandler.sendEmptyMessage(ASYNC_EVENT_DOWNLOAD_APK);	
		}else{
			goHome();
		}
    }
    
    private void goHome(){
    	if(loading != null && loading.isShowing()){
    	   loading.dismiss();
    	}
    	// It counts as first use when the stored version_record differs from the current
    	// versionName, which includes the empty default when nothing is stored. Any exception
    	// leaves the flag false and goes to home.
    	SharedPreferences sp  = this.getSharedPreferences("sp_dandan", MODE_PRIVATE);
		boolean isFirstUse = false;
    	PackageManager pm = this.getPackageManager();
		try {
			PackageInfo pi =  pm.getPackageInfo(this.getPackageName(), 0);
			String versionName = pi.versionName;
			String versonRecord = sp.getString("version_record","");
			if(!versionName.equals(versonRecord))
				isFirstUse = true;
		} catch (Exception e) {
		}
		if(isFirstUse){
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, FuncGuiderActivity.class);
			startActivity(intent);
		}else{
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, HomeActivity.class);
			startActivity(intent);
		}
    }

    // 提示是否重新下载
    private void redownload(){
		Intent intent = new Intent(this, DialogOkNoActivity.class);
		intent.putExtra("action_key", RESULT_CODE_REDOWNLOADE);
		intent.putExtra("redownload_info", getResources().getString(R.string.upgrade_redownload));
		startActivityForResult(intent, RESULT_CODE_REDOWNLOADE);
    }
    
    private void installApk(){
        // 安装应用
       Uri uri = Uri.fromFile(new File(installApkDir));
       Intent intent = new Intent(Intent.ACTION_VIEW);
       // NEW_TASK launches the package installer in its own task.
       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       intent.setDataAndType(uri, "application/vnd.android.package-archive");
       startActivity(intent);
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null && resultCode == Activity.RESULT_OK) {
			// an OK without result data has nothing to handle; a cancel goes on below
		} else if (resultCode == Activity.RESULT_OK) {
			// Set before the onResume that follows this result, so that onResume keeps the
			// activity instead of finishing it.
			backFromInstallDlg = true;
			if(requestCode == RESULT_CODE_UPGRADE){
				boolean choiceUpgrade = data.getBooleanExtra("choice_upgrade", false);
				if(choiceUpgrade){
					mainHandler.sendEmptyMessage(ASYNC_EVENT_DOWNLOAD_APK);
				}else{
					goHome();
				}
			}else if(requestCode == RESULT_CODE_REDOWNLOADE){
				boolean choiceUpgrade = data.getBooleanExtra("choice_upgrade", false);
				if(choiceUpgrade){
					mainHandler.sendEmptyMessage(ASYNC_EVENT_DOWNLOAD_APK);
				}else{
					MainActivity.this.finish();
				}
			}else{
				   goHome();
			}
		} else {
			 // A cancel or other non-OK result exits the app during a forced upgrade and otherwise
			 // continues to home.
			 if(checkVersionMsg != null && "2".equals(checkVersionMsg.getUpdateType()))
				MainActivity.this.finish();
			else
				goHome();
		}
	}
	
	protected void flurryLogLoginWithMidNo(String midNo) {
		Map<String, String> wanLogMap = new HashMap<String, String>();
		wanLogMap.put("phone_login", midNo);
		FlurryAgent.logEvent("phone_login", wanLogMap);
	}
    
	@Override
	public void onResume() {
		super.onResume();
		// The first resume only marks init. A later resume is allowed once after a dialog result.
		// Any other return, such as coming back from home or from the installer, finishes the
		// activity.
		if (!hasInit) {
			hasInit = true;
		} else if (backFromInstallDlg) {
			backFromInstallDlg = false;
		} else {
			MainActivity.this.finish();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	@Override
	public void onDestroy(){
		FlurryAgent.onEndSession(this);
		// Quitting the worker looper makes Looper.loop in AsyncThread return, so that thread ends.
		if(asyncHandler != null)
			asyncHandler.getLooper().quit();
		super.onDestroy();
	}
	
	public void makeToast(String info){
		Toast.makeText(this, info,Toast.LENGTH_LONG).show();
	}
	
	/**
	 * This thread owns the looper behind asyncHandler. Its params and taskId are used by the
	 * check-version task and by the first message it posts.
	 */
	public class AsyncThread extends Thread {

		private List<NameValuePair> params;
		private int taskId;

		public AsyncThread(List<NameValuePair> params, int taskId) {
			this.params = params;
			this.taskId = taskId;
		}

		public void run() {
			Looper.prepare();// 生成一个Handler，要使用的Looper.prepare()
			asyncHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == ASYNC_TASK_CHECK_VERSION){
						IHandler httpHandler = new HttpHandler();
						// checkVersionMsg is the target of the submit. The UI result is posted
						// only after submitData returns.
						httpHandler.submitData(params,checkVersionMsg, "/client/update/",MainActivity.this);
						mainHandler.sendEmptyMessage(ASYNC_TASK_CHECK_VERSION);
					}else if(msg.what == ASYNC_TASK_DOWNLOAD_APK){	
						String mediaLocalPath = Constants.LOCAL_TEMP_DIR + Constants.APK_LOCAL_NAME;
						// The counter gets mainHandler and ASYNC_EVENT_COUNTER, the code whose
						// case copies a count_info string into the progress dialog.
						fileDownload = new FileDownload(checkVersionMsg.getDownURL(),mediaLocalPath,new DataCounter(mainHandler,ASYNC_EVENT_COUNTER,MainActivity.this));
						boolean downloaded = fileDownload.download();//阻塞线程
						if(downloaded){
							installApkDir = mediaLocalPath;
							mainHandler.sendEmptyMessage(ASYNC_TASK_DOWNLOAD_APK);
						}else{
							// Only a failure for which isContinue is true leads to the retry
							// prompt; otherwise no message is posted.
							if(fileDownload != null && fileDownload.isContinue()){
								//重新下载
								mainHandler.sendEmptyMessage(ASYNC_TASK_REDOWNLOAD_APK);
							}
						}
					}
				}
			};
			// This is posted after asyncHandler is assigned so that mainHandler can forward work
			// at once.
			mainHandler.sendEmptyMessage(taskId);
			// The thread stays here until onDestroy quits the looper.
			Looper.loop();
		}
	}
	
	public class LoginThread extends Thread{
		@Override
		public void run() {
			String cellPhoneNo = Utils.getCellPhoneNumber(MainActivity.this);
			SharedPreferences sp  = MainActivity.this.getSharedPreferences("sp_dandan", MODE_PRIVATE);
			String userName = sp.getString("pelraria_user_name", "");
			String password = sp.getString("pelraria_pass_word", "");
			// Login is tried when there is a phone number or both stored credentials; missing
			// values are sent as empty strings.
			if((cellPhoneNo != null && !"".equals(cellPhoneNo)) || (!"".equals(userName) && !"".equals(password))){
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("mob", cellPhoneNo));
				params.add(new BasicNameValuePair("user", userName));
				params.add(new BasicNameValuePair("pass", password));
				IHandler httpHandler = new HttpHandler();
				httpHandler.submitData(params, new LoginMessage(), "/client/login/", MainActivity.this);
				// The analytics event is logged after submitData returns, using
				// Constants.NICK_NAME and not the number that was read.
				flurryLogLoginWithMidNo(Constants.NICK_NAME);
			}
		}		
	}
	
}
