/*
 * Builds the views for a five-item bottom tab bar and restyles them when the selected tab changes.
 * getTabItem inflates the tab_item layout through getLayout, which sizes it from the screen width
 * and picks a left, middle or right background by position. Only tab 0 starts out highlighted.
 * whenTabChanged resets all five tabs to their unfocused backgrounds, then focuses the tab that
 * matches the id and colours its label #FFB9FDA6 while the others turn gray. Indexes 0 and 4 use
 * the left and right edge drawables, and indexes 1 to 3 use the middle ones.
 */
package com.pelraria.dd.ui.util;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelraria.dd.ui.R;

/**
 * Every method is static and the class keeps no state between calls.
 */
public class TabhostSupport {
	
	/**
	 * 设置底部菜单
	 * @param context 上下文对象
	 * @param iconID 图标ID
	 * @param labelText 菜单项名字
	 * @param tabIndex tab的标识：0、1、2、3、4
	 * @return 菜单项视图
	 */
	public static View getTabItem(Context context, int iconID, String labelText, int tabIndex){
		// whenTabChanged later looks up R.id.tabItemLabel in each tab child, so it relies on tabs
		// built from this layout.
		RelativeLayout layout = getLayout(context, tabIndex);
		
		// 菜单图标
		ImageView icon = (ImageView) layout.findViewById(R.id.tabItemIcon);
		icon.setImageResource(iconID);
		
		// 菜单项名字
		TextView label = (TextView) layout.findViewById(R.id.tabItemLabel);
		label.setText(labelText);
		
		// Only the first tab starts with the highlight colour, which matches the focused
		// background that getLayout gives index 0.
		if (tabIndex == 0)
			label.setTextColor(Color.parseColor("#FFB9FDA6"));
		else
			label.setTextColor(Color.GRAY);
		
		return layout;
	}
	
	/**
	 * 获取布局对象
	 * @param context 上下文对象
	 * @param tabIndex tab的标识
	 * @return 菜单项布局
	 */
	private static RelativeLayout getLayout(Context context, int tabIndex){
		// 获取屏幕尺寸
		DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
		// Width in physical pixels, matched exactly by the switch below: a 480-wide screen gets 96
		// x 92, but 481 falls through to the default.
		int screenWidth = dm.widthPixels;
		Log.i("TabhostSupport", "screenWidth: " + screenWidth);

		int screenHeight = dm.heightPixels;
		Log.i("TabhostSupport", "screenHeight: " + screenHeight);

		// 新建布局
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout params are set explicitly below.
		RelativeLayout layout = (RelativeLayout) factory.inflate(R.layout.tab_item, null);
	
		// 根据屏幕大小，调整布局大小
		switch (screenWidth) {
		// hdpi 480*800
		case 480:
			// Sizes are pixel width and height with weight 1, so tabs built here share spare row
			// space equally. 320 gives 64 x 48, 240 gives 48 x 36, and any other width, such as
			// 720, gets 160 x 92.
			layout.setLayoutParams(new LinearLayout.LayoutParams(96, 92, 1));
			break;
		// mdpi 320*480
		case 320:
			layout.setLayoutParams(new LinearLayout.LayoutParams(64, 48, 1));
			break;
		// ldpi 240*320
		case 240:
			layout.setLayoutParams(new LinearLayout.LayoutParams(48, 36, 1));
			break;
		// 其他分辨率
		default:
			layout.setLayoutParams(new LinearLayout.LayoutParams(160, 92, 1));
			break;
		}
	
		// Keeps the icon and label at the bottom centre of the tab.
		layout.setGravity(Gravity.BOTTOM | Gravity.CENTER);
		// Index 4 is treated as the last tab; every index other than 0 and 4, including values
		// outside 0 to 4, gets the middle background.
		if (tabIndex == 0)
			layout.setBackgroundResource(R.drawable.bg_btmmenu_left_focus);
		else if (tabIndex == 4)
			layout.setBackgroundResource(R.drawable.bg_btmmenu_right_unfocus);
		else
			layout.setBackgroundResource(R.drawable.bg_btmmenu_middle_unfocus);

		return layout;
	}
	
	/**
	 * tab对象切换事件
	 * @param tabHost 所在的TabHost
	 * @param tabId 选中的tab标识
	 */
	public static void whenTabChanged(TabHost tabHost, String tabId){
		// 重置所有的Tab状态为未选中背景
		View tabView_0 = tabHost.getTabWidget().getChildAt(0);
		// The tab widget must have at least five children; getChildAt returns null past the last
		// one, and these calls would then throw NullPointerException. Resetting every tab first
		// means only the branch below decides which one looks focused.
		tabView_0.setBackgroundResource(R.drawable.bg_btmmenu_left_unfocus);
		
		View tabView_1 = tabHost.getTabWidget().getChildAt(1);
		tabView_1.setBackgroundResource(R.drawable.bg_btmmenu_middle_unfocus);
		
		View tabView_2 = tabHost.getTabWidget().getChildAt(2);
		tabView_2.setBackgroundResource(R.drawable.bg_btmmenu_middle_unfocus);
		
		View tabView_3 = tabHost.getTabWidget().getChildAt(3);
		tabView_3.setBackgroundResource(R.drawable.bg_btmmenu_middle_unfocus);
		
		View tabView_4 = tabHost.getTabWidget().getChildAt(4);
		// The last tab resets to the right-edge drawable, and the first tab to the left-edge one.
		tabView_4.setBackgroundResource(R.drawable.bg_btmmenu_right_unfocus);
		
	    // Ids "tab_item_1" to "tab_item_5" map to child indexes 0 to 4. Each branch sets one
	    // focused background (left, middle or right by position) and one highlighted label and
	    // grays the other four labels. Any other id, such as "tab_item_6", falls back to
	    // highlighting the first tab.
	    if(tabId.equals("tab_item_1")){
	    	// 设置第1个Tab背景色
	    	tabView_0.setBackgroundResource(R.drawable.bg_btmmenu_left_focus);
	    	((TextView)tabView_0.findViewById(R.id.tabItemLabel)).setTextColor(Color.parseColor("#FFB9FDA6"));
	    	
	    	((TextView)tabView_1.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_2.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_3.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_4.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    }   
	    else if(tabId.equals("tab_item_2")){ 
	    	// 设置第2个Tab背景色
	    	tabView_1.setBackgroundResource(R.drawable.bg_btmmenu_middle_focus);
	    	((TextView)tabView_0.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_1.findViewById(R.id.tabItemLabel)).setTextColor(Color.parseColor("#FFB9FDA6"));
	    	((TextView)tabView_2.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_3.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_4.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    }
	    else if(tabId.equals("tab_item_3")){ 
	    	// 设置第3个Tab背景色
	    	tabView_2.setBackgroundResource(R.drawable.bg_btmmenu_middle_focus);
	    	
	    	((TextView)tabView_0.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_1.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_2.findViewById(R.id.tabItemLabel)).setTextColor(Color.parseColor("#FFB9FDA6"));
	    	((TextView)tabView_3.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_4.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    }
	    else if(tabId.equals("tab_item_4")){ 
	    	// 设置第4个Tab背景色
	    	tabView_3.setBackgroundResource(R.drawable.bg_btmmenu_middle_focus);
	    	
	    	((TextView)tabView_0.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_1.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_2.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_3.findViewById(R.id.tabItemLabel)).setTextColor(Color.parseColor("#FFB9FDA6"));
	    	((TextView)tabView_4.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    }
	    else if(tabId.equals("tab_item_5")){ 
	    	// 设置第5个Tab背景色
	    	tabView_4.setBackgroundResource(R.drawable.bg_btmmenu_right_focus);
	    	
	    	((TextView)tabView_0.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_1.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_2.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_3.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_4.findViewById(R.id.tabItemLabel)).setTextColor(Color.parseColor("#FFB9FDA6"));
	    } 
	    else {
	    	// 默认选中第1个Tab
	    	tabView_0.setBackgroundResource(R.drawable.bg_btmmenu_left_focus);
	    	((TextView)tabView_0.findViewById(R.id.tabItemLabel)).setTextColor(Color.parseColor("#FFB9FDA6"));
	    	
	    	((TextView)tabView_1.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_2.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_3.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    	((TextView)tabView_4.findViewById(R.id.tabItemLabel)).setTextColor(Color.GRAY);
	    }
	}
}
