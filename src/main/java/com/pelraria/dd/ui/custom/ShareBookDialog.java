/*
 * Dialog that lets the user tick Tencent, Sina and Renren and posts the feed text, URL and image
 * to each ticked service off the UI thread. show() starts a worker thread with its own Looper, and
 * that thread publishes its Handler in asyncHandler. handleShare queues one message per ticked box
 * on that handler; the worker calls WeiboUtils for each in queue order and posts the result string
 * back to mainHandler. mainHandler shows each result as a toast and closes the progress dialog and
 * this dialog after the last queued service reports. The feed setters must run before the user
 * confirms, because the worker reads those fields at send time.
 */
package com.pelraria.dd.ui.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.frame.handler.HttpHandler;
import com.pelraria.dd.frame.handler.IHandler;
import com.pelraria.dd.ui.R;
import com.pelraria.dd.ui.util.DialogFactory;
import com.pelraria.dd.ui.weibo.WeiboUtils;

import java.util.HashMap;
import java.util.Map;

public class ShareBookDialog extends Dialog implements View.OnClickListener {

	private Button btnConfirm;
	private Button btnCancel;
	private ProgressDialog loading;

	private CheckBox cboxTencent;
	private CheckBox cboxSina;
	private CheckBox cboxRenren;

	private String feedTitle; // 分享title
	private String feedContent; // 分享主体内容
	private String feedUrl;
	private String feedMessage;
	private String imagePath;

	/**
	 * What codes shared by the worker and mainHandler: 100 to 102 pick the service, and 99 is only
	 * the startup signal the worker sends back to mainHandler, which has no case for it.
	 */
	private static final int ASYNC_EVENT_PREPARE = 99;
	private static final int ASYNC_TASK_SHARE_TENCENT = 100;
	private static final int ASYNC_TASK_SHARE_SINA = 101;
	private static final int ASYNC_TASK_SHARE_RENREN = 102;
	private static final int ASYNC_EVENT_INTERRUPT = 103;

	/**
	 * Assigned on the worker thread in AsyncThread.run, not in the constructor, so it stays null
	 * until that thread has run; dismiss() checks for that.
	 */
	private Handler asyncHandler;
	private Activity activity;

	public ShareBookDialog(Context context) {

		super(context, R.style.act_dlg_style);
		// The cast requires an Activity context; any other Context throws ClassCastException here.
		activity = (Activity) context;
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater) context
				.getSystemService(inflater);
		LinearLayout dlgView = (LinearLayout) li.inflate(
				R.layout.dlg_share_book_to_weibo, null);
		setContentView(dlgView);
		initWidget();
	}

	/**
	 * 启动后台分享线程
	 */
	public void prepareAsyncThread() {

		// Each call makes a new thread whose Handler replaces asyncHandler; dismiss() stops only
		// the looper held by the current asyncHandler.
		new ShareBookDialog.AsyncThread(ASYNC_EVENT_PREPARE).start();
	}

	/**
	 * 初始化界面元素，并添加事件
	 */
	public void initWidget() {

		cboxTencent = (CheckBox) this.findViewById(R.id.cboxShareTecent);
		cboxSina = (CheckBox) this.findViewById(R.id.cboxShareSina);
		cboxRenren = (CheckBox) this.findViewById(R.id.cboxShareRenren);

		btnConfirm = (Button) this.findViewById(R.id.btnShareConfirm);
		btnConfirm.setOnClickListener(this);

		btnCancel = (Button) this.findViewById(R.id.btnShareCancel);
		btnCancel.setOnClickListener(this);
		
		// Shown by handleShare and closed by mainHandler after the last result, so one instance
		// serves the whole share run.
		loading = DialogFactory.getProgressDlg(getContext());
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnShareConfirm:
			handleShare();
			break;
		case R.id.btnShareCancel:
			this.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Example: with Tencent and Renren ticked, this sends 100 then 102. The worker handles them in
	 * that order, so mainHandler keeps the dialog open after Tencent's result and closes it on
	 * Renren's. With nothing ticked, no message is sent and the dialog stays open.
	 */
	public void handleShare() {

		if (cboxTencent.isChecked()) {
			loading.show();
			asyncHandler.sendEmptyMessage(ASYNC_TASK_SHARE_TENCENT);
		}
		if (cboxSina.isChecked()) {
			loading.show();
			asyncHandler.sendEmptyMessage(ASYNC_TASK_SHARE_SINA);
		}
		if (cboxRenren.isChecked()) {
			loading.show();
			asyncHandler.sendEmptyMessage(ASYNC_TASK_SHARE_RENREN);
		}
		
	}

	@Override
	public void dismiss() {

		// Quitting the worker's Looper ends its thread and drops any share messages still queued
		// behind the one running.
		if (asyncHandler != null) {
			asyncHandler.getLooper().quit();
		}
		super.dismiss();
	}
	
	/**
	 * Logs one analytics event per share attempt, tagging the user id with the service name,
	 * whether or not the post succeeded.
	 */
	protected void flurryLogShareBook(String microBlog){
	    	
    	Map<String, String> wanLogMap = new HashMap<String, String>();
    	wanLogMap.put("share_book", Constants.USER_ID + ": " + microBlog);
    	FlurryAgent.logEvent("share_book", wanLogMap);
    }

	@Override
	public void show() {
		
		// The worker starts before the dialog appears, so asyncHandler is normally ready by the
		// time the user taps confirm.
		prepareAsyncThread();
		super.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean flag = false;
		// Back closes the dialog and returns false, so the key is not reported as handled; other
		// keys get Dialog's default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(this.isShowing()){
				dismiss();
			}
		}
		else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	/**
	 * 弹出Toast提示消息
	 * 
	 * @param info
	 */
	public void makeToast(String info) {
		
		Toast.makeText(getContext(), info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Created while the dialog is constructed, so it binds to that thread's Looper, normally the
	 * UI thread, and runs the toast and dismiss calls there.
	 */
	public Handler mainHandler = new Handler() {

		public void handleMessage(Message msg) {
			
			String send_result = "";
			switch (msg.what) {
			
			case ASYNC_TASK_SHARE_TENCENT:
				send_result = msg.getData().getString("share_result");
				makeToast(send_result);
				// Closes, with the progress dialog, only when no later task is queued. Sina and
				// Renren results always arrive after Tencent's.
				if (!cboxSina.isChecked()
						&& !cboxRenren.isChecked()) {
					loading.dismiss();
					ShareBookDialog.this.dismiss();
				}
				break;
			case ASYNC_TASK_SHARE_SINA:
				send_result = msg.getData().getString("share_result");
				makeToast(send_result);
				if (!cboxRenren.isChecked()) {
					loading.dismiss();
					ShareBookDialog.this.dismiss();
				}
				break;
			// Renren is always the last service queued, so its result always closes both dialogs.
			case ASYNC_TASK_SHARE_RENREN:
				loading.dismiss();
				send_result = msg.getData().getString("share_result");
				makeToast(send_result);
				ShareBookDialog.this.dismiss();
				break;
				
			default:
				break;
			}
		};
	};

	/**
	 * Worker thread; taskId is the what it sends to mainHandler once its Handler exists.
	 */
	public class AsyncThread extends Thread {

		private int taskId;
		private IHandler taskHandler;

		public AsyncThread(int taskId) {

			this.taskId = taskId;
			taskHandler = new HttpHandler();
		}

		public void run() {

			this.setName("AsyncThread@SearchJourneyBookActivity");
			// Looper.prepare must come before the Handler below is created, because that Handler
			// binds to this thread's queue. Looper.loop then blocks until dismiss() quits it.
			Looper.prepare();
			asyncHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					if (msg.what == ASYNC_TASK_SHARE_TENCENT) {
						Log.i("RecordJourneyActivity",
								"asynchHandler send weibo to tencent ...");
						String result_str = "";
						// Blocking network call; the status is the feed content with the URL
						// appended directly, with no separator.
						result_str = WeiboUtils
								.shareToTencent(
										getContext(),
										getFeedContent() + getFeedUrl(),
										new String[] { imagePath });
						
						flurryLogShareBook("tencent");
						Message message = new Message();
						message.what = ASYNC_TASK_SHARE_TENCENT;
						Bundle data = new Bundle();
						data.putString("share_result", result_str);
						message.setData(data);
						mainHandler.sendMessage(message);
						
					} else if (msg.what == ASYNC_TASK_SHARE_SINA) {
						Log.i("RecordJourneyActivity",
								"asynchHandler send weibo to sina ...");
						String result_str = "";
						String status = getFeedContent() + getFeedUrl();
						result_str = WeiboUtils.shareToSina(status,
								getContext(), imagePath);
						flurryLogShareBook("sina");
						Message message = new Message();
						message.what = ASYNC_TASK_SHARE_SINA;
						Bundle data = new Bundle();
						data.putString("share_result", result_str);
						message.setData(data);
						mainHandler.sendMessage(message);
						
					} else if (msg.what == ASYNC_TASK_SHARE_RENREN) {
						
						Log.i("RecordJourneyActivity",
								"asynchHandler send weibo to renren ...");
						Log.i("RecordJourneyActivity", "> " + getFeedTitle());
						Log.i("RecordJourneyActivity", "> " + 
								getContext().getResources().getString(R.string.share_content_footer));
						Log.i("RecordJourneyActivity", "> " + getFeedContent());
						Log.i("RecordJourneyActivity", "> " + getFeedUrl());
						
						String result_str = "";
						// Renren gets title, a footer string resource, a fixed link and the
						// content as separate fields, without the feed URL or image.
						result_str = WeiboUtils.shareToRenren(
								getFeedTitle(), 
								getContext().getResources().getString(R.string.share_content_footer), 
								"http://www.share-site.example", 
								getFeedContent(),
								getContext());
						flurryLogShareBook("renren");
						Message message = new Message();
						message.what = ASYNC_TASK_SHARE_RENREN;
						Bundle data = new Bundle();
						data.putString("share_result", result_str);
						message.setData(data);
						mainHandler.sendMessage(message);
					}
				}
			};
			// Tells the main thread the worker is ready; the message has no effect there.
			mainHandler.sendEmptyMessage(taskId);
			Looper.loop();
		}
	}
	
	public String getFeedTitle() {
		return feedTitle;
	}

	public void setFeedTitle(String feedTitle) {
		this.feedTitle = feedTitle;
	}

	public String getFeedContent() {
		return feedContent;
	}

	public void setFeedContent(String feedContent) {
		this.feedContent = feedContent;
	}

	public String getFeedUrl() {
		return feedUrl;
	}

	public void setFeedUrl(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	public String getFeedMessage() {
		return feedMessage;
	}

	public void setFeedMessage(String feedMessage) {
		this.feedMessage = feedMessage;
	}
	
	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		Log.i("ShareBookDialog", "setImagePath: " + imagePath);
		this.imagePath = imagePath;
	}
	
	
}
