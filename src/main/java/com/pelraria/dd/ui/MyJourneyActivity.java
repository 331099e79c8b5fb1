/*
 * Shows the user's journeys, fetched page by page from a server, and lets them tick journeys and
 * save them into a book through a dialog; when started with an "edited_book" extra it edits that
 * book instead, preselecting its journeys. Network calls run on a worker thread with its own
 * Looper, and results come back as message ids to mainHandler on the UI thread. The worker reads
 * shared fields such as params and journeyBook and writes journeysMsg and bookDetailMsg.
 * mainHandler then reads those fields. journeyList always ends with an empty sentinel Journey, and
 * the last row draws from it as a "more" button or a blank row.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.commons.JourneyAttachSerialize;
import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.frame.handler.HttpHandler;
import com.pelraria.dd.frame.handler.IHandler;
import com.pelraria.dd.frame.msg.CommonsMessageFilter;
import com.pelraria.dd.frame.msg.beans.BookDetailMessage;
import com.pelraria.dd.frame.msg.beans.JourneysMessage;
import com.pelraria.dd.frame.msg.model.Journey;
import com.pelraria.dd.frame.msg.model.JourneyBook;
import com.pelraria.dd.ui.custom.CustomDialogSaveBook;
import com.pelraria.dd.ui.util.CommonsListAdapter;
import com.pelraria.dd.ui.util.DialogFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MyJourneyActivity extends Activity {
	/**
	 * The ASYNC_EVENT ids are sent to mainHandler by a new worker to start work. The ASYNC_TASK
	 * ids go to the worker as requests and come back to mainHandler as replies.
	 */
	public final static int ASYNC_EVENT_PREPARE = 99;
	public final static int ASYNC_EVENT_HD_READY = 100;
	public final static int ASYNC_EVENT_BOOK_JOURNEY = 101;
	public final static int ASYNC_TASK_GET_JOURNEYS = 102;
	public final static int ASYNC_TASK_GET_BOOK_DETAIL = 103;
	public final static int ASYNC_TASK_INTERRUPT = 104;

	/**
	 * Backs the adapter. Once data has loaded, the last element is a placeholder Journey rather
	 * than real data.
	 */
	private List<Journey> journeyList = new ArrayList<Journey>();
	/**
	 * Journeys ticked in tidy mode. Membership is checked with contains, so it relies on
	 * Journey.equals.
	 */
	private List<Journey> selectList = new ArrayList<Journey>();;

	private CommonsListAdapter<Journey> adapter;
	private ListItemCreater itemCreater;
	private ListView listView;
	private LinearLayout ddanCaution;
	private ProgressDialog loading;
	private CustomDialogSaveBook dialogSaveBook;
	private Button btnTidy;
	private Button btnSave;
	private Button btnReturn;
	private JourneysMessage journeysMsg;
	private BookDetailMessage bookDetailMsg;
	private Handler asyncHandler;
	private boolean isTidy = false;
	private boolean isEdit = false;
	private JourneyBook journeyBook;
	private TextView labelTitle;

	private boolean isCancelFromLogin = false;
	/**
	 * Request parameters for the journey list. getJourneys fills them on the UI thread before the
	 * worker that reads them is started.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	/**
	 * Runs on the UI thread. It turns worker replies into view updates and forwards start events
	 * to whichever worker asyncHandler currently points at.
	 */
	public Handler mainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ASYNC_EVENT_PREPARE:
				// The prepare event comes from the worker started in onCreate, and the book detail
				// is only needed in edit mode.
				if (isEdit) {
					loading.setMessage(getResources().getString(R.string.loading_get_edit_book));
					loading.show();
					asyncHandler.sendEmptyMessage(ASYNC_TASK_GET_BOOK_DETAIL);
				}
				break;
			case ASYNC_EVENT_HD_READY:
				// The worker started by getJourneys reports ready here, and only then is the
				// request posted to it, once its asyncHandler has been assigned.
				asyncHandler.sendEmptyMessage(ASYNC_TASK_GET_JOURNEYS);
				break;
			case ASYNC_TASK_GET_JOURNEYS:
				loading.dismiss();
				if (new CommonsMessageFilter().doFilter(MyJourneyActivity.this, journeysMsg)) {
					// A short page means the server has nothing more, so the last row stops
					// offering "more".
					if (journeysMsg.getJourneyList().size() < Constants.DEFAULT_DATA_PAGE_SIZE) {
						itemCreater.setAllLoaded(true);
					}
					/* refresh adapter data set */
					if (journeyList.size() == 0 && journeysMsg.getJourneyList().size() > 0) {
						journeyList.addAll(journeysMsg.getJourneyList());
						journeyList.add(new Journey());
						adapter.notifyDataSetChanged();

						ddanCaution.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else if (journeyList.size() > 0 && journeysMsg.getJourneyList().size() >= 0) {
						journeyList.remove(journeyList.size() - 1);
						journeyList.addAll(journeysMsg.getJourneyList());
						journeyList.add(new Journey());
						adapter.notifyDataSetChanged();

						ddanCaution.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.GONE);
						TextView labelDDCaution = (TextView) findViewById(R.id.labelDDCaution);
						labelDDCaution.setText(getResources().getString(R.string.error_dd_no_journey_data));
						ddanCaution.setVisibility(View.VISIBLE);
					}

					/***
					 * exception handle
					 */
				} else {
					// A failed later page keeps the rows already shown. The error text appears
					// only when nothing has loaded yet.
					if (journeyList.size() < 1) {
						listView.setVisibility(View.GONE);
						TextView labelDDCaution = (TextView) findViewById(R.id.labelDDCaution);
						labelDDCaution.setText(journeysMsg.getMsgHead().getErrorInfo() + " \n "
								+ getResources().getString(R.string.error_dd_no_journey_data));
						ddanCaution.setVisibility(View.VISIBLE);

					}
				}
				break;
			case ASYNC_TASK_GET_BOOK_DETAIL:
				loading.dismiss();
				// Restore the dialog message for later journey loads after the edit-book message was
				// shown.
				loading.setMessage(getResources().getString(R.string.dlg_loading));
				if (new CommonsMessageFilter().doFilter(MyJourneyActivity.this, bookDetailMsg)) {
					// Preselects the book's journeys. Refreshing the adapter redraws the
					// checkboxes as checked.
					selectList.addAll(bookDetailMsg.getJourneyList());
					adapter.notifyDataSetChanged();
				} else {
					makeToast(getResources().getString(R.string.edit_book_get_detail_failed));
				}
				break;
			default:
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_journey);

		loading = DialogFactory.getProgressDlg(this);
		// Cancelling the progress dialog stops the current worker's Looper, so a reply it has not
		// yet sent is dropped.
		loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				asyncHandler.getLooper().quit();
			}
		});
		dialogSaveBook = new CustomDialogSaveBook(this);

		initComponents();
		prepareAsyncThread();
	}

	/**
	 * Each instance is a fresh worker thread. It installs its own Handler in asyncHandler, retires
	 * the previous worker, then sends taskId to mainHandler to say it is ready.
	 */
	public class AsyncThread extends Thread {

		private int taskId;
		private IHandler taskHandler;

		public AsyncThread(int taskId) {
			this.taskId = taskId;
			this.taskHandler = new HttpHandler();
		}

		@Override
		public void run() {
			setName("AsyncThread@SearchJourneyBookActivity");
			// The Looper must be prepared before the new Handler is created, because the Handler
			// binds to this thread's Looper.
			Looper.prepare();
			// Keeps the old handler so its worker can be stopped after the swap.
			Handler replaced = asyncHandler;

			asyncHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					// submitData runs synchronously on this thread, so the reply is sent only
					// after bookDetailMsg has been filled.
					if (msg.what == ASYNC_TASK_GET_BOOK_DETAIL) {
						List<NameValuePair> detailParams = new ArrayList<NameValuePair>();
						detailParams.add(new BasicNameValuePair("id", String.valueOf(journeyBook.getBookId())));
						bookDetailMsg = new BookDetailMessage();
						taskHandler.submitData(detailParams, bookDetailMsg, "/client/roadbook/getinfo.aspx",
								MyJourneyActivity.this);
						mainHandler.sendEmptyMessage(ASYNC_TASK_GET_BOOK_DETAIL);
					} else if (msg.what == ASYNC_TASK_GET_JOURNEYS) {
						journeysMsg = new JourneysMessage();
						taskHandler.submitData(params, journeysMsg, "/client/journey/",
								MyJourneyActivity.this);
						mainHandler.sendEmptyMessage(ASYNC_TASK_GET_JOURNEYS);
					}
				}

			};
			// The worker this one replaces quits once it has handled what it was sent.
			Utils.quitWhenIdle(replaced);

			// This must come after asyncHandler is replaced, since mainHandler answers by posting
			// to asyncHandler.
			mainHandler.sendEmptyMessage(taskId);

			// Blocks this thread handling messages until its Looper is quit by the dialog cancel,
			// by the next worker or by onDestroy.
			Looper.loop();
		}

	}

	public void prepareAsyncThread() {

		new AsyncThread(ASYNC_EVENT_PREPARE).start();

	}

	private void initComponents() {

		btnTidy = (Button) findViewById(R.id.btnTidyUp);
		btnTidy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tidy mode makes createView show checkboxes. The adapter refresh redraws every
				// row.
				isTidy = true;
				adapter.notifyDataSetChanged();
				btnTidy.setVisibility(View.GONE);
				btnSave.setVisibility(View.VISIBLE);
				btnReturn.setVisibility(View.VISIBLE);
			}
		});

		btnSave = (Button) findViewById(R.id.btnSaveBook);
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A book needs at least one selected journey.
				if (selectList.size() < 1) {
					makeToast(getResources().getString(R.string.save_book_no_journey));
				} else {
					if (isEdit) {
						// In edit mode the existing book keeps its identity, and only its journey
						// list is replaced by the sorted selection.
						journeyBook.getJourneyList().clear();
						journeyBook.getJourneyList().addAll(getSelectedAndSortedJourneys());
						dialogSaveBook.setJourneyBook(journeyBook);
						flurryLogEditBook();
					} else {
						// A new book is built from the selection. addAll copies the references, so
						// later changes to selectList do not alter it.
						journeyBook = new JourneyBook();
						journeyBook.getJourneyList().clear();
						journeyBook.getJourneyList().addAll(getSelectedAndSortedJourneys());
						dialogSaveBook.setJourneyBook(journeyBook);
						flurryLogTidyBook();
					}
					dialogSaveBook.show();
				}
			}
		});

		btnReturn = (Button) findViewById(R.id.btnReturnBack);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* finish edit DD */
				if (isEdit) {
					finish();
				} else {
					// Leaving tidy mode hides the checkboxes, but selectList keeps its entries, so
					// they reappear checked when tidy mode returns.
					isTidy = false;
					adapter.notifyDataSetChanged();
					btnReturn.setVisibility(View.GONE);
					btnSave.setVisibility(View.GONE);
					btnTidy.setVisibility(View.VISIBLE);
				}
			}
		});

		ddanCaution = (LinearLayout) findViewById(R.id.dandanCaution);
		listView = (ListView) findViewById(R.id.myJourneyList);
		listView.setDivider(null);
		adapter = new CommonsListAdapter<Journey>(MyJourneyActivity.this, journeyList);
		itemCreater = new ListItemCreater();
		adapter.setViewCreater(itemCreater);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		// Edit mode opens straight into tidy mode with save and return showing. The book detail is
		// loaded later by the prepare event.
		if (getIntent().hasExtra("edited_book")) {
			journeyBook = (JourneyBook) getIntent().getSerializableExtra("edited_book");
			labelTitle = (TextView) findViewById(R.id.myJourneyTitle);
			labelTitle.setText(getResources().getText(R.string.edit_book_title));
			isEdit = true;
			isTidy = true;

			btnReturn.setVisibility(View.VISIBLE);
			btnTidy.setVisibility(View.GONE);
			btnSave.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Builds each row of the journey list. The last row is either a "more" button or empty,
	 * depending on isAllLoaded. A new view is inflated on every call and convertView is not
	 * reused.
	 */
	public class ListItemCreater implements CommonsListAdapter.IViewCreater<Journey> {

		private boolean isAllLoaded;

		public View createView(Context context, final List<Journey> entryList, final int position,
				View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.my_journey_list_item, null);
			// The last entry is the sentinel, so this row holds the "more" button in place of
			// journey fields.
			if (position == entryList.size() - 1 && !isAllLoaded) {
				Button btnGetMore = new Button(context);
				btnGetMore.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				btnGetMore.setText(getResources().getString(R.string.btn_more_list_item));
				linearLayout.setPadding(5, 5, 5, 5);
				linearLayout.removeAllViews();

				btnGetMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The first argument counts pages already loaded, excluding the sentinel.
						// With a page size of 10 and 20 loaded plus the sentinel, (21 - 1) / 10
						// gives 2.
						getJourneys((entryList.size() - 1) / Constants.DEFAULT_DATA_PAGE_SIZE,
								Constants.DEFAULT_DATA_PAGE_SIZE);
					}
				});
				linearLayout.addView(btnGetMore);
			} else if (position == entryList.size() - 1 && isAllLoaded) {
				/* add nothing */
				linearLayout.removeAllViews();
			} else {
				final Journey journey = entryList.get(position);
				if (isTidy) {
					CheckBox tidySelect = (CheckBox) linearLayout.findViewById(R.id.cboxTidyBook);
					tidySelect.setVisibility(View.VISIBLE);
					// The listener is attached before setChecked(true) below, so it fires for
					// preselected rows. The contains check keeps that from adding a duplicate.
					tidySelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								if (!selectList.contains(entryList.get(position))) {
									selectList.add(entryList.get(position));
								}
							} else {
								if (selectList.contains(entryList.get(position))) {
									selectList.remove(entryList.get(position));
								}
							}
						}

					});
					if (selectList.contains(entryList.get(position))) {
						tidySelect.setChecked(true);
					}
				}

				TextView cityLabel = (TextView) linearLayout.findViewById(R.id.labelCity);
				cityLabel.setText(journey.getWayto());

				TextView timeLabel = (TextView) linearLayout.findViewById(R.id.labelTime);
				timeLabel.setText(journey.getWaydate());

				Button btnEdit = (Button) linearLayout.findViewById(R.id.btnEditMyJourney);
				btnEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.btnEditMyJourney:
							/* edit, goto RecordJourneyActivity. */
							Intent intent = new Intent();
							intent.setClass(MyJourneyActivity.this, RecordJourneyActivity.class);
							intent.putExtra("edited_journey", (Serializable) entryList.get(position));
							startActivity(intent);
							break;
						}
					}
				});

				TextView contentLabel = (TextView) linearLayout.findViewById(R.id.labelJourneyContent);
				contentLabel.setText(journey.getContent());

				ImageView imageView = (ImageView) linearLayout.findViewById(R.id.imgAttachement);
				Button btnPlay = (Button) linearLayout.findViewById(R.id.btnPlay);
				// The journey id in the tag is how AsyncViewTask finds which bitmap to decode.
				imageView.setTag(journey.getId());
				// Types 0, 1 and 2 each show their own placeholder icon and start a background
				// decode. For any other type, the image and play button keep the layout's default
				// visibility.
				if (journey.getAttachementType() == 0) {
					imageView.setImageResource(R.drawable.icon_novideo);
					imageView.setVisibility(View.VISIBLE);
					btnPlay.setVisibility(View.VISIBLE);
					new AsyncViewTask().execute(imageView);
				} else if (journey.getAttachementType() == 1) {
					imageView.setImageResource(R.drawable.icon_nomusic);
					imageView.setVisibility(View.VISIBLE);
					btnPlay.setVisibility(View.VISIBLE);
					new AsyncViewTask().execute(imageView);
				} else if (journey.getAttachementType() == 2) {
					imageView.setImageResource(R.drawable.icon_nophoto);
					imageView.setVisibility(View.VISIBLE);
					btnPlay.setBackgroundResource(R.drawable.btn_img_view);
					btnPlay.setVisibility(View.VISIBLE);
					new AsyncViewTask().execute(imageView);
				}

				btnPlay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.i("MyJourneyActivity", "getFileURL: " + entryList.get(position).getFileURL());
						// Only a type of -1 blocks opening the media player, so types other than
						// 0, 1 and 2 also open it.
						if (entryList.get(position).getAttachementType() != -1) {
							Intent intent = new Intent(MyJourneyActivity.this, DMediaPlayerActivity.class);
							intent.putExtra("media_url", entryList.get(position).getFileURL());
							startActivity(intent);
						}
					}
				});
			}

			return linearLayout;
		}

		public boolean isAllLoaded() {
			return isAllLoaded;
		}

		public void setAllLoaded(boolean isAllLoaded) {
			this.isAllLoaded = isAllLoaded;
		}

	}

	/**
	 * Decodes a journey's attachment bitmap off the UI thread and puts it into the ImageView it
	 * was given. If decoding returns null, the placeholder icon stays.
	 */
	public class AsyncViewTask extends AsyncTask<ImageView, Void, Bitmap> {

		private ImageView imageView;

		@Override
		protected Bitmap doInBackground(ImageView... params) {
			ImageView imageView = params[0];
			String journeyId = imageView.getTag().toString();
			Bitmap iconBitmap = JourneyAttachSerialize.decode(journeyId);
			// The view is kept in a field so onPostExecute, on the UI thread, can reach it.
			// Clearing the field afterwards drops the reference.
			this.imageView = imageView;
			return iconBitmap;
		}

		@Override
		public void onPostExecute(Bitmap iconBitmap) {
			if (iconBitmap != null) {
				imageView.setImageBitmap(iconBitmap);
			}
			imageView = null;
		}

	}

	/**
	 * Starts a new worker for each request. The request itself is sent once that worker reports
	 * ASYNC_EVENT_HD_READY.
	 */
	public void getJourneys(int begin, int pageSize) {
		Log.i("MyJourneyActivity", "getJourneys begin:" + begin);
		Log.i("MyJourneyActivity", "getJourneys pageSize:" + pageSize);

		params.clear();
		params.add(new BasicNameValuePair("uid", Constants.USER_ID));
		params.add(new BasicNameValuePair("currrecord", "" + begin));
		params.add(new BasicNameValuePair("pagesize", "" + pageSize));

		new AsyncThread(ASYNC_EVENT_HD_READY).start();
		loading.show();
	}

	public List<Journey> getSelectedAndSortedJourneys() {
		// Sorts selectList in place and returns that same list, not a copy.
		Collections.sort(selectList);
		return selectList;
	}

	public void clearSelected() {
		selectList.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {

		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A cancelled result sets a flag that makes the next onResume skip its reload once.
			isCancelFromLogin = true;
		}

		Log.i("MyJourneyActivity", "onActivityResult ...");
	}

	private void makeToast(String caution) {
		Toast.makeText(MyJourneyActivity.this, caution, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isCancelFromLogin) {
			// Each resume reloads from the first page. The list and the all-loaded flag are reset
			// so the first-page branch in mainHandler runs, while selectList is kept.
			journeyList.clear();
			adapter.notifyDataSetChanged();
			itemCreater.setAllLoaded(false);
			getJourneys(0, Constants.DEFAULT_DATA_PAGE_SIZE);
		} else {
			isCancelFromLogin = false;
		}
		Log.i("MyJourneyActivity", "onResume ...");
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isEdit) {
				finish();
			}
			// For the back key, super is never called and the method returns false, so outside
			// edit mode the activity is not finished here.
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void flurryLogTidyBook() {
		// The event is logged with its own name as the key and the user id as the value.
		Map<String, String> wanLogMap = new HashMap<String, String>();
		wanLogMap.put("save_book", Constants.USER_ID);
		FlurryAgent.logEvent("save_book", wanLogMap);
	}

	protected void flurryLogEditBook() {
		Map<String, String> wanLogMap = new HashMap<String, String>();
		wanLogMap.put("edit_book", Constants.USER_ID);
		FlurryAgent.logEvent("edit_book", wanLogMap);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Starts the analytics session, which is ended in onDestroy.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onDestroy() {
		FlurryAgent.onEndSession(this);
		// Stops the looper of the most recent worker thread; each earlier one quit when replaced.
		if (asyncHandler != null)
			asyncHandler.getLooper().quit();
		super.onDestroy();
	}

}
