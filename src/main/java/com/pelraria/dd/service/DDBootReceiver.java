/*
 * On the boot-completed broadcast, starts the background service through an implicit intent with a
 * custom action; any other action is only logged.
 */
package com.pelraria.dd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DDBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.i("-DDBootReceiver-", intent.getAction());
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Log.i("-DDBootReceiver-", "Client will start backgroud service");
			Intent svIntent = new Intent("com.pelraria.dandan.BACKGROUND_SERVICE");
			context.startService(svIntent);
		}
		
	}

}
