package org.bralalio.xmpp;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class XMPPMessageSharingManager {
    private static XMPPMessageSharingManager INSTANCE;

    private ArrayBlockingQueue<Runnable> mMessageSharingTaskQueue;
    private ThreadPoolExecutor mExecutorPool;

    public static XMPPMessageSharingManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new XMPPMessageSharingManager();
        }

        return INSTANCE;
    }

    public XMPPMessageSharingManager() {
        mMessageSharingTaskQueue = new ArrayBlockingQueue<Runnable>(3);
        ThreadFactory threadFactory = Executors.defaultThreadFactory();
        mExecutorPool = new ThreadPoolExecutor( 3, 6, 30, TimeUnit.SECONDS, mMessageSharingTaskQueue, threadFactory);
    }

    public void addToTaskQueue(XMPPMessageSharingThread messageSharingTask) {
        if( mExecutorPool != null && !mExecutorPool.isShutdown() ) {
            mExecutorPool.execute(messageSharingTask);
        }
    }

    public void shutdown() {
        mExecutorPool.shutdown();
        mMessageSharingTaskQueue = null;
    }
}
