/*
 * Replaces the phone's media store with an in-memory SQLite content provider, then drives the
 * attachment pickers against it. AttachmentCategoryActivity sends a pick intent and resolves the
 * returned row URI through the provider. SelectImageActivity builds its gallery from thumbnail
 * rows. SelectVideoActivity lists clips from the media folders. Every picker must finish with
 * RESULT_OK and an intent carrying the file path in "data", an icon in "data_icon" and
 * "type_image" or "type_video" in "data_type", or finish cancelled. The provider records each list
 * cursor, so a test can check how many the picker left open.
 */
package com.pelraria.dd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.Gallery;

import com.pelraria.dd.commons.Constants;
import com.pelraria.dd.host.AppTestBase;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

public class PickersTest extends AppTestBase {

	/** The phone's media store: rows of images, their thumbnails and videos, under MediaStore's authority. */
	public static class PhoneMediaStore extends ContentProvider {
		/**
		 * SQLiteDatabase.create(null) gives an in-memory database, so every test starts from empty
		 * tables.
		 */
		private SQLiteDatabase db;
		/**
		 * Every list query's cursor is kept here, whether or not the caller closes it; single-row
		 * lookups are not added.
		 */
		final List<Cursor> cursors = new ArrayList<Cursor>();

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			// All three tables share one schema; image_id only matters in thumbnail rows, where it
			// points at an image row's _id.
			for (String table : new String[] { "images_media", "images_thumbnails", "video_media" }) {
				db.execSQL("CREATE TABLE " + table + "(_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT)");
			}
			return true;
		}

		private String table(Uri uri) {
			return uri.getPathSegments().get(1) + "_" + uri.getPathSegments().get(2);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// More than three segments means a row URI with its id appended, e.g.
			// .../images/media/5, which is looked up by _id.
			if (uri.getPathSegments().size() > 3) {
				return db.query(table(uri), projection, "_id=?", new String[] { uri.getLastPathSegment() }, null, null, order);
			}
			cursors.add(db.query(table(uri), projection, selection, args, null, null, order));
			return cursors.get(cursors.size() - 1);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Appends the new row id to the table URI, so the returned URI takes the single-row
			// branch of query; if the insert fails, "-1" is appended.
			return Uri.withAppendedPath(uri, "" + db.insert(table(uri), null, values));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private String photo;
	private PhoneMediaStore store;

	@Before
	public void phoneWithAPhoto() throws Exception {
		// Registering under MediaStore.AUTHORITY sends every media-store call made through the
		// content resolver to this provider.
		store = Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
		new File(Constants.MEDIA_DIR + "Camera").mkdirs();
		photo = Constants.MEDIA_DIR + "Camera/p1.jpg";
		// The app icon is copied in under a .jpg name so a real, decodable image sits at the photo
		// path.
		Files.copy(Paths.get("res/drawable/icon.png"), Paths.get(photo), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Media rows pass 0 as image_id; thumbnail rows pass the id of the image row they belong to.
	 */
	private Uri addRow(Uri table, String data, long imageId) {
		ContentValues values = new ContentValues();
		values.put("_data", data);
		values.put("image_id", imageId);
		return app.getContentResolver().insert(table, values);
	}

	/**
	 * A successful pick must set RESULT_OK and the result extras, and must also finish the picker.
	 */
	private void assertReturned(Activity picker, String path, String type) {
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(path, result.getStringExtra("data"));
		assertNotNull(result.getStringExtra("data_icon"));
		assertEquals(type, result.getStringExtra("data_type"));
		assertTrue(picker.isFinishing());
	}

	@Test
	public void attachmentCategoryReturnsThePickedImageOrVideoAndCancels() {
		Uri image = addRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, 0);
		AttachmentCategoryActivity category = start(AttachmentCategoryActivity.class, null);
		category.findViewById(R.id.labelCatImage).performClick();
		Intent pick = shadowOf(category).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The picker gets back only the row URI and must turn it into the file path through the
		// provider's single-row query.
		shadowOf(category).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		assertReturned(category, photo, "type_image");

		String clip = Constants.MEDIA_DIR + "Camera/c1.3gp";
		// The clip file is never written; the category screen returns the path stored in the row.
		Uri video = addRow(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, 0);
		category = start(AttachmentCategoryActivity.class, null);
		category.findViewById(R.id.labelCatMedia).performClick();
		pick = shadowOf(category).getNextStartedActivity();
		assertEquals("video/*", pick.getType());
		shadowOf(category).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(video));
		assertReturned(category, clip, "type_video");

		category = start(AttachmentCategoryActivity.class, null);
		category.findViewById(R.id.labelCatImage).performClick();
		// A cancelled pick passes RESULT_CANCELED on and closes the category screen.
		shadowOf(category).receiveResult(shadowOf(category).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(category).getResultCode());
		assertTrue(category.isFinishing());
	}

	/**
	 * A null path clicks the first item. getChildAt counts only visible children, so the adapter
	 * position is offset by the first visible position. An unknown path fails the test.
	 */
	private void tap(Activity picker, String path) {
		Gallery gallery = (Gallery) picker.findViewById(R.id.fileGallery);
		for (int i = 0; i < gallery.getCount(); i++) {
			if (path == null || path.equals(gallery.getAdapter().getItem(i))) {
				gallery.performItemClick(gallery.getChildAt(i - gallery.getFirstVisiblePosition()), i, i);
				return;
			}
		}
		throw new AssertionError(path + " not in the gallery");
	}

	@Test
	public void selectImageShowsTheThumbnailsAndReturnsThePickedImage() {
		Uri image = addRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, 0);
		addRow(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, Constants.MEDIA_DIR + ".thumbnails/t1.jpg",
				Long.parseLong(image.getLastPathSegment()));
		// a thumbnail of a photo whose file is gone, and one of a photo whose row is gone; the
		// phone's decoder gives nothing for a file that is no image
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// No file is ever written at gone.jpg.
		Uri gone = addRow(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Constants.MEDIA_DIR + "Camera/gone.jpg", 0);
		// This thumbnail and the next have an empty path; the second points at image id 999, which
		// has no row.
		addRow(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "", Long.parseLong(gone.getLastPathSegment()));
		addRow(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "", 999);
		SelectImageActivity select = start(SelectImageActivity.class, null);
		Gallery gallery = (Gallery) select.findViewById(R.id.fileGallery);
		// Each of the three thumbnail rows becomes a gallery item, including the two that cannot
		// be shown.
		assertEquals(3, gallery.getCount());
		for (int i = 0; i < gallery.getCount(); i++) {
			// Building every item's view runs the broken thumbnails through the decoder, which
			// must not stop the gallery.
			gallery.getAdapter().getView(i, null, gallery); // scrolled through
		}
		// The first item is the valid photo's thumbnail, and picking it returns the photo's own
		// path, not the thumbnail's.
		tap(select, null);
		assertReturned(select, photo, "type_image");
		// Of all the list cursors the picker opened, only one may still be open afterwards.
		assertEquals(1, store.cursors.stream().filter(c -> !c.isClosed()).count());
	}

	@Test
	public void selectVideoRefusesOver25MbReturnsTheVideoAndBackCancels() throws Exception {
		String clip = Constants.MEDIA_DIR + "Camera/c1.3gp";
		String big = Constants.MEDIA_PATH + "big.3gp";
		Files.write(Paths.get(clip), new byte[] { 1 });
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// 26214401 bytes is 25 * 1048576 + 1, one byte past 25 MB; setLength gives the file
			// that size without writing data.
			file.setLength(26214401L);
		}
		// What the phone's media framework reads from the clip: one frame of a 320x240 video.
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// The frame time is in microseconds, so it falls 1 s into the 2000 ms clip.
		ShadowMediaMetadataRetriever.addFrame(clip, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

		SelectVideoActivity select = start(SelectVideoActivity.class, null);
		tap(select, big);
		// An oversized clip only raises a toast; the picker stays open for another choice.
		assertEquals(app.getString(R.string.select_file_too_large), ShadowToast.getTextOfLatestToast());
		assertFalse(select.isFinishing());
		tap(select, clip);
		assertReturned(select, clip, "type_video");

		select = start(SelectVideoActivity.class, null);
		// The back key cancels the picker instead of returning an item.
		select.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
		assertTrue(select.isFinishing());
	}
}
