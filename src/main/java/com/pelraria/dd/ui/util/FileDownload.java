/*
 * Blocking HTTP download of one URL to a local file, with progress reporting and cooperative
 * cancellation. download() runs on the caller's thread: it checks the server-reported length
 * against free SD card space, streams the body to disk in 1 KB chunks and sends percentage text to
 * the optional IDataCounter after each chunk. Another thread can call interrupt() to clear the
 * volatile isContinue flag. The copy loop sees the cleared flag before its next read and the
 * partial file is deleted, so the result is true only for a complete, uninterrupted copy.
 */
package com.pelraria.dd.ui.util;

import android.util.Log;

import com.pelraria.dd.commons.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownload {
    
    private String url;
    private String fileFullName;
    private IDataCounter dataCounter;
    /**
     * volatile so that a change made by interrupt() on another thread is seen by the loop in
     * download().
     */
    private volatile boolean isContinue = true;
    
    
    public FileDownload(String url, String fileFullName, IDataCounter dataCounter){
    
        this.url = url;
        this.fileFullName = fileFullName;
        this.dataCounter = dataCounter;
    }
    
    
    /**
     * Returns false on cancellation, on too little space, or on any exception (printed, not
     * rethrown), so callers cannot tell those cases apart from the result.
     */
    public boolean download(){
        
        boolean flag = false;
        
        try {
            URL mediaURL = new URL(url);
            HttpURLConnection httpConn = (HttpURLConnection) mediaURL.openConnection();
            httpConn.setDoInput(true);
            // No body is sent: output on would turn the GET into a POST.
            httpConn.setDoOutput(false);
            httpConn.setUseCaches(false);
            // Applies to each read on the stream: a server that stalls for 30 seconds makes read
            // throw, and the download ends with false.
            httpConn.setReadTimeout(30 * 1000);
            
            Log.i("FileDownload", "fileFullName:" + fileFullName);
            
            // Taken from the Content-Length header before any body bytes are read.
            int fileLength = httpConn.getContentLength();
            long usableSize = Utils.getUsableSDCardSize();
            
            Log.i("FileDownload", "File Size: " + fileLength);
            Log.i("FileDownload", "Usable Size: " + usableSize);
            
            // Strict less-than, so a file exactly as large as the free space is refused.
            if(fileLength < usableSize){
            
                File toFile = new File(fileFullName);
                // createNewFile does nothing if the file exists; the FileOutputStream then
                // truncates it, so an old file at this path is overwritten.
                toFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(toFile);  
                
                InputStream is = httpConn.getInputStream(); 
                byte[] buffer = new byte[1024];
                float counter = 0;
                int readSize = 0;
                
                // The flag is tested before each read, so cancellation takes effect within one
                // chunk and a chunk already read is always written first.
                while(isContinue && (readSize = is.read(buffer,0,1024)) != -1){
                    
                    fos.write(buffer, 0, readSize);
                    fos.flush();

                    // A length of 0 would divide by zero, so progress is skipped then; counter is
                    // a float, so the ratio is not cut to 0 by integer division.
                    if(dataCounter != null && fileLength != 0){
                        
                        counter += readSize;
                        // Example: 256000 of 1024000 bytes gives 0.25 * 100, sent as "已经下载：25.0%".
                        String countInfo = "已经下载：" + (counter / fileLength) * 100 + "%";
                        dataCounter.sendMessage(countInfo);
                    }
                }
                fos.flush();
                is.close();
                fos.close();
                
                // Cancelled: the partial file is removed so that it is not taken for a finished
                // download.
                if(!isContinue){
                    
                    Log.i("FileDownload", "download interrupted,delete file: " + toFile.getAbsolutePath());
                    toFile.delete();
                }
                
                // false when interrupted, true when the loop reached end of stream.
                flag = isContinue;
            }
            else{
                
                if(dataCounter != null){
                    
                    dataCounter.makeToast("SD卡剩余空间不足！");
                }
            }
            
        } catch (MalformedURLException e) {
            
            e.printStackTrace();
        } catch (IOException e) {
            
            e.printStackTrace();
        } catch (Exception e) {
            
            e.printStackTrace();
        }
        
        return flag;
    }
    
    /**
     * Meant to be called from another thread while download() runs; it only clears the flag, and
     * the download stops at its next loop check.
     */
    public void interrupt(){
        
        this.setContinue(false);
    }
    
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getFileFullName() {
        return fileFullName;
    }
    public void setFileFullName(String fileFullName) {
        this.fileFullName = fileFullName;
    }
    public IDataCounter getDataCounter() {
        return dataCounter;
    }
    public void setDataCounter(IDataCounter dataCounter) {
        this.dataCounter = dataCounter;
    }

    public boolean isContinue() {
        return isContinue;
    }

    public void setContinue(boolean isContinue) {
        this.isContinue = isContinue;
    }
    
}
