/*
 * CursorAdapter that hands row creation and binding to a pluggable IViewCreater, so callers supply
 * row logic without subclassing.
 */
package com.pelraria.dd.ui.util;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public class CommonsCursorAdapter extends CursorAdapter {
    
    /**
     * Must be set through setViewCreater before the list builds its first row, since newView and
     * bindView call it without a null check.
     */
    private IViewCreater viewCreater;

    public CommonsCursorAdapter(Context context, Cursor c) {
        super(context, c);
    }
    
    /**
     * newView builds a row view for the cursor's current position; bindView fills an existing,
     * possibly recycled, row from the current cursor row.
     */
    public interface IViewCreater {
        
        public View newView(Context context, Cursor cursor, ViewGroup parent);
        public void bindView(View view, Context context, Cursor cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        
        viewCreater.bindView(view, context, cursor);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        
        return viewCreater.newView(context, cursor, parent);
    }

    public IViewCreater getViewCreater() {
        return viewCreater;
    }

    public void setViewCreater(IViewCreater viewCreater) {
        this.viewCreater = viewCreater;
    }
    
    
}
