/*
 * Makes daemon threads, which do not keep the process alive. With name "x" and counter 3 they are
 * named "x 0 (3)", "x 1 (3)" and so on. newThread is synchronized, so concurrent calls never share
 * a count.
 */
package org.bralalio.xmpp;

import java.util.concurrent.ThreadFactory;

/**
 * Names each thread after the task name, a running count and the connection counter.
 */
public class XMPPExecutorThreadFactory implements ThreadFactory {
    private final int connectionCounter;
    private final String name;
    private int count = 0;

    public XMPPExecutorThreadFactory(int connectionCounter, String name) {
        this.connectionCounter = connectionCounter;
        this.name = name;
    }

    @Override
    public synchronized Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + " " + count++ + " (" + connectionCounter + ")");
        thread.setDaemon(true);
        return thread;
    }
}
