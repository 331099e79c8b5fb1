/*
 * Runs one city lookup per start request and then stops itself; binding is refused, since onBind
 * returns null.
 */
package com.pelraria.dd.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pelraria.dd.service.utils.LocationCity;
import com.pelraria.dd.ui.CustomApplication;

/**
 * The background service that DDBootReceiver starts by the action
 * com.pelraria.dandan.BACKGROUND_SERVICE: it finds the city and stores it with
 * CustomApplication.saveCurrentCity.
 */
public class BackgroundService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("BackgroundService", "onStartCommand ...");
		// The lookup runs on its own thread because location and Geocoder calls block. The saved
		// city may be null when no fix or address was found.
		new Thread() {
			@Override
			public void run() {
				LocationCity locationCity = new LocationCity(BackgroundService.this);
				locationCity.start();
				((CustomApplication) getApplication()).saveCurrentCity(locationCity.getCity());
				stopSelf();
			}
		}.start();
		// Not sticky, so if the process is killed mid-lookup the system does not restart the
		// service.
		return START_NOT_STICKY;
	}
}
