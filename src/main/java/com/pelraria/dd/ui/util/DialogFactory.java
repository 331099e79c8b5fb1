/*
 * Static builders for the app's popups and dialogs: a share popup, a save-book popup sized from
 * the screen, a time picker bound to an EditText, and a cancelable progress dialog. Each call
 * returns a new, unshown instance, so callers own showing and dismissing it.
 */
package com.pelraria.dd.ui.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.pelraria.dd.ui.R;
import com.pelraria.dd.ui.custom.SelectTimeDialog;

public class DialogFactory {
    
    public static PopupWindow getPopDialogShare(Context context){
        
        String service = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(service);
        LinearLayout layoutPop = (LinearLayout) layoutInflater
                .inflate(R.layout.dialog_share, null, false);
        // Width and height are 0, so the caller must size the popup before showing it; the true
        // argument makes it focusable.
        PopupWindow pop = new PopupWindow(
                layoutPop, 0, 
                0, true);
        return pop;
    }

    public static PopupWindow getPopDialogSave(Context context){
        
        DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        
        String service = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(service);
        LinearLayout layoutPop = (LinearLayout) layoutInflater
                .inflate(R.layout.dialog_save_book, null, false);
        // Sized to 80% by 60% of the screen with integer math; for example, 480×800 pixels gives
        // 384×480. Multiplying before dividing keeps the rounding to one step.
        PopupWindow pop = new PopupWindow(
                layoutPop, screenWidth * 80 / 100, 
                screenHeight * 60 / 100, true);
        
        // The rounded drawable frames the popup's content.
        pop.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.pop_window_rounded));
        return pop;
    }
    
    public static SelectTimeDialog getSelectTimeDialog(Context context, EditText inputTime){
        
        SelectTimeDialog timeDialog = new SelectTimeDialog(
                context, inputTime);
        
        return timeDialog;
    }
    
    public static ProgressDialog getProgressDlg(Context context){
        
        // Indeterminate spinner with the shared loading text. It is cancelable, so Back closes it
        // without the caller being told unless the caller adds a cancel listener.
        ProgressDialog progressDlg = new ProgressDialog(context);
        progressDlg.setMessage(context.getResources().getString(R.string.dlg_loading));
        progressDlg.setIndeterminate(true);
        progressDlg.setCancelable(true);
        
        return progressDlg;
    }
    
}
