/*
 * Collects a road-book record from a form, posts it to the server on a worker thread and, on
 * success, opens a share dialog. show fills the form from the JourneyBook given to setJourneyBook
 * and starts a looper thread; Confirm validates, builds params and starts another AsyncThread
 * whose handler runs the HTTP submit. Control passes by messages: each AsyncThread posts its task
 * id to mainHandler, mainHandler posts SAVE_BOOKS to asyncHandler, and the worker posts SAVE_BOOKS
 * back once saveMsg is filled. asyncHandler, params, saveMsg and journeyIdArray are shared by the
 * main thread and the newest worker.
 */
package com.pelraria.dd.ui.custom;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.frame.handler.HttpHandler;
import com.pelraria.dd.frame.handler.IHandler;
import com.pelraria.dd.frame.msg.CommonsMessageFilter;
import com.pelraria.dd.frame.msg.beans.SaveBookMessage;
import com.pelraria.dd.frame.msg.model.Journey;
import com.pelraria.dd.frame.msg.model.JourneyBook;
import com.pelraria.dd.ui.MyJourneyActivity;
import com.pelraria.dd.ui.R;
import com.pelraria.dd.ui.util.DialogFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CustomDialogSaveBook extends Dialog implements View.OnClickListener {

	private Activity activity;
	private JourneyBook journeyBook;
	/**
	 * Journey ids in list order, filled by saveBook and later passed to Utils.getShareBookPicPath
	 * for the share image; null until the first save.
	 */
	private String[] journeyIdArray;

	private EditText inputOrigin, inputDestination;
	private EditText inputDays, inputMileage;
	private EditText inputSummarize, inputContent;
	private Button btnConfirm, btnCancel;
	private ProgressDialog loading;

	private SaveBookMessage saveMsg;
	/**
	 * Rebuilt by saveBook on the main thread before the worker starts, then read by the worker
	 * inside submitData.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	private static final int ASYNC_EVENT_PREPARE = 99;
	private static final int ASYNC_EVENT_START_ASYNC = 100;
	private static final int ASYNC_EVENT_SAVE_BOOKS = 101;
	private static final int ASYNC_EVENT_INTERRUPT = 102;

	/**
	 * Handler on the newest AsyncThread's looper; assigned from that worker thread and null until
	 * the first thread has run.
	 */
	private Handler asyncHandler;
	private AsyncThread asyncThread;
	/**
	 * Built during construction with no looper argument, so it is bound to the constructing
	 * thread's looper, the UI thread for a dialog; it receives task ids and the save result.
	 */
	public Handler mainHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by the AsyncThread started in saveBook after it installed its handler, so
			// asyncHandler here is that thread's handler and the save runs there.
			case ASYNC_EVENT_START_ASYNC: {
				asyncHandler.sendEmptyMessage(ASYNC_EVENT_SAVE_BOOKS);
				break;
			}
			// Posted by the worker after submitData returns, with saveMsg already filled.
			case ASYNC_EVENT_SAVE_BOOKS: {
				loading.dismiss();
				// A true result from CommonsMessageFilter counts as success; on false only the
				// failure toast is shown and the dialog stays open for another try.
				if (new CommonsMessageFilter().doFilter(activity, saveMsg)) {
					makeToast(getContext().getResources().getString(R.string.save_book_success));
					// This cast requires the dialog to have been created with a MyJourneyActivity;
					// any other Activity throws ClassCastException here.
					MyJourneyActivity parent = (MyJourneyActivity) activity;
					parent.clearSelected();
					dismiss();
					// The form fields stay readable after dismiss, so the share dialog takes its
					// title from the summary and both message and content from the content field.
					ShareBookDialog shareDlg = new ShareBookDialog(activity);
					shareDlg.setFeedTitle(inputSummarize.getText().toString());
					shareDlg.setFeedMessage(inputContent.getText().toString());
					shareDlg.setFeedContent(inputContent.getText().toString());
					shareDlg.setFeedUrl(saveMsg.getBookUrl());
					shareDlg.setImagePath(Utils.getShareBookPicPath(journeyIdArray));
					shareDlg.show();
				} else {
					makeToast(getContext().getResources().getString(R.string.save_book_failed));
				}
				break;
			}
			}
		}
	};

	/**
	 * context must be an Activity: it is cast at once and later used for toasts and as the share
	 * dialog's owner.
	 */
	public CustomDialogSaveBook(Context context) {
		super(context, R.style.act_dlg_style);
		activity = (Activity) context;
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(inflater);
		LinearLayout dialogContent = (LinearLayout) layoutInflater.inflate(R.layout.dialog_save_book, null);
		setContentView(dialogContent);

		// initWidget runs after setContentView because findViewById searches the content just set.
		initWidget();
	}

	/***
	 * 启动异步线程
	 */
	public void prepareAsyncThread() {
		// The PREPARE id has no case in mainHandler, so this thread only sets up asyncHandler.
		// Each AsyncThread replaces asyncHandler with one on its own looper and ends the one it
		// replaces.
		new AsyncThread(ASYNC_EVENT_PREPARE).start();
	}

	/**
	 * 初始化窗口组件
	 */
	public void initWidget() {
		btnConfirm = (Button) findViewById(R.id.btnSaveConfirm);
		btnConfirm.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.btnSaveCancel);
		btnCancel.setOnClickListener(this);

		inputOrigin = (EditText) findViewById(R.id.inputSaveOrigin);
		inputDestination = (EditText) findViewById(R.id.inputSaveTarget);
		inputDays = (EditText) findViewById(R.id.inputSaveDays);
		inputMileage = (EditText) findViewById(R.id.inputSaveMileage);
		inputSummarize = (EditText) findViewById(R.id.inputSaveSummarize);
		inputContent = (EditText) findViewById(R.id.inputSaveContent);

		// One progress dialog is created here and reused for every save.
		loading = DialogFactory.getProgressDlg(getContext());
		// Cancelling the progress dialog aborts the save request from this thread, as the worker is
		// blocked in submitData. The aborted save ends with an error head, handled as a failed save.
		loading.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				asyncThread.taskHandler.abort();
			}
		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSaveConfirm: {
			// saveBook checks the form again itself, so this outer check only gates the call.
			if (checkForms()) {
				saveBook();
			}
			break;
		}
		case R.id.btnSaveCancel: {
			dismiss();
			break;
		}
		}
	}

	/**
	 * Precondition: setJourneyBook was called with a book whose journey list is non-empty; show
	 * calls this, so an unset book throws NullPointerException and an empty list fails on get(0).
	 */
	public void fillForms() {
		Journey firstJourney = journeyBook.getJourneyList().get(0);
		Journey lastJourney = journeyBook.getJourneyList().get(journeyBook.getJourneyList().size() - 1);
		// Origin and destination are the wayto of the first and last journeys; with one journey
		// both are the same place.
		String destination = lastJourney.getWayto();
		String origin = firstJourney.getWayto();
		inputOrigin.setText(origin);
		inputDestination.setText(destination);

		// Days come from Utils.getDays with the last date passed first; the same number goes into
		// the summary below.
		int days = Utils.getDays(lastJourney.getWaydate(), firstJourney.getWaydate());
		inputDays.setText("" + days);

		inputMileage.setText(journeyBook.getMileage());
		// Parts are joined with no separators: the from text, place A, the to text, place B, 3 and
		// the day-count text, so any spacing comes only from the string resources.
		StringBuffer sb = new StringBuffer();
		sb.append(getContext().getString(R.string.save_book_from));
		sb.append(firstJourney.getWayto());
		sb.append(getContext().getString(R.string.save_book_to));
		sb.append(lastJourney.getWayto());
		sb.append(days);
		sb.append(getContext().getString(R.string.save_book_day_count));
		inputSummarize.setText(sb.toString());

		inputContent.setText(journeyBook.getContent());
	}

	/**
	 * 表单校验
	 * 
	 * @return boolean 如果表单中的必填项已满足条件，则返回true；否则返回false
	 */
	public boolean checkForms() {
		// Fields are checked top to bottom and only the first empty one is reported; text must be
		// exactly empty to fail, so a field of spaces passes.
		boolean valid = false;

		if ("".equals(inputOrigin.getText().toString())) {
			makeToast(getContext().getResources().getString(R.string.save_book_origin_empty));
		} else if ("".equals(inputDestination.getText().toString())) {
			makeToast(getContext().getResources().getString(R.string.save_book_target_empty));
		} else if ("".equals(inputDays.getText().toString())) {
			makeToast(getContext().getResources().getString(R.string.save_book_days_empty));
		} else if ("".equals(inputMileage.getText().toString())) {
			makeToast(getContext().getResources().getString(R.string.save_book_mileage_empty));
		} else if ("".equals(inputSummarize.getText().toString())) {
			makeToast(getContext().getResources().getString(R.string.save_book_sumerize_empty));
		} else if ("".equals(inputContent.getText().toString())) {
			makeToast(getContext().getResources().getString(R.string.save_book_content_empty));
		} else {
			valid = true;
		}
		return valid;
	}

	/***
	 * 攻略存档，提交到后台保存
	 */
	public void saveBook() {
		// Checks again since saveBook is public; when it fails nothing is sent and a toast already
		// names the empty field.
		if (checkForms()) {
			params.clear();
			// roadid is added only when the book has a nonzero id; otherwise the request carries
			// no roadid.
			if (journeyBook.getBookId() != 0 && !"".equals(journeyBook.getBookId())) {
				params.add(new BasicNameValuePair("roadid", String.valueOf(journeyBook.getBookId())));
			}

			StringBuffer idSB = new StringBuffer(), pathSB = new StringBuffer();
			int size = journeyBook.getJourneyList().size();
			// A fresh array per save, read later when the share dialog's image path is built.
			journeyIdArray = new String[size];
			for (int i = 0; i < size; i++) {
				Journey journey = journeyBook.getJourneyList().get(i);

				idSB.append(journey.getId());
				journeyIdArray[i] = journey.getId();

				pathSB.append(journey.getWayto());

				// Separators go between items only: ids 5, 7, 9 with places A, B, C give idlist
				// "5,7,9" and wayto "A-B-C".
				if (i != size - 1) {
					idSB.append(",");
					pathSB.append("-");
				}
				Log.i("CustomDialogSaveBook", journey.getWayto());
			}
			Log.i("CustomDialogSaveBook", pathSB.toString());
			Log.i("CustomDialogSaveBook", idSB.toString());

			params.add(new BasicNameValuePair("uid", Constants.USER_ID));
			params.add(new BasicNameValuePair("idlist", idSB.toString()));
			params.add(new BasicNameValuePair("wayto", pathSB.toString()));
			params.add(new BasicNameValuePair("departure", inputOrigin.getText().toString()));
			params.add(new BasicNameValuePair("destination", inputDestination.getText().toString()));
			params.add(new BasicNameValuePair("mileage", inputMileage.getText().toString()));
			params.add(new BasicNameValuePair("days", inputDays.getText().toString()));
			params.add(new BasicNameValuePair("title", inputSummarize.getText().toString()));
			params.add(new BasicNameValuePair("contents", inputContent.getText().toString()));
			params.add(new BasicNameValuePair("ismicro", "1"));
			// Kept in a field so the cancel listener can abort this thread's taskHandler; the new
			// thread replaces asyncHandler and then posts START_ASYNC.
			asyncThread = new AsyncThread(ASYNC_EVENT_START_ASYNC);
			asyncThread.start();
			// The progress dialog is shown after start, so the worker may already be running;
			// cancelling it before the reply takes the abort path set in initWidget.
			loading.show();
		}
	}

	/**
	 * setJourneyBook must come first, since fillForms reads the book; each show starts a new
	 * looper thread.
	 */
	public void show() {
		prepareAsyncThread();
		fillForms();
		super.show();
	}

	public void dismiss() {
		// asyncHandler is null if the dialog was never shown. Quitting ends the latest worker
		// thread; each earlier one was ended by the thread that replaced it.
		if (asyncHandler != null) {
			asyncHandler.getLooper().quit();
		}
		super.dismiss();
	}

	/**
	 * back key 时关闭窗口，并返回false
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isShowing()) {
				dismiss();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	public JourneyBook getJourneyBook() {
		return journeyBook;
	}

	public void setJourneyBook(JourneyBook journeyBook) {
		this.journeyBook = journeyBook;
	}

	public void makeToast(String info) {
		// Toasts use the owning activity as their context.
		Toast.makeText(activity, info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Posts taskId to mainHandler once its own handler exists, then loops until dismiss, or the
	 * next AsyncThread, quits it.
	 */
	public class AsyncThread extends Thread {

		private int taskId;
		/**
		 * Each thread gets its own HttpHandler, so abort touches only that thread's request.
		 */
		private IHandler taskHandler;

		public AsyncThread(int taskId) {
			this.taskId = taskId;
			taskHandler = new HttpHandler();
		}

		public void run() {
			setName("AsyncThread@SearchJourneyBookActivity");
			Looper.prepare();
			// The old handler is captured so its looper can be ended, and asyncHandler is set
			// before taskId is posted so mainHandler finds the new handler.
			Handler replaced = asyncHandler;
			asyncHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Messages run one at a time on this looper, so an INTERRUPT queued behind a
					// save runs only after submitData returns.
					if (msg.what == ASYNC_EVENT_SAVE_BOOKS) {
						saveMsg = new SaveBookMessage();
						// Blocks this worker until the request ends or is aborted; saveMsg is
						// replaced per request, so mainHandler reads the latest save's reply.
						taskHandler.submitData(params, saveMsg, "/client/journey/savetoroadbook.aspx", activity);
						mainHandler.sendEmptyMessage(ASYNC_EVENT_SAVE_BOOKS);
					} else if (msg.what == ASYNC_EVENT_INTERRUPT) {
						taskHandler.abort();
					}
				}
			};
			// The worker this one replaces quits once it has handled what it was sent.
			Utils.quitWhenIdle(replaced);
			// Posted only after asyncHandler is set, so START_ASYNC reaches this thread's handler;
			// mainHandler ignores PREPARE.
			mainHandler.sendEmptyMessage(taskId);
			Looper.loop();
		}
	}
}
