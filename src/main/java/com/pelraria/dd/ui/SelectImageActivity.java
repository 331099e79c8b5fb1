/*
 * Lets the user pick a device image from a gallery of MediaStore thumbnails and returns it to the
 * caller. Each thumbnail row carries the id of its full image. bindView resolves that id to a file
 * path, decodes the file, shows a 100x80 copy and stores the id in a hidden label. A click
 * resolves the path again, encodes the scaled icon as Base64 and finishes with the path, the icon
 * and the type "type_image". Back finishes with RESULT_CANCELED.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.TextView;
import android.widget.Toast;

import com.pelraria.dd.commons.Utils;
import com.pelraria.dd.ui.util.CommonsCursorAdapter;

public class SelectImageActivity extends Activity implements AdapterView.OnItemClickListener {

	private ContentResolver resolver ;
	private Cursor cursor ;
	private CommonsCursorAdapter adapter ;
	private Gallery gallery ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preview_local_file);
		resolver = this.getContentResolver() ;
		// IMAGE_ID links each thumbnail row to its full image row; bindView reads it to find the
		// original file.
		String[] projection = {MediaStore.Images.Thumbnails._ID , MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA} ;
		// This cursor backs the adapter for the whole life of the screen; onDestroy closes it.
		cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null) ;
		gallery = (Gallery) findViewById(R.id.fileGallery) ;
		adapter = new CommonsCursorAdapter(this, cursor) ;
		adapter.setViewCreater(new ItemCreator()) ;
		gallery.setAdapter(adapter) ;
		gallery.setOnItemClickListener(this) ;
		adapter.notifyDataSetChanged() ;
	}
	
	public class ItemCreator implements CommonsCursorAdapter.IViewCreater{
		/**
		 * Only inflates the item layout; bindView fills it each time the row is shown.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			RelativeLayout layout = null;
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE) ;
			layout = (RelativeLayout)inflater.inflate(R.layout.local_file_gallery_item, null);
			return layout;
		}
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			int image_idColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID) ; 
			int image_id = cursor.getInt(image_idColumn) ;
			
			String iconPath = getImageOriginalPath(image_id) ;
			// The full original image is decoded and then scaled to 100x80 each time an item is
			// bound. A missing path or an undecodable file gives no bitmap, and the item no icon.
			Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
			Bitmap newBit = bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, 100 , 80 , true) ;
			ImageView imageView = (ImageView)view.findViewById(R.id.galleryFileIcon) ;
			imageView.setImageBitmap(newBit) ;
			// The image id is kept in this hidden label so onItemClick can look the image up
			// again; the resolved path goes into labelHiddenIconPath.
			TextView hiddenView = (TextView)view.findViewById(R.id.labelHiddenPath) ;
			hiddenView.setText(""+image_id );
			TextView hiddenIconView = (TextView)view.findViewById(R.id.labelHiddenIconPath) ;
			hiddenIconView.setText(iconPath);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// parseInt succeeds on this label because bindView wrote the image id into it as decimal
		// text.
		TextView pathHiddenIconView = (TextView)view.findViewById(R.id.labelHiddenPath) ;
		String iconPath = getImageOriginalPath(Integer.parseInt(pathHiddenIconView.getText().toString())) ;
		Bitmap bitmap = BitmapFactory.decodeFile(iconPath);
		Bitmap newBit = bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, 100 , 80 , true) ;
		// The icon is the same 100x80 scaling that bindView shows, encoded as text by
		// Utils.getBASE64OfImage.
		String iconBase64 = Utils.getBASE64OfImage(newBit); 
		
		TextView pathHiddenView = (TextView)view.findViewById(R.id.labelHiddenPath) ;
		String orginalPath = getImageOriginalPath(Integer.parseInt(pathHiddenView.getText().toString())) ;
		Log.i("SelectImageActivity", "orginalPath: "+orginalPath) ;
		Intent returnIntent = new Intent() ;
		returnIntent.putExtra("data", orginalPath) ;
		returnIntent.putExtra("data_icon", iconBase64 );
		returnIntent.putExtra("data_type", "type_image");
		setResult(RESULT_OK, returnIntent) ;
		finish();
	}
	
	/**
	 * Queries the Media row whose _ID equals the given image id and returns its DATA path. It
	 * returns null when no row matches or when the query gives no cursor, and in the latter case
	 * it also shows a toast.
	 */
	public String getImageOriginalPath(int image_id){
		String path = null; 
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Media._ID + "="+ image_id, 
				null, null);
		if(cursor != null){
			// A thumbnail whose image row is gone finds no row, and the path stays null.
			if(cursor.moveToFirst()){
				path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}else{
			Toast.makeText(this, "Image doesn't exist!", Toast.LENGTH_SHORT).show() ;
		}
		return path;
	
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
	public void onDestroy() {
		if(cursor != null){
			cursor.close();
		}
		super.onDestroy();
	}
}
