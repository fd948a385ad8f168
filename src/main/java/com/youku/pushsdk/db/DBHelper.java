/*
 * Keeps a SQLite table on external storage of topic/message-id pairs with their insert time, so
 * the push service can tell whether a message was already seen. getInstance() creates the
 * directory and table on each call. Every other method opens the database, runs one statement and
 * closes it again. Each operation runs only while external storage is mounted; otherwise inserts
 * are dropped, lookups report false and cleanup does nothing.
 */
package com.youku.pushsdk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.youku.pushsdk.util.Logger;

import java.io.File;

/**
 * 记录推送消息，用于判断消息是否重复
 */

public class DBHelper {
    private static final String TAG = DBHelper.class.getSimpleName();
    
    private static final String DB_NAME = "pushsdk.db";
    /**
     * Computed once when the class loads, from the external storage root.
     */
    private static final String path = Environment.getExternalStorageDirectory().getPath()+"/youku/pushservice";
    private static final String db_path = path + "/" + DB_NAME;
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, one day, computed as a long.
     */
    private static final long DEFAULT_EXPIRE_TIME = 24 * 3600 * 1000L; // default expire time one day
    
    private static DBHelper instance;
    
    private DBHelper(){
        
    }
    
    public static DBHelper getInstance() {
        
        if (instance == null) {
            instance = new DBHelper();
        }
        
        // The table is created on every getInstance() call, not just the first; "if not exists"
        // makes the repeats harmless.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            checkDir();
            Logger.d(TAG, "db path: " + db_path);
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db_path, null);
            database.execSQL(TableDefine.CREATE_TABLE_SQL);
            database.close();
        }
        return instance;
    }
    
    private static void checkDir() {
        
        File f = new File(path);
        if (!f.exists()) {
            // Also creates any missing parent folders.
            f.mkdirs();
        }
    }
    
    /**
     * 根据topic和msgid 插入一条记录.
     * @param topic
     * @param messageId
     */
    public void insert(String topic, int messageId) {
        
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db_path, null);
            ContentValues cv = new ContentValues();
            cv.put(TableDefine.TOPIC, topic);
            // msgid is stored as text, so queryMessageId() also compares String.valueOf(messageId)
            // to get a match.
            cv.put(TableDefine.MSG_ID, String.valueOf(messageId));
            // Wall-clock milliseconds, the same unit deleteExpireData() subtracts from.
            cv.put(TableDefine.TIME, System.currentTimeMillis());
            database.insert(TableDefine.TABLE_NAME, null, cv);
            database.close();
        }
    }
    
    /**
     * 给定topic和messageid 查询是否存在
     * @param topic
     * @param messageId
     * @return
     */
    public boolean queryMessageId(String topic, int messageId) {
        
        boolean isExist = false;
        
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db_path, null);
            String where = TableDefine.TOPIC + "=? and " + TableDefine.MSG_ID + "=?";
            String[] args = {topic, String.valueOf(messageId)};
            Cursor cursor = database.query(TableDefine.TABLE_NAME, null, where, args, null, null, null);
            
            // Any matching row counts, so duplicate rows from repeated inserts do not change the
            // answer.
            if (cursor.getCount() > 0)
                isExist = true;
            
            cursor.close();
            database.close();
        }
        
        return isExist;
    }
    
    /**
     * 清理过期数据
     */
    public void deleteExpireData(long expireTime) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.d(TAG, "delete expire data");
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(db_path, null);
            // Rows older than now minus expireTime are removed. With the default one-day window, a
            // row written 25 hours ago is deleted and one written 23 hours ago is kept.
            long timeline = System.currentTimeMillis() - expireTime;
            String del_expire = "delete from " + TableDefine.TABLE_NAME + " where " + TableDefine.TIME
                    + "<" + timeline;
            database.execSQL(del_expire);
            database.close();
        }
    }
    
    /**
     * 清理默认过期数据
     */
    public void deleteExpireData() {
        deleteExpireData(DEFAULT_EXPIRE_TIME);
    }
    
    
    public static class TableDefine {
        public static final String TABLE_NAME = "push_record";
        public static final String ID         = "_id";
        public static final String TOPIC      = "topic";
        public static final String MSG_ID     = "msgid";
        public static final String TIME       = "time";
        
        /**
         * The time column receives millisecond longs from insert(), which the numeric < comparison
         * in deleteExpireData() relies on.
         */
        public static final String CREATE_TABLE_SQL = "create table if not exists "
                + TABLE_NAME + "(" + ID + " integer primary key autoincrement," + TOPIC
                + " varchar(20)," + MSG_ID + " varchar(20)," + TIME + " timestamp)";
    }
}
