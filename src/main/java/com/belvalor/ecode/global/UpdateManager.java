/*
 * Runs the upgrade download on a background thread and keeps a single Downloader so that a pause
 * and a later resume act on the same transfer. startUpdate does nothing unless both the URL and
 * the save path in Constants are set, stopUpdate pauses an active transfer, and clear pauses it
 * and drops the downloader so the next start builds a new one.
 */
package com.belvalor.ecode.global;

import com.belvalor.ecode.net.Downloader;

import java.io.File;

/**
 * 升级包下载管理：熄屏时在后台下载，亮屏时暂停
 */
public class UpdateManager {

    private static UpdateManager instance;
    private Downloader downloader;

    private UpdateManager() {
    }

    public static synchronized UpdateManager getInstance() {
        if (instance == null)
            instance = new UpdateManager();
        return instance;
    }

    public Downloader getDownloader() {
        return downloader;
    }

    public void setDownloader(Downloader downloader) {
        this.downloader = downloader;
    }

    /**
     * 熄屏：有升级地址且升级包未下载完时在后台线程继续下载
     */
    public void startUpdate() {
        // With no URL or no save path there is nothing to fetch or nowhere to write it, so the
        // method returns.
        if (Constants.Update_Url.equals("") || Constants.Save_Path.equals(""))
            return;
        // 已下载完成的升级包不再重复下载
        if (MyApplication.getInstance().getSpres().getBoolean("hasApk", false) && new File(Constants.Save_Path).exists())
            return;
        // The download does blocking network and file I/O, so it runs on a new thread rather than
        // on the caller's thread.
        new Thread() {
            @Override
            public void run() {
                Downloader d = downloader;
                if (d == null) {
                    // Created with a null handler, so this background download sends no progress
                    // messages.
                    d = new Downloader(Constants.Update_Url, Constants.Save_Path, 1, MyApplication.getInstance(), null);
                    downloader = d;
                }
                // Only one transfer runs per downloader. Reading the stored progress first makes
                // download() resume from the saved offset.
                if (!d.isdownloading()) {
                    d.getDownloaderInfos();
                    d.download();
                }
            }
        }.start();
    }

    /**
     * 亮屏：暂停下载
     */
    public void stopUpdate() {
        if (downloader != null && downloader.isdownloading())
            downloader.pause();
    }

    /**
     * 注销：暂停并丢弃下载器
     */
    public void clear() {
        if (downloader != null)
            downloader.pause();
        // Set to null after pausing, so the next startUpdate creates a fresh Downloader.
        downloader = null;
    }
}
