/*
 * Holds shared constants: analytics event names, server bases and endpoint paths, media suffixes,
 * preference keys, storage directories, SQLite CREATE TABLE statements, database name and version,
 * and network limits. Most fields are final, but USER_ID, NICK_NAME, APK_LOCAL_NAME,
 * MEDIA_LOCAL_NAME and CLIENT_SESSION_VALUE are mutable statics shared across the process, and
 * USER_ID feeds the cache file names built in JourneyAttachSerialize. The storage paths are
 * computed once from Environment.getExternalStorageDirectory() when the class is first loaded.
 */
package com.pelraria.dd.commons;

import android.os.Environment;

import java.io.File;

public final class Constants {

	// flurry keys
	public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	// flurry events
	public static final String FLURRY_EVENT_REGISTER = "register";
	public static final String FLURRY_EVENT_LOGIN_WITH_PHONE = "phone_login";
	public static final String FLURRY_EVENT_LOGIN_WITH_USER = "user_login";
	public static final String FLURRY_EVENT_BOUND_PELRARIA = "bound_pelraria";
	public static final String FLURRY_EVENT_BOUND_SINA = "bound_sina";
	public static final String FLURRY_EVENT_BOUND_RENREN = "bound_renren";
	public static final String FLURRY_EVENT_BOUND_TENCENT = "bound_tencent";
	public static final String FLURRY_EVENT_RECORD_JOURNEY = "record_journey";
	public static final String FLURRY_EVENT_RECORD_JOURNEY_ATCH_PICTURE = "record_journey_picture";
	public static final String FLURRY_EVENT_RECORD_JOURNEY_ATCH_VIDEO = "record_journey_video";
	public static final String FLURRY_EVENT_RECORD_JOURNEY_ATCH_AUDIO = "record_journey_audio";
	public static final String FLURRY_EVENT_RECORD_JOURNEY_ATCH_LOCAL = "record_journey_local";
	public static final String FLURRY_EVENT_EDIT_JOURNEY = "edit_journey";
	public static final String FLURRY_EVENT_SHARE_JOURNEY = "share_journey";
	public static final String FLURRY_EVENT_COMMENT_ON = "comment_on";
	public static final String FLURRY_EVENT_BOOK_DETAIL = "book_detail";
	public static final String FLURRY_EVENT_SAVE_BOOK = "save_book";
	public static final String FLURRY_EVENT_EDIT_BOOK = "edit_book";
	public static final String FLURRY_EVENT_BOOK_DETAIL_WEB = "book_detail_web";
	public static final String FLURRY_EVENT_SHARE_BOOK = "share_book";
	public static final String FLURRY_EVENT_USER_SEARCH = "user_search";
	
	
	/**
	 * The five bases are the same string; the PORT_ paths below begin with a slash, so joining a
	 * base to one gives a single separator only while the base has no trailing slash, as here.
	 */
	public static final String HTTP_LOGIN_SERVER = "http://www.server.example";
	public static final String HTTP_BUSINESS_SERVER = "http://www.server.example";
	public static final String HTTP_UPLOAD_SERVER = "http://www.server.example";
	public static final String HTTP_UPGRADE_SERVER = "http://www.server.example";
	public static final String HTTP_DOWNLOAD_SERVER = "http://www.server.example";

	public static final String PORT_LOGIN = "/client/login/";
	public static final String PORT_REGISTER = "/client/reg/";
	public static final String PORT_UPLOAD = "/client/upload/";
	public static final String PORT_GET_JOURNEYS = "/client/journey/";
	public static final String PORT_RECORD_JOURNEY = "/client/journey/journey.aspx";
	public static final String PORT_GET_BOOKS = "/client/roadbook/";
	public static final String PORT_COMMENT_ON_BOOK = "/client/roadbook/comment.aspx";
	public static final String PORT_BOOK_DETAIL = "/client/roadbook/getinfo.aspx";
	public static final String PORT_SAVE_BOOK = "/client/journey/savetoroadbook.aspx";
	public static final String PORT_GET_MY_BOOK = "/client/roadbook/MyRoadBook.aspx";
	public static final String PORT_BOOK_COMMENTS = "/client/comment/";
	public static final String PORT_DELETE_BOOK = "/client/roadbook/roadbook.aspx";
	/**
	 * Same string as PORT_GET_BOOKS.
	 */
	public static final String PORT_SEARCH_BOOKS = "/client/roadbook/";
	public static final String PORT_CHECK_VERSION = "/client/update/";
	public static final String PORT_DOWNLOAD = "/client/download/";
	public static final String PORT_FEED_BACK = "/client/guestbook/guestbook.aspx";

	public static final String MIME_APK = "application/vnd.android.package-archive";
	/**
	 * These suffixes include the leading dot. CommonsFileFilter matches jpg and 3gp without it and
	 * has no case for amr, so audio files pass neither filter type.
	 */
	public static final String MEDIA_FILE_IMAGE_SUFFIX = ".jpg";
	public static final String MEDIA_FILE_VIDEO_SUFFIX = ".3gp";
	public static final String MEDIA_FILE_AUDIO_SUFFIX = ".amr";

	public static final String SP_NAME = "sp_dandan";
	public static final String SP_KEY_PELRARIA_USER_NAME = "pelraria_user_name";
	public static final String SP_KEY_PELRARIA_PASS_WROD = "pelraria_pass_word";
	public static final String SP_KEY_TECENT_OAUTH_TOKEN = "tencent_oauth_token";
	/**
	 * The stored key spelling ends in "secreate"; it must stay unchanged, or values already saved
	 * under it can no longer be found.
	 */
	public static final String SP_KEY_TECENT_OAUTH_TOKEN_SECRET = "tencent_oauth_token_secreate";
	public static final String SP_KEY_SINA_TOKEN = "sina_token";
	public static final String SP_KEY_RENREN_CLIENT_SECRET = "renren_client_secret";
	public static final String SP_KEY_SINA_ACCESS_TOKEN = "sina_access_token";
	public static final String SP_KEY_RENREN_ACCESS_TOKEN = "renren_access_token";
	public static final String SP_KEY_CITY = "location_city";
	public static final String SP_KEY_FIRST_USE = "is_first_use";
	public static final String SP_KEY_VERSION = "version_record";

	public static final String SERVICE_TASK_KEY = "sv_task_key";
	public static final String SERVICE_TASK_GET_CITY = "sv_get_city";

	/**
	 * Empty until set at runtime; USER_ID prefixes every cached attachment file name, so changing
	 * it after encoding makes JourneyAttachSerialize.decode look for a different file.
	 */
	public static String USER_ID = "";
	public static String NICK_NAME = "";
	public static String APK_LOCAL_NAME = "dandan.apk";
	public static String MEDIA_LOCAL_NAME = "dandan";
	/**
	 * Resolved once at class load; with a storage root of /sdcard this is /sdcard/DCIM/dandan/,
	 * and MEDIA_DIR is its parent /sdcard/DCIM/. All four directory constants end with a
	 * separator, so file names can be appended directly.
	 */
	public static final String MEDIA_PATH = Environment
			.getExternalStorageDirectory()
			+ File.separator
			+ "DCIM"
			+ File.separator + "dandan" + File.separator;
	public static final String MEDIA_DIR = Environment
			.getExternalStorageDirectory()
			+ File.separator + "DCIM" + File.separator;
	/**
	 * Cache folder used by JourneyAttachSerialize, /sdcard/pelraria/dandan/temp/ for the same
	 * root; DATA_BASE_DIR is its sibling database folder.
	 */
	public static final String LOCAL_TEMP_DIR = Environment
			.getExternalStorageDirectory() + File.separator + "pelraria"
			+ File.separator + "dandan" + File.separator + "temp"
			+ File.separator;
	public static final String DATA_BASE_DIR = Environment
			.getExternalStorageDirectory() + File.separator + "pelraria"
			+ File.separator + "dandan" + File.separator + "database"
			+ File.separator;

	public static String CLIENT_SESSION_VALUE = "";
	/**
	 * Distinct codes let a single result handler tell which of the three providers finished, so
	 * they must stay unique.
	 */
	public static final int WEIBO_OAUTH_RESULT_CODE_TECENT = 1000;
	public static final int WEIBO_OAUTH_RESULT_CODE_SINA = 1001;
	public static final int WEIBO_OAUTH_RESULT_CODE_RENREN = 1002;

	/**
	 * _id INTEGER PRIMARY KEY aliases the SQLite rowid, so an insert without it gets a fresh id;
	 * bookId, city, place, time and content reject null.
	 */
	public static final String SQL_CREATE_TABLE_JOURNEY = "CREATE TABLE journey("
			+ "_id INTEGER PRIMARY KEY,"
			+ "bookId INTEGER NOT NULL,"
			+ "city TEXT NOT NULL,"
			+ "place TEXT NOT NULL,"
			+ "time TIMESTAMP NOT NULL,"
			+ "content TEXT NOT NULL,"
			+ "attachType INTEGER,"
			+ "icon TEXT,"
			+ "attachURL TEXT)";

	/**
	 * s_time defaults to the insert time, so callers only supply createTime; uid, days, synopsis,
	 * isMicro and bookURL may be null.
	 */
	public static final String SQL_CREATE_TABLE_JOURNEY_BOOK = "CREATE TABLE journey_book("
			+ "_id INTEGER PRIMARY KEY,"
			+ "title TEXT NOT NULL,"
			+ "uid INTEGER,"
			+ "nickName TEXT NOT NULL,"
			+ "path TEXT NOT NULL,"
			+ "destination TEXT NOT NULL,"
			+ "days INTEGER,"
			+ "synopsis TEXT,"
			+ "isMicro INTEGER,"
			+ "bookURL TEXT,"
			+ "createTime TIMESTAMP NOT NULL,"
			+ "s_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP)";

	public static final String DATA_BASE_DANDAN = "dandan.db";
	public static final int DATA_BASE_VERSION = 1;

	/**
	 * Both are 60000, one minute if read as milliseconds.
	 */
	public static final int HTTP_TIME_OUT = 60000;
	public static final int SOCKET_TIME_OUT = 60000;
	public static final int DEFAULT_DATA_PAGE_SIZE = 10;
	
}
