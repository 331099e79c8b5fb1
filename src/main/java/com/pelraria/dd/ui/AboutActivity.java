/*
 * Shows a title-less About screen with a return button that finishes the activity. A text view
 * shows the about_version string followed by the app's versionName.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity {

	private Button btnReturn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, since the platform rejects window features requested
		// after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about);

		btnReturn = (Button) findViewById(R.id.btnReturnBack);
		btnReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		PackageManager manager = this.getPackageManager();
		try {
			// Flags 0 fetch only basic package info. If NameNotFoundException occurs, the version
			// text keeps its layout default. The version code and OS release are only logged.
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			int versionCode = info.versionCode;
			String versionName = info.versionName;
			String versionReleas = Build.VERSION.RELEASE;

			Log.i("-About-", "versionName: " + versionName);
			Log.i("-About-", "versionCode: " + versionCode);
			Log.i("-About-", "Build.VERSION.RELEASE: " + versionReleas);

			TextView versionInfoView = (TextView) this.findViewById(R.id.idAboutVersionInfo);
			versionInfoView.setText(this.getResources().getString(R.string.about_version) + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

}
