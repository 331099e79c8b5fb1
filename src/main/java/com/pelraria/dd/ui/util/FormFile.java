/*
 * Describes one file sent as a multipart part: FileUpload.postFile reads its name, content type,
 * size and input stream, and uses the size only for progress percentages.
 */
package com.pelraria.dd.ui.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 上传文件操作接口
 */
public interface FormFile {
	public byte[] getFileData() throws FileNotFoundException, IOException;
	public String getFileName();
	public int getFileSize();
	public void setFileName(String fileName);
	public void setContentType(String contentType);
	public InputStream getInputStream() throws FileNotFoundException, IOException;
	public String getContentType();
	public void setFileSize(int fileSize);
	public void destroy();
}
