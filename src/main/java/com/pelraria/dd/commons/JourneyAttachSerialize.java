/*
 * Caches journey attachment images in LOCAL_TEMP_DIR, one file per user and id: encode decodes a
 * Base64 string into a bitmap, re-encodes it through Utils.getBitmapByte and writes the bytes, and
 * decode reads that file back into a Bitmap. Both build the same name, USER_ID + "_" + id +
 * ".jpg", so user 7 and id 42 map to 7_42.jpg, and USER_ID must not change between the two calls.
 * I/O errors are printed and swallowed; decode returns null when the file is missing or cannot be
 * read.
 */
package com.pelraria.dd.commons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.kobjects.base64.Base64;

public class JourneyAttachSerialize {

	public static void encode(String id, String base64Str) {
		String path = Constants.LOCAL_TEMP_DIR;
		// create folder for cache
		File folder = new File(path);
		// createNewFile below throws if the folder is absent, so the whole path is created first.
		if (!folder.isDirectory()) {
			Log.i("JourneyAttachSerialize", "create:"
					+ folder.getAbsolutePath());
			folder.mkdirs();
		}

		String localPath = path + Constants.USER_ID + "_" + id + ".jpg";
		Log.i("JourneyAttachSerialize", "encode:" + localPath);
		File file = new File(localPath);
		try {
			file.deleteOnExit();
			file.createNewFile();
			OutputStream os = new FileOutputStream(file);
			byte[] bitmapBytes = Base64.decode(base64Str);
			Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0,
					bitmapBytes.length);
			bitmapBytes = Utils.getBitmapByte(bitmap);
			os.write(bitmapBytes, 0, bitmapBytes.length);
			os.flush();
			os.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Bitmap decode(String id) {
		String localPath = Constants.LOCAL_TEMP_DIR + Constants.USER_ID + "_"
				+ id + ".jpg";
		Log.i("JourneyAttachSerialize", "decode:" + localPath);
		Bitmap bm = null;
		File file = new File(localPath);
		if (file.exists()) {
			byte[] buffer = new byte[256];
			int count = -1;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				InputStream is = new FileInputStream(file);
				while ((count = is.read(buffer, 0, 256)) != -1) {
					bos.write(buffer, 0, count);
				}
				is.close();
				byte[] bb = bos.toByteArray();
				bm = BitmapFactory.decodeByteArray(bb, 0, bb.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bm;
	}
}
