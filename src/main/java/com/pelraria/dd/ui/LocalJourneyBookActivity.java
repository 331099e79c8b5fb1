/*
 * Lists the journey books saved in the local journey_book table, newest s_time first, and lets the
 * user open or delete each one. Each onResume runs checkRecord, which shows either the list or a
 * caution panel, based on whether an SD card is present and on the table's row count. checkRecord
 * then reloads the cursor through loadLocalBooks, and onPause closes that cursor and its database
 * handler. ListItemCreater binds each row: a tap opens JourneyBookDetailActivity, and the row's
 * button calls deleteLocalBook, which refreshes the screen.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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

import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.frame.handler.DatabaseHandler;
import com.pelraria.dd.frame.handler.IDatabaseHandler;
import com.pelraria.dd.ui.util.CommonsCursorAdapter;

public class LocalJourneyBookActivity extends Activity {

	private LinearLayout      ddanCaution;
	private ListView          listView;
	/**
	 * Handler from the most recent load; deleteLocalBook runs its delete through it, and onPause
	 * closes it.
	 */
	private IDatabaseHandler  mDbHandler;
	private CommonsCursorAdapter adapter;
	private Cursor mCursor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.local_journey_book);
		
		this.ddanCaution = (LinearLayout)findViewById(R.id.dandanCaution);
		this.listView    = (ListView)findViewById(R.id.localJourneyList);
	}
	
	//检查是否有记录存在
	private void checkRecord(){
		// Without an SD card the list is hidden and the caution text says so, but the books are
		// still queried below.
		if(Utils.isSDCardExists()){
			if(this.hasAnyRecord()){
				this.listView.setVisibility(View.VISIBLE);
				ddanCaution.setVisibility(View.GONE);
			}else{
				this.listView.setVisibility(View.GONE);
				TextView  labelDDCaution = (TextView)findViewById(R.id.labelDDCaution);
				labelDDCaution.setText(getResources().getString(R.string.error_dd_no_local_book));
				ddanCaution.setVisibility(View.VISIBLE);
			}
		}else{
			this.listView.setVisibility(View.GONE);
			TextView  labelDDCaution = (TextView)findViewById(R.id.labelDDCaution);
			labelDDCaution.setText(getResources().getString(R.string.error_dd_no_sd_card));
			ddanCaution.setVisibility(View.VISIBLE);
		}
		loadLocalBooks();
	}

	//检查是否有个人历程档案存在
	private boolean hasAnyRecord(){
		// Uses its own handler, closed in finally, and returns false if the count query throws,
		// which leads to the empty-list caution.
		boolean hasAnyRecord = false;
		IDatabaseHandler checkDBHandler = new DatabaseHandler();
		try{
			int  recordCount = checkDBHandler.getTableRecordCountByName(this, "journey_book");
			if(recordCount > 0){
				hasAnyRecord = true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			checkDBHandler.close();
		}
		return hasAnyRecord;
	}

	private void loadLocalBooks(){
		mDbHandler = new DatabaseHandler();
		// Fetches the columns bindView reads (_id, title, path); s_time is used here only for
		// ordering.
		StringBuffer sql = new StringBuffer("select _id,title,path,s_time from journey_book order by s_time desc");
		// The previous cursor (which onPause may have closed) is dropped, so a failed query leaves none.
		mCursor = null;
		try{
			mCursor = mDbHandler.query(sql.toString(), this);
			Log.i("LocalJourneyBookActivity", sql.toString());
		}catch(Exception ex){
			makeToast(this.getResources().getString(R.string.local_book_load_failed));
		}

		// The adapter is rebuilt only when this query gave a cursor. After a failed query only the
		// toast is shown.
		if(mCursor != null){
			adapter = new CommonsCursorAdapter(this, mCursor);
			adapter.setViewCreater(new ListItemCreater());
			this.listView.setDivider(null);
			this.listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	public void deleteLocalBook(String bookId){
		StringBuffer sql = new StringBuffer("delete from journey_book where _id=");
		// The id is appended as text; for a row with _id 7 the statement is "delete from
		// journey_book where _id=7".
		sql.append(bookId);
		try{
			// Uses the handler opened by the last load, which onResume runs before any row can be
			// tapped.
			mDbHandler.execute(sql.toString(), this);
		}catch(Exception ex){
			makeToast(this.getResources().getString(R.string.local_book_delete_failed));
		}
		// checkRecord updates what is visible and reloads the cursor, and loadLocalBooks then
		// reloads it once more; both run even when the delete failed.
		checkRecord();
		loadLocalBooks();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Errors while closing are swallowed, so super.onPause is still reached.
		try{
			if(mCursor != null){
				mCursor.close();
			}
			if(mDbHandler != null){
				mDbHandler.close();
			}
		}catch(Exception ex){}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Back is not passed to the base handler, so it does not close this screen.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}

	private void makeToast(String caution){
		Toast.makeText(this, caution, Toast.LENGTH_LONG).show();
	}

	public class ListItemCreater implements CommonsCursorAdapter.IViewCreater{
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Row values are copied into final locals so the click listeners keep this row's id
			// and title after the cursor moves to other rows.
			final String title = cursor.getString(cursor.getColumnIndex("title"));
			final String  path  = cursor.getString(cursor.getColumnIndex("path"));

			TextView labelTitle = (TextView)view.findViewById(R.id.localBookListItemTitle);
			labelTitle.setText(title);
			final Integer bookId = cursor.getInt(cursor.getColumnIndex("_id"));

			//设置OnClickListener以便于查看该历程旅程书
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LocalJourneyBookActivity.this, JourneyBookDetailActivity.class);
					// The id is passed as a string extra, together with the title, for the detail
					// screen.
					intent.putExtra("book_id", String.valueOf(bookId));
					intent.putExtra("book_title", title);
					LocalJourneyBookActivity.this.startActivity(intent);
				}
			});

			TextView labelPath = (TextView)view.findViewById(R.id.localBookListItemPath);
			labelPath.setText(path);

			//设置Button的OnClickListener以便于删除记录
			Button btnDelete = (Button)view.findViewById(R.id.btnDeleteLocalBook);
			btnDelete.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					deleteLocalBook(String.valueOf(bookId));
				}
			});
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService
			   	       (Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent; bindView fills in the fields and listeners for each row.
			LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.local_book_list_item,
                  null);
			return layout;
		}
	}

	@Override
	public void onResume() {
		// Reloads visibility and data each time the screen returns, replacing the cursor and
		// handler that onPause closed.
		checkRecord();
		super.onResume();
	}
}
