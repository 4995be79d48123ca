/*
 * Appends timestamped log lines to one text file per day under a bralalio-log folder on external
 * storage, writing from a single background HandlerThread. init and setLogToFile toggle that
 * thread on or off. i and e queue messages through asyncWriteToFile, which drops them while no
 * handler exists. writeToFile runs on the thread and opens and closes the file for every message.
 */
package org.bralalio.util;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import timber.log.Timber;

/**
 * This class is to control the log should be print or not.
 * 
 */
public class LogConstants {

	public static final boolean LOG_INFO = true;
	public static final boolean LOG_ERROR = true;
	public static final boolean LOG_DEBUG = true;

	/**
	 * Shared state: both fields are non-null together while file logging is on and null while it
	 * is off.
	 */
	private static HandlerThread logToFileThread = null;
	private static Handler mHandler = null;

	/**
	 * Toggles rather than enables, so a second call to setLogToFile or init turns file logging
	 * off.
	 */
	public static void setLogToFile() {
		if (logToFileThread != null)
			destroyLogToFileThread();
		else
			initLogToFileThread();
	}

	public static void initLogToFileThread() {
		logToFileThread = new HandlerThread(LogConstants.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
		logToFileThread.start();
		// The handler is bound to the thread's looper, so posted writes run one at a time in
		// posting order.
		mHandler = new Handler(logToFileThread.getLooper());
	}

	public static void destroyLogToFileThread() {
		if (logToFileThread != null) {
			// Looper quit drops queued writes that have not run yet.
			logToFileThread.quit();
			logToFileThread = null;
			mHandler = null;
		}
	}

	public static void init() {
		setLogToFile();
	}

	public static void asyncWriteToFile(final String message) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					writeToFile(message);
				}
			});
		}
	}

	public static void i(final String message) {
		asyncWriteToFile(message);
	}

	public static void e(final Throwable e, final String message) {
		// %S upper-cases both the message and the stack trace text.
		final String errorMessage = String.format("%S\n%S", message, throwableToString(e));
		asyncWriteToFile(errorMessage);
	}

	private static String throwableToString(Throwable e) {
		StringBuilder sb = new StringBuilder();
		// A throwable with no message contributes the text "null".
		sb.append(e.getMessage());

		for (StackTraceElement st : e.getStackTrace()) {
			sb.append("\n");
			sb.append(st.toString());
		}
		sb.append("\n");

		return sb.toString();
	}

	private static void writeToFile(String message) {
		File sd = Environment.getExternalStorageDirectory();
		String path = "/bralalio-log/";
		File dir = new File(sd, path);
		// mkdir creates only the last folder, and its result is ignored, so an existing folder is
		// fine.
		dir.mkdir();
		File file = new File(dir, "log-" + DateFormat.format("yyyy-MM-dd", new Date()) + ".txt");

		try {
			// true opens in append mode, so each day's file collects every message of that day.
			FileWriter fstream = new FileWriter(file, true);
			BufferedWriter out = new BufferedWriter(fstream);
			out.write(String.format("%S : %S\n", DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()), message));
			// Close the output stream
			out.close();
			fstream.close();
		} catch (IOException ex) {
			// A Timber tag applies only to the next log call, so it is set again in each branch.
			Timber.tag("LogConstant");
			// Catch exception if any
			Timber.w("Cannot write to log file");
		} catch (OutOfMemoryError e) {
			Timber.tag("LogConstant");
			Timber.w("Out of memory when writing log file");
		}
	}

}
