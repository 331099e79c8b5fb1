/*
 * Hosts the main screen as five tabs, each running its own activity through an Intent, with an
 * icon-and-label indicator built by TabhostSupport. Tab changes are passed to
 * TabhostSupport.whenTabChanged only after isInitial is set in onResume, so changes made while the
 * tabs are built in onCreate are ignored. The options menu opens settings or about, or logs out
 * and closes the screen. The back key does not close it.
 */
package com.pelraria.dd.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.ui.util.TabhostSupport;

public class HomeActivity extends TabActivity implements TabHost.OnTabChangeListener{

	private TabHost  tabHost;
	/**
	 * Stays false until the first onResume, which blocks tab-change handling during setup.
	 */
	private boolean  isInitial = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home);
		
		tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);
		
		Intent    intSearchJourney = new Intent(this, SearchJourneyBookActivity.class);
		Intent    intRecordJourney = new Intent(this, RecordJourneyActivity.class);
		Intent    intMyJourney     = new Intent(this, MyJourneyActivity.class);
		Intent    intLocalJourney  = new Intent(this, LocalJourneyBookActivity.class);
		Intent    intMyJourneyBook = new Intent(this, MyJourneyBookActivity.class);
		// The last argument is the tab's index, 0 to 4, which matches the order the tabs are added
		// below.
		View indicatorSearchJourney = TabhostSupport.getTabItem(HomeActivity.this, R.drawable.icon_search,
				getResources().getString(R.string.tab_search_book), 0);
		View indicatorRecordJourney = TabhostSupport.getTabItem(HomeActivity.this, R.drawable.icon_edit,
				getResources().getString(R.string.tab_record_journey), 1);
		View indicatorMyJourney =TabhostSupport.getTabItem(HomeActivity.this, R.drawable.icon_travel,
				getResources().getString(R.string.tab_my_journey), 2);
		View indicatorLocalJourney = TabhostSupport.getTabItem(HomeActivity.this, R.drawable.icon_collect,
				getResources().getString(R.string.tab_local_journey), 3);
		View indicatorMyJourneyBook = TabhostSupport.getTabItem(HomeActivity.this, R.drawable.icon_book,
				getResources().getString(R.string.tab_my_journey_book), 4);
		tabHost.addTab(tabHost.newTabSpec("tab_item_1")
				.setIndicator(indicatorSearchJourney)
				.setContent(intSearchJourney));
		tabHost.addTab(tabHost.newTabSpec("tab_item_2")
				.setIndicator(indicatorRecordJourney)
				.setContent(intRecordJourney));
		tabHost.addTab(tabHost.newTabSpec("tab_item_3")
				.setIndicator(indicatorMyJourney)
				.setContent(intMyJourney));
		tabHost.addTab(tabHost.newTabSpec("tab_item_4")
				.setIndicator(indicatorLocalJourney)
				.setContent(intLocalJourney));
		tabHost.addTab(tabHost.newTabSpec("tab_item_5")
				.setIndicator(indicatorMyJourneyBook)
				.setContent(intMyJourneyBook));
		// Selects the search tab first; isInitial is still false here, so this change is not
		// forwarded.
		tabHost.setCurrentTab(0);
	}
	
	@Override
	public void onTabChanged(String tabId) {
		if(isInitial){
			TabhostSupport.whenTabChanged(tabHost, tabId);
		}
	}
	
	//创建菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onOptionsItemSelected switches on item ids 2, 3 and 4; the third argument sets their
		// order in the menu.
		menu.add(0, 2, 1, getResources().getString(R.string.menu_item_set));
		menu.add(0, 3, 2, getResources().getString(R.string.menu_item_exit));
		menu.add(0, 4, 3, getResources().getString(R.string.menu_item_about));
		
		return true;
	}
	
	// 菜单选项被点击时
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 2:
			//设置
			Intent  setInt = new Intent(HomeActivity.this, SettingActivity.class);
			startActivity(setInt);
			break;
		case 3:
			//退出
			Constants.CLIENT_SESSION_VALUE = "";
			Constants.USER_ID              = "";
			Constants.NICK_NAME            = "";
			Utils.emptyDandanTempFolder();
			HomeActivity.this.finish();
			break;
		case 4:
			//关于
			Intent  aboutInt = new Intent(HomeActivity.this, AboutActivity.class);
			startActivity(aboutInt);
			break;
		}
		return true;
	}
	
	//当Activity被置入交互状态
	@Override
	public void onResume() {
		super.onResume();
		this.isInitial = true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without calling the base handler, so it does not close this screen;
		// the menu's exit item does.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return false;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
}
