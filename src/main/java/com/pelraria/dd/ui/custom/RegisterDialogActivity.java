/*
 * Shows a registration form that validates the name, password and confirmation, then sends them on
 * a worker thread. On success it stores them as the saved credentials and opens the login dialog.
 * As in the login dialog, the worker creates asyncHandler on its own Looper and reports ready to
 * mainHandler, which queues the register task; the worker then fills regMsg and posts completion
 * back. asyncThread holds the latest worker so the progress dialog's cancel can reach its request.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.frame.handler.HttpHandler;
import com.pelraria.dd.frame.handler.IHandler;
import com.pelraria.dd.frame.msg.CommonsMessageFilter;
import com.pelraria.dd.frame.msg.beans.RegisterMessage;
import com.pelraria.dd.ui.R;
import com.pelraria.dd.ui.util.DialogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterDialogActivity extends Activity implements View.OnClickListener{
	private final static int ASYNC_TASK_REGISTER = 100;
	private final static int ASYNC_EVENT_HD_PREPARED = 101;
	private final static int ASYNC_EVENT_INTERRUPT = 102;//中断当前请求
	
	private Handler asyncHandler;
	/**
	 * The most recent worker; it is replaced on each valid submit and read by the cancel listener.
	 */
	private AsyncThread asyncThread;
	private LineEditText inputName;
	private LineEditText inputPWD;
	private LineEditText inputPWD2;
	private Button btnReg;
	private Button btnCancel;
	private ProgressDialog loading;
	/**
	 * Replaced on the worker before every request and read by mainHandler after the completion
	 * message, whose ordering keeps the read after the write.
	 */
	private RegisterMessage regMsg = new RegisterMessage();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_dialog_register);
		inputName = (LineEditText) findViewById(R.id.inputRegistName);
		inputPWD = (LineEditText) findViewById(R.id.inputRegistPWD);
		inputPWD2 = (LineEditText) findViewById(R.id.inputRegistPWD2);
		btnReg = (Button) findViewById(R.id.btnRegistSubmit);
		btnReg.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btnRegistCancel);
		btnCancel.setOnClickListener(this);
		loading = DialogFactory.getProgressDlg(this);
		loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// 工作线程正阻塞在请求中，直接在此中断
				asyncThread.taskHandler.abort();
			}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRegistSubmit:
			regAction();
			break;
		case R.id.btnRegistCancel:
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Each valid submit starts a new worker, which takes over asyncHandler from the previous one.
	 */
	public void regAction() {
		if(checkForms()){
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("user",inputName.getText().toString()));
			params.add(new BasicNameValuePair("pass",inputPWD.getText().toString()));
			asyncThread = new AsyncThread(params, ASYNC_EVENT_HD_PREPARED);
			asyncThread.start();
			loading.show();
		}
	}
	/**
	 * The checks run in order and stop at the first failure with a single toast: the name rule,
	 * then the password rule, then an exact match of the two password fields.
	 */
	public boolean checkForms() {
		String userName = inputName.getText().toString();
		String pwd1 = inputPWD.getText().toString();
		String pwd2 = inputPWD2.getText().toString();
		if(!Utils.checkUserName(userName)){
			makeToast(getResources().getString(R.string.register_bad_name));
			return false;
		}
		if(!Utils.checkPassword(pwd1)){
			makeToast(getResources().getString(R.string.register_bad_pwd));
			return false;
		}
		if(!pwd1.equals(pwd2)){
			makeToast(getResources().getString(R.string.register_pwd_not_equal));
			return false;
		}
		return true;
		
	}
	/**
	 * The same handshake worker as in the login dialog, but posting to /client/reg/; taskHandler
	 * is reachable from the activity so the cancel listener can abort it.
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
			Looper.prepare();
			// Captures the previous worker's handler before asyncHandler is overwritten, so that
			// worker can still be shut down.
			Handler replaced = asyncHandler;
			asyncHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == ASYNC_EVENT_INTERRUPT) {
						Log.i("AsyncThread@RegisterActivity","taskHandler.abort() ...");
						taskHandler.abort();
					} else if (msg.what == ASYNC_TASK_REGISTER) {
						Log.i("RegisterDialogActivity","asyncHandler ASYNC_TASK_REGISTER: ...");
						regMsg = new RegisterMessage();// 每次注册用新的消息，上次的错误不会留下
						taskHandler.submitData(params,regMsg,"/client/reg/",RegisterDialogActivity.this);
						// Sent only after submitData returns, so mainHandler reads a filled
						// regMsg.
						mainHandler.sendEmptyMessage(ASYNC_TASK_REGISTER);
						Log.i("RegisterDialogActivity","asyncHandler ASYNC_TASK_REGISTER: ...");
					}
				}
			};
			// The worker this one replaces quits once it has handled what it was sent.
			Utils.quitWhenIdle(replaced);
			// Sent after the reassignment above, so the register task that mainHandler queues in
			// reply lands on this worker.
			mainHandler.sendEmptyMessage(taskId);
			Looper.loop();
		}

	}
	/**
	 * Bound to the main Looper at construction; it turns the ready signal into a register task and
	 * handles the reply on the UI thread.
	 */
	public Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ASYNC_EVENT_HD_PREPARED:
				asyncHandler.sendEmptyMessage(ASYNC_TASK_REGISTER);
				Log.i("RegisterDialogActivity","mainHandler ASYNC_EVENT_HD_PREPARED: ...");
				break;
			case ASYNC_TASK_REGISTER:
				Log.i("RegisterDialogActivity","mainHandler ASYNC_TASK_REGISTER: ...");
				loading.dismiss();
				CommonsMessageFilter criticalMessageFilter = new CommonsMessageFilter();
				// When doFilter fails this handler does nothing more, and the form stays open for
				// another try.
				if (criticalMessageFilter.doFilter(RegisterDialogActivity.this,
						regMsg)) {
					makeToast(getResources().getString(R.string.register_success));
					saveToLocal();
					// The login dialog opened here has no is_auto_login extra, so it shows the
					// form pre-filled from the values just saved.
					Intent intent = new Intent(RegisterDialogActivity.this , LoginDialogActivity.class);
					RegisterDialogActivity.this.startActivity(intent);
					finish();
				}
				break;
			default:
				break;
			}
		}
	};

	public void saveToLocal(){
		SharedPreferences sp = getSharedPreferences("sp_dandan", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("pelraria_user_name", inputName.getText().toString());
		editor.putString("pelraria_pass_word", inputPWD.getText().toString());
		// Writes the same keys the login dialog reads, synchronously and before that dialog is
		// started.
		editor.commit();
		flurryLogRegister(inputName.getText().toString());
	}

	public void makeToast(String info) {
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}
	protected void flurryLogRegister(String userName){
		Map<String,String> wanLogMap = new HashMap<String, String>();
		wanLogMap.put("register", userName);
		FlurryAgent.logEvent("register",wanLogMap);
	}
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
	}
	@Override
	public void onDestroy() {
		FlurryAgent.onEndSession(this);
		if (null != asyncHandler) {
			// Only the Looper behind the current asyncHandler is quit here.
			asyncHandler.getLooper().quit();
		}
		super.onDestroy();
	}
	
}
