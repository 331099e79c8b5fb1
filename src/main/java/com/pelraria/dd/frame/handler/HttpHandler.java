/*
 * Posts params to a URL built from func and msg, then decodes the response into msg. Failures are
 * not thrown: each network or decode error becomes a MsgHead built with true and a message from
 * the string resources, and that MsgHead is set on msg. Callers therefore read msg to learn the
 * outcome. httpReq holds the latest request so that abort can cancel it.
 */
package com.pelraria.dd.frame.handler;

import android.content.Context;

import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.frame.engine.net.ClientHttpRequest;
import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.MsgHead;
import com.pelraria.dd.ui.R;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.http.NameValuePair;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

/**
 * handle data 
 */
public class HttpHandler implements IHandler {
	
	/**
	 * Replaced on every submitData call, so abort cancels only the most recent request.
	 */
	private ClientHttpRequest httpReq;
	
	/**
	 * submit data to remote server
	 */
	public void submitData(List<NameValuePair> params, ICodeable msg, String func, Context context) {
		//if net state is right.
		if (Utils.checkNetState(context)) {
			//submit params by key fields
			httpReq = new ClientHttpRequest(Utils.getURLPortal(func, msg), params);
			try {
				//USual ClientHttpRequest.
				byte[] buf = httpReq.doPost();
				//decode msg
				decodeMsg(buf, msg, context);
			} catch (IOException e) {
				// Timeout classes get the timeout message; any other IOException gets the general
				// I/O message.
				e.printStackTrace();
				// The client reports a connect or read timeout as an IOException.
				msg.setMsgHead(new MsgHead(true, context.getResources().getString(
						e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException
						? R.string.error_net_timeout : R.string.error_net_ioexception)));
			} catch (TimeoutException e) {
				e.printStackTrace();
				msg.setMsgHead(new MsgHead(true, context.getResources().getString(
						R.string.error_net_timeout)));
			} catch (URISyntaxException e) {
				e.printStackTrace();
				msg.setMsgHead(new MsgHead(true, context.getResources().getString(
						R.string.error_net_uri_syntax)));
			}
		}
		//net state is bad
		else {
			// No request is made when the network check fails.
			msg.setMsgHead(new MsgHead(true, context.getResources().getString(R.string.error_net_unexist)));
		}
	}
	
	/**
	 * doPost returns null for a non-200 status and that null is passed here; a
	 * NullPointerException from decode is reported as the null-buffer error.
	 */
	private void decodeMsg(byte[] buf, ICodeable msg, Context context) {
		try {
			msg.decode(buf);
		} catch (NullPointerException e) {
			e.printStackTrace();
			msg.setMsgHead(new MsgHead(true, context.getResources().getString(
					R.string.error_decode_null_buffer)));
		} catch (IOException e) {
			e.printStackTrace();
			msg.setMsgHead(new MsgHead(true, context.getResources().getString(
					R.string.error_decode_utf_failed)));
		} catch (JSONException e) {
			e.printStackTrace();
			msg.setMsgHead(new MsgHead(true, context.getResources().getString(
					R.string.error_decode_json_failed)));
		}
	}

	/*
	 * abort a http connection
	 */
	public void abort() {
		// Null before the first submitData, and abort does nothing in that case.
		if (this.httpReq != null) {
			this.httpReq.abort();
		}
	}

}
