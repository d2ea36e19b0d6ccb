/*
 * Creates and hands out one shared SQLite helper for the app's "ecode.db" file, whose first open
 * builds three tables: stored messages, per-thread download progress and T05 records. getInstance
 * builds the helper lazily from the application context held by MyApplication, so that object must
 * exist before the first call. The other database classes here get their connections through this
 * helper.
 */
package com.belvalor.ecode.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belvalor.ecode.global.MyApplication;

public class DBHelper extends SQLiteOpenHelper {

    final static String TAG = DBHelper.class.getSimpleName();

    private final static int DATABASE_VERSION = 1;
    private final static String DATABASE_NAME = "ecode.db";
    /**
     * Filled on the first getInstance call and kept for the life of the process.
     */
    private static DBHelper instance = null;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Built once from the application context; later calls return the same object.
     */
    public static DBHelper getInstance() {
        if (instance == null) {
            instance = new DBHelper(
                    MyApplication.getInstance().getApplicationContext());
        }
        return instance;

    }

    public static final String KEY_ID = "id";
    public static final String KEY_T_TERMINAL = "t_terminal";
    public static final String KEY_M_TYPE = "m_type";

    private final static String SQL_CREATE_TABLE_TB_ECODE = "create table tb_ecode("
            + "_id integer primary key autoincrement,"
            + "time text not null,content text not null,phone text not null" + ")";

    private final static String SQL_CREATE_TABLE_TB_DOWNLOAD_INFO = "create table tb_download_info("
            + "_id integer PRIMARY KEY AUTOINCREMENT, thread_id integer, start_pos integer, end_pos integer, compelete_size integer,url char)";

    private final static String SQL_CREATE_TABLE_TB_T05BEAN = "create table tb_t05bean("
            + "_id integer primary key autoincrement," + "terminal text not null,type text not null,voucher text not null,sn text not null)";


    /**
     * Runs when the database file has no schema yet; all three tables are created in this one
     * pass.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_TB_ECODE);
        db.execSQL(SQL_CREATE_TABLE_TB_DOWNLOAD_INFO);
        db.execSQL(SQL_CREATE_TABLE_TB_T05BEAN);
    }

    /**
     * Called only when DATABASE_VERSION is raised above an existing file's version; the empty body
     * would then leave the old tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
