/*
 * Connects the XMPP chat layer to the app's screens, to network state and to media storage, and
 * keeps a single shared instance. The constructor reads the current connectivity. If an account
 * exists and the device is online, it asks for the Online state on a background thread. Later
 * connectivity updates go through connectivityChanged into updateNetStateEvent, which disconnects,
 * pings or reconnects. Superclass callbacks for messages, roster, conferences and connection
 * changes are passed to registered BralalioListener objects of the matching interface, but only
 * while LinphoneActivity exists. Incoming media messages are downloaded with Retrofit to external
 * storage, saved to the database again and dispatched a second time under a marker request code.
 * createAndStart must run before getInstance, and destroy clears the instance so the next
 * createAndStart can succeed.
 */
package org.bralalio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.bumptech.glide.Glide;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.bralalio.events.XMPPRosterEvent;
import org.bralalio.services.RetrofitServiceGenerator;
import org.bralalio.util.FileUtils;
import org.bralalio.xmpp.DAO.XMPPChatConstants;
import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.NetworkType;
import org.bralalio.xmpp.XMPPConnectionState;
import org.bralalio.xmpp.XMPPSmackImpl;
import org.bralalio.xmpp.model.XMPPChatMessage;
import org.bralalio.xmpp.model.XMPPRoster;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.muc.Occupant;
import org.jxmpp.util.XmppStringUtils;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Url;

import timber.log.Timber;

/**
 * Extends XMPPSmackImpl and overrides its protected event hooks. It reads mContext, mXMPPPrefs,
 * mConnectionState, isRestartPending and the friend-request fields without declaring them in this
 * class body.
 */
@SuppressWarnings("WeakerAccess")
public class BralalioManager extends XMPPSmackImpl {
    /**
     * Set only in createAndStart and cleared only in destroy. Both methods and getInstance are
     * static synchronized, so they lock on the same class object.
     */
    private static BralalioManager instance;
    /**
     * Static, so registrations are not tied to one manager object. destroy clears the list, so
     * listeners must register again after a core restart.
     */
    private static List<BralalioListener> bralalioListeners = new ArrayList<>();
    // Connect and disconnect requests are handled in the order they are made.
    private final ExecutorService mConnectionRequests = Executors.newSingleThreadExecutor();


    /*
     * Image and Download Manager
     */
    public static final DisplayImageOptions LargeViewDisplayImageOptions = new DisplayImageOptions.Builder()
            .cacheOnDisk(true).cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .considerExifParams(true)
            .showImageForEmptyUri(R.drawable.no_image_placeholder)
            .showImageOnLoading(R.drawable.loading_image_placeholder)
            .showImageOnFail(R.drawable.no_image_placeholder)
            .build();

    //Photo message
    public static final DisplayImageOptions MessageViewDisplayImageOptions;
    static {
        // Decoding options for chat-bubble photos. A sample size above 1 makes the decoder
        // subsample the image, so less memory is used before the post-processor scales it.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 3;
        options.inScaled = true;
        MessageViewDisplayImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true).cacheInMemory(true)
                .considerExifParams(false)
                .showImageForEmptyUri(R.drawable.no_image_placeholder)
                .showImageOnLoading(R.drawable.loading_image_placeholder)
                .showImageOnFail(R.drawable.no_image_placeholder)
                .decodingOptions(options)
                .postProcessor(new BitmapProcessor() {
                    // Runs after every decode that uses MessageViewDisplayImageOptions.
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        // Reads the size through LinphoneActivity.instance(), so a photo message
                        // can only be decoded this way while that activity exists.
                        int size = LinphoneActivity.instance().getResources().getDimensionPixelSize(R.dimen.photo_message_size);
                        // Scales to a square without keeping the aspect ratio. For example, an
                        // 800x600 bitmap with a dimension of 200 px becomes 200x200, with
                        // filtering off.
                        return Bitmap.createScaledBitmap(bitmap, size, size, false);
                    }
                })
                .build();
    }

    //Handling restart XMPP Core
    private List<XMPPCoreRestartListener> xmppCoreRestartListeners = new ArrayList<>();

    //smackx - MUC
    private List<ConferenceInvitationInfo> mConferenceInvitations = new ArrayList<>();

    /**
     * Marker that downloadFile passes as the request code when it dispatches a message again after
     * saving the attachment. onXMPPMessageReceived uses it to skip a second download and replaces
     * it with ADD or UPDATE before any listener sees it.
     */
    private final int SEND_BACK_MESSAGE_AFTER_DOWNLOAD_FILE = 170;

    /*
     * Network state management
     */
    public static class NetStateChangeEvent {
        /**
         * Both fields are set only in the constructor, so updateNetStateEvent replaces the whole
         * event instead of editing it.
         */
        private NetworkType networkType;
        private boolean isDisconnected;

        NetStateChangeEvent(NetworkType networkType, boolean isDisconnected) {
            this.networkType = networkType;
            this.isDisconnected = isDisconnected;
        }

        NetworkType getNetworkType() { return networkType; }
        public boolean getIsDisconnected() {
            return isDisconnected;
        }

        /**
         * True when either value differs. For example, against the initial (UNKNOWN, false):
         * UNKNOWN and connected gives false, and UNKNOWN and disconnected gives true.
         */
        boolean hasChanged(NetworkType networkType, boolean isDisconnected) {
            return networkType!= getNetworkType() ||
                    isDisconnected != getIsDisconnected();
        }
    }
    /**
     * Seeded with (UNKNOWN, false) before the first check, so updateNetStateEvent always has a
     * value to compare with. If the detected state equals that seed, no change is recorded and
     * nothing is triggered from there.
     */
    private NetStateChangeEvent mLastNetStateChangeEvent;

    protected BralalioManager(Context c) {
        super(c);

        Timber.tag(BralalioManager.class.getName());

        //start managing the internet connectivity
        mLastNetStateChangeEvent = new NetStateChangeEvent(NetworkType.UNKNOWN, false);
        // Takes one snapshot of the active network at construction time. Later changes arrive only
        // through connectivityChanged.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        NetworkType networkType = NetworkManager.detectConnNetworkType(activeNetworkInfo);
        // Counts as disconnected when there is no active network at all, or when the active one is
        // neither connected nor connecting.
        boolean isDisconnected = !(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());
        // If this snapshot differs from the seed, updateNetStateEvent may already request a state
        // on its own thread, separately from the check below.
        updateNetStateEvent(networkType, isDisconnected);

        //start XMPP Connection if possible
        if(mXMPPPrefs.getAccountSize() > 0 && !mLastNetStateChangeEvent.isDisconnected) {
            // Runs requestConnectionState on a new thread so the constructor returns without
            // waiting for the connection attempt.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    requestConnectionState(XMPPConnectionState.Online);
                }
            }).start();
        }
    }

    /**
     * Lets callers check for the instance before calling getInstance, which throws when it is
     * absent.
     */
    public static boolean isInstanciated() {
        return instance != null;
    }

    /**
     * Throws when an instance already exists. restartCore depends on destroy having set instance
     * to null first.
     */
    static synchronized BralalioManager createAndStart(Context c) {
        if (instance != null)
            throw new RuntimeException("Bralalio Manager has already initialized");

        instance = new BralalioManager(c);
        return instance;
    }

    /**
     * Throws RuntimeException before createAndStart and after destroy, never returns null.
     */
    public static synchronized BralalioManager getInstance() {
        if (instance == null)
            throw new RuntimeException("BralalioManager should be created before accessed!");

        return instance;
    }

    /**
     * Teardown order: drop the connection, clear listeners, cancel pending friend-request work,
     * reset the waiting queue and barrier, then clear the instance. Clearing the instance last
     * means createAndStart can only succeed once cleanup has run. If there is no instance, this
     * does nothing.
     */
    public static synchronized void destroy() {
        if (instance == null)
            return;

        // disconnect XMPP
        instance.destroyConnection();

        // destroy BralalioListeners
        bralalioListeners.clear();

        // Cancels, and may interrupt, only a future that is still pending. A future that is
        // already done or cancelled keeps its reference in the field.
        if (instance.friendRequestFuture != null &&
                !instance.friendRequestFuture.isCancelled() &&
                !instance.friendRequestFuture.isDone()) {
            instance.friendRequestFuture.cancel(true);
            instance.friendRequestFuture = null;
        }

        instance.waitingFriendRequests.clear();
        instance.friendRequestBarrier.set(false);

        instance = null;
    }

    public NetStateChangeEvent getLastNetStateChangeEvent() {
        return mLastNetStateChangeEvent;
    }

    /**
     * Duplicate registrations are ignored through contains, which compares with equals.
     */
    public static void addListener(BralalioListener listener) {
        if (!bralalioListeners.contains(listener)) {
            bralalioListeners.add(listener);

        }
    }

    /**
     * Removing a listener that was never added changes nothing.
     */
    public static void removeListener(BralalioListener listener) {
        bralalioListeners.remove(listener);
    }

    /**
     * Builds a new list of the listeners that implement iClass, in registration order. isInstance
     * guards the unchecked cast. Because dispatch loops over this copy, a listener that removes
     * itself while being notified does not change the running loop.
     */
    private  <T> List<T> getBralalioListeners(Class<T> iClass) {
        List<T> list = new ArrayList<>();

        for (BralalioListener bralalioListener : bralalioListeners) {
            if (iClass.isInstance(bralalioListener)) {
                list.add((T)bralalioListener);
            }
        }

        return list;
    }

    /**
     * Unlike the static BralalioListener list, this list belongs to this instance, so a
     * replacement singleton starts with it empty.
     */
    void addXMPPCoreRestartListener(XMPPCoreRestartListener xmppCoreRestartListener) {
        if (!xmppCoreRestartListeners.contains(xmppCoreRestartListener)) {
            xmppCoreRestartListeners.add(xmppCoreRestartListener);
        }
    }

    void removeXMPPCoreRestartListener(XMPPCoreRestartListener xmppCoreRestartListener) {
        if (xmppCoreRestartListeners.contains(xmppCoreRestartListener)) {
            xmppCoreRestartListeners.remove(xmppCoreRestartListener);
        }
    }

    /**
     * Sets the pending flag before any listener is notified, so listeners already see the restart
     * as pending inside onXMPPCoreRestartBegin.
     */
    void beginCoreRestart() {
        isRestartPending.set(true);

        for(XMPPCoreRestartListener xmppCoreRestartListener : xmppCoreRestartListeners) {
            xmppCoreRestartListener.onXMPPCoreRestartBegin();
        }
    }

    void triggerOnCorePreDown() {
        for(XMPPCoreRestartListener xmppCoreRestartListener : xmppCoreRestartListeners) {
            xmppCoreRestartListener.onXMPPCorePreDown();
        }
    }

    /**
     * Replaces the singleton through the static methods. Afterwards this object is no longer the
     * instance, and its restart listeners and conference invitations do not carry over. The old
     * context is reused for the new manager.
     */
    void restartCore() {
        BralalioManager.destroy();
        BralalioManager.createAndStart(mContext);
    }

    /**
     * Clears the pending flag before notifying, so listeners see the restart as finished. It
     * affects only listeners registered on the object this is called on.
     */
    void endCoreRestart() {
        isRestartPending.set(false);

        for(XMPPCoreRestartListener xmppCoreRestartListener : xmppCoreRestartListeners) {
            xmppCoreRestartListener.onXMPPCoreRestartEnd();
        }
    }

    /**
     * Does nothing unless type or connection status changed. Disconnected requests Disconnected.
     * Connected while already Online pings the server, for example after switching networks
     * without losing the link. Any other connected state requests Online. These requests run on
     * fresh threads, not on mConnectionRequests, so they are not ordered with
     * tryToConnectXMPPServer or tryToDisconnectXMPPServer.
     */
    private void updateNetStateEvent(NetworkType networkType, boolean isDisconnected) {
        if (mLastNetStateChangeEvent.hasChanged(networkType, isDisconnected)) {
            NetStateChangeEvent newValue = new NetStateChangeEvent(networkType, isDisconnected);

            // Logged before the field is replaced, so the old type is still available for the
            // message.
            Timber.d("Network change: %s/%s",
                    mLastNetStateChangeEvent.getNetworkType().name(), networkType.name());

            mLastNetStateChangeEvent = newValue;

            if(mLastNetStateChangeEvent.isDisconnected) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        requestConnectionState(XMPPConnectionState.Disconnected);
                    }
                }).start();
            } else {
                // Already online: verify the connection still works on the new network
                if (getXMPPConnectionState() == XMPPConnectionState.Online) {
                    pingServerToVerifyConnection();
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            requestConnectionState(XMPPConnectionState.Online);
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * External entry point for connectivity updates. It takes the same path as the constructor's
     * initial check.
     */
    void connectivityChanged(NetworkType networkType, boolean isDisconnected) {
        updateNetStateEvent(networkType, isDisconnected);
    }

    @Override
    protected void onConnectionChanged(int statusCode) {
        // Also called directly by tryToConnectXMPPServer with a status code before the request is
        // queued.
        Timber.d("On Connection State Changed");

        // While LinphoneActivity does not exist, the status change is not passed to anyone.
        if (LinphoneActivity.isInstanciated()) {

            for (BralalioListener.ConnectivityChangedListener eachListener :
                    getBralalioListeners(BralalioListener.ConnectivityChangedListener.class)) {
                eachListener.onConnectivityChanged(statusCode);
            }
        }
    }

    /**
     * Passes a request code to UiNotificationListener objects. isJoinedConferenceRoom is the
     * caller here.
     */
    private void onUiNotification(int requestCode) {
        if (LinphoneActivity.isInstanciated()) {

            for (BralalioListener.UiNotificationListener eachListener :
                    getBralalioListeners(BralalioListener.UiNotificationListener.class)) {
                eachListener.onNotify(requestCode);
            }
        }
    }

    /*
     * Messages
     */
    @Override
    public void onXMPPMessageReceived(XMPPChatMessage msg, int request) {
        // Handles both messages from the superclass and the second dispatch that downloadFile
        // makes. The request code decides whether a download starts and which code the listeners
        // receive.
        String xmppFileUrl = null;

        // A null message reaches neither the download step nor the listeners.
        if(msg==null)
            return;

        // Media messages: fetch the attached file from the account's server, unless it was just
        // fetched and this call hands it back
        if (request != SEND_BACK_MESSAGE_AFTER_DOWNLOAD_FILE)
        switch(msg.getType()) {
            // All four media types use the account domain over http as the Retrofit base URL, and
            // the message's own URL is resolved against it. Only the type string differs, and it
            // becomes the storage subfolder.
            case XMPPChatConstants.TYPE_IMAGE:
                xmppFileUrl = "http://"+mXMPPPrefs.getAccountDomain();
                downloadFile(msg, xmppFileUrl, "photo");
                break;

            case XMPPChatConstants.TYPE_VOICE:
                xmppFileUrl = "http://"+mXMPPPrefs.getAccountDomain();
                downloadFile(msg, xmppFileUrl, "audio");
                break;

            case XMPPChatConstants.TYPE_VIDEO:
                xmppFileUrl = "http://"+mXMPPPrefs.getAccountDomain();
                downloadFile(msg, xmppFileUrl, "video");
                break;
            case XMPPChatConstants.TYPE_FILE:
                xmppFileUrl = "http://"+mXMPPPrefs.getAccountDomain();
                downloadFile(msg, xmppFileUrl, "file");
                break;
            default:
                break;
        }

        // Voice messages with request 0 are only delivered again once their file has been downloaded
        if(msg.getType()==XMPPChatConstants.TYPE_VOICE) {
            // Trace: the first delivery with ADD starts the download and returns here. After a
            // successful response, the marker call turns into ADD and reaches the listeners. If
            // the call fails or the response is not successful, no second dispatch happens. Other
            // request codes pass through unchanged.
            switch (request) {
                case XMPPChatFragment.XMPP_MESSAGE_ADD:
                    return;
                case SEND_BACK_MESSAGE_AFTER_DOWNLOAD_FILE:
                    request = XMPPChatFragment.XMPP_MESSAGE_ADD;
                    break;
            }
        } else if (request == SEND_BACK_MESSAGE_AFTER_DOWNLOAD_FILE) {
            // Other files were shown before their download: the shown message is updated
            request = XMPPChatFragment.XMPP_MESSAGE_UPDATE;
        }


        // Listeners are reached only when the activity exists and the app is in the foreground.
        // Otherwise only incoming messages produce a system notification, and only when
        // LinphoneService is ready.
        if (LinphoneActivity.isInstanciated() && !BackgroundManager.get(LinphoneActivity.instance()).isInBackground()){
            for (BralalioListener.XMPPOnMessageReceivedListener eachListener :
                    getBralalioListeners(BralalioListener.XMPPOnMessageReceivedListener.class)) {
                eachListener.onXMPPMessageReceived(msg, request);
            }
        } else {
            if (LinphoneService.isReady() && msg.isIncoming()) {
                LinphoneService.instance().displayMessageNotification(msg.getJid(), msg.getJid(), msg.getMessage());
            }
        }

    }

    /** Pre-caches an image with the Universal Image Loader **/
    private void cacheIncomingImageMessage(String imageSourceUrl) {
        // Logs the URL before loading.
        Timber.i("+++ Cache Image : %s ", imageSourceUrl);

        ImageLoader imageLoader = ImageLoader.getInstance();

        // Uses the large-view options, which cache in memory and on disk. The null listener means
        // the only effect is filling those caches.
        imageLoader.loadImage(imageSourceUrl, LargeViewDisplayImageOptions, null);
    }

    /** Pre-caches an image with Glide **/
    private void cacheIncomingImageMessageWithGlide(String imageSourceUrl) {
        Timber.i("Caching image with glide: %s ", imageSourceUrl);

        // Asks Glide to fetch the source into its cache for a 2000x2000 target without showing it
        // in any view.
        Glide.with(mContext).load(imageSourceUrl).downloadOnly(2000,2000);
    }

    /*
     * Conference
     */
    @Override
    protected void onXMPPConferenceChanged(int conferenceEventType, String conferenceJid, String participantJid) {
        // Conference events are passed on only while LinphoneActivity exists, and are dropped
        // otherwise.
        if (LinphoneActivity.isInstanciated()) {

            for (BralalioListener.XMPPOnConferenceChangedListener eachListener :
                    getBralalioListeners(BralalioListener.XMPPOnConferenceChangedListener.class)) {
                eachListener.onXMPPConferenceChanged(conferenceEventType, conferenceJid, participantJid);
            }

        }
    }

    /*
     * Connection state
     */
    @Override
    protected void onXMPPConnectionChanged(XMPPConnectionState state, String message) {
        // Only the Online state reloads the public room list and may refresh the SIP registration.
        if (state == XMPPConnectionState.Online) {
            tryToReloadConferenceList();

            if (LinphoneManager.isInstanciated()) {
                LinphoneCore lc = LinphoneManager.getLc();
                if (lc != null) {
                    LinphoneProxyConfig proxyConfig = lc.getDefaultProxyConfig();
                    /***  Force Re-registration  ****/
                    if (proxyConfig != null &&
                            mXMPPPrefs.getAccountDomain().equalsIgnoreCase(proxyConfig.getDomain()) &&
                            proxyConfig.getState() != LinphoneCore.RegistrationState.RegistrationOk &&
                            proxyConfig.getState() != LinphoneCore.RegistrationState.RegistrationProgress) {
                        // Refreshes only when the default proxy's domain matches the XMPP account
                        // domain, ignoring case, and the proxy is neither registered nor
                        // registering. For example, a failed registration is retried, while
                        // RegistrationOk is left alone.
                        lc.refreshRegisters();
                    }
                }
            }
        }

        // Runs for every connection state, including failures, so the activity's account status
        // indicator follows each change.
        if (LinphoneActivity.isInstanciated()){
            LinphoneActivity.instance().updateXMPPAccountStatus();
        }
    }

    /**
     * Returns the state field of the superclass as it is at the moment of the call.
     */
    XMPPConnectionState getXMPPConnectionState() {
        return mConnectionState;
    }

    /**
     * Tells listeners synchronously on the caller's thread before queuing. On the single-thread
     * executor, a connect followed quickly by a disconnect finishes the Online request before
     * Offline begins.
     */
    void tryToConnectXMPPServer() {
        Timber.i("=======Start : Connect To XMPP Server=====");

        onConnectionChanged(5);

        mConnectionRequests.execute(new Runnable() {
            @Override
            public void run() {
                requestConnectionState(XMPPConnectionState.Online);
            }
        });
    }

    public void tryToDisconnectXMPPServer() {
        mConnectionRequests.execute(new Runnable() {
            @Override
            public void run() {
                requestConnectionState(XMPPConnectionState.Offline);
            }
        });
    }

    public void reconnectToXMPPServer() {
        Timber.i("======Reconnect to XMPP Server======");

        if (mXMPPPrefs.getAccountSize() > 0) {
            // Skips reconnecting only when the state is Online and the session is authenticated.
            // Online without authentication still reconnects.
            if(getXMPPConnectionState()==XMPPConnectionState.Online && isAuthenticated()) {
                Timber.wtf("->Hey captain, we are already on broad! Let's sail...");
            }
            else {
                // Uses a fresh thread, not mConnectionRequests, so this request is not ordered
                // with queued connect or disconnect requests.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        requestConnectionState(XMPPConnectionState.Online);
                    }
                }).start();
            }
        }
    }

    @Override
    public boolean isAuthenticated() {
        return super.isAuthenticated();
    }

    boolean tryToRemoveConferenceRoom(String roomID) {
        // The room list is reloaded only when removal succeeded. A false result leaves it
        // unchanged.
        boolean removed = super.removeConferenceRoom(roomID);
        if(removed)
            tryToReloadConferenceList();

        return removed;
    }

    boolean tryToLeaveConferenceRoom(String roomID) {
        return super.leaveConferenceRoom(roomID);
    }

    void tryToReloadConferenceList() {
        super.updatePublicRooms();
    }

    public XMPPChatMessage sendXMPPMessage(String toJID, String message, int type) {
        return super.sendMessage(toJID, message, type);
    }

    @Override
    public String getUserName() {
        return super.getUserName();
    }

    @Override
    public Roster getRoster() {
        return super.getRoster();
    }

    @Override
    public void uploadAvatar(byte[] img) {
        super.uploadAvatar(img);
    }

    @Override
    public boolean addContact(String userID, String name) {
        return super.addContact(userID, name);
    }

    @Override
    public boolean addContact(String userID, String name, String group) {
        return super.addContact(userID, name, group);
    }

    void tryToSubscribeToContact(String username, String fname, String groupName) {
        super.subscribedContact(username, fname, groupName);
    }

    @Override
    public void editContact(String userID, String alias, String group) {
        super.editContact(userID, alias, group);
    }

    @Override
    public void editContactName(String userID, String alias) {
        super.editContactName(userID, alias);
    }

    @Override
    public void deleteContact(String userID) {
        super.deleteContact(userID);
    }

    @Override
    public void changePresenceStatus() {
        super.changePresenceStatus();
    }

    int isJoinedConferenceRoom(String conferenceJID) {
        int status = super.isJoinedRoom(conferenceJID);
        // Any status other than the two accepted codes sends UI listeners a notification with
        // request code 0.
        if(status != 21 && status != 22) {
            onUiNotification(0);
        }
        return status;
    }

    @Override
    public byte[] getVCardImage(String username) {
        return super.getVCardImage(username);
    }

    @Override
    public void sendPresenceRequest(String userID, Presence.Type type) {
        super.sendPresenceRequest(userID, type);
    }

    boolean tryToJoinConferenceRoom(String room, String username, String password) {
        // Null or empty nicknames fall back to the local part of the account JID. For example,
        // user@domain becomes user.
        if(username==null || username.length()==0) {
            username = XmppStringUtils.parseLocalpart(mXMPPPrefs.getAccountID());
        }

        // Removes only the first pending invitation for this room. The break ends the for-each
        // right after the removal, which keeps the loop from continuing over the list it just
        // changed. When a match is found, LinphoneActivity must exist.
        for(ConferenceInvitationInfo info : mConferenceInvitations) {
            if(info.ROOM.equals(room)) {
                mConferenceInvitations.remove(info);
                LinphoneActivity.instance().refreshConferenceInvitations();
                break;
            }
        }

        return super.joinConferenceRoom(room, username, password);
    }

    void tryToJoinInvitationRoom(String room, String username, String password) {
        // Unlike tryToJoinConferenceRoom, only null falls back to the account's local part. An
        // empty string is passed on as it is.
        if(username==null) {
            username = XmppStringUtils.parseLocalpart(mXMPPPrefs.getAccountID());
        }

        for(ConferenceInvitationInfo info : mConferenceInvitations) {
            if(info.ROOM.equals(room)) {
                mConferenceInvitations.remove(info);
                LinphoneActivity.instance().refreshConferenceInvitations();
                break;
            }
        }

        super.joinConferenceRoom(room, username, password);
        // The activity is told the room was joined whatever joinConferenceRoom returned.
        LinphoneActivity.instance().onXMPPConferenceRoomJoined(room);
    }

    void tryToInviteFriends(String room, ArrayList<String> friends, String reason) {
        super.inviteFriend(room, friends, reason);
    }

    void tryToDeclineInvitation(String room, String invitor) {
        // The invitation leaves the pending list before the decline is sent, so the list shrinks
        // even if sending fails.
        for(ConferenceInvitationInfo info : mConferenceInvitations) {
            if(info.ROOM.equals(room)) {
                mConferenceInvitations.remove(info);
                LinphoneActivity.instance().refreshConferenceInvitations();
                break;
            }
        }

        super.declineInvitation(room, invitor);
    }

    boolean tryToCreatedConferenceRoom(String conferenceName, String password, String nickname, boolean isPersistent) {
        // Counts success as a non-null room from the superclass.
        return super.createConferenceRoom(conferenceName, password, nickname, isPersistent) != null;
    }

    @Override
    protected void onMUCInvitationReceived(ArrayList<String> info) {
        // Expects at least five entries in the order room, inviter, reason, password, message.
        // Fewer entries throw IndexOutOfBoundsException. A repeated invitation is appended as a
        // second entry.
        mConferenceInvitations.add(new ConferenceInvitationInfo(info.get(0), info.get(1), info.get(2), info.get(3), info.get(4)));

        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().refreshConferenceInvitations();
        }
    }

    /**
     * Returns the live list, not a copy. The join and decline methods remove from the same list.
     */
    List<ConferenceInvitationInfo> getConferenceInvitations() {
        return mConferenceInvitations;
    }

    @Override
    public boolean isPasswordProtected(String roomJID) {
        return super.isPasswordProtected(roomJID);
    }

    @Override
    public Collection<Occupant> getConferenceParticipants(String roomJID) {
        return super.getConferenceParticipants(roomJID);
    }

    /**
     * An inner class, so each instance refers to its manager. The constructor replaces every null
     * with an empty string, so the fields are never null.
     */
    public class ConferenceInvitationInfo {
        public final String ROOM;
        public final String INVITER;
        public final String REASON;
        public final String PASSWORD;
        public final String MESSAGE;

        public ConferenceInvitationInfo(String room, String inviter, String reason, String password, String message) {
            ROOM = (room == null) ? "" : room;
            INVITER = (inviter == null) ? "" : inviter;
            REASON = (reason == null) ? "" : reason;
            PASSWORD = (password == null) ? "" : password;
            MESSAGE = (message == null) ? "" : message;
        }
    }

    @Override
    protected void onXMPPRosterChanged(XMPPRosterEvent.Type type, String jid, String name) {
        // Roster changes are passed on only while LinphoneActivity exists.
        if (LinphoneActivity.isInstanciated()) {
            for (BralalioListener.XMPPOnRosterChangedListener eachListener :
                    getBralalioListeners(BralalioListener.XMPPOnRosterChangedListener.class)) {
                eachListener.onXMPPRosterChanged(type, jid, name);
            }
        }
    }

    @Override
    protected void onXMPPRosterLoaded() {
        // Roster-load completion is passed on only while LinphoneActivity exists.
        if (LinphoneActivity.isInstanciated()) {
            for (BralalioListener.XMPPOnRosterLoadedListener eachListener :
                    getBralalioListeners(BralalioListener.XMPPOnRosterLoadedListener.class)) {
                eachListener.onXMPPRosterLoaded();
            }
        }
    }

    /**
     * Sends a blocking, form-encoded POST on the calling thread with account, password, extension
     * and the current Firebase token. The response is ignored. Any exception, including network
     * failure, is only logged and printed.
     */
    public void registerFCM(String ipAddress, String account, String password, String extension) {
        // Create new HttpClient and Post Header
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost("http://" + ipAddress + ":8082/mobilevpn/nkUpload.php");

        // Create Parameter Presets
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("acct", account));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("ext", extension));
        nameValuePairs.add(new BasicNameValuePair("token", FirebaseInstanceId.getInstance().getToken()));

        try {
            // Submit parameters to Post Header
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            httpClient.execute(httpPost);

        } catch (Exception e) {
            Timber.e("Cannot register to FCM!");
            e.printStackTrace();
        }

    }

    interface FileDownloadServices {
        @GET
        Call<ResponseBody> downloadFileWithDynamicUrl(@Url String fileUrl);
    }

    /**
     * Works asynchronously: enqueue returns at once, and the message is saved and dispatched again
     * from the callback.
     */
    private void downloadFile(final XMPPChatMessage chatMessage, String downloadUrl, final String type) {
        final String fileUrl = chatMessage.getUrl();

        FileDownloadServices downloadServices = RetrofitServiceGenerator.createServie(FileDownloadServices.class, downloadUrl);
        Call<ResponseBody> call = downloadServices.downloadFileWithDynamicUrl(fileUrl);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only successful responses are handled. Any other HTTP status is dropped without
                // a log entry or a second dispatch.
                if (response.isSuccessful()) {
                    Timber.i("Downloaded file successfully at %s", fileUrl);

                    // Name and extension come from the remote URL and become the prefix and suffix
                    // of a temporary file. They do not give an exact file name.
                    String fileName = FileUtils.getFileName(fileUrl);
                    String extensionName = FileUtils.getFileExtension(fileUrl);

                    String filePath = writeFileToExternalStorage(response.body(), fileName, extensionName, type);
                    if(filePath!=null) {
                        // On success the message switches to the local path, and its database row
                        // gets that path, the incoming flag as 1 or 0, and the current profile id.
                        chatMessage.setUrl(filePath);
                        XMPPDatabaseProvider.getInstance().getXMPPMessageDAO()
                                .updateMessageContentAfterDownloaded(chatMessage.getPid(), chatMessage.isIncoming() ? 1 : 0, null, filePath, -1,
                                        ProfileManager.getInstance(mContext).getCurrentProfile().profileId);
                    } else {
                        // When writing fails, the message text is replaced and stored with a null
                        // path, and the message is still dispatched again below.
                        chatMessage.setMessage("Failed to download voice message.");
                        XMPPDatabaseProvider.getInstance().getXMPPMessageDAO()
                                .updateMessageContentAfterDownloaded(chatMessage.getPid(), chatMessage.isIncoming() ? 1 : 0, chatMessage.getMessage(), null, -1,
                                        ProfileManager.getInstance(mContext).getCurrentProfile().profileId);

                    }
                    // Sends the marker code so onXMPPMessageReceived neither downloads the file
                    // again nor treats this as a new voice delivery.
                    onXMPPMessageReceived(chatMessage, SEND_BACK_MESSAGE_AFTER_DOWNLOAD_FILE);
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures are only logged, so the message keeps its remote URL and is
                // not dispatched again.
                Timber.e("Download voice record is failed, %s", t.getMessage());
            }
        });
    }



    /**
     * Returns the local path only after the whole body has been copied and flushed. A copy error
     * returns null and can leave a partial file behind. A failure to create the file, or an
     * IOException from close, also returns null.
     */
    private String writeFileToExternalStorage(ResponseBody body, String fileName, String extension, String dirName) {
        try {
            File downloadingFile = createTemporaryFile(fileName, extension, dirName);
            InputStream inputStream = null;
            OutputStream outputStream = null;
            String downloadedFilePath = null;

            try {
                Timber.i("Downloading record file to %s", downloadingFile.getPath());

                byte[] fileReader = new byte[1024];
                // May be -1 when the server gives no length, and that value then shows up in the
                // progress log.
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;

                inputStream = body.byteStream();
                // append=false starts the file empty, even though createTempFile has just created
                // it.
                outputStream = new FileOutputStream(downloadingFile, false);

                // Copies in chunks of up to 1024 bytes. For example, a 2500-byte body may arrive
                // as 1024, 1024 and 452 bytes before read returns -1.
                while (true) {
                    int read = inputStream.read(fileReader);

                    if (read == -1) {
                        break;
                    }
                    outputStream.write(fileReader, 0, read);

                    fileSizeDownloaded += read;
                    Timber.i("Progress: %d of %d ", fileSizeDownloaded, fileSize);
                }

                outputStream.flush();
                downloadedFilePath = downloadingFile.getPath();

            } catch (IOException e) {
                Timber.e("Cannot stream the download file to local file, %s", e.getMessage());
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (outputStream != null) {
                    outputStream.close();
                }

            }

            return downloadedFilePath;
        } catch (IOException ioE) {
            Timber.e("Cannot create a file to store voice record file, %s", ioE.getMessage());
            return null;
        }
    }

    /**
     * Returns <external root>/bralalio/<dirName>, creating it if needed. For example, "audio"
     * gives .../bralalio/audio/. Returns null when storage is not mounted or the directory cannot
     * be created.
     */
    private File accessExternalStorage(String dirName) {
        File fileDirectory = null;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            File baseDirectory = Environment.getExternalStorageDirectory();
            String folderTypeDirectory = "/bralalio/" + dirName + "/";
            fileDirectory = new File(baseDirectory, folderTypeDirectory);
            boolean bDirectory = fileDirectory.mkdirs();
            // mkdirs returns false when the directory already exists, so exists() tells that case
            // apart from a real failure.
            if (!bDirectory && !fileDirectory.exists()) {
                Timber.e("Failed to created bralalio-mediafires dir at %s", fileDirectory.getAbsolutePath());
                fileDirectory = null;
            }
        } else {
            Timber.w("Can not recording audio when external storage is not mounted!");
        }

        return fileDirectory;
    }

    private File createTemporaryFile(String fileName, String extension, String dirName) throws IOException {
        String suffix = "." + extension;
        File devDirectory = accessExternalStorage(dirName);
        // createTempFile inserts random characters between prefix and suffix, so two downloads
        // with the same name do not overwrite each other. A prefix shorter than three characters
        // throws IllegalArgumentException. A null directory puts the file in the default temporary
        // directory.
        return File.createTempFile(fileName, suffix, devDirectory);
    }

    /*
        Methods handling image/voice/video/file message only for sharing media file / downloading media file.
        Message types: 2 photo, 3 voice, 5 video, 6 file; states: 1 sent, 3 failed.
     */
    public void insertFailedPhotoMessageForSharingOnly(String toJID, String message, String fileLocalPath) {
        // A new Smack Message is built only for its generated stanza id, which becomes the id of
        // the stored failed row. Nothing is sent.
        Message msg = new Message();
        super.insertMessageForSharingOnly(msg.getStanzaId(), toJID, fileLocalPath, XMPPChatConstants.TYPE_IMAGE, XMPPChatConstants.DS_FAILED);
    }

    public void insertFailedVoiceMessageForSharingOnly(String toJID, String message, String fileLocalPath) {
        // Same as the photo case, but stored as a failed voice message.
        Message msg = new Message();
        super.insertMessageForSharingOnly(msg.getStanzaId(), toJID, fileLocalPath, XMPPChatConstants.TYPE_VOICE, XMPPChatConstants.DS_FAILED);
    }

    public void insertFailedVideoMessageForSharingOnly(String toJID, String message, String fileLocalPath) {
        // Same as the photo case, but stored as a failed video message.
        Message msg = new Message();
        super.insertMessageForSharingOnly(msg.getStanzaId(), toJID, fileLocalPath, XMPPChatConstants.TYPE_VIDEO, XMPPChatConstants.DS_FAILED);
    }

    public void insertFailedFileMessageForSharingOnly(String toJID, String message, String fileLocalPath) {
        // Same as the photo case, but stored as a failed file message.
        Message msg = new Message();
        super.insertMessageForSharingOnly(msg.getStanzaId(), toJID, fileLocalPath, XMPPChatConstants.TYPE_FILE, XMPPChatConstants.DS_FAILED);
    }

    public void insertAndSendPhotoMessageForSharingOnly(XMPPRoster toJID, String message, String fileLocalPath, String fileRemotePath) {
        Message msg = new Message();
        // The stanza id is sent and stored, so the local row matches the sent stanza. The remote
        // path goes over the wire while the local path is stored. The roster entry's type is
        // passed along with its JID.
        boolean isSuccess = super.sendPhotoMessage(msg.getStanzaId(), toJID.getJid(), fileRemotePath, "", toJID.getType());
        // The stored status follows the send result: sent on success, failed otherwise. The row is
        // inserted in both cases.
        if(isSuccess) {
            super.insertMessageForSharingOnly(msg.getStanzaId(), toJID.getJid(), fileLocalPath, XMPPChatConstants.TYPE_IMAGE, XMPPChatConstants.DS_SENT_OR_READ);
        } else {
            super.insertMessageForSharingOnly(msg.getStanzaId(), toJID.getJid(), fileLocalPath, XMPPChatConstants.TYPE_IMAGE, XMPPChatConstants.DS_FAILED);
        }
    }

    public void insertAndSendVoiceMessageForSharingOnly(XMPPRoster toJID, String message, String fileLocalPath, String fileRemotePath) {
        Message msg = new Message();

        // Same pattern as the photo case: one stanza id for the send and the stored row, with the
        // status chosen by the result.
        boolean isSuccess = super.sendVoiceMessage(msg.getStanzaId(), toJID.getJid(), fileRemotePath, toJID.getType());
        if(isSuccess) {
            super.insertMessageForSharingOnly(msg.getStanzaId(), toJID.getJid(), fileLocalPath, XMPPChatConstants.TYPE_VOICE, XMPPChatConstants.DS_SENT_OR_READ);
        } else {
            super.insertMessageForSharingOnly(msg.getStanzaId(), toJID.getJid(), fileLocalPath, XMPPChatConstants.TYPE_VOICE, XMPPChatConstants.DS_FAILED);
        }
    }

    public void insertAndSendVideoMessageForSharingOnly(XMPPRoster toJID, String message, String fileLocalPath, String fileRemotePath) {
        Message msg = new Message();
        // Same pattern as the photo case: one stanza id for the send and the stored row, with the
        // status chosen by the result.
        boolean isSuccess = super.sendVideoMessage(msg.getStanzaId(), toJID.getJid(), fileRemotePath, toJID.getType());
        if(isSuccess) {
            super.insertMessageForSharingOnly(msg.getStanzaId(), toJID.getJid(), fileLocalPath, XMPPChatConstants.TYPE_VIDEO, XMPPChatConstants.DS_SENT_OR_READ);
        } else {
            super.insertMessageForSharingOnly(msg.getStanzaId(), toJID.getJid(), fileLocalPath, XMPPChatConstants.TYPE_VIDEO, XMPPChatConstants.DS_FAILED);
        }
    }

    public void insertAndSendFileMessageForSharingOnly(XMPPRoster toJID, String message, String fileLocalPath, String fileRemotePath) {
        Message msg = new Message();
        // Same pattern as the photo case: one stanza id for the send and the stored row, with the
        // status chosen by the result.
        boolean isSuccess = super.sendFileMessage(msg.getStanzaId(), toJID.getJid(), fileRemotePath, toJID.getType());
        if(isSuccess) {
            super.insertMessageForSharingOnly(msg.getStanzaId(), toJID.getJid(), fileLocalPath, XMPPChatConstants.TYPE_FILE, XMPPChatConstants.DS_SENT_OR_READ);
        } else {
            super.insertMessageForSharingOnly(msg.getStanzaId(), toJID.getJid(), fileLocalPath, XMPPChatConstants.TYPE_FILE, XMPPChatConstants.DS_FAILED);
        }
    }

    /**
     * Callbacks fired by beginCoreRestart, triggerOnCorePreDown and endCoreRestart, each called on
     * the listeners of the manager object the call is made on.
     */
    public interface XMPPCoreRestartListener {
        void onXMPPCoreRestartBegin();
        void onXMPPCorePreDown();
        void onXMPPCoreRestartEnd();
    }
}
