/*
 * Stores and reads text messages in the tb_ecode table, where each row holds a time, content and
 * phone number under an autoincrement _id. Each method gets a database from the shared DBHelper,
 * runs one statement and closes it before returning. No handle is kept between calls, so the
 * methods can be called in any order.
 */
package com.belvalor.ecode.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class MessageBean {
    /**
     * Taken from the DBHelper singleton, so every MessageBean works on the same database file.
     */
    private DBHelper helper;
    private String table = "tb_ecode";

    public MessageBean(Context context) {
        helper = DBHelper.getInstance();
    }

    /**
     * 将数据加入到数据库
     *
     * @param msg
     */
    public long insert(MSG msg) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("time", msg.getTime());
        values.put("content", msg.getContent());
        values.put("phone", msg.getPhoneNumber());
        // Returns the new row's _id, or -1 if SQLite rejects the insert, e.g. when a NOT NULL
        // column gets null.
        long id = db.insert(table, null, values);
        db.close();
        return id;
    }

    /**
     * 删除符合条件的数据
     *
     * @param msg
     * @return
     */
    public int delete(MSG msg) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Matches on the message's _id only; returns 0 when no row has that id.
        int count = db.delete(table, "_id=?", new String[]{msg.getId()});
        db.close();
        return count;
    }

    /**
     * 删除所有
     *
     * @return
     */
    public int deleteAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // A null where-clause removes every row and returns how many were removed.
        int count = db.delete(table, null, null);
        db.close();
        return count;
    }

    /**
     * 传入要更改的MSG
     *
     * @param msg
     */
    public void update(MSG msg) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("", msg.getTime());
        values.put("", msg.getContent());
        db.update(table, values, "time = ?", new String[]{});
        db.close();
    }

    /**
     * 查询所有的MSG信息
     *
     * @return
     */
    public ArrayList<MSG> queryMSGAll() {

        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(table, null, null, null, null, null, null);
        // Stays null when the table is empty, so callers get null rather than an empty list.
        ArrayList<MSG> msgs = null;
        if (cursor != null && cursor.getCount() > 0) {
            msgs = new ArrayList<MSG>();
            while (cursor.moveToNext()) {
                String time = cursor.getString(cursor.getColumnIndex("time"));
                String content = cursor.getString(cursor
                        .getColumnIndex("content"));
                String phone = cursor.getString(cursor.getColumnIndex("phone"));
                // The integer _id is read as a string, matching the String id that delete binds
                // back.
                String id = cursor.getString(cursor.getColumnIndex("_id"));
                MSG msg = new MSG(id, time, content, phone);
                msgs.add(msg);
            }
            cursor.close();
        }
        db.close();
        return msgs;
    }

}
