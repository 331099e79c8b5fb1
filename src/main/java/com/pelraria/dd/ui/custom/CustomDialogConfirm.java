/*
 * Modal dialog that shows a fixed message with one button. The button and the back key both close
 * it through dismiss.
 */
package com.pelraria.dd.ui.custom;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelraria.dd.ui.R;

public class CustomDialogConfirm extends Dialog {

	private Button btnConfirm;
	private TextView labelContent;

	public CustomDialogConfirm(Context context) {
		// The act_dlg_style theme goes to Dialog, and the inflated LinearLayout becomes the whole
		// content, so the ids looked up below must exist in alert_dialog_confirm.
		super(context, R.style.act_dlg_style);
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(inflater);
		LinearLayout dialogContent = (LinearLayout) layoutInflater.inflate(R.layout.alert_dialog_confirm, null);
		setContentView(dialogContent);

		labelContent = (TextView) dialogContent.findViewById(R.id.labelDlgContent);
		// The text is set only here; nothing in this class changes it later.
		labelContent.setText("操作失败！请检查您的网络是否开启，再重试");

		btnConfirm = (Button) dialogContent.findViewById(R.id.btnConfirmDlgOk);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}


	public void show() {
		super.show();
	}

	public void dismiss() {
		super.dismiss();
	}

	/**
	 * back key 时关闭窗口，并返回false
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back never reaches super.onKeyDown, so it closes through dismiss here instead of
		// Dialog's default back handling; every other key goes to super.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isShowing()) {
				dismiss();
			}
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
