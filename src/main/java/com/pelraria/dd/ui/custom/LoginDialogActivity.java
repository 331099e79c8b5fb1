/*
 * Shows a login dialog that either signs in silently from stored credentials or lets the user type
 * a name and password, and reports the outcome to the calling activity through setResult. The
 * manual path runs the HTTP request on a worker thread with its own Looper. The worker announces
 * itself to mainHandler, mainHandler queues the login task back on asyncHandler, and the worker
 * fills loginMsg and notifies mainHandler again, which checks the reply on the UI thread. Both
 * paths use the same "sp_dandan" preference keys for user name and password, and a successful
 * manual login rewrites them.
 */
package com.pelraria.dd.ui.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.frame.handler.HttpHandler;
import com.pelraria.dd.frame.handler.IHandler;
import com.pelraria.dd.frame.msg.CommonsMessageFilter;
import com.pelraria.dd.frame.msg.IMsgFilter;
import com.pelraria.dd.frame.msg.beans.LoginMessage;
import com.pelraria.dd.ui.R;
import com.pelraria.dd.ui.util.DialogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class LoginDialogActivity extends Activity implements View.OnClickListener{
	/**
	 * Sent by the worker to mainHandler once asyncHandler exists; the login request is queued only
	 * after this arrives, because asyncHandler is assigned on the worker thread.
	 */
	private static final int ASYNC_EVENT_HD_PREPARED = 101;
	private final static int ASYNC_EVENT_INTERRUPT = 102;// 中断当前请求
	/**
	 * Used in both directions: as the task message posted to asyncHandler, and as the completion
	 * message the worker posts back to mainHandler.
	 */
	private final static int ASYNC_TASK_LOGIN = 100;
	/**
	 * Created on the worker thread inside AsyncThread.run and bound to that thread's Looper; it
	 * stays null until a worker has run.
	 */
	private Handler asyncHandler;
	private LineEditText inputName;
	private LineEditText inputPWD;
	private Button btnLogin;
	private Button btnReg;
	private ProgressDialog loading;
	/**
	 * Filled by the worker's submitData and read by mainHandler after the completion message, so
	 * the message order keeps the read after the write.
	 */
	private LoginMessage loginMsg = new LoginMessage();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The caller picks the mode with the is_auto_login extra; when the extra is absent the
		// manual form is shown.
		if (getIntent().getBooleanExtra("is_auto_login", false)) {
			autoLogoin();
		}else {
			commonsLogin();
		}
		Log.i("xxxx", "xxxxxxxxxxxxxxxxxxxx");
	}
	
	/**
	 * Sends a login with the phone number and stored credentials without showing a form. Java
	 * gives && priority over ||, so a request goes out when a phone number is known, or else when
	 * both the stored name and password are non-empty. On failure it opens a manual instance of
	 * this activity for result, whose outcome onActivityResult forwards; on success it returns
	 * RESULT_OK directly.
	 */
	protected void autoLogoin() {
		setContentView(R.layout.act_dialog_login_auto);
		String midNo = Utils.getCellPhoneNumber(LoginDialogActivity.this);
		SharedPreferences sp = getSharedPreferences("sp_dandan", MODE_PRIVATE);
		String userName = sp.getString("pelraria_user_name", "");
		String password = sp.getString("pelraria_pass_word", "");
		
		if (( midNo != null && !"".equals(midNo) )
				|| !"".equals(userName) && !"".equals(password)) {
				
			final List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("mob",midNo));
			params.add(new BasicNameValuePair("user",userName));
			params.add(new BasicNameValuePair("pass",password));
			
			final LoginMessage autoLogin = new LoginMessage();
			// 在后台线程登录，结果交回主线程处理
			new Thread() {
				public void run() {
					new HttpHandler().submitData(params, autoLogin, "/client/login/", LoginDialogActivity.this);
					// Posting through mainHandler runs the toasts, startActivityForResult and
					// finish on the UI thread, and only after submitData has returned and filled
					// autoLogin.
					mainHandler.post(new Runnable() {
						public void run() {
							if (autoLogin.getMsgHead().isClientError()
									|| autoLogin.getMsgHead().isServerError()) {
								makeToast(autoLogin.getMsgHead().getErrorInfo());
								makeToast(getResources().getString(R.string.auto_login_failed));
								// 自动登录失败，改为手动登录
								Intent intent = new Intent(LoginDialogActivity.this,LoginDialogActivity.class);
								startActivityForResult(intent,IMsgFilter.RESULT_CODE_LOGIN);
							} else {
								makeToast(getResources().getString(R.string.auto_login_success));
								LoginDialogActivity.this.setResult(RESULT_OK);
								LoginDialogActivity.this.finish();
							}
						}
					});
				}
			}.start();
		}
	}
	
	/**
	 * Inflates the manual form, routes both buttons to onClick, prepares the progress dialog and
	 * pre-fills the fields from the stored credentials.
	 */
	public void commonsLogin() {
		setContentView(R.layout.act_dialog_login);
		// get login information from sharePerfence
		inputName = (LineEditText) findViewById(R.id.inputLoginName);
		inputPWD = (LineEditText) findViewById(R.id.inputLoginPWD);
		btnLogin = (Button) findViewById(R.id.btnLoginSubmit);
		btnLogin.setOnClickListener(this);
		btnReg = (Button) findViewById(R.id.btnLoginReg);
		btnReg.setOnClickListener(this);
		loading = DialogFactory.getProgressDlg(this);
		loading.setOnCancelListener(new DialogInterface.OnCancelListener() { // 取消加载时结束后台线程
			@Override
			public void onCancel(DialogInterface dialog) {
				// Quitting the worker's Looper ends its loop, so no further queued messages run
				// there.
				asyncHandler.getLooper().quit();
			}
		});
		initLoginInfo();
	}
	/**
	 * 上一次用户登录信息
	 */
	private void initLoginInfo() {
		SharedPreferences sp = 
				getSharedPreferences("sp_dandan", MODE_PRIVATE);
		// Empty strings are the defaults, so the fields are blank when nothing has been saved.
		inputName.setText(sp.getString("pelraria_user_name", ""));
		inputPWD.setText(sp.getString("pelraria_pass_word", ""));
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLoginSubmit :
			// 登录操作
			loginAction();
			break;
		case R.id.btnLoginReg :
			// 注册
			Intent intent = new Intent(LoginDialogActivity.this,RegisterDialogActivity.class);
			startActivity(intent);
			finish();
			break;

		default:
			break;
		}
		
	}
	/**
	 * Worker thread that owns a Looper for the login request. Its params are fixed at
	 * construction, and taskId is the first message it sends to mainHandler. Each loginAction
	 * starts a new one.
	 */
	public class AsyncThread extends Thread {
		private List<NameValuePair> params;
		private int taskId;
		private IHandler taskHandler;

		public AsyncThread(List<NameValuePair> params, int taskId) {
			this.params = params;
			this.taskId = taskId;
			taskHandler = new HttpHandler();
		}

		@SuppressLint("HandlerLeak")
		@Override
		public void run() {
			setName("AsyncThread@SearchJourneyBookActivity");

			// Looper.prepare must come before the Handler is built, so that asyncHandler binds to
			// this thread instead of failing for lack of a Looper.
			Looper.prepare();

			asyncHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == ASYNC_EVENT_INTERRUPT) {
						taskHandler.abort();
					} else if (msg.what == ASYNC_TASK_LOGIN) {
						// submitData runs synchronously on the worker, so the completion message
						// below is sent only after loginMsg has been filled.
						taskHandler.submitData(params, loginMsg, "/client/login/", LoginDialogActivity.this);
						mainHandler.sendEmptyMessage(ASYNC_TASK_LOGIN);
					}
				}
			};

			// Signals that asyncHandler is ready; mainHandler queues the request itself in reply.
			mainHandler.sendEmptyMessage(taskId);
			// Blocks here dispatching messages until the Looper is quit from the cancel listener
			// or onDestroy.
			Looper.loop();
		}
	}
	public void loginAction() {
		if(checkUserName()){
			String cellPhoneNo = Utils.getCellPhoneNumber(LoginDialogActivity.this);
			// A missing phone number is sent as an empty mob value rather than null.
			cellPhoneNo = cellPhoneNo == null ? "" : cellPhoneNo;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user",inputName.getText().toString()));
			params.add(new BasicNameValuePair("pass",inputPWD.getText().toString()));
			params.add(new BasicNameValuePair("mob",cellPhoneNo));
			// The login event is logged before the request runs, whatever its outcome.
			flurryLogUserLogin(inputName.getText().toString());
			new AsyncThread(params, ASYNC_EVENT_HD_PREPARED).start();
			loading.show();
		}
	}
	/**
	 * Only the user name is validated here; the password is sent as typed.
	 */
	public boolean checkUserName() {
		String userName = inputName.getText().toString();
		if (!Utils.checkUserName(userName)) {
			makeToast(getResources().getString(R.string.register_bad_name));
			return false;
		}
		return true;
	}
	
	/**
	 * Built as a field initializer while the activity is constructed on the UI thread, so it
	 * dispatches on the main Looper and may touch views.
	 */
	public Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ASYNC_EVENT_HD_PREPARED:
				asyncHandler.sendEmptyMessage(ASYNC_TASK_LOGIN);
				break;
			case ASYNC_TASK_LOGIN:
				loading.dismiss();
				// doFilter decides success from loginMsg. On failure the dialog closes without
				// setting a result, so the caller gets RESULT_CANCELED.
				CommonsMessageFilter criticalMessageFilter = new CommonsMessageFilter();
				if (criticalMessageFilter.doFilter(LoginDialogActivity.this,loginMsg)) {
					makeToast(getResources().getString(R.string.login_success));
					whenLoginSuccessfully();
				} else {
					LoginDialogActivity.this.finish();
				}
				break;
			default:
				break;
			}
		}
	};


	public void makeToast(String info) {
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			if (requestCode == IMsgFilter.RESULT_CODE_LOGIN) {
				LoginDialogActivity.this.setResult(RESULT_OK);
				LoginDialogActivity.this.finish();
			} else {
				LoginDialogActivity.this.setResult(RESULT_CANCELED);
				LoginDialogActivity.this.finish();
			}
		} else {
			LoginDialogActivity.this.setResult(RESULT_CANCELED);
			LoginDialogActivity.this.finish();
		}
	}
	
	/**
	 * 成功登录后保存用户名和密码
	 */
	private void whenLoginSuccessfully() {
		SharedPreferences sp = getSharedPreferences("sp_dandan",MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("pelraria_user_name", inputName.getText().toString());
		editor.putString("pelraria_pass_word", inputPWD.getText().toString());
		// commit writes synchronously, so the stored credentials are in place before the result is
		// set and this activity finishes.
		editor.commit();
		
		LoginDialogActivity.this.setResult(RESULT_OK);
		LoginDialogActivity.this.finish();
	}
	protected void flurryLogUserLogin(String userName){
		Map<String,String> wanLogMap = new HashMap<String, String>();
		wanLogMap.put("user_login", userName);
		FlurryAgent.logEvent("user_login",wanLogMap);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back reports RESULT_CANCELED, and the event still goes on to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
	}
	@Override
	public void onDestroy() {
		FlurryAgent.onEndSession(this);
		// asyncHandler stays null when no worker has run, hence the check before quitting its
		// Looper.
		if (null != asyncHandler) {
			asyncHandler.getLooper().quit();
		}
		super.onDestroy();
	}
}
