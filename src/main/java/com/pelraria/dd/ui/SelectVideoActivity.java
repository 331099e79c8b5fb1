/*
 * Lets the user pick a video from the files that Utils.getAttachmentList("media") returns, shown
 * as a gallery of thumbnails. Each item draws a thumbnail made from its path, or a fallback icon.
 * A click rejects files over the size limit with a toast. Otherwise it finishes with the path, a
 * Base64 thumbnail and the type "type_video". Back finishes with RESULT_CANCELED.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.ui.util.CommonsListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectVideoActivity extends Activity implements AdapterView.OnItemClickListener {
	
	private CommonsListAdapter<String> adapter ;
	private Gallery gallery ;
	/**
	 * Holds the listed file paths and backs the adapter, so a gallery position indexes straight
	 * into it in onItemClick.
	 */
	private List<String> filePathList = new ArrayList<String>() ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preview_local_file);
		List<String> pathList = Utils.getAttachmentList("media")   ;
		Log.i("PreviewLocalActivity","pathList.size: "+pathList.size()  );
		filePathList.addAll(pathList)            ;
		
		gallery = (Gallery) findViewById(R.id.fileGallery) ;
		adapter = new CommonsListAdapter<String>(this, filePathList) ;
		adapter.setViewCreater(new ItemCreator()) ;
		gallery.setAdapter(adapter) ;
		gallery.setOnItemClickListener(this) ;
		adapter.notifyDataSetChanged() ;
	}
	
	public class ItemCreator implements CommonsListAdapter.IViewCreater<String>{
		@Override
		public View createView(final Context context, final List<String> entryList,
				int position, View convertView, ViewGroup parent) {
			RelativeLayout layout = null;
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
			layout = (RelativeLayout)inflater.inflate(R.layout.local_file_gallery_item, null);
			ImageView imageView = (ImageView)layout.findViewById(R.id.galleryFileIcon) ;
			String videoPath = entryList.get(position) ;
			// A path that yields no thumbnail falls back to the icon_novideo drawable, so every
			// item shows an image.
			Bitmap bitmap = Utils.createVideoThumbnails(videoPath);
			if(bitmap == null){
				bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.icon_novideo)).getBitmap() ;
			}
			imageView.setImageBitmap(bitmap) ;
			return layout;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String orginalPath = filePathList.get(position) ;
		// File.length() returns 0 for a missing file, so such a path passes the size check.
		File videoFile = new File(orginalPath) ;
		// Videos over 25 MB are rejected
		if(videoFile.length() > 26214400L){
			makeToast(getResources().getString(R.string.select_file_too_large)) ;
		}else{
			// The thumbnail is built again from the path here rather than taken from the gallery
			// item.
			String iconBase64 = Utils.getBASE64OfImage(Utils.createVideoThumbnails(orginalPath)); 
			Log.i("SelectImageActivity", "orginalPath: "+orginalPath) ;
			Intent returnIntent = new Intent() ;
			returnIntent.putExtra("data", orginalPath) ;
			returnIntent.putExtra("data_icon", iconBase64 );
			returnIntent.putExtra("data_type", "type_video");
			setResult(RESULT_OK, returnIntent) ;
			finish();
		}
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean isConsumed = false ;
		// Back ends the screen with RESULT_CANCELED and no data, and reports the key as unhandled.
		if((keyCode == KeyEvent.KEYCODE_BACK)){
			setResult(RESULT_CANCELED) ;
			finish();
		}else{
			isConsumed = super.onKeyDown(keyCode, event);
		}
		return isConsumed;
	}	
	
	@Override
	public void onDestroy(){
		super.onDestroy() ;
	}
	
	public void makeToast(String info){
		Toast.makeText(this, info, Toast.LENGTH_LONG).show() ;
	}
}
