/*
 * A BitmapDrawable that adds nothing to its superclass: the constructor passes the resources and
 * bitmap straight through, so density scaling follows res.
 */
package org.bralalio.xmpp.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * The drawable ImageLoaderWorker wraps a loaded bitmap in before Honeycomb. Nothing reports when
 * it is displayed or cached, so it keeps no reference count and never recycles its bitmap itself.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}
}
