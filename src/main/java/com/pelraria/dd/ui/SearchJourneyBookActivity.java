/*
 * Searches road books on a server and shows them page by page in a list, with a worker thread
 * doing the HTTP calls. onCreate builds the views and the list, then starts AsyncThread, which
 * sets up its looper and asyncHandler before telling mainHandler to run the first search by saved
 * city. Each search fills the shared params on the main thread and posts GET_BOOKS to the worker.
 * The worker fills the shared searchMsg and posts back, and mainHandler merges the reply through
 * handlerResponse. A blank placeholder book at the list's end is drawn as a "more" button until a
 * short page marks the list fully loaded.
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
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.frame.handler.HttpHandler;
import com.pelraria.dd.frame.handler.IHandler;
import com.pelraria.dd.frame.msg.CommonsMessageFilter;
import com.pelraria.dd.frame.msg.beans.BookListMessage;
import com.pelraria.dd.frame.msg.model.JourneyBook;
import com.pelraria.dd.ui.util.CommonsListAdapter;
import com.pelraria.dd.ui.util.DialogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchJourneyBookActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Message codes shared by both handlers. GET_BOOKS means "fetch" on the worker's asyncHandler
	 * and "reply ready" on mainHandler; INTERRUPT is handled only by the worker.
	 */
	private static final int ASYNC_EVENT_PREPARE = 100;
	private static final int ASYNC_EVENT_START_ASYNC = 101 ;
	private static final int ASYNC_EVENT_GET_BOOKS = 102 ;
	private static final int ASYNC_EVENT_INTERRUPT = 103 ;
	private ListView hotListView ;
	private CommonsListAdapter<JourneyBook> adapter ;
	/**
	 * Backs the adapter. Once results exist, its last element is a blank placeholder JourneyBook
	 * that ListItemCreater draws as the footer row.
	 */
	private List<JourneyBook> entryList = new ArrayList<JourneyBook>();
	private ListItemCreater itemCreater ;
	private Button btnSearch ;
	private Button btnRefresh ;
	private EditText textKey ;
	private EditText textOrigin ;
	private EditText textTarget ;
	private EditText textMileage ;
	private EditText textDays ;
	private TableLayout paramsBox ;
	private LinearLayout ddanCaution ;
	/**
	 * Records which kind of search filled the list, so the "more" button repeats the same kind;
	 * autoSearch sets it true and userSearch sets it false.
	 */
	private boolean isAutoSearch = true ;
	
	private ProgressDialog loading  ;
	
	/**
	 * Written by the worker thread for each request and read on the main thread after the matching
	 * GET_BOOKS reply arrives.
	 */
	private BookListMessage searchMsg ;
	/**
	 * Built on the main thread by startSearch and read by the worker when it handles GET_BOOKS.
	 */
	private List<NameValuePair> params = new ArrayList<NameValuePair>() ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_journey_book);
		loaddComponents() ;
		prepareList() ;
		// The thread must start after prepareList, because its first message leads to autoSearch,
		// which uses the adapter and the item creator.
		prepareAsyncThread() ;
	}
	
	public void prepareAsyncThread(){
		new AsyncThread(ASYNC_EVENT_PREPARE).start() ;
	}
	
	private void loaddComponents() {
		ddanCaution = (LinearLayout) findViewById(R.id.dandanCaution);
		loading = DialogFactory.getProgressDlg(this) ;
		// Every dismissal aborts the worker's HTTP task from here, as an interrupt message would wait
		// behind the blocking request. This includes the dismissal mainHandler makes on each reply,
		// when the task has already ended, not only one made by the user.
		loading.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.i("SearchJourneyBookActivity","asyncHandler.getLooper().quit() ...") ;
				((AsyncThread) asyncHandler.getLooper().getThread()).taskHandler.abort() ;
			}
		}) ;
		
		textKey     = (EditText) findViewById(R.id.searchKeyInput);
		textKey.setId(R.id.searchKeyInput);
		textKey.setOnClickListener(this) ;
		textKey.clearFocus();
		
		btnRefresh = (Button)findViewById(R.id.btnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Refresh always goes back to the first page of the location search, whichever
				// search filled the list before.
				entryList.clear() ; 
				adapter.notifyDataSetChanged() ;
				autoSearch(0,Constants.DEFAULT_DATA_PAGE_SIZE);
			}}) ;
		// TYPE_NULL keeps the soft keyboard closed until the field is tapped.
		textKey.setInputType(InputType.TYPE_NULL);
		btnSearch   = (Button) findViewById(R.id.searchBtn);
		btnSearch.setId(R.id.searchBtn);
		btnSearch.setOnClickListener(this);
		
		textOrigin = (EditText)findViewById(R.id.searchOriginArea);
		textOrigin.setId(R.id.searchOriginArea);
		textTarget = (EditText)findViewById(R.id.searchTargetArea);
		textTarget.setId(R.id.searchTargetArea);
		textMileage = (EditText)findViewById(R.id.searchJourneyMileage);
		textMileage.setId(R.id.searchJourneyMileage);
		textDays = (EditText)findViewById(R.id.searchJourneyDays);
		textDays.setId(R.id.searchJourneyDays);
		paramsBox = (TableLayout) findViewById(R.id.searchParamsBox) ;
	}
	
	private void prepareList() {
		hotListView = (ListView)findViewById(R.id.hotJourneyBook) ;
		adapter = new CommonsListAdapter<JourneyBook>(this, entryList) ;
		itemCreater = new ListItemCreater() ;
		adapter.setViewCreater(itemCreater) ;
		hotListView.setAdapter(adapter) ;
		adapter.notifyDataSetChanged() ;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.searchKeyInput:{
			// Tapping switches to text input and shows the optional parameters.
			textKey.setInputType(InputType.TYPE_CLASS_TEXT) ;
			paramsBox.setVisibility(View.VISIBLE) ;
		}	break ;
		case R.id.searchBtn:{
			paramsBox.setVisibility(View.GONE) ;
			entryList.clear() ; 
			adapter.notifyDataSetChanged() ;
			userSearch(0,Constants.DEFAULT_DATA_PAGE_SIZE);
		}	break ;
		}
	}
	
	/**
	 * Reads the typed key and the four optional fields; startSearch drops the empty ones. The key
	 * is also logged as a Flurry event.
	 */
	public void userSearch(int begin , int pageSize){
		itemCreater.setAllLoaded(false);
		Log.i("SearchJourneyBookActivity","userSearch begin: "+begin) ;
		Log.i("SearchJourneyBookActivity","userSearch pageSize: "+pageSize) ;
		isAutoSearch = false ;
		String key = textKey.getText().toString() ;
		String origin = textOrigin.getText().toString() ;
		String target = textTarget.getText().toString() ;
		String mileage = textMileage.getText().toString() ;
		String days = textDays.getText().toString() ;
		startSearch(key, origin, target, mileage, days, begin, pageSize) ;
		flurryLogSearch(key);
	}
	
	public void autoSearch(int begin , int pageSize){
		itemCreater.setAllLoaded(false);
		Log.i("SearchJourneyBookActivity","autoSearch begin: "+begin) ;
		Log.i("SearchJourneyBookActivity","autoSearch pageSize: "+pageSize) ;
		isAutoSearch = true ;
		// The saved city is the key, or an empty key when none is stored; only paging is sent
		// besides it.
		String cityName = getSharedPreferences("sp_dandan", MODE_PRIVATE).getString("location_city", "");
		startSearch(cityName, "", "", "", "", begin, pageSize) ;
	}
	
	public void startSearch(String key , String origin, 
			String target , String mileage , String days, int begin , int pageSize){
		Log.i("SearchJourneyBookActivity","key: "+key) ;
		Log.i("SearchJourneyBookActivity","origin: "+origin) ;
		Log.i("SearchJourneyBookActivity","target: "+target) ;
		Log.i("SearchJourneyBookActivity","mileage: "+mileage) ;
		Log.i("SearchJourneyBookActivity","days: "+days) ;
		Log.i("SearchJourneyBookActivity","begin: "+begin) ;
		Log.i("SearchJourneyBookActivity","pageSize: "+pageSize) ;
		params.clear() ;
		params = new ArrayList<NameValuePair>() ;
		// The key is always sent, even when empty, and the other four are added only when
		// non-empty. For example, origin "A" with everything else blank sends key, departure,
		// currrecord and pagesize.
		params.add(new BasicNameValuePair("key",key)) ;
		if(origin != null && !origin.equals(""))
			params.add(new BasicNameValuePair("departure",origin)) ;
		if(target != null && !target.equals(""))
			params.add(new BasicNameValuePair("destination",target)) ;
		if(mileage != null && !mileage.equals(""))
			params.add(new BasicNameValuePair("mileage",mileage)) ;
		if(days != null && !days.equals(""))
			params.add(new BasicNameValuePair("days",days)) ;
		params.add(new BasicNameValuePair("currrecord",""+begin)) ;
		params.add(new BasicNameValuePair("pagesize",""+pageSize)) ;
		asyncHandler.sendEmptyMessage(ASYNC_EVENT_GET_BOOKS) ;
		loading.show() ;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		super.onTouchEvent(event) ;
		return true ;
	}
	
	/**
	 * Built while the activity is constructed on the main thread, so it runs there. Every message
	 * first dismisses the loading dialog, including PREPARE, when no dialog is showing.
	 */
	public Handler mainHandler = new Handler(){
		@Override
		public void handleMessage(Message m){
			Log.i("AsyncThread@SearchJourneyBookActivity","mainHandler receive msg; Id="+m.what) ;
			loading.dismiss() ;
			switch(m.what){
			// The worker sends this once, after asyncHandler exists, so the first search never
			// posts to a null handler.
			case ASYNC_EVENT_PREPARE:{
				autoSearch(0,Constants.DEFAULT_DATA_PAGE_SIZE);
			} break; 
			case ASYNC_EVENT_START_ASYNC:{
				asyncHandler.sendEmptyMessage(ASYNC_EVENT_GET_BOOKS) ;
			} break;
			case ASYNC_EVENT_GET_BOOKS:{
				// After a failed reply the earlier results stay; the error text and caution show
				// only when the list is still empty.
				if(new CommonsMessageFilter().doFilter(SearchJourneyBookActivity.this, searchMsg)){
					handlerResponse();
				}else{
					if(entryList.size() < 1){
						hotListView.setVisibility(View.GONE);
						TextView labelDDCaution = (TextView)findViewById(R.id.labelDDCaution);
						labelDDCaution.setText(searchMsg.getMsgHead().getErrorInfo()+ " \n " 
								+getResources().getString(R.string.error_dd_no_search_data));
						ddanCaution.setVisibility(View.VISIBLE);
					}
				}
			} 
			}
		}
	};
	
	/**
	 * Assigned on the worker thread in AsyncThread.run and null until then; onDestroy quits its
	 * looper to end the thread.
	 */
	private Handler asyncHandler ;
	public class AsyncThread extends Thread{
		
		/**
		 * One HttpHandler per thread. submitData runs on the worker, and the reply is posted to
		 * mainHandler only after it returns.
		 */
		private IHandler taskHandler ;
		private int taskId ;
		
		public AsyncThread(int taskId){
			this.taskId = taskId ;
			this.taskHandler = new HttpHandler() ;
		}
		
		@Override
		public void run(){
			setName("AsyncThread@SearchJourneyBookActivity") ;
			// The looper must be prepared before the Handler is created so that the handler binds
			// to this thread.
			Looper.prepare() ;
			asyncHandler  = new Handler(){
				@Override
				public void handleMessage(Message msg){
					if(msg.what == ASYNC_EVENT_INTERRUPT){
						Log.i("AsyncThread@SearchJourneyBookActivity","taskHandler.abort() ...") ;
						taskHandler.abort() ;
					}
					else if(msg.what == ASYNC_EVENT_GET_BOOKS){
						Log.i("AsyncThread@SearchJourneyBookActivity","start to loop ...") ;
						searchMsg = new BookListMessage() ;
						taskHandler.submitData(params, searchMsg, "/client/roadbook/", SearchJourneyBookActivity.this) ;
						mainHandler.sendEmptyMessage(ASYNC_EVENT_GET_BOOKS) ;
						Log.i("AsyncThread@SearchJourneyBookActivity","task success ...") ;
					}
				}
			} ;
			// Posted only after asyncHandler is set, so the main thread never sends to it before
			// it exists.
			mainHandler.sendEmptyMessage(taskId) ;
			Looper.loop() ;
		}
	}
	
	/**
	 * Merges searchMsg into entryList. A page shorter than DEFAULT_DATA_PAGE_SIZE marks the list
	 * fully loaded, so the footer is drawn empty. The first non-empty page is added with a
	 * placeholder after it. Each later page replaces the old placeholder: with 10 books plus the
	 * footer (11 rows) and 10 more arriving, the footer is removed, leaving 10, and the 20 books
	 * plus a new footer give 21. An empty reply on an empty list shows the no-data caution; on a
	 * non-empty list it changes only the loaded flag.
	 */
	public void handlerResponse(){
		if(searchMsg.getBookList().size() < Constants.DEFAULT_DATA_PAGE_SIZE){
			itemCreater.setAllLoaded(true);
			adapter.notifyDataSetChanged() ;
		}
		if(entryList.size() == 0 && searchMsg.getBookList().size() > 0){
			entryList.addAll(searchMsg.getBookList()) ;
			entryList.add(new JourneyBook()) ;
			adapter.notifyDataSetChanged() ;
			hotListView.setVisibility(View.VISIBLE);
			ddanCaution.setVisibility(View.GONE);
		}else if(entryList.size() > 0 && searchMsg.getBookList().size() > 0){
			entryList.remove(entryList.size() - 1) ;
			entryList.addAll(searchMsg.getBookList()) ;
			entryList.add(new JourneyBook()) ;
			adapter.notifyDataSetChanged() ;
			hotListView.setVisibility(View.VISIBLE);
			ddanCaution.setVisibility(View.GONE);
		}else if(entryList.size() == 0){
			hotListView.setVisibility(View.GONE);
			TextView labelDDCaution = (TextView)findViewById(R.id.labelDDCaution);
			labelDDCaution.setText(getResources().getString(R.string.error_dd_no_search_data));
			ddanCaution.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Draws each row. The last position is the placeholder footer: a "more" button while more
	 * pages may exist, or an empty row once all are loaded. The other rows show the book's title
	 * and route and open its detail screen.
	 */
	public class ListItemCreater implements CommonsListAdapter.IViewCreater<JourneyBook>{

		private boolean isAllLoaded ;
		
		@Override
		public View createView(final Context context, final List<JourneyBook> entryList,
				int position, View convertView, ViewGroup parent) {
			LinearLayout layout = null ;
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
			layout = (LinearLayout)inflater.inflate(R.layout.journey_book_list_item, null);
			Log.i("SearchJourneyBookActivity", "entryList.size()"+entryList.size()) ;
			if(position == entryList.size() - 1 && isAllLoaded == false){
				layout.removeAllViews() ;
				Button btnGetMore = new Button(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) ;
				btnGetMore.setLayoutParams(layoutParams) ;
				btnGetMore.setText(getResources().getString(R.string.btn_more_list_item));
				layout.setPadding(5, 5, 5, 5) ;
				layout.removeAllViews() ;
				btnGetMore.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(isAutoSearch){
							// The next page index is the real book count divided by the page size.
							// With a page size of 10 and 20 books plus the footer, (21-1)/10 = 2.
							autoSearch((entryList.size()-1)/Constants.DEFAULT_DATA_PAGE_SIZE,
									Constants.DEFAULT_DATA_PAGE_SIZE) ;
						}else{
							userSearch((entryList.size()-1)/Constants.DEFAULT_DATA_PAGE_SIZE,
									Constants.DEFAULT_DATA_PAGE_SIZE) ;
						}
					}
				}) ;
				layout.addView(btnGetMore) ;
			}else if(position == entryList.size() - 1 && isAllLoaded == true){
				layout.removeAllViews() ;
			}else{
				TextView labelTitle = (TextView)layout.findViewById(R.id.bookListItemTitle);
				final JourneyBook book = entryList.get(position) ;
				labelTitle.setText(book.getTitle());
				TextView labelPath = (TextView)layout.findViewById(R.id.bookListItemPath);
				labelPath.setText(book.getWayTo());
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(SearchJourneyBookActivity.this,JourneyBookDetailActivity.class);
						intent.putExtra("book_id", ""+book.getBookId());
						intent.putExtra("book_title", book.getTitle()) ;
						startActivity(intent);
					}
				}) ;
			}
			return layout;
		}
		
		public boolean isAllLoaded() {
			return isAllLoaded;
		}
		
		public void setAllLoaded(boolean isAllLoaded) {
			this.isAllLoaded = isAllLoaded;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isTreated = false ;
		// Back only hides the parameter box and reports the key as unhandled; super.onKeyDown is
		// not called for it.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			isTreated = false ;
			paramsBox.setVisibility(View.GONE);
		}else{
			isTreated = super.onKeyDown(keyCode, event);
		}
		return isTreated ;
	}
	
	public void makeToast(String info){
		Toast.makeText(this, info, Toast.LENGTH_LONG).show() ;
	}

	protected void flurryLogSearch(String key) {
		Map<String,String> wanLogMap = new HashMap<String,String>() ;
		wanLogMap.put("user_search", key) ;
		FlurryAgent.logEvent("user_search", wanLogMap) ;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	@Override
	public void onDestroy(){
		FlurryAgent.onEndSession(this);
		// A loading dialog still showing goes with the screen; its dismissal aborts the request.
		loading.dismiss() ;
		if(asyncHandler != null){
			// Quitting the looper lets AsyncThread.run return, so the thread ends with the screen.
			asyncHandler.getLooper().quit() ;
		}
		super.onDestroy() ;
	}
	@Override
	public void onResume(){
		super.onResume()  ;
		// Rows are redrawn each time the screen returns to the front.
		adapter.notifyDataSetChanged() ;
	}
}
