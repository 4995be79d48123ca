/*
 * Runs one on-demand liveness check of an authenticated XMPP TCP connection on its own
 * single-thread executor and reports failure to a listener. Callers enable it, register a
 * PingServerFailed listener, and then call startPingServer. The runnable pings up to TRIES times,
 * and the executor is shut down after the round, so each instance serves one check.
 */
package org.bralalio.xmpp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.ping.PingManager;

import timber.log.Timber;

/**
 * Ping Server to ensure the connection between server and UserAgent is alive enough
 */
public class XMPPConnectionPingManager {
    private XMPPTCPConnection xmppTCPConnection;
    private int connectionCounter;
    private ExecutorService executorService;

    // In milliseconds, as PingManager.pingMyServer takes it.
    private int pingTimeOut = 3000;
    private int TRIES = 2;
    private boolean enable = false;

    private PingServerFailed pingFailedListener;

    private final Runnable pingServerRunnable = new Runnable() {
        @Override
        public void run() {
            Timber.i("Ping server task run");
            pingServer();
        }
    };

    private XMPPConnectionPingManager( XMPPTCPConnection xmppTcpConnection , int counter ) {
        this.xmppTCPConnection = xmppTcpConnection;
        this.connectionCounter = counter;

        executorService = Executors.newSingleThreadScheduledExecutor(new XMPPExecutorThreadFactory( this.connectionCounter, "Instant Ping"));
    }

    /**
     * Builds a new manager on every call; the counter is passed to the executor's thread factory.
     */
    public static XMPPConnectionPingManager getInstance( XMPPTCPConnection xmppTcpConnection , int counter ) {
        return new XMPPConnectionPingManager( xmppTcpConnection , counter );
    }

    public void registerPingFailedListener( PingServerFailed pFailed ) {
        this.pingFailedListener = pFailed;
    }

    public void setEnable( boolean enable ) {
        this.enable = enable;
    }

    public void startPingServer() {
        schedulePingServerTask();
    }

    public void setPingTimeout( int timeout ) {
        this.pingTimeOut = timeout;
    }

    private synchronized void schedulePingServerTask() {
        if( enable )
            executorService.execute( pingServerRunnable );
    }

    private synchronized void pingServer() {
        // With no connection, while disabled or before authentication, this returns silently: the
        // listener is not called and the executor stays open.
        if( this.xmppTCPConnection == null || !enable || !xmppTCPConnection.isAuthenticated())
            return ;

        PingManager pingManager = PingManager.getInstanceFor(this.xmppTCPConnection);
        pingManager.setPingInterval(-1); //Disable the auto ping
        boolean res = false;

        // Stops at the first success, and a NotConnectedException counts as a failed try. Example:
        // false and then true ends with res true and no callback.
        for ( int i = 0; i < TRIES; i++ ) {
            try {
                res = pingManager.pingMyServer( false , pingTimeOut );
            } catch (SmackException.NotConnectedException e) {
                Timber.e("Ping XMPP Server is failed! %d time", i + 1 );
                res = false;
            }

            if( res ) {
                break;
            }
        }

        if( !res ) {
            // Needs a registered listener; it is called once per round, and only after every try
            // has failed.
            pingFailedListener.onPingFailed();
        }

        stopPingServerTask();
    }

    private void stopPingServerTask() {
        Timber.i("Finish ping task!");
        if( executorService != null && !executorService.isShutdown() ) {
            executorService.shutdown();
        }
    }

    interface PingServerFailed {
        void onPingFailed();
    }
}
