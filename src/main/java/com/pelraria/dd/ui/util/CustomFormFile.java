/*
 * FormFile backed by a local file path. It reports the file's name and size as read at
 * construction along with a fixed content type, and it gives the file's bytes either as a stream
 * or as one array.
 */
package com.pelraria.dd.ui.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CustomFormFile implements FormFile {
    
    private File file;
    private String fileName;
    private String contentType;
    private int filesize; 

    public CustomFormFile(String filePath){
        
        file = new File(filePath);
        // Length is read once here, and a missing file gives 0; getFileData later allocates this
        // size even if the file has changed.
        filesize = (int) file.length();
        fileName = file.getName();
    }

    @Override
    public String getContentType() {
        
        // Fixed value; setContentType stores nothing, so this never changes.
        return "audio/ogg";
    }

    @Override
    public void setContentType(String contentType) {
    }

    @Override
    public int getFileSize() {
        
        return filesize;
    }

    @Override
    public void setFileSize(int filesize) {
        
        this.filesize = filesize;
    }

    @Override
    public String getFileName() {
        
        System.out.println("fileName: " + fileName);
        return fileName;
    }

    @Override
    public void setFileName(String fileName) {
        
        this.fileName = fileName;
    }

    @Override
    public byte[] getFileData() throws FileNotFoundException, IOException {
        
        // The buffer is sized from filesize, which setFileSize can change; the single read fills
        // at most that many bytes.
        byte[] buffer = new byte[filesize];
        InputStream stream = getInputStream();
        stream.read(buffer,0,buffer.length);
        stream.close();
        return buffer;
    }

    @Override
    public InputStream getInputStream() throws FileNotFoundException, IOException {
        
        return new FileInputStream(file);
    }

    @Override
    public void destroy() {
        
        // After this, getInputStream and getFileData throw NullPointerException from new
        // FileInputStream(null).
        file = null;
    }

}
