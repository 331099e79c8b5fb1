/*
 * At process start, runs a thread that creates and starts a LocationCity, reads its city, and
 * stores it in the private preferences file "sp_dandan" under "location_city".
 */
package com.pelraria.dd.ui;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelraria.dd.service.utils.LocationCity;

public class CustomApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("CustomApplication", "onCreate ...");
		
		new AsynchThread().start();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i("CustomApplication", "onTerminate ...");
	}
	
	public void saveCurrentCity(String city) {
		Log.i("CustomApplication", "save city: " + city);
		
		SharedPreferences sp = getSharedPreferences("sp_dandan", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("location_city", city);
		// commit writes to storage synchronously; here it runs on the background thread, so the
		// main thread does not wait for it.
		editor.commit();
	}

	public class AsynchThread extends Thread {
		
		@Override
		public void run() {
			LocationCity locationCity = new LocationCity(CustomApplication.this);
			locationCity.start();
			
			String city = locationCity.getCity();
			saveCurrentCity(city);
		}
	}
}
