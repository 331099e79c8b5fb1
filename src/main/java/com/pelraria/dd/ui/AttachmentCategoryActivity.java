/*
 * Lets the user pick an image or a video from the gallery and hands it back to the calling
 * activity. Each label starts a picker with its own request code. onActivityResult resolves the
 * returned content URI to a file path through the media store and builds a Base64 icon: the image
 * itself, or a video thumbnail with a drawable as fallback. It then returns the path, icon and
 * type as extras "data", "data_icon" and "data_type" and finishes. Any result other than RESULT_OK
 * finishes with RESULT_CANCELED.
 */
package com.pelraria.dd.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.pelraria.dd.commons.Utils;

public class AttachmentCategoryActivity extends Activity implements View.OnClickListener {

	/**
	 * These codes let onActivityResult tell which picker answered, so they must differ.
	 */
	private static final int PHOTO_PICKED_WITH_DATA = 3021;
	private static final int VIDEO_PICKED_WITH_DATA = 3022;
	
	private TextView labelImage;
	private TextView labelMedia;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.attach_category);

		labelImage = (TextView)findViewById(R.id.labelCatImage);
		labelImage.setOnClickListener(this);
		
		labelMedia = (TextView)findViewById(R.id.labelCatMedia);
		labelMedia.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.labelCatImage:
			doPickPhotoFromGallery();
			break;
			
		case R.id.labelCatMedia:
			doPickMediaFromGallery();
			break;
			
		default:
			break;
		}

	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A RESULT_OK carrying neither request code sets no result and leaves this screen open.
		if(resultCode == Activity.RESULT_OK) {
			
			if(requestCode == PHOTO_PICKED_WITH_DATA) {
				Uri currImageURI = data.getData();
				String retResult = getRealPathFromURI(currImageURI);
				
				Log.i("AttachmentCategoryActivity", "retResult: " + retResult);
				
				Intent intent = new Intent();
				intent.putExtra("data", retResult);
				
				// For images, the picked picture decoded from its path is itself the icon source;
				// videos use a thumbnail instead.
				intent.putExtra("data_icon", Utils.getBASE64OfImage(BitmapFactory.decodeFile(retResult)));

				intent.putExtra("data_type", "type_image");
				this.setResult(Activity.RESULT_OK, intent);
				
				finish();
				
			}
			
			if(requestCode == VIDEO_PICKED_WITH_DATA) {
				Uri currVideoURI = data.getData();
				String retResult = getRealPathFromURI(currVideoURI);
				
				Bitmap thumbnail = Utils.createVideoThumbnails(retResult);
				// When no thumbnail can be made, the icon_novideo drawable stands in, so a video
				// result still carries an icon.
				if(thumbnail == null) {
					BitmapDrawable bd = (BitmapDrawable)getResources().getDrawable(R.drawable.icon_novideo);
					thumbnail = bd.getBitmap();
				}
				
				Log.i("AttachmentCategoryActivity", "retResult: " + retResult);
				
				Intent intent = new Intent();
				intent.putExtra("data", retResult );
				intent.putExtra("data_icon", Utils.getBASE64OfImage(thumbnail));
				
				intent.putExtra("data_type", "type_video");
				this.setResult(Activity.RESULT_OK, intent);
				
				finish();
				
			}
			
		} else {
			this.setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	protected void doPickPhotoFromGallery() {
		try {
			// Picks from the external-storage image collection, where the user's photos are.
			final Intent intent = new Intent(
					Intent.ACTION_PICK, 
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA );
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有相册", Toast.LENGTH_LONG).show();
		}
	}
	
	protected void doPickMediaFromGallery() {
		try {
			final Intent intent = new Intent(
					Intent.ACTION_PICK,
					null );
			intent.setType("video/*");
			
			startActivityForResult(intent, VIDEO_PICKED_WITH_DATA );
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有相册", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Queries the DATA column for the given URI and returns the value in the first row. It serves
	 * both images and videos, because that column has the same name in the image and video media
	 * tables. The URI must resolve to at least one row, or getString fails on the empty cursor.
	 */
	public String getRealPathFromURI(Uri contentUri) { 
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = managedQuery(contentUri, proj, null, null, null); 
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
	    cursor.moveToFirst(); 
	    String realPath = cursor.getString(column_index);
	    cursor.close();
	    return realPath;
	}
	
}
