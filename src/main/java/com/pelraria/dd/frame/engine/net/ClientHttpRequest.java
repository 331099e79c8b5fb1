/*
 * Sends one form-encoded POST and returns the response body. doPost builds the URI, applies the
 * connect and socket timeouts from Constants, encodes params as UTF-8, and adds the session cookie
 * and a device User-Agent. It then runs the request on a new client, which gives null for any
 * status other than 200 instead of throwing. The HttpPost is kept in a field so that abort can
 * cancel the request that is under way.
 */
package com.pelraria.dd.frame.engine.net;

import android.os.Build;
import android.util.Log;

import com.pelraria.dd.commons.Constants;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * @ClassName: ClientHttpRequest 
 */
public class ClientHttpRequest {
	
	/**
	 * Made with the request so abort() can cancel it, also before doPost has sent it.
	 */
	private HttpPost httpPost = new HttpPost();
	
	private String urlString = "";
	/**
	 * doPost reads this field when it runs, so setParams takes effect on the next post.
	 */
	private List<NameValuePair> params;
	
	public ClientHttpRequest(String urlString, List<NameValuePair> params) {
		
		this.urlString = urlString;
		this.params = params;
	}
	
	//http_post the params, returns the body on status 200, otherwise null
	public byte[] doPost() throws IOException, TimeoutException, URISyntaxException {
		
		Log.i("-ClientHttpRequest-", urlString);
		
		// A malformed URL string throws URISyntaxException here, before any network work starts.
		URI url = new URI(urlString);
		httpPost.setURI(url);
		//http params
		HttpParams httpParameters = new BasicHttpParams();
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(httpParameters, Constants.HTTP_TIME_OUT);
		// The socket timeout limits how long a read waits for data, apart from the time limit for
		// setting up the connection.
		HttpConnectionParams.setSoTimeout(httpParameters, Constants.SOCKET_TIME_OUT);
		// The pairs are joined as key=value with &, so [(a,1),(b,x y)] becomes a=1&b=x+y.
		httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
		//set cookie
		httpPost.setHeader("Cookie", Constants.CLIENT_SESSION_VALUE);
		//create user-agent
		String uastr = "APhone" + ";" + "Android " + 
			Build.VERSION.RELEASE + ";" + Build.BRAND + "-" + Build.MODEL;
		Log.i("-ClientHttpRequest-", uastr + ";" + Build.BRAND);
		// The value has the form APhone;Android <release>;<brand>-<model>, with the parts
		// separated by semicolons.
		httpPost.setHeader("User-Agent", uastr);
		//execute
		HttpClient client = new DefaultHttpClient(httpParameters);
		// Blocks until the response arrives; a connect or read timeout is thrown as an
		// IOException.
		HttpResponse response = client.execute(httpPost);
		byte[] ret = null;
		// Any other status, including other 2xx codes, leaves ret null.
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			//receive response as byte array
            HttpEntity resEntity = response.getEntity();
            // Reads the whole body into memory in one call.
            ret = EntityUtils.toByteArray(resEntity);
		}
		return ret;
	}
	
	public void abort() {
		this.httpPost.abort();
	}
	

	public String getUrlString() {
		return urlString;
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public List<NameValuePair> getParams() {
		return params;
	}

	public void setParams(List<NameValuePair> params) {
		this.params = params;
	}
	
}
