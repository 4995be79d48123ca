/*
 * Implements a small version of the platform's background-task pattern on a FutureTask.
 * executeOnExecutor runs onPreExecute, wraps doInBackground in the future and submits it. When the
 * future completes, done posts onPostExecute to the main looper unless the task is cancelled by
 * then. Cancellation is a volatile flag plus FutureTask.cancel; both progress and results check
 * the flag.
 */
package org.bralalio.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Runs doInBackground on an executor thread. onPreExecute runs on the thread that calls execute;
 * onProgressUpdate and onPostExecute are delivered on the main looper, whichever thread started
 * the task. A cancelled task gets no onPostExecute.
 */
public abstract class AsyncTask<Params, Progress, Result> {
	/**
	 * Holds two threads; execute does not use it, so only callers of executeOnExecutor do.
	 */
	public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2);

	/**
	 * Reuses idle threads and otherwise creates a new one, so tasks run from execute never wait
	 * for each other.
	 */
	private static final ExecutorService DEFAULT_EXECUTOR = Executors.newCachedThreadPool();
	/**
	 * Every delivery to onProgressUpdate and onPostExecute goes through this handler.
	 */
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Written by cancel on any thread and read on the main thread before delivery.
	 */
	private volatile boolean mCancelled = false;
	private volatile FutureTask<Result> mFuture;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onPostExecute(Result result) {
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(DEFAULT_EXECUTOR, params);
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
		// Runs synchronously before submission, so it has finished before doInBackground starts.
		onPreExecute();
		mFuture = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() {
				return doInBackground(params);
			}
		}) {
			@Override
			protected void done() {
				try {
					// The future is complete here, so get does not block.
					final Result result = get();
					sMainHandler.post(new Runnable() {
						@Override
						public void run() {
							// Checked again on the main thread, so a cancel that comes after
							// doInBackground has returned but before the post runs still
							// suppresses onPostExecute.
							if (!AsyncTask.this.isCancelled()) {
								onPostExecute(result);
							}
						}
					});
				} catch (InterruptedException | CancellationException e) {
				} catch (ExecutionException e) {
					// A failure inside doInBackground is rethrown on the completing thread, not on
					// the main looper, and onPostExecute is not called.
					throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
				}
			}
		};
		exec.execute(mFuture);
		return this;
	}

	protected final void publishProgress(final Progress... values) {
		// Checked only when posting, so values already posted can still arrive after a cancel.
		if (!isCancelled()) {
			sMainHandler.post(new Runnable() {
				@Override
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	public final boolean isCancelled() {
		return mCancelled;
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set even before execute: mFuture is then null, cancel returns false, but a
		// later run never delivers onPostExecute.
		mCancelled = true;
		return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
	}
}
