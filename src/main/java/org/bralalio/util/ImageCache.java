/*
 * Keeps bitmaps in an LruCache whose budget and entry weights are both counted in kilobytes. The
 * cache lives in a retained fragment found by tag, so getInstance returns the same cache for the
 * same name after the activity is recreated. Callers get the cache once through getInstance, then
 * read and write it by string key.
 */
package org.bralalio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

/**
 * In-memory bitmap cache, sized in kilobytes. One cache per name and activity: it is kept in a
 * retained fragment, so it survives configuration changes.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	private final LruCache<String, Bitmap> mMemoryCache;

	private ImageCache(ImageCacheParams cacheParams) {
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Entries are weighed in KB to match memCacheSize. For example, a 96x96 ARGB_8888
				// bitmap is 36864 bytes and weighs 36.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * Returns the cache of that name kept in fragmentManager, creating it on first use.
	 */
	static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
		// The tag joins a fixed prefix and the params name, so each name gets its own fragment and
		// its own cache.
		String tag = TAG + cacheParams.name;
		RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(tag);
		if (retainFragment == null) {
			retainFragment = new RetainFragment();
			// The fragment is added asynchronously. The cache is attached to the new instance
			// right away, so this call still returns it.
			fragmentManager.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
		}
		if (retainFragment.mImageCache == null) {
			// Once a cache exists for the tag, the params of later calls are ignored.
			retainFragment.mImageCache = new ImageCache(cacheParams);
		}
		return retainFragment.mImageCache;
	}

	Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	void addBitmapToMemCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	public static class ImageCacheParams {
		final String name;
		int memCacheSize = 5 * 1024; // 5MB

		/**
		 * The name tells caches apart. Nothing is stored on disk, so the context is not used.
		 */
		public ImageCacheParams(Context context, String name) {
			this.name = name;
		}

		/**
		 * Sets the cache size to a share of the memory the app may use, e.g. 0.6f for 60%.
		 */
		public void setMemCacheSizePercent(float percent) {
			// maxMemory is in bytes, so dividing by 1024 gives KB. For example, a 64 MB heap with
			// 0.25f gives a budget of 16384.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}

	/**
	 * View-less fragment that only holds the cache.
	 */
	public static class RetainFragment extends Fragment {
		ImageCache mImageCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining keeps this instance, and with it mImageCache, when the activity is
			// recreated.
			setRetainInstance(true);
		}
	}
}
