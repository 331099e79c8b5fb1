package com.pelraria.dd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Starts the background service after the device finishes booting.
 */
public class DDBootReceiver extends BroadcastReceiver {
	static final String AUTO_BOOT_SERVICE = "android.intent.action.BOOT_COMPLETED";

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i("-DDBootReceiver-", intent.getAction());
		if (AUTO_BOOT_SERVICE.equals(intent.getAction())) {
			Log.i("-DDBootReceiver-", "Client will start backgroud service");
			// The service is addressed only by this action string, so it needs a matching intent
			// filter.
			Intent svIntent = new Intent("com.pelraria.dandan.BACKGROUND_SERVICE");
			context.startService(svIntent);
		}
		
	}

}
