/*
 * Static helpers for images and content uris. They open a uri's descriptor so ImageResizer can
 * make a sampled decode, compress a bitmap into an in-memory JPEG stream, turn a file or content
 * uri into a filesystem path, and draw a drawable into a bitmap. The methods share no state and
 * can be called in any order.
 */
package org.bralalio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Helper {

	/**
	 * Returns null when the resolver gives no descriptor for the uri.
	 */
	public static Bitmap retrieveAndSampleBitmapFromUri(ContentResolver resolver, Uri uri, int reqWidth, int reqHeight) throws IOException {
		// The descriptor is opened read-only. It stays open while ImageResizer reads it twice,
		// first for bounds and then for pixels, so it is closed only after the decode returns.
		ParcelFileDescriptor parcelFileDescriptor = resolver.openFileDescriptor(uri, "r");
		if (parcelFileDescriptor == null) {
			return null;
		}
		Bitmap bitmap = ImageResizer.decodeSampledBitmapFromDescriptor(parcelFileDescriptor.getFileDescriptor(), reqWidth, reqHeight);
		parcelFileDescriptor.close();
		return bitmap;
	}

	/**
	 * The JPEG is held in memory, so available() gives its whole size.
	 */
	public static InputStream bitmap2JpegInputStream(Bitmap bitmap, int quality) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The quality goes straight to Bitmap.compress, which takes 0 to 100. The whole JPEG is
		// buffered before any byte can be read.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		return new ByteArrayInputStream(bos.toByteArray());
	}

	/**
	 * The file path of a file:// uri, or the MediaStore DATA column of a content:// uri; without
	 * that column, a copy of its content in the cache dir. Returns null for other uris or when the
	 * copy fails.
	 */
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
			// Only the DATA column is asked for. A provider without it gives a column index of -1,
			// and an empty result makes moveToFirst false; both cases fall through to the copy
			// below.
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				try {
					int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (column >= 0 && cursor.moveToFirst()) {
						return cursor.getString(column);
					}
				} finally {
					cursor.close();
				}
			}
			// The copy is named after the uri's last path segment, so two uris that end in the
			// same segment write to the same cache file.
			File copy = new File(context.getCacheDir(), uri.getLastPathSegment());
			try {
				InputStream in = context.getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(copy);
				byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, read);
				}
				in.close();
				out.close();
				return copy.getPath();
			} catch (IOException e) {
				// Any read or write failure gives null rather than a path to a partial copy.
				return null;
			}
		}
		return null;
	}

	/**
	 * Draws any drawable into a new bitmap of its intrinsic size (1x1 when it has none). The bitmap
	 * of a BitmapDrawable is returned as it is.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable with no intrinsic size reports -1, and the max with 1 keeps createBitmap from
		// getting a non-positive size. For example, a ColorDrawable gives a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1),
				Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The bounds are saved and restored so the drawable keeps its old placement wherever else
		// it is shown.
		Rect oldBounds = drawable.copyBounds();
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		drawable.setBounds(oldBounds);
		return bitmap;
	}
}
