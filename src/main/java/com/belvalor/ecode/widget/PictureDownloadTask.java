/*
 * Downloads one image over HTTP on an AsyncTask worker, buffering the body in memory while
 * reporting rising percentages, then decodes it into a Bitmap. A decodable bitmap is put into the
 * application's image cache under its URL. The outcome is posted as a message to a Handler, which
 * calls every registered listener on that Handler's thread. Cancelling sets a flag that is checked
 * between reads and also cancels the AsyncTask.
 */
package com.belvalor.ecode.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.belvalor.ecode.global.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 图片下载和缓存管理
 * 
 * 
 */

public class PictureDownloadTask extends AsyncTask<String, Void, String> {

	/**
	 * 任务URL
	 */
	private volatile String mTaskUrl;

	/**
	 * 是否被取消
	 */
	private volatile boolean mCancel = false;

	/**
	 * Message codes for mHandler; progress carries the percent and failure carries the Throwable
	 * in msg.obj.
	 */
	private static final int SUCCESS = 0;

	private static final int DOWNLOADING = 1;

	private static final int FAILED = 2;
	
	/**
	 * Passed through to the image cache with each successful put.
	 */
	private boolean persistent = true;
	
	public static interface DownloadListener {

		public void onDownloadSucceed(PictureDownloadTask task);

		public void onDownLoading(PictureDownloadTask task, int percent);

		public void onDownloadFailed(PictureDownloadTask task, Throwable t);
		
		public void onDownloadCanceled(PictureDownloadTask task);
	}

	/**
	 * Last percent posted; it only rises, so each posted value exceeds the one before.
	 */
	private int percent;

	private ArrayList<DownloadListener> downloadListeners;

	/**
	 * Created with the no-argument constructor, so it binds to the Looper of the thread that
	 * builds the task; construct the task on the UI thread for listener calls to land there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				for (DownloadListener downloadListener : downloadListeners) {
					downloadListener.onDownloadSucceed(PictureDownloadTask.this);
				}
				break;
			case FAILED:
				for (DownloadListener downloadListener : downloadListeners) {
					downloadListener.onDownloadFailed(PictureDownloadTask.this,(Throwable)msg.obj);
				}
				break;
			case DOWNLOADING:
				for (DownloadListener downloadListener : downloadListeners) {
					downloadListener.onDownLoading(PictureDownloadTask.this,
							(Integer) msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};
	
	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * Used when no options were supplied: RGB_565 stores two bytes per pixel, and inDensity is the
	 * default 160 dpi.
	 */
	private BitmapFactory.Options mDefaultOptions = new BitmapFactory.Options();

	{
		mDefaultOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		mDefaultOptions.inJustDecodeBounds = false;
		mDefaultOptions.inPurgeable = true;
		mDefaultOptions.inInputShareable = true;
		mDefaultOptions.inDensity = DisplayMetrics.DENSITY_DEFAULT;
	}

	private BitmapFactory.Options mOptions;

	public PictureDownloadTask() {
		super();
		downloadListeners=new ArrayList<DownloadListener>();
	}

	public PictureDownloadTask(BitmapFactory.Options options) {
		super();
		downloadListeners=new ArrayList<DownloadListener>();
		this.mOptions = options;
	}

	public void setOptions(BitmapFactory.Options options) {
		this.mOptions = options;
	}

	@Override
	public String doInBackground(String... params) {
		this.mTaskUrl = params[0];
		InputStream in = null;
		try {
			URL url = new URL(mTaskUrl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			// May be -1 when the server sends no length; then every computed percent is negative
			// and no progress is posted.
			int total = connection.getContentLength();
			int readTotal = 0;
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			in = connection.getInputStream();
			byte[] buff = new byte[512];
			int len;
			while (!mCancel && -1 != (len = in.read(buff))) {
				if (downloadListeners.size() > 0) {
					readTotal += len;
					// Example: with a total of 2048, a first read of 512 bytes gives 25 and posts
					// it.
					int nowPercent = (readTotal * 100) / total;
					if (nowPercent > percent) {
						percent = nowPercent;
						mHandler.obtainMessage(DOWNLOADING, percent).sendToTarget();
					}
				}
				bout.write(buff, 0, len);
				
			}
			//如果没有被取消,而是在读取过程中出现异常,不应该放入缓存
			if (!mCancel) {
				Bitmap pic = BitmapFactory.decodeByteArray(bout.toByteArray(),
						0, bout.toByteArray().length, mOptions != null ? mOptions
								: mDefaultOptions);
				// Only a decodable, non-empty bitmap is cached under its URL and posts SUCCESS;
				// anything else, such as an error page, is a failure.
				if (bitmapAvailable(pic)) {
					MyApplication.getImageCache().put(mTaskUrl, pic,persistent);
					mHandler.obtainMessage(SUCCESS).sendToTarget();
				} else {
					mHandler.obtainMessage(FAILED, new Exception("not a picture")).sendToTarget();
				}
			} else {
				// Cancellation reports FAILED with a "cancelled" exception; the listeners' cancel
				// method is not called from here.
				mHandler.obtainMessage(FAILED, new Exception("cancelled")).sendToTarget();
			}

		} catch (Throwable e) {
			e.printStackTrace();
			// Any exception, including one from a zero content length in the percent division, is
			// reported as FAILED.
			mHandler.obtainMessage(FAILED,e).sendToTarget();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		// The URL is returned whether or not the download succeeded.
		return this.mTaskUrl;
	}

	public void cancel() {
		try {
			this.mCancel = true;
			cancel(true);
		} catch (Exception e) {
		}
	}

	public void addDownloadListener(DownloadListener downloadListener) {
		this.downloadListeners.add(downloadListener);
	}

	public void removeDownloadListener(DownloadListener downloadListener) {
		downloadListeners.remove(downloadListener);
	}

	public int getPercent() {
		return percent;
	}

	public static boolean bitmapAvailable(Bitmap bitmap) {
		return bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
	}

}
