package com.norvania.tools.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.norvania.tools.async.PlusAsyncTask;

/**
 * Image loader, note the memory cache is suitable for asynchronous download image,
 * that note means you only call the methods which names have 'async' as follows:
 * {@link #setImageBitmap(String, ImageView)}
 * {@link #setImageBitmap(String, ImageView,boolean)}
 * {@link #setImageBitmap(String, ImageView, boolean, boolean)}
 * {@link #setImageBitmap(String, ImageView, boolean, boolean, int, int)}
 * {@link #getBitmapAsync(String, boolean, OnImageLoadedListener)}
 * unless you clear memory cache manually.
 * 
 * @see ImageFileCache
 * @see ImageMemoryCache
 */
public class ImageLoader {
	/**
	 * Listener used to call back asynchronous download image.
	 */
	public interface OnImageLoadedListener {
		/**
		 * Called back after image is ready.
		 * 
		 * @param bitmap
		 *            The bitmap had been load.
		 * @param url
		 *            The url used to download.
		 */
		public void onImageLoaded(Bitmap bitmap, String url);
	}

	/**
	 * Created on first asynchronous request and then reused, so its running-task limit is fixed by
	 * whatever mRunningTaskLimit held at that moment; later calls to setRunningTaskLimit do not
	 * reach it.
	 */
	private LoadImageAsyncTask mAsyncTask;

	/**
	 * The default duration of start animation for ImageView.</br> You can
	 * change it by calling {@link ImageLoader#setImageAnimationDuration(int)}.
	 */
	private static final int FADE_IN_TIME = 200;
	private boolean mIsStartAnimation = true;
	private int mImageAnimDuration = FADE_IN_TIME;

	/**
	 * Lazily created by getInstance; every caller shares this one loader and its flags.
	 */
	private static ImageLoader mImageLoader;
	private ImageMemoryCache mMemoryCache = ImageMemoryCache.getInstance();
	private ImageFileCache mFileCache = ImageFileCache.getInstance();

	private boolean mMemoryCacheEnable = true;
	/**
	 * Unbounded until setRunningTaskLimit clamps it, for example 1 becomes 3 and 50 becomes 10.
	 */
	private int mRunningTaskLimit = Integer.MAX_VALUE;
	private boolean mLoaderEnable = true;

	private Drawable mDefaultDrawable;

	private ImageLoader() {
	}

	public static synchronized ImageLoader getInstance() {
		if (mImageLoader == null)
			mImageLoader = new ImageLoader();
		return mImageLoader;
	}

	/**
	 * This will be not effective until you call
	 * {@link #setImageBitmap(String, ImageView)} methods.
	 * 
	 * @param runningTaskLimit
	 *            Asynchronous task num, range from 3 to 10.
	 */
	public void setRunningTaskLimit(int runningTaskLimit) {
		// Clamp to 3..10: 0 gives 3, 7 stays 7, 20 gives 10. Only read when the task is first
		// built.
		mRunningTaskLimit = Math.min(10, Math.max(3, runningTaskLimit));
	}

	/**
	 * @see ImageFileCache#setCachePath(Context, String)
	 * @param context
	 * @param dir
	 *            Your cache fold.
	 */
	public void setCachePath(Context context, String dir) {
		mFileCache.setCachePath(context, dir);
	}

	/**
	 * @see ImageFileCache#setFileSuffixEnable(boolean)
	 * @param isFileSuffixEnable
	 */
	public void setFileSuffixEnable(boolean isFileSuffixEnable) {
		mFileCache.setFileSuffixEnable(isFileSuffixEnable);
	}

	/**
	 * @see ImageDownloadUtil#NORMAL_LIMIT_FILE_LENGTH
	 * @param normalLimitFileSize
	 */
	public void setNormalLimitFileLength(int normalLimitFileSize) {
		// Values at or below half the current limit are rejected and the current limit is kept;
		// for a limit of 200 a request of 100 leaves 200, while 150 replaces it.
		int limitSize = ImageDownloadUtil.NORMAL_LIMIT_FILE_LENGTH / 2;
		normalLimitFileSize = normalLimitFileSize <= limitSize ? ImageDownloadUtil.NORMAL_LIMIT_FILE_LENGTH
				: normalLimitFileSize;
		ImageDownloadUtil.NORMAL_LIMIT_FILE_LENGTH = normalLimitFileSize;
	}

	/**
	 * Stores the value in {@link ImageDownloadUtil#NORMAL_LIMIT_PIXELS}.
	 * 
	 * @param normalLimitPixels
	 */
	public void setNormalLimitPixels(int normalLimitPixels) {
		// No lower bound is applied.
		ImageDownloadUtil.NORMAL_LIMIT_PIXELS = normalLimitPixels;
	}

	/**
	 * Clear cache files.
	 */
	public void clearFileCache() {
		mFileCache.clearCache();
	}

	/**
	 * Enable memory cache which is suitable to asyncronously download image.
	 * before using it, please make sure memory cache size which you set is
	 * reasonable.
	 * 
	 * @param memoryCacheEnable
	 */
	public void setMemoryCacheEnable(boolean memoryCacheEnable) {
		mMemoryCacheEnable = memoryCacheEnable;
		if (memoryCacheEnable) {
			// Re-fetching the singleton keeps this field pointing at the shared cache after a
			// disable; disabling clears the contents rather than dropping the reference.
			mMemoryCache = ImageMemoryCache.getInstance();
		} else {
			mMemoryCache.clear();
		}
	}

	/**
	 * Clear memory cache.
	 */
	public void clearMemoryCache() {
		mMemoryCache.clear();
	}

	/**
	 * If you don't need to use image loader any more, set this as false, and
	 * all methods which are related to image load will be return null or false.
	 * 
	 * @param enableImageLoader
	 */
	public void setLoaderEnable(boolean enableImageLoader) {
		mLoaderEnable = enableImageLoader;
	}

	/**
	 * @see ImageMemoryCache#setCacheSizeBySystem(Context)
	 * @param context
	 */
	public static void setCacheSizeBySystem(Context context) {
		ImageMemoryCache.setCacheSizeBySystem(context);
	}

	/**
	 * Turn on/off start animation. default is turn on. if you turn on
	 * animation, you may better to set the default drawable.
	 * 
	 * @see #setDefaultDrawable(Drawable)
	 * @param isStartImageAnimation
	 */
	public void setStartImageAnimation(boolean isStartImageAnimation) {
		mIsStartAnimation = isStartImageAnimation;
	}

	/**
	 * Set up start animation duration, values up to 100 ms fall back to the
	 * default duration.
	 * 
	 * @param durationMillis
	 */
	public void setImageAnimationDuration(int durationMillis) {
		// 100 or less, including zero and negatives, falls back to 200 ms; 101 is kept as is.
		mImageAnimDuration = durationMillis > 100 ? durationMillis : FADE_IN_TIME;
	}

	/**
	 * Set up the drawable shown in the ImageView before the bitmap is loaded.
	 * 
	 * @param defaultDrawable
	 *            If it is null, the ImageView keeps its current image until
	 *            the bitmap is loaded.
	 */
	public void setDefaultDrawable(Drawable defaultDrawable) {
		mDefaultDrawable = defaultDrawable;
	}

	/**
	 * Get bitmap from memory cache only.
	 * 
	 * @return null or bitmap.
	 */
	public Bitmap getBitmapFromMemory(String url) {
		Bitmap bitmap = null;
		// A disabled loader or an empty or null url always yields null without touching either
		// cache.
		if (mLoaderEnable && !TextUtils.isEmpty(url)) {
			if (mMemoryCacheEnable) {
				bitmap = mMemoryCache.getBitmap(url);
			}
		}
		return bitmap;
	}

	/**
	 * Get a bitmap from memory cache, file cache or network.
	 * 
	 * @param url
	 *            Indicate a picture.
	 * @param loadFromNetIfNeeded
	 *            If the file which named by param 'url' isn't exist and the
	 *            param is true, it will be download from network; or the
	 *            parameter is false, it return null directly.
	 * @return null or bitmap.
	 */
	public Bitmap getBitmap(String url, boolean loadFromNetIfNeeded) {
		return getBitmap(url, loadFromNetIfNeeded, -1, -1);
	}

	/**
	 * Get a bitmap from memory cache, file cache or network.
	 * 
	 * @param url
	 *            Indicate a picture.
	 * @param loadFromNetIfNeeded
	 *            If the file which named by param 'url' isn't exist and the
	 *            param is true, it will be download from network; or the
	 *            parameter is false, it return null directly.
	 * @param minSideLength
	 *            Passed to the file cache and the download when decoding.
	 * @param maxNumOfPixels
	 *            Passed to the file cache and the download when decoding.
	 * @return null or bitmap.
	 */
	public Bitmap getBitmap(String url, boolean loadFromNetIfNeeded, int minSideLength, int maxNumOfPixels) {
		Bitmap bitmap = null;
		if (mLoaderEnable && !TextUtils.isEmpty(url)) {
			if (mMemoryCacheEnable) {
				bitmap = mMemoryCache.getBitmap(url);
			}
			if (bitmap == null) {
				// File cache comes before network; a file hit is promoted to memory below so the
				// next lookup skips decoding.
				bitmap = mFileCache.getBitmap(url, minSideLength, maxNumOfPixels);
				if (bitmap == null) {
					if (loadFromNetIfNeeded) {
						bitmap = ImageDownloadUtil.downloadBitmap(url, minSideLength, maxNumOfPixels);
						if (bitmap != null) {
							// A downloaded bitmap is written to file before memory so it survives
							// a memory clear.
							mFileCache.saveBitmap(url, bitmap);
							if (mMemoryCacheEnable) {
								// memory cache can be used only when loader is
								// enable.
								mMemoryCache.addBitmap(url, bitmap);
							}
						}
					}
				} else {
					// Promote the file-cache hit into memory when memory caching is on.
					if (mMemoryCacheEnable) {
						mMemoryCache.addBitmap(url, bitmap);
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * Asynchronously download bitmap.
	 * 
	 * @param url
	 *            Indicate a picture.
	 * @param loadFromNetIfNeeded
	 *            If the file which named by param 'url' isn't exist and the
	 *            param is true, it will be download from network; or the
	 *            parameter is false, it return null directly.
	 * @param listener
	 */
	public void getBitmapAsync(String url, boolean loadFromNetIfNeeded, OnImageLoadedListener listener) {
		getBitmapAsync(url, false, loadFromNetIfNeeded, -1, -1, listener);
	}

	/**
	 * Asynchronously download bitmap.
	 * 
	 * @param url
	 *            Indicate a picture.
	 * @param isUrlRepeatable
	 *            Whether the same url may be queued more than once.
	 * @param loadFromNetIfNeeded
	 *            If the file which named by param 'url' isn't exist and the
	 *            param is true, it will be download from network; or the
	 *            parameter is false, it return null directly.
	 * @param listener
	 */
	public void getBitmapAsync(String url, boolean isUrlRepeatable, boolean loadFromNetIfNeeded,
			OnImageLoadedListener listener) {
		getBitmapAsync(url, isUrlRepeatable, loadFromNetIfNeeded, -1, -1, listener);
	}

	/**
	 * Asynchronously download bitmap.
	 * 
	 * @param url
	 *            Indicate a picture.
	 * @param isUrlRepeatable
	 *            Whether the same url may be queued more than once.
	 * @param loadFromNetIfNeeded
	 *            If the file which named by param 'url' isn't exist and the
	 *            param is true, it will be download from network; or the
	 *            parameter is false, it return null directly.
	 * @param minSideLength
	 *            Passed to the file cache and the download when decoding.
	 * @param maxNumOfPixels
	 *            Passed to the file cache and the download when decoding.
	 * @param listener
	 */
	public void getBitmapAsync(String url, boolean isUrlRepeatable, boolean loadFromNetIfNeeded,
			int minSideLength, int maxNumOfPixels, OnImageLoadedListener listener) {
		if (mLoaderEnable && !TextUtils.isEmpty(url)) {
			Bitmap bitmap = null;
			if (mMemoryCacheEnable) {
				bitmap = mMemoryCache.getBitmap(url);
			}
			if (bitmap != null) {
				// A memory hit calls the listener synchronously on the caller's thread, before
				// this method returns.
				if (listener != null)
					listener.onImageLoaded(bitmap, url);
			} else {
				if (mAsyncTask == null)
					mAsyncTask = new LoadImageAsyncTask(mRunningTaskLimit);
				// The url doubles as the task id; with isUrlRepeatable false a url already queued
				// is not queued again. The params after the id must match the order read back in
				// doInBackground.
				mAsyncTask.executeById(url, isUrlRepeatable, url, null, loadFromNetIfNeeded, listener,
						minSideLength, maxNumOfPixels);
			}
		} else if (listener != null) {
			// Disabled loader or empty url still reports back, with a null bitmap, so callers
			// waiting on the listener are not left hanging.
			listener.onImageLoaded(null, url);
		}
	}

	/**
	 * Get a bitmap, then set to the ImageView.
	 * 
	 * @see #setImageBitmap(String, ImageView, boolean, boolean)
	 * @param url
	 * @param imgView
	 */
	public void setImageBitmap(String url, ImageView imgView) {
		setImageBitmap(url, imgView, false, true, -1, -1);
	}

	/**
	 * Automatically running asynchronous loading if it isn't in the cache.
	 * 
	 * @see #setImageBitmap(String, ImageView, boolean, boolean, int, int)
	 * @param url
	 * @param imgView
	 * @param loadFromNetIfNeeded
	 */
	public void setImageBitmap(String url, ImageView imgView, boolean loadFromNetIfNeeded) {
		setImageBitmap(url, imgView, false, loadFromNetIfNeeded, -1, -1);
	}

	/**
	 * Automatically running asynchronous loading if it isn't in the cache.
	 * 
	 * @see #setImageBitmap(String, ImageView, boolean, boolean, int, int)
	 * @param url
	 * @param imgView
	 * @param isUrlRepeatable
	 * @param loadFromNetIfNeeded
	 */
	public void setImageBitmap(String url, ImageView imgView, boolean isUrlRepeatable, boolean loadFromNetIfNeeded) {
		setImageBitmap(url, imgView, isUrlRepeatable, loadFromNetIfNeeded, -1, -1);
	}

	/**
	 * Automatically running asynchronous loading if it isn't in the cache.
	 * 
	 * @param url
	 *            Indicate a picture.
	 * @param imgView
	 *            Indicate the imageview which used to display bitmap.
	 * @param isUrlRepeatable
	 *            Whether the same url may be queued more than once.
	 * @param loadFromNetIfNeeded
	 *            If the file which named by param 'url' isn't exist and the
	 *            param is true, it will be download from network; or the
	 *            parameter is false, it return null directly.
	 * @param minSideLength
	 *            Passed to the file cache and the download when decoding.
	 * @param maxNumOfPixels
	 *            Passed to the file cache and the download when decoding.
	 */
	public void setImageBitmap(String url, ImageView imgView, boolean isUrlRepeatable, boolean loadFromNetIfNeeded,
			int minSideLength, int maxNumOfPixels) {
		// 设置默认的显示图片
		if (mDefaultDrawable != null) {
			// The placeholder is shown even when the loader is disabled or the url is empty, and
			// nothing replaces it in that case.
			imgView.setImageDrawable(mDefaultDrawable);
		}
		// The tag marks which url this view now waits for; a recycled view gets the newer url,
		// so onProgressUpdate drops results for the older one.
		imgView.setTag(url);
		if (mLoaderEnable && !TextUtils.isEmpty(url)) {
			// get image from cache, asynchronously executes or return.
			if (mMemoryCacheEnable) {
				Bitmap bitmap = mMemoryCache.getBitmap(url);
				if (bitmap != null) {
					// A memory hit is set directly without the fade, even when the start animation
					// is on.
					imgView.setImageBitmap(bitmap);
					return;
				}
			}
			if (mAsyncTask == null)
				mAsyncTask = new LoadImageAsyncTask(mRunningTaskLimit);
			mAsyncTask.executeById(url, isUrlRepeatable, url, imgView, loadFromNetIfNeeded, null, minSideLength,
					maxNumOfPixels);
		}
	}

	/**
	 * If enabling start animation, you can see a smooth entry of bitmap. besides
	 * you may better setting the default drawable.
	 * 
	 * @see #setStartImageAnimation(boolean)
	 * @see #setImageAnimationDuration(int)
	 * @see #setDefaultDrawable(Drawable)
	 * @param bitmap
	 */
	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mIsStartAnimation) {
			// Fades from a transparent layer to the bitmap over mImageAnimDuration milliseconds.
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(Color.TRANSPARENT),
					new BitmapDrawable(imageView.getContext().getResources(), bitmap) });
			imageView.setImageDrawable(td);
			td.startTransition(mImageAnimDuration);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * Loads in the background and delivers on progress update, where views and listeners are
	 * touched.
	 */
	private class LoadImageAsyncTask extends PlusAsyncTask {

		LoadImageAsyncTask(int runningTaskLimit) {
			super(runningTaskLimit);
		}

		@Override
		public Object doInBackground(Object... params) {
			// Param order is fixed by the executeById calls: url, view, network flag, listener,
			// min side, max pixels.
			String url = (String) params[0];
			ImageView imgView = (ImageView) params[1];
			boolean loadFromNetIfNeeded = (Boolean) params[2];
			OnImageLoadedListener listener = (OnImageLoadedListener) params[3];
			int minSideLength = (Integer) params[4];
			int maxNumOfPixels = (Integer) params[5];
			// Runs the full memory, file and network lookup, which also fills both caches.
			Bitmap bitmap = getBitmap(url, loadFromNetIfNeeded, minSideLength, maxNumOfPixels);
			// Results go through publishProgress instead of the return value so the view and
			// listener are handled in onProgressUpdate.
			publishProgress(url, imgView, bitmap, listener);
			return null;
		}

		@Override
		public void onProgressUpdate(Object... params) {
			super.onProgressUpdate(params);
			String url = (String) params[0];
			ImageView imageView = (ImageView) params[1];
			Bitmap bitmap = (Bitmap) params[2];
			OnImageLoadedListener listener = (OnImageLoadedListener) params[3];

			// only set the bitmap if the view still waits for this url
			if (imageView != null && bitmap != null) {
				String tagUrl = (String) imageView.getTag();
				// Skip stale results: the view may have been reused for a different url since this
				// load was queued.
				if (url.equals(tagUrl))
					setImageBitmap(imageView, bitmap);
			}
			// The listener is called even when loading failed, with a null bitmap.
			if (listener != null)
				listener.onImageLoaded(bitmap, url);
		}
	}

}
