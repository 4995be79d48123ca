/*
 * Configure the fetcher first (loading image, optional cache, download flag, fade), then call
 * loadImage once per view. On a cache miss, loadImage shows the loading bitmap and may start an
 * AvatarLoadingTask. That task reads the vCard image bytes through BralalioManager off the UI
 * thread, decodes them sampled to mImageSize, caches the result and posts it to the view.
 */
package org.bralalio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.bralalio.BralalioManager;

/**
 * Loads XMPP avatars, keyed by JID, into ImageViews. A cached avatar is shown at once; otherwise
 * the loading image is shown and, if downloading is on, the avatar of the JID's vCard is fetched
 * in the background, scaled to the fetcher's size and cached.
 */
public class ImageFetcher {
	private static final int FADE_IN_TIME = 200;

	private final Context mContext;
	private final int mImageSize;
	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;
	private boolean mDownloadFromServer;
	private boolean mFadeInBitmap = true;
	/**
	 * The last JID asked for each view, so that a late result for a recycled view is dropped.
	 * Only touched on the UI thread.
	 */
	private final Map<ImageView, String> mRequestedKeys = new WeakHashMap<>();

	public ImageFetcher(Context context, int imageSize) {
		mContext = context;
		mImageSize = imageSize;
	}

	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
	}

	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
	}

	/**
	 * @param downloadFromServer true to fetch avatars missing from the cache from the XMPP server,
	 *                           false to show cached avatars only
	 */
	public void setDownloadFromServer(boolean downloadFromServer) {
		mDownloadFromServer = downloadFromServer;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void loadImage(Object data, ImageView imageView) {
		// String.valueOf turns null data into the key "null", so every call has a key.
		String key = String.valueOf(data);
		// The JID is recorded before any answer. A view rebound to another JID replaces its entry,
		// which makes results from older tasks for that view stale.
		mRequestedKeys.put(imageView, key);
		Bitmap bitmap = (mImageCache == null) ? null : mImageCache.getBitmapFromMemCache(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// mLoadingBitmap is null until setLoadingImage runs, and then this clears the view.
			imageView.setImageBitmap(mLoadingBitmap);
			if (mDownloadFromServer) {
				new AvatarLoadingTask(key, imageView).execute();
			}
		}
	}

	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		if (mFadeInBitmap) {
			// Fades from transparent to the bitmap over FADE_IN_TIME ms. Only results from the
			// background task come through here; cache hits are set directly.
			TransitionDrawable transition = new TransitionDrawable(new Drawable[]{
					new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mContext.getResources(), bitmap)});
			imageView.setImageDrawable(transition);
			transition.startTransition(FADE_IN_TIME);
		} else {
			imageView.setImageBitmap(bitmap);
		}
	}

	private class AvatarLoadingTask extends AsyncTask<Void, Void, Bitmap> {
		private final String mKey;
		private final WeakReference<ImageView> mImageViewReference;

		AvatarLoadingTask(String key, ImageView imageView) {
			mKey = key;
			mImageViewReference = new WeakReference<>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			// Without a manager instance no avatar is loaded, and the view keeps the loading
			// image.
			byte[] avatar = BralalioManager.isInstanciated() ? BralalioManager.getInstance().getVCardImage(mKey) : null;
			if (avatar == null) {
				return null;
			}
			// Both sides are sampled against mImageSize. For example, a 512x512 avatar with size
			// 100 gets sample size 4 and decodes at 128x128.
			Bitmap bitmap = ImageResizer.decodeSampledBitmapFromByteArray(avatar, mImageSize, mImageSize, null);
			if (bitmap != null && mImageCache != null) {
				// The bitmap is cached even if its view has moved on, so a later loadImage for
				// this JID hits the cache.
				mImageCache.addBitmapToMemCache(mKey, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = mImageViewReference.get();
			// The weak reference lets a destroyed view be collected. The key check drops a result
			// for a view that has since been bound to another JID.
			if (bitmap != null && imageView != null && mKey.equals(mRequestedKeys.get(imageView))) {
				setImageBitmap(imageView, bitmap);
			}
		}
	}
}
