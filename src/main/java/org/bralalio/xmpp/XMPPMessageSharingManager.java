/*
 * Runs message sharing tasks on a lazily created shared thread pool, so several shares proceed in
 * the background at once.
 */
package org.bralalio.xmpp;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class XMPPMessageSharingManager {
    private static XMPPMessageSharingManager INSTANCE;

    private LinkedBlockingQueue<Runnable> mMessageSharingTaskQueue;
    private ThreadPoolExecutor mExecutorPool;

    public static XMPPMessageSharingManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new XMPPMessageSharingManager();
        }

        return INSTANCE;
    }

    public XMPPMessageSharingManager() {
        // No bound, so a share is queued, never rejected, while the 3 threads are busy.
        mMessageSharingTaskQueue = new LinkedBlockingQueue<Runnable>();
        ThreadFactory threadFactory = Executors.defaultThreadFactory();
        // Because the queue is unbounded, the pool stays at its 3 core threads; the maximum of 6
        // and the 30 second keep-alive concern only threads above the core size.
        mExecutorPool = new ThreadPoolExecutor( 3, 6, 30, TimeUnit.SECONDS, mMessageSharingTaskQueue, threadFactory);
    }

    public void addToTaskQueue(XMPPMessageSharingThread messageSharingTask) {
        // After shutdown, getInstance still returns this same object, and tasks handed to this
        // method are dropped without error.
        if( mExecutorPool != null && !mExecutorPool.isShutdown() ) {
            mExecutorPool.execute(messageSharingTask);
        }
    }

    public void shutdown() {
        mExecutorPool.shutdown();
        mMessageSharingTaskQueue = null;
    }
}
