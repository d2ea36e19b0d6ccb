/*
 * Shows a bitmap fetched by URL through the shared ImageCache. setImageUrl resets state and calls
 * reload, which shows a cached bitmap at once, or else shows the default resource and starts a
 * PictureDownloadTask whose listener callbacks read the result back from the cache by mUrl. As a
 * scroll listener it sets pause while a list scrolls, so reload starts no download, and it reloads
 * on idle if nothing was loaded.
 */
package com.belvalor.ecode.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.belvalor.ecode.global.MyApplication;
import com.belvalor.util.ImageCache;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

public class RemoteImageView extends ImageView implements
		AbsListView.OnScrollListener, PictureDownloadTask.DownloadListener {
	
	private static final String TAG = "RemoteImageView";
	
	public RemoteImageView(Context context) {
		super(context);
		init();
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private String mUrl;
	private ImageCache imageCache;
	private Integer mDefaultImage;
	private Bitmap mBitmap;
	private PictureDownloadTask mCurrentTask;
	private boolean pause = false;
	private BitmapFactory.Options mOptions;
	private boolean persistent = false;
	private static int MAX_FAILURES = 3;
	/**
	 * Reset by setImageUrl; counts failed downloads of the current URL.
	 */
	private int mFailure;
	private Timer mTimer = new Timer();
	private Handler mHandler = new Handler();

	public String getImageUrl() {
		return mUrl;
	}

	public void init() {
		imageCache = MyApplication.getImageCache();

		// These options go to every download task; with inScaled set, BitmapFactory scales from
		// 240 dpi to the screen density, e.g. by 2 on a 480 dpi screen.
		mOptions = new BitmapFactory.Options();
		mOptions.inDither = true;// 用于在读取Bitmap时是否抖动
		mOptions.inScaled = true;
		mOptions.inDensity = 240;// 图像的原始像素密度，用于指定目标文件相对于屏幕像素密度的缩放大小 float
		mOptions.inTargetDensity = getContext().getResources().getDisplayMetrics().densityDpi;// 图像的目标像素密度
	}

	public void setImageUrl(String url) {
		// An empty or unchanged URL is ignored, so rebinding a view to the same URL keeps its
		// bitmap and its task.
		if (TextUtils.isEmpty(url) || url.equals(mUrl))
			return;
		mUrl = url;
		mFailure = 0;
		mBitmap = null;
		if (mCurrentTask != null)
			cancel();
		reload();
	}

	private void reload() {
		if (imageCache.isCached(mUrl)) {
			mBitmap = imageCache.get(mUrl);
			setImageBitmap(mBitmap);
			return;
		}

		try {
			loadDefaultImage();
			if (!pause) {
				Log.i(TAG, "pre execute url:" + mUrl);
				this.mCurrentTask = new PictureDownloadTask();
				this.mCurrentTask.setOptions(mOptions);
				this.mCurrentTask.setPersistent(persistent);
				this.mCurrentTask.execute(mUrl);
				this.mCurrentTask.addDownloadListener(this);
			} else {
				Log.i(TAG, "pause..." + mUrl);
			}

		} catch (RejectedExecutionException e) {
			// If the executor refuses the task, clearing mCurrentTask lets the next idle scroll
			// state call reload again.
			mCurrentTask = null;
		}
	}

	public void setDefaultImageResource(Integer resid) {
		this.mDefaultImage = resid;
	}

	/**
	 * Any resource set directly becomes the fallback that loadDefaultImage reapplies.
	 */
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		mDefaultImage = resId;
	}

	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
	}

	private void loadDefaultImage() {
		if (mDefaultImage != null)
			setImageResource(mDefaultImage);
	}

	public void cancel() {
		Log.i(TAG, "cancel.." + mUrl);
		if (mCurrentTask != null) {
			mCurrentTask.cancel();
			mCurrentTask = null;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Touch scrolling and flinging both pause; only SCROLL_STATE_IDLE resumes.
		pause = (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

		if (!pause && mCurrentTask == null && mBitmap == null) {
			reload();
		}
	}

	private void scheduleTask() {
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!pause && mCurrentTask == null && mBitmap == null) {
					Log.i(TAG, "not execute.must download:" + mUrl);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							reload();
						}
					});
				} else {
					Log.i(TAG, "executed. dont download:" + mUrl);
				}
			}
		}, 500);
	}

	public void setInDensity(int inDensity) {
		mOptions.inDensity = inDensity;
	}

	public void setInSampleSize(int inSampleSize) {
		mOptions.inSampleSize = inSampleSize;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	@Override
	public void onDownLoading(PictureDownloadTask task, int percent) {

	}

	@Override
	public void onDownloadFailed(PictureDownloadTask task, Throwable e) {
		// Cancelled tasks are ignored, so they neither count as failures nor touch the view.
		if (task.isCancelled()) {
			return;
		}
		mCurrentTask = null;
		// A bitmap already cached for this URL is still shown. Otherwise failures 1 to 3 each
		// retry unless paused, and the fourth shows the default image, so there are at most four
		// attempts.
		mBitmap = imageCache.get(mUrl);
		if (mBitmap != null) {
			setImageBitmap(mBitmap);
		} else {
			mFailure++;
			if (mFailure > MAX_FAILURES) {
				Log.w(TAG, "faild to download " + mUrl);
				loadDefaultImage();
			} else {
				Log.w(TAG, "Trying again to download " + mUrl);
				if (!pause) {
					reload();
				}
			}
		}
	}

	@Override
	public void onDownloadCanceled(PictureDownloadTask task) {

	}

	@Override
	public void onDownloadSucceed(PictureDownloadTask task) {
		// A null lookup leaves the default image in place.
		mBitmap = imageCache.get(mUrl);
		if (mBitmap != null) {
			setImageBitmap(mBitmap);
		}
	}
}
