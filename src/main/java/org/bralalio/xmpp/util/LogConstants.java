/*
 * Appends log messages to a dated text file on external storage, writing on a single background
 * HandlerThread. setLogToFile toggles file logging: it starts the thread and its handler when they
 * are absent, and stops them when present. i and e queue writes through asyncWriteToFile, which
 * drops messages while no handler exists. Each write opens the day's file, appends one timestamped
 * line and closes it.
 */
package org.bralalio.xmpp.util;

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

/**
 * Changing LOG Flag from this file and write to files into sdcard
 */
public class LogConstants {
	
	public static final boolean LOG_INFO = true;
	public static final boolean LOG_DEBUG = true;
	public static final boolean LOG_ERROR = true;
	
	private static Handler mHandler;
	private static HandlerThread logToFileThread;

	/**
	 * A toggle rather than an enable, so calling init a second time turns file logging off again.
	 */
	public static void setLogToFile(){
		if(logToFileThread != null){
			destroyLogToFileThread();
		}
		else {
			initLogToFileThread();
		}
	}
	
	public static void initLogToFileThread(){
		logToFileThread = new HandlerThread(LogConstants.class.getSimpleName() ,Process.THREAD_PRIORITY_BACKGROUND);
		logToFileThread.start();
		mHandler = new Handler(logToFileThread.getLooper());
	}
	
	public static void destroyLogToFileThread(){
		if(logToFileThread != null){
			// Stops the looper, so messages still queued are not written. Clearing mHandler makes
			// later calls drop their messages.
			logToFileThread.quit();
			logToFileThread = null;
			mHandler = null;
		}
	}
	
	public static void init(){
		LogConstants.setLogToFile();
	}
	
	public static void asyncWriteToFile(final String message){
		if(mHandler != null){
			// Posts run in order on the single thread, so lines keep the order of the calls.
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					writeToFile(message);
				}
			});
		}
	}

	public static void i(final String message){
		asyncWriteToFile(message);
	}

	public static void e(final Throwable e, final String message){
        // %S uppercases both the message and the stack trace text.
        asyncWriteToFile(String.format("%S\n%S", message, throwableToString(e)));
	}
	
	private static String throwableToString(Throwable e){
		StringBuilder sb = new StringBuilder();
		sb.append(e.getMessage());
		StackTraceElement[] stacks = e.getStackTrace();
		for(StackTraceElement stack : stacks){
			sb.append("\n");
			sb.append(stack.toString());
		}
		sb.append("\n");
		return sb.toString();
	}

	/*
	 * Write to file.
	 */
    private static void writeToFile(String message) {
        File baseDir = Environment.getExternalStorageDirectory();
        String logDirPath = "/bralalio-log/";
        File saveDir = new File(baseDir, logDirPath);
        // mkdir creates only the last directory level and does nothing when the directory already
        // exists.
        saveDir.mkdir();
        String today = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        // The name includes today's date in yyyy-MM-dd form, so a new file starts each day.
        String path = "log-"+today+".txt";
        File file = new File(saveDir, path);
        FileWriter fstream;
        try {
            // Append mode keeps the lines already written that day.
            fstream = new FileWriter(file, true);
            BufferedWriter out = new BufferedWriter(fstream);
            CharSequence sysTime = DateFormat.format("yyyy-MM-dd hh:mm:ss",
                    new Date());
            // Each line starts with the current time. %S uppercases both the time and the message,
            // so the text from e is uppercased a second time.
            out.write(String.format("%S", sysTime) + " : " + String.format("%S", message) + "\n");
            out.close();
            fstream.close();
        } catch (IOException e) {
            timber.log.Timber.tag("LogConstant");
            timber.log.Timber.w("Cannot write to log file");
        } catch (OutOfMemoryError e) {
            timber.log.Timber.tag("LogConstant");
            timber.log.Timber.w("Out of memory when writing log file");
        }
    }
}
