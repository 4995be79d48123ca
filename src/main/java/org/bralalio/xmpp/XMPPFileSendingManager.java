package org.bralalio.xmpp;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Shared pool for file-sending tasks. It has 2 core threads, and further tasks wait in its queue.
 */
public class XMPPFileSendingManager {
	private static XMPPFileSendingManager INSTANCE;
	private ThreadPoolExecutor mExecutorPool;
	private LinkedBlockingQueue<Runnable> mFileSendingTaskQueue = new LinkedBlockingQueue<Runnable>();
	
	public static XMPPFileSendingManager getInstance(){
		if (INSTANCE == null) {
			INSTANCE = new XMPPFileSendingManager();
		}
		return INSTANCE;
	}
	
	public XMPPFileSendingManager(){
		ThreadFactory threadFactory = Executors.defaultThreadFactory();
		// Tasks queue once 2 threads are busy. The queue has no bound, so no task is rejected.
		mExecutorPool = new ThreadPoolExecutor(2, 6, 180, TimeUnit.SECONDS, mFileSendingTaskQueue, threadFactory);
	}
	
	public void addToTaskQueue(XMPPFileSendingThread sendingFileTask){
		// Tasks are silently dropped after shutdown.
		if (mExecutorPool == null || mExecutorPool.isShutdown()) return;
		mExecutorPool.execute(sendingFileTask);
	}
	
	public void shutdown() {
		mExecutorPool.shutdown();
		// The executor keeps its own reference to the queue, so clearing this field does not
		// affect tasks already queued.
		mFileSendingTaskQueue = null;
	}
}
