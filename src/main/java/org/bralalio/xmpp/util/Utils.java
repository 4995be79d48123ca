/*
 * Static checks of the running platform's API level against Honeycomb and Jelly Bean; the private
 * constructor keeps the class from being instantiated.
 */
package org.bralalio.xmpp.util;

import android.os.Build;

/**
 * Platform version checks used by ImageLoaderWorker.
 */
public class Utils {
	private Utils() {
	}

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
}
