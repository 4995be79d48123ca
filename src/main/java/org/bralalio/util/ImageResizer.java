/*
 * Each decode runs BitmapFactory twice on the same source. A bounds-only pass fills outWidth and
 * outHeight, calculateInSampleSize picks a power-of-two step from them, and a second pass decodes
 * the pixels at that step. The descriptor, file and byte-array variants differ only in their
 * source.
 */
package org.bralalio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

/**
 * Decodes images sampled down by a power of two, so that they stay at least as large as the
 * requested size without loading the full resolution into memory.
 */
public class ImageResizer {
	/** Target width and height when the caller gives none. */
	private static final int DEFAULT_SIZE = 1024;

	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor) {
		return decodeSampledBitmapFromDescriptor(fileDescriptor, DEFAULT_SIZE, DEFAULT_SIZE);
	}

	public static Bitmap decodeSampledBitmapFromDescriptor(FileDescriptor fileDescriptor, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The bounds-only pass returns no bitmap and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		// This is reset so that the second pass decodes pixels, using the sample size just chosen.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	/**
	 * The cache argument is not used; callers pass null.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight, ImageCache cache) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	/**
	 * The cache argument is not used; callers pass null.
	 */
	public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight, ImageCache cache) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/**
	 * The largest power of two that keeps both sides at or above the requested size.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Doubles only while the next step still leaves both sides at or above the request. For
		// example, 3000x2000 requested at 1024x1024 stays at 1, because a step of 2 gives
		// 1500x1000 and 1000 is below 1024. Likewise, 4096x4096 at 1024 gives 4.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth
				&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
