/*
 * Backs a list view with a List and leaves each row's view to a pluggable creator. The creator
 * receives the whole list and the position, so one adapter class serves every row layout.
 */
package com.pelraria.dd.ui.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Hands row creation for a list to an IViewCreater, the list twin of CommonsCursorAdapter.
 * setViewCreater must be called before the adapter is shown.
 */
public class CommonsListAdapter<T> extends BaseAdapter {

	private Context context;

	/**
	 * Held by reference, so changes to the caller's list show after notifyDataSetChanged; getCount
	 * and getItem read it on each call.
	 */
	private List<T> entryList;

	private IViewCreater<T> viewCreater;

	public CommonsListAdapter(Context context, List<T> entryList) {
		this.context = context;
		this.entryList = entryList;
	}

	public interface IViewCreater<T> {

		public View createView(Context context, List<T> entryList, int position, View convertView, ViewGroup parent);
	}

	@Override
	public int getCount() {
		return entryList.size();
	}

	@Override
	public Object getItem(int position) {
		return entryList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return viewCreater.createView(context, entryList, position, convertView, parent);
	}

	public void setViewCreater(IViewCreater<T> viewCreater) {
		this.viewCreater = viewCreater;
	}
}
