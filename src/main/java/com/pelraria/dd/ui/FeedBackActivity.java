/*
 * Sends the user's feedback text to the server on a background looper thread, together with an
 * optional checked e-mail and the user id, and reports the result in a toast. onCreate starts the
 * worker, which sets asyncHandler. sendFeedBack fills the shared params list on the UI thread and
 * then messages the worker, which submits the list over HTTP into respMsg and messages mainHandler
 * back. handleResponse then reads respMsg on the UI thread to choose between the success toast and
 * the server's error text.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.frame.handler.HttpHandler;
import com.pelraria.dd.frame.handler.IHandler;
import com.pelraria.dd.frame.msg.CommonsMessageFilter;
import com.pelraria.dd.frame.msg.beans.CommonsMessage;
import com.pelraria.dd.ui.util.DialogFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedBackActivity extends Activity {

	public static final int ASYNC_EVENT_SEND_FEED = 101;

	/**
	 * Shared form fields: rebuilt by sendFeedBack on the UI thread and read by the worker when it
	 * handles ASYNC_EVENT_SEND_FEED.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	private ProgressDialog loading;

	private Handler asyncHandler;
	private Button btnReturn;
	private EditText  inputMail;
	private EditText  inputFeedBack;
	private Button    btnSend;

	/**
	 * A new message is created for each submission, so handleResponse reads the reply to the
	 * latest send.
	 */
	private CommonsMessage respMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feed_back);

		btnReturn = (Button) findViewById(R.id.btnReturnBack);
		btnReturn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FeedBackActivity.this.finish();
			}
		});

		inputMail = (EditText)findViewById(R.id.inputFeedBackMail);
		inputFeedBack = (EditText)findViewById(R.id.inputFeedBack);
		btnSend = (Button)findViewById(R.id.btnSendFeedBack);
		btnSend.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				sendFeedBack();
			}
		});

		loading = DialogFactory.getProgressDlg(this);
		new AsyncThread().start();
	}

	private void sendFeedBack(){
		// Cleared first so fields from an earlier send, such as an e-mail the user has since
		// removed, are not sent again.
		this.params.clear();

		String email = inputMail.getText().toString();
		// A blank e-mail is allowed and simply left out; a non-blank one must pass
		// Utils.checkUserName or nothing is sent. Example: no e-mail, the text "hi" and a
		// non-empty USER_ID give the params uid and content.
		if(email != null && !"".equals(email)){
			if(!Utils.checkUserName(email)){
				makeToast(getResources().getString(R.string.toast_email_wrong));
				return;
			}
			this.params.add(new BasicNameValuePair("email", email));
		}

		String feedMsg = inputFeedBack.getText().toString();
		if(!"".equals(feedMsg)){
			if(!"".equals(Constants.USER_ID)){
				this.params.add(new BasicNameValuePair("uid", Constants.USER_ID));
			}
			this.params.add(new BasicNameValuePair("content", feedMsg));
			// The dialog is shown after the message is queued; mainHandler dismisses it when the
			// worker is done.
			asyncHandler.sendEmptyMessage(ASYNC_EVENT_SEND_FEED);
			loading.show();
		}else{
			makeToast(getResources().getString(R.string.toast_feed_empty));
		}
	}

    public class AsyncThread extends Thread{
		@Override
	    public void run() {
	    	setName("AsyncThread@SearchJourneyBookActivity");
	    	Looper.prepare();

	    	asyncHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					IHandler handler;
					switch(msg.what){
					case ASYNC_EVENT_SEND_FEED:
						FeedBackActivity.this.respMsg = new CommonsMessage();
						handler = new HttpHandler();
						// Runs on the worker thread, so the blocking HTTP call does not hold up
						// the UI.
						handler.submitData(params, FeedBackActivity.this.respMsg, "/client/guestbook/guestbook.aspx", FeedBackActivity.this);
						// Sent after submitData returns, so respMsg is filled before the UI thread
						// reads it.
						mainHandler.sendEmptyMessage(ASYNC_EVENT_SEND_FEED);
						break;
					}
				}
	    	};

	    	Looper.loop();
	    }
	}

    public Handler mainHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case ASYNC_EVENT_SEND_FEED:
				loading.dismiss();
				handleResponse();
				break;
			}
		}
    };

    private void handleResponse(){
    	CommonsMessageFilter filter = new CommonsMessageFilter();
		// On success only the feedback box is cleared; the e-mail stays for the next message.
		if(filter.doFilter(FeedBackActivity.this, this.respMsg)){
			makeToast(getResources().getString(R.string.send_feed_success));
			this.inputFeedBack.setText("");
		}else{
			makeToast(this.respMsg.getMsgHead().getErrorInfo());
		}
    }

    private void makeToast(String caution){
    	Toast.makeText(this, caution, Toast.LENGTH_LONG).show();
    }

    @Override
	public void onDestroy() {
		if(asyncHandler != null){
			// Stops the worker's message loop so its thread can end along with the activity.
			asyncHandler.getLooper().quit();
		}
		super.onDestroy();
	}
}
