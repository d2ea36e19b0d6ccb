/*
 * Downloads one URL to one local file in a single range request and records progress in
 * tb_download_info so that a later run can resume. Call getDownloaderInfos first: it loads the
 * saved offsets, or on a first run fetches the length, pre-sizes the file and inserts the record.
 * download() then requests the remaining byte range and writes each chunk at the matching file
 * offset, updating the record and sending progress each time. pause() flips the volatile state so
 * the loop stops after its current chunk. A finished download deletes the record and sets hasApk
 * and Save_Path in the "wechatpay" preferences.
 */
package com.belvalor.ecode.net;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;

import com.belvalor.ecode.db.DBHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 断点续传下载（进度记录在 tb_download_info）。
 * handler: 0 总长度(arg1)，1 已下载(arg1)，2 完成，-1 网络或服务器异常
 */
public class Downloader {
    private static final int INIT = 1;
    private static final int DOWNLOADING = 2;
    private static final int PAUSE = 3;

    private final String urlStr;
    private final String localFile;
    private final Context context;
    private Handler handler;
    /**
     * Volatile because pause() is called from other threads while download() loops on its own
     * thread.
     */
    private volatile int state = INIT;
    /**
     * int, so a content length of -1 (unknown) leaves it at zero or below and download() refuses
     * to start.
     */
    private int fileSize;
    private int startPos;
    private int completeSize;
    private SQLiteDatabase db;

    public Downloader(String urlStr, String localFile, int threadCount, Context context, Handler handler) {
        this.urlStr = urlStr;
        this.localFile = localFile;
        this.context = context;
        this.handler = handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public boolean isdownloading() {
        return state == DOWNLOADING;
    }

    private SQLiteDatabase getDb() {
        // Reopened if closeDb() has closed it, so later calls still get a usable database.
        if (db == null || !db.isOpen())
            db = DBHelper.getInstance().getWritableDatabase();
        return db;
    }

    /**
     * 读取已记录的进度；首次下载时取得文件长度并建立记录（单线程下载，threadCount 段中只用一段）
     */
    public void getDownloaderInfos() {
        // The record is looked up by URL, so each URL resumes from its own row.
        Cursor cursor = getDb().query("tb_download_info", new String[]{"start_pos", "end_pos", "compelete_size"},
                "url=?", new String[]{urlStr}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                startPos = cursor.getInt(0);
                // end_pos is stored as the last byte index, so adding 1 restores the length:
                // end_pos 999 gives fileSize 1000.
                fileSize = cursor.getInt(1) + 1;
                completeSize = cursor.getInt(2);
                send(0, fileSize);
                return;
            }
        } finally {
            cursor.close();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(10000);
            // getContentLength returns -1 when the server gives no length, which is reported as
            // error -1.
            fileSize = conn.getContentLength();
            conn.disconnect();
            if (fileSize <= 0) {
                send(-1, 0);
                return;
            }
            // The file is pre-sized to the full length so that later writes can seek to any
            // offset; mode "rwd" writes content to storage synchronously.
            RandomAccessFile file = new RandomAccessFile(localFile, "rwd");
            file.setLength(fileSize);
            file.close();
            startPos = 0;
            completeSize = 0;
            ContentValues values = new ContentValues();
            values.put("thread_id", 0);
            values.put("start_pos", startPos);
            // The end is stored as an inclusive index, matching the Range header built in
            // download().
            values.put("end_pos", fileSize - 1);
            values.put("compelete_size", completeSize);
            values.put("url", urlStr);
            getDb().insert("tb_download_info", null, values);
            send(0, fileSize);
        } catch (IOException e) {
            send(-1, 0);
        }
    }

    public void download() {
        // Requires a positive fileSize from getDownloaderInfos, and ignores a second call while a
        // transfer is running.
        if (fileSize <= 0 || state == DOWNLOADING)
            return;
        state = DOWNLOADING;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(10000);
            // Asks only for the bytes still missing: startPos 0, completeSize 4096 and fileSize
            // 10000 give "bytes=4096-9999".
            conn.setRequestProperty("Range", "bytes=" + (startPos + completeSize) + "-" + (fileSize - 1));
            RandomAccessFile file = new RandomAccessFile(localFile, "rwd");
            // Seeks to the same offset the Range header starts from, so the bytes received land in
            // their right place.
            file.seek(startPos + completeSize);
            InputStream in = conn.getInputStream();
            byte[] buffer = new byte[4096];
            int length;
            // state is checked before each read, so a pause takes effect after at most one more
            // 4096-byte chunk has been written.
            while (state == DOWNLOADING && (length = in.read(buffer)) != -1) {
                file.write(buffer, 0, length);
                completeSize += length;
                ContentValues values = new ContentValues();
                values.put("compelete_size", completeSize);
                // The database is updated after every chunk, so a crash or pause resumes from the
                // last chunk written.
                getDb().update("tb_download_info", values, "url=?", new String[]{urlStr});
                send(1, completeSize);
            }
            in.close();
            file.close();
            // An incomplete transfer keeps its record and the hasApk flag stays unset, so the next
            // run resumes instead of starting over.
            if (startPos + completeSize >= fileSize) {
                delete(urlStr);
                context.getSharedPreferences("wechatpay", 0).edit()
                        .putBoolean("hasApk", true).putString("Save_Path", localFile).commit();
                // Back to INIT so the same downloader can be started again.
                state = INIT;
                send(2, 0);
            }
        } catch (IOException e) {
            // On a network or file error the record is kept, so a later download() resumes from
            // the saved completeSize.
            state = PAUSE;
            send(-1, 0);
        } finally {
            if (conn != null)
                conn.disconnect();
            // If the stream ended before the file was complete, state would still be DOWNLOADING;
            // resetting it to PAUSE lets the next download() run.
            if (state == DOWNLOADING)
                state = PAUSE;
        }
    }

    public void pause() {
        state = PAUSE;
    }

    public void delete(String url) {
        getDb().delete("tb_download_info", "url=?", new String[]{url});
    }

    /**
     * Clears the in-memory count and deletes the file but leaves the tb_download_info row as it
     * is.
     */
    public void reset() {
        state = INIT;
        completeSize = 0;
        new File(localFile).delete();
    }

    public void closeDb() {
        if (db != null)
            db.close();
    }

    /**
     * arg1 carries the length or progress in bytes; with no handler set, the message is dropped.
     */
    private void send(int what, int arg1) {
        if (handler != null) {
            Message msg = handler.obtainMessage(what, arg1, 0);
            handler.sendMessage(msg);
        }
    }
}
