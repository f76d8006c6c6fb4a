/*
 * Keeps a local SQLite store of devices, their saved snapshots and clips, and their notification
 * events, with one insert, update, delete or count method per use. A private SQLiteOpenHelper
 * subclass owns the schema and creates or rebuilds the three tables. Each add, update, remove and
 * count method asks that helper for a database handle, runs one statement and closes the handle
 * before returning. Rows in the three tables are tied together only by the dev_uid text column, so
 * removing a device leaves its snapshots and events in place. Other code can read the tables
 * through the handle from getReadableDatabase.
 */
package com.lannovia.Delavalfmcip;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseManager {
	
	/**
	 * Public so queries made on the handle from getReadableDatabase can use the same table names.
	 */
	public static final String TABLE_DEVICE = "device";
	public static final String TABLE_SNAPSHOT = "snapshot";
	public static final String TABLE_EVENT = "event";
	private DatabaseHelper mDbHelper;
	
	/**
	 * Creates the schema when the database file is first opened and rebuilds it when the stored
	 * version is below 2.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising this makes Android call onUpgrade the next time an existing file with the old
         * number is opened.
         */
        private static final int DB_VERSION = 2; 
        private static final String DB_FILE = "Babelens.db";
        /**
         * Tabs inside the column text are plain whitespace to SQLite. Each table has its own
         * AUTOINCREMENT _id, and rows link to a device only by matching dev_uid text.
         */
        private static final String SQLCMD_CREATE_TABLE_DEVICE = 
	        	"CREATE TABLE " + TABLE_DEVICE + "(" +
	        			"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
	        			"dev_uid VARCHAR(20) NULL, " +
	        			"dev_nickname NVARCHAR(30) NULL, " +
	        			"view_acc VARCHAR(30) NULL, " +
	        			"view_pwd\tVARCHAR(30) NULL, " +
	        			"event_mask\tINTEGER, " +
	        			"hd_viewing INTEGER, " +
	        			"fresh_event\tINTEGER" +
	        			");";
        private static final String SQLCMD_CREATE_TABLE_SNAPSHOT = 
	        	"CREATE TABLE " + TABLE_SNAPSHOT + "(" +
	        			"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
	        			"dev_uid\tVARCHAR(20) NULL, " +
	        			"file_path VARCHAR(80), " +
	        			"time_stamp\tVARCHAR(40)," +
	        			"time_len VARCHAR(40), " +
	        			"is_video\t INTEGER" +
	        			");";
        /**
         * isnew starts at 1 from addEvent and is cleared to 0 by updateSingleEvent.
         * CountNewEventByUID counts the rows still at 1.
         */
        private static final String SQLCMD_CREATE_TABLE_EVENT = 
	        	"CREATE TABLE " + TABLE_EVENT + "(" +
	        			"_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
	        			"dev_uid\tVARCHAR(20) NULL, " +
	        			"timestamp VARCHAR(40), " +
	        			"msg TEXT, " +
	        			"ntftype INTEGER, " +
	        			"isnew INTEGER" +
	        			");";
        
        public DatabaseHelper(Context context){ 
            super(context, DB_FILE, null, DB_VERSION);
        } 
        
        @Override
        public void onCreate(SQLiteDatabase paramSQLiteDatabase) {
        	Log.i("SQLite","onCreate");
        	paramSQLiteDatabase.execSQL("drop table if exists "+TABLE_DEVICE+";");
        	paramSQLiteDatabase.execSQL("drop table if exists "+TABLE_SNAPSHOT+";");
        	paramSQLiteDatabase.execSQL("drop table if exists "+TABLE_EVENT+";");
        	paramSQLiteDatabase.execSQL(SQLCMD_CREATE_TABLE_DEVICE);
        	paramSQLiteDatabase.execSQL(SQLCMD_CREATE_TABLE_SNAPSHOT);
        	paramSQLiteDatabase.execSQL(SQLCMD_CREATE_TABLE_EVENT);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int oldVer, int newVer) {
            Log.i("SQLite","onUpgrade from ver[" + oldVer + "] to ver[" + newVer + "]");
            if (oldVer<2) {
            	paramSQLiteDatabase.execSQL("drop table if exists "+TABLE_DEVICE+";");
            	paramSQLiteDatabase.execSQL("drop table if exists "+TABLE_SNAPSHOT+";");
            	paramSQLiteDatabase.execSQL("drop table if exists "+TABLE_EVENT+";");
            	onCreate(paramSQLiteDatabase);
            }
        }
    }
	
	/**
	 * Only builds the helper. No file is opened or created until a method first asks for a
	 * database.
	 */
	public DatabaseManager(Context context) { 
        this.mDbHelper = new DatabaseHelper(context); 
    }
	
	/**
	 * Unlike the other methods, this does not close the handle and leaves that to the caller.
	 */
	public SQLiteDatabase getReadableDatabase() { 
        return this.mDbHelper.getReadableDatabase(); 
    } 
	
	/**
	 * Inserts one device row and returns its new _id. insertOrThrow raises SQLException instead of
	 * returning -1 when the insert fails. Nothing stops a second row with the same uid, and the
	 * update and remove methods then act on every such row.
	 */
	public long addDevice(String uid, String nickName, String viewAccount, String viewPassword, int isPush, int HDview, int freshEventCnt) {
        SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getWritableDatabase(); 
        ContentValues localContentValues = new ContentValues(); 
        localContentValues.put("dev_nickname", nickName); 
        localContentValues.put("dev_uid", uid); 
        localContentValues.put("view_acc", viewAccount); 
        localContentValues.put("view_pwd", viewPassword); 
        localContentValues.put("event_mask", isPush); 
        localContentValues.put("hd_viewing", HDview);
        localContentValues.put("fresh_event", freshEventCnt);
        long l = localSQLiteDatabase.insertOrThrow(TABLE_DEVICE, null, localContentValues); 
        localSQLiteDatabase.close(); 
        return l;
	}
	
	/**
	 * Stores one snapshot or clip record with is_video as given. time_len can be filled in later
	 * through updateClipLen, which finds the row by file_path.
	 */
	public long addSnapshot(String uid, String filePath, String t_stamp, String t_len, int isVideo) {
        SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getWritableDatabase(); 
        ContentValues localContentValues = new ContentValues(); 
        localContentValues.put("dev_uid", uid); 
        localContentValues.put("file_path", filePath); 
        localContentValues.put("time_stamp", t_stamp);
        localContentValues.put("time_len", t_len);
        localContentValues.put("is_video", isVideo);
        long l = localSQLiteDatabase.insertOrThrow(TABLE_SNAPSHOT, null, localContentValues); 
        localSQLiteDatabase.close(); 
        return l;
	}
	
	/**
	 * Every new event starts with isnew set to 1, so it counts in CountNewEventByUID until
	 * updateSingleEvent clears it.
	 */
	public long addEvent(String uid, String t_stamp, String msg, int NtfType) {
        SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getWritableDatabase(); 
        ContentValues localContentValues = new ContentValues(); 
        localContentValues.put("dev_uid", uid); 
        localContentValues.put("timestamp", t_stamp); 
        localContentValues.put("msg", msg);
        localContentValues.put("ntftype", NtfType);
        localContentValues.put("isnew", 1);
        long l = localSQLiteDatabase.insertOrThrow(TABLE_EVENT, null, localContentValues); 
        localSQLiteDatabase.close(); 
        return l;
	}
	
    /**
     * count(*) always yields exactly one row, so moveToFirst succeeds even with no match, and the
     * result is then 0. String.valueOf turns a null uid into the text null, which matches only a
     * stored uid with that text.
     */
    public long CountSnapshotByUID(String uid) {
    	SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getReadableDatabase(); 
    	long l;
    	String where = "dev_uid=?";
    	Cursor localCursor = localSQLiteDatabase.query(TABLE_SNAPSHOT, new String[] { "count(*)"}, where, new String[] { String.valueOf(uid) }, null, null, null); 
    	localCursor.moveToFirst();
    	l = localCursor.getLong(0);
    	localCursor.close(); 
    	localSQLiteDatabase.close(); 
    	return l;
    }
    
    /**
     * Counts events for the uid whose isnew is still 1. For example, three events added and one
     * cleared by updateSingleEvent gives 2.
     */
    public long CountNewEventByUID(String uid) {
    	SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getReadableDatabase(); 
    	long l;
    	String where = "dev_uid=? AND isnew=1";
    	Cursor localCursor = localSQLiteDatabase.query(TABLE_EVENT, new String[] { "count(*)"}, where, new String[] { String.valueOf(uid) }, null, null, null); 
    	localCursor.moveToFirst();
    	l = localCursor.getLong(0);
    	localCursor.close(); 
    	localSQLiteDatabase.close(); 
    	return l;
    }
	
	
	/**
	 * Overwrites the nickname and viewing credentials on every row with that uid and leaves the
	 * mask, HD flag and fresh event count alone. A uid with no row changes nothing.
	 */
	public void updateDeviceBasicByUID(String uid, String nickName, String viewAccount, String viewPassword) {
	    SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getWritableDatabase(); 
	    ContentValues localContentValues = new ContentValues(); 
	    localContentValues.put("dev_nickname", nickName);
	    localContentValues.put("view_acc", viewAccount); 
	    localContentValues.put("view_pwd", viewPassword); 
	    localSQLiteDatabase.update(TABLE_DEVICE, localContentValues, "dev_uid = ?", new String[] { String.valueOf(uid) });
	    localSQLiteDatabase.close(); 
	}
	
	/**
	 * Stores any non-zero value as 1, so passing 5 saves 1 and passing 0 saves 0.
	 */
	public void updatePushMaskByUID(String uid, int isPush) {
		if (isPush!=0) isPush=1;
	    SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getWritableDatabase(); 
	    ContentValues localContentValues = new ContentValues(); 
	    localContentValues.put("event_mask", isPush);
	    localSQLiteDatabase.update(TABLE_DEVICE, localContentValues, "dev_uid = ?", new String[] { String.valueOf(uid) });
	    localSQLiteDatabase.close(); 
	}
	
	/**
	 * Uses the same 0/1 folding as updatePushMaskByUID, applied to the hd_viewing column.
	 */
	public void updateHdviewingByUID(String uid, int isHD) {
		if (isHD!=0) isHD=1;
	    SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getWritableDatabase(); 
	    ContentValues localContentValues = new ContentValues(); 
	    localContentValues.put("hd_viewing", isHD);
	    localSQLiteDatabase.update(TABLE_DEVICE, localContentValues, "dev_uid = ?", new String[] { String.valueOf(uid) });
	    localSQLiteDatabase.close(); 
	}
	
	/**
	 * Finds the clip by its file path rather than by uid, so every row sharing that path gets the
	 * new length.
	 */
	public void updateClipLen(String filePath, String timeLen) {
	    SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getWritableDatabase(); 
	    ContentValues localContentValues = new ContentValues(); 
	    localContentValues.put("time_len", timeLen);
	    localSQLiteDatabase.update(TABLE_SNAPSHOT, localContentValues, "file_path = ?", new String[] { String.valueOf(filePath) });
	    localSQLiteDatabase.close(); 
	}
	
	/**
	 * Stores cnt as given, with no clamping. This column is kept apart from the rows counted in
	 * the event table.
	 */
	public void updateDeviceEventCntByUID(String uid, int cnt) {
	    SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getWritableDatabase(); 
	    ContentValues localContentValues = new ContentValues(); 
	    localContentValues.put("fresh_event", cnt);
	    localSQLiteDatabase.update(TABLE_DEVICE, localContentValues, "dev_uid = ?", new String[] { String.valueOf(uid) });
	    localSQLiteDatabase.close(); 
	}
	
	/**
	 * Events have no key besides _id, so one is picked out by uid, timestamp and message together.
	 * All rows equal on those three values are cleared at once.
	 */
	public void updateSingleEvent(String uid, String t_stamp, String msg) {
	    SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getWritableDatabase(); 
	    ContentValues localContentValues = new ContentValues(); 
	    localContentValues.put("isnew", 0);
	    localSQLiteDatabase.update(TABLE_EVENT, localContentValues, "dev_uid = ? AND timestamp = ? AND msg = ?", new String[] { String.valueOf(uid), String.valueOf(t_stamp), String.valueOf(msg) });
	    localSQLiteDatabase.close(); 
	}
	
	/**
	 * Deletes only the device row. Its snapshot and event rows remain until removeSnapshotByUID
	 * and removeAllEvents are called.
	 */
	public void removeDeviceByUID(String uid) { 
        SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getWritableDatabase(); 
        localSQLiteDatabase.delete(TABLE_DEVICE, "dev_uid = ?", new String[] { String.valueOf(uid) }); 
        localSQLiteDatabase.close(); 
	}
	
	public void removeSnapshotByUID(String uid){
        SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getWritableDatabase(); 
        localSQLiteDatabase.delete(TABLE_SNAPSHOT, "dev_uid = ?", new String[] { String.valueOf(uid) }); 
        localSQLiteDatabase.close(); 
	}
	
	/**
	 * Deletes the database record only; the file at filePath is not touched here.
	 */
	public void removeSnapshotByFile(String filePath){
        SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getWritableDatabase(); 
        localSQLiteDatabase.delete(TABLE_SNAPSHOT, "file_path = ?", new String[] { String.valueOf(filePath) }); 
        localSQLiteDatabase.close(); 
	}
	
	public void removeAllEvents(String uid){
        SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getWritableDatabase(); 
        localSQLiteDatabase.delete(TABLE_EVENT, "dev_uid = ?", new String[] { String.valueOf(uid) }); 
        localSQLiteDatabase.close();   
	}
	
	/**
	 * Matches rows the same way as updateSingleEvent, so duplicate events with the same uid,
	 * timestamp and message are all deleted.
	 */
	public void removeSingleEvent(String uid, String t_stamp, String msg){
        SQLiteDatabase localSQLiteDatabase = this.mDbHelper.getWritableDatabase(); 
        localSQLiteDatabase.delete(TABLE_EVENT, "dev_uid = ? AND timestamp = ? AND msg = ?", new String[] { String.valueOf(uid), String.valueOf(t_stamp), String.valueOf(msg) }); 
        localSQLiteDatabase.close();   
	}

}
