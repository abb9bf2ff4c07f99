/*
 * Keeps one shared LRU map from key to Bitmap, bounded by total bytes rather than entry count. The
 * byte limit is read from the static size only when the map is built, so setCacheSizeBySystem
 * affects the first getInstance call or the next clear, which drops every entry by building a new
 * map. addBitmap keeps the first bitmap stored under a key.
 */
package com.norvania.tools.imageloader;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

/**
 * Memory cache, its size defaults to 4 MB and can be set by
 * {@link #setCacheSizeBySystem(Context)}, <b>recomend</b>.
 * 
 * @see ImageLoader
 * @see ImageFileCache
 */
public class ImageMemoryCache {
	private static int sMemoryCacheSize = 1024 * 1024 * 4;
	private LruCache<String, Bitmap> mMemoryCache;
	private static ImageMemoryCache sInstance;

	public static synchronized ImageMemoryCache getInstance() {
		if (sInstance == null)
			sInstance = new ImageMemoryCache();
		return sInstance;
	}

	public void clear() {
		if (mMemoryCache != null) {
			mMemoryCache = null;
			buildMemoryCache();
		}
	}

	private ImageMemoryCache() {
		buildMemoryCache();
	}

	private void buildMemoryCache() {
		final int cacheMaxBytes = sMemoryCacheSize;
		mMemoryCache = new LruCache<String, Bitmap>(cacheMaxBytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Size in bytes, matching the byte limit; a 100x100 bitmap with 400 row bytes
				// counts as 40000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	/**
	 * MemoryCache uses 1/4 of the memory class, which is capped at 32 MB.
	 * 
	 * @param context
	 */
	public static void setCacheSizeBySystem(Context context) {
		final ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int heapSize = mgr.getMemoryClass();
		heapSize = heapSize > 32 ? 32 : heapSize;
		// A memory class of 64 is capped to 32, giving 32 MB / 4 = 8 MB.
		sMemoryCacheSize = 1024 * 1024 * heapSize / 4;
	}

	public void addBitmap(String key, Bitmap bm) {
		if (!TextUtils.isEmpty(key) && bm != null) {
			if (mMemoryCache.get(key) == null)
				mMemoryCache.put(key, bm);
		}
	}

	public Bitmap getBitmap(String key) {
		return !TextUtils.isEmpty(key) ? mMemoryCache.get(key) : null;
	}
}
