/*
 * Loads one travel book from the server by the id in the launching Intent, then builds its header,
 * its entries with media thumbnails and its comment list as views in code. The user can post a
 * comment and save the book into a local database table. Every server call follows the same path:
 * a main-thread method fills the shared params list and starts an AsyncThread. That thread sends
 * an event code to mainHandler, which forwards a task code to asyncHandler. The worker fills the
 * matching message field over HTTP and sends the same task code back to mainHandler, which reads
 * that field and redraws the views.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.frame.handler.DatabaseHandler;
import com.pelraria.dd.frame.handler.HttpHandler;
import com.pelraria.dd.frame.handler.IDatabaseHandler;
import com.pelraria.dd.frame.handler.IHandler;
import com.pelraria.dd.frame.msg.CommonsMessageFilter;
import com.pelraria.dd.frame.msg.beans.BookCommentsMessage;
import com.pelraria.dd.frame.msg.beans.BookDetailMessage;
import com.pelraria.dd.frame.msg.beans.CommonsMessage;
import com.pelraria.dd.frame.msg.model.Journey;
import com.pelraria.dd.frame.msg.model.JourneyBookComment;
import com.pelraria.dd.ui.util.DialogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements View.OnClickListener so the save button, the comment submit button and the comment
 * input can all share the single onClick switch.
 */
public class JourneyBookDetailActivity extends Activity implements
		View.OnClickListener {
	/**
	 * Event codes: a new AsyncThread posts one of these to mainHandler once its own asyncHandler
	 * exists, and mainHandler then forwards the matching task code to that worker.
	 */
	public static final int ASYNC_EVENT_BOOK_READY = 100;
	public static final int ASYNC_EVENT_COMMENT_READY = 101;
	public static final int ASYNC_EVENT_COMMENT_ON = 102;

	/**
	 * Task codes are used in both directions: mainHandler sends one to the worker, and the worker
	 * sends the same value back once its message field is filled, so the main thread can match the
	 * result.
	 */
	public static final int ASYNC_TASK_BOOK_DETAIL = 103;
	public static final int ASYNC_TASK_GET_COMMENT = 104;
	public static final int ASYNC_TASK_COMMENT_ON = 105;
	public static final int ASYNC_TASK_INTERRUPT = 106;

	/**
	 * Sent only by the first worker; mainHandler answers it by calling getBookDetail.
	 */
	public static final int ASYNC_EVENT_PREPARE = 99;

	private LinearLayout container;
	/**
	 * Read from the "book_id" Intent extra; null or empty stops every fetch and comment call.
	 */
	private String bookId;
	private String bookTitle;
	/**
	 * Written on a worker thread and read on the main thread only after the worker's reply reaches
	 * mainHandler; savedBook and the invalid* builders depend on it.
	 */
	private BookDetailMessage detailMsg;
	private BookCommentsMessage commentMsg;
	private CommonsMessage commentOnMsg;

	/**
	 * Shown when a book-detail or post-comment request starts and dismissed when its result
	 * arrives; the comment-list reload runs without it.
	 */
	private ProgressDialog loading;
	/**
	 * Replaced by each AsyncThread as it starts, so mainHandler forwards every task to the worker
	 * that started last.
	 */
	private Handler asyncHandler;
	private boolean isCancelFromLogin = false;
	/**
	 * Request arguments shared with the worker; each request method clears and refills it before
	 * starting the thread that sends it.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>();

	private Button btnReturn, btnSave, btnComment;
	private TextView labelTitle;
	private EditText inputComment;

	/**
	 * Built with no looper while the activity is being constructed, so it runs on the main thread;
	 * every view change after a network call goes through it.
	 */
	public Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case ASYNC_EVENT_PREPARE:
				getBookDetail();
				break;
			case ASYNC_EVENT_BOOK_READY:
				asyncHandler.sendEmptyMessage(ASYNC_TASK_BOOK_DETAIL);
				break;
			case ASYNC_EVENT_COMMENT_READY:
				asyncHandler.sendEmptyMessage(ASYNC_TASK_GET_COMMENT);
				break;
			case ASYNC_EVENT_COMMENT_ON:
				asyncHandler.sendEmptyMessage(ASYNC_TASK_COMMENT_ON);
				break;
			// Result of the detail fetch: the book part is drawn right away, and the comments are
			// requested afterwards.
			case ASYNC_TASK_BOOK_DETAIL:
				loading.dismiss();
				if (new CommonsMessageFilter().doFilter(
						JourneyBookDetailActivity.this, detailMsg)) {
					invalidBook();
					getBookComment();
				}
				break;
			case ASYNC_TASK_GET_COMMENT:
				// Comment results arrive both on first load and after each posted comment, so the
				// container is emptied and the book part rebuilt before the list is added, which
				// keeps the book from being drawn twice.
				if (new CommonsMessageFilter().doFilter(
						JourneyBookDetailActivity.this, commentMsg)) {
					container.removeAllViews();
					invalidBook();
					invalidComment();
				}
				break;
			// After a successful post the comment list is fetched again, which reaches the
			// clear-and-redraw branch above.
			case ASYNC_TASK_COMMENT_ON:
				loading.dismiss();
				if (new CommonsMessageFilter().doFilter(
						JourneyBookDetailActivity.this, commentOnMsg))
					getBookComment();
				break;
			}
		}
	};

	/**
	 * The layout must be set before any findViewById call; the network chain is started last, once
	 * the container, dialog and buttons exist for the handlers to use.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 将view添加到界面
		setContentView(R.layout.journey_book_detail);

		// 获取传过来的书id
		bookId = getIntent().getStringExtra("book_id");

		/**************************对Button初始化及注册事件 begin*******************************************/
		// 返回按钮
		btnReturn = (Button) findViewById(R.id.btnReturnBack);
		
		// 返回事件
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 关闭当前Activity
				finish();
			}
		});
		
		// 保存本地书按钮
		btnSave = (Button) findViewById(R.id.btnSaveBook);
		btnSave.setOnClickListener(this);
		
		// 判断是否本地书已经保存过，如果保存过不显示保存按钮
		if (isBookSaved(this.bookId)) {
			btnSave.setVisibility(View.GONE);
		}
		/**************************对Button初始化及注册事件 end*******************************************/


		// 内容区
		container = (LinearLayout) findViewById(R.id.bookDetailBox);

		// 进度条
		loading = DialogFactory.getProgressDlg(JourneyBookDetailActivity.this);
		// The listener does nothing, so cancelling the dialog only hides it; the request keeps
		// running and its result is still handled.
		loading.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});

		/**************************对评论相关Button及Text初始化及注册事件 begin*******************************************/
		// 对评论功能的几个控件初始化及注册控件点击
		btnComment = (Button) findViewById(R.id.btnSubmitComment);
		btnComment.setOnClickListener(this);
		inputComment = (EditText) findViewById(R.id.inputComment);
		inputComment.setOnClickListener(this);
		// TYPE_NULL keeps the soft keyboard from opening when the screen appears; tapping the
		// field switches it to text input in onClick.
		inputComment.setInputType(InputType.TYPE_NULL);
		/**************************对评论相关Button及Text初始化及注册事件 end*******************************************/

		// 界面标题
		labelTitle = (TextView) findViewById(R.id.labelBookTitle);
		bookTitle = getIntent().getStringExtra("book_title");
		labelTitle.setText(bookTitle);
		
		// 准备去服务器获取数据的线程
		prepareAsyncThread();

		// Flurry统计
		flurryLogGetBookDetail();
	}

	/**
	 * 准备去服务器获取数据的线程通知
	 */
	public void prepareAsyncThread() {
		// This worker carries no request: its prepare event makes mainHandler call getBookDetail,
		// which starts a second worker for the fetch itself.
		new AsyncThread(ASYNC_EVENT_PREPARE).start();
	}

	/**
	 * 获取书的详细信息事件
	 */
	public void getBookDetail() {
		// With a missing or empty id nothing is fetched, the dialog is not shown and the content
		// area stays empty.
		if (bookId != null && !"".equals(bookId)) {
			params.clear();
			params.add(new BasicNameValuePair("id", bookId));
			new AsyncThread(ASYNC_EVENT_BOOK_READY).start();
			loading.show();
		}
	}

	/**
	 * 获取书的评论事件
	 */
	public void getBookComment() {
		if (bookId != null && !"".equals(bookId)) {
			params.clear();
			params.add(new BasicNameValuePair("roadid", bookId));
			// Asks for the first page only: records from offset 0, 30 per page; comments beyond
			// that are not loaded.
			params.add(new BasicNameValuePair("currrecord", "0"));
			params.add(new BasicNameValuePair("pagesize", "30"));

			new AsyncThread(ASYNC_EVENT_COMMENT_READY).start();
		}
	}

	/**
	 * 判断是否本地书已经保存过，如果保存过不显示保存按钮
	 */
	public boolean isBookSaved(String bookId) {
		// Starts as true, so when the database check throws, the book counts as saved and onCreate
		// hides the save button.
		boolean result = true;
		IDatabaseHandler dbHandler = new DatabaseHandler();
		try {
			result = dbHandler.isBookSavedAlready(this, bookId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dbHandler.close();
		}
		return result;
	}

	/**
	 * 转义SQL字符串中的单引号
	 */
	private String escapeSql(Object value) {
		// Doubles each single quote so the value fits inside a quoted SQL literal, e.g. O'Neil
		// becomes O''Neil. A null value turns into the text "null" through String.valueOf.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 保存本地书
	 */
	public void savedBook() {
		// Saving requires a completed, error-free detail response; pressing save before the fetch
		// returns only shows the failure toast.
		if (detailMsg == null || detailMsg.getMsgHead().isClientError()
				|| detailMsg.getMsgHead().isServerError()) {
			makeToast(getResources().getString(
					R.string.local_book_save_failed));
			return;
		}
		long id;
		try {
			// The id goes into the statement unquoted, so it must parse as a long: " 42 " is
			// trimmed to 42, while "abc" ends in the failure toast with nothing written.
			id = Long.parseLong(String.valueOf(detailMsg.getId()).trim());
		} catch (NumberFormatException e) {
			e.printStackTrace();
			makeToast(getResources().getString(
					R.string.local_book_save_failed));
			return;
		}
		IDatabaseHandler dbHandler = new DatabaseHandler();
		StringBuffer sql = new StringBuffer();
		// No column list is given, so the twelve values (id, ten escaped book fields, then the
		// save time) have to match the column order of journey_book exactly.
		sql.append("insert into journey_book values(");
		sql.append(id);
		sql.append(",'");
		sql.append(escapeSql(detailMsg.getTitle()));
		sql.append("','");
		sql.append(escapeSql(detailMsg.getUid()));
		sql.append("','");
		sql.append(escapeSql(detailMsg.getNickname()));
		sql.append("','");
		sql.append(escapeSql(detailMsg.getWayto()));
		sql.append("','");
		sql.append(escapeSql(detailMsg.getDestination()));
		sql.append("','");
		sql.append(escapeSql(detailMsg.getDays()));
		sql.append("','");
		sql.append(escapeSql(detailMsg.getContent()));
		sql.append("','");
		sql.append(escapeSql(detailMsg.getIsmicro()));
		sql.append("','");
		sql.append(escapeSql(detailMsg.getAttachURL()));
		sql.append("','");
		sql.append(escapeSql(detailMsg.getAddtime()));
		sql.append("','");
		sql.append(Utils.getTimeNow());
		sql.append("')");

		try {
			dbHandler.execute(sql.toString(), this);
			makeToast(getResources().getString(R.string.local_book_save_success));
			// The button is hidden only after the insert succeeds, so a failed save can be tried
			// again.
			btnSave.setVisibility(android.view.View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
			makeToast(getResources().getString(R.string.local_book_save_failed));
		} finally {
			dbHandler.close();
		}
	}

	/**
	 * 评论
	 */
	public void commentOnBook() {
		String comment = inputComment.getText().toString();
		// getText().toString() does not return null, so only an empty field is skipped;
		// whitespace-only text is still sent.
		if (comment != null && !"".equals(comment)) {
			params.clear();
			params.add(new BasicNameValuePair("roadid", bookId));
			params.add(new BasicNameValuePair("action", "add"));
			params.add(new BasicNameValuePair("nickname", Constants.NICK_NAME));
			params.add(new BasicNameValuePair("comment", comment));
			params.add(new BasicNameValuePair("uid", Constants.USER_ID));
			// The dialog stays up until the worker's reply reaches the ASYNC_TASK_COMMENT_ON
			// branch of mainHandler.
			new AsyncThread(ASYNC_EVENT_COMMENT_ON).start();
			loading.show();

			// Flurry统计
			flurryLogCommentOnBook();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmitComment:
			// 评论
			commentOnBook();
			break;
		case R.id.inputComment:
			// 点击edittext以后，转变输入框状态为可输入
			inputComment.setInputType(InputType.TYPE_CLASS_TEXT);
			break;
		case R.id.btnSaveBook:
			// 保存本地书
			savedBook();
			break;

		default:
			break;
		}
	}

	/**
	 * 生成书详细界面，该方法只专注的输出书的详细信息内容
	 */
	public void invalidBook() {
		// Each builder appends to container, so this call order sets the on-screen order: header,
		// entries, then the comment title bar.
		invalidHeader();
		invalidJourneyList();
		invalidDevider();
	}

	/**
	 * 获取并处理导游书开头的信息(路径、目的地、日数、简介)
	 */
	public void invalidHeader() {
		LinearLayout headLayout = new LinearLayout(this);
		headLayout.setOrientation(LinearLayout.VERTICAL);
		headLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		TextView labelPath = new TextView(this);
		labelPath.setTextColor(Color.parseColor("#FF000000"));
		labelPath.setTextSize(16);
		labelPath.setLineSpacing(8, 1);
		labelPath.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		String labelValuePreffix = getResources().getString(R.string.detail_path);
		// Each header line is hidden only when its value is exactly the empty string, but its
		// prefix text is still set.
		if ("".equals(detailMsg.getWayto())) {
			labelPath.setVisibility(View.GONE);
		}
		labelPath.setText(labelValuePreffix + detailMsg.getWayto());
		headLayout.addView(labelPath);

		TextView labelDestination = new TextView(this);
		labelDestination.setTextColor(Color.parseColor("#FF000000"));
		labelDestination.setTextSize(16);
		LinearLayout.LayoutParams destinationLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		destinationLayoutParam.setMargins(0, 10, 0, 0);
		labelDestination.setLayoutParams(destinationLayoutParam);
		String labelDestPreffix = getResources()
				.getString(R.string.detail_destination);
		labelDestination.setText(labelDestPreffix + detailMsg.getDestination());
		if ("".equals(detailMsg.getDestination())) {
			labelDestination.setVisibility(View.GONE);
		}
		headLayout.addView(labelDestination);

		TextView labelDays = new TextView(this);
		LinearLayout.LayoutParams daysLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		daysLayoutParam.setMargins(0, 10, 0, 0);
		labelDays.setTextColor(Color.parseColor("#FF000000"));
		labelDays.setTextSize(16);
		labelDays.setLayoutParams(daysLayoutParam);
		String labelDaysPreffix = getResources().getString(R.string.detail_days);
		labelDays.setText(labelDaysPreffix + detailMsg.getDays());
		// The days line also hides for "0", so a book with zero days shows no days line.
		if ("".equals(detailMsg.getDays())
				|| "0".equals(detailMsg.getDays())) {
			labelDays.setVisibility(View.GONE);
		}
		headLayout.addView(labelDays);

		TextView labelSynopsis = new TextView(this);
		LinearLayout.LayoutParams synopsisLayoutParam = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		synopsisLayoutParam.setMargins(0, 10, 0, 0);
		labelSynopsis.setTextColor(Color.parseColor("#FF000000"));
		labelSynopsis.setTextSize(16);
		labelSynopsis.setLineSpacing(4, 1);
		labelSynopsis.setLayoutParams(synopsisLayoutParam);
		String labelSynopPreffix = getResources().getString(
				R.string.detail_synopsis);
		labelSynopsis.setText(labelSynopPreffix + detailMsg.getContent());
		if ("".equals(detailMsg.getContent())) {
			labelSynopsis.setVisibility(View.GONE);
		}
		headLayout.addView(labelSynopsis);

		headLayout.setBackgroundResource(R.drawable.box_book_detail_header);
		headLayout.setPadding(6, 6, 6, 6);

		// 整个界面把刚才追加的LinearLayout加入到整体里面去
		container.addView(headLayout);
	}

	/**
	 * 获取并处理导游书导游列表
	 */
	public void invalidJourneyList() {
		LinearLayout journeyListLayout = new LinearLayout(this);
		journeyListLayout.setOrientation(LinearLayout.VERTICAL);
		journeyListLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// For each entry it adds a block with place and time, content, an optional attachment,
		// then a divider (except after the last entry), then an optional web-detail button.
		for (int i = 0; i < detailMsg.getJourneyList().size(); i++) {
			final Journey journey = detailMsg.getJourneyList().get(i);

			LinearLayout journeyLayout = new LinearLayout(this);
			journeyLayout.setPadding(6, 6, 6, 6);
			journeyLayout.setOrientation(LinearLayout.VERTICAL);

			LayoutParams journeyLayoutParams = new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			journeyLayout.setLayoutParams(journeyLayoutParams);

			LinearLayout areaAndTimeLayout = new LinearLayout(this);
			areaAndTimeLayout.setOrientation(LinearLayout.HORIZONTAL);
			areaAndTimeLayout.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			TextView labelArea = new TextView(this);
			labelArea.setTextColor(Color.parseColor("#FF9ac261"));
			labelArea.setTextSize(16);
			// With weight 1 the place label takes the free width, which pushes the weight-0 time
			// label to the right edge.
			labelArea
					.setLayoutParams(new LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT, 1.0f));
			labelArea.setText(journey.getWayto());
			areaAndTimeLayout.addView(labelArea);

			TextView labelTime = new TextView(this);
			labelTime.setTextColor(Color.parseColor("#FF999999"));
			labelTime.setTextSize(14);
			labelTime.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f));
			labelTime.setText(journey.getWaydate());
			areaAndTimeLayout.addView(labelTime);

			journeyLayout.addView(areaAndTimeLayout);

			// 内容
			TextView labelContent = new TextView(this);
			labelContent.setTextColor(Color.parseColor("#FF000000"));
			labelContent.setTextSize(16);
			labelContent.setLineSpacing(6, 1);
			LinearLayout.LayoutParams contentLayoutParam = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			contentLayoutParam.setMargins(0, 5, 0, 0);
			labelContent.setLayoutParams(contentLayoutParam);
			labelContent.setText(journey.getContent());
			journeyLayout.addView(labelContent);

			// The attachment is drawn only when a base64 thumbnail exists; its type is then chosen
			// by the file extension.
			if (journey.getIconBase64() != null) {
				RelativeLayout imgContainer = new RelativeLayout(this);
				RelativeLayout.LayoutParams imgContainerParams = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				imgContainer.setLayoutParams(imgContainerParams);
				ImageView imgAttach = new ImageView(this);
				// The id lets the RelativeLayout rules below pin the play button to this image;
				// the current time in milliseconds is cut to an int, and adding the index keeps
				// ids apart within one loop.
				imgAttach.setId((int) System.currentTimeMillis() + i);
				imgAttach.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

				// 设置附件内容
				final String attachFileSuffix = journey.getFileext();
				Log.i("JourneyBookDetailActivity", "attachFileSuffix: "
						+ attachFileSuffix);
				// 判断远端传过来的附件是视频
				if (attachFileSuffix.equals(".mpg4")
						|| attachFileSuffix.equals(".3gp")
						|| attachFileSuffix.equals(".mp4")) {
					Bitmap iconMap = Utils.getBitmapFromBase64(journey
							.getIconBase64());
					if (iconMap == null) {
						// When the thumbnail cannot be decoded, a built-in placeholder icon is
						// shown instead, so the play button still has an image to line up with.
						iconMap = ((BitmapDrawable) getResources().getDrawable(
								R.drawable.icon_novideo)).getBitmap();
					}
					imgAttach.setImageBitmap(iconMap);
					imgContainer.addView(imgAttach);
					Button btnPlay = new Button(this);
					btnPlay.setBackgroundResource(R.drawable.btn_media_play_selector);
					RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					// ALIGN_RIGHT plus ALIGN_BOTTOM on the image's id lays the button over the
					// thumbnail's lower-right corner.
					btnLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
							imgAttach.getId());
					btnLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,
							imgAttach.getId());
					btnPlay.setLayoutParams(btnLayoutParams);
					btnPlay.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							String mediaURL = journey.getFileURL();
							Log.i("JourneyBookDetailActivity", "mediaURL: "
									+ mediaURL);
							Intent intent = new Intent(
									JourneyBookDetailActivity.this,
									DMediaPlayerActivity.class);
							intent.putExtra("media_url", mediaURL);
							startActivity(intent);
						}
					});
					// 按钮添加到图片container
					imgContainer.addView(btnPlay);

				} else if (attachFileSuffix.equals(".amr")
						|| attachFileSuffix.equals(".wav")
						|| attachFileSuffix.equals(".mp3")) {
					Bitmap iconMap = Utils.getBitmapFromBase64(journey
							.getIconBase64());
					if (iconMap == null) {
						iconMap = ((BitmapDrawable) getResources().getDrawable(
								R.drawable.icon_nomusic)).getBitmap();
					}
					imgAttach.setImageBitmap(iconMap);
					imgContainer.addView(imgAttach);
					Button btnPlay = new Button(this);
					btnPlay.setBackgroundResource(R.drawable.btn_media_play_selector);
					RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					btnLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
							imgAttach.getId());
					btnLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,
							imgAttach.getId());
					btnPlay.setLayoutParams(btnLayoutParams);
					btnPlay.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							String mediaURL = journey.getFileURL();
							Log.i("JourneyBookDetailActivity", "mediaURL: "
									+ mediaURL);
							Intent intent = new Intent(
									JourneyBookDetailActivity.this,
									DMediaPlayerActivity.class);
							intent.putExtra("media_url", mediaURL);
							startActivity(intent);
						}
					});
					// 按钮添加到图片container
					imgContainer.addView(btnPlay);
				} else {
					// Any other extension counts as a picture; it gets a view-button background
					// but opens the same media activity with the file URL.
					Bitmap iconMap = Utils.getBitmapFromBase64(journey
							.getIconBase64());
					if (iconMap == null) {
						iconMap = ((BitmapDrawable) getResources().getDrawable(
								R.drawable.icon_nophoto)).getBitmap();
					}
					imgAttach.setImageBitmap(iconMap);
					imgContainer.addView(imgAttach);
					Button btnPlay = new Button(this);
					btnPlay.setBackgroundResource(R.drawable.btn_img_view);
					RelativeLayout.LayoutParams btnLayoutParams = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					btnLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT,
							imgAttach.getId());
					btnLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,
							imgAttach.getId());
					btnPlay.setLayoutParams(btnLayoutParams);
					btnPlay.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							String mediaURL = journey.getFileURL();
							Intent intent = new Intent(
									JourneyBookDetailActivity.this,
									DMediaPlayerActivity.class);
							intent.putExtra("media_url", mediaURL);
							startActivity(intent);
						}
					});
					// 按钮添加到图片container
					imgContainer.addView(btnPlay);
				}
				journeyLayout.addView(imgContainer);
			}

			journeyListLayout.addView(journeyLayout);

			// 根据导游逐条的分割线
			// 多条之间才划分割线
			if (i != detailMsg.getJourneyList().size() - 1) {
				LinearLayout journeyDeviderBox = new LinearLayout(this);
				journeyDeviderBox.setOrientation(LinearLayout.HORIZONTAL);
				journeyDeviderBox.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

				journeyDeviderBox.setPadding(0, 5, 0, 0);
				LinearLayout journeyDevider = new LinearLayout(this);
				journeyDevider.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				journeyDevider.setLayoutParams(imgLayoutParams);
				journeyDevider.setBackgroundResource(R.drawable.line_solid_gray);
				ImageView emptyImg = new ImageView(this);
				emptyImg.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
				journeyDevider.addView(emptyImg);
				journeyDeviderBox.addView(journeyDevider);
				journeyListLayout.addView(journeyDeviderBox);
			}

			// 如果这个线路不是微游记的线路，就加上“点击查看详细”的按钮
			if (!detailMsg.getIsmicro().equals("1")) {
				// 底下显示查看详细按钮
				LinearLayout viewDetailBox = new LinearLayout(this);
				viewDetailBox.setPadding(5, 5, 5, 5);
				viewDetailBox.setOrientation(LinearLayout.HORIZONTAL);
				viewDetailBox.setGravity(Gravity.RIGHT);
				viewDetailBox.setLayoutParams(new LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				Button btnViewDetail = new Button(this);
				btnViewDetail.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT));
				btnViewDetail.setText(getResources().getString(
						R.string.detail_btn_view_web));
				btnViewDetail.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(
								JourneyBookDetailActivity.this,
								BookDetailWebViewActivity.class);
						Log.i("JourneyBookDetailActivity",
								"journey.getFileURL(): " + journey.getFileURL());
						intent.putExtra("web_url", journey.getFileURL());
						startActivity(intent);

						// Flurry统计
						flurryLogGetBookDetailWeb(bookId);
					}
				});
				// 按钮添加到viewDetailBox
				viewDetailBox.addView(btnViewDetail);
				journeyListLayout.addView(viewDetailBox);
			}

		}

		// 追加的LinearLayout加入到整体里面去
		container.addView(journeyListLayout);
	}

	/**
	 * 生成导游书不同区块的分界线，以及评论标题
	 */
	public void invalidDevider() {
		LinearLayout spaceLayout = new LinearLayout(this);
		// A 10-pixel-high empty row that spaces the entries from the comment title bar.
		spaceLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 10));
		container.addView(spaceLayout);

		// "评论"提示语
		LinearLayout deviderLayout = new LinearLayout(this);
		deviderLayout.setOrientation(LinearLayout.HORIZONTAL);
		deviderLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		deviderLayout.setBackgroundResource(R.drawable.title_bg);
		deviderLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

		ImageView imgBubble = new ImageView(this);
		imgBubble.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		imgBubble.setImageResource(R.drawable.comment);
		imgBubble.setPadding(3, 3, 3, 3);
		deviderLayout.addView(imgBubble);

		TextView labelComment = new TextView(this);
		labelComment.setTextColor(Color.parseColor("#FFFFFFFF"));
		labelComment.setTextSize(18);
		labelComment.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		labelComment.setText(getResources().getString(R.string.label_comment));
		deviderLayout.addView(labelComment);

		container.addView(deviderLayout);
	}

	/**
	 * 生成评论列表
	 */
	public void invalidComment() {
		// Builds one block per comment in list order: a row with name and time, then the text in a
		// rounded bubble with an arrow on its top edge.
		LinearLayout commentListLayout = new LinearLayout(this);
		commentListLayout.setOrientation(LinearLayout.VERTICAL);
		commentListLayout.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// An empty comment list still adds the empty outer layout, so only the title bar above
		// shows.
		for (JourneyBookComment comment : commentMsg.getCommentList()) {
			LinearLayout commentLayout = new LinearLayout(this);
			commentLayout.setOrientation(LinearLayout.VERTICAL);
			commentLayout.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			commentLayout.setPadding(10, 10, 10, 10);

			LinearLayout commentatorAndTimeLayout = new LinearLayout(this);
			commentatorAndTimeLayout.setOrientation(LinearLayout.HORIZONTAL);
			commentatorAndTimeLayout.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			// 评论人
			TextView labelCommentator = new TextView(this);
			// Weight 1 lets the name fill the row, so the time sits at the right edge.
			labelCommentator.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
			labelCommentator.setText(comment.getNickName());
			labelCommentator.setTextColor(Color.parseColor("#FF000000"));
			commentatorAndTimeLayout.addView(labelCommentator);

			// 评论时间
			TextView labelTime = new TextView(this);
			labelTime.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0));
			labelTime.setText(comment.getAddtime());
			labelTime.setTextColor(Color.parseColor("#FF999999"));
			commentatorAndTimeLayout.addView(labelTime);
			commentLayout.addView(commentatorAndTimeLayout);

			RelativeLayout commentRelativeLayout = new RelativeLayout(this);
			commentRelativeLayout.setPadding(10, 10, 10, 10);
			commentRelativeLayout.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			// 在父元素中的布局
			RelativeLayout.LayoutParams arrowLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			// 图片
			ImageView imgArrow = new ImageView(this);
			// The arrow bitmap is read here, not only set on the view, because its height is
			// needed below to place the bubble.
			Bitmap arrowBitmap = ((BitmapDrawable) getResources().getDrawable(
					R.drawable.arrow_up)).getBitmap();
			imgArrow.setImageBitmap(arrowBitmap);

			// 在父元素中是上对齐
			arrowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// 属性值为：左、上、右、下
			arrowLayoutParams.setMargins(30, 0, 0, 0);

			// 应用在图片上
			imgArrow.setLayoutParams(arrowLayoutParams);

			LinearLayout contentWrapLayout = new LinearLayout(this);
			contentWrapLayout.setOrientation(LinearLayout.HORIZONTAL);
			contentWrapLayout.setPadding(10, 10, 10, 10);
			contentWrapLayout.setBackgroundResource(R.drawable.rounded_box_comment);
			RelativeLayout.LayoutParams wrapLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// 属性值为：左、上、右、下
			wrapLayoutParams.setMargins(0, arrowBitmap.getHeight() - 1, 0, 0);
			contentWrapLayout.setLayoutParams(wrapLayoutParams);

			// 内容
			TextView labelContent = new TextView(this);
			labelContent.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			labelContent.setText(comment.getComment());
			labelContent.setTextColor(Color.parseColor("#FF808080"));
			contentWrapLayout.addView(labelContent);

			commentRelativeLayout.addView(contentWrapLayout);
			// Added after the bubble so it is drawn on top of the overlapping pixel row.
			commentRelativeLayout.addView(imgArrow);
			commentLayout.addView(commentRelativeLayout);

			commentListLayout.addView(commentLayout);
		}

		container.addView(commentListLayout);
	}

	private void makeToast(String caution) {
		Toast.makeText(this, caution, Toast.LENGTH_LONG).show();
	}

	/**
	 * Flurry统计获取书详细
	 */
	protected void flurryLogGetBookDetail() {
		// Each event's parameter key repeats the event name, with the user id as its value.
		Map<String, String> wanLogMap = new HashMap<String, String>();
		wanLogMap.put("book_detail", Constants.USER_ID);
		FlurryAgent.logEvent("book_detail", wanLogMap);
	}

	/**
	 * Flurry统计获取书详细Web
	 */
	protected void flurryLogGetBookDetailWeb(String bookId) {
		Map<String, String> wanLogMap = new HashMap<String, String>();
		// The value joins user id and book id with a colon, e.g. user 7 and book 42 give "7:42".
		wanLogMap.put("book_detail_web", Constants.USER_ID + ":" + bookId);
		FlurryAgent.logEvent("book_detail_web", wanLogMap);
	}

	/**
	 * Flurry统计评论
	 */
	protected void flurryLogCommentOnBook() {
		Map<String, String> wanLogMap = new HashMap<String, String>();
		wanLogMap.put("comment_on", Constants.USER_ID);
		FlurryAgent.logEvent("comment_on", wanLogMap);
	}

	/**
	 * Flurry分析启动
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Flurry sessions are started here and ended in onDestroy.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * Flurry分析结束
	 */
	@Override
	public void onDestroy() {
		FlurryAgent.onEndSession(this);
		if (asyncHandler != null) {
			// Ends the worker that assigned asyncHandler last; each earlier one quit when it was
			// replaced.
			asyncHandler.getLooper().quit();
		}
		super.onDestroy();
		Log.i("MyJourneyActivity", "the activity will be destroyed ...");
	}

	/**
	 * 从登录页面返回的处理
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a cancelled result sets the flag; onResume resets it on the next resume.
		if (resultCode == RESULT_CANCELED) {
			isCancelFromLogin = true;
		}
		Log.i("MyJourneyActivity", "onActivityResult ...");
	}

	/**
	 * 重置从登录页面取消返回的标志
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (isCancelFromLogin) {
			isCancelFromLogin = false;
		}
		Log.i("MyJourneyActivity", "onResume ...");
	}
	
	/**
	 * 后台线程与通讯线程，多线程负责后台数据处理与通讯
	 */
	public class AsyncThread extends Thread {
		/**
		 * Each thread gets its own HttpHandler, so an abort through ASYNC_TASK_INTERRUPT affects
		 * only the request of this worker.
		 */
		private IHandler taskHandler;
		private int taskId;

		public AsyncThread(int taskId) {
			this.taskId = taskId;
			this.taskHandler = new HttpHandler();
		}

		/**
		 * Runs a looper so the worker can take task messages from mainHandler after its initial
		 * event has been sent.
		 */
		public void run() {
			setName("AsyncThread@SearchJourneyBookActivity");
			Looper.prepare();
			Handler replaced = asyncHandler;
			// Looper.prepare() has to run before the Handler below is built, because a Handler
			// made with no looper binds to the current thread's looper. Every AsyncThread replaces
			// asyncHandler with its own, so the field always points at the worker that started
			// last; the worker it replaces quits once it has handled what it was sent.
			asyncHandler = new Handler() {
				public void handleMessage(Message msg) {
					// Each branch makes a new message object, passes it with params and a server
					// path to submitData on this worker thread, and then notifies mainHandler,
					// which reads that field only after submitData has returned.
					if (msg.what == ASYNC_TASK_BOOK_DETAIL) {
						detailMsg = new BookDetailMessage();
						taskHandler.submitData(params, detailMsg,
								"/client/roadbook/getinfo.aspx",
								JourneyBookDetailActivity.this);
						mainHandler.sendEmptyMessage(ASYNC_TASK_BOOK_DETAIL);
					} else if (msg.what == ASYNC_TASK_GET_COMMENT) {
						commentMsg = new BookCommentsMessage();
						taskHandler.submitData(params, commentMsg,
								"/client/comment/",
								JourneyBookDetailActivity.this);
						mainHandler.sendEmptyMessage(ASYNC_TASK_GET_COMMENT);
					} else if (msg.what == ASYNC_TASK_COMMENT_ON) {
						commentOnMsg = new CommonsMessage();
						taskHandler.submitData(params, commentOnMsg,
								"/client/roadbook/comment.aspx",
								JourneyBookDetailActivity.this);
						mainHandler.sendEmptyMessage(ASYNC_TASK_COMMENT_ON);
					} else if (msg.what == ASYNC_TASK_INTERRUPT) {
						// Sends no reply, so the dialog and views stay as they are.
						taskHandler.abort();
					}
				}
			};
			// The worker this one replaces quits once it has handled what it was sent.
			Utils.quitWhenIdle(replaced);

			// Sent only after asyncHandler has been assigned, because mainHandler answers the
			// event by posting to asyncHandler.
			mainHandler.sendEmptyMessage(taskId);

			Looper.loop();
		}
	}
}
