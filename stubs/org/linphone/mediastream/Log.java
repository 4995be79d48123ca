// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.mediastream;

import java.util.IllegalFormatException;

/**
 * Logging to android.util.Log under one tag. The arguments are joined into one message; when the
 * first one is a String with a '%' and more arguments follow, it is used as a format. A Throwable
 * given last is logged as the exception.
 */
public final class Log {
    private static final String TAG = "VoipEngine";

    private Log() {
    }

    public static void d(Object... args) {
        android.util.Log.d(TAG, message(args), throwable(args));
    }

    public static void i(Object... args) {
        android.util.Log.i(TAG, message(args), throwable(args));
    }

    public static void w(Object... args) {
        android.util.Log.w(TAG, message(args), throwable(args));
    }

    public static void e(Object... args) {
        android.util.Log.e(TAG, message(args), throwable(args));
    }

    private static Throwable throwable(Object[] args) {
        if (args != null && args.length > 1 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    static String message(Object[] args) {
        if (args == null || args.length == 0) {
            return "";
        }
        int count = throwable(args) != null ? args.length - 1 : args.length;
        if (count > 1 && args[0] instanceof String && ((String) args[0]).indexOf('%') >= 0) {
            Object[] rest = new Object[count - 1];
            System.arraycopy(args, 1, rest, 0, count - 1);
            try {
                return String.format((String) args[0], rest);
            } catch (IllegalFormatException e) {
                // not a usable format: fall through and join the pieces
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(args[i]);
        }
        return sb.toString();
    }
}
