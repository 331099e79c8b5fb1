/*
 * Downloads one URL with HTTP GET into localDir + localName and reports success as a boolean.
 * download() checks the status and an optional "flag" header before touching the local file. It
 * reads Content-Length for progress, then copies the body in 1 KB reads and sends a percentage to
 * the optional IDataCounter after each write. Every failure, including a non-200 status, is caught
 * and becomes false, and both streams are closed in finally. setLocalDir and setLocalName must be
 * called before download().
 */
package com.pelraria.dd.ui.util;

import android.util.Log;

import com.pelraria.dd.commons.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 远程文件下载
 */
public class RemoteFileDownload {
	private IDataCounter dataCounter;
	private String urlString;
	private String localDir, localName;
	/**
	 * download() resets hasRead but not contentLength, so without a Content-Length header the
	 * progress uses the earlier value or the one given through setContentLength.
	 */
	private int contentLength = 0, hasRead = 0;
	
	public RemoteFileDownload(String urlString) {
		this.urlString = urlString;
	}

	public boolean download() {
		boolean isSuccess = false;
		float APK_SIZE_COUNTER = 0;
		hasRead = 0;

		// 连接超时为60s
		HttpParams httpParams = new BasicHttpParams();
		// Connection and read timeouts both come from Constants.
		HttpConnectionParams.setConnectionTimeout(httpParams, Constants.HTTP_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams, Constants.SOCKET_TIME_OUT);
		DefaultHttpClient defaultHttpConn = new DefaultHttpClient(httpParams);

		FileOutputStream fos = null;
		InputStream is = null;

		try {
			Log.i("-Main-", "ClientUpdateThread:" + urlString);
			URI uri = new URI(urlString);
			HttpGet httpGet = new HttpGet(uri);
			HttpResponse response = defaultHttpConn.execute(httpGet);

			Log.i("-RemoteFileDownload-", "response.getStatusLine().getStatusCode():"
					+ response.getStatusLine().getStatusCode());

			// A non-200 reply throws before any local file is created, so an existing file is left
			// as it was and download() returns false.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();
			} else {
				// 状态不是200时不下载，本地文件保持不变
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode());
			}

			// 判断远程文件是否存在
			Header[] headsFlag = response.getHeaders("flag");
			// The header is optional; only a first value of "0" aborts, and when the header is
			// missing the download goes on.
			if (headsFlag != null && headsFlag.length > 0) {
				String flagValue = headsFlag[0].getValue();
				Log.i("-RemoteFileDownload-", "flagValue:" + flagValue);

				// 下载文件不存在时，是0
				if ("0".equals(flagValue))
					throw new FileNotFoundException();
			} else
				Log.i("-RemoteFileDownload-", "not found flag");

			Header[] all = response.getAllHeaders();

			// 显示头信息
			for (int i = 0; i < all.length; i++) {
				Header h = all[i];
				Log.i("------------", h.getName() + " " + h.getValue());
			}

			Header[] headsFSize = response.getHeaders("Content-Length");
			// A non-numeric header value makes Integer.valueOf throw NumberFormatException, which
			// the catch below turns into a false result.
			if (headsFSize != null && headsFSize.length > 0)
				contentLength = Integer.valueOf(headsFSize[0].getValue());
			Log.i("-WorkFlowApplication-", contentLength + "");

			// 本地文件夹不存在就创建一个新文件夹
			File dir = new File(localDir);
			// Missing parent folders are created; the name below is appended to localDir with no
			// separator, so localDir must end with one.
			if (!dir.isDirectory())
				dir.mkdirs();

			// 标记退出时删除该文件，再新建空文件
			File localFile = new File(localDir + localName);
			// The file is marked for deletion at VM exit, so the download does not outlast the
			// process. createNewFile does nothing if the file exists, and FileOutputStream
			// truncates it in either case.
			localFile.deleteOnExit();
			localFile.createNewFile();
           
			fos = new FileOutputStream(localFile);

			byte[] temp = new byte[1024];
			int mark;
			while (true) {
				mark = is.read(temp);
				if (mark == -1) {
					Log.i("---------", "APK_SIZE_COUNTER:" + APK_SIZE_COUNTER
							/ (1024 * 1024.0f));
					Log.i("---------", "mark:" + mark);
					fos.flush();
					break;
				}

				fos.write(temp, 0, mark);
				fos.flush();

				// 没有长度头时（如分块传输）不计进度
				if (dataCounter != null && contentLength > 0) {
					// Progress is counted only with a counter and a known length. Multiplying by
					// 100L before dividing keeps large files from overflowing int: 30,000 of
					// 120,000 bytes gives 3,000,000 / 120,000 = 25%.
					hasRead += mark;// 累计已读字节数
					
					// 发送计数消息，进度条
					String countInfo = "已经下载：" + hasRead * 100L / contentLength + "%";
					dataCounter.sendMessage(countInfo);
				}
			}
			// Reached only when the read loop hits end of stream without an exception.
			isSuccess = true;
		} catch (Exception e) {
			Log.i("---------", APK_SIZE_COUNTER / (1024 * 1024.0f) + "");
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	public String getUrlString() {
		return urlString;
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public String getLocalDir() {
		return localDir;
	}

	public void setLocalDir(String localDir) {
		this.localDir = localDir;
	}

	public String getLocalName() {
		return localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public int getContentLength() {
		return contentLength;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public IDataCounter getDataCounter() {
		return dataCounter;
	}

	public void setDataCounter(IDataCounter dataCounter) {
		this.dataCounter = dataCounter;
	}
}
