/*
 * Keeps one shared Smack XMPP connection for the app's chat: it logs in, runs a connection state
 * machine, stores incoming and outgoing chat, roster and conference data in the database for the
 * current profile, and reports each change through abstract callbacks that a subclass implements.
 * Callers ask for a state through requestConnectionState, which runs a connect, close or reconnect
 * on a new background thread. After a successful login, connectServer registers the stanza,
 * roster, receipt, ack, invitation and ping listeners on the connection. The connection, roster,
 * room cache and state are static, so every instance works on the same ones, while listener
 * references belong to each instance and are removed before they are registered again. A close in
 * progress is tracked in mClosingThread, and every login waits for it first; each message's stanza
 * id is stored as its database pid, which is how acks, receipts and timeouts find the row later.
 */
package org.bralalio.xmpp;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.bralalio.BralalioManager;
import org.bralalio.LinphoneActivity;
import org.bralalio.ProfileManager;
import org.bralalio.R;
import org.bralalio.XMPPChatFragment;
import org.bralalio.XMPPSharedPreferences;
import org.bralalio.events.XMPPRosterEvent;
import org.bralalio.util.ImageResizer;
import org.bralalio.xmpp.DAO.XMPPChatConstants;
import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.model.XMPPChatMessage;
import org.bralalio.xmpp.model.XMPPConference;
import org.bralalio.xmpp.model.XMPPContactBase;
import org.bralalio.xmpp.model.XMPPRoster;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.PresenceListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterGroup;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.roster.RosterLoadedListener;
import org.jivesoftware.smack.roster.packet.RosterPacket;
import org.jivesoftware.smack.sm.predicates.ForEveryMessage;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MUCAffiliation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.packet.Destroy;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jivesoftware.smackx.xevent.MessageEventNotificationListener;
import org.jivesoftware.smackx.xevent.packet.MessageEvent;
import org.jxmpp.util.XmppStringUtils;

import timber.log.Timber;

/**
 * Implement XMPP communication method
 *
 */
public abstract class XMPPSmackImpl {

    /**
     * Reason passed to onDisconnected when a server ping fails; like any reason other than
     * REQUESTED_DISCONNECT_COMPLETE, it makes onDisconnected ask for Online again.
     */
    private static final String PING_SERVER_FAILED = "Ping server failed";
    /**
     * Reason used after a requested disconnect; onDisconnected compares its argument with this
     * exact text and, on a match, does not log in again.
     */
    private static final String REQUESTED_DISCONNECT_COMPLETE = "Requested disconnect complete";
    /**
     * Values for the type argument of sendMessage(String, String, int): 0 sends a one-to-one chat
     * message with a delivery receipt request, 1 sends a groupchat message without one.
     */
    public  static final int XMPP_MESSAGE_TYPE_SINGLE = 0;
    public  static final int XMPP_MESSAGE_TYPE_CONFERENCE = 1;

    /**
     * State shared by every instance. It starts Offline, is written under the class lock by
     * updateConnectionState and destroyConnection, and requestConnectionState reads it to choose a
     * transition.
     */
    protected static XMPPConnectionState mConnectionState = XMPPConnectionState.Offline;
    /**
     * Static, so a new manager reuses the previous manager's connection until connectServer builds
     * a new one, which happens when this is null or reconnection_required is set.
     */
    private static AbstractXMPPConnection mXMPPConnection;
    /**
     * Roster of the current connection; registerRosterListener sets it after login and the close
     * thread of destroyConnection clears it.
     */
    private static Roster mRoster;
    /**
     * Joined or created rooms, keyed by room JID and created on first use by cacheConferenceRoom;
     * getNicknameFromRoom reads our nickname from here to tell our own room traffic apart from
     * others'.
     */
    private static Hashtable<String, MultiUserChat> mCacheConferenceRoom;
    // The latest requested close of the connection, which every manager shares: a login waits for it.
    private static volatile Thread mClosingThread;

    protected Context mContext;
    /**
     * Account data, presence mode and status message are read from these preferences at each login
     * and presence change.
     */
    protected XMPPSharedPreferences mXMPPPrefs;
    /**
     * Each listener is kept so that the next registration, or removeConnectionListeners, can
     * remove exactly the instance that was added before, instead of adding a second copy that
     * would handle every event twice.
     */
    private RosterListener mRosterListener;
    private StanzaListener mParticipantListener;
    private StanzaListener mIQListener;
    private StanzaListener mPresencePacketListener;
    private StanzaListener mMessagePacketListener;
    private StanzaListener mDefaultSendingPacketListener;
    private StanzaFilter mAckPredicateFilter;
    private StanzaListener mStanzaAckListener;
    private StanzaListener mMessageSendingListener;
    private InvitationListener mMUCInvitationListener;
    private ConnectionListener mConnectionListener;
    private RosterLoadedListener mRosterLoadedListener;
    private MessageEventNotificationListener mMsgEventNotificationListener;
    private PingManager mPingManager;
    private ReceiptReceivedListener mReceiptReceivedListener;
    /**
     * Set by registerPingServerListener, so removeConnectionListeners calls
     * ServerPingWithAlarmManager.onDestroy only after this manager's own onCreate.
     */
    private boolean mServerPingWithAlarmManagerCreated = false;
    /**
     * When true, connectServer builds a new connection instead of reusing the static one. It
     * starts true, so the first login always builds one. It is set again after a requested close,
     * a Disconnected request, a socket timeout during login or a failed verification ping, and
     * initXMPPConnection clears it.
     */
    private boolean reconnection_required = true;

    private Queue<Message> mOutgoingMessageQueue;
    private Queue<Message> mOfflineMessageQueue;

    /**
     * Reason for the last disconnect. Every state change passes it to onXMPPConnectionChanged, and
     * it is cleared when the state becomes Online or Connecting.
     */
    private String mLastError;
    /**
     * Background thread now carrying out a requested transition; updateConnectingThread interrupts
     * it before a new one takes its place.
     */
    private Thread mConnectingThread;
    /**
     * Guards mConnectingThread only.
     */
    private final Object mConnectingThreadMutex = new Object();
    /**
     * Serialises building, logging in, closing and disconnecting the shared connection, so a close
     * never runs in the middle of a login.
     */
    private final Object mConnectDisconnectMutex = new Object();

    /**
     * Placeholder contacts for incoming subscription requests. The presence listener writes them,
     * and a single consumer task in handleIncomingSubscribe drains them.
     */
    protected BlockingQueue<XMPPRoster> waitingFriendRequests = new LinkedBlockingQueue<XMPPRoster>();
    /**
     * Becomes true once the consumer task exists, so later requests are only enqueued.
     */
    protected AtomicBoolean friendRequestBarrier = new AtomicBoolean(false);
    /**
     * Future of the consumer task. Cancelling it with interruption ends its loop through the
     * InterruptedException thrown by take().
     */
    protected Future friendRequestFuture;
    /**
     * While true, connectServer refuses to log in, and subscription requests are neither queued
     * nor stored.
     */
    protected AtomicBoolean isRestartPending = new AtomicBoolean(false);
    // Set when the manager is destroyed: it then requests and changes nothing more.
    private volatile boolean mDestroyed = false;

    /**
     * Constructor of XMPPSmackImpl
     *
     * @param _context context of Linphone
     */
    public XMPPSmackImpl(Context _context) {
        Timber.tag(XMPPSmackImpl.class.getName());
        mContext = _context;
        mXMPPPrefs = XMPPSharedPreferences.instance(_context);
    }

    /**
     * Casts the shared connection to the TCP type, which offers stream management and instant
     * shutdown; a connection not yet built gives null.
     */
    private static XMPPTCPConnection getXMPPTCPConnection() {
        return (XMPPTCPConnection) mXMPPConnection;
    }

    // Initiate XMPPConnection.
    private synchronized void initXMPPConnection() {
        // Asks the provider for a connection built from the preferences and stores it in the
        // static field. Clearing reconnection_required lets later connectServer calls reuse it.
        // The provider may return null, which connectServer checks right after this call.
        XMPPConnectionProvider provider = XMPPConnectionProvider.getInstance(mXMPPPrefs);
        mXMPPConnection = provider.initXmppConnection(mContext);
        reconnection_required = false;
    }

    /**
     * Connect to Server
     *
     * @return true if connects to server successfully , otherwise is false
     */
    private boolean connectServer() {
        // Login path of every connect thread. It first waits for any close under way, so the login
        // runs on a new connection rather than one being torn down. An interrupt during that wait
        // gives false, which the caller reports as Disconnected.
        if (!awaitClose(mClosingThread)) return false;
        synchronized (mConnectDisconnectMutex) {
            // The connection of a destroyed manager may already be the next manager's, and during
            // a restart the account is already the next profile's.
            if (mDestroyed || isRestartPending.get()) return false;
            // init a XMPPConnection if needed
            if (mXMPPConnection == null || reconnection_required) {
                // Both a null connection and reconnection_required lead here. For example, after a
                // requested close reconnection_required is true, so the connection being shut by
                // the close thread is never logged in again.
                initXMPPConnection();
                if (mXMPPConnection == null) return false;
            }

            // Listeners are registered only after an authenticated login, because the roster,
            // receipt and ack managers need the logged-in connection. Each register method first
            // removes the instance it added the previous time.
            if (tryToConnectServer()) {
                if (mXMPPConnection.isAuthenticated()) {
                    // register roster listener
                    registerRosterListener();

                    // register other listeners if XMPP connected and authenticated
                    registerPresenceListener();
                    registerReceiptReceivedListener();
                    registerAckPredicateListener();
                    registerStanzaAckListener();
                    registerMessageListener();
                    registerMUCInvitationListener();
                    registerPingServerListener();
                    registerMessageEventNotification();
                    // Refreshes the conference rows in the database. It sends one room info
                    // request per hosted room, so this thread stays busy until all of them have
                    // been answered.
                    getAllPublicRooms();
                }

                return true;
            }

            return false;
        }
    }

    // Try to connect to server
    // do login if not yet authenticated
    // return true if connected
    private boolean tryToConnectServer() {
        // An already logged-in connection is shut down at once without sending anything, so the
        // attempt below always performs a fresh connect and login.
        if (mXMPPConnection.isConnected() && mXMPPConnection.isAuthenticated())
            getXMPPTCPConnection().instantShutdown();

        // Three attempts in all, with a 2000 ms pause after each failure, the last one included. A
        // server that never answers keeps this thread here for about 6 seconds, plus the time the
        // failed attempts take, before false is returned.
        int maxRetry = 3;
        do {
            try {
                // The connection listener is registered before connect, so its connected and
                // authenticated callbacks move the state to Connected and Online during this very
                // attempt.
                registerConnectionListener();
                if (!mXMPPConnection.isConnected())
                    mXMPPConnection.connect();
                // Stream management is switched on after connect but before login, where it is
                // negotiated. The ack predicate and ack listener registered later only work with
                // it.
                getXMPPTCPConnection().setUseStreamManagement(true);
                Timber.i("XMPP Connection", "Connect to " + mXMPPConnection.getHost());
                if (!mXMPPConnection.isAuthenticated()) {
                    mXMPPConnection.login();
                    Timber.i("XMPP Connection Login", "Login in as " + mXMPPConnection.getUser());
                    Timber.d("Is support stream management : %b", getXMPPTCPConnection().isSmAvailable());
                    Timber.d("Is enable stream management : %b", getXMPPTCPConnection().isSmEnabled());
                }
                // Sends the configured presence. Presence.Mode.valueOf throws
                // IllegalArgumentException when the stored value names no mode. None of the
                // catches below handle it, so it reaches the connect thread's handler and is
                // treated as a disconnect.
                setStatusFromConfig();
                return true;
            } catch (XMPPException e) {
                Timber.e("tryToConnectServer : XMPPException" + e.getMessage());
            } catch (SmackException e) {
                Timber.e("tryToConnectServer : SmackException" + e.getMessage());
                e.printStackTrace();
                // Only a failure whose message mentions SocketTimeoutException forces a new
                // connection at the next connectServer and shows the network failure dialog. Other
                // Smack failures retry on the same connection.
                if (e.getMessage().contains("SocketTimeoutException")) {
                    reconnection_required = true;
                    if (LinphoneActivity.isInstanciated())
                    LinphoneActivity.instance().showNetworkFailureDialog();
                }
            } catch (IOException e) {
                Timber.e("tryToConnectServer : IOException" + e.getMessage());
            }

            // An interrupt from updateConnectingThread, when a newer transition takes over, ends
            // the retries at once.
            if (Thread.currentThread().isInterrupted()) {
                return false;
            }

            try {
                // The pause can be interrupted too; an interrupt during it ends the attempts with
                // false.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return false;
            }
        } while (--maxRetry > 0);
        return false;
    }

    private void closeConnection() {
        // Sends an unavailable presence as part of the disconnect, so contacts see the user go
        // offline. Any failure, including a connection that was never built, is only logged.
        synchronized (mConnectDisconnectMutex) {
            try {
                getXMPPTCPConnection().disconnect(new Presence(Presence.Type.unavailable));
                Timber.d("**************** XMPP Connection : %s ***************", "Closed");
            } catch (Exception e) {
                Timber.e(" Can't close XMPP Connection");
            }
        }
    }

    private void disconnectAndRemoveListeners() {
        // Removes the roster listener and the connection listeners before disconnecting, so this
        // manager's connectionClosed callback does not run for this close and does not start the
        // automatic new login of onDisconnected. Used for requested disconnects, for reconnects
        // from Connected and for the close after destroyConnection.
        synchronized (mConnectDisconnectMutex) {
            try {
                if (mXMPPConnection != null) {
                    Timber.d("**************** XMPP Disconnect ***************");
                    if (mRoster != null && mRosterListener != null) {
                        mRoster.removeRosterListener(mRosterListener);
                    }

                    removeConnectionListeners();
                    getXMPPTCPConnection().disconnect();
                }
            } catch (Exception e) {
                Timber.e("Can't disconnect from XMPP Server");
            }
        }
    }

    /**
     * Undoes the registrations that connectServer and tryToConnectServer made on the shared
     * connection, using the stored listener instances. The receipt and message event listeners are
     * not touched here; their register methods replace them at the next login.
     */
    private void removeConnectionListeners() {
        try {
            // The alarm-based ping is stopped only if this manager started it.
            if (mServerPingWithAlarmManagerCreated) {
                ServerPingWithAlarmManager.onDestroy();
                mServerPingWithAlarmManagerCreated = false;
            }

            if (mXMPPConnection != null) {
                if (mConnectionListener != null)
                    mXMPPConnection.removeConnectionListener(mConnectionListener);
                if (mPresencePacketListener != null)
                    mXMPPConnection.removeAsyncStanzaListener(mPresencePacketListener);
                if (mMessagePacketListener != null)
                    mXMPPConnection.removeSyncStanzaListener(mMessagePacketListener);
                if (mParticipantListener != null)
                    mXMPPConnection.removeAsyncStanzaListener(mParticipantListener);
                if (mDefaultSendingPacketListener != null)
                    mXMPPConnection.removePacketSendingListener(mDefaultSendingPacketListener);
                if (mMessageSendingListener != null)
                    mXMPPConnection.removeAsyncStanzaListener(mMessageSendingListener);
                if (mMUCInvitationListener != null)
                    MultiUserChatManager.getInstanceFor(mXMPPConnection).removeInvitationListener(mMUCInvitationListener);
            }

            // Removes every ack predicate and ack listener of the connection, not only this
            // manager's. registerAckPredicateListener and registerStanzaAckListener add them again
            // after the next login.
            getXMPPTCPConnection().removeAllRequestAckPredicates();
            getXMPPTCPConnection().removeAllStanzaAcknowledgedListeners();
        } catch (Exception e) {
            Timber.e("Can't remove connection listeners");
        }
    }

    /**
     * Waits without a time limit for the given close thread; null means there is nothing to wait
     * for. Returns false only when the waiting thread is interrupted, which connectServer treats
     * as giving up on the login.
     */
    private static boolean awaitClose(Thread thread) {
        try {
            if (thread != null) thread.join();
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /**
     * This manager requests and changes nothing more; its connection is closed after the close
     * under way, before another manager logs in.
     */
    protected void destroyConnection() {
        // The flag and the shared state change together under the class lock, the same lock
        // updateConnectionState takes before it writes the state, so no transition of this manager
        // can land after Offline has been set here.
        synchronized (XMPPSmackImpl.class) {
            mDestroyed = true;
            mConnectionState = XMPPConnectionState.Offline;
        }
        // Close threads are chained: each new one joins the one before it before it disconnects.
        // Closes therefore run one after another, and a login that waits on mClosingThread waits
        // for all of them. The shared roster is cleared once the disconnect is done.
        final Thread previous = mClosingThread;
        mClosingThread = new Thread() {
            public void run() {
                awaitClose(previous);
                disconnectAndRemoveListeners();
                mRoster = null;
            }
        };
        mClosingThread.start();
    }

    public boolean isAuthenticated() {
        // All four conditions must hold: the state may still say Online after the socket has
        // dropped, and the socket may be up before login. sendMessage, sendUserLocation and
        // resendMessage check this before sending.
        return mXMPPConnection != null && mConnectionState == XMPPConnectionState.Online
                && mXMPPConnection.isConnected() && mXMPPConnection.isAuthenticated();
    }

    private void setStatusFromConfig() {
        // Publishes available presence with the mode and status message from the preferences. The
        // stored mode must be the exact name of a Presence.Mode constant, such as away or dnd.
        Presence presence = new Presence(Presence.Type.available);
        Presence.Mode mode = Presence.Mode.valueOf(mXMPPPrefs.getPresenceStatus());
        presence.setMode(mode);
        presence.setStatus(mXMPPPrefs.getPresenceStatusMessage());
        sendPacket(presence);
    }

    /**
     * Request to change connection state to new State
     *
     * @param new_state the requested connection state
     */
    protected synchronized void requestConnectionState(final XMPPConnectionState new_state) {
        // Entry point of the state machine. It is synchronized, so requests are decided one at a
        // time, but the work runs on new threads. A request for the current state, or from a
        // destroyed manager, is ignored. Disconnecting and Connecting are set here, before the
        // thread starts, so that the next request already sees them.
        Timber.d("Request Connection State from " + mConnectionState + " -> " + new_state);
        if (new_state == mConnectionState || mDestroyed) return;

        switch (new_state) {
            case WaitingForRetry:
            case WaitingForNetwork:
                // A waiting state is only recorded; nothing is connected or closed. From
                // Connecting or Disconnecting this request is refused and logged.
                switch (mConnectionState) {
                    case WaitingForRetry:
                    case WaitingForNetwork:
                    case Disconnected:
                    case Connected:
                    case Online: {
                        Thread thread = new Thread() {
                            public void run() {
                                updateConnectingThread(this);

                                updateConnectionState(new_state);

                                finishConnectingThread();
                            }
                        };

                        thread.start();
                        break;
                    }
                    default:
                        Timber.e("Cannot change from " + mConnectionState + " -> " + new_state);
                        break;
                }
                break;

            // Disconnected is honoured from any state. The connection is dropped with its
            // listeners removed, and onDisconnected receives REQUESTED_DISCONNECT_COMPLETE, so it
            // sets Disconnected without asking for Online again.
            case Disconnected: {
                // Disconnect
                Thread thread = new Thread() {
                    public void run() {
                        updateConnectingThread(this);

                        updateConnectionState(XMPPConnectionState.Disconnecting);
                        disconnectAndRemoveListeners();
                        // The next Online request will then build a new connection instead of
                        // reusing this one.
                        reconnection_required = true;
                        onDisconnected(REQUESTED_DISCONNECT_COMPLETE);

                        finishConnectingThread();
                    }
                };
                thread.start();
                break;
            }

            case Offline:
                // From a waiting state, Offline is only recorded. From an active state, the
                // connection is closed on mClosingThread, which a later login joins before it
                // starts.
                switch (mConnectionState) {
                    case WaitingForRetry:
                    case WaitingForNetwork: {
                        Thread thread = new Thread() {
                            public void run() {
                                updateConnectingThread(this);

                                updateConnectionState(XMPPConnectionState.Offline);

                                finishConnectingThread();
                            }
                        };

                        thread.start();
                        break;
                    }
                    case Connected:
                    case Connecting:
                    case Disconnected:
                    case Online:
                        // Disconnect
                    {
                        // Set at once, so that a login asked for next starts after this close,
                        // on a new connection: the login waits for this thread.
                        updateConnectionState(XMPPConnectionState.Disconnecting);
                        reconnection_required = true;
                        mClosingThread = new Thread() {
                            public void run() {
                                // A requested close is no connection loss to recover from.
                                removeConnectionListeners();
                                closeConnection();
                                // A login requested while this close was running has already moved
                                // the state to Connecting. Offline is set only if nothing else
                                // happened meanwhile, so that login is not reported as offline.
                                if (mConnectionState == XMPPConnectionState.Disconnecting) {
                                    updateConnectionState(XMPPConnectionState.Offline);
                                }
                            }
                        };
                        mClosingThread.start();
                        break;
                    }
                    default:
                        break;
                }
                break;

            case Online:
                // From an idle or waiting state, Online starts a fresh login; from Connected, the
                // connection is first dropped and then logged in again. A failed connectServer is
                // reported as Disconnected, which does not by itself start another attempt.
                switch (mConnectionState) {
                    case WaitingForRetry:
                    case WaitingForNetwork:
                    case Disconnecting:
                    case Offline:
                    case Disconnected:
                        // Connect
                    {
                        // Set at once, so that a second request finds the login under way.
                        updateConnectionState(XMPPConnectionState.Connecting);
                        Thread thread = new Thread() {
                            public void run() {
                                updateConnectingThread(this);
                                try {
                                    if (!connectServer()) {
                                        updateConnectionState(XMPPConnectionState.Disconnected);
                                    }
                                } catch (IllegalArgumentException e) {
                                    // An IllegalArgumentException, such as the one from an unknown
                                    // presence mode name, goes to onDisconnected, which sets
                                    // Disconnected and asks for Online again. The return still
                                    // runs the finally block, so the tracked thread is cleared.
                                    onDisconnected(e);
                                    return;
                                } finally {
                                    finishConnectingThread();
                                }
                            }
                        };
                        thread.start();
                        break;
                    }
                    case Connecting:
                        // A login is under way: another one on the same connection would break both.
                        break;
                    case Connected:
                        // Reconnect
                    {
                        Thread thread = new Thread() {
                            public void run() {
                                updateConnectingThread(this);
                                try {
                                    // Listeners are removed before the disconnect, so this close
                                    // does not trigger onDisconnected. connectServer then connects
                                    // the same connection object again unless
                                    // reconnection_required is set.
                                    disconnectAndRemoveListeners();
                                    if (!connectServer()) {
                                        updateConnectionState(XMPPConnectionState.Disconnected);
                                    }
                                } catch (IllegalArgumentException e) {
                                    onDisconnected(e);
                                    return;
                                } finally {
                                    finishConnectingThread();
                                }
                            }
                        };
                        thread.start();
                        break;
                    }
                    default:
                        break;
                }
                break;

            default:
                Timber.e("Cannot change connection state from " + mConnectionState + " -> " + new_state);
                break;
        }
    }

    /**
     * Makes the new transition thread the tracked one. A previous thread still running is
     * interrupted and given up to 500 ms to finish; after that the new one goes on anyway, while
     * mConnectDisconnectMutex keeps login and disconnect from running together.
     */
    private void updateConnectingThread(Thread new_thread) {
        synchronized (mConnectingThreadMutex) {
            if (mConnectingThread != null) {
                try {
                    Timber.d("updateConnectingThread: old thread is still running, need to kill it before created a new one");
                    mConnectingThread.interrupt();
                    mConnectingThread.join(500);
                } catch (InterruptedException e) {
                    Timber.d("ConnectingThread failed to join %s", e.getLocalizedMessage());
                }
            }

            mConnectingThread = new_thread;
        }
    }

    /**
     * Clears the tracked thread when a transition thread ends, whether it succeeded or failed.
     */
    private void finishConnectingThread() {
        synchronized (mConnectingThreadMutex) {
            mConnectingThread = null;
        }
    }

    /**
     * The only place where the state changes. It is synchronized on the instance, and the write
     * also takes the class lock and checks mDestroyed again, because destroyConnection may run
     * between the first check and the write.
     */
    private synchronized void updateConnectionState(XMPPConnectionState new_state) {
        if (mDestroyed) return;
        // Dismisses the network failure dialog when the connection is back.
        if (new_state == XMPPConnectionState.Online || new_state == XMPPConnectionState.Connected) {
            // Connection is back, hide the network failure dialog
            if (LinphoneActivity.isInstanciated())
                LinphoneActivity.instance().dismissNetworkFailureDialog();
        }
        // A new login or a success clears the stored error, so a reason reported later belongs to
        // the latest failure only.
        if (new_state == XMPPConnectionState.Online || new_state == XMPPConnectionState.Connecting) {
            mLastError = null;
        }
        Timber.d("UpdateConnectionState from " + mConnectionState + "-> " + new_state + "(Last reason:%s)", mLastError);
        // An update to the same state sends no callback and no roster refresh.
        if (new_state != mConnectionState) {
            // The state is shared: a manager destroyed meanwhile leaves it to the next one.
            synchronized (XMPPSmackImpl.class) {
                if (mDestroyed) return;
                mConnectionState = new_state;
            }

            // Update Roster if connection state is changed to Online
            if (mRoster != null && new_state == XMPPConnectionState.Online) {
                // On every move to Online, each roster entry is written to the database with its
                // current presence and a ROSTER_UPDATED event is raised. Then the roster is
                // reloaded from the server, and the roster listeners report whatever the reload
                // changes.
                for (RosterEntry entry : mRoster.getEntries()) {
                    XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().updateRosterInfo(
                            convertRosterEntry2XMPPRoster(entry),
                            ProfileManager.getInstance(mContext).getCurrentProfile().profileId
                    );
                    onXMPPRosterChanged(XMPPRosterEvent.Type.ROSTER_UPDATED, entry.getUser(), entry.getName());
                }

                try {
                    mRoster.reload();
                } catch (NullPointerException | SmackException.NotLoggedInException | SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }

            // notice XMPP state has changed
            onXMPPConnectionChanged(mConnectionState, mLastError);


        }
    }

    /**
     * Logs the whole failure, then keeps only the message of its innermost cause. For example, a
     * SmackException caused by an IOException caused by a SocketException is reported with the
     * SocketException's message.
     */
    private void onDisconnected(Throwable reason) {
        Timber.e("OnDisconnected: %s", reason);
        reason.printStackTrace();

        while (reason.getCause() != null) {
            reason = reason.getCause();
        }
        onDisconnected(reason.getLocalizedMessage());
    }

    /**
     * Records the reason and then, on a new thread, sets Disconnected. For any reason other than
     * the exact REQUESTED_DISCONNECT_COMPLETE text it also requests Online, so a lost connection,
     * a closed stream or a failed ping leads to a new login without the user asking.
     */
    private void onDisconnected(String reason) {
        Timber.d("onDisconnected", reason);
        mLastError = reason;
        final String finalReason = reason;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // XMPP disconnect and ready to restart connection
                updateConnectionState(XMPPConnectionState.Disconnected);

                if (!finalReason.equals(REQUESTED_DISCONNECT_COMPLETE)) {
                    requestConnectionState(XMPPConnectionState.Online);
                }
            }
        });
        thread.start();
    }

    /**
     * Send User Location to server
     *
     * @param streetAddress string of User's address
     * @param jid           JID that user want to send
     * @param messageType   XMPPContactBase.Type
     * @return XMPPChatMessage
     */
    public XMPPChatMessage sendUserLocation(String streetAddress, String jid, int messageType, String logString) {
        // Builds the location message; for one-to-one chat only, it also asks for a delivery
        // receipt. messageType is compared with the ordinal of XMPPContactBase.Type. If the
        // receipt request cannot be added, the message still goes out, just without a receipt.
        Message locationMessage = XMPPMessageBuilder.buildLocationMessage(jid, streetAddress, messageType);
        XMPPChatMessage xmppMsg;
        if (messageType == XMPPContactBase.Type.NORMAL_CHAT.ordinal()) {
            try {
                DeliveryReceiptRequest.addTo(locationMessage);
            } catch (Exception e) {
                Timber.w("Cannot add receipt request", e.getMessage());
            }
        }
        // When logged in, the message is sent with the 8000 ms failure timeout and stored as new.
        // Otherwise it is only stored as failed, and resendMessage can send it later. Either way,
        // the stanza id becomes the row's pid.
        if (isAuthenticated()) {
            sendMessageWithTimeout(locationMessage);
            xmppMsg = insertMessageToDB(jid, streetAddress, XMPPChatConstants.OUTGOING, XMPPChatConstants.DS_NEW, locationMessage.getStanzaId(), XMPPChatConstants.TYPE_LOCATION, "", logString);
        } else {
            xmppMsg = insertMessageToDB(jid, streetAddress, XMPPChatConstants.OUTGOING, XMPPChatConstants.DS_FAILED, locationMessage.getStanzaId(), XMPPChatConstants.TYPE_LOCATION, "", logString);
        }

        return xmppMsg;
    }

    private void registerAckPredicateListener() {
        // Remove previous Predicate Filter
        if (mAckPredicateFilter != null)
            getXMPPTCPConnection().removeRequestAckPredicate(mAckPredicateFilter);

        // Request an ack for every message
        mAckPredicateFilter = ForEveryMessage.INSTANCE;

        // ForEveryMessage makes stream management request an ack after every message stanza sent,
        // so the ack listener learns for each message that the server has taken it.
        boolean isActive = getXMPPTCPConnection().addRequestAckPredicate(mAckPredicateFilter);
        Timber.d("is Ack predicate active : %b", isActive);
    }

    /**
     * A delivery receipt from the recipient carries the id of the original stanza, which is the
     * row's pid. The row is set to DS_RECEIVED for the current profile and, when a row was found,
     * the chat gets an update event; receipts for unknown ids change nothing.
     */
    private void registerReceiptReceivedListener() {
        DeliveryReceiptManager dm = DeliveryReceiptManager.getInstanceFor(mXMPPConnection);
        if (mReceiptReceivedListener != null)
            dm.removeReceiptReceivedListener(mReceiptReceivedListener);

        mReceiptReceivedListener = new ReceiptReceivedListener() {
            @Override
            public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza receipt) {
                Timber.d("OnReceiptReceived, got dilivery receipt for %s from %s", receiptId, fromJid);
                XMPPChatMessage msg = XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().updateMessageDeliveryStatusWithReturn(receiptId, XMPPChatConstants.DS_RECEIVED, ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
                if (msg != null) {
                    Timber.d("Update Message id : %d pid = %s", msg.getId(), msg.getPid());
                    onXMPPMessageReceived(msg, XMPPChatFragment.XMPP_MESSAGE_UPDATE);
                }
            } // end of onReceiptReceived
        };
        dm.addReceiptReceivedListener(mReceiptReceivedListener);
    }

    private void registerStanzaAckListener() {
        // Remove previous ack listener
        if (mStanzaAckListener != null)
            getXMPPTCPConnection().removeStanzaAcknowledgedListener(mStanzaAckListener);

        // Create Ack listener
        mStanzaAckListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                // Skip acks of XEP 184 delivery receipts
                if (packet instanceof Message &&
                        !packet.hasExtension("received", "urn:xmpp:receipts")) {
                    // These acks come from the server, so they mark the row as acked; the
                    // recipient's own receipt is handled by the receipt listener. Receipt messages
                    // are acked too, but their ids are not chat rows, so they are skipped above.
                    XMPPChatMessage message = XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().updateOutgoingMessageAsAcked(packet.getStanzaId(), ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
                    onXMPPMessageReceived(message, XMPPChatFragment.XMPP_MESSAGE_UPDATE);
                }
            }
        };

        // Ack listeners fire only while stream management is enabled on the connection.
        getXMPPTCPConnection().addStanzaAcknowledgedListener(mStanzaAckListener);
    }

    /**
     * Replaces this manager's connection listener. Its callbacks drive the state: connected gives
     * Connected and authenticated gives Online. A successful automatic reconnection sends presence
     * again and gives Online, a failed one gives Offline. Any close, normal or on error, goes
     * through onDisconnected and so leads to a new login.
     */
    private synchronized void registerConnectionListener() {
        if (mConnectionListener != null) {
            mXMPPConnection.removeConnectionListener(mConnectionListener);
        }

        mConnectionListener = new ConnectionListener() {
            @Override
            public void reconnectionSuccessful() {
                Timber.d("*************XMPP reconnection successful!****************");
                setStatusFromConfig();
                updateConnectionState(XMPPConnectionState.Online);
            }

            @Override
            public void reconnectionFailed(Exception e) {
                updateConnectionState(XMPPConnectionState.Offline);
                Timber.w("Reconnection is failed");
            }

            @Override
            public void reconnectingIn(int seconds) {
                Timber.i("XMPP reconnect in " + seconds + " seconds");
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                onDisconnected(e);
                Timber.w("XMPP Connection is closed, %s", e.getCause());
            }

            @Override
            public void connectionClosed() {
                onDisconnected("XMPP connection closed normally");
                Timber.w("XMPP Connected is closed!");
            }

            @Override
            public void connected(XMPPConnection connection) {
                Timber.i("XMPP is Connected");

                updateConnectionState(XMPPConnectionState.Connected);

            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                Timber.i("XMPP is authenticated (resumed: %b)", resumed);

                updateConnectionState(XMPPConnectionState.Online);
            }
        };

        mXMPPConnection.addConnectionListener(mConnectionListener);
    }

    private synchronized void registerRosterListener() {
        mRoster = Roster.getInstanceFor(mXMPPConnection);
        // Manual mode keeps Smack from answering subscription requests by itself, so they reach
        // the presence listener and become SUBSCRIBING placeholders instead.
        mRoster.setSubscriptionMode(Roster.SubscriptionMode.manual);
        if (mRosterListener != null) {
            mRoster.removeRosterListener(mRosterListener);
            mRoster.removeRosterLoadedListener(mRosterLoadedListener);
        }
        mRosterListener = new RosterListener() {
            // Belongs to each listener instance: the first entriesAdded batch after registration
            // is stored but raises no ROSTER_ADDED event.
            private boolean first_roster = true;

            // when presence changed give the newest information of roster(user)
            @Override
            public void presenceChanged(Presence presence) {
                try {
                    Timber.d("PresenceChanged(" + presence.getFrom() + ")" + presence);
                    // Presence comes from a full JID with a resource, while the roster is keyed by
                    // bare JID, so the resource is dropped before the lookup. Presence from anyone
                    // not in the roster is ignored.
                    String rID = XmppStringUtils.parseBareJid(presence.getFrom());
                    RosterEntry rosterEntry = mRoster.getEntry(rID);
                    if (rosterEntry != null) {
                        XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().updateRosterInfo(
                                convertRosterEntry2XMPPRoster(rosterEntry),
                                ProfileManager.getInstance(mContext).getCurrentProfile().profileId
                        );
                        onXMPPRosterChanged(XMPPRosterEvent.Type.PRESENCE_CHANGED, rID, rosterEntry.getName());
                    }
                } catch (Exception e) {
                    Timber.w(e.getMessage());
                }
            }

            // when roster is updated give the newest information of roster(user)
            @Override
            public void entriesUpdated(Collection<String> entries) {
                try {
                    Timber.d("entriesUpdated(" + entries + ")");
                    for (String entry : entries) {
                        RosterEntry rosterEntry = mRoster.getEntry(entry);
                        if (rosterEntry != null) {
                            Timber.i("->Roster Status: " + rosterEntry.getStatus());
                            Timber.i("->Roster Subscribe Type: " + rosterEntry.getType());
                            // An entry with subscription none and no pending status is treated as
                            // removed, and its row is deleted.
                            if (rosterEntry.getType() == RosterPacket.ItemType.none && rosterEntry.getStatus() == null) {
                                XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().deleteRosterByID(
                                        entry, ProfileManager.getInstance(mContext).getCurrentProfile().profileId
                                );
                            } else if (rosterEntry.getType() == RosterPacket.ItemType.to) {
                                // Subscription to means we see the contact but the contact does
                                // not see us. Answering subscribed approves the contact's side as
                                // well, and the row is then refreshed.
                                sendPresenceRequest(entry, Presence.Type.subscribed);
                                XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().updateRosterInfo(
                                        convertRosterEntry2XMPPRoster(rosterEntry),
                                        ProfileManager.getInstance(mContext).getCurrentProfile().profileId
                                );
                            } else {
                                XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().updateRosterInfo(
                                        convertRosterEntry2XMPPRoster(rosterEntry),
                                        ProfileManager.getInstance(mContext).getCurrentProfile().profileId
                                );
                            }

                            onXMPPRosterChanged(XMPPRosterEvent.Type.ROSTER_UPDATED, rosterEntry.getUser(), rosterEntry.getName());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // when roster has delete some roster(user)
            @Override
            public void entriesDeleted(Collection<String> entries) {
                try {
                    Timber.d("entriesDeleted(" + entries + ")");
                    for (String entry : entries) {
                        XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().deleteRosterByID(
                                entry, ProfileManager.getInstance(mContext).getCurrentProfile().profileId
                        );
                    }
                    // One ROSTER_DELETED event covers the whole batch, with the JIDs joined by
                    // commas; for example, two JIDs A and B give "A,B".
                    onXMPPRosterChanged(XMPPRosterEvent.Type.ROSTER_DELETED, StringUtils.join(entries, ","), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // when roster has add some roster(user)
            @Override
            public void entriesAdded(Collection<String> entries) {
                try {
                    Timber.d("entriesAdded(" + entries + ")");
                    for (String entry : entries) {
                        RosterEntry rosterEntry = mRoster.getEntry(entry);
                        if (rosterEntry != null) {
                            XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().insertOrReplaceRoster(
                                    convertRosterEntry2XMPPRoster(rosterEntry),
                                    ProfileManager.getInstance(mContext).getCurrentProfile().profileId
                            );
                        }
                    }

                    // The first batch is the initial roster, which onRosterLoaded also stores, so
                    // only later additions are announced.
                    if (!first_roster)
                        onXMPPRosterChanged(XMPPRosterEvent.Type.ROSTER_ADDED, StringUtils.join(entries, ","), null);
                    first_roster = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        mRoster.addRosterListener(mRosterListener);
        mRosterLoadedListener = new RosterLoadedListener() {
            @Override
            public void onRosterLoaded(Roster roster) {
                // Once the roster has loaded, every entry is inserted or replaced in the database,
                // and onXMPPRosterLoaded is called once afterwards.
                for (RosterEntry entry : roster.getEntries()) {
                    XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().insertOrReplaceRoster(
                            convertRosterEntry2XMPPRoster(entry),
                            ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
                }

                onXMPPRosterLoaded();
            }
        };
        mRoster.addRosterLoadedListener(mRosterLoadedListener);
        // registered after login(): the roster may have loaded already
        if (mRoster.isLoaded())
            mRosterLoadedListener.onRosterLoaded(mRoster);
    }

    private synchronized void registerPingServerListener() {
        Timber.i("->Register Ping Server...");

        // Starts the alarm-driven server ping for this connection and sets the ping interval to 5
        // seconds, both as the default for new connections and for this one.
        ServerPingWithAlarmManager.onCreate(mContext);
        ServerPingWithAlarmManager.getInstanceFor(mXMPPConnection).setEnabled(true);
        PingManager.setDefaultPingInterval(5);
        mPingManager = PingManager.getInstanceFor(mXMPPConnection);
        mPingManager.setPingInterval(5);
        mPingManager.registerPingFailedListener(new PingFailedListener() {
            @Override
            public void pingFailed() {
                // On a failed ping, the dialog is shown and a Disconnected request runs on its own
                // thread. onDisconnected then records the ping failure and asks for Online. The
                // two threads run in no fixed order, and each transition interrupts the one before
                // it through updateConnectingThread.
                if (LinphoneActivity.isInstanciated())
                LinphoneActivity.instance().showNetworkFailureDialog();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        requestConnectionState(XMPPConnectionState.Disconnected);
                    }
                });
                thread.start();
                onDisconnected(PING_SERVER_FAILED);
            }
        });

        mServerPingWithAlarmManagerCreated = true;
    }

    public void setPingIntervalTime(final int seconds) {
        // Changes the interval on a separate thread. Before the first login mPingManager is null,
        // and the call does nothing.
        if (mPingManager != null) {
            Thread setPingTimeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    mPingManager.setPingInterval(seconds);
                }
            });
            setPingTimeThread.start();
        }
    }

    private synchronized void registerPresenceListener() {
        // remove presence listener first
        if (mPresencePacketListener != null)
            mXMPPConnection.removeAsyncStanzaListener(mPresencePacketListener);

        // Create a presence listener that reacts to subscribe request
        mPresencePacketListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                try {
                    // Handles every presence stanza: a subscribe request becomes a placeholder
                    // contact, and an unsubscribed from a contact removes that contact on our side
                    // as well. All other presence types are left to the roster listener.
                    Presence p = (Presence) packet;
                    /**    subscribe —   the sender is requesting a subscription
                     *    unsubscribe — the sender wishes to cancel an existing subscription
                     *    subscribed —  the sender has approved a subscription request
                     *    unsubscribed —  the sender has denied or cancelled a subscription
                     **/
                    switch (p.getType()) {
                        case subscribe:
                            handleIncomingSubscribe(p);
                            break;

                        case unsubscribed:
                            // Uses the sender's full JID as given; deleteContact unsubscribes and
                            // removes the roster entry, then raises ROSTER_DELETED.
                            deleteContact(p.getFrom());
                            break;
                    }
                } catch (Exception e) {
                    Timber.e("Failed to process presence listener");
                    Timber.e(e.getMessage());
                }
            }
        };

        mXMPPConnection.addAsyncStanzaListener(mPresencePacketListener, new StanzaTypeFilter(Presence.class));
    }

    private synchronized void registerMessageEventNotification() {
        MessageEventManager msgEventManager = MessageEventManager.getInstanceFor(mXMPPConnection);
        if (mMsgEventNotificationListener != null) {
            msgEventManager.removeMessageEventNotificationListener(mMsgEventNotificationListener);
        }

        // Only displayed notifications are acted on, and only by logging; the other callbacks are
        // empty.
        mMsgEventNotificationListener = new MessageEventNotificationListener() {

            @Override
            public void offlineNotification(String from, String packetID) {
            }

            @Override
            public void displayedNotification(String from, String packetID) {
                Timber.i("message %s was read from %s", packetID, from);
            }

            @Override
            public void deliveredNotification(String from, String packetID) {
            }

            @Override
            public void composingNotification(String from, String packetID) {
            }

            @Override
            public void cancelledNotification(String from, String packetID) {
            }
        };
        msgEventManager.addMessageEventNotificationListener(mMsgEventNotificationListener);
    }

    public boolean sendMessageEventNotification(String to, String stanzaId) {
        // Tells the recipient that the message with stanzaId was displayed, using the message
        // event extension. It is sent once without ack tracking and returns false only when not
        // connected.
        Message msg = new Message();
        msg.setTo(to);
        MessageEvent msgEvent = new MessageEvent();
        msgEvent.setDisplayed(true);
        msgEvent.setStanzaId(stanzaId);
        msg.addExtension(msgEvent);
        return sendMessageWithoutQueuing(msg);
    }

    private synchronized void registerMessageListener() {
        // remove message listening before registration
        if (mMessagePacketListener != null)
            mXMPPConnection.removeSyncStanzaListener(mMessagePacketListener);

        // filter for message stanzas only
        StanzaFilter filter = new StanzaTypeFilter(Message.class);
        // A synchronous listener, so incoming messages are handled and stored one at a time in the
        // order they arrive.
        mMessagePacketListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {

                try {
                    // Messages carrying the app's locations extension are skipped and never
                    // stored.
                    if (packet.hasExtension("locations", "http://bralalio.net/locations"))
                        return;

                    if (packet instanceof Message) {
                        Message message = (Message) packet;

                        switch (message.getType()) {

                            case groupchat: {
                                String from = message.getFrom();
                                // The room JID is the bare part of the sender, and the resource is
                                // the sender's nickname in that room.
                                String roomName = XmppStringUtils.parseBareJid(from);

                                // not record the message that sent by mine
                                if (XmppStringUtils.parseResource(from).equals(getNicknameFromRoom(roomName)))
                                    return;
                                // Group messages are stored under the full room-and-nickname
                                // sender with DS_SENT_OR_READ, while one-to-one messages use the
                                // bare JID and DS_NEW.
                                final XMPPChatMessage groupChatMessage;
                                if (packet.hasExtension("photo", "http://bralalio.net")) {
                                    DefaultExtensionElement element = packet.getExtension("photo", "http://bralalio.net");
                                    Timber.i("+++photo url : %s", element.getValue("url"));
                                    groupChatMessage = insertMessageToDB(from, message.getBody(), XMPPChatConstants.INCOMING, XMPPChatConstants.DS_SENT_OR_READ, message.getStanzaId(), XMPPChatConstants.TYPE_IMAGE, element.getValue("url"), "");
                                } else if (packet.hasExtension("geoloc", "http://jabber.org/protocol/geoloc")) {
                                    groupChatMessage = insertMessageToDB(from, message.getBody(), XMPPChatConstants.INCOMING, XMPPChatConstants.DS_SENT_OR_READ, message.getStanzaId(), XMPPChatConstants.TYPE_LOCATION, null, "");
                                } else {
                                    String groupMessage = message.getBody();
                                    groupChatMessage = insertMessageToDB(from, groupMessage, XMPPChatConstants.INCOMING, XMPPChatConstants.DS_SENT_OR_READ, message.getStanzaId(), XMPPChatConstants.TYPE_CHAT, null, "");

                                }
                                onXMPPMessageReceived(groupChatMessage, XMPPChatFragment.XMPP_MESSAGE_ADD);

                                break;
                            }

                            case chat: {
                                // A message from the server domain itself creates or replaces a
                                // SYSTEM contact and is then stored like any other chat message.
                                if (message.getFrom().equalsIgnoreCase(mXMPPConnection.getServiceName())) {
                                    XMPPRoster roster = new XMPPRoster();
                                    roster.setJid(message.getFrom());
                                    roster.setAlias(message.getFrom());
                                    roster.setGroupName("");
                                    roster.setType(XMPPContactBase.Type.SYSTEM);
                                    Timber.i("+++ Insert System Contact +++");
                                    XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().insertOrReplaceRoster(roster, ProfileManager.getInstance(mContext).getCurrentProfile().profileId);

                                } else {

                                    // Membership is checked in the database for the current
                                    // profile, not in the Smack roster.
                                    boolean isOnline = XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().isAlreadyInRosterList(
                                            XmppStringUtils.parseBareJid(message.getFrom()),
                                            ProfileManager.getInstance(mContext).getCurrentProfile().profileId);

                                    // ignore messages from senders that are not in the roster
                                    if (!isOnline)
                                        break;
                                }

                                // get who sends the message
                                String fromJID = XmppStringUtils.parseBareJid(message.getFrom());
                                String msgBody = message.getBody();

                                // Messages without a body, such as receipts or event
                                // notifications, are not stored.
                                if (msgBody != null) {
                                    final XMPPChatMessage chatMessage;
                                    // Extensions are checked in this order: photo, voice, geoloc,
                                    // video, file. The first one found sets the stored type and,
                                    // except for geoloc, its url attribute becomes the media URL.
                                    // A message with none of them is stored as plain text.
                                    if (packet.hasExtension("photo", "http://bralalio.net")) {
                                        DefaultExtensionElement element = packet.getExtension("photo", "http://bralalio.net");
                                        chatMessage = insertMessageToDB(fromJID, msgBody, XMPPChatConstants.INCOMING, XMPPChatConstants.DS_NEW, message.getStanzaId(), XMPPChatConstants.TYPE_IMAGE, element.getValue("url"), "");
                                    } else if (message.hasExtension("voice", "http://bralalio.net")) {

                                        DefaultExtensionElement element = packet.getExtension("voice", "http://bralalio.net");
                                        chatMessage = insertMessageToDB(fromJID, msgBody, XMPPChatConstants.INCOMING, XMPPChatConstants.DS_NEW, message.getStanzaId(), XMPPChatConstants.TYPE_VOICE, element.getValue("url"), "");
                                    } else if (packet.hasExtension("geoloc", "http://jabber.org/protocol/geoloc")) {
                                        chatMessage = insertMessageToDB(fromJID, msgBody, XMPPChatConstants.INCOMING, XMPPChatConstants.DS_NEW, message.getStanzaId(), XMPPChatConstants.TYPE_LOCATION, null, "");
                                    } else if (packet.hasExtension("video", "http://bralalio.net")) {
                                        Timber.i("->Receiving a video message...");
                                        DefaultExtensionElement element = packet.getExtension("video", "http://bralalio.net");
                                        chatMessage = insertMessageToDB(fromJID, msgBody, XMPPChatConstants.INCOMING, XMPPChatConstants.DS_NEW, message.getStanzaId(), XMPPChatConstants.TYPE_VIDEO, element.getValue("url"), "");
                                    } else if (packet.hasExtension("file", "http://bralalio.net")) {
                                        Timber.i("->Receiving a file message...");
                                        DefaultExtensionElement element = packet.getExtension("file", "http://bralalio.net");
                                        chatMessage = insertMessageToDB(fromJID, msgBody, XMPPChatConstants.INCOMING, XMPPChatConstants.DS_NEW, message.getStanzaId(), XMPPChatConstants.TYPE_FILE, element.getValue("url"), "");
                                    } else {
                                        chatMessage = insertMessageToDB(fromJID, msgBody, XMPPChatConstants.INCOMING, XMPPChatConstants.DS_NEW, message.getStanzaId(), XMPPChatConstants.TYPE_CHAT, null, "");
                                    }

                                    onXMPPMessageReceived(chatMessage, XMPPChatFragment.XMPP_MESSAGE_ADD);
                                }
                                break;
                            }

                        } // end switch
                    } // end if
                } // end try


                catch (Exception e) {
                    Timber.e("Failed to process message packet listener :%s" + e.getLocalizedMessage());
                }
            }

        };

        mXMPPConnection.addSyncStanzaListener(mMessagePacketListener, filter);
    }

    /**
     * Sends any stanza once, without tracking; it returns false only for NotConnectedException.
     */
    public boolean sendPacket(Stanza packet) {
        try {
            mXMPPConnection.sendStanza(packet);
        } catch (SmackException.NotConnectedException e) {
            Timber.e("Send out packets : %s", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Used by the media send methods. The stanza is sent once without the 8000 ms failure
     * callback, so its fate shows only through acks, receipts or a false return.
     */
    private boolean sendMessage(Message message) {
        try {
            Timber.i("Adding Message To Queue ID = %s", message.getStanzaId());
            mXMPPConnection.sendStanza(message);
        } catch (SmackException.NotConnectedException e) {
            Timber.e("Send out packets : %s", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * The filter accepts every stanza, so the first stanza received after sending ends the wait.
     * Only when nothing arrives within 8000 ms does the exception callback mark the row with this
     * stanza id as failed and raise an update event. A true return only means the stanza was
     * handed to the connection.
     */
    public boolean sendMessageWithTimeout(final Message message) {
        Timber.i("+++ Send Message With Timeout +++");
        if (message == null) return false;
        try {
            if (mXMPPConnection == null) return false;
            mXMPPConnection.sendStanzaWithResponseCallback(message, new StanzaFilter() {
                        @Override
                        public boolean accept(Stanza stanza) {
                            return true;
                        }
                    },
                    new StanzaListener() {
                        @Override
                        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {

                        }
                    },
                    new ExceptionCallback() {
                        @Override
                        public void processException(Exception exception) {
                            // send message failed
                            // update outgoing message into database
                            Timber.w("Message Timeout callback : %s", exception.getMessage());
                            XMPPChatMessage chatMsg = XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().updateMessageToFailed(message.getStanzaId(), ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
                            onXMPPMessageReceived(chatMsg, XMPPChatFragment.XMPP_MESSAGE_UPDATE);
                        }
                    },
                    8000);
            return true;
        } catch (SmackException.NotConnectedException e) {
            Timber.e(e.getMessage());
            return false;
        }
    }

    /**
     * Sends messages that have no chat row of their own, such as server log messages and displayed
     * notifications; it returns false only when not connected.
     */
    private boolean sendMessageWithoutQueuing(Message message) {
        try {
            Timber.i("Adding Message To Queue ID = %s", message.getStanzaId());
            mXMPPConnection.sendStanza(message);
        } catch (SmackException.NotConnectedException e) {
            Timber.e("Send out packets : %s", e.getMessage());
            return false;
        }
        return true;
    }

    public void updateMessageAfterUpload(String pid, int status, String fileUrl) {
        // Stores the upload result on the row with this pid; if BralalioManager exists, the chat
        // is refreshed with an update event.
        XMPPChatMessage tempMsg = XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().updateMessageDeliveryStatusAfterUploaded(pid, status, fileUrl, ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
        if (BralalioManager.isInstanciated())
        BralalioManager.getInstance().onXMPPMessageReceived(tempMsg, XMPPChatFragment.XMPP_MESSAGE_UPDATE);
    }


    public boolean sendPhotoMessage(String pid, String jid, String photoUrl, String address, final XMPPContactBase.Type type) {
        Message msg = XMPPMessageBuilder.buildPhotoMessage(jid, photoUrl, address, type);
        // The caller's pid becomes the stanza id, so the row created earlier for this photo
        // receives the acks and receipts of this stanza.
        msg.setStanzaId(pid);
        // type is an enum here, while sendUserLocation and resendMessage compare an int with its
        // ordinal.
        if (type == XMPPContactBase.Type.NORMAL_CHAT) {
            try {
// Add Delivery Receipt request
                DeliveryReceiptRequest.addTo(msg);
            } catch (Exception e) {
                Timber.w("Cannot add receipt request", e.getMessage());
            }
        }
        return sendMessage(msg);
    }

    public boolean sendVoiceMessage(String pid, String jid, String fileUrl, XMPPContactBase.Type type) {
        Message msg = XMPPMessageBuilder.buildVoiceMessage(jid, fileUrl, type);
        Timber.i("Prepare to send a voice message: %s", msg.toXML().toString());
        // As with photos, the pid is reused as the stanza id so that the stored voice row is
        // updated by acks and receipts.
        msg.setStanzaId(pid);
        if (type == XMPPContactBase.Type.NORMAL_CHAT) {
            try {
// Add Delivery Receipt request
                DeliveryReceiptRequest.addTo(msg);
            } catch (Exception e) {
                Timber.w("Cannot add receipt request", e.getMessage());
            }
        }
        return sendMessage(msg);
    }

    public boolean sendVideoMessage(String pid, String jid, String fileUrl, XMPPContactBase.Type type) {
        Message msg = XMPPMessageBuilder.buildVideoMessage(jid, fileUrl, type);
        Timber.i("Prepare to send a video message: %s", msg.toXML().toString());
        msg.setStanzaId(pid);
        if (type == XMPPContactBase.Type.NORMAL_CHAT) {
            try {
// Add Delivery Receipt request
                DeliveryReceiptRequest.addTo(msg);
            } catch (Exception e) {
                Timber.w("Cannot add receipt request", e.getMessage());
            }
        }
        return sendMessage(msg);
    }

    public boolean sendFileMessage(String pid, String jid, String fileUrl, XMPPContactBase.Type type) {
        Message msg = XMPPMessageBuilder.buildFileMessage(jid, fileUrl, type);
        Timber.i("Prepare to send a file message: %s", msg.toXML().toString());
        msg.setStanzaId(pid);
        if (type == XMPPContactBase.Type.NORMAL_CHAT) {
            try {
// Add Delivery Receipt request
                DeliveryReceiptRequest.addTo(msg);
            } catch (Exception e) {
                Timber.w("Cannot add receipt request", e.getMessage());
            }
        }
        return sendMessage(msg);
    }

    public void updateMessageWithLocation(String pid, String address, String logString, int profileId) {
        // Unlike the other update methods, this one takes the profile id from the caller instead
        // of the current profile.
        XMPPChatMessage tempMsg = XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().updateMessageWithLocation(pid, address, logString, profileId);
        if (BralalioManager.isInstanciated())
        BralalioManager.getInstance().onXMPPMessageReceived(tempMsg, XMPPChatFragment.XMPP_MESSAGE_UPDATE);
    }

    public void resendMessage(final XMPPChatMessage resendMessage, final int chatType) {
        // Rebuilds and sends a stored outgoing message according to its type, reusing its pid as
        // the stanza id so the existing row is updated by acks, receipts and the failure timeout.
        // Nothing happens when not logged in, and voice, video and file rows match no case and are
        // not sent. chatType is the ordinal of XMPPContactBase.Type.
        if (isAuthenticated()) {
            Message logMessage;
            switch (resendMessage.getType()) {
                case XMPPChatConstants.TYPE_CHAT:
                    Message chatMsg = XMPPMessageBuilder.buildChatMessage(resendMessage.getJid(), resendMessage.getMessage(), resendMessage.getPid(), chatType);
                    if (chatType == XMPPContactBase.Type.NORMAL_CHAT.ordinal()) {
                        try {
                            DeliveryReceiptRequest.addTo(chatMsg);
                        } catch (Exception e) {
                            Timber.w("Cannot add receipt request", e.getMessage());
                        }
                    }
                    if (isAuthenticated())
                        sendMessageWithTimeout(chatMsg);
                    break;
                case XMPPChatConstants.TYPE_LOCATION:
                    if (chatType == XMPPContactBase.Type.NORMAL_CHAT.ordinal()) {
                        // For one-to-one chat, a separate server log message with the stored log
                        // string goes out first, without tracking.
                        logMessage = XMPPMessageBuilder.buildServerLogLocationMessage(resendMessage.getJid(), resendMessage.getLogString());
                        sendMessageWithoutQueuing(logMessage);
                    }
                    Message locMsg = XMPPMessageBuilder.buildLocationMessage(resendMessage.getJid(), resendMessage.getMessage(), chatType);
                    locMsg.setStanzaId(resendMessage.getPid());
                    if (chatType == XMPPContactBase.Type.NORMAL_CHAT.ordinal()) {
                        try {
                            DeliveryReceiptRequest.addTo(locMsg);
                        } catch (Exception e) {
                            Timber.w("Cannot add receipt request", e.getMessage());
                        }
                    }

                    if (isAuthenticated())
                        sendMessageWithTimeout(locMsg);
                    break;
                case XMPPChatConstants.TYPE_IMAGE:
                    // A URL without "http" is taken as a local file path. The photo is uploaded
                    // first, and on success UploadFileToServer calls this method again with the
                    // server URL, so that second pass reaches the send below.
                    if (!resendMessage.getUrl().contains("http")) {
                        XMPPSharedPreferences account = XMPPSharedPreferences.instance(LinphoneActivity.instance());
                        // The credentials come from the stored account, and the account domain
                        // serves as the upload host.
                        new UploadFileToServer(XmppStringUtils.parseLocalpart(account.getAccountID()), account.getAccountPW(), resendMessage, chatType, account.getAccountDomain()).execute();
                        return;
                    }
                    // Here the log message is sent whenever a log string was stored, whatever the
                    // chat type.
                    if (!resendMessage.getLogString().isEmpty()) {
                        logMessage = XMPPMessageBuilder.buildServerLogLocationMessage(resendMessage.getJid(), resendMessage.getLogString());
                        sendMessageWithoutQueuing(logMessage);
                    }
                    // values()[chatType] turns the int back into the enum; a value outside the
                    // enum's range throws.
                    Message photoMsg = XMPPMessageBuilder.buildPhotoMessage(resendMessage.getJid(), resendMessage.getUrl(), resendMessage.getMessage(), XMPPContactBase.Type.values()[chatType]);
                    photoMsg.setStanzaId(resendMessage.getPid());
                    if (chatType == XMPPContactBase.Type.NORMAL_CHAT.ordinal()) {
                        try {
                            DeliveryReceiptRequest.addTo(photoMsg);
                        } catch (Exception e) {
                            Timber.w("Cannot add receipt request", e.getMessage());
                        }
                    }
                    if (isAuthenticated())
                        sendMessageWithTimeout(photoMsg);
                    break;
            }
        }
    }

    public XMPPChatMessage insertPhotoMessage(String toJID, String imageUri, String address, String logString) {
        // A Message is built only to obtain a fresh unique stanza id for the row's pid, which
        // sendPhotoMessage later takes as the stanza id.
        String messageID = new Message().getStanzaId();
        return insertMessageToDB(toJID, address, XMPPChatConstants.OUTGOING, XMPPChatConstants.DS_SENT_OR_READ, messageID, XMPPChatConstants.TYPE_IMAGE, imageUri, logString);
    }

    protected void insertMessageForSharingOnly(String messageId, String toJID, String fileLocalPath, int fileType, int messageStatus) {
        XMPPChatMessage msg = insertMessageToDB(toJID, "", XMPPChatConstants.OUTGOING, messageStatus, messageId, fileType, fileLocalPath, "");
        if (BralalioManager.isInstanciated())
        BralalioManager.getInstance().onXMPPMessageReceived(msg, XMPPChatFragment.XMPP_MESSAGE_UPDATE);
    }

    public XMPPChatMessage createXMPPVoiceMessage(String toJID, String filePath) {
        // Stores a voice row holding a local file path and a text made of the resource string plus
        // a fixed English sentence; its pid is a fresh stanza id.
        String messageID = new Message().getStanzaId();
        return insertMessageToDB(
                toJID, mContext.getResources().getString(R.string.you) + " has sent a voice message.", XMPPChatConstants.OUTGOING /* sent message */, XMPPChatConstants.DS_NEW, messageID, XMPPChatConstants.TYPE_VOICE, filePath, "");
    }

    public XMPPChatMessage createXMPPVideoMessage(String toJID, String filePath) {
        String messageID = new Message().getStanzaId();
        return insertMessageToDB(
                toJID, mContext.getResources().getString(R.string.you) + " has sent a video message.", XMPPChatConstants.OUTGOING /* sent message */, XMPPChatConstants.DS_NEW, messageID, XMPPChatConstants.TYPE_VIDEO, filePath, "");
    }

    public XMPPChatMessage sendMessage(String toJID, String message, int type) {
        // The row is stored before the send, so the failure callback, the ack and the receipt
        // always find it by stanza id. A type other than the two constants leaves the method with
        // null.
        XMPPChatMessage xmppMsg = null;
        Message newMsg;
        switch (type) {
            case XMPP_MESSAGE_TYPE_SINGLE:
                newMsg = new Message(toJID, Message.Type.chat);
                newMsg.setBody(message);
                // Receipts are requested only in one-to-one chat; group messages get none.
                DeliveryReceiptRequest.addTo(newMsg);

                if (isAuthenticated()) {
                    xmppMsg = insertMessageToDB(toJID, message, XMPPChatConstants.OUTGOING, XMPPChatConstants.DS_NEW, newMsg.getStanzaId(), XMPPChatConstants.TYPE_CHAT, null, "");
                    sendMessageWithTimeout(newMsg);
                } else {
                    // if not authenticated
                    xmppMsg = insertMessageToDB(toJID, message, XMPPChatConstants.OUTGOING, XMPPChatConstants.DS_FAILED, newMsg.getStanzaId(), XMPPChatConstants.TYPE_CHAT, null, "");
                }
                break;
            case XMPP_MESSAGE_TYPE_CONFERENCE:
                // send a message to a conference chat
                newMsg = new Message(toJID, Message.Type.groupchat);
                newMsg.setBody(message);
                if (isAuthenticated()) {
                    xmppMsg = insertMessageToDB(toJID, message, XMPPChatConstants.OUTGOING, XMPPChatConstants.DS_NEW, newMsg.getStanzaId(), XMPPChatConstants.TYPE_CHAT, null, "");
                    sendMessageWithTimeout(newMsg);
                } else {
                    xmppMsg = insertMessageToDB(toJID, message, XMPPChatConstants.OUTGOING, XMPPChatConstants.DS_FAILED, newMsg.getStanzaId(), XMPPChatConstants.TYPE_CHAT, null, "");
                }

                break;
        }

        return xmppMsg;
    }

    private XMPPChatMessage insertMessageToDB(String toJid, String message, int direction, int delivery_status, String pid, int type, String imageUrl, String logString) {
        // The returned model and the database row share one timestamp. The model gets the database
        // id only when the insert returns a positive id; otherwise it keeps its default id. The
        // row belongs to the current profile.
        long time = System.currentTimeMillis();

        XMPPChatMessage temp = new XMPPChatMessage(
                toJid, message, logString, String.valueOf(time),
                direction == XMPPChatConstants.INCOMING, delivery_status, pid, type, imageUrl
        );
        int id = XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().insertXMPPTextMessageAndReturnId(toJid, message, time, direction, delivery_status, pid, type, imageUrl, logString, ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
        if (id > 0) {
            temp.setId(id);
        }
        return temp;
    }

    public void changePresenceStatus() {
        // Sends the same presence as setStatusFromConfig, but every failure, whether an unknown
        // mode name or a missing connection, is only logged.
        try {
            Presence presence = new Presence(Presence.Type.available);
            Presence.Mode mode = Presence.Mode.valueOf(mXMPPPrefs.getPresenceStatus());
            presence.setMode(mode);
            presence.setStatus(mXMPPPrefs.getPresenceStatusMessage());
            mXMPPConnection.sendStanza(presence);
        } catch (Exception e) {
            Timber.e(" Cannot change presence status!");
            Timber.e(e.getMessage());
        }
    }


    protected abstract void onConnectionChanged(int newState);

    private void handleIncomingSubscribe(Presence presence) {
        // Received a subscribe request from another user
        final XMPPRoster fakeRoster = new XMPPRoster();
        fakeRoster.setJid(presence.getFrom());
        fakeRoster.setAlias(presence.getFrom());
        fakeRoster.setGroupName(mContext.getString(R.string.xmpp_roster_subscribeb_request));
        fakeRoster.setStatusMode(getStatusInt(presence));
        fakeRoster.setStatusMessage("");
        fakeRoster.setType(XMPPContactBase.Type.SUBSCRIBING);

        // Writes to waitingFriendRequests queue are only allowed when restart is not pending
        if (!isRestartPending.get()) {
            waitingFriendRequests.offer(fakeRoster);
        }

        // friendRequestBarrier makes sure only one consumer task drains waitingFriendRequests
        if (!friendRequestBarrier.getAndSet(true)) {
            // The consumer blocks on take() and keeps going until its thread is interrupted. Each
            // request is stored and announced with ROSTER_ADDED, unless a restart is pending at
            // that moment; then it is taken from the queue and dropped.
            Runnable friendRequestRunnable = new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            XMPPRoster fakeRoster = null;
                            do {
                                fakeRoster = waitingFriendRequests.take();
                            } while (fakeRoster == null);


                            // The profile is read for each request, so a request is stored under
                            // whichever profile is current when it is taken.
                            int profileId = ProfileManager.getInstance(mContext).getCurrentProfile().profileId;
                            if (!isRestartPending.get()) {
                                XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().insertOrReplaceRoster(fakeRoster, profileId);
                                onXMPPRosterChanged(XMPPRosterEvent.Type.ROSTER_ADDED, fakeRoster.getJid(), fakeRoster.getJid());
                            }

                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            };
            friendRequestFuture = Executors.newSingleThreadExecutor().submit(friendRequestRunnable);
        }

    }

    private XMPPStatusMode getStatus(Presence presence) {
        // Maps a presence to XMPPStatusMode. subscribe gives subscribe. available gives the mode
        // of the same name, e.g. available with mode away gives away, or available when no mode is
        // set. Every other type, such as unavailable, gives offline. valueOf needs XMPPStatusMode
        // to have a constant for each Presence.Mode name.
        return (presence.getType() == Presence.Type.subscribe) ? XMPPStatusMode.subscribe
                : (presence.getType() == Presence.Type.available) ? (presence.getMode() != null) ? XMPPStatusMode.valueOf(presence.getMode().name()) : XMPPStatusMode.available : XMPPStatusMode.offline;
    }

    private int getStatusInt(Presence presence) {
        // The ordinal is what gets stored, so the order of the XMPPStatusMode constants is part of
        // the stored data.
        return getStatus(presence).ordinal();
    }

    /**
     * get User's username
     *
     * @return user's username
     */
    public String getUserName() {
        return mXMPPConnection.getUser();
    }

    /**
     * get Roster
     *
     * @return Roster
     */
    public Roster getRoster() {
        return mRoster;
    }

    /**
     * add a Contact to user roster, and insert it to database
     *
     * @param userID user's ID
     * @param name   user's name
     * @return true if add contact successfully, otherwise return false
     */
    public boolean addContact(String userID, String name) {
        try {
            // createEntry adds the entry on the server and asks the contact for a subscription.
            // The row is inserted here with no group, and the later roster push updates it through
            // entriesAdded.
            mRoster.createEntry(userID, name, null);
            XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().insertXMPPRoster(userID, name, null, ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
            return true;
        } catch (Exception e) {
            Timber.e(e.getMessage());
            return false;
        }
    }

    /**
     * add a contact to roster and assign it a group
     *
     * @param userID user's userID
     * @param name   user's name
     * @param group  group
     * @return true if add successfully, otherwise return false
     */
    public boolean addContact(String userID, String name, String group) {
        try {
            // This variant stores nothing itself; the row appears when the server's roster push
            // reaches entriesAdded.
            mRoster.createEntry(userID, name, new String[]{group});
        } catch (Exception e) {
            Timber.e(e.getMessage());
            return false;
        }
        return true;
    }

    public void subscribedContact(String userID, String name, String group) {
        try {
            // The entry comes first: a subscribed response to a contact who asked for nothing
            // makes the server add the contact without subscription, and the entry set after it
            // would be taken for a cancelled one and dropped from the database.
            mRoster.createEntry(userID, name, new String[]{group});
            Timber.d("send subscribed response to " + userID);
            Presence response = new Presence(Presence.Type.subscribed);
            response.setTo(userID);
            mXMPPConnection.sendStanza(response);
        } catch (Exception e) {
            Timber.e("can not send subscribed response to " + userID);
            Timber.e(e.getMessage());
        }
    }

    public void editContact(String userID, String alias, String group) {
        // An unknown userID gives a null entry, so its first use throws and the catch only logs. A
        // blank alias keeps the current name. The entry leaves all its groups first, so an empty
        // group leaves the contact in none.
        Timber.d(userID + " alias: " + alias + " group:" + group);
        RosterEntry rosterEntry = mRoster.getEntry(userID);
        try {
            if (alias.trim().length() != 0) {
                rosterEntry.setName(alias);
                // The server's roster push may come after setName has changed the local entry, and
                // then fires no entriesUpdated: the renamed entry is handled here as the push would be.
                mRosterListener.entriesUpdated(Collections.singletonList(rosterEntry.getUser()));
            }
            removeRosterEntryFromGroup(rosterEntry);
            if (group.length() > 0) {
                // The entry is set with the new group alone: RosterGroup.addEntry would send the
                // groups the local roster still shows, before the server's push of the removal.
                RosterPacket setGroup = new RosterPacket();
                setGroup.setType(IQ.Type.set);
                RosterPacket.Item item = new RosterPacket.Item(rosterEntry.getUser(), rosterEntry.getName());
                item.addGroupName(group);
                setGroup.addRosterItem(item);
                mXMPPConnection.createPacketCollectorAndSend(setGroup).nextResultOrThrow();
            }
        } catch (Exception e) {
            Timber.e(" Cannot edit user :" + userID);
            Timber.e(" " + e.getMessage());
        }
    }

    public void editContactName(String userID, String alias) {
        // Changes only the alias; a blank alias changes nothing. The database row is refreshed at
        // once through the roster listener.
        RosterEntry rosterEntry = mRoster.getEntry(userID);
        try {

            Timber.d("Edit alias :" + userID + " to :" + alias);
            if (alias.trim().length() != 0) {
                rosterEntry.setName(alias);
                mRosterListener.entriesUpdated(Collections.singletonList(rosterEntry.getUser()));
            }
        } catch (Exception e) {
            Timber.e(" Failed to edit contact alias!");
            Timber.e(e.getMessage());
        }
    }

    private void removeRosterEntryFromGroup(RosterEntry entry) {
        // Removes the entry from every group it belongs to, one server request per group. The
        // first failure is logged and ends the loop.
        try {
            Timber.d(" Remove Roster Entry From Group");
            Collection<RosterGroup> groupList = entry.getGroups();
            if (!groupList.isEmpty()) {
                for (RosterGroup group : groupList) {
                    group.removeEntry(entry);
                }
            }
        } catch (Exception e) {
            Timber.e(" cannot remove roster " + entry.getUser() + "  from group");
            Timber.e(" " + e.getMessage());
        }

    }

    private RosterGroup getRosterGroup(String groupName) {
        // Returns the named group, creating it only for a non-blank name. A blank name, or a
        // failed creation, returns whatever getGroup gave, which may be null.
        RosterGroup rosterGroup = mRoster.getGroup(groupName);
        try {
            Timber.d("getRosterGroup is processing");
            if (groupName.trim().length() != 0 && rosterGroup == null)
                rosterGroup = mRoster.createGroup(groupName);
        } catch (Exception e) {
            Timber.e("Cannot get roster group or create one!");
            Timber.e(e.getMessage());
        }
        return rosterGroup;
    }

    public void deleteContact(String userID) {
        // ROSTER_DELETED is raised even when the removal failed, since removeRosterEntry only logs
        // its errors.
        Timber.d("delete contact: " + userID);
        removeRosterEntry(userID);
        onXMPPRosterChanged(XMPPRosterEvent.Type.ROSTER_DELETED, userID, null);
    }

    private void removeRosterEntry(String userID) {
        // A contact in the roster is sent unsubscribed and removed from the server, and
        // entriesDeleted then deletes its row. For a contact not in the roster, only the row is
        // deleted here.
        try {
            RosterEntry rosterEntry = mRoster.getEntry(userID);
            if (rosterEntry != null) {
                Timber.d("unsubscribed the user");
                Presence p = new Presence(Presence.Type.unsubscribed);
                p.setTo(rosterEntry.getUser());
                mXMPPConnection.sendStanza(p);
                Timber.d("remove roster entry out of Roster");
                mRoster.removeEntry(rosterEntry);
            } else {
                XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().deleteRosterByID(userID, ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
            }
        } catch (Exception e) {
            Timber.e("failed to remove rosterentry %s", e.getMessage());
        }
    }

    public void sendPresenceRequest(String userID, Presence.Type type) {
        // For unsubscribed, the row is deleted before sending. The event in finally is raised even
        // when sending failed: UNSUBSCRIBED for that type, SUBSCRIBED for any other.
        if (type == Presence.Type.unsubscribed) {
            XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().deleteRosterByID(userID, ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
        }
        try {
            Timber.d(" Send presence subscribed or unsubscribe response");
            Presence presence = new Presence(type);
            presence.setTo(userID);
            mXMPPConnection.sendStanza(presence);
        } catch (Exception e) {
            Timber.e(" cannot send presence requrest!");
            Timber.e(" " + e.getMessage());
        } finally {
            if (type == Presence.Type.unsubscribed) {
                onXMPPRosterChanged(XMPPRosterEvent.Type.UNSUBSCRIBED, userID, null);
            } else {
                onXMPPRosterChanged(XMPPRosterEvent.Type.SUBSCRIBED, userID, null);
            }
        }
    }

    /**
     * user roster
     *
     * @param rosterEntry RosterEntry
     * @return XMPPRoster
     */

    public XMPPRoster convertRosterEntry2XMPPRoster(RosterEntry rosterEntry) {
        XMPPRoster roster = new XMPPRoster();
        // The alias falls back to the JID when the name is null or blank, e.g. a name of two
        // spaces. Presence is the roster's current presence for that JID, and the group is the
        // first of the entry's groups, or empty when there is none.
        roster.setJid(rosterEntry.getUser());
        if (rosterEntry.getName() == null || rosterEntry.getName().trim().length() == 0)
            roster.setAlias(rosterEntry.getUser());
        else
            roster.setAlias(rosterEntry.getName());

        Presence presence = mRoster.getPresence(rosterEntry.getUser());
        roster.setStatusMode(getStatusInt(presence));
        roster.setStatusMessage(presence.getStatus());
        roster.setGroupName(getGroup(rosterEntry.getGroups()));
        roster.setType(XMPPContactBase.Type.NORMAL_CHAT);
        roster.setEnable(true);
        return roster;
    }

    private String getGroup(Collection<RosterGroup> groups) {
        // Returns the name of the first group the collection yields, or "" when there is none; any
        // further groups are ignored.
        String name = "";
        for (RosterGroup group : groups) {
            name = group.getName();
            break;
        }
        return name;
    }

    public MultiUserChat createConferenceRoom(String _conferenceName, String _password, String _nickname, boolean isPersistent) {
        // Creates the room with our nickname and submits a configuration made of every field's
        // default plus the name, public flag, optional persistence and optional password. It then
        // caches the room and stores it as owned and joined. Any failure is logged and gives null.
        try {
            String roomJID = generateRoomJID(_conferenceName);
            MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(mXMPPConnection);
            // get the Multi-User Chat room object need to join
            final MultiUserChat muc = mucManager.getMultiUserChat(roomJID);

            synchronized (muc) {
                muc.create(_nickname);
            }

            // Prepare default Form
            Form form = muc.getConfigurationForm();
            Form submitForm = form.createAnswerForm();

            // Hidden and unnamed fields get no answer; every other field answers with its default
            // value.
            for (FormField field : form.getFields()) {
                if (!FormField.Type.hidden.equals(field.getType()) && field.getVariable() != null) {
                    // Sets the default value as the answer
                    submitForm.setDefaultAnswer(field.getVariable());
                }
            }
            Timber.i("-----set configuration form-----");
            submitForm.setAnswer("muc#roomconfig_roomname", _conferenceName);
            submitForm.setAnswer("muc#roomconfig_publicroom", true);
            if (isPersistent)
                submitForm.setAnswer("muc#roomconfig_persistentroom", true);

            // Check if password is needed
            if (_password != null && _password.length() > 0) {
                // A non-empty password makes the room password-protected and marks its secret as
                // required.
                submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", true);
                submitForm.setAnswer("muc#roomconfig_roomsecret", _password);
                submitForm.getField("muc#roomconfig_roomsecret").setRequired(true);
            }
            muc.sendConfigurationForm(submitForm);

            // This listener only logs occupants arriving and leaving.
            muc.addParticipantListener(new PresenceListener() {
                @Override
                public void processPresence(Presence presence) {
                    try {
                        switch (presence.getType()) {
                            case available:
                                Timber.d("***: %s join the room!", presence.getFrom());
                                break;

                            case unavailable:
                                Timber.d("***: %s leaves the room!", presence.getFrom());
                                break;
                        }

                    } catch (Exception e) {
                        Timber.e("Failed to process presence listener");
                        Timber.e(e.getMessage());
                    }
                }
            });
            cacheConferenceRoom(muc);
            XMPPConference newConf = new XMPPConference();
            newConf.setRoomName(_conferenceName);
            newConf.setDescription("");
            newConf.setOwner(true);
            newConf.setJoined(true);
            newConf.setRoomJID(roomJID);
            newConf.setSubject("");
            newConf.setNickname(_nickname);
            // Stored with an empty description and subject; getAllPublicRooms fills them from the
            // server later.
            XMPPDatabaseProvider.getInstance().getXMPPConferenceDAO().insertNewConference(
                    newConf, ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
            return muc;

        } catch (Exception e) {
            Timber.e("Create conference room : %s", e.getMessage());
        }

        return null;
    }

    private String generateRoomJID(String roomName) {
        return roomName + "@conference." + mXMPPConnection.getServiceName();
    }


    public void declineInvitation(String _room, String _inviter) {
        // Declines with a fixed English reason.
        try {
            MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(mXMPPConnection);
            mucManager.decline(_room, _inviter, "Sorry! I'm busy");
        } catch (SmackException e) {
            Timber.d(XMPPSmackImpl.class.getSimpleName(), e.getMessage());
        }
    }

    public void inviteFriend(String _room, String _user, String _reason) {
        try {

            MultiUserChat muc = getConferenceRoom(_room);
            if (muc != null)
                muc.invite(_user, _reason);
        } catch (SmackException e) {
            Timber.d(XMPPSmackImpl.class.getSimpleName(), "Cannot invite friend " + _user + " to " + _room);
        }
    }

    public void inviteFriend(String _room, ArrayList<String> _friends, String _reason) {
        // Sends one invitation per friend; a failure for one friend is logged and the loop goes
        // on.
        for (int i = 0; i < _friends.size(); i++) {
            inviteFriend(_room, _friends.get(i), _reason);
        }
    }


    public boolean joinConferenceRoom(final String _conferenceJID, String _nickname, String _password) {
        // The participant listener is added before the join, so error presences caused by the join
        // itself, such as a wrong password or a nickname already taken, reach it.
        try {
            MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(mXMPPConnection);
            final MultiUserChat conference = mucManager.getMultiUserChat(_conferenceJID);

            // get no history
            DiscussionHistory history = new DiscussionHistory();
            // With zero stanzas of history, the room sends no earlier messages on join, so the
            // message listener only sees messages sent after joining.
            history.setMaxStanzas(0);

            // Muc Listener
            conference.addParticipantListener(new PresenceListener() {
                @Override
                public void processPresence(Presence presence) {
                    try {
                        switch (presence.getType()) {
                            case available:
                                // Only other occupants count: a presence whose nickname equals
                                // ours in this room is ignored. For another occupant, the room
                                // name and count are refreshed and event 10 is raised.
                                if (!XmppStringUtils.parseResource(presence.getFrom()).equalsIgnoreCase(
                                        getNicknameFromRoom(XmppStringUtils.parseBareJid(presence.getFrom()))
                                )) {
                                    updateConferenceInformation(conference.getRoom());
                                    onXMPPConferenceChanged(10, conference.getRoom(), presence.getFrom());
                                }
                                break;

                            case error:
                                XMPPError error = presence.getError();
                                if (error == null)
                                    break;

                                // not_authorized raises event 401 and conflict raises event 409,
                                // both with the JID passed in; other error conditions raise
                                // nothing.
                                switch (error.getCondition()) {
                                    case not_authorized:
                                        // invalid password
                                        onXMPPConferenceChanged(401, _conferenceJID, null);
                                        break;

                                    case conflict:
                                        onXMPPConferenceChanged(409, _conferenceJID, null);
                                        break;
                                }
                                break;

                            case unavailable:
                                // A destroy element with a non-empty reason removes the room
                                // through onXMPPConferenceRemoved, which receives the destroy's
                                // JID. Otherwise, another occupant leaving refreshes the room and
                                // raises event 11.
                                MUCUser user = (MUCUser) presence.getExtension("http://jabber.org/protocol/muc#user");
                                if (user != null) {
                                    // destroy conference room
                                    Destroy reason = user.getDestroy();
                                    if (reason != null && reason.getReason().length() > 0) {
                                        onXMPPConferenceRemoved(reason.getJid());
                                        break;
                                    }
                                    if (!XmppStringUtils.parseResource(presence.getFrom()).equalsIgnoreCase(
                                            getNicknameFromRoom(XmppStringUtils.parseBareJid(presence.getFrom()))
                                    )) {
                                        updateConferenceInformation(conference.getRoom());
                                        onXMPPConferenceChanged(11, conference.getRoom(), presence.getFrom());
                                    }
                                }
                                break;
                        }
                    } catch (Exception e) {
                        Timber.e("Failed to process presence listener : %s", e.getMessage());
                    }
                }
            });

            // join
            conference.join(_nickname, _password, history, mXMPPConnection.getPacketReplyTimeout());

            conference.addSubjectUpdatedListener(new SubjectUpdatedListener() {
                @Override
                public void subjectUpdated(String subject, String from) {

                }
            });

            // cache conference room
            cacheConferenceRoom(conference);
            // After the join, the room is cached, its row updated or inserted, and event 7 raised.
            // False is returned only for the three failures caught below.
            updateConferenceInformation(_conferenceJID);
            onXMPPConferenceChanged(7, _conferenceJID, null);

            return true;

        } catch (XMPPException.XMPPErrorException e) {
            Timber.e("==Cannot join a conference Room==");
            Timber.e(e.getMessage());
            return false;
        } catch (SmackException.NoResponseException e) {
            Timber.e("No Response from server : %s", e.getMessage());
            return false;
        } catch (SmackException.NotConnectedException e) {
            Timber.e("No XMPP Connection : %s", e.getMessage());
            return false;
        }


    }

    private void updateConferenceInformation(String conferenceJid) throws XMPPException.XMPPErrorException, SmackException.NotConnectedException, SmackException.NoResponseException {
        // Writes the room name with its occupant count; e.g. a room named Team with 3 occupants is
        // stored as "Team (3)". A non-positive id from the update means no row existed, so a new
        // joined, non-owner row is inserted with our nickname from the cache.
        MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(mXMPPConnection);
        RoomInfo info = mucManager.getRoomInfo(conferenceJid);

        int roomID = XMPPDatabaseProvider.getInstance().getXMPPConferenceDAO().updateConferenceRoomName(
                conferenceJid, info.getName() + " (" + info.getOccupantsCount() + ")",
                ProfileManager.getInstance(mContext).getCurrentProfile().profileId
        );
        if (roomID <= 0) {
            // insert new room
            XMPPConference conference = new XMPPConference();
            conference.setNickname(getNicknameFromRoom(conferenceJid));
            conference.setPasswordProtected(info.isPasswordProtected());
            conference.setJoined(true);
            conference.setOwner(false);
            conference.setRoomName(info.getName() + " (" + info.getOccupantsCount() + ")");
            conference.setRoomJID(conferenceJid);
            conference.setSubject(info.getSubject());
            XMPPDatabaseProvider.getInstance().getXMPPConferenceDAO().insertNewConference(
                    conference,
                    ProfileManager.getInstance(mContext).getCurrentProfile().profileId
            );
        }
    }


    public boolean removeConferenceRoom(String _conferenceJID) {
        // Destroys a cached room only when our bare JID is among its owners, giving the room's own
        // JID as the alternate venue. On success it deletes the row and raises event 6; otherwise,
        // or for a room not in the cache, it returns false.
        Timber.d("Destroy room :" + _conferenceJID);
        try {
            MultiUserChat muc = mCacheConferenceRoom.get(_conferenceJID);
            Collection<Affiliate> owners = muc.getOwners();
            for (Affiliate owner : owners) {
                if (owner.getAffiliation() == MUCAffiliation.owner
                        && owner.getJid().equalsIgnoreCase(XmppStringUtils.parseBareJid(mXMPPConnection.getUser()))) {
                    muc.destroy("Remove Room", _conferenceJID);
                    mCacheConferenceRoom.remove(_conferenceJID);

                    XMPPDatabaseProvider.getInstance().getXMPPConferenceDAO().deleteConference(
                            _conferenceJID, ProfileManager.getInstance(mContext).getCurrentProfile().profileId
                    );
                    onXMPPConferenceChanged(6, _conferenceJID, null);
                    return true;
                }
            }
        } catch (Exception e) {
            Timber.e("==Error occur when destroy this conference Room== \n %s", e.getMessage());
        }

        return false;
    }

    public boolean leaveConferenceRoom(String _conferenceJID) {
        // Leaves a cached room, drops it from the cache and the database, and raises event 8. Any
        // failure, including a room missing from the cache, returns false.
        Timber.d("Leave room :" + _conferenceJID);
        try {

            MultiUserChat muc = mCacheConferenceRoom.get(_conferenceJID);
            muc.leave();
            mCacheConferenceRoom.remove(_conferenceJID);
            XMPPDatabaseProvider.getInstance().getXMPPConferenceDAO().deleteConference(_conferenceJID, ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
            onXMPPConferenceChanged(8, _conferenceJID, null);
            return true;
        } catch (Exception e) {
            Timber.e("==Error occur when leave this conference Room== \n %s", e.getMessage());
            return false;
        }
    }

    private void cacheConferenceRoom(MultiUserChat room) {
        // Creates the shared cache on first use; caching a room again replaces the older object
        // for the same JID.
        if (mCacheConferenceRoom == null) {
            mCacheConferenceRoom = new Hashtable<>();
            mCacheConferenceRoom.put(room.getRoom(), room);
        } else {
            mCacheConferenceRoom.put(room.getRoom(), room);
        }
    }

    private String getNicknameFromRoom(String roomName) {
        // Our nickname in a cached room, as given when joining or creating it.
        return mCacheConferenceRoom.get(roomName).getNickname();
    }

    private void onXMPPConferenceRemoved(String conferenceJid) {
        // Acts only while some room is cached. A null or empty JID refreshes all public rooms and
        // raises event 6 with no room; otherwise only that room leaves the cache and the database,
        // and event 6 names it.
        Timber.d("onXMPPConference Removed : %s", conferenceJid);
        if (!mCacheConferenceRoom.isEmpty()) {
            if (conferenceJid == null || conferenceJid.length() <= 0) {
                // update all cache room
                updatePublicRoomsWithoutChanged();

                // remove all conference room
                onXMPPConferenceChanged(6, null, null);
            } else {
                // remove a single room
                mCacheConferenceRoom.remove(conferenceJid);

                XMPPDatabaseProvider.getInstance().getXMPPConferenceDAO().deleteConference(conferenceJid, ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
                onXMPPConferenceChanged(6, conferenceJid, null);
            }
        }

    }

    private synchronized void registerMUCInvitationListener() {
        // An invitation is passed on as a list of five strings at fixed positions: room JID,
        // inviter, reason, password and message body. Consumers read them by index, so the order
        // must not change.
        MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(mXMPPConnection);
        try {

            if (mMUCInvitationListener != null) {
                mucManager.removeInvitationListener(mMUCInvitationListener);
            }

            mMUCInvitationListener = new InvitationListener() {

                @Override
                public void invitationReceived(XMPPConnection conn, MultiUserChat room, String inviter, String reason, String password, Message message) {
                    ArrayList<String> invitedInfo = new ArrayList<>(5);
                    invitedInfo.add(0, room.getRoom());
                    invitedInfo.add(1, inviter);
                    invitedInfo.add(2, reason);
                    invitedInfo.add(3, password);
                    invitedInfo.add(4, message.getBody());
                    onMUCInvitationReceived(invitedInfo);
                }

            };
            mucManager.addInvitationListener(mMUCInvitationListener);

        } catch (Exception e) {
            Timber.d("Cannot register MUC invitation listener %s", e.getMessage());
        }
    }

    private synchronized void registerParticipantListener() {

        mParticipantListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                try {
                    Presence p = (Presence) packet;
                    switch (p.getType()) {
                        default:
                            break;
                    }
                } catch (Exception e) {
                    Timber.e("Failed to process presence listener");
                    Timber.e(e.getMessage());
                }
            }
        };
    }

    private MultiUserChat getConferenceRoom(String roomName) {
        // Returns null while the cache does not exist yet.
        Timber.i("Get room %s from cache ", roomName);
        return mCacheConferenceRoom != null ? mCacheConferenceRoom.get(roomName) : null;
    }

    public boolean isPasswordProtected(String roomJID) {
        // False both for an unprotected room and when the room info cannot be fetched.
        boolean isProtected = false;
        try {
            MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(mXMPPConnection);
            RoomInfo info = mucManager.getRoomInfo(roomJID);
            isProtected = info.isPasswordProtected();
        } catch (Exception e) {
            Timber.d("Cannot check room information : %s", roomJID);
        }
        return isProtected;
    }

    public Collection<Occupant> getConferenceParticipants(String roomJID) {
        // Occupants come back as full room JIDs and are resolved one by one. Any failure returns
        // null rather than an empty list.
        try {
            MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(mXMPPConnection);
            MultiUserChat muc = mucManager.getMultiUserChat(roomJID);
            List<Occupant> occupants = new ArrayList<>();
            for (String occupant : muc.getOccupants()) {
                occupants.add(muc.getOccupant(occupant));
            }
            return occupants;

        } catch (Exception e) {
            Timber.e("get Conference participants : %s caused by", roomJID, e.getMessage());
            return null;
        }

    }

    protected int isJoinedRoom(final String roomJid) {
        // Result codes: 4 when not logged in; 21 when roomJid matches, ignoring case, one of the
        // rooms the server lists for our full JID; 22 when it matches none or the list is null; 0
        // when the query times out, is interrupted or fails.
        if (!isAuthenticated()) {
            return 4;
        }
        final MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(mXMPPConnection);
        // The query runs on its own pool so the wait can be cut off after 3 seconds. The finally
        // block cancels the task and shuts the pool down whatever the outcome.
        ExecutorService executor = Executors.newCachedThreadPool();
        Callable<Object> task = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return mucManager.getJoinedRooms(mXMPPConnection.getUser());
            }
        };

        Future<Object> future = executor.submit(task);
        try {
            List<String> list = (List<String>) future.get(3, TimeUnit.SECONDS);
            if (list == null) {
                return 22;
            } else {
                for (String room : list) {
                    if (room.equalsIgnoreCase(roomJid)) {
                        return 21;
                    }
                }
            }

            return 22;
        } catch (TimeoutException e) {
            e.printStackTrace();
            return 0;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return 0;
        } catch (ExecutionException e) {
            e.printStackTrace();
            return 0;
        } finally {
            future.cancel(true);
            executor.shutdown();
        }
    }

    private boolean getAllPublicRooms() {
        // Syncs the database with the rooms hosted on the conference subdomain. With no hosted
        // rooms, all stored conferences of the profile are removed and false is returned.
        // Otherwise each room's info is fetched, one request at a time, and inserted or replaced;
        // rows whose ids did not come back in this pass are then removed. An exception partway
        // leaves the rows already written and returns true.
        try {
            if (!isAuthenticated())
                return false;

            MultiUserChatManager mucManager = MultiUserChatManager.getInstanceFor(mXMPPConnection);
            Collection<HostedRoom> hostedRoom = mucManager.getHostedRooms("conference." + mXMPPConnection.getServiceName());
            if (hostedRoom == null || hostedRoom.isEmpty()) {
                XMPPDatabaseProvider.getInstance().getXMPPConferenceDAO().removeAllExistingConference(ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
                return false;
            }
            ArrayList<Integer> conferenceList = new ArrayList<>();
            // update conference room list
            for (HostedRoom room : hostedRoom) {
                RoomInfo info = mucManager.getRoomInfo(room.getJid());
                MultiUserChat tmpMUC = mucManager.getMultiUserChat(room.getJid());
                boolean isJoined = tmpMUC.isJoined();
                XMPPConference conference = new XMPPConference();
                conference.setRoomName(room.getName());
                conference.setRoomJID(room.getJid());
                conference.setSubject(info.getSubject());
                conference.setDescription(info.getDescription());
                conference.setJoined(isJoined);
                conference.setPasswordProtected(info.isPasswordProtected());
                int id = XMPPDatabaseProvider.getInstance().getXMPPConferenceDAO().insertOrReplaceConference(conference, ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
                conferenceList.add(id);
            }

            XMPPDatabaseProvider.getInstance().getXMPPConferenceDAO().removeInexistentConference(conferenceList, ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
            return hostedRoom.size() != 0;

        } catch (Exception e) {
            Timber.e("==getAllPublicRooms== %s", e.getMessage());
        }
        return true;
    }

    public void updatePublicRooms() {
        // Refreshes the rooms and then raises event 7 with no room JID, even when the refresh
        // failed.
        getAllPublicRooms();

        // Notify the changing of Conference's information
        onXMPPConferenceChanged(7, null, null);
    }

    public void updatePublicRoomsWithoutChanged() {
        // The same refresh without an event, for callers that report the change themselves.
        getAllPublicRooms();
    }

    // return the byte[] bytecode of the vCard Image, return null if no Image has setup
    public byte[] getVCardImage(String username) {
        // Returns null when not logged in, for a null or empty name, when the vCard has no avatar
        // or an empty one, or when loading fails.
        byte[] bytecode = null;
        if (isAuthenticated() && username != null && username.length() != 0) {
            try {
                if (username.length() == 0) {
                    bytecode = null;
                } else {

                    VCardManager vcardManager = VCardManager.getInstanceFor(mXMPPConnection);
                    VCard vcard = vcardManager.loadVCard(username);
                    bytecode = vcard.getAvatar();
                    if (bytecode == null || bytecode.length == 0)
                        bytecode = null;
                }

            } catch (Exception e) {
                Timber.d("getUser VCard Image from server!");
            }
        }
        return bytecode;
    }


    public void uploadAvatar(byte[] avatar) {
        // Uploads run on the serial executor, so several calls save their vCards one after
        // another, in call order.
        UploadAvatar task = new UploadAvatar(avatar);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * These callbacks are called from Smack listener threads and from the connect and close
     * threads started above.
     */
    protected abstract void onXMPPRosterChanged(final XMPPRosterEvent.Type type, final String jid, final String name); // Subscribe, Unsubscribe, Del, Add

    protected abstract void onXMPPRosterLoaded();

    /**
     * event carries the numeric codes used above: 6, 7, 8, 10, 11, 401 and 409.
     */
    protected abstract void onXMPPConferenceChanged(int event, String roomJid, String jid);

    protected abstract void onXMPPConnectionChanged(XMPPConnectionState state, String reason);

    protected abstract void onXMPPMessageReceived(XMPPChatMessage xmppChatMessage, int request);

    protected abstract void onMUCInvitationReceived(ArrayList<String> invitedInfo);

    private class UploadAvatar extends AsyncTask<Void, Void, Void> {
        private byte[] data;

        UploadAvatar(byte[] data) {
            this.data = data;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Saves a vCard built from scratch with only the avatar set, typed image/jpeg. Nothing
            // is done when not logged in, and failures are only logged.
            if (isAuthenticated()) {
                try {
                    VCard v = new VCard();
                    v.setAvatar(data, "image/jpeg");
                    VCardManager vManager = VCardManager.getInstanceFor(mXMPPConnection);
                    vManager.saveVCard(v);

                } catch (SmackException.NotConnectedException e) {
                    Timber.e("uploadAvatar : %s", e.getMessage());

                } catch (SmackException.NoResponseException e) {
                    Timber.e("uploadAvatar : %s NoResponse", e.getMessage());

                } catch (XMPPException.XMPPErrorException e) {
                    Timber.e("uploadAvatar : ErrorException %s", e.getMessage());

                } catch (ClassCastException e) {
                    Timber.e("uploadAvatar: %s", e.getMessage());
                }
            }
            return null;
        }
    }

    private class UploadFileToServer extends org.bralalio.util.AsyncTask<Void, Integer, String> {
        /**
         * Uploads a stored photo over HTTP as multipart form data for resendMessage. When the
         * server answers with a path, the row gets the resulting URL and the photo message is sent
         * again.
         */
        String acct;
        String password;
        XMPPChatMessage message;
        int type;
        String serverIp = null;
        /**
         * The constructor builds the upload URL from the account domain, this port and a fixed
         * script path.
         */
        String serverPort = ":8082";
        String serverUrl = null;
        /**
         * Byte size of the request body, set just before sending; the progress listener divides by
         * it.
         */
        long totalSize = 0;


        UploadFileToServer(String username, String pass, XMPPChatMessage message, int type, String serverIp) {
            this.acct = username;
            this.password = pass;
            this.message = message;
            this.type = type;
            this.serverIp = serverIp;
            this.serverUrl = "http://" + serverIp + serverPort + "/mobilevpn/mobileUpload.php";

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Timber.i("Current Percentage: %s", String.valueOf(progress[0]));
        }

        @Override
        protected String doInBackground(Void... params) {
            return uploadFile();
        }

        @SuppressWarnings("deprecation")
        private String uploadFile() {
            String responseString = null;
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpPost httpPost = new HttpPost(serverUrl);
                // Progress is the share of bytes written so far; e.g. 512 of 2048 bytes gives (512
                // / 2048) * 100 = 25.
                AndroidMultiPartEntity.ProgressListener myprogressListener = new AndroidMultiPartEntity.ProgressListener() {

                    @Override
                    public void transferred(long num) {
// publishing the progress....
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                };
                AndroidMultiPartEntity reqEntity = new AndroidMultiPartEntity(myprogressListener);
                StringBody username = new StringBody(acct, ContentType.MULTIPART_FORM_DATA);
                StringBody pass = new StringBody(password, ContentType.MULTIPART_FORM_DATA);

                // The form carries three parts: acct, password and imgFile.
                reqEntity.addPart("acct", username);
                reqEntity.addPart("password", pass);

                // decode photo from file descriptor
                // The chat screen and the share dialog store the photo's file path, which has no scheme
                Uri photoUri = Uri.parse(message.getUrl());
                if (photoUri.getScheme() == null) {
                    photoUri = Uri.fromFile(new File(message.getUrl()));
                }
                // A descriptor that comes back null ends the upload with a null result, which
                // onPostExecute treats as a failure.
                ParcelFileDescriptor parcelFileDescriptor = LinphoneActivity.instance().getContentResolver().openFileDescriptor(photoUri, "r");
                if (parcelFileDescriptor == null)
                    return null;


                // The photo is decoded with sampling and re-encoded as JPEG at quality 90, so the
                // server receives a re-encoded image rather than the original file. The part is
                // named after the current time in milliseconds plus ".jpg".
                Bitmap bitmap = ImageResizer.decodeSampledBitmapFromDescriptor(parcelFileDescriptor.getFileDescriptor());

                // compress bitmap to JPEG
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);

                ByteArrayBody byteArrayBody = new ByteArrayBody(bos.toByteArray(), String.valueOf(System.currentTimeMillis()) + ".jpg");
                bos.close();
                reqEntity.addPart("imgFile", byteArrayBody);

                httpPost.setEntity(reqEntity);
// Making server call
                totalSize = reqEntity.getContentLength();
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                // Only status 200 gives the response body as the result; any other status, or a
                // transport failure, gives null.
                if (statusCode == 200) {
// Server response
                    responseString = EntityUtils.toString(r_entity);
                } else {
                    responseString = null;
                    Timber.e("Error occured! Http status code = " + statusCode);
                }

            } catch (ClientProtocolException e) {
                Timber.e("Uploading failed : %s", e.getMessage());
                responseString = null;
            } catch (IOException e) {
                Timber.e("Uploading failed : %s", e.getMessage());
                responseString = null;
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String response) {
            if (BralalioManager.isInstanciated()) {

                String fileUrl = "http://" + serverIp + response;
                Timber.i("Upload to %s", fileUrl);

                if (response != null && response.length() > 0) {
                    // update message url
                    updateMessageAfterUpload(message.getPid(), XMPPChatConstants.DS_ACKED, fileUrl);

                    // resend message
                    message.setUrl(fileUrl);
                    // The row is first marked DS_ACKED with the new URL. Since the URL now
                    // contains http, this resend builds and sends the photo stanza instead of
                    // uploading again.
                    resendMessage(message, type);
                }
            }
            super.onPostExecute(response);
        }

    }

    public void pingServerToVerifyConnection() {
        // Pings the server once on a new thread with a 2000 ms timeout, notifying the ping failed
        // listeners if no answer comes. When the connection is not connected, or the ping manager
        // throws NullPointerException, a new connection is marked as needed, the state becomes
        // Disconnected and a fresh login is requested.
        if (mPingManager != null) {

            Thread pingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mPingManager.pingMyServer(true, 2000l);
                    } catch (SmackException.NotConnectedException | NullPointerException e) {
                        Timber.e(e);
                        reconnection_required = true;
                        updateConnectionState(XMPPConnectionState.Disconnected);
                        requestConnectionState(XMPPConnectionState.Online);
                    }
                }
            });

            pingThread.start();
        }
    }
}
