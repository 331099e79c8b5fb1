/*
 * Activity that asks a yes/no question and reports the answer to its caller through setResult. The
 * caller chooses the text with an int under ACTION_KEY: the upgrade case wraps the upgrade_version
 * extra in two string resources, the redownload case shows the redownload_info extra as it is. The
 * two buttons put a choice_upgrade boolean in the result intent and finish.
 */
package com.pelraria.dd.ui.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.pelraria.dd.ui.R;

public class DialogOkNoActivity extends Activity implements View.OnClickListener {

	public static final String ACTION_KEY = "action_key";
	public static final int ACTION_UPGRADE_ADVICE = 100;
	public static final int ACTION_REDOWNLOAD_ADVICE = 101;

	private TextView labelContent;
	private Button btnYes;
	private Button btnNo;

	/**
	 * Stays -1 when ACTION_KEY is absent; then the label keeps its layout text, Yes does nothing
	 * and No only finishes without a result intent.
	 */
	private int taskEvent = -1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.act_dialog_ok_no);

		labelContent = (TextView) findViewById(R.id.labelActDlgContent);
		btnYes = (Button) findViewById(R.id.btnActDialogOk);
		btnYes.setOnClickListener(this);
		btnNo = (Button) findViewById(R.id.btnActDialogNo);
		btnNo.setOnClickListener(this);

		taskEvent = getIntent().getIntExtra(ACTION_KEY, -1);

		if (taskEvent == ACTION_UPGRADE_ADVICE) {
			StringBuffer contentSB = new StringBuffer();
			contentSB.append(getResources().getString(R.string.upgrade_advice_preffix));
			contentSB.append(getIntent().getStringExtra("upgrade_version"));
			contentSB.append(getResources().getString(R.string.upgrade_advice_suffix));
			labelContent.setText(contentSB.toString());
		}
		if (taskEvent == ACTION_REDOWNLOAD_ADVICE) {
			labelContent.setText(getIntent().getStringExtra("redownload_info"));
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnActDialogOk: {
			whenYes();
			break;
		}
		case R.id.btnActDialogNo: {
			whenNo();
			break;
		}
		}
	}

	/**
	 * 点击“确定”键所作动作
	 */
	private void whenYes() {
		// Both known actions return RESULT_OK with choice_upgrade true.
		if (taskEvent == ACTION_UPGRADE_ADVICE) {
			Intent intent = new Intent();
			intent.putExtra("choice_upgrade", true);
			this.setResult(Activity.RESULT_OK, intent);
			finish();
		}
		if (taskEvent == ACTION_REDOWNLOAD_ADVICE) {
			Intent intent = new Intent();
			intent.putExtra("choice_upgrade", true);
			this.setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * 点击“取消”键所作动作
	 */
	private void whenNo() {
		// For upgrade, No gives RESULT_CANCELED with choice_upgrade false; for redownload it gives
		// RESULT_CANCELED with choice_upgrade true, so there only the result code tells the
		// answers apart.
		if (taskEvent == ACTION_UPGRADE_ADVICE) {
			Intent intent = new Intent();
			intent.putExtra("choice_upgrade", false);
			this.setResult(Activity.RESULT_CANCELED, intent);
		}
		if (taskEvent == ACTION_REDOWNLOAD_ADVICE) {
			Intent intent = new Intent();
			intent.putExtra("choice_upgrade", true);
			this.setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
		// Reached for every action, including unknown ones.
		finish();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is kept from super.onKeyDown, so the default back handling is not reached from here
		// and the buttons decide; other keys go to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
