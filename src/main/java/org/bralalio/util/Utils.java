/*
 * Static checks of the running Android API level; the class cannot be instantiated.
 */
package org.bralalio.util;

import android.os.Build;

/**
 * Platform version checks.
 */
public class Utils {
	private Utils() {
	}

	public static boolean hasKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
