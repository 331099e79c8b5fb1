/*
 * Lets the user bind or unbind a Pelraria account and Tencent, Sina and Renren accounts, and opens
 * the feedback and function-guide screens. Binding state lives in the "sp_dandan" preferences.
 * initStateAndParams rereads it on every onResume and after every click, and sets the hasBound
 * flags and label texts that the click handlers then branch on. Unbinding blanks the stored
 * strings, while binding launches a login or OAuth activity. The Tencent flow spans two calls:
 * startTencentAuthorize keeps the request token and secret in fields, and onActivityResult later
 * combines them with the returned verifier to fetch and store the access token.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.ui.custom.LoginDialogActivity;
import com.pelraria.dd.ui.weibo.RenRenWebViewActivity;
import com.pelraria.dd.ui.weibo.SinaOAuthActivity;
import com.pelraria.dd.ui.weibo.TecentWebViewActivity;
import com.pelraria.dd.weibo.tencent.util.AuthRequestTokenTask;
import com.pelraria.dd.weibo.tencent.util.ReqAccessTokenTask;
import com.pelraria.dd.weibo.tencent.util.RequestTokenTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Settings screen that binds and unbinds the Pelraria account and the Tencent, Sina and Renren
 * accounts. Each account counts as bound only when both of its stored preference strings are
 * non-empty.
 */
public class SettingActivity extends Activity implements View.OnClickListener {

	private Button btnReturn;

	private LinearLayout btnBoundSina;
	private LinearLayout btnBoundRenren;
	private LinearLayout btnBoundPelraria;
	private LinearLayout btnBoundTencent;
	private LinearLayout btnFeedBack;
	private LinearLayout btnFuncGuider;

	private TextView labelBoundPelraria;
	private TextView labelBoundTencent;
	private TextView labelBoundSina;
	private TextView labelBoundRenren;

	private SharedPreferences sp;

	/**
	 * These flags mirror the last read of the preferences, and each click handler trusts them;
	 * onResume refreshes them before the screen can take clicks.
	 */
	private boolean hasBoundPelraria = false;
	private boolean hasBoundTencent = false;
	private boolean hasBoundSina = false;
	private boolean hasBoundRenren = false;

	// 腾讯微博授权参数
	private String tencent_request_token;
	/**
	 * Set by startTencentAuthorize and read back in onActivityResult; they live only in this
	 * activity instance, so both halves of the Tencent flow must run on the same instance.
	 */
	private String tencent_oauth_verifier;
	private String tencent_oauth_token_secret;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, because Android rejects window
		// features requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

		btnReturn = (Button) findViewById(R.id.btnReturnBack);
		btnReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// saveTencentAccessToken opens this same file by name, so Tencent tokens written there are
		// read here by initStateAndParams.
		this.sp = getSharedPreferences("sp_dandan", MODE_PRIVATE);

		btnBoundPelraria = (LinearLayout) this.findViewById(R.id.btnBoundPelraria);
		btnBoundPelraria.setOnClickListener(this);
		labelBoundPelraria = (TextView) findViewById(R.id.labelBoundPelraria);

		btnBoundTencent = (LinearLayout) this.findViewById(R.id.btnBoundTecent);
		btnBoundTencent.setOnClickListener(this);
		labelBoundTencent = (TextView) findViewById(R.id.labelBoundTecent);

		btnBoundSina = (LinearLayout) this.findViewById(R.id.btnBoundSina);
		btnBoundSina.setOnClickListener(this);
		labelBoundSina = (TextView) findViewById(R.id.labelBoundSina);

		btnBoundRenren = (LinearLayout) this.findViewById(R.id.btnBoundRenren);
		btnBoundRenren.setOnClickListener(this);
		labelBoundRenren = (TextView) findViewById(R.id.labelBoundRenren);

		btnFeedBack = (LinearLayout) this.findViewById(R.id.btnFeedBack);
		btnFeedBack.setOnClickListener(this);

		btnFuncGuider = (LinearLayout) this.findViewById(R.id.btnFuncGuider);
		btnFuncGuider.setOnClickListener(this);

	}

	// 通过sp文件判断时候绑定过了
	private void initStateAndParams() {
		// Each account is read from two keys with an empty-string default, so a missing key and a
		// blanked key both count as unbound. When bound, the label prefix is btn_text_unbound and
		// the flag is true; otherwise the prefix is btn_text_bound and the flag is false.
		String userName = this.sp.getString("pelraria_user_name",
				"");
		String passWord = this.sp.getString("pelraria_pass_word",
				"");

		if (!"".equals(userName) && !"".equals(passWord)) {
			hasBoundPelraria = true;
			labelBoundPelraria.setText(getResources().getString(
					R.string.btn_text_unbound)
					+ getResources().getString(R.string.set_label_bound_pelraria));
		} else {
			labelBoundPelraria
					.setText(getResources().getString(R.string.btn_text_bound)
							+ getResources().getString(
									R.string.set_label_bound_pelraria));
			hasBoundPelraria = false;
		}
		String tencent_oauth_token = this.sp.getString(
				"tencent_oauth_token", "");
		// The key is spelled "tencent_oauth_token_secreate" and must stay identical to the key
		// blanked in handleBoundTencent and written in saveTencentAccessToken.
		String tencent_oauth_token_secreate = this.sp.getString(
				"tencent_oauth_token_secreate", "");
		if (!"".equals(tencent_oauth_token)
				&& !"".equals(tencent_oauth_token_secreate)) {
			hasBoundTencent = true;
			labelBoundTencent.setText(getResources().getString(
					R.string.btn_text_unbound)
					+ getResources().getString(
							R.string.set_label_micblog_tecent));
		} else {
			labelBoundTencent.setText(getResources().getString(
					R.string.btn_text_bound)
					+ getResources().getString(
							R.string.set_label_micblog_tecent));
			hasBoundTencent = false;
		}

		String renren_access_token = this.sp.getString(
				"renren_access_token", "");
		String renren_client_secret = this.sp.getString(
				"renren_client_secret", "");
		if (!"".equals(renren_access_token)
				&& !"".equals(renren_client_secret)) {
			hasBoundRenren = true;
			labelBoundRenren.setText(getResources().getString(
					R.string.btn_text_unbound)
					+ getResources().getString(
							R.string.set_label_micblog_renren));
		} else {
			labelBoundRenren.setText(getResources().getString(
					R.string.btn_text_bound)
					+ getResources().getString(
							R.string.set_label_micblog_renren));
			hasBoundRenren = false;
		}

		// The same two Sina keys are blanked in handleBoundSina; renaming one in only one place
		// would leave the account looking bound or unbound for good.
		String sina_token = this.sp.getString("sina_token", "");
		String sina_access_token = this.sp.getString("sina_access_token", "");
		if (!"".equals(sina_token) && !"".equals(sina_access_token)) {
			hasBoundSina = true;
			labelBoundSina.setText(getResources().getString(
					R.string.btn_text_unbound)
					+ getResources().getString(R.string.set_label_micblog_sina));
		} else {
			labelBoundSina.setText(getResources().getString(
					R.string.btn_text_bound)
					+ getResources().getString(R.string.set_label_micblog_sina));
			hasBoundSina = false;
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.btnBoundPelraria:
			handleBoundPelraria();
			break;
		case R.id.btnBoundTecent:
			handleBoundTencent();
			break;
		case R.id.btnBoundSina:
			handleBoundSina();
			break;
		case R.id.btnBoundRenren:
			handleBoundRenren();
			break;
		case R.id.btnFeedBack:
			handleFeedBack();
			break;
		case R.id.btnFuncGuider:
			handleFuncGuider();
			break;
		default:
			break;
		}

		// Rereads state after every click so the flags and labels match what an unbind handler
		// just wrote. When a handler only launched another activity nothing has changed yet, and
		// onResume picks up the new state on return.
		initStateAndParams();

	}

	private void handleFeedBack() {
		Intent intent = new Intent();
		intent.setClass(this, FeedBackActivity.class);
		startActivity(intent);

	}

	private void handleFuncGuider() {
		Intent intent = new Intent();
		intent.setClass(this, FuncGuiderActivity.class);
		startActivity(intent);
	}

	/**
	 * Unbinding blanks both stored credentials and the session values in Constants. Binding only
	 * opens the login screen, whose outcome is seen later through onResume.
	 */
	private void handleBoundPelraria() {
		// 如果绑定过了以后就变为解除绑定
		// 否则就转到登录界面
		if (hasBoundPelraria) {
			// 移除sp文件信息
			SharedPreferences.Editor editor = this.sp.edit();
			editor.putString("pelraria_user_name", "");
			editor.putString("pelraria_pass_word", "");
			editor.commit();
			// 更改界面
			labelBoundPelraria.setText(getResources().getString(
					R.string.btn_text_bound)
					+ getResources().getString(R.string.set_label_bound_pelraria));
			hasBoundPelraria = false;
			
			// Besides the preferences, the in-memory session values shared through Constants are
			// reset here, so later code that reads them no longer sees the old login.
			Constants.CLIENT_SESSION_VALUE = "";
			Constants.USER_ID = "";
			Constants.NICK_NAME = "";

		} else {
			// flurry统计
			this.flurryLogBoundPelraria();
			Log.i("xxxx","xxxxxxxxxxxxxxxxxxxx");
			Intent loginIntent = new Intent(this, LoginDialogActivity.class);
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(loginIntent);
		}

	}

	private void handleBoundTencent() {
		// Unbinding blanks both Tencent keys. Binding is a two-step OAuth exchange that continues
		// in onActivityResult.
		if (hasBoundTencent) {
			// 移除sp文件信息
			SharedPreferences.Editor editor = this.sp.edit();
			editor.putString("tencent_oauth_token", "");
			editor.putString("tencent_oauth_token_secreate", "");
			editor.commit();
			// 更改界面Label
			labelBoundTencent.setText(getResources().getString(
					R.string.btn_text_unbound)
					+ getResources().getString(
							R.string.set_label_micblog_tecent));
			hasBoundTencent = false;
		} else {
			// Any exception from reqToken or from launching the authorize screen is caught and
			// shown as a failure toast. The Flurry event is logged first, so it is counted even
			// when binding then fails.
			try {
				
				// flurry统计
				this.flurryLogBoundTencent();
				// 获取请求Token参数
				Map<String, String> reqTokenMap = RequestTokenTask.reqToken();
				// 认证，并获取验证码
				startTencentAuthorize(reqTokenMap);
			} catch (Exception e) {
				e.printStackTrace();
				makeToast(getResources().getString(R.string.toast_bound_failed));
			}
		}
	}

	private void handleBoundSina() {
		if (hasBoundSina) {
			// 移除sp文件信息
			SharedPreferences.Editor editor = this.sp.edit();
			editor.putString("sina_token", "");
			editor.putString("sina_access_token", "");
			editor.commit();
			labelBoundSina.setText(getResources().getString(
					R.string.btn_text_bound)
					+ getResources().getString(R.string.set_label_micblog_sina));
			hasBoundSina = false;
		} else {
			// flurry统计
			this.flurryLogBoundSina();
			// No result is requested here; this screen learns of a new Sina binding only when
			// onResume rereads the preferences.
			Intent intent = new Intent(this, SinaOAuthActivity.class);
			startActivity(intent);
		}

	}

	private void handleBoundRenren() {
		if (hasBoundRenren) {
			// 移除sp文件信息
			SharedPreferences.Editor editor = this.sp.edit();
			editor.putString("renren_access_token", "");
			editor.putString("renren_client_secret", "");
			editor.commit();
			labelBoundRenren.setText(getResources().getString(
					R.string.btn_text_bound)
					+ getResources().getString(
							R.string.set_label_micblog_renren));
			hasBoundSina = false;
		} else {
			// flurry统计
			this.flurryLogBoundRenren();
			Intent intent = new Intent(this, RenRenWebViewActivity.class);
			// The Renren request code has no branch in onActivityResult. The Renren result reaches this
			// screen only through the preferences that onResume rereads.
			startActivityForResult(intent, Constants.WEIBO_OAUTH_RESULT_CODE_RENREN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The Tencent request code must match the one used in startTencentAuthorize.
		if (resultCode == RESULT_OK && requestCode == Constants.WEIBO_OAUTH_RESULT_CODE_TECENT) {
			String authorize_result = data.getExtras().getString(
					"authorize_result");

			Log.i("SettingActivity", "authorize_result:" + authorize_result);
			// A missing or empty verifier ends the flow quietly, with no stored token and no
			// message.
			if (authorize_result == null || "".equals(authorize_result)) {
				return;
			}
			tencent_oauth_verifier = authorize_result;

			// The access-token request needs the secret and request token kept by
			// startTencentAuthorize. Any exception is only printed, so the user sees no toast and
			// the account stays unbound.
			try {
				// 请求access token
				Map<String, String> accTokenMap = ReqAccessTokenTask
						.reqAccessToken(tencent_oauth_token_secret,
								tencent_request_token, tencent_oauth_verifier);
				// 保存access token
				Log.i("SettingActivity",
						"-----------------------------------------------------");
				// Only key names are logged here, never the token values.
				Iterator<String> keys = accTokenMap.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					Log.i("SettingActivity", key);
				}
				Log.i("SettingActivity",
						"-----------------------------------------------------");

				// Either lookup yields null if the response lacks that key, and
				// saveTencentAccessToken then stores nothing.
				String oauth_token = accTokenMap.get("oauth_token");
				String oauth_token_secret = accTokenMap
						.get("oauth_token_secret");
				saveTencentAccessToken(oauth_token, oauth_token_secret);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 认证问题
	public void startTencentAuthorize(Map<String, String> reqTokenMap) {
		// 启动认证页面
		String auth_token_k = "oauth_token";
		// The request token goes into the authorize URL as "oauth_token=<token>". It is also kept,
		// with its secret, for the access-token step in onActivityResult.
		String auth_token_v = reqTokenMap.get("oauth_token");
		tencent_oauth_token_secret = reqTokenMap.get("oauth_token_secret");
		tencent_request_token = auth_token_v;
		String authTokenURL = AuthRequestTokenTask
				.getAuthorizeURL(auth_token_k + "=" + auth_token_v);
		// 启动webview
		Intent webViewIntent = new Intent(this, TecentWebViewActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("authorize_url", authTokenURL);
		webViewIntent.putExtras(bundle);
		// Uses the Tencent request code, so onActivityResult can tell this result apart from
		// others.
		startActivityForResult(webViewIntent,
				Constants.WEIBO_OAUTH_RESULT_CODE_TECENT);
	}

	public void saveTencentAccessToken(String oauth_token,
			String oauth_token_secret) {
		// Logs only whether each value is present, not the values themselves.
		Log.i("SettingActivity", "saveAccessToken: oauth_token present="
				+ (oauth_token != null));
		Log.i("SettingActivity", "saveAccessToken: oauth_token_secret present="
				+ (oauth_token_secret != null));

		SharedPreferences sp = getSharedPreferences("sp_dandan",
				MODE_PRIVATE);
		// Writes only when both values are non-null; otherwise the earlier stored state is left as
		// it was. Empty strings are still written, and initStateAndParams then treats them as
		// unbound.
		if (!(oauth_token == null) && !(oauth_token_secret == null)) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("tencent_oauth_token", oauth_token);
			editor.putString("tencent_oauth_token_secreate",
					oauth_token_secret);
			editor.commit();
		}
	}

	public void makeToast(String info) {
		Toast.makeText(SettingActivity.this, info, Toast.LENGTH_LONG).show();
	}
	
	//记录绑定
	protected void flurryLogBoundPelraria(){
		// Each bind event carries the current Constants.USER_ID under a key equal to the event
		// name; the other three bind loggers below follow the same pattern.
		Map<String, String> wanLogMap = new HashMap<String, String>();
		wanLogMap.put("bound_pelraria", Constants.USER_ID);
		FlurryAgent.logEvent("bound_pelraria", wanLogMap);
	}
	
	protected void flurryLogBoundTencent(){
		Map<String, String> wanLogMap = new HashMap<String, String>();
		wanLogMap.put("bound_tencent", Constants.USER_ID);
		FlurryAgent.logEvent("bound_tencent", wanLogMap);
	}
	
	protected void flurryLogBoundSina(){
		Map<String, String> wanLogMap = new HashMap<String, String>();
		wanLogMap.put("bound_sina", Constants.USER_ID);
		FlurryAgent.logEvent("bound_sina", wanLogMap);
	}
	
	protected void flurryLogBoundRenren(){
		Map<String, String> wanLogMap = new HashMap<String, String>();
		wanLogMap.put("bound_renren", Constants.USER_ID);
		FlurryAgent.logEvent("bound_renren", wanLogMap);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Starts a Flurry session each time the screen becomes visible, and onDestroy ends it.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	    }

	@Override
	public void onDestroy() {
	    FlurryAgent.onEndSession(this);
	    super.onDestroy();
		}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to this screen, including from the login and OAuth activities, so
		// bindings they stored show up here.
		this.initStateAndParams();
	}
}
