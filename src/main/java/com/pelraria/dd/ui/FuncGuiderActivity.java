/*
 * Shows a full-screen, title-less gallery of eight guide images, one for each drawable id in
 * imgIdList, in the order the ids are added. The ids go to a CommonsListAdapter, whose ItemCreater
 * turns each id into an image view for the CustomGallery.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelraria.dd.ui.custom.CustomGallery;
import com.pelraria.dd.ui.util.CommonsListAdapter;

import java.util.ArrayList;
import java.util.List;

public class FuncGuiderActivity extends Activity {

	/**
	 * Drawable resource ids; an id's position in this list is its page in the gallery.
	 */
	private List<Integer>    imgIdList = new ArrayList<Integer>();
	private CustomGallery    gallery;
	private CommonsListAdapter<Integer> adapter;
	private ItemCreater      itemCreater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.func_guider);

		gallery = (CustomGallery)findViewById(R.id.guiderGallery);
		imgIdList.add(R.drawable.func_guider_1);
    	imgIdList.add(R.drawable.func_guider_2);
    	imgIdList.add(R.drawable.func_guider_3);
    	imgIdList.add(R.drawable.func_guider_4);
    	imgIdList.add(R.drawable.func_guider_5);
    	imgIdList.add(R.drawable.func_guider_6);
    	imgIdList.add(R.drawable.func_guider_7);
    	imgIdList.add(R.drawable.func_guider_8);

    	itemCreater = new ItemCreater();
    	adapter = new CommonsListAdapter<Integer>(this, imgIdList);
    	adapter.setViewCreater(this.itemCreater);
    	gallery.setAdapter(adapter);

        adapter.notifyDataSetChanged();
	}

    /**
     * Builds a new ImageView on every call instead of reusing convertView, and shows the drawable
     * id found at the given position.
     */
    private class ItemCreater implements CommonsListAdapter.IViewCreater<Integer>{
    	@Override
    	public View createView(Context context,List<Integer> entryList, int position, View convertView, ViewGroup parent) {
    		ImageView image = new ImageView(context);
    		LinearLayout layout = new LinearLayout(context);
    		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    		image.setImageResource(entryList.get(position));

    		return image;
    	}
    }
}
