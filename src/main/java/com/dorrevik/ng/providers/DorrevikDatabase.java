/*
 * Wraps the app's single SQLite database: it creates and upgrades the tables, then offers typed
 * reads and writes over favourite and installed games, push messages with their titles and per-id
 * notify toggles, download records and gift flags. Callers reach it through getInstance, which
 * keeps one helper built from the first Context passed. That Context is used to notify content
 * observers after favourite, install and message-title changes. Push messages move in a cycle:
 * replacePushMessages reloads the server list but keeps rows edited through updatePushMessage, and
 * queryPushMessages then filters the stored rows by date and id.
 */
package com.dorrevik.ng.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dorrevik.ng.bo.AppInfo;
import com.dorrevik.ng.bo.PkgInfo;
import com.dorrevik.ng.bo.ResLocalApp;
import com.dorrevik.ng.bo.ResRemind;
import com.dorrevik.ng.download.DownloadInfo.DownloadStatus;
import com.dorrevik.ng.util.AppInfoHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** 本地数据库*/
public final class DorrevikDatabase extends SQLiteOpenHelper {

	/**
	 * Lazily created single instance; getInstance guards creation with the class lock, so
	 * concurrent first calls still build only one helper.
	 */
	private static DorrevikDatabase instance = null;
	/**
	 * Context from the first getInstance call; later calls with another Context do not replace it.
	 * The methods below use it only for notifyChange.
	 */
	private Context context;

	private DorrevikDatabase(Context context) {
		// Schema version 4. Raising it needs a matching case in onUpgrade, because an oldVersion
		// with no case leaves the schema untouched.
		super(context, "dorrevik.db", null, 4);
		this.context = context;
	}

	/**
	 * Returns the shared helper. The database file itself is opened lazily by the first
	 * getReadableDatabase or getWritableDatabase call made by a method below.
	 */
	public static synchronized DorrevikDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new DorrevikDatabase(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// onCreate builds the version-4 schema directly, so every table here must end up with the
		// same columns that onUpgrade produces for older databases.
		db.execSQL("CREATE TABLE game(_id INTEGER PRIMARY KEY AUTOINCREMENT,game_id INTEGER UNIQUE, name TEXT, icon TEXT, "
				+ "pinyin TEXT, abbr TEXT, initial TEXT, slogan TEXT, description TEXT, score TEXT, hotcnt TEXT, "
				+ "csphone TEXT, csinfo TEXT, oscategorys TEXT, paytype INTEGER DEFAULT 0, operationstatus INTEGER DEFAULT 1,"
				+ "operationkeyword TEXT,cpname TEXT,createddate TEXT,lastupdatedate TEXT, snapshots TEXT, "
				+ "game_type INTEGER DEFAULT 0,type INTEGER DEFAULT 0,info TEXT,showname TEXT,activitytime TEXT)");
		db.execSQL("CREATE TABLE tag(_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, name TEXT, channelcnt TEXT, game_id INTEGER)");
		db.execSQL("CREATE TABLE pkg(_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT, packagename TEXT, fileSize TEXT, "
				+ "publishdate TEXT, url TEXT, memo TEXT, versioncode TEXT, gameid INTEGER, gamename TEXT,"
				+ "versionname TEXT,contenttype TEXT,channelid TEXT)");
		db.execSQL("CREATE TABLE gift_delete(_id INTEGER PRIMARY KEY AUTOINCREMENT,gift_flag "
				+ "varchar)");
		db.execSQL("CREATE TABLE adv("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "datatype INTEGER," + "data TEXT," + "title TEXT,"
				+ "pic TEXT," + "sort INTEGER" + ")");
		db.execSQL("CREATE TABLE msg("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "id INTEGER UNIQUE," + "content TEXT,"
				+ "title TEXT," + "startDate TEXT," + "endDate TEXT,"
				+ // 下面的字段为推送消息使用的
				"dataType INTEGER DEFAULT 0," + "dataId TEXT,"
				+ "isLoop INTEGER," + "isMemorabilia INTEGER,"
				+ "read INTEGER DEFAULT 0," + "interval TEXT," + "name TEXT,"
				+ "notified INTEGER DEFAULT 0" + ",deleted INTEGER DEFAULT 0"
				+ ")");
		// pushmsg is keyed by the message id, so inserting an id already present fails. isModified
		// is set by updatePushMessage and shields a row from the bulk delete in
		// replacePushMessages.
		db.execSQL("CREATE TABLE 'pushmsg' ( " + "id INTEGER PRIMARY KEY,"
				+ "title TEXT," + "dataId INTEGER," + "dataType INTEGER,"
				+ "startDate TEXT," + "endDate TEXT," + "content TEXT,"
				+ "isMemorabilia INTEGER DEFAULT 0,"
				+ "isLoop INTEGER DEFAULT 0," + "interval TEXT,"
				// 记录推送时间是否被用户修改过
				+ "isModified INTEGER DEFAULT 0" + ");");

		// 记录包含推送消息的游戏信息(某款游戏包含多个时)
		db.execSQL("CREATE TABLE 'msgtitle' (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "id INTEGER,"
				+ "title TEXT,"
				+ "dataId INTEGER,"
				+ "dataType INTEGER,"
				+ "startDate TEXT,"
				+ "endDate TEXT,"
				+ "content TEXT,"
				+ "isMemorabilia INTEGER DEFAULT 0,"
				+ "isLoop INTEGER DEFAULT 0," + "interval TEXT" + ");");

		// One notify switch per id, written by setMsgNotify, read by isMsgNotify and joined in
		// queryMsgTitles; isNotify holds 1 or 0.
		db.execSQL("CREATE TABLE 'msgtoggle' (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER,isNotify INTEGER DEFAULT 0);");

		// url is UNIQUE, savepath is looked up by getPackageNameBySavePath, and state is filtered
		// by getSavePathsByState.
		db.execSQL("CREATE TABLE IF NOT EXISTS download(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "url TEXT UNIQUE,"
				+ " name TEXT,"
				+ " icon TEXT,"
				+ "length INTEGER,"
				+ " size INTEGER,"
				+ " speed TEXT,"
				+ " state INTEGER DEFAULT 0,"
				+ "savepath TEXT,"
				+ "packageName TEXT,"
				+ "startTime INTEGER,"
				+ "versionCode TEXT, versionName TEXT, request INTEGER DEFAULT 0)");

		db.execSQL("CREATE TABLE deletedaccount(_id INTEGER PRIMARY KEY AUTOINCREMENT,id INTEGER UNIQUE)");

		db.execSQL("CREATE TABLE 'fav' (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "id INTEGER NOT NULL, " + "name TEXT,icon TEXT,url TEXT,pkg TEXT," + "notify BOOL DEFAULT true,"
				+ "initial TEXT,fileSize INTEGER,versionCode TEXT,versionName TEXT)");

		db.execSQL("CREATE TABLE 'install' (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "id INTEGER NOT NULL, "
				+ "name TEXT,icon TEXT,url TEXT,pkg TEXT,localPkg TEXT," + "initial TEXT,"
				+ "fileSize INTEGER,versionCode TEXT,versionName TEXT)");
	}

	/**
	 * 将所有消息标记为已删除
	 * 
	 * @param db
	 * @return -1 fail else success
	 */
	public static int markMsgsDeleted(SQLiteDatabase db) {
		// -1 stays the result if the update throws. setTransactionSuccessful is then skipped, so
		// endTransaction in finally rolls back and no row changes.
		int affects = -1;
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues(1);
			values.put("deleted", 1);
			// Only rows still at deleted=0 are counted, so a second call right after the first
			// returns 0.
			affects = db.update("msg", values,
					"deleted" + "=?",
					new String[] { String.valueOf(0) });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// 失败时返回-1
			return -1;
		} finally {
			db.endTransaction();
		}
		return affects;
	}

	/**
	 * 查询符合日期以及dataId或id的推送消息列表
	 * 
	 * @param ids
	 * @return
	 */
	public ArrayList<ResRemind.RemindInfo> queryPushMessages(int[] ids) {
		ArrayList<ResRemind.RemindInfo> result = new ArrayList<ResRemind.RemindInfo>();
		SQLiteDatabase db = getWritableDatabase();
		// The current time uses the same zero-padded pattern the query compares against, so as
		// long as stored startDate and endDate follow it, a later time is also greater as text.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		String now = sdf.format(new Date());
		// Null or empty ids return null, not an empty list, so callers must check for null.
		if (ids == null || ids.length == 0) {
			result = null;
		} else {
			// For {3, 7} Arrays.toString gives "[3, 7]", and dropping the brackets leaves "3, 7",
			// which goes into both IN lists. The values are ints, so only digits, minus signs,
			// commas and spaces enter the SQL.
			String idList = Arrays.toString(ids);
			idList = idList.substring(1, idList.length() - 1);
			// A row passes when it is non-looping and not yet started (startDate at or after now)
			// or looping and still before endDate. It must also have dataType 1 with dataId in the
			// list, or dataType 2 with id in the list. AND binds tighter than OR, so the second
			// pair needs no extra parentheses.
			String sql = "SELECT id,title,dataId,dataType,startDate,endDate,content,isMemorabilia,isLoop,interval FROM pushmsg where "
					// 非循环
					+ "((startDate>=? and isLoop=0)"
					// 循环（且在有效期内）
					+ " or "
					+ "(isLoop=1 and endDate>?)) "
					+ "and ((dataType=1 and dataId in("
					+ idList
					+ "))"
					+ " or "
					+ "dataType=2 and id in("
					+ idList
					+ "))";

			// Both placeholders receive the same now value, so start and end checks use one
			// instant.
			Cursor c = db.rawQuery(sql, new String[] { now, now });
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						ResRemind.RemindInfo info = new ResRemind.RemindInfo();
						info.id = c.getInt(0);
						info.title = c.getString(1);
						info.dataId = c.getString(2);
						info.dataType = c.getInt(3);
						info.startDate = c.getString(4);
						info.endDate = c.getString(5);
						info.content = c.getString(6);
						info.isMemorabilia = c.getInt(7);
						info.isLoop = c.getInt(8);
						info.interval = c.getString(9);
						result.add(info);
					} while (c.moveToNext());
				}
				c.close();
			}
		}
		return result;
	}

	/**
	 * 根据下载路径查询包名
	 * 
	 * @param path
	 * @return
	 */
	public String getPackageNameBySavePath(String path) {
		// Empty string, not null, when no download row has this save path; with several matches
		// the first row returned is used.
		String name = "";
		Cursor c = getReadableDatabase().rawQuery(
				"select packageName from download where savepath=?",
				new String[] { path });
		if (c != null) {
			if (c.moveToFirst()) {
				name = c.getString(0);
			}
			c.close();
		}
		return name;
	}

	public void insertGiftFlag(String value) {
		// No duplicate check is made. hasGiftFlag only asks whether any row matches, so repeated
		// inserts do not change its answer.
		getWritableDatabase().execSQL(
				"insert into gift_delete(gift_flag) values(?)",
				new String[] { value });
	}

	public boolean hasGiftFlag(String value) {
		boolean flag = false;
		Cursor c = getReadableDatabase().rawQuery(
				"select _id from gift_delete where gift_flag=?",
				new String[] { value });
		if (c != null) {
			// moveToFirst is true exactly when at least one row matches.
			flag = c.moveToFirst();
			c.close();
		}
		return flag;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each case ends in break, so a case applies only its own steps, and the version-4 column
		// below then runs for every oldVersion under 4. An oldVersion of 3 hits no case and only
		// gets that column.
		switch (oldVersion) {
		case 1:
			// Version 1 has none of these five tables, so they are created here with the onCreate
			// columns. fav and install list versionName before versionCode, which does not affect
			// the named-column inserts elsewhere.
			db.execSQL("CREATE TABLE 'pushmsg' (" + "id INTEGER PRIMARY KEY,"
					+ "title TEXT," + "dataId INTEGER," + "dataType INTEGER,"
					+ "startDate TEXT," + "endDate TEXT," + "content TEXT,"
					+ "isMemorabilia INTEGER DEFAULT 0,"
					+ "isLoop INTEGER DEFAULT 0," + "interval TEXT,"
					// 记录推送时间是否被用户修改过
					+ "isModified INTEGER DEFAULT 0" + ");");

			// 记录包含推送消息的游戏信息(某款游戏包含多个时)
			db.execSQL("CREATE TABLE 'msgtitle' (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "id INTEGER,"
					+ "title TEXT,"
					+ "dataId INTEGER,"
					+ "dataType INTEGER,"
					+ "startDate TEXT,"
					+ "endDate TEXT,"
					+ "content TEXT,"
					+ "isMemorabilia INTEGER DEFAULT 0,"
					+ "isLoop INTEGER DEFAULT 0," + "interval TEXT" + ");");

			db.execSQL("CREATE TABLE 'msgtoggle' (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER,isNotify INTEGER DEFAULT 0);");
			
			db.execSQL("CREATE TABLE 'fav' (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " id INTEGER NOT NULL, " + "name TEXT,icon TEXT,url TEXT,pkg TEXT," + "notify BOOL DEFAULT true,"
					+ "initial TEXT,fileSize INTEGER,versionName TEXT,versionCode TEXT)");

			db.execSQL("CREATE TABLE 'install' (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " id INTEGER NOT NULL, "
					+ "name TEXT,icon TEXT,url TEXT,pkg TEXT,localPkg TEXT," + "initial TEXT,"
					+ "fileSize INTEGER,versionName TEXT,versionCode TEXT)");
			break;

		case 2:

			// install and fav gain the four package columns that replaceInstalls and
			// replaceFavorites write.
			db.execSQL("ALTER TABLE install ADD COLUMN initial TEXT;");
			db.execSQL("ALTER TABLE install ADD COLUMN fileSize INTEGER;");
			db.execSQL("ALTER TABLE install ADD COLUMN versionName TEXT;");
			db.execSQL("ALTER TABLE install ADD COLUMN versionCode TEXT;");
			
			db.execSQL("ALTER TABLE fav ADD COLUMN initial TEXT;");
            db.execSQL("ALTER TABLE fav ADD COLUMN fileSize INTEGER;");
            db.execSQL("ALTER TABLE fav ADD COLUMN versionName TEXT;");
            db.execSQL("ALTER TABLE fav ADD COLUMN versionCode TEXT;");
            
            // isModified is added first so the INSERT ... SELECT below can read it. The table is
            // then rebuilt as pushmsg_temp with the full definition, copied by explicit column
            // list, dropped and renamed back, which leaves pushmsg defined as onCreate defines it.
            db.execSQL("ALTER TABLE pushmsg ADD COLUMN isModified INTEGER DEFAULT 0");
            db.execSQL("CREATE TABLE pushmsg_temp(" + "id INTEGER PRIMARY KEY,"
                    + "title TEXT," + "dataId INTEGER," + "dataType INTEGER,"
                    + "startDate TEXT," + "endDate TEXT," + "content TEXT,"
                    + "isMemorabilia INTEGER DEFAULT 0,"
                    + "isLoop INTEGER DEFAULT 0," + "interval TEXT,"
                    // 记录推送时间是否被用户修改过
                    + "isModified INTEGER DEFAULT 0" + ");");
            db.execSQL("INSERT INTO pushmsg_temp SELECT id,title,dataId,dataType,startDate,endDate,"
                    + "content,isMemorabilia,isLoop,interval,isModified FROM pushmsg");
            db.execSQL("drop table pushmsg");
            db.execSQL("alter table pushmsg_temp rename to pushmsg");
            
			break;
		}
		// Version 4 adds download.request (DLApp.markRequested) to every older schema.
		if (oldVersion < 4) {
			db.execSQL("ALTER TABLE download ADD COLUMN request INTEGER DEFAULT 0");
		}
	}

	/** 根据AppInfo列表替换收藏表*/ 
	public synchronized void replaceFavorites(AppInfo[] appInfos) {
		SQLiteDatabase db = getWritableDatabase();
		// The delete runs inside the transaction, so if an insert throws the old rows are kept.
		db.beginTransaction();
		// There is no catch, so an exception rolls back, propagates to the caller and skips the
		// notifyChange at the end.
		try {
			db.execSQL("delete from fav");
			// A null array counts as empty: the table is cleared and observers are still notified.
			for (int i = 0; null != appInfos && i < appInfos.length; i++) {
				AppInfo info = appInfos[i];
				// initial is stored lowercased; a missing one stays null.
				String initial = null == info.initial ? null : info.initial.toLowerCase();
				PkgInfo pkgInfo = AppInfoHelper.getPkgInfo(info);
				// Without package info the row keeps id, name, icon and initial, and url, pkg,
				// size and version columns are stored null.
				if (pkgInfo != null) {
					db.execSQL(
							"insert into fav(id,name,icon,url,pkg,initial,fileSize,versionCode,versionName) values(?,?,?,?,?,?,?,?,?)",
							new String[] { String.valueOf(info.id), info.name, info.hdIcon, pkgInfo.url,
									pkgInfo.packageName, initial,pkgInfo.fileSize,pkgInfo.versionCode,pkgInfo.versionName });
				} else {
					db.execSQL("insert into fav(id,name,icon,url,pkg,initial,fileSize,versionCode,versionName) "
							+ "values(?,?,?,?,?,?,?,?,?)",
							new String[] { String.valueOf(info.id), info.name,
									info.hdIcon, null, null, initial, null, null, null });
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Observers are notified after endTransaction commits.
		context.getContentResolver().notifyChange(DataProvider.favUri, null);
	}

	/**
	 * 判断指定的ID是否存在于收藏表或安装表中
	 * 
	 * @param id
	 *            指定的ID
	 * @return true 存在于数据库中 false 不存在于数据库中
	 */
	public synchronized boolean isFavoriteOrInstalled(int id) {
		int count = 0;
		SQLiteDatabase db = getReadableDatabase();
		// UNION removes duplicates, so an id in both tables still yields one row; the method only
		// asks whether any row came back.
		Cursor c = db.rawQuery(
				"select id from fav where id=? UNION select id from install where id=?",
				new String[] { String.valueOf(id), String.valueOf(id) });
		if (c != null) {
			if (c.moveToFirst()) {
				count = c.getCount();
			}
			c.close();
		}
		return count > 0;
	}

	/**
	 * 判断指定的ID是否存在于收藏表中
	 * 
	 * @param id
	 *            指定的ID
	 * @return true 存在于数据库中 false 不存在于数据库中
	 */
	public synchronized boolean isFavorite(int id) {
		int count = 0;
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("select id from fav where id=?",
				new String[] { String.valueOf(id) });
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count > 0;
	}

	/** 根据本地应用列表替换安装表*/
	public synchronized void replaceInstalls(ResLocalApp.LocalAppInfo[] apps) {
		SQLiteDatabase db = getWritableDatabase();
		// The delete runs inside the transaction too. Apps whose channel gives no package info are
		// skipped. An exception rolls back the delete and all inserts, keeping the old rows, and
		// observers are still notified.
		db.beginTransaction();
		try {
			db.execSQL("delete from install");
			for (int i = 0; null != apps && i < apps.length; i++) {
				ResLocalApp.LocalAppInfo info = apps[i];
				PkgInfo pkgInfo = AppInfoHelper.getPkgInfo(info.channel);
				if (null != pkgInfo) {
					String downloadUrl = pkgInfo.url;
					String initial = null == info.channel.initial ? null : info.channel.initial.toLowerCase();
					// id, names and icon come from the channel. pkg holds the package name from
					// the channel's package info, while localPkg holds the name reported for the
					// device app, and that is the column deleteInstallByPkg matches.
					db.execSQL(
							"insert into install(id,name,icon,url,pkg,localPkg,initial,fileSize,versionCode,versionName)"
							+ " values(?,?,?,?,?,?,?,?,?,?)",
							new String[] { String.valueOf(info.channel.id),
									info.channel.name, info.channel.hdIcon,
									downloadUrl, pkgInfo.packageName,
									info.pkgName, initial,pkgInfo.fileSize,pkgInfo.versionCode,pkgInfo.versionName });
				}
			}

			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}

		context.getContentResolver().notifyChange(DataProvider.installUri, null);
	}

	/**
	 * 根据包名删除安装游戏
	 * 
	 * @param packageName
	 */
	public void deleteInstallByPkg(String packageName) {
		// Observers of installUri are notified even when no row matched.
		getWritableDatabase().execSQL("delete from install where localPkg=?",
				new String[] { packageName });
		context.getContentResolver().notifyChange(DataProvider.installUri, null);
	}

	/**
	 * 清除收藏的通知标记
	 */
	public void clearFavoriteNotify() {
		getWritableDatabase().execSQL("update fav set notify='false'");
	}

	/**
	 * 获得收藏列表中所有ID
	 * 
	 * @return int型的数组
	 */
	public int[] getFavoriteIds() {
		// Stays an empty array if the cursor is null. Otherwise it is sized from getCount, so an
		// empty table also gives length 0.
		int[] ids = new int[0];
		Cursor c = getReadableDatabase().rawQuery("select id from fav", null);
		if (c != null) {
			ids = new int[c.getCount()];
			if (c.moveToFirst()) {
				int i = 0;
				while (!c.isAfterLast()) {
					ids[i] = c.getInt(0);
					c.moveToNext();
					i++;
				}
			}
			c.close();
		}

		return ids;
	}

	/**
	 * 获得安装表中所有ID
	 * 
	 * @return int型的数组
	 */
	public int[] getInstallIds() {
		// Same pattern as getFavoriteIds, over the install table.
		int[] ids = new int[0];
		Cursor c = getReadableDatabase()
				.rawQuery("select id from install", null);
		if (c != null) {
			ids = new int[c.getCount()];
			if (c.moveToFirst()) {
				int i = 0;
				while (!c.isAfterLast()) {
					ids[i] = c.getInt(0);
					c.moveToNext();
					i++;
				}
			}
			c.close();
		}

		return ids;
	}

	/**
	 * 根据id从安装表获取本地包名
	 * 
	 * @param id
	 * @return 指定的ID存在时为其localPkg；否则，为""
	 */
	public synchronized String getLocalPkgById(int id) {
		String localPkg = "";
		// With several rows for one id, the first returned row's localPkg is used.
		Cursor c = getReadableDatabase().rawQuery(
				"select localPkg from install where id = ?",
				new String[] { String.valueOf(id) });
		if (c != null) {
			if (c.moveToFirst()) {
				localPkg = c.getString(0);
			}
			c.close();
		}
		return localPkg;
	}

	/**
	 * 更新数据库中的推送消息
	 * 
	 * @param remind
	 */
	public synchronized void replacePushMessages(ResRemind.RemindInfo[] remind) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Only rows the user has not edited are cleared; rows with isModified=1 survive the
			// reload.
			db.execSQL("delete from pushmsg where isModified=0");
			if (remind == null || remind.length == 0) {
				return;
			}
			for (int i = 0; i < remind.length; i++) {
				ResRemind.RemindInfo info = remind[i];
				// Each insert is caught on its own. A failing row, such as an id already held by a
				// kept edited row, is logged while the others are still inserted and committed, so
				// the edited row wins.
				try {
					db.execSQL(
							"insert into pushmsg(id,title,dataId,dataType,startDate"
							+ ",endDate,content,isMemorabilia,isLoop,interval) "
							+ "values(?,?,?,?,?,?,?,?,?,?);",
							new String[] { String.valueOf(info.id),
									info.title,
									info.dataId,
									String.valueOf(info.dataType),
									info.startDate,
									info.endDate,
									info.content,
									String.valueOf(info.isMemorabilia),
									String.valueOf(info.isLoop),
									info.interval });
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 更新数据库中的推送消息
	 * 
	 * @param remind
	 */
	public synchronized void updatePushMessage(ResRemind.RemindInfo remind) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// Writes the new start time and edited flag. Setting isModified to 1 keeps this row
			// through later replacePushMessages calls.
			db.execSQL("update pushmsg set startDate=?,isModified=? where id=?",
					new String[] { remind.startDate,
							remind.isModified ? "1" : "0",
							String.valueOf(remind.id) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 增量式保存新增消息列表
	 * 
	 * @param titles
	 */
	public void saveMsgTitles(ResRemind.RemindInfo[] titles) {
		// Null or empty input returns before any write or notification.
		if (titles == null || titles.length == 0) {
			return;
		}
		SQLiteDatabase db = getWritableDatabase();
		// There is no transaction, so each delete and insert commits alone. An exception part way
		// leaves earlier titles saved and skips the notification.
		for (int i = 0; i < titles.length; i++) {
			ResRemind.RemindInfo info = titles[i];
			// Deleting the matching id and dataId pair first turns each save into an upsert, so
			// saving the same title twice leaves one row.
			db.execSQL("delete from msgtitle where id=? and dataId=?",
					new String[] { String.valueOf(info.id),
							String.valueOf(info.dataId) });
			db.execSQL("insert into msgtitle(id,title,dataId,dataType,startDate"
					+ ",endDate,content,isMemorabilia,isLoop,interval) "
					+ "values(?,?,?,?,?,?,?,?,?,?);", new String[] {
					String.valueOf(info.id),
					info.title,
					info.dataId,
					String.valueOf(info.dataType),
					info.startDate,
					info.endDate,
					info.content,
					String.valueOf(info.isMemorabilia),
					String.valueOf(info.isLoop), info.interval });
		}
		context.getContentResolver().notifyChange(
				DataProvider.msgTitleUri, null);
	}

	/**
	 * 查询指定消息的所有标题
	 * 
	 * @param id
	 * @return
	 */
	public Cursor queryMsgTitles(int id) {
		SQLiteDatabase db = getReadableDatabase();
		// The caller owns the returned cursor and must close it. The left join keeps titles
		// without a msgtoggle row, giving a null isNotify for them. The join uses id only, so one
		// toggle applies to every title sharing that id across dataIds.
		return db.rawQuery(
				"select A.id,A.title,B.isNotify from msgtitle as A left join msgtoggle as B on A.id=B.id where A.dataId=?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * 设置指定的推送消息ID是否允许用户通知
	 * 
	 * @param id
	 * @param notify
	 */
	public synchronized void setMsgNotify(int id, boolean notify) {
		boolean exist = false;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The existence check and the write share one transaction under the instance lock, so
			// two calls for the same id do not both insert.
			Cursor c = db.rawQuery("select id from msgtoggle where id=?",
					new String[] { String.valueOf(id) });
			if (c != null) {
				exist = c.moveToFirst();
				c.close();
			}
			if (exist) {
				db.execSQL("update msgtoggle set isNotify=? where id=?",
						new String[] { (notify ? "1" : "0"), String.valueOf(id) });
			} else {
				db.execSQL("insert into msgtoggle(id,isNotify) values(?,?)",
						new String[] { String.valueOf(id), (notify ? "1" : "0") });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 获取指定消息ID是否允许用户通知
	 * 
	 * @param id
	 * @return
	 */
	public boolean isMsgNotify(int id) {
		boolean notify = false;
		Cursor c = getReadableDatabase().rawQuery(
				"select isNotify from msgtoggle where id=?",
				new String[] { String.valueOf(id) });
		if (c != null) {
			if (c.moveToFirst()) {
				// Any non-zero isNotify counts as on; a missing row means off.
				notify = c.getInt(0) != 0;
			}
			c.close();
		}
		return notify;
	}

	/**
	 * 根据下载状态获取安装包路径
	 * 
	 * @param stateArray
	 * @return
	 */
	public String[] getSavePathsByState(DownloadStatus... stateArray) {
		SQLiteDatabase db = getReadableDatabase();
		// Null or empty states select every download row.
		boolean checkAll = stateArray == null || stateArray.length == 0;
		String sql = "select savepath from download ";
		if (!checkAll) {
			int length = stateArray.length;
			StringBuilder sb = new StringBuilder();
			// Each status's getData() value is written straight into the IN list; two statuses
			// yielding 1 and 3 give "where state in (1,3)".
			for (int i = 0; i < length; i++) {
				if (i == 0) {
					sb.append(stateArray[i].getData());
				} else {
					sb.append("," + stateArray[i].getData());
				}
			}
			sql += "where state in (" + sb.toString() + ")";
		}
		// Stays null, not an empty array, when no row matches.
		String[] result = null;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				result = new String[cursor.getCount()];
				cursor.moveToFirst();
				int index = 0;
				while (!cursor.isAfterLast()) {
					result[index] = cursor.getString(0);
					cursor.moveToNext();
					index++;
				}
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Content URIs under the dorrevik authority, parsed once when the class loads.
	 */
	public static final class GameUris {

		public final static Uri gamesUri;
		public final static Uri favoritesUri;
		public final static Uri notifyUri;

		static {
			gamesUri = Uri.parse("content://dorrevik/games");
			favoritesUri = Uri.parse("content://dorrevik/games/favorites");
			notifyUri = Uri.parse("content://dorrevik/games/notify");
		}

	}

	/**
	 * Message URIs, one for the list and one for its count, under the same authority.
	 */
	public static final class MsgUris {
		public final static Uri msgUri;
		public final static Uri msgCountUri;

		static {
			msgUri = Uri.parse("content://dorrevik/msg");
			msgCountUri = Uri.parse("content://dorrevik/msg/count");
		}
	}

	/**
	 * 已删除账号的本地化Uri
	 * 
	 */
	public static final class AccountUris {
		/**
		 * URI under the same authority for the deletedaccount table.
		 */
		public final static Uri deletedAccountUri;

		static {
			deletedAccountUri = Uri.parse("content://dorrevik/deletedaccount");
		}
	}

}
