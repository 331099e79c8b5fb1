/*
 * Receives progress text from FileUpload and RemoteFileDownload through sendMessage.
 */
package com.pelraria.dd.ui.util;

public interface IDataCounter {
	public void makeToast(String text);
	
	public void sendMessage(String text);
}
