package com.pelraria.dd.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.service.utils.LocationCity;

/**
 * The background service that DDBootReceiver starts by the action
 * com.pelraria.dandan.BACKGROUND_SERVICE: it finds the city and stores it where
 * CustomApplication does.
 */
public class BackgroundService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("BackgroundService", "onStartCommand ...");
		new Thread() {
			@Override
			public void run() {
				LocationCity locationCity = new LocationCity(BackgroundService.this);
				locationCity.start();
				SharedPreferences sp = getSharedPreferences(Constants.SP_NAME, Context.MODE_PRIVATE);
				sp.edit().putString(Constants.SP_KEY_CITY, locationCity.getCity()).commit();
				stopSelf();
			}
		}.start();
		return START_NOT_STICKY;
	}
}
