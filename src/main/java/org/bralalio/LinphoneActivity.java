/*
 * The main activity, reachable by other classes through a static instance; instance() throws when
 * there is none. onCreate builds the menu bar and may ask once to become the default dialer. It
 * then either calls onServiceReady at once, or starts LinphoneService and polls every 30 ms until
 * the service is ready. onServiceReady registers for engine events, opens setup when no account
 * exists, shows the chat list and handles a pending share intent. Every menu screen change goes
 * through changeCurrentFragment: the chat list empties the back stack, and other screens are
 * pushed onto it. XMPP events refresh the chat list fragment and reach the open chat only when the
 * message belongs to its contact.
 */
package org.bralalio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.telecom.TelecomManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import org.bralalio.events.XMPPRosterEvent;
import org.bralalio.setup.SetupActivity;
import org.bralalio.xmpp.AvatarLoader;
import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.model.XMPPChatMessage;
import org.bralalio.xmpp.model.XMPPChatRoom;
import org.bralalio.xmpp.model.XMPPContactBase;
import org.bralalio.xmpp.model.XMPPRoster;
import org.jxmpp.util.XmppStringUtils;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCoreException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * The main screen: a fragment container above a menu bar (chat list, contacts, dialer,
 * settings). It starts LinphoneService when needed, listens to the XMPP engine and forwards its
 * events to the chat list and the open chat.
 */
public class LinphoneActivity extends AppCompatActivity implements View.OnClickListener,
        BralalioListener.XMPPOnRosterLoadedListener,
        BralalioListener.XMPPOnRosterChangedListener,
        BralalioListener.XMPPOnMessageReceivedListener,
        BralalioListener.XMPPOnConferenceChangedListener,
        BralalioListener.ConnectivityChangedListener,
        BralalioListener.UiNotificationListener {

    /**
     * Lets onActivityResult recognise the result of the setup screen.
     */
    private static final int SETUP_REQUEST = 101;

    private static LinphoneActivity instance;

    /**
     * Bound to the main looper, so runnables posted here (the polling and the joined conference
     * room) run on the UI thread whatever thread posts them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private View mMenu;
    private View mChatTab, mContactsTab, mDialerTab, mSettingsTab;
    /**
     * Written both by changeCurrentFragment and by selectMenu, which fragments call from onResume.
     */
    private FragmentsAvailable mCurrentFragment;
    /**
     * Set by the fragments through updateXMPPChatListFragment and updateXMPPChatFragment. The
     * reference can outlive the fragment, so users check isAdded or isVisible first.
     */
    private XMPPClientFragment mXMPPClientFragment;
    private XMPPChatFragment mXMPPChatFragment;
    private AlertDialog mNetworkFailureDialog;
    /**
     * The intent that started or last reached the activity; displayShareDialog consumes it only
     * once.
     */
    private Intent mPendingShareIntent;

    public static boolean isInstanciated() {
        return instance != null;
    }

    public static LinphoneActivity instance() {
        if (instance != null)
            return instance;
        // Throws instead of returning null; code that may run without the activity checks
        // isInstanciated first.
        throw new RuntimeException("LinphoneActivity not instantiated yet");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Starts counting the app's visible activities, this one included.
        BackgroundManager.get(this);
        // Avatars of roster entries are loaded by Glide from their vCards.
        Glide.get(this).register(XMPPRoster.class, InputStream.class, new AvatarLoader.AvatarFactory());

        setContentView(R.layout.main);
        mMenu = findViewById(R.id.menu);
        mChatTab = findViewById(R.id.chat);
        mContactsTab = findViewById(R.id.contacts);
        mDialerTab = findViewById(R.id.dialer);
        mSettingsTab = findViewById(R.id.settings);
        mChatTab.setOnClickListener(this);
        mContactsTab.setOnClickListener(this);
        mDialerTab.setOnClickListener(this);
        mSettingsTab.setOnClickListener(this);
        // Kept until the service is ready, because the share dialog needs the engines.
        mPendingShareIntent = getIntent();

        // Asks once to become the default dialer, keeping the one it would replace.
        XMPPSharedPreferences prefs = XMPPSharedPreferences.instance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !prefs.getAskedToBeDefaultDialer()) {
            // The flag is stored before asking, so the request is not repeated even if the user
            // declines or leaves the system dialog.
            prefs.setAskedToBeDefaultDialer(true);
            prefs.setPreviousDefaultDialer(((TelecomManager) getSystemService(TELECOM_SERVICE)).getDefaultDialerPackage());
            startActivity(new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER).putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, getPackageName()));
        }

        if (LinphoneService.isReady()) {
            onServiceReady();
        } else {
            startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
            // Posted instead of run here, so the first check happens on a later pass of the main
            // loop.
            mHandler.post(mWaitForService);
        }
    }

    /** The screens use the engines, which the service holds: they are shown once it runs. */
    private final Runnable mWaitForService = new Runnable() {
        @Override
        public void run() {
            if (LinphoneService.isReady()) {
                onServiceReady();
            } else {
                // Retries every 30 ms with no limit; the polling stops only when the service is
                // ready or in onDestroy.
                mHandler.postDelayed(this, 30);
            }
        }
    };

    private void onServiceReady() {
        // Registered only once the service runs; onDestroy removes it.
        BralalioManager.addListener(this);

        if (XMPPSharedPreferences.instance(this).getAccountSize() == 0) {
            // Setup is opened for a result, and the chat list is still shown beneath it.
            startActivityForResult(new Intent(this, SetupActivity.class), SETUP_REQUEST);
        }
        // The container is empty only on a fresh start; after a recreation, the screen the
        // fragment manager restored is kept.
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) == null) {
            changeCurrentFragment(FragmentsAvailable.CHATLIST, null);
        }
        displayShareDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An account set up: the chat list is shown again, now with it.
        if (requestCode == SETUP_REQUEST && resultCode == RESULT_OK) {
            changeCurrentFragment(FragmentsAvailable.CHATLIST, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent.
        setIntent(intent);
        // Handled on the next onResume, or in onServiceReady if the service is not ready yet.
        mPendingShareIntent = intent;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (LinphoneService.isReady()) {
            displayShareDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the polling, so it cannot call onServiceReady on a destroyed activity.
        mHandler.removeCallbacks(mWaitForService);
        BralalioManager.removeListener(this);
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.chat) {
            changeCurrentFragment(FragmentsAvailable.CHATLIST, null);
        } else if (id == R.id.contacts) {
            displayContacts(false);
        } else if (id == R.id.dialer) {
            goToDialer();
        } else if (id == R.id.settings) {
            displaySettings();
        }
    }

    /*
     * Screens
     */

    private void changeCurrentFragment(FragmentsAvailable newFragmentType, Bundle extras) {
        // Builds the fragment for the type, then commits and runs it at once, so the new screen
        // exists when this method returns.
        Fragment newFragment;
        switch (newFragmentType) {
            case CHATLIST:
                newFragment = new XMPPClientFragment();
                // The chat list gets its flags and account from the preferences each time it is
                // built, so it always reflects the current account.
                newFragment.setArguments(getChatListArguments());
                break;
            case CHAT:
                newFragment = new XMPPChatFragment();
                break;
            case CONTACTS:
                newFragment = new ContactsListFragment();
                break;
            case CONTACT:
                newFragment = new ContactDetailFragment();
                break;
            case DIALER:
                newFragment = new DialerFragment();
                break;
            case SETTINGS:
                newFragment = new XMPPAccountPreferencesFragment();
                break;
            // Not reached for the six constants; the return also keeps newFragment assigned on
            // every path.
            default:
                return;
        }
        if (extras != null) {
            // Given extras replace any arguments set above, including the chat list's own.
            newFragment.setArguments(extras);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (newFragmentType == FragmentsAvailable.CHATLIST) {
            // The chat list is the root: the whole back stack is popped, so Back from it leaves
            // the activity. A stack holding CONTACTS then CONTACT becomes empty.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            transaction.addToBackStack(newFragmentType.toString());
        }
        transaction.replace(R.id.fragmentContainer, newFragment, newFragmentType.toString());
        // Allowing state loss lets a switch made after onSaveInstanceState go through without an
        // exception, at the cost of losing that change if the activity is recreated.
        transaction.commitAllowingStateLoss();
        fm.executePendingTransactions();
        mCurrentFragment = newFragmentType;
        selectMenu(newFragmentType);
    }

    private Bundle getChatListArguments() {
        XMPPSharedPreferences prefs = XMPPSharedPreferences.instance(this);
        Bundle extras = new Bundle();
        // The account is reported enabled when at least one account exists.
        extras.putBoolean(XMPPClientFragment.ARG_IS_ACCOUNT_ENABLED, prefs.getAccountSize() > 0);
        extras.putBoolean(XMPPClientFragment.ARG_IS_GPS_ENABLED, prefs.isGPSLocationEnabled());
        extras.putBoolean(XMPPClientFragment.ARG_IS_FILE_SHARING_ENABLED, prefs.isXMPPFileSharingEnabled());
        extras.putString(XMPPClientFragment.ARG_XMPP_ACCOUNT_ID, prefs.getAccountID());
        extras.putString(XMPPClientFragment.ARG_XMPP_ACCOUNT_STATUS, prefs.getPresenceStatus());
        return extras;
    }

    public void selectMenu(FragmentsAvailable menuToSelect) {
        mCurrentFragment = menuToSelect;
        // Each tab lights up for both its list screen and its detail screen, for example CHAT
        // lights the chat tab.
        mChatTab.setSelected(menuToSelect == FragmentsAvailable.CHATLIST || menuToSelect == FragmentsAvailable.CHAT);
        mContactsTab.setSelected(menuToSelect == FragmentsAvailable.CONTACTS || menuToSelect == FragmentsAvailable.CONTACT);
        mDialerTab.setSelected(menuToSelect == FragmentsAvailable.DIALER);
        mSettingsTab.setSelected(menuToSelect == FragmentsAvailable.SETTINGS);
    }

    public void hideMenu(boolean hide) {
        mMenu.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public void hideStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    public Handler getActivityHandler() {
        return mHandler;
    }

    public void displaySettings() {
        changeCurrentFragment(FragmentsAvailable.SETTINGS, null);
    }

    public void displayContacts(boolean editOnClick) {
        Bundle extras = new Bundle();
        // Read by ContactsListFragment to choose between the editor and the detail screen.
        extras.putBoolean("EditOnClick", editOnClick);
        changeCurrentFragment(FragmentsAvailable.CONTACTS, extras);
    }

    public void displayContact(Contact contact, boolean chatOnly) {
        Bundle extras = new Bundle();
        // Contact is Serializable, so it can travel in the Bundle.
        extras.putSerializable("Contact", contact);
        extras.putBoolean("ChatAddressOnly", chatOnly);
        changeCurrentFragment(FragmentsAvailable.CONTACT, extras);
    }

    public void editContact(Contact contact) {
        Bundle extras = new Bundle();
        extras.putSerializable("Contact", contact);
        // showFragment pushes the editor without changing mCurrentFragment or the tab highlight,
        // unlike changeCurrentFragment.
        showFragment(new EditContactDetailFragment(), extras, "edit_contact");
    }

    public void addNumberOrAddressToContacts(String numberOrAddress, boolean isSip, Contact contact) {
        Bundle extras = new Bundle();
        extras.putSerializable("Contact", contact);
        // The key tells the editor whether the value is a SIP address or a phone number.
        extras.putString(isSip ? "NewSipAdress" : "NewPhoneNumber", numberOrAddress);
        showFragment(new EditContactDetailFragment(), extras, "edit_contact");
    }

    private void showFragment(Fragment fragment, Bundle extras, String tag) {
        fragment.setArguments(extras);
        // The commit is not executed at once; the editor appears when the pending transactions
        // run.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment, tag)
                .addToBackStack(tag)
                .commitAllowingStateLoss();
    }

    public void displayXMPPChat(XMPPChatRoom chatRoom) {
        // A visible chat is switched in place, keeping the back stack. Otherwise a new chat screen
        // is pushed.
        if (mXMPPChatFragment != null && mXMPPChatFragment.isVisible()) {
            mXMPPChatFragment.changeDisplayChat(chatRoom);
            return;
        }
        Bundle extras = new Bundle();
        extras.putParcelable("chatroom", chatRoom);
        changeCurrentFragment(FragmentsAvailable.CHAT, extras);
    }

    public void backToXMPPChatListFragment() {
        // Cleared so that the next displayXMPPChat builds a fresh chat fragment instead of reusing
        // this one.
        mXMPPChatFragment = null;
        changeCurrentFragment(FragmentsAvailable.CHATLIST, null);
    }

    public void onXMPPConferenceRoomJoined(final String room) {
        // Posted, so the screen change runs on the UI thread whatever thread reports the joined
        // room.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                XMPPChatRoom chatRoom = new XMPPChatRoom();
                chatRoom.setStrChatContact(room);
                chatRoom.setStrName(XmppStringUtils.parseLocalpart(room));
                chatRoom.setIntType(XMPPContactBase.Type.CONFERENCE.ordinal());
                displayXMPPChat(chatRoom);
            }
        });
    }

    public void displaySelectProfileDialog(SelectProfileDialog.ProfileListChangedListener listener) {
        SelectProfileDialog dialog = new SelectProfileDialog();
        dialog.setProfileSelectedListener(listener);
        dialog.show(getSupportFragmentManager(), "select_profile_dialog");
    }

    public void displayInvitationDialog(String roomJid) {
        XMPPInvitationDialogFragment dialog = new XMPPInvitationDialogFragment();
        Bundle extras = new Bundle();
        extras.putString(XMPPInvitationDialogFragment.ARG_ROOM_JID, roomJid);
        dialog.setArguments(extras);
        dialog.show(getSupportFragmentManager(), "invitation_dialog");
    }

    public void displayXMPPChatParticipantList(XMPPChatRoom chatRoom) {
        XMPPConferenceParticipantListDialogFragment dialog = new XMPPConferenceParticipantListDialogFragment();
        Bundle extras = new Bundle();
        extras.putString(XMPPConferenceParticipantListDialogFragment.ARG_ROOM_JID, chatRoom.getStrChatContact());
        dialog.setArguments(extras);
        dialog.show(getSupportFragmentManager(), "participant_list_dialog");
    }

    public void displayPhotoPreviewDialog(String url) {
        PhotoPreviewDialog dialog = new PhotoPreviewDialog();
        dialog.setArguments(this, url);
        dialog.show(getSupportFragmentManager(), "photo_preview_dialog");
    }

    public void playbackVideo(String path) {
        startActivity(new Intent(this, VideoPlaybackActivity.class).putExtra("VIDEO_FILE_PATH", path));
    }

    /** Another app shares a file with this one: it is sent to the contacts chosen. */
    private void displayShareDialog() {
        Intent intent = mPendingShareIntent;
        mPendingShareIntent = null;
        // The intent is consumed before it is checked, so each intent is examined only once, share
        // or not.
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) {
            return;
        }
        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (fileUri == null) {
            return;
        }
        // A missing type is read as empty text, so the checks below do not throw.
        String type = intent.getType() == null ? "" : intent.getType();
        XMPPShareDialogFragment.FileType fileType = XMPPShareDialogFragment.FileType.DOC;
        for (XMPPShareDialogFragment.FileType t : XMPPShareDialogFragment.FileType.values()) {
            // The MIME type can match by prefix or by the part after "/". The first FileType in
            // declaration order that matches wins, and DOC is used when none matches.
            if (type.startsWith(t.getMime()) || type.endsWith("/" + t.getMime())) {
                fileType = t;
                break;
            }
        }
        Bundle extras = new Bundle();
        extras.putInt(XMPPShareDialogFragment.ARG_SINGLE_OR_MULTIPLE, XMPPShareDialogFragment.SINGLE);
        extras.putParcelable(XMPPShareDialogFragment.ARG_FILE_URI, fileUri);
        extras.putInt(XMPPShareDialogFragment.ARG_FILE_TYPE, fileType.ordinal());
        XMPPShareDialogFragment.newInstance(extras).show(getSupportFragmentManager(), "share_dialog");
    }

    public void linkXmppContact(String name, String jid, MergeAddressBookContactDialogFragment.MergeAddressListener listener) {
        MergeAddressBookContactDialogFragment dialog = MergeAddressBookContactDialogFragment.newInstance(name, jid);
        dialog.setMergeAddressListener(listener);
        dialog.show(getSupportFragmentManager(), "merge_contact_dialog");
    }

    /*
     * Calls
     */

    public void goToDialer() {
        changeCurrentFragment(FragmentsAvailable.DIALER, null);
    }

    public void setAddressGoToDialerAndCall(String number, String name, Uri photo) {
        // Calls requestPhoneCall with the number and name, and does not switch to the dialer.
        requestPhoneCall(number, name);
    }

    public void requestPhoneCall(String number, String displayName) {
        try {
            // interpretUrl turns the typed text into an address; if that fails, the
            // LinphoneCoreException is caught below and a toast is shown.
            LinphoneAddress address = LinphoneManager.getLc().interpretUrl(number);
            address.setDisplayName(displayName);
            // The third argument is true on a slow connection, the same test BandwidthManager
            // uses.
            CallManager.getInstance().inviteAddress(address, false, !LinphoneUtils.isHighBandwidthConnection(this));
            // The in-call screen opens right after the invite is sent.
            startIncallActivity();
        } catch (LinphoneCoreException e) {
            Timber.e(e, "Cannot call %s", number);
            displayCustomToast(getString(R.string.error_call_failed), Toast.LENGTH_LONG);
        }
    }

    public void makeGSMCall(String telUri) {
        // ACTION_CALL places the call through the system without a confirmation screen, and needs
        // the CALL_PHONE permission.
        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(telUri)));
    }

    public void startIncallActivity() {
        startActivity(new Intent(this, InCallActivity.class));
    }

    public void sendEmailFromDefaultClient(String mail) {
        // A chooser with no title lets the user pick the mail app each time.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail)), null));
    }

    public void restartCores() {
        BralalioManager xmpp = BralalioManager.getInstance();
        // The restart is bracketed by beginCoreRestart and endCoreRestart, and listeners are told
        // before either engine goes down.
        xmpp.beginCoreRestart();
        xmpp.triggerOnCorePreDown();
        LinphoneManager.getInstance().restartCore();
        xmpp.restartCore();
        BralalioManager.addListener(this);
        // The listeners are kept by the old engine, which tells them that the restart is over.
        // The screen is the one the restart listeners show.
        xmpp.endCoreRestart();
    }

    public void exit() {
        // The activity finishes first; stopping the service then shuts down the engines it holds.
        finish();
        stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
    }

    /*
     * Chat
     */

    public void updateXMPPChatListFragment(XMPPClientFragment fragment) {
        mXMPPClientFragment = fragment;
    }

    public void updateXMPPChatFragment(XMPPChatFragment fragment) {
        mXMPPChatFragment = fragment;
    }

    private int getProfileId() {
        // The current profile's id scopes every database call below, so messages and roster
        // entries of other profiles are never read or changed.
        return ProfileManager.getInstance(this).getCurrentProfile().profileId;
    }

    public ArrayList<XMPPChatMessage> onXMPPMessageLoadFromDBWithOffset(String jid, int offset, int limit) {
        // Reads one page of the contact's messages, from offset and at most limit rows.
        return XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().getXMPPMessagesByOffset(jid, offset, limit, getProfileId());
    }

    public void markXMPPMessagesAsRead(String jid) {
        // The chat list is refreshed after the update so that it shows the change.
        XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().updateIncomingMessagesAsRead(jid, getProfileId());
        refreshXMPPChatList();
    }

    public void clearChatHistory(String jid) {
        XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().deleteMessagesByJid(jid, getProfileId());
        refreshXMPPChatList();
    }

    public boolean isAlreadyInFriendList(String jid) {
        return XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().getRosterByID(jid, getProfileId()) != null;
    }

    public void refreshXMPPChatList() {
        // The isAdded check skips a fragment that has already left the activity.
        if (mXMPPClientFragment != null && mXMPPClientFragment.isAdded()) {
            mXMPPClientFragment.refreshGroupList();
        }
    }

    public void refreshConferenceInvitations() {
        if (mXMPPClientFragment != null && mXMPPClientFragment.isAdded()) {
            mXMPPClientFragment.refreshConferenceInvitations();
        }
    }

    public void updateXMPPAccountStatus() {
        if (mXMPPClientFragment != null && mXMPPClientFragment.isAdded()) {
            mXMPPClientFragment.changeUI();
        }
    }

    public boolean joinConference(String room, String nickname, String password) {
        return BralalioManager.getInstance().tryToJoinConferenceRoom(room, nickname, password);
    }

    public void uploadAvatar(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 90 out of 100; the whole image is compressed in memory before it is
        // uploaded.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        BralalioManager.getInstance().uploadAvatar(stream.toByteArray());
    }

    /*
     * Engine events
     */

    @Override
    public void onXMPPRosterLoaded() {
        refreshXMPPChatList();
    }

    @Override
    public void onXMPPRosterChanged(XMPPRosterEvent.Type type, String jid, String name) {
        refreshXMPPChatList();
    }

    @Override
    public void onXMPPMessageReceived(XMPPChatMessage message, int request) {
        // Read once, so the check and the call below use the same fragment.
        XMPPChatFragment chatFragment = mXMPPChatFragment;
        // The message goes to the open chat only when that chat is visible and the sender's bare
        // JID matches it: "bob@host/phone" becomes "bob@host". The chat list is refreshed in every
        // case.
        if (chatFragment != null && chatFragment.isVisible()
                && XmppStringUtils.parseBareJid(message.getJid()).equals(chatFragment.getCurrentContactJid())) {
            chatFragment.onXMPPMessageReceived(message, request);
        }
        refreshXMPPChatList();
    }

    @Override
    public void onXMPPConferenceChanged(int conferenceEventType, String room, String participant) {
        // Codes 401 and 409 only show a toast; every other code refreshes the chat list.
        switch (conferenceEventType) {
            case 401:
                displayCustomToast(getString(R.string.xmpp_conference_wrong_password), Toast.LENGTH_LONG);
                break;
            case 409:
                displayCustomToast(getString(R.string.xmpp_conference_nickname_conflict), Toast.LENGTH_LONG);
                break;
            default:
                refreshXMPPChatList();
                break;
        }
    }

    @Override
    public void onConnectivityChanged(int status) {
        // 4: still not logged in after waiting; 5: connecting.
        if (status == 4) {
            // Only status 4 shows a toast, but every status refreshes the account display.
            displayCustomToast(getString(R.string.xmpp_connection_failed), Toast.LENGTH_LONG);
        }
        updateXMPPAccountStatus();
    }

    @Override
    public void onNotify(int code) {
        // 0: the state of a room could not be read; 5: a room could not be closed.
        displayCustomToast(getString(code == 5 ? R.string.xmpp_conference_close_failed : R.string.xmpp_conference_state_unknown), Toast.LENGTH_LONG);
    }

    /*
     * Dialogs and toasts
     */

    public void displaySimpleToast(final String text, final int duration) {
        // runOnUiThread runs the toast at once on the UI thread and posts it from any other
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LinphoneActivity.this, text, duration).show();
            }
        });
    }

    public void displayCustomToast(final String message, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Inflated with no parent, since a toast's view is not attached to a layout.
                View layout = LayoutInflater.from(LinphoneActivity.this).inflate(R.layout.toast, null);
                ((TextView) layout.findViewById(R.id.toastMessage)).setText(message);
                Toast toast = new Toast(LinphoneActivity.this);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setDuration(duration);
                toast.setView(layout);
                toast.show();
            }
        });
    }

    public void showUnsupportedSchemeDialog(String scheme) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.unsupported_scheme, scheme))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void showNetworkFailureDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created once and reused, so repeated failures never stack several dialogs.
                if (mNetworkFailureDialog == null) {
                    mNetworkFailureDialog = new AlertDialog.Builder(LinphoneActivity.this)
                            .setMessage(R.string.xmpp_network_failure)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry does nothing when the XMPP manager no longer exists.
                                    if (BralalioManager.isInstanciated()) {
                                        BralalioManager.getInstance().reconnectToXMPPServer();
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();
                }
                // Not shown when it is already visible or the activity is finishing.
                if (!mNetworkFailureDialog.isShowing() && !isFinishing()) {
                    mNetworkFailureDialog.show();
                }
            }
        });
    }

    public void dismissNetworkFailureDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mNetworkFailureDialog != null && mNetworkFailureDialog.isShowing()) {
                    mNetworkFailureDialog.dismiss();
                }
            }
        });
    }

    /**
     * type 1: an invitation to a room (info: room, inviter, reason, password, message), joined
     * or declined; type 3: deleting the XMPP account.
     */
    public void displayCustomRequestDialog(final ArrayList<String> info, int type) {
        // Any type other than 1 goes to the int overload, which acts only on type 3.
        if (type != 1) {
            displayCustomRequestDialog(type);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.xmpp_conference_invitation)
                .setMessage(getString(R.string.xmpp_conference_invitation_message, info.get(1), info.get(0), info.get(2)))
                .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting joins room info[0] with the password in info[3] and a null
                        // nickname; declining passes the room and the inviter.
                        BralalioManager.getInstance().tryToJoinInvitationRoom(info.get(0), null, info.get(3));
                    }
                })
                .setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BralalioManager.getInstance().tryToDeclineInvitation(info.get(0), info.get(1));
                    }
                })
                .show();
    }

    public void displayCustomRequestDialog(int type) {
        // Any type other than 3 is ignored.
        if (type != 3) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.xmpp_delete_account_confirm)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The server is disconnected first, if the manager exists, then the
                        // account is removed. The chat list is then rebuilt with fresh arguments,
                        // which report no account once the last one is gone.
                        if (BralalioManager.isInstanciated()) {
                            BralalioManager.getInstance().tryToDisconnectXMPPServer();
                        }
                        XMPPSharedPreferences.instance(LinphoneActivity.this).removeCurrentAccount();
                        changeCurrentFragment(FragmentsAvailable.CHATLIST, null);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
