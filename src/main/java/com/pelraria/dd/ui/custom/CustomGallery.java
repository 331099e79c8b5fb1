/*
 * Gallery that ends the hosting activity when the user flings again on the last item, after a
 * first fling there was ignored. It tracks the selected position through its own item-selected
 * listener and, on each fling, compares the app's versionName with the one saved under
 * version_record in the sp_dandan preferences. When they differ it saves the new version and opens
 * HomeActivity before finishing; when they match it just finishes.
 */
package com.pelraria.dd.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.pelraria.dd.ui.HomeActivity;

public class CustomGallery extends Gallery implements AdapterView.OnItemSelectedListener {

	/**
	 * Updated by onItemSelected; onFling compares it with the last adapter index.
	 */
	private int selectedItemPosition = 0;

	/**
	 * Cleared by the first fling on the last item, so a second fling there is needed; never set
	 * back to true.
	 */
	private boolean isFirstEnd = true;

	public CustomGallery(Context context) {
		super(context);
		initGallery();
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGallery();
	}

	private void initGallery() {
		setOnItemSelectedListener(this);
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		// getContext must be an Activity, or this cast throws.
		Activity activity = (Activity) getContext();
		SharedPreferences sp = activity.getSharedPreferences("sp_dandan", Context.MODE_PRIVATE);
		boolean isFirstUse = sp.getBoolean("is_first_use", true);
		String versionRecord = sp.getString("version_record", "");
		PackageManager pm = activity.getPackageManager();
		String versionName = "";
		// If the package lookup throws, isFirstUse keeps the stored is_first_use value, default
		// true, and versionName stays empty.
		try {
			PackageInfo pi = pm.getPackageInfo(activity.getPackageName(), 0);
			versionName = pi.versionName;
			if (!versionName.equals(versionRecord)) {
				isFirstUse = true;
			} else {
				isFirstUse = false;
			}
		} catch (Exception e) {

		}

		// Example with 4 items: while index 3 is selected the first fling only clears isFirstEnd
		// and the second finishes or opens HomeActivity; flings on indices 0 to 2 do nothing here.
		if (selectedItemPosition == getAdapter().getCount() - 1 && isFirstEnd) {
			Log.i("CustomGallery", "finish ....");
			isFirstEnd = false;
		} else if (selectedItemPosition == getAdapter().getCount() - 1 && !isFirstEnd && !isFirstUse) {
			activity.finish();
		} else if (selectedItemPosition == getAdapter().getCount() - 1 && !isFirstEnd && isFirstUse) {
			SharedPreferences.Editor editor = sp.edit();
			// An empty versionName is not written, so after a failed lookup version_record keeps
			// its old value.
			if(!"".equals(versionName)){
				editor.putString("version_record", versionName);
			}
			editor.commit();

			Intent intent = new Intent();
			intent.setClass(activity, HomeActivity.class);
			activity.startActivity(intent);
			activity.finish();
		}

		// super.onFling is never called here and false is returned for every fling.
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		selectedItemPosition = position;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
