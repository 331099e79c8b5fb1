/*
 * Shows the signed-in user's journey books as a paged list and lets the user open, edit or delete
 * them. Each server request runs on a new AsyncThread with its own Looper. The worker installs
 * asyncHandler and tells mainHandler it is ready with an ASYNC_EVENT code. mainHandler answers
 * with the matching ASYNC_TASK code, and the worker makes the blocking HttpHandler call and
 * reports back with that same code. Requests pass through the shared params field and replies
 * through bookListMsg and delMsg, so each is set before its thread starts and read only after its
 * report arrives. Once books are loaded, bookList ends with one empty JourneyBook that the adapter
 * draws as the "more" button or a blank end row.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.frame.handler.HttpHandler;
import com.pelraria.dd.frame.handler.IHandler;
import com.pelraria.dd.frame.msg.CommonsMessageFilter;
import com.pelraria.dd.frame.msg.beans.BookListMessage;
import com.pelraria.dd.frame.msg.beans.CommonsMessage;
import com.pelraria.dd.frame.msg.model.JourneyBook;
import com.pelraria.dd.ui.util.CommonsListAdapter;
import com.pelraria.dd.ui.util.DialogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyJourneyBookActivity extends Activity {

	/**
	 * Backs the adapter directly, so every change here must be followed by notifyDataSetChanged on
	 * the main thread.
	 */
	private List<JourneyBook> bookList = new ArrayList<JourneyBook>();
	private CommonsListAdapter<JourneyBook> adapter;
	private ListViewCreater itemCreater;
	private ListView listView;
	private boolean isCancelFromLogin = false;
	
	/**
	 * Filled on the main thread and read by the worker when it submits, so a new load or delete
	 * clears and replaces it before its thread starts.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();
	/**
	 * The book whose delete is in flight, removed from bookList on success and reset to null
	 * afterwards.
	 */
	private JourneyBook delBook;
	
	private LinearLayout ddanCaution;
	private ProgressDialog loading;
	private BookListMessage bookListMsg;
	private CommonsMessage delMsg;
	/**
	 * Reassigned by each new worker thread and read on the main thread when mainHandler forwards a
	 * task.
	 */
	private Handler asyncHandler;
	/**
	 * The prepare event matches no case in mainHandler, so the worker started in onCreate makes no
	 * request and only installs asyncHandler.
	 */
	public final static int ASYNC_EVENT_PREPARE = 99;
	public final static int ASYNC_EVENT_GET_MY_BOOKS = 100;
	public final static int ASYNC_EVENT_DELETE_BOOK = 101;
	public final static int ASYNC_TASK_GET_BOOKS = 102;
	public final static int ASYNC_TASK_DELETE_BOOK = 103;
	public final static int ASYNC_TASK_INTERRUPT = 104;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_journey_book);

		loading = DialogFactory.getProgressDlg(this);
		loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog aborts the current worker's HttpHandler request from here, as
				// an interrupt message would wait behind the blocking request.
				((AsyncThread) asyncHandler.getLooper().getThread()).taskHandler.abort();
			}
		});
		
		ddanCaution = (LinearLayout) findViewById(R.id.dandanCaution);

		// prepare the view components
		prepareList();
		
		// The first page is not loaded here but by onResume, which always follows onCreate.
		prepareAsyncThread();
	}
	
	public void prepareAsyncThread() {
		// start thread
		Thread t = new AsyncThread(ASYNC_EVENT_PREPARE);
		t.start();
	}
	
	public void loadMyBooks(int begin, int pageSize) {
		params.clear();
		Log.i("xxxxxxxxxxxxx", Constants.USER_ID);
		params.add(new BasicNameValuePair("uid", Constants.USER_ID));
		// The first load passes 0 and the "more" button passes loaded count divided by page size,
		// so currrecord carries a page index rather than a record offset.
		params.add(new BasicNameValuePair("currrecord", "" + begin));
		params.add(new BasicNameValuePair("pagesize", "" + pageSize));
		
		// Each load starts a new AsyncThread, whose handler replaces asyncHandler before the event
		// is posted; the thread it replaces then ends.
		Thread t = new AsyncThread(ASYNC_EVENT_GET_MY_BOOKS);
		t.start();
		
		// Dismissed by mainHandler when the worker's report arrives, or cancelled by the user,
		// which aborts the request.
		loading.show();
	}
	
	public void deleteMyBook() {
		if (delBook != null) {
			params.clear();
			params.add(new BasicNameValuePair("roadid", delBook.getBookId() + ""));
			params.add(new BasicNameValuePair("action", "del"));

			Thread t = new AsyncThread(ASYNC_EVENT_DELETE_BOOK);
			t.start();
			
			loading.show();
		}
	}
	
	private void prepareList() {
		listView = (ListView) findViewById(R.id.myBookList);
		listView.setDivider(null);
		adapter = new CommonsListAdapter<JourneyBook>(this, bookList);
		itemCreater = new ListViewCreater();
		adapter.setViewCreater(itemCreater);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	public void handlerResponse() {
		// A short page means the server has no more, so the trailing row stops offering the "more"
		// button.
		if (bookListMsg.getBookList().size() < Constants.DEFAULT_DATA_PAGE_SIZE) {
			itemCreater.setAllLoaded(true);
		}
		
		// First page: the books go in, followed by the empty placeholder that marks the end row.
		if (bookListMsg.getBookList().size() > 0 && bookList.size() == 0) {
			bookList.addAll(bookListMsg.getBookList());
			bookList.add(new JourneyBook());
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
			ddanCaution.setVisibility(View.GONE);
		} else if (bookList.size() > 0 && bookListMsg.getBookList().size() >= 0) {
			bookList.remove(bookList.size() - 1);
			bookList.addAll(bookListMsg.getBookList());
			bookList.add(new JourneyBook());
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
			ddanCaution.setVisibility(View.GONE);
		} else if (bookList.size() < 1) {
			listView.setVisibility(View.GONE);
			TextView labelDDCaution = (TextView) findViewById(R.id.labelDDCaution);
			labelDDCaution.setText(getResources().getString(R.string.error_dd_no_book_data));
			ddanCaution.setVisibility(View.VISIBLE);
		}
	}
	
	public class ListViewCreater implements CommonsListAdapter.IViewCreater<JourneyBook> {
		private boolean isAllLoaded = false;
		
		/**
		 * Inflates a fresh row on every call instead of reusing convertView. The last position is
		 * the placeholder and never reads book data.
		 */
		public View createView(Context context, final List<JourneyBook> entryList, final int position,
				View convertView, ViewGroup parent) {
						
			LayoutInflater inflator = (LayoutInflater) MyJourneyBookActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) inflator.inflate(R.layout.my_journey_book_list_item,  null);
					
			if (position ==  entryList.size() - 1 && !isAllLoaded) {
				Button btnGetMore = new Button(context);
				btnGetMore.setLayoutParams(new LinearLayout.LayoutParams(
	                    LinearLayout.LayoutParams.FILL_PARENT,
	                    LinearLayout.LayoutParams.WRAP_CONTENT));
				btnGetMore.setText(getResources().getString(R.string.btn_more_list_item));
				layout.setPadding(5, 5, 5, 5);
				
				layout.removeAllViews();
				btnGetMore.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// With a page size of 10 and 20 books loaded, entryList holds 21 entries,
						// so begin is (21 - 1) / 10 = 2.
						loadMyBooks((entryList.size() - 1) / Constants.DEFAULT_DATA_PAGE_SIZE,
								Constants.DEFAULT_DATA_PAGE_SIZE);
					}
				});
				layout.addView(btnGetMore);
			} else if (position ==  entryList.size() - 1 && isAllLoaded) {
				layout.removeAllViews();
			} else {
				final JourneyBook book = entryList.get(position);
				
				TextView labelTitle = (TextView) layout.findViewById(R.id.labelMyBookTitle);
				labelTitle.setText(book.getTitle());
	
				Button btnEdit = (Button) layout.findViewById(R.id.btnEditMyBook);
				btnEdit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Appending "" makes the check work whatever type getIsMicro returns.
						if ((book.getIsMicro() + "").equals("0")) {
							// only local record could be editable
							makeToast(getResources().getString(R.string.local_book_edit_web));
						} else {
							Intent intent = new Intent(MyJourneyBookActivity.this, MyJourneyActivity.class);
							intent.putExtra("edited_book", (Serializable) entryList.get(position));
							
							MyJourneyBookActivity.this.startActivity(intent);
						}
					}
				});
				
				Button btnDelete = (Button) layout.findViewById(R.id.btnDeleteMyBook);
				btnDelete.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Recorded on the activity so the success branch of mainHandler knows
						// which entry to remove.
						delBook = entryList.get(position);
						deleteMyBook();
					}
				});
				
				layout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(MyJourneyBookActivity.this, JourneyBookDetailActivity.class);
						intent.putExtra("book_id", book.getBookId() + "");
						intent.putExtra("book_title", book.getTitle());
						MyJourneyBookActivity.this.startActivity(intent);
					}
				});
			}
	
			return layout;
		}

		public boolean isAllLoaded()
		{
			return isAllLoaded;
		}

		public void setAllLoaded(boolean isAllLoaded)
		{
			this.isAllLoaded = isAllLoaded;
		}
	}
	
	/**
	 * Execute async jobs
	 */
	public class AsyncThread extends Thread {
		private int taskId;
		private IHandler taskHandler;
		public AsyncThread(int id) {
			taskId = id;
			taskHandler = new HttpHandler();
		}
		
		public void run() {
			setName("AsyncThread@SearchJourneyBookActivity");
			Looper.prepare();
			// Kept so the previous worker can be retired only after the new handler is in place.
			Handler replaced = asyncHandler;
			
			asyncHandler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == ASYNC_TASK_GET_BOOKS) {
						// submit message to server
						bookListMsg = new BookListMessage();
						// Blocks this worker until the server answers or the request is aborted;
						// bookListMsg is read on the main thread only after the notification
						// below.
						taskHandler.submitData(params, bookListMsg, "/client/roadbook/MyRoadBook.aspx", MyJourneyBookActivity.this);
						
						// notify activity
						mainHandler.sendEmptyMessage(ASYNC_TASK_GET_BOOKS);
					} else if (msg.what == ASYNC_TASK_DELETE_BOOK) {
						// submit message to server
						delMsg = new CommonsMessage();
						taskHandler.submitData(params, delMsg, "/client/roadbook/roadbook.aspx", MyJourneyBookActivity.this);
						
						// notify activity
						mainHandler.sendEmptyMessage(ASYNC_TASK_DELETE_BOOK);						
					} else if (msg.what == ASYNC_TASK_INTERRUPT) {
						taskHandler.abort();
					}
				}
			};
			// The worker this one replaces quits once it has handled what it was sent.
			Utils.quitWhenIdle(replaced);
			
			
			// Sent only after asyncHandler points at this thread's handler, so mainHandler
			// forwards the task here and not to the replaced worker.
			mainHandler.sendEmptyMessage(taskId);
			
			// Blocks until this looper is quit, by the next worker's replacement or by onDestroy.
			Looper.loop();
		}
	}
	
	public Handler mainHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// The worker reporting ready for a load gets the actual request to run on its own
			// thread.
			case ASYNC_EVENT_GET_MY_BOOKS: {
				asyncHandler.sendEmptyMessage(ASYNC_TASK_GET_BOOKS);
				break;
			}
			
			case ASYNC_EVENT_DELETE_BOOK: {
				asyncHandler.sendEmptyMessage(ASYNC_TASK_DELETE_BOOK);
				break;
			}

			case ASYNC_TASK_GET_BOOKS: {
				loading.dismiss();
				
				CommonsMessageFilter filter = new CommonsMessageFilter();
				// On failure, an already filled list stays as it is; only an empty list shows the
				// caution with the server's error text.
				if (!filter.doFilter(MyJourneyBookActivity.this, bookListMsg)) {
					if (bookList.size() < 1) {
						listView.setVisibility(View.GONE);
						TextView labelDDCaution = (TextView) findViewById(R.id.labelDDCaution);
						labelDDCaution.setText(bookListMsg.getMsgHead().getErrorInfo() + " \n " + getResources().getString(R.string.error_dd_no_book_data));
						ddanCaution.setVisibility(View.VISIBLE);
					}
				} else {
					handlerResponse();
				}
				
				break;
				
			}
			
			case ASYNC_TASK_DELETE_BOOK: {
				loading.dismiss();
				
				CommonsMessageFilter filter = new CommonsMessageFilter();
				if (!filter.doFilter(MyJourneyBookActivity.this, delMsg)) {
					makeToast(getResources().getString(R.string.delete_my_book_failed));
				} else {
					makeToast(getResources().getString(R.string.delete_my_book_success));
					// Removes by element, so the placeholder and other rows keep their order.
					bookList.remove(delBook);
					adapter.notifyDataSetChanged();
					delBook = null;
				}
				
				break;
				
			}
			
			}
		}
	};
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A non-OK result from a launched activity makes the next onResume skip its reload once.
		if(resultCode != RESULT_OK) {
			isCancelFromLogin = true;
		}

		Log.i("MyJourneyActivity", "onResume ...");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Skips super.onKeyDown and reports the back key unhandled, so no back handling from the
		// base onKeyDown runs here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDestroy() {
		// Only the current worker's looper is quit here; earlier workers were already handed to
		// Utils.quitWhenIdle, and asyncHandler is null if no worker has run yet.
		if (asyncHandler != null) {
			asyncHandler.getLooper().quit();
		}
		
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Every normal return to this screen, such as after editing or viewing a book, drops the
		// list and the placeholder and reloads from page 0 with paging reset.
		if (!isCancelFromLogin) {
			bookList.clear();
			adapter.notifyDataSetChanged();
			itemCreater.setAllLoaded(false);
			
			loadMyBooks(0, Constants.DEFAULT_DATA_PAGE_SIZE);
		} else {
			isCancelFromLogin = false;
		}
	}

	public void makeToast(String info) {
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}
}
