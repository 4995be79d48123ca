/*
 * Decodes bitmaps off the UI thread and sets them on ImageViews, with a placeholder shown while
 * loading. loadImage puts a placeholder drawable in the view that holds a weak reference to its
 * task, and that link is how later calls find and cancel a load still running on the same view.
 * Each task waits while work is paused, then downloads http(s) jpg or png URLs or reads other Uris
 * through the content resolver, using the abstract decode methods supplied by subclasses. A
 * finished result, or the unknown bitmap, is set only if the view still points to that task,
 * optionally fading in. setPauseWork and setExitTasksEarly coordinate with the tasks through
 * mPauseWorkLock.
 */
package org.bralalio.xmpp.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

import org.bralalio.util.AsyncTask;

/**
 * This class wraps up completing some arbitrary long running work when loading
 * a bitmap to an ImageView. It handles things like running the work in a
 * background thread and setting a placeholder image.
 */
public abstract class ImageLoaderWorker {

	private Bitmap mLoadingBitmap;
	private Bitmap mUnknownBitmap;
	private boolean mFadeInBitmap = true;
	/**
	 * When true, a task skips loading and its view receives the unknown bitmap instead of a
	 * result; it is checked both before decoding and in onPostExecute.
	 */
	private boolean mExitTasksEarly = false;
	/**
	 * Guarded by mPauseWorkLock. Tasks block at the start of doInBackground while it is true.
	 */
	protected boolean mPauseWork = false;
	private final Object mPauseWorkLock = new Object();

	protected Context mContext;

	protected ImageLoaderWorker(Context _context) {
        timber.log.Timber.tag(ImageLoaderWorker.class.getName());
		mContext = _context;
	}

	/*
	 * Load an image specified by the imageUri, and set it on an ImageView.
	 */
	public void loadImage(Uri imageUri, ImageView imageView) {
		// Starts a task only when no load of the same Uri is already running on this view, so a
		// repeated call with the same Uri does nothing.
		if (cancelPotentialWork(imageUri, imageView)) {
			final BitmapLoaderWorkerTask task = new BitmapLoaderWorkerTask(imageUri, imageView);
			// Setting this drawable before execute links the view to the task, so
			// getAttachedImageView inside the task recognises the view as its own.
			final AsyncBitmapDrawable asyncBitmapDrawable = new AsyncBitmapDrawable(mContext.getResources(), mLoadingBitmap, task);
			imageView.setImageDrawable(asyncBitmapDrawable);
			task.executeOnExecutor(AsyncTask.DUAL_THREAD_EXECUTOR);
		}
	}

    /**
     * Set placeholder bitmap that shows when the the background thread is running.
     * @param resId
     */
    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mContext.getResources(), resId);
    }

	/**
	 * If set to true, the image will fade-in once it has been loaded by the
	 * background thread.
	 * 
	 * @param fadeIn
	 */
    public void setBitmapFadeIn(boolean fadeIn) {
        this.mFadeInBitmap = fadeIn;
    }

    public void setUnknownImage(int resId){
        mUnknownBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                resId);
    }

	private class BitmapLoaderWorkerTask extends android.os.AsyncTask<Void, Void, BitmapDrawable> {

		private Uri mImageUri;
		/**
		 * A weak reference lets a discarded view be collected while its task still runs.
		 */
		private final WeakReference<ImageView> imageViewReference;

        public BitmapLoaderWorkerTask(Uri imageUri, ImageView imageView) {
            this.mImageUri = imageUri;
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

		/*
		 * Background processing.
		 */
		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			BitmapDrawable drawable = null;
			Bitmap bitmap = null;

			// Wait here if work is paused and the task is not cancelled
			synchronized (mPauseWorkLock) {
				// The condition is rechecked after each wake-up. cancel(true) interrupts the
				// waiting thread, the catch ignores the interrupt, and isCancelled then ends the
				// loop.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}

			if (!isCancelled() && getAttachedImageView() != null && !mExitTasksEarly) {
                timber.log.Timber.i("+++Load Image From Url+++ %s", this.mImageUri.toString());
				String regularEx = "^https?:\\/\\/.*\\.(jpg|JPG|png|PNG)$";
				if (this.mImageUri.toString().matches(regularEx))
					bitmap = downloadImageFromUrl(this.mImageUri.toString());
				else
					bitmap = loadImageFromUri(this.mImageUri);
			}

			if (bitmap != null) {
				if (Utils.hasHoneycomb()) {
					drawable = new BitmapDrawable(mContext.getResources(), bitmap);
				} else {
					drawable = new RecyclingBitmapDrawable(mContext.getResources(), bitmap);
				}
			}

			return drawable;
		}

		@Override
		protected void onPostExecute(BitmapDrawable value) {
			// if cancel was called on this task or the "exit early" flag is set
			// then we're done
			if (isCancelled() || mExitTasksEarly) {
				// When tasks are told to exit early, a still-attached view is given the unknown
				// bitmap rather than the decoded one.
				value = null;
			}

			// The view is null if it was collected or is now bound to a newer task, so a stale
			// result never overwrites a later load.
			final ImageView imageView = getAttachedImageView();
			if (imageView != null) {
				if (value != null) {
					setImageDrawable(imageView, value);
				} else {
					setImageDrawable(imageView, new BitmapDrawable(mContext.getResources(), mUnknownBitmap));
				}
			}
		}


		@Override
		protected void onCancelled(BitmapDrawable value) {
			super.onCancelled(value);
			synchronized (mPauseWorkLock) {
				// Wakes every paused task. Tasks that are not cancelled recheck the flag and go
				// back to waiting if work is still paused.
				mPauseWorkLock.notifyAll();
			}
		}

		/**
		 * Returns the ImageView associated with this task as long as the
		 * ImageView's task still points to this task as well. Returns null
		 * otherwise.
		 * 
		 * @return ImageView
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			final BitmapLoaderWorkerTask bitmapLoaderWorkerTask = getBitmapLoaderWorkerTask(imageView);

			// Identity comparison: a view reused for another Uri carries a different task, so this
			// task's result is dropped.
			if (this == bitmapLoaderWorkerTask) {
				return imageView;
			}

			return null;
		}
	}

    /**
     * A custom Drawable that will be attached to the imageView while the
     * worker task is running. Uses the default placeholder drawable, will be
     * attached to imageView
     */
    private static class AsyncBitmapDrawable extends BitmapDrawable {
        /**
         * A weak reference, so the drawable does not keep the task alive. Once the task is
         * collected, the view reports no active task.
         */
        private final WeakReference<BitmapLoaderWorkerTask> bitmapLoaderWorkerTaskReference;

        public AsyncBitmapDrawable(Resources res, Bitmap bitmap, BitmapLoaderWorkerTask bitmapLoaderWorkerTask) {
            super(res, bitmap);
            bitmapLoaderWorkerTaskReference = new WeakReference<BitmapLoaderWorkerTask>(bitmapLoaderWorkerTask);
        }

        public BitmapLoaderWorkerTask getBitmapLoaderWorkerTask() {
            return bitmapLoaderWorkerTaskReference.get();
        }
    }

    /**
     * Returns false if a task for the same uri is already running on the
     * imageView; otherwise cancels any other task and returns true.
     */
    public static boolean cancelPotentialWork(Uri uri, ImageView imageView) {
        final BitmapLoaderWorkerTask bitmapLoaderWorkerTask = getBitmapLoaderWorkerTask(imageView);

        if (bitmapLoaderWorkerTask != null) {
            final Uri _imageUri = bitmapLoaderWorkerTask.mImageUri;

            // For example, if a view is loading A and B is requested, the task for A is cancelled
            // with an interrupt and true is returned. A second request for A returns false.
            if (_imageUri == null || !_imageUri.equals(uri)) {
                bitmapLoaderWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }

        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Cancels the task attached to the imageView, if any
     */
    public static void cancelWork(ImageView imageView) {
        final BitmapLoaderWorkerTask bitmapLoaderWorkerTask = getBitmapLoaderWorkerTask(imageView);
        if (bitmapLoaderWorkerTask != null) {
            // Interrupts the task. After cancel, android.os.AsyncTask calls onCancelled instead of
            // onPostExecute.
            bitmapLoaderWorkerTask.cancel(true);
        }
    }
    
    /**
     * Download bitmap object from the Internet
     * @param imageUrl
     * @return Bitmap object
     */
	private Bitmap downloadImageFromUrl(String imageUrl) {
		Bitmap bitmap = null;
		try {
			// Decoding is left to the subclass. An IOException from opening, reading or decoding
			// is logged and null is returned.
			InputStream in = new URL(imageUrl).openStream();
			bitmap = decodeSampledBitmapFromInputStream(in);
			in.close();
		} catch (IOException e) {
			
            timber.log.Timber.e("Download Bitmap Failed from %s" , imageUrl);
		}
		return bitmap;
	}

	/**
	 * Loads an image from a content Uri
	 * @param bitmapFileUri
	 * @return Bitmap object, or null if it cannot be loaded
	 */
	private Bitmap loadImageFromUri(Uri bitmapFileUri) {
		Bitmap bitmap = null;
		try {
			// A null descriptor surfaces as a NullPointerException at getFileDescriptor, which the
			// catch handles like an I/O error by returning null.
			ParcelFileDescriptor parcelFileDescriptor = mContext.getContentResolver()
					.openFileDescriptor(bitmapFileUri, "r");
			FileDescriptor fileDescriptor = parcelFileDescriptor
					.getFileDescriptor();
			bitmap = decodeSampledBitmapFromDescriptor(fileDescriptor);
			parcelFileDescriptor.close();
		} catch (IOException | NullPointerException e) {

			e.printStackTrace();
		}
		return bitmap;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Unpausing wakes any blocked task, so it sees mExitTasksEarly and finishes instead of
		// waiting indefinitely.
		setPauseWork(false);
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			// Only unpausing needs to wake waiters. Tasks check the pause flag only before
			// loading, so tasks already past that point keep loading.
			if (!mPauseWork) {
				mPauseWorkLock.notifyAll();
			}
		}
	}

	@SuppressLint("NewApi")
	private void setImageDrawable(ImageView imageView, Drawable drawable) {
		if (mFadeInBitmap) {
			// Transition drawable with a transparent drawable and the final
			// drawable
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(mContext
					.getResources().getColor(android.R.color.transparent)), drawable });

			// Set earlier background since the imageView has transparent color.
			if (Utils.hasJellyBean()) {
				imageView.setBackground(new BitmapDrawable(mContext.getResources(), mLoadingBitmap));
			} else {
				imageView.setBackgroundDrawable(new BitmapDrawable(mContext.getResources(), mLoadingBitmap));
			}

			// Show the transition drawable, fading in over 200 ms
			imageView.setImageDrawable(td);
			td.startTransition(200);

		} else {
			imageView.setImageDrawable(drawable);
		}
	}

	/**
	 * @param imageView
	 *            Any imageView
	 * @return Retrieve the currently active work task (if any) associated with
	 *         this imageView. null if there is no such task.
	 */
	private static BitmapLoaderWorkerTask getBitmapLoaderWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			// Any other drawable, such as a finished image or a TransitionDrawable, means no task
			// is active on the view.
			if (drawable instanceof AsyncBitmapDrawable) {
				final AsyncBitmapDrawable asyncBitmapDrawable = (AsyncBitmapDrawable) drawable;
				return asyncBitmapDrawable.getBitmapLoaderWorkerTask();
			}
		}

		return null;
	}

	/**
	 * Called in doInBackground() to decode the bitmap in a background thread.
	 * 
	 * @param fileDescriptor
	 *            The file descriptor to load the bitmap from.
	 * @return The decoded bitmap. e.g. return
	 *         BitmapFactory.decodeFileDescriptor(data, ...);
	 */
	protected abstract Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor);

	/**
	 * Used for downloaded URLs. An IOException it throws is caught by downloadImageFromUrl.
	 */
	protected abstract Bitmap decodeSampledBitmapFromInputStream(InputStream in)
			throws IOException;
}
