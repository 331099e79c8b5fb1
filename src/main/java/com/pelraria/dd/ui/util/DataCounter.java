/*
 * IDataCounter that forwards progress text to a Handler as a Message and shows toasts, so a worker
 * such as FileDownload can report to the UI without holding views.
 */
package com.pelraria.dd.ui.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public class DataCounter implements IDataCounter{
    
    private Handler mainHandler;
    private int eventWhat;
    private Context context;
    
    public DataCounter(Handler mainHandler, int eventWhat, Context context){
        
        this.mainHandler = mainHandler;
        this.eventWhat = eventWhat;
        this.context = context;
    }

    @Override
    public void sendMessage(String message) {
        
        // The receiver finds the text in the Bundle under "count_info" and identifies the message
        // by eventWhat; for example, eventWhat 5 arrives as msg.what == 5.
        Message m = new Message();
        m.what = eventWhat;
        Bundle data = new Bundle();
        data.putString("count_info", message);
        m.setData(data);
        // With no handler set, the update is dropped silently.
        if(mainHandler != null){
            mainHandler.sendMessage(m);
        }
    }
    
    @Override
    public void makeToast(String info){
        
        // Toast.makeText requires the calling thread to have a Looper.
        Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
    }
    

    public Handler getMainHandler() {
        
        return mainHandler;
    }

    public void setMainHandler(Handler mainHandler) {
        this.mainHandler = mainHandler;
    }

    public int getEventWhat() {
        return eventWhat;
    }

    public void setEventWhat(int eventWhat) {
        this.eventWhat = eventWhat;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
    
    
}
