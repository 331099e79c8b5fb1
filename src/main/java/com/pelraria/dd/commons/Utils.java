/*
 * Static helpers for an Android app: they check device state (storage, network, phone number),
 * validate input with regular expressions, encode and decode images as JPEG and Base64, write
 * share images to disk, make video thumbnails, scan the media folder tree, count days between
 * timestamps and stop worker loopers. The methods keep no fields; file paths come from Constants.
 * getAttachmentList walks folders through getCurrentDirFiles and then getCurrentDirDirs.
 * createVideoThumbnails falls back to createVideoThumbnailsWithOS, and getSharePicPath uses
 * getBitmapByte for its bytes.
 */
package com.pelraria.dd.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelraria.dd.frame.msg.ICodeable;
import com.pelraria.dd.frame.msg.beans.CheckVersionMessage;
import com.pelraria.dd.frame.msg.beans.LoginMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kobjects.base64.Base64;

public final class Utils {
	public static boolean isSDCardExists() {
		// Only the MEDIA_MOUNTED state counts, so a card mounted read-only or still being checked
		// gives false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 获取当前用户的手机号
	 * @return 手机号，若获取失败则返回null
	 */
	public static String getCellPhoneNumber(Context context){
		TelephonyManager tm= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// The value TelephonyManager reports is passed back unchanged, so it may be null or empty
		// when the SIM does not store a number.
		return tm.getLine1Number();
	}
	
	/**
	 * 根据协议取得完整URL路径
	 * @param portal
	 *            接口简称
	 * @return 接口的完整路径
	 */
	public static String getURLPortal(String portal, ICodeable msg) {
		// Every branch appends the "dd.portal" system property, or the default base when that
		// property is unset, and then appends the portal. So the message type does not change the
		// result.
		StringBuffer urlSB = new StringBuffer();
		if (msg instanceof LoginMessage) {
			urlSB.append(System.getProperty("dd.portal", "http://www.portal.example"));
		} else if (msg instanceof CheckVersionMessage) {
			urlSB.append(System.getProperty("dd.portal", "http://www.portal.example"));
		} else {
			urlSB.append(System.getProperty("dd.portal", "http://www.portal.example"));
		}
		urlSB.append(portal);

		return urlSB.toString();
	}
	
	/**
	 * 检查当前手机的网络状态
	 * @return 是否有网络连接
	 */
	public static boolean checkNetState(Context context) {
		boolean netstate = false;
		try {
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo gprsInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// A device without one of these network types has no info for it, and no state.
			NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
			NetworkInfo.State gprs = gprsInfo == null ? null : gprsInfo.getState();
			// True if either Wi-Fi or mobile is connected.
			if (wifi != null && wifi == NetworkInfo.State.CONNECTED) {
				netstate = true;
			} else if (gprs != null && gprs == NetworkInfo.State.CONNECTED) {
				netstate = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return netstate;
	}
	
	/**
	 * 验证当前的用户名
	 * @param name 用户名
	 * @return 验证的结果
	 */
	public static boolean checkUserName(String name) {
		String regex = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		Pattern pattern = Pattern.compile(regex);

		Matcher matcher = pattern.matcher(name);

		return matcher.matches();
	}
	
	public static String getFileNameFromURL(String url) {
		// Captures the trailing run of characters that are neither "/" nor "\". "x/y/b.jpg?s=1"
		// gives "b.jpg?s=1", and a URL ending in a slash gives "" because no run reaches the end.
		String regex = "[^/\\\\]+$";
		Pattern pattern = Pattern.compile(regex);

		Matcher matcher = pattern.matcher(url);
		if (matcher.find()) {
			return matcher.group();
		} else {
			return "";
		}
	}
	
	/**
	 * 验证密码。要求是字符串，组成元素只能是数字、小写字母、下划线，长度为3到15位。
	 * @param password 密码
	 * @return 验证的结果
	 */
	public static boolean checkPassword(String password) {
		// Uppercase letters fail, so "Abc" is rejected, and a 16-character password is rejected
		// for length.
		String regex = "^[a-z0-9_]{3,15}$";
		Pattern pattern = Pattern.compile(regex);

		Matcher matcher = pattern.matcher(password);

		return matcher.matches();
	}
	
	/**
	 * 以当前时间生成随机名称
	 */
	public static String getRandomNameByTime(String fileSuffix) {
		Date date = new Date();
		// The name has one-second precision, so two calls within the same second with the same
		// suffix give the same name.
		SimpleDateFormat dateFormate = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		return new StringBuilder(dateFormate.format(date)).append(fileSuffix)
				.toString();
	}
	
	/**
	 * pattern: yyyy-MM-dd HH:mm:ss
	 * 
	 * @return String like 2011-11-22 13:44:22
	 */
	public static String getTimeNow() {
		Date date = new Date();
		SimpleDateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return dateFormate.format(date);
	}
	
	/**
	 * 将图片缩放后压缩为JPEG，返回其base64编码
	 */
	public static String getBASE64OfImage(Bitmap img){
		String s = null;
		if (img != null) {
			ByteArrayOutputStream bos=new ByteArrayOutputStream();
			// The image is stretched to exactly 220x160 whatever its aspect ratio, then written as
			// JPEG at quality 50. A null bitmap returns null.
			Bitmap newBit = Bitmap.createScaledBitmap(img, 220, 160, true);
			newBit.compress(Bitmap.CompressFormat.JPEG, 50, bos);
            
            s = Base64.encode(bos.toByteArray());
		}
		return s;
	}
	
	/**
	 * 根据base64取得图片
	 * @param picBase64 
	 */
	public static Bitmap getBitmapFromBase64(String picBase64){
		Bitmap bitmap = null;
		byte[] bitmapBytes = null;
		if(picBase64!=null&&!"".equals(picBase64)){
			bitmapBytes= Base64.decode(picBase64);
			// decodeByteArray returns null when the decoded bytes are not an image format it
			// knows. Null or empty input also returns null.
			bitmap=BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
		}
		return bitmap;
	}
	
	/**
	 * 从journey id列表中取得存在的icon的path，返回第一个存在的图标路径
	 * @param journeyIdArray
	 */
	public static String getShareBookPicPath(String[] journeyIdArray){
		if(journeyIdArray!=null){
			for(String journeyId:journeyIdArray){
				// Ids are tried in array order and the first existing file wins, so earlier ids
				// take priority. A null array, or no matching file, gives null.
				String iconPath = Constants.LOCAL_TEMP_DIR+Constants.USER_ID+"_"+journeyId+".jpg";
				File file = new File(iconPath);
				if(file.exists()){
					Log.i(Utils.class.getSimpleName(), "getShareBookPicPath: "+file.getAbsolutePath());
					return file.getAbsolutePath();
				}
			}
		}
		return null;
	}
	
	/**
	 * 生成微博分享时的背景图
	 * @param bitmap 分享图标拼合成的图
	 * @return 本地图片完整路径
	 */
	public static String getSharePicPath(Bitmap bitmap){
		String filePath = null;
		if(bitmap!=null){
			// The file name is fixed, so each call overwrites the image the previous call wrote.
			filePath = Constants.LOCAL_TEMP_DIR+"share_to_micblog.jpg";
			File file = new File(filePath);
			try {
				// deleteOnExit only marks the file for removal when the VM exits. createNewFile
				// returns false if the file exists, and FileOutputStream then truncates it before
				// writing.
				file.deleteOnExit();
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				byte[] image = getBitmapByte(bitmap);
				fos.write(image, 0, image.length);
				fos.flush();
				fos.close();
				Log.i("getSharePicPath@Utils", filePath);
			} catch (FileNotFoundException e) {
				// On any write failure the caller gets null instead of a path that may point to a
				// partial file.
				filePath = null;
				e.printStackTrace();
			} catch (IOException e) {
				filePath = null;
				e.printStackTrace();
			}
		}
		return filePath;
	}
	
	public static byte[] getBitmapByte(Bitmap bitmap){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 100 keeps the most detail. Closing a ByteArrayOutputStream has no effect, so
		// toByteArray still returns the full data afterward.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}
	
	/**
	 * 通过反射调用系统自带的创建视频缩略图的接口，失败时改用createVideoThumbnailsWithOS
	 * @param videoPath the pic file path of the "video"
	 * @return the BitMap of the video thumbnail
	 */
	public static Bitmap createVideoThumbnails(String videoPath) {
		Bitmap bitmap = null;
		try {
			// Both classes and the MINI_KIND field are looked up by name, so if any of them is
			// absent at run time the code raises one of the caught exceptions and does not fail to
			// load.
			Class<?> thumbnailsClass = Class
					.forName("android.provider.MediaStore$Video$Thumbnails");
			Class<?> thumbnailUtilsClass = Class.forName("android.media.ThumbnailUtils");
			
			int miniKind = (Integer) thumbnailsClass.getField("MINI_KIND").get(null);
			Method createVideoThumbnailMethod = thumbnailUtilsClass.getMethod(
					"createVideoThumbnail", String.class, int.class);
			// createVideoThumbnail is static, so the receiver passed to invoke is ignored. A null
			// result leaves bitmap null and does not trigger the fallback; only the caught
			// exceptions do.
			Bitmap originThumbnails = (Bitmap) createVideoThumbnailMethod.invoke(
					thumbnailUtilsClass, videoPath, miniKind);
			if(originThumbnails!=null){
				bitmap = Bitmap.createScaledBitmap(originThumbnails, 100,
						80, true);
			}
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
			bitmap = createVideoThumbnailsWithOS(videoPath);
		} catch (SecurityException e) {
			e.printStackTrace();
			bitmap = createVideoThumbnailsWithOS(videoPath);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			bitmap = createVideoThumbnailsWithOS(videoPath);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			bitmap = createVideoThumbnailsWithOS(videoPath);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			bitmap = createVideoThumbnailsWithOS(videoPath);
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			bitmap = createVideoThumbnailsWithOS(videoPath);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			bitmap = createVideoThumbnailsWithOS(videoPath);
		}
		return bitmap;
	}
	
	/**
	 * 使用MediaMetadataRetriever截取视频帧生成缩略图
	 * @param videoPath
	 * @return Bitmap the frame of the video
	 */
	public static Bitmap createVideoThumbnailsWithOS(String videoPath){
		Bitmap newBit = null;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		
		try {
			// setMode and captureFrame are looked up by name, so if either is absent the failure
			// is caught below and null is returned.
			Method setModeMethod = MediaMetadataRetriever.class.getMethod("setMode", Integer.TYPE);
			
			if(setModeMethod != null){
				setModeMethod.invoke(retriever, 2);
				retriever.setDataSource(videoPath);
				
				// The captured frame is scaled to 100x80 to match the size that
				// createVideoThumbnails produces.
				newBit = Bitmap.createScaledBitmap((Bitmap) MediaMetadataRetriever.class.getMethod("captureFrame").invoke(retriever), 100,
						80, true);
			}
		} catch (IllegalArgumentException ex) {
			// Ignore.
		} catch (RuntimeException rte) {
			// Ignore.
		} catch (NoSuchMethodException nsme) {
			// Ignore. Method not found.
		} catch (ReflectiveOperationException roe) {
			// Ignore. The call through reflection failed.
		} finally{
			// release runs on every path, including when setMode or setDataSource fails, so the
			// retriever's native resources are freed.
			try {
				retriever.release();
			} catch (Exception ex) {
				// Ignore failures while cleaning up.
			}
		}
		
		return newBit;
	}
	
	/**
	 * 根据起止时间，计算天数
	 * @param begin_time
	 * @param end_time
	 */
	public static int getDays(String begin_time, String end_time) {
		// Missing or empty input counts as one day, but an unparsable timestamp returns 0, so
		// callers can tell the two cases apart.
		int days = 1;
		if(begin_time == null || end_time == null || "".equals(begin_time) || "".equals(end_time)){
			return days;
		}
		SimpleDateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {  
			java.util.Date beginDate = dateFormate.parse(begin_time);
			java.util.Date endDate = dateFormate.parse(end_time);
			
			long beginMillis = beginDate.getTime();
			long endMillis = endDate.getTime();
			// Whole days are counted by truncating the absolute difference, so the order of the
			// arguments does not matter. A gap of 129,600,000 ms is 1.5 days, which truncates to 1
			// and returns 2 after the +1. Equal times return 1.
			days = (int) (Math.abs((beginMillis - endMillis)) / (1000 * 3600 * 24));
			days = days + 1;
		} catch (ParseException e) {  
			e.printStackTrace();  
			days = 0;
		}
		return days;
	}
	
	/**
	 * 取得图片或多媒体的文件列表
	 * @param attType 图片或多媒体
	 * @return 文件绝对路径列表
	 */
	public static List<String> getAttachmentList(String attType){
		List<String> fileList = null;
		// Only "image" and "media" select a filter; any other type is logged and gives an empty
		// list.
		if(attType.equals("image")){
			CommonsFileFilter fileFilter = new CommonsFileFilter("image");
			fileList = getCurrentDirFiles(fileFilter);
		}else if(attType.equals("media")){
			CommonsFileFilter fileFilter = new CommonsFileFilter("media");
			fileList = getCurrentDirFiles(fileFilter);
		}else{
			Log.i("Utils", "getAttachmentList: "+attType);
			fileList = new ArrayList<String>();
		}
		return fileList;
	}

	private static List<String> getCurrentDirFiles(CommonsFileFilter filter){
		List<String> filePaths = new ArrayList<String>();
		File mediaDir = new File(Constants.MEDIA_DIR);
		Log.i("Utils.getCurrentDirFiles", "Constants.MEDIA_DIR: "+Constants.MEDIA_DIR);

		// Folders come from getCurrentDirDirs, root first and then depth-first, so paths are
		// grouped by folder in that order.
		List<String> dirList = getCurrentDirDirs(mediaDir);
		for(String dir: dirList){
			Log.i("Utils.getCurrentDirFiles", "dir: "+dir);
			File fileDir = new File(dir);
			File[] fileList = fileDir.listFiles(filter);
			// listFiles gives null for a folder that is missing or can't be read.
			int size = fileList == null ? 0 : fileList.length;
			for(int index=0; index<size; index++){
				String path = fileList[index].getAbsolutePath();
				Log.i("Utils.getCurrentDirFiles", path);
				filePaths.add(path);
			}
		}
		
		return filePaths;
	}
	
	/**
	 * 循环，获取当前文件夹及所有子文件夹的路径
	 * @param dir
	 */
	private static List<String> getCurrentDirDirs(File dir){
		List<String> dirList = new ArrayList<String>();
		// The root is always added with a trailing separator, even if it does not exist or its own
		// path contains "thumbnails".
		dirList.add(dir.getAbsolutePath()+File.separator);
		
		File[] fileArray = dir.listFiles();
		int len = fileArray == null ? 0 : fileArray.length;
		for(int i=0; i<len; i++){
			File file = fileArray[i];
			// A subfolder whose full path contains "thumbnails" anywhere is skipped together with
			// its whole subtree. Recursion goes as deep as the folders are nested.
			if(file.isDirectory()&&!file.getAbsolutePath().contains("thumbnails")){
				Log.i("Utils.getCurrentDirFiles", "media folder dir: "+file.getAbsolutePath());
				dirList.addAll(getCurrentDirDirs(file));
			}
		}
		
		return dirList;
	}
	
	/**
	 * 清空@Dandan临时目录下的缓存文件
	 */
	public static final void emptyDandanTempFolder() {
		File tempFolder = new File(Constants.LOCAL_TEMP_DIR);
		if (tempFolder.isDirectory()) {
			// Only direct entries are deleted. File.delete fails on a subfolder that is not empty,
			// so such subfolders and their contents stay.
			for (File file : tempFolder.listFiles()) {
				file.delete();
			}
		}
	}
	
	/**
	 * 获取SDCARD剩余空间大小
	 */
	public static long getUsableSDCardSize() {
		File path = Environment
				.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Both factors are long, so the product does not overflow int. For example, 1000 blocks of
		// 4096 bytes give 4,096,000 bytes, which the log shows as about 3.91 MB.
		long usableSize = availableBlocks * blockSize;
		Log.i("Utils", "getSDCardSize: " + usableSize + "byte;"
				+ (usableSize) / 1048576F + "m");
		return usableSize;
	}
	
	/**
	 * 获取SDCARD总大小
	 */
	public static long getSDCardSize() {
		File path = Environment
				.getExternalStorageDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		long totalSize = totalBlocks * blockSize;
		Log.i("Utils", "getUsableSDCardSize: " + totalSize + "byte;"
				+ (totalSize) / 1048576F + "m");
		return totalSize;
	}

	/**
	 * 结束被替换的工作线程：它的 looper 处理完已收到的消息后退出
	 * Call it once the field holds the new worker's handler.
	 */
	public static void quitWhenIdle(final Handler replaced) {
		if (replaced != null) {
			// The quit goes through the main thread, which sends the workers their tasks: what it
			// sent to the replaced worker is queued before the quit, and it sends nothing more there.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					// This second post runs on the replaced worker's thread, so Looper.myLooper()
					// there is that worker's looper.
					replaced.post(new Runnable() {
						public void run() {
							// quit drops any messages still in the queue, so only the ones due
							// before this runnable are handled.
							Looper.myLooper().quit();
						}
					});
				}
			});
		}
	}
}
