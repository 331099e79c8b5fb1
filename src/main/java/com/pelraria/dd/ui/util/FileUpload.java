/*
 * Sends one local file to an upload endpoint as a multipart/form-data POST and turns the server's
 * reply into an UploadMessage. upload() picks the URL and the single text field, then postFile
 * writes the text parts, streams each file in 1 KB reads, writes the closing boundary and only
 * then reads the response. interrupt() may run on another thread while postFile is copying: it
 * clears the shared isContinue flag, which stops the copy loop after the current read. After every
 * chunk, progress text goes to the IDataCounter if one is set.
 */
package com.pelraria.dd.ui.util;

import com.pelraria.dd.frame.msg.MsgHead;
import com.pelraria.dd.frame.msg.beans.UploadMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 文件上传处理
 */
public class FileUpload {
	private IDataCounter dataCounter;
	/**
	 * Volatile so that a false written by interrupt() on another thread is seen by the copy loop
	 * in postFile. Nothing sets it back to true, so a later postFile on the same instance sends
	 * the file part empty and reports a cancel.
	 */
	private volatile boolean isContinue = true;
	private int fileType;
	private String fileDir;
	public static final String ENTYPE = "multipart/form-data";   
	/**
	 * The same string goes into the Content-Type header and into every "--" part delimiter, so
	 * both stay in step when it changes.
	 */
	public static final String BOUNDARY = "---------------------------7dbea2a110230v";  
	
	public FileUpload(int fileType, String fileDir){
		this.fileType = fileType;
		this.fileDir = fileDir;
	}
	
	/**
	 * 上传文件
	 * 
	 * @return 上传结果
	 */
	public UploadMessage upload(){
		Map<String, String> propMap = new HashMap<String, String>(); 
		// The form carries one text field named "file" whose value is the boundary string itself.
		propMap.put("file", BOUNDARY); 
		
		FormFile[] formFiles = new FormFile[]{new CustomFormFile(fileDir)}; 
		// The base address comes from the dd.upload system property when it is set, and
		// "/client/upload/" is always appended.
		String urlStr = System.getProperty("dd.upload", "http://files.example") + "/client/upload/";
		
		// 提交表单
		return postFile(urlStr,propMap,formFiles);
	}
	
	/**
	 * Failures are reported inside the returned UploadMessage rather than thrown, and the message
	 * text tells which kind of error stopped the upload.
	 */
	public UploadMessage postFile(String urlStr, Map<String, String> data, FormFile[] formFile) {   
		UploadMessage uploadMsg = new UploadMessage();
		
	    try {   
	        URL url = new URL(urlStr);   
	        HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();   
	        
	        // 设置连接超时为10秒
	        if(httpConn != null){
		        httpConn.setConnectTimeout(10000);   
		        httpConn.setUseCaches(false);   
		        httpConn.setDoOutput(true);   
		        httpConn.setDoInput(true);   
		        httpConn.setRequestMethod("POST");   

		        httpConn.setRequestProperty("Connection", "Keep-Alive");   
		        httpConn.setRequestProperty("Charset", "UTF-8");   
		        httpConn.setRequestProperty("Content-Type", ENTYPE + "; boundary=" + BOUNDARY);   
		        // The 1 MB chunked streaming mode set next lets the body go out without a
		        // Content-Length and without holding the whole file in memory; it has to be set
		        // before getOutputStream is called.
		        httpConn.setRequestProperty("Proxy-Connection", "Keep-Alive");
		        
		        // 分块传输，每块1M
		        httpConn.setChunkedStreamingMode(1024 * 1024);
		        
		        Iterator<String> i = data.keySet().iterator();   
		        StringBuilder sb = new StringBuilder();
		        
		        while (i.hasNext()) {   
		            String key = i.next();   
		            // Each text part is "--boundary" CRLF, a Content-Disposition line, a blank
		            // line, then the value and CRLF.
		            sb.append("--").append(BOUNDARY).append("\r\n")
		            .append("Content-Disposition: form-data; name=\"" + key + "\"")
		            .append("\r\n\r\n").append(data.get(key)).append("\r\n");
		        }
		        
		        OutputStream os = httpConn.getOutputStream();
		        // getBytes() with no argument encodes with the platform default charset, not with
		        // the UTF-8 named in the header.
		        os.write(sb.toString().getBytes());
		        
		        StringBuilder fileHead = null;
		        if (formFile != null && formFile.length != 0) {
			        for(FormFile file:formFile){
			        	fileHead = new StringBuilder();
			        	// The file's name is used both as the part's field name and as its
			        	// filename.
			        	fileHead.append("--").append(BOUNDARY)
			        	.append("\r\n").append("Content-Disposition: form-data; name=\""
			        			+ file.getFileName() +  "\"; filename=\""
			        			+ file.getFileName() + "\"").append("\r\n").append("Content-Type: "
			        			+ file.getContentType()).append("\r\n\r\n");   
				        
			        	os.write(fileHead.toString().getBytes());
				        os.flush();
				        InputStream inStream = file.getInputStream();
				        float counter = 0;
				        int fileSize = file.getFileSize();
				        
				        byte[] buf = new byte[1024];
				        int len = 0;
				        
				        // isContinue is tested before each read, so a cancel takes effect after at
				        // most one more 1 KB chunk.
				        while (isContinue && (len = inStream.read(buf)) != -1) {
				            os.write(buf, 0, len);
				            os.flush();
				            
				            if (dataCounter != null) {
				            	// counter only grows while a dataCounter is set; the percentage is
				            	// bytes sent over getFileSize(), so 512 bytes of a 2048-byte file
				            	// shows 25.0%.
				            	counter += len;
				            	
				            	// 发送计数消息，进度条
				            	String countInfo = "已经上传：" + counter / (float) fileSize * 100F + "%";
				            	dataCounter.sendMessage(countInfo);
				            }
				            
				        }   
				        inStream.close();
				        
				        // Ends this file's data before the next boundary line.
				        os.write("\r\n".getBytes());
			        }
		        }
		        // 上传文件，需再加上-号例如：-----------------------------7dbea2a110230v--
		        os.write(("--" + BOUNDARY + "--").getBytes());

		        // The closing delimiter above is written even after a cancel, so the request body
		        // is always terminated.
		        os.flush();   
		        os.close();   

		        // 用户取消操作，返回错误信息
		        if (!isContinue)
		        	uploadMsg.setMsgHead(new MsgHead(true, "上传文件被取消！"));
		        else {
		        	// Reached only when not cancelled; after a cancel the response is never read
		        	// and the message carries only the cancel text.
		        	InputStream is = httpConn.getInputStream();
		        	  
		        	// 存储读取的数据
		        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        	byte[] responseBytes = new byte[1024];
	        	  
		        	// 存储读取的数据的长度
		        	int count = 0;
	        	  
		        	// 边读边写, 从字节输入流中读取数据
		        	while ((count = is.read(responseBytes, 0, responseBytes.length)) != -1)
		        		bos.write(responseBytes, 0, count);
	        	  
		        	is.close();
		        	// The whole response body is buffered first and then parsed by
		        	// UploadMessage.decode.
		        	uploadMsg.decode(bos.toByteArray());
		        }
		        
	        }
	        // 无法建立连接
	        else {
	        	uploadMsg.setMsgHead(new MsgHead(true, "不能连接到远程服务器"));
	        }
	    } 
	    // 文件上传错误
	    catch (UnsupportedEncodingException e) {
	    	// UnsupportedEncodingException and ProtocolException are subclasses of IOException, so
	    	// they must be caught before it for their own messages to be used.
	    	e.printStackTrace();
	    	uploadMsg.setMsgHead(new MsgHead(true, "服务器返回错误消息"));
	    }
	    // 远程服务器不存在或者错误停止
	    catch (ProtocolException e){
	    	e.printStackTrace();
	    	uploadMsg.setMsgHead(new MsgHead(true, "远程服务器不存在或未启动"));
	    }
	    // 网络异常，读取数据中断
	    catch (IOException e) {
	    	e.printStackTrace();
	    	uploadMsg.setMsgHead(new MsgHead(true, "网络异常，读取数据中断"));
	    } 
	    catch (Exception e) {
	    	e.printStackTrace();
	    	uploadMsg.setMsgHead(new MsgHead(true, "网络异常，读取数据中断"));
	    }
	    
	    return uploadMsg; 
	}
	
	/**
	 * 中断文件上传
	 */
	public void interrupt(){
		// Takes effect the next time the copy loop in postFile tests the flag.
		isContinue = false;
		
		// 退出时删除本地文件
		File tempFile = new File(fileDir);
		// The local file is only marked for deletion when the VM exits, not removed now.
		tempFile.deleteOnExit();
	}

	public int getFileType() {
		return fileType;
	}
	
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	
	public String getFileDir() {
		return fileDir;
	}
	
	public void setFileDir(String fileDir) {
		this.fileDir = fileDir;
	}

	public IDataCounter getDataCounter() {
		return dataCounter;
	}
	
	public void setDataCounter(IDataCounter dataCounter) {
		this.dataCounter = dataCounter;
	}
}
