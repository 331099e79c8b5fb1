/*
 * Checks each decoded message before use. doFilter lets a message through only when its header has
 * neither the client-error nor the server-error flag set. A flagged message goes to handleErr. For
 * the session-timeout code, handleErr starts the login dialog activity for a result; for any other
 * code it shows the header's error text as a long toast. The login path casts the Context to
 * Activity, so callers must pass an Activity wherever a session timeout can arrive, or the cast
 * throws ClassCastException.
 */
package com.pelraria.dd.frame.msg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.ui.custom.LoginDialogActivity;

public class CommonsMessageFilter implements IMsgFilter, IError {

	/**
	 * Both setHandler and setErrorHandle write this same field.
	 */
	private IErrorHandler errorHandle;

	@Override
	public void setHandler(IErrorHandler handler) {
		errorHandle = handler;
	}

	@Override
	public boolean doFilter(Context context, ICodeable msg) {

		// The client flag is tested first. Both branches call handleErr and return false, so a
		// head with both flags set is handled only once.
		if (msg.getMsgHead().isClientError()) {
			handleErr(context, msg);
			return false;
		}

		if (msg.getMsgHead().isServerError()) {

			handleErr(context, msg);

			return false;
		}

		return true;
	}

	private void handleErr(Context context, ICodeable msg) {

		// Implementing IError lets this compare against ERROR_SESSION_TIME_OUT (601) unqualified;
		// any other code, including 0 from a client-side head, falls to the toast.
		if (msg.getMsgHead().getErrorCode() == ERROR_SESSION_TIME_OUT) {
			String midNo = Utils.getCellPhoneNumber(context);
			// Stored credentials default to empty strings when absent, so the checks below can use
			// equals("") without null tests.
			SharedPreferences sp = context.getSharedPreferences(
					"sp_dandan", Context.MODE_PRIVATE);
			String userName = sp.getString("pelraria_user_name", "");
			String password = sp.getString("pelraria_pass_word", "");

			// Worked cases: no phone number and an empty password gives is_auto_login false; no
			// phone number with both credentials stored gives true; any non-empty phone number
			// gives true whatever is stored.
			if (midNo == null || "".equals(midNo)) {

				if ("".equals(userName) || "".equals(password)) {
					// 用户名或密码为空且触屏编号为空，调用登录页面，不自动登录
					Activity actContext = (Activity) context;
					Intent intent = new Intent(actContext,
							LoginDialogActivity.class);
					intent.putExtra("is_auto_login", false);
					// RESULT_CODE_LOGIN is the request code that the calling activity's
					// onActivityResult will receive back.
					actContext.startActivityForResult(intent, RESULT_CODE_LOGIN);
				} else {
					// 用户名密码不为空，但触屏编号为空，自动登录
					Activity actContext = (Activity) context;
					Intent intent = new Intent(actContext,
							LoginDialogActivity.class);
					intent.putExtra("is_auto_login", true);
					actContext.startActivityForResult(intent, RESULT_CODE_LOGIN);
				}
			} else {
				// 存在编号的情况，自动登录。
				Activity actContext = (Activity) context;
				Intent intent = new Intent(actContext, LoginDialogActivity.class);
				intent.putExtra("is_auto_login", true);
				actContext.startActivityForResult(intent, RESULT_CODE_LOGIN);
			}
		} else
			makeToast(context, msg.getMsgHead().getErrorInfo());

	}

	public void makeToast(Context context, String info) {
		Toast.makeText(context, info, Toast.LENGTH_LONG).show();
	}

	public IErrorHandler getErrorHandle() {
		return errorHandle;
	}

	public void setErrorHandle(IErrorHandler errorHandle) {
		this.errorHandle = errorHandle;
	}
	
	

}
