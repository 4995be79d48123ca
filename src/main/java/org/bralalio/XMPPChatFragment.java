package org.bralalio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.spyhunter99.supertooltips.ToolTip;
import com.spyhunter99.supertooltips.ToolTipManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.bralalio.compatibility.ApiNinePlus;
import org.bralalio.compatibility.Compatibility;
import org.bralalio.compatibility.TypedAddress;
import org.bralalio.events.LocationEvent;
import org.bralalio.management.LocationProviderManagement;
import org.bralalio.management.RuntimePermissionManagement;
import org.bralalio.services.FetchLocationAddressIntentService;
import org.bralalio.services.ServiceConstants;
import org.bralalio.services.UploadRecordingFileTask;
import org.bralalio.ui.MessageSendingView;
import org.bralalio.ui.VoiceRecordingNotificationView;
import org.bralalio.util.FileUtils;
import org.bralalio.util.Helper;
import org.bralalio.util.ImageResizer;
import org.bralalio.xmpp.DAO.XMPPChatConstants;
import org.bralalio.xmpp.XMPPChatMessageAdapter;
import org.bralalio.xmpp.XMPPMessageBuilder;
import org.bralalio.xmpp.XMPPSmackImpl;
import org.bralalio.xmpp.model.XMPPChatMessage;
import org.bralalio.xmpp.model.XMPPChatRoom;
import org.bralalio.xmpp.model.XMPPContactBase;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jxmpp.util.XmppStringUtils;

import timber.log.Timber;

/**
 * A chat screen fragment that also listens for the end of calls, so the "return to call" menu item
 * can be hidden again; its list item click handler does nothing.
 */
public class XMPPChatFragment
        extends Fragment
        implements AdapterView.OnItemClickListener, CallManager.OnCallEndedListener {

    // Generic constant.
    public static final int OPEN_PDF_FILE_INTENT = 275;
    /**
     * Request codes that onActivityResult tests before anything else, so they must differ from
     * each other and from the LocationProviderManagement codes handled in its last branch, or
     * those results would land in a media branch.
     */
    private static final int PICK_PHOTO_INTENT   = 123;
    private static final int CAPTURE_IMAGE_INTENT= 111;
    private static final int CAPTURE_VIDEO_INTENT= 112;
    /**
     * Values for the request argument of onXMPPMessageReceived: ADD appends a new message, UPDATE
     * replaces one already in the list, and any other value is ignored.
     */
    public static final int XMPP_MESSAGE_ADD = 0;
    public static final int XMPP_MESSAGE_UPDATE = 1;
    // Constants for resending messages.
    private static final boolean RESEND_MESSAGE = true;
    /**
     * Named values for the isResendMessage argument of uploadFileToServer, used so call sites read
     * clearly.
     */
    private static final boolean NOT_RESEND_MESSAGE = false;
    // Constants for including location after sending photo.
    private static final boolean SEND_LOCATION = true;
    /**
     * Named values for the location flag of the upload path: camera photos pass SEND_LOCATION,
     * while gallery photos, voice and video pass NOT_SEND_LOCATION.
     */
    private static final boolean NOT_SEND_LOCATION = false;
    // Views
    private View view;
    /**
     * Bar holding the message input; setupView hides it for system chats, which take no user
     * input.
     */
    private RelativeLayout mRLSendMsgWrapper;
    private LinearLayout mLLParticipantList;
    private ListView mLVChatMessages;
    private SwipeRefreshLayout mMessageListSwipeRefreshLayout;
    /**
     * Input bar whose callbacks reach the fragment through MessageSendingEventListener; initViews
     * hides its photo and location buttons when the room disables those features.
     */
    MessageSendingView mMessageSendingView;
    // Number of messages loaded from the database at a time.
    private int mThresholdNumberOfMessage = 30;
    // To keep information of chat dialog.
    private XMPPChatRoom mChatRoom;
    // Handler for posting work to the UI thread.
    private Handler mHandler ;
    // Data fields of chat messages.
    private ArrayList<XMPPChatMessage> mMessageList;
    /**
     * Adapter over mMessageList, rebuilt by every loadMessageFromDB; its count is used as the
     * database offset for the next older page, so every change to mMessageList must be followed by
     * notifyDataSetChanged to keep the two in step.
     */
    private XMPPChatMessageAdapter mMessageListAdapter;
    /**
     * Turns true once a page load returns no older messages; onScroll then stops re-enabling the
     * swipe layout, so pulling fetches nothing more until onResume resets it.
     */
    private boolean mIsStopRefreshing;
    // State of the current location sending.
    private boolean mIsSendingLocation = false;
    /**
     * Latest coordinates from onLocationEvent; startFetchLocationAddressIS sends them to the
     * address service, and the dialog's OK handler formats them into the log string.
     */
    private double mCurrentLat = 0.0, mCurrentLon = 0.0;
    // Information about where to save the image from camera intent.
    private Uri mOutputFileUri;
    // Loads older messages when the message list is pulled down.
    private final Runnable refreshing = new Runnable() {

        // Loads the next older page while remembering the pixel offset of the top row, so the rows
        // the user was reading stay in place after the new rows are inserted above them.
        @Override
        public void run() {
            // The current position
            int top = 0;
            try {
                // Remember this position
                View v = mLVChatMessages.getChildAt(0);
                // The offset is the first visible child's top minus the list's top padding; with
                // no children it is 0.
                top = (v == null) ? 0 : (v.getTop() - mLVChatMessages.getPaddingTop());
                // Get more data
                final List<XMPPChatMessage> messageList = LinphoneActivity.instance().onXMPPMessageLoadFromDBWithOffset(
                        mChatRoom.getStrChatContact(), mMessageListAdapter.getCount(), mThresholdNumberOfMessage);
                // The offset is the number of rows already shown: with 30 loaded, this asks for up
                // to 30 messages before them; an empty result means the history is used up.
                if (messageList.size() > 0) {
                    // Insert the older messages at the beginning
                    mMessageList.addAll(0, messageList);
                    mMessageListAdapter.notifyDataSetChanged();
                    // Restore position
                    final int topOffset = top;
                    // Posted so the selection is applied after the list has laid out the new data;
                    // applied at once, it would use the old layout.
                    mLVChatMessages.post(new Runnable() {
                        @Override
                        public void run() {
                            mLVChatMessages.setSelectionFromTop(messageList.size(), topOffset);
                        }
                    });
                    // Stop refreshing
                    mMessageListSwipeRefreshLayout.setRefreshing(false);
                } else {
                    // No older messages remain, so the spinner stops and pulling is switched off
                    // for good until onResume clears this flag.
                    mIsStopRefreshing = true;
                    // Stop refreshing
                    mMessageListSwipeRefreshLayout.setRefreshing(false);
                    mMessageListSwipeRefreshLayout.setEnabled(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * The one live fragment: set in onCreate, cleared in onDestroy, and built by getInstance when
     * nothing is live.
     */
    private static XMPPChatFragment instance;
    private Menu optionsMenu;
    private AddressResultReceiver mAddressResultReceiver;
    /**
     * A camera photo whose location is still being chosen; set in the upload callback and always
     * cleared by the location dialog's OK or cancel path.
     */
    private MessageWaitingForLocation mMessageWaitingForLocation;
    /**
     * Recorder for the current voice note: created by initializeMediaRecorder and released and set
     * to null by stopMediaRecord.
     */
    private MediaRecorder mRecorder;
    private File mVoiceOutputFile = null;
    /**
     * SystemClock.uptimeMillis values; their difference is the recording length in milliseconds,
     * which stopRecording compares against one second.
     */
    private long   startRecordingMillis = 0, stopRecordingMillis = 0;
    /**
     * Created in onCreateView and destroyed in onDestroy; the delayed tooltip runnables check it
     * for null because they can run after it is gone.
     */
    ToolTipManager mToolTipsManager;
    VoiceRecordingNotificationView mVoiceRecordingNotificationView;

//=====================================================================================================================
// Fragment lifecycle.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records this fragment as the static instance and borrows the activity's handler when the
        // activity exists; otherwise getHandler makes its own handler later.
        super.onCreate(savedInstanceState);

        Timber.tag(XMPPChatFragment.class.getName());
        instance = this;
        if (LinphoneActivity.isInstanciated()) {
            mHandler = LinphoneActivity.instance().getActivityHandler();
        }
    }

    /**
     * Returns the live fragment or builds a new one without arguments; such a fragment needs a
     * "chatroom" argument before it is shown, because onCreateView takes mChatRoom from it and
     * later code reads it.
     */
    public static synchronized XMPPChatFragment getInstance() {
        if (instance != null) { /* nothing to do */ }
        else {
            instance = new XMPPChatFragment();
        }

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The chat room comes only from the "chatroom" argument; without arguments mChatRoom keeps
        // its previous value.
        if (getArguments() != null) {
            mChatRoom = getArguments().getParcelable("chatroom");
        }
        // initViews binds the views that setupView and registerForContextMenu use, so it must run
        // first; it also builds the toolbar from mChatRoom, which must already be set.
        view = inflater.inflate(R.layout.xmpp_chat, container, false);
        initViews();
        setupView();
        if (LinphoneActivity.isInstanciated()) {
            hideSoftKeyboard();
        }
        // Setup a context menu for long press
        registerForContextMenu(mLVChatMessages);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would
        // never be invoked.
        setHasOptionsMenu(true);
        // ToolTips for recording voice
        mToolTipsManager = new ToolTipManager(getActivity());
        return view;
    }

    /**
     * Get the activity handler to perform some operations in the UI thread or to postDelayed.
     * @return The activity handler to perform some operations in the UI thread or to postDelayed.
     */
    private Handler getHandler() {

        // Reuses the activity's handler; otherwise it creates one bound to the looper of the
        // calling thread and keeps it, so all later posts share a single queue.
        Handler handler;
        if (this.mHandler != null) {
            handler = this.mHandler;
        }
        else {
            handler = new Handler();
            this.mHandler = handler;
        }

        return handler;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // On a tablet the items already in the menu are cleared before this fragment adds its own.
        if (getActivity() instanceof LinphoneActivity && ((LinphoneActivity) getActivity()).isTablet()) {
            // When in two pane layout, menu is managed by the top fragment
            menu.clear();
        }
        // The room's int type is a Type ordinal: conference rooms get the conference menu, normal
        // chats get their menu with visibility set from the contact's addresses, and other types,
        // such as system chats, get no items.
        switch (XMPPContactBase.Type.values()[mChatRoom.getIntType()]) {
            case CONFERENCE: {
                inflater.inflate(R.menu.menu_conference_chat, menu);
                break;
            }
            case NORMAL_CHAT: {
                inflater.inflate(R.menu.menu_normal_chat, menu);
                updateOptionsMenuForNormalChat(menu);
                break;
            }
            default: {
                // System Chat members, so the system chat would not have any options for user
                // to interact.
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so onAddressMergeComplete can redo item visibility after a contact merge without
        // rebuilding the menu.
        optionsMenu = menu;
    }

    private boolean isReadContactPermissionIsGranted() {
        // Read-contacts permission decides both whether contact-based menu items appear and
        // whether initToolbar looks up a contact at all.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void updateOptionsMenuForNormalChat(Menu menu) {

        // Looks up the phone and SIP address entries for the room's JID and caches them on
        // mChatRoom, where the make-call handler reads them.
        if (menu != null) {
            // The return to call option is only visible while a call is in progress.
            mChatRoom.setPhoneEntry(Compatibility.getPhoneEntryByXmpp(getActivity(), mChatRoom.getStrChatContact()));
            mChatRoom.setSipAddressEntry(Compatibility.getSipAddressEntryByXmpp(getActivity(), mChatRoom.getStrChatContact()));
            // Visible only while CallManager reports a current call; onCallEnded invalidates the
            // menu so this is checked again.
            menu.findItem(R.id.action_return_to_running_call).setVisible(CallManager.getInstance().getCurrentCall() != null);
            // Without permission both contact items are hidden; with it, a contact with no phone
            // or SIP entry offers Add contact, and one with either offers Make call.
            if (!isReadContactPermissionIsGranted()) {
                menu.findItem(R.id.action_make_call).setVisible(false);
                menu.findItem(R.id.action_add_contact).setVisible(false);
            } else if (mChatRoom.getSipAddressEntry() == null && mChatRoom.getPhoneEntry() == null ) {
                menu.findItem(R.id.action_make_call).setVisible(false);
                menu.findItem(R.id.action_add_contact).setVisible(true);
            } else {
                menu.findItem(R.id.action_make_call).setVisible(true);
                menu.findItem(R.id.action_add_contact).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Links the XMPP contact to an address book entry; the listener runs when the merge
        // completes.
        if (id == R.id.action_add_contact) {
            // Add xmpp contact to existing address book entry or create a new one
            MergeAddressBookContactDialogFragment.MergeAddressListener listener = new MergeAddressBookContactDialogFragment.MergeAddressListener() {
                @Override
                public void onAddressMergeComplete() {
                    // The toolbar is rebuilt because a contact may now exist, which makes the
                    // title clickable; the menu is updated so Add contact gives way to Make call.
                    initToolbar(view);
                    // Refresh option menu, the move contact button will be disappeared
                    updateOptionsMenuForNormalChat(optionsMenu);
                }
            };
            LinphoneActivity.instance().linkXmppContact(mChatRoom.getStrName(), mChatRoom.getStrChatContact(), listener);

        } else if (id == R.id.action_return_to_running_call) {
            // Go directly to the incoming call screen
            CallManager.CallWrapper call = CallManager.getInstance().getCurrentCall();
            // Switches to the dialer first, then, when a call exists, opens the incoming call
            // screen if it still rings or the in-call screen otherwise.
            LinphoneActivity.instance().goToDialer();
            if (call != null) {
                if (call.isRinging()) {
                    startActivity(new Intent(LinphoneActivity.instance(), IncomingCallActivity.class));
                } else {
                    LinphoneActivity.instance().startIncallActivity();
                }
            }
        } else if ( id == (R.id.action_make_call)) {
            // Get a call message to the person of this xmpp contact
            // First to check whether there is any phone number or sip address in that contact.

            // Get phone and sip list of the contact.
            final Map.Entry<String,TypedAddress[]> phoneEntry = mChatRoom.getPhoneEntry();
            final Map.Entry<String,TypedAddress[]> sipAddressEntry = mChatRoom.getSipAddressEntry();

            // ArrayUtils.addAll puts SIP addresses first and phone numbers after: one SIP address
            // and two numbers give three items with the SIP one at index 0. If one side is null, a
            // copy of the other is returned; if both are null the result is null.
            final TypedAddress[] addresses = (TypedAddress[]) ArrayUtils.addAll(sipAddressEntry == null ? null : sipAddressEntry.getValue(), phoneEntry == null ? null : phoneEntry.getValue());
            if (addresses != null) {
                // The display name is the second '|'-separated field of an entry key, from the
                // phone entry when there is one, so keys must contain a '|' followed by the name.
                final String displayName = (phoneEntry != null ? phoneEntry : sipAddressEntry).getKey().split("\\|")[1];
                if (addresses.length > 0) {
                    PopupMenu popupMenu = new PopupMenu(getActivity(), getActivity().findViewById(R.id.action_make_call));
                    for (int popupIndex = 0, size = addresses.length; popupIndex < size;++popupIndex) {
                        // Each menu item's id is its index in addresses, which the click handler
                        // uses to find the chosen address; labels are plain addresses when the
                        // call options dialog is enabled, otherwise they are formatted by type,
                        // with 0 shown as a phone number.
                        if (LinphonePreferences.instance().shouldShowCallOptionsDialog()) {
                            popupMenu.getMenu().add(Menu.NONE, popupIndex, popupIndex, addresses[popupIndex].getAddress());
                        } else {
                            if (addresses[popupIndex].getType() == 0) // Normal Phone Number
                            popupMenu.getMenu().add(Menu.NONE, popupIndex, popupIndex, String.format(getString(R.string.xmpp_call_popup_pstn_format), addresses[popupIndex].getAddress()));
                            else  // Sip Address
                            popupMenu.getMenu().add(Menu.NONE, popupIndex, popupIndex, String.format(getString(R.string.xmpp_call_popup_sip_format), addresses[popupIndex].getAddress()));
                        }
                    }
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // With the call options dialog enabled, the dialog is shown on the UI
                            // thread and filled with the chosen address, the name and the call
                            // type.
                            if (LinphonePreferences.instance().shouldShowCallOptionsDialog()) {
                                LinphoneActivity.instance().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CallOptionDialog optionDialog = new CallOptionDialog();
                                        optionDialog.setPhoneNumber(addresses[item.getItemId()].getAddress());
                                        optionDialog.setDisplayName(displayName);
                                        // Type 1 means a SIP address, anything else a PSTN number;
                                        // the boolean argument repeats the SIP test.
                                        optionDialog.setCallType(addresses[item.getItemId()].getType() == 1 ? CallOptionDialog.CallType.CALL_TYPE_SIP : CallOptionDialog.CallType.CALL_TYPE_PSTN, addresses[item.getItemId()].getType() == 1);
                                        optionDialog.setActionType(true, true);
                                        FragmentManager fm = LinphoneActivity.instance().getSupportFragmentManager();
                                        optionDialog.show(fm, "call_option_d");
                                    }
                                });
                            } else {
                                // Without the dialog, a SIP address goes through requestPhoneCall
                                // and any other type becomes a GSM call to a "tel:" URI built from
                                // the address.
                                if (addresses[item.getItemId()].getType() == 1) {
                                    LinphoneActivity.instance().requestPhoneCall(addresses[item.getItemId()].getAddress(), displayName);
                                } else {
                                    LinphoneActivity.instance().makeGSMCall("tel:" + addresses[item.getItemId()].getAddress());
                                }
                            }
                            return true;
                        }
                    });
                    popupMenu.show();
                }
            }
            // Reached whenever no callable address exists, both when addresses is null and when it
            // is empty: the contact screen opens and a toast asks the user to add an address.
            if (addresses == null || addresses.length == 0) {
                LinphoneActivity.instance().displayContact(
                        Compatibility.getXMPPContact(getActivity(), mChatRoom.getStrChatContact()), false);
                LinphoneActivity.instance().displayCustomToast(
                        getString(R.string.xmpp_add_sip_to_existing_account_notification),
                        Toast.LENGTH_LONG);
            }
        } else if (id == R.id.action_invite_friends) {
            // Popup list for select contact to chat.
            LinphoneActivity.instance().displayInvitationDialog(mChatRoom.getStrChatContact());
            // Conference actions return true so the event is consumed here and not passed to the
            // superclass.
            return true;
        } else if (id == R.id.action_view_participant_list) {
            LinphoneActivity.instance().displayXMPPChatParticipantList(mChatRoom);
            return true;
        } else if (id == R.id.action_leave_conference) {
            BralalioManager.getInstance().tryToLeaveConferenceRoom(mChatRoom.getStrChatContact());
            return true;
        } else if (id == R.id.action_close_conference) {
            // tryToRemoveConferenceRoom returns false on failure, and onNotify then shows the
            // failure notification.
            if (!BralalioManager.getInstance().tryToRemoveConferenceRoom(mChatRoom.getStrChatContact())) {
                // show failure notification
                LinphoneActivity.instance().onNotify(5);
            }
            return true;
        }
        // Items not handled above, including the three normal-chat actions, fall through to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Each resume reloads the first page so messages stored while the screen was hidden
        // appear, and resets mIsStopRefreshing so older pages can be fetched again.
        super.onResume();

        // Paired with the removal in onPause, so call-end events arrive only while the fragment is
        // resumed.
        CallManager.getInstance().addOnCallEndedListener(this);
        loadMessageFromDB();
        mIsStopRefreshing = false;
        getActivity().invalidateOptionsMenu();
        if (LinphoneActivity.isInstanciated()) {
            LinphoneActivity.instance().hideMenu(true);
            // Hands this fragment to the activity while the activity exists.
            LinphoneActivity.instance().updateXMPPChatFragment(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so onLocationEvent receives location
        // events only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A recorder still held when the fragment stops is released.
        if ( mRecorder != null) mRecorder.release();
        // Unregister the event bus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CallManager.getInstance().removeOnCallEndedListener(this);
        // Disconnects the location provider whenever the fragment pauses.
        LocationProviderManagement.getInstance(getActivity()).disconnect();
    }

    @Override
    public void onDestroy() {
        // Tears down the tooltip manager, releases any recorder and clears the static instance, so
        // getInstance returns a fresh fragment afterwards.
        super.onDestroy();
        if (mToolTipsManager != null)
        {
            mToolTipsManager.onDestroy();
            mToolTipsManager = null;
        }
        if ( mRecorder != null) mRecorder.release();
        instance = null;
    }

    @Override
    public void onCallEnded() {
        // Call-end events may come while the fragment is detached, when getActivity returns null,
        // hence the check.
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            fragmentActivity.invalidateOptionsMenu();
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager inputMM = (InputMethodManager) LinphoneActivity.instance().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard using the window token of the inflated layout.
        inputMM.hideSoftInputFromInputMethod(view.getWindowToken(), 0);
    }

    /**
     * Loads the newest page, offset 0 and up to 30 messages, into a new adapter, scrolls to the
     * bottom and refreshes the activity's chat list; when the activity is missing, the list keeps
     * its previous contents.
     */
    private void loadMessageFromDB() {
        if (LinphoneActivity.isInstanciated()) {
            mMessageList = LinphoneActivity.instance()
                    .onXMPPMessageLoadFromDBWithOffset(mChatRoom.getStrChatContact(), 0, mThresholdNumberOfMessage);
        }
        mMessageListAdapter = new XMPPChatMessageAdapter(getActivity(), mMessageList, mChatRoom);
        mMessageListAdapter.setChatMessageActionListeners(mChatMessageListenerHandler);
        mLVChatMessages.setAdapter(mMessageListAdapter);
        scrollListViewToBottom();
        // sendMessageEvent reads the delivery statuses just loaded into mMessageList, and the
        // messages are marked read only after it has run.
        LinphoneActivity.instance().refreshXMPPChatList(); // Refresh chat list
        // Send message event notifications for the latest pending incoming messages
        sendMessageEvent();
        // mark all the incoming messages' unread status as read
        LinphoneActivity.instance().markXMPPMessagesAsRead(mChatRoom.getStrChatContact());
    }

    /**
     * Walks from the newest message back, skips outgoing ones and collects incoming DS_NEW
     * messages until the first incoming message with another status. For in-read, out, in-new,
     * out, in-new it collects the last two, newest first, then stops at in-read.
     */
    private void sendMessageEvent() {
        List<XMPPChatMessage> list = new ArrayList<>();
        for (int i = mMessageList.size() -1; i >= 0; --i) {
            XMPPChatMessage temp = mMessageList.get(i);
            if (temp.isIncoming()) {
                if (temp.getDeliveryStatus() == XMPPChatConstants.DS_NEW) {
                    // Add into pending message list
                    list.add(temp);
                } else {
                    // Stop at the first incoming message with another delivery status.
                    break;
                }
            }
        }
        // Loop for sending message event
        for (XMPPChatMessage msg : list) {
            BralalioManager.getInstance().sendMessageEventNotification(msg.getJid(), msg.getPid());
        }
    }
//=====================================================================================================================
// Initial the view before set in
    private void initToolbar(View view) {
        // A contact is looked up only for rooms not in SUBSCRIBING state and only with
        // read-contacts permission; a found contact makes the title clickable below.
        Contact contact = null;
        if (XMPPContactBase.Type.values()[mChatRoom.getIntType()] != XMPPContactBase.Type.SUBSCRIBING &&
                isReadContactPermissionIsGranted()) {
            contact = ApiNinePlus.getXMPPContact(getContext(), mChatRoom.getStrChatContact());
        }
        Toolbar toolbar = (Toolbar)view.findViewById(R.id.xmpp_chat_toolbar);
        // The subtitle is the domain part of the room's JID. The title is the room name or, if it
        // is blank, the JID's local part; a name with a local part before '@' is cut to it, while
        // parseLocalpart gives an empty string for a name without one, which is kept whole.
        String title = mChatRoom.getStrName(), subtitle = XmppStringUtils.parseDomain(mChatRoom.getStrChatContact());
        if ( title == null || title.trim().length() == 0) {
            // No name, use the account name
            title = XmppStringUtils.parseLocalpart(mChatRoom.getStrChatContact());
        } else {
            String temp = XmppStringUtils.parseLocalpart(title);
            title = temp.length() == 0 ? title : temp;
        }
        // Rooms in SUBSCRIBING state get the pending status text appended after a space.
        title += XMPPContactBase.Type.values()[mChatRoom.getIntType()] == XMPPContactBase.Type.SUBSCRIBING ? " " + getString(R.string.contact_status_pending) : "";
        AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
        // Installs this fragment's toolbar as the activity's action bar, so it is replaced each
        // time initToolbar runs.
        appCompatActivity.setSupportActionBar(toolbar);
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // With a contact, a custom underlined title view opens the contact when tapped;
            // without one, the plain title and subtitle are set.
            LayoutInflater layoutInflater = getLayoutInflater(null);
            if (layoutInflater != null && contact != null) {
                View titleViewContainer = layoutInflater.inflate(R.layout.xmpp_chat_title_container, (ViewGroup)view, false);
                TextView tvTitle =  (TextView)titleViewContainer.findViewById(R.id.xmpp_chat_title);
                tvTitle.setText(title);
                final Contact titleContact = contact;
                tvTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LinphoneActivity.instance().displayContact(titleContact, false);
                    }
                });
                tvTitle.setPaintFlags(tvTitle.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
                ((TextView) titleViewContainer.findViewById(R.id.xmpp_chat_subtitle)).setText(subtitle);
                actionBar.setCustomView(titleViewContainer);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
            } else {
                actionBar.setTitle(title);
                actionBar.setSubtitle(subtitle);
            }

            // The navigation arrow acts like the back button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });
        }
    }

    private void initViews() {

        // Builds the toolbar before the other views are bound.
        initToolbar(view);
        // Connect views objects and variables.
        mLVChatMessages = (ListView) view.findViewById(R.id.xmpp_chat_messagelist);
        mMessageListSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.xmpp_chat_messagelist_swipe_refresh_layout);
        // Colors the refresh spinner cycles through while older messages load.
        mMessageListSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_dark,
                android.R.color.holo_orange_light,
                android.R.color.holo_blue_dark,
                android.R.color.holo_blue_light);
        mLLParticipantList = (LinearLayout) view.findViewById(R.id.xmpp_participant_list_wrapper);
        mRLSendMsgWrapper = (RelativeLayout) view.findViewById(R.id.xmpp_chat_sendmessage_wrapper);
        mMessageSendingView = (MessageSendingView)view.findViewById(R.id.wrapper_message_sending);
        // Input events are routed to MessageSendingEventListener; photo, camera and location
        // buttons appear only when the room enables file sharing or GPS location.
        mMessageSendingView.setMessageSendingListeners(new MessageSendingEventListener());
        mMessageSendingView.setSendPhotoVisibility(mChatRoom.isFileSharingEnabled() ? View.VISIBLE : View.GONE);
        mMessageSendingView.setSendCameraPhotoVisibility(mChatRoom.isFileSharingEnabled() ? View.VISIBLE : View.GONE);
        mMessageSendingView.setSendLocationVisibility(mChatRoom.isGPSLocationEnabled()  ? View.VISIBLE : View.GONE);
        mVoiceRecordingNotificationView = (VoiceRecordingNotificationView)view.findViewById(R.id.layout_voice_recording_notification);
        // Add onscroll event for message list. know when scroll top to refresh for new message.
        mLVChatMessages.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pulling is allowed only when the first row is visible and its top sits exactly
                // at 0, so the swipe layout does not catch ordinary scrolling inside the list;
                // once mIsStopRefreshing is set, it stays disabled.
                if (!mIsStopRefreshing) {
                    boolean firstItemVisible = false, topOfFirstItemVisible = false, enable = false;
                    if (mLVChatMessages.getChildCount() > 0) {
                        firstItemVisible = (firstVisibleItem == 0);
                        topOfFirstItemVisible = (mLVChatMessages.getChildAt(0).getTop() == 0);
                        enable = firstItemVisible && topOfFirstItemVisible;
                    }
                    mMessageListSwipeRefreshLayout.setEnabled(enable);
                }
            }
        });

        // Add on refresh event for message list. know when scroll top to refresh for new message.
        this.mMessageListSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The older-page load runs 1000 ms after the pull, on the handler's thread.
                getHandler().postDelayed(refreshing, 1000);
            }
        });
    }

    private void setupView() {
        // System chats take no input: the send bar is hidden and the list stacks from the top;
        // other rooms get the item click listener.
        if (mChatRoom.getIntType() == XMPPContactBase.Type.SYSTEM.ordinal()) {
            mRLSendMsgWrapper.setVisibility(View.GONE);
            mLVChatMessages.setStackFromBottom(false);

        } else {
            showConferenceOrNormalChat();
            mLVChatMessages.setOnItemClickListener(this);
        }
    }

    private void showConferenceOrNormalChat() {
        if (mChatRoom.getIntType() == XMPPContactBase.Type.CONFERENCE.ordinal()) {
            mLLParticipantList.setVisibility(View.GONE);
        } else {
            mLLParticipantList.setVisibility(View.GONE);
        }
    }

    /**
     * Change the displayed chat room and reload its messages.
     * @param item the chat room to display
     */
    public void changeDisplayChat(XMPPChatRoom item ) {

        // Switches the fragment to another room and reloads its first page.
        mChatRoom = item;
        // setup group visibilities.
        showConferenceOrNormalChat();

        loadMessageFromDB();
    }

    /**
     * Finds the message with the same id, scanning from the newest row because updates usually
     * concern recent messages. Adapter positions equal mMessageList indexes, so the found position
     * is replaced there; a message outside the loaded pages is only logged.
     */
    private void updateMessageFromList(XMPPChatMessage msg) {
        int position = -1;

        // See which message need to be update.
        for (int i = mMessageListAdapter.getCount() - 1; i >= 0; --i) {
            if (((XMPPChatMessage)mMessageListAdapter.getItem(i)).getId() == msg.getId()) {
                position = i;
                break;
            }
        }
        // Update message state,
        if (position >= 0) {
            Timber.i("update message at position : %d pid = %s", position, msg.getPid());
            mMessageList.set(position, msg);
            mMessageListAdapter.notifyDataSetChanged();
        } else {
            Timber.i("XMPPChatMessage Adapter : cant not find message _id: %s pid : %s", msg.getId(), msg.getPid());
        }
    }

    private void scrollListViewToBottom() {
        // Posted so the last row is selected after the adapter's data has been laid out.
        mLVChatMessages.post(new Runnable() {
            public void run() {
                // Select the last row so it will scroll into view...
                mLVChatMessages.setSelection(mMessageListAdapter.getCount() -1 );
            }
        });
    }

    /**
     * Appends a message and jumps to the last row; it touches views, so callers on other threads
     * post it through getHandler.
     */
    private void addMessageToMessageList(XMPPChatMessage xmppChatMessage) {
        mMessageList.add(xmppChatMessage);
        mMessageListAdapter.notifyDataSetChanged(true);
        mLVChatMessages.setSelection(mMessageListAdapter.getCount() - 1);
    }

//=====================================================================================================================
// Interface between UI and Bralalio engine.

    private void  sendTextMessage(String whoToSend, String messageToSend) {
        // Sends through BralalioManager and posts the list update to the handler, so the send may
        // run on any thread.
        final XMPPChatMessage chatMessage = onXMPPMessageSend(whoToSend, messageToSend);
        // UI update should be here.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Add sent message into message list.
                addMessageToMessageList(chatMessage);
            }
        });
    }

    private void sendPhotoToServer(Uri imageUri, boolean triggerSendLocation) {
        // Helper.getPath resolves content URIs to a file path; when it returns null, the URI's own
        // path is used.
        String photoFilePath = Helper.getPath(getContext(), imageUri);
        Timber.i("Get photo path: %s", photoFilePath);
        if (photoFilePath == null) {
            photoFilePath = imageUri.getPath();
            Timber.i("Get photo path after null: %s", photoFilePath);
        }

        // The photo message is stored with an empty URL and address before uploading, so it shows
        // at once; its URL is then set to the local path, which uploadFileToServer checks for
        // existence.
        XMPPChatMessage chatMessage = BralalioManager.getInstance()
                .insertPhotoMessage(mChatRoom.getStrChatContact(), photoFilePath, "", "");
        // Add message into current window
        addMessageToMessageList(chatMessage);
        // Set the url to the message
        chatMessage.setUrl(photoFilePath);
        // Upload file to server and try to send to peer
        if (BralalioManager.getInstance().isAuthenticated()) {
            // Without an authenticated session nothing is uploaded and the message is marked
            // DS_FAILED with the local path kept.
            uploadFileToServer(chatMessage, NOT_RESEND_MESSAGE, triggerSendLocation);
        } else {
            // Mark the message as failed and keep the local file path.
            updateXMPPMessageToDB(chatMessage.getPid(), XMPPChatConstants.DS_FAILED, photoFilePath);
        }
    }


    private XMPPChatMessage onXMPPMessageSend(String toWho, String message) {
        // A recipient containing "@conference" is sent as a conference message, others as single
        // chats; null is returned when BralalioManager is not instantiated.
        return BralalioManager.isInstanciated() ?
                toWho.contains("@conference") ? BralalioManager.getInstance().sendXMPPMessage(toWho, message, XMPPSmackImpl.XMPP_MESSAGE_TYPE_CONFERENCE) :
                BralalioManager.getInstance().sendXMPPMessage(toWho, message, XMPPSmackImpl.XMPP_MESSAGE_TYPE_SINGLE) :
                null; // should not be here.
    }

//=====================================================================================================================
// Bralalio Engine to UI command.

    public String getCurrentContactJid() {
        return mChatRoom.getStrChatContact();
    }

    /**
     * May be called from any thread: both cases post their list work to the handler, with updates
     * delayed 50 ms.
     */
    public void onXMPPMessageReceived(final XMPPChatMessage message, final int request ) {

        Timber.i("Received XMPP Message: ");
        Timber.i(message.toString());

        switch (request) {
            case XMPP_MESSAGE_ADD:
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        addMessageToMessageList(message);
                    }
                });
                break;
            case XMPP_MESSAGE_UPDATE:
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateMessageFromList(message);
                    }
                }, 50);
                break;
            default: break;
        }
    }

    /**
     * This function is invoked when the a message from the listed chat is clicked
     * @param adapter the list which the message's item is belong to
     * @param view the clicked item view
     * @param position the index of the message in the chat history
     * @param id the row id of the clicked item
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
    }

    /**
     * Warns when not authenticated but still hands the text to sendTextMessage.
     */
    private void sendMessage(String message) {
        // Call server to send the message for this channel.
        if (!BralalioManager.getInstance().isAuthenticated()) {
            // Prompt Warning message remain wainting for the server connected
            LinphoneActivity.instance().displaySimpleToast(getResources().getString(R.string.cannot_connect_to_server), Toast.LENGTH_SHORT);
        }
        sendTextMessage(mChatRoom.getStrChatContact(), message);
    }
    // =============================================== Camera Dealing ======================================================================
    private boolean hasCameraPermissions() {
        // On systems with runtime permissions, a missing camera and storage group is requested and
        // false is returned, so the current action is dropped and the user repeats it after
        // granting.
        if (RuntimePermissionManagement.hasRuntimePermission() && !RuntimePermissionManagement.hasGroupPermission(getActivity(), RuntimePermissionManagement.PERMS_CAMERA_STORAGE)) {
            RuntimePermissionManagement.requestCustomPermissions(getActivity(), RuntimePermissionManagement.PERMS_CAMERA_STORAGE, RuntimePermissionManagement.PERMS_REQ_CAMERA);
            return false;
        }
        return true;
    }

    private void sendCameraVideo() {
        if(hasCameraPermissions()) {
            startVideoCamera();
        }
    }

    private void sendCameraPhoto() {
        // Taking a camera photo requires an authenticated session; on runtime-permission systems a
        // missing camera and storage group is requested instead of opening the camera.
        if (BralalioManager.getInstance().isAuthenticated()) {
            if (RuntimePermissionManagement.hasRuntimePermission()) {
                if (RuntimePermissionManagement.hasGroupPermission(getActivity(), RuntimePermissionManagement.PERMS_CAMERA_STORAGE)) {
                    startPhotoCamera();
                } else {
                    RuntimePermissionManagement.requestCustomPermissions(getActivity(), RuntimePermissionManagement.PERMS_CAMERA_STORAGE, RuntimePermissionManagement.PERMS_REQ_CAMERA);
                }
            } else {
                startPhotoCamera();
            }
        }
    }

    //====================================================== Location dealing ======================================

    private void getLocationFromPlayService() {

        // Get the current location
        if (BralalioManager.getInstance().getLastNetStateChangeEvent().getIsDisconnected()) {
            // When the network is reported disconnected, an internet requirement dialog is shown
            // instead of fetching a location, and errors from showing it are only printed.
            try {
                //noinspection ConstantConditions
                BralalioRequirementDialog.getInstance(getActivity()).displayRequirementDialog(BralalioRequirementDialog.Type.INTERNET_CONNECTION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The address receiver is created once and bound to a handler on this thread, so
            // onReceiveResult runs here; it must exist before startFetchLocationAddressIS puts it
            // into the intent.
            if (mAddressResultReceiver == null) {
                mAddressResultReceiver = new AddressResultReceiver(new Handler());
            }
            // To get Location manager object.
            LocationProviderManagement provider = LocationProviderManagement.getInstance(getActivity());
            // onLocationEvent handles the LocationEvent that carries the fetched coordinates.
            provider.fetchLocation();
        }
    }

    private void sendLocationAddress() {

        // On Android 6.0 and later the location permission is checked first and requested when
        // missing; in every case mIsSendingLocation blocks a second fetch while one is in
        // progress.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { /* Runtime Permission system */
            // If runtime permission enabled and permission granted then check gps provided.
            if (RuntimePermissionManagement.getInstance(getActivity()).hasLocationPermission()) {
                if (!mIsSendingLocation) {
                    getLocationFromPlayService();
                }
            } else {
                RuntimePermissionManagement.getInstance(getActivity()).requestLocationPermission(getActivity());
            }
        } else {
            if (!mIsSendingLocation) {
                getLocationFromPlayService();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationEvent(LocationEvent event) {
        // Runs on the main thread: marks sending as in progress, stores the coordinates and asks
        // the address service to resolve them.
        mIsSendingLocation = true;
        mCurrentLat = event.getLatitude();
        mCurrentLon = event.getLongitude();
        startFetchLocationAddressIS();
    }

    /**
     * Starts the location address IntentService.
     */
    protected void startFetchLocationAddressIS() {
        // The extra keys for the receiver, latitude and longitude are the ones the address service
        // reads, so they must match it exactly.
        Intent intent = new Intent(getActivity(), FetchLocationAddressIntentService.class);
        intent.putExtra("org.bralalio.RECEIVER", mAddressResultReceiver); // assign a result receiver to get the notification on address finding task is done.
        intent.putExtra("org.bralalio.LOCATION_DATA_LATITUDE", mCurrentLat); // Get the latitude for the address fetching id needed.
        intent.putExtra("org.bralalio.LOCATION_DATA_LONGITUDE", mCurrentLon); // Get the longitude for the address fetching id needed
        getActivity().startService(intent);
    }

    /**
     * Receives the address service's result on the handler given at construction and drives the
     * confirm-or-cancel step of location sending.
     */
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }
        private String getLocationLatAndLon(double lat, double lon) {
            // Formats coordinates with an explicit sign for values of zero or more: latitude 10.5
            // and longitude -20.25 give "<+10.5,-20.25>".
            return "<" + (lat >= 0 ? "+" : "") + lat + "," + (lon >= 0 ? "+" : "") + lon + ">";
        }
        /**
         *  Receives data sent from FetchLocationAddressIntentService and asks the user whether to send the location.
         * @param resultCode object for the fetching task result.
         * @param resultData data which delivered to the result receiver.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // On success the string is the found address; on failure the same key carries the text
            // shown in the toast.
            final String address = resultData.getString("org.bralalio.RESULT_DATA_KEY");
            if (resultCode == ServiceConstants.SUCCESS_RESULT) {
                XMPPSendLocationDialog dialog = XMPPSendLocationDialog.build(getActivity())
                        .setAddress(address)
                        .setSendLocationButtonListener(new XMPPSendLocationDialog.SendLocationButtonListener() {
                            @Override
                            public void onOkClick() {

                                // Create <time>|<location> string explicitly
                                SimpleDateFormat simpleDateFormat =
                                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                java.util.Date current = new java.util.Date();
                                // The log string has the form "yyyy-MM-dd HH:mm:ss|<±lat,±lon>",
                                // built from the device clock in the default locale.
                                String logString = simpleDateFormat.format(current) + "|" + getLocationLatAndLon(mCurrentLat, mCurrentLon);
                                // The server log packet goes out for a plain location share, where
                                // nothing waits, and for a camera photo whose upload succeeded; a
                                // photo whose upload failed gets none.
                                if (BralalioManager.isInstanciated()) {
                                    // Send location to peer
                                    if (mMessageWaitingForLocation == null || mMessageWaitingForLocation.sendMessage) { // mMessageWaiting must be null if we send location w/o sending photo.
                                        // Send a message to server to log the send location request
                                        BralalioManager.getInstance().sendPacket(XMPPMessageBuilder.buildServerLogLocationMessage(mChatRoom.getStrChatContact(), logString));
                                    }
                                    // A waiting photo gets the address and log string stored with
                                    // the current profile id, is sent with the address only if its
                                    // upload succeeded, and is then cleared; with nothing waiting,
                                    // a location message is sent and shown in the list.
                                    if (mMessageWaitingForLocation != null) {
                                        // Update message with location
                                        BralalioManager.getInstance().updateMessageWithLocation(mMessageWaitingForLocation.packetId,
                                                address, logString,
                                                ProfileManager.getInstance(getActivity()).getCurrentProfile().profileId);
                                        if (mMessageWaitingForLocation.sendMessage) {
                                            BralalioManager.getInstance().sendPhotoMessage(mMessageWaitingForLocation.packetId, mMessageWaitingForLocation.contact,
                                                    mMessageWaitingForLocation.fileUrl, address, mMessageWaitingForLocation.type);
                                        }
                                        mMessageWaitingForLocation = null;
                                    } else {
                                        // Add message into current window
                                        addMessageToMessageList(BralalioManager.getInstance().sendUserLocation(address, mChatRoom.getStrChatContact(), mChatRoom.getIntType(), logString));
                                    }

                                }
                                // Cleared even when BralalioManager is not instantiated, so the
                                // next location request is not blocked.
                                mIsSendingLocation = false;
                            }

                            @Override
                            public void onCancelClick() {
                                cancelLocationSending();
                            }
                        });
                // Finally display dialog
                dialog.displayDialog();
            } else {
                // No address found: as Cancel, and the user is told why
                LinphoneActivity.instance().displaySimpleToast(address, Toast.LENGTH_SHORT);
                // Failure behaves like Cancel: the user sees the reason and any waiting photo is
                // resolved.
                cancelLocationSending();
            }
        }

        // The Cancel path of the location prompt: a waiting photo goes without an address.
        private void cancelLocationSending() {
            // A waiting photo whose upload succeeded is sent with an empty address; one whose
            // upload failed sends nothing and stays marked failed.
            if (mMessageWaitingForLocation != null) {
                if (mMessageWaitingForLocation.sendMessage) {
                    // Send photo message only when exit location sending
                    BralalioManager.getInstance().sendPhotoMessage(mMessageWaitingForLocation.packetId, mMessageWaitingForLocation.contact,
                            mMessageWaitingForLocation.fileUrl, "" /* empty location */, mMessageWaitingForLocation.type);
                }
                mMessageWaitingForLocation = null;
            }
            mIsSendingLocation = false;
        }
    }
//======================================= Camera Action  and dealing  ================================================================================================

    private void choosePhotoIntent() {
        // Opens the gallery picker on external images; the result comes back under
        // PICK_PHOTO_INTENT.
        Intent chooseIntent = new Intent(Intent.ACTION_PICK);
        chooseIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(chooseIntent, PICK_PHOTO_INTENT );

    }

    @Override
    public void  onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("Request Code %d | %d", requestCode, resultCode);
        // Check the OK code or not.
        if (requestCode == PICK_PHOTO_INTENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked URI replaces mOutputFileUri because uploadFileTask reads the image
                // bytes from that field, so it must point at the photo being uploaded.
                mOutputFileUri = null != data ? data.getData() : null;
                if (mOutputFileUri != null)
                    sendPhotoToServer(mOutputFileUri, NOT_SEND_LOCATION);
            }
        } else if (requestCode == CAPTURE_IMAGE_INTENT) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera wrote to the file URI that startPhotoCamera stored in mOutputFileUri;
                // these photos ask for a location after upload.
                sendPhotoToServer(mOutputFileUri, SEND_LOCATION);
            }
        } else if ( requestCode == CAPTURE_VIDEO_INTENT) {
            if (resultCode == Activity.RESULT_OK) {
                // A video URI returned by the camera app is preferred; otherwise the EXTRA_OUTPUT
                // file from startVideoCamera is used.
                if (data != null && data.getData() != null) {
                    composeVideoMessage(data.getData().getPath());
                } else {
                    composeVideoMessage(mOutputFileUri.getPath());
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Timber.w("Video recording is canceled");
            }
        } else {
            // Location settings results are only logged; no other action follows.
            switch (requestCode) {
                case LocationProviderManagement.CHECK_LOCATION_SETTING_REQUEST:
                    switch (resultCode) {
                        //The user agreed to make required location settings changes.
                        case Activity.RESULT_OK:
                            Timber.w("->Location settings request is succeeded");
                            break;
                        //The user chose not to make required location settings changes.
                        case Activity.RESULT_CANCELED:
                            Timber.w("->Location settings request is failed");
                            break;
                        default:
                            Timber.w("->Completely denied the location settings");
                            break;
                    }
                    break;
                case LocationProviderManagement.MANUALLY_SET_LOCATION_SETTING_REQUEST:
                    Timber.w("->Manual Location Settings is done, enable or not, who know");
                    break;
                default:
                    break;
            }
        }
    }

    // ====================================================================================================================
    // Context Menu creation for copy text.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The "Message" header and copy menu appear only for long presses on the message list.
        if (view.getId() == R.id.xmpp_chat_messagelist) {
            menu.setHeaderTitle("Message");
            getActivity().getMenuInflater().inflate(R.menu.chat_item_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The menu info position indexes the adapter, which mirrors mMessageList.
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        // get msg info.
        XMPPChatMessage message = (XMPPChatMessage) mMessageListAdapter.getItem(adapterContextMenuInfo.position);

        // Edit message
        switch (menuItemIndex) {
            case R.id.copy_item:
                // Copies the message body text to the clipboard.
                Compatibility.copyTextToClipboard(getActivity(), message.getMessage());
                break;
            default:
        }
        // Returns true for every item, so no context item reaches other handlers.
        return true;
    }

//=====================================================================================================================
// Message list actions.

    /**
     * Resends a message: voice and video messages are uploaded again, other messages are resent directly.
     */
    XMPPChatMessageAdapter.ChatMessageListener mChatMessageListenerHandler = new XMPPChatMessageAdapter.ChatMessageListener() {
        // Resending works only with an authenticated session: voice and video files are uploaded
        // again from the message's URL with no location step, while every other type goes through
        // BralalioManager.resendMessage with the room type.
        @Override
        public void resendMessage(XMPPChatMessage chatMessage) {
            if (BralalioManager.getInstance().isAuthenticated()) {
                if (chatMessage.getType() == XMPPChatConstants.TYPE_VOICE || chatMessage.getType() == XMPPChatConstants.TYPE_VIDEO) {
                    uploadFileToServer(chatMessage, RESEND_MESSAGE, NOT_SEND_LOCATION);
                } else {
                    BralalioManager.getInstance().resendMessage(chatMessage, mChatRoom.getIntType());
                }
            }
        }
    };

    /**
     * The camera opens only if the device has a camera, an app handles the capture intent and the
     * output file could be created; the file URI is stored for onActivityResult and the upload.
     */
    private void startPhotoCamera() {
        if (hasCameraDevice()) {
            Intent intentCameraCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (intentCameraCapture.resolveActivity(getActivity().getPackageManager()) != null) {
                File photoFile = null;
                try {
                    photoFile = createTemporaryFile("photo", "IMG", ".jpg");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (photoFile != null) {
                    mOutputFileUri = Uri.fromFile(photoFile);
                    intentCameraCapture.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
                    startActivityForResult(intentCameraCapture, CAPTURE_IMAGE_INTENT);
                }
            }
        }
    }

    private boolean hasCameraDevice() {
        // FEATURE_CAMERA_ANY counts front, back or external cameras.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return true;
        } else {
            Timber.w("No camera device on this device");
            return false;
        }
    }

    private void startVideoCamera() {
        if (hasCameraDevice()) {
            Intent intentCameraCapture = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (intentCameraCapture.resolveActivity(getActivity().getPackageManager()) != null) {
                File videoFile = null;
                try {
                    videoFile = createTemporaryFile("video", "VIDEO", ".mp4");
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (videoFile != null) {
                    mOutputFileUri = Uri.fromFile(videoFile);
                    intentCameraCapture.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
                    // EXTRA_SIZE_LIMIT is in bytes, here 20971520, which is 20 × 1024 × 1024;
                    // EXTRA_DURATION_LIMIT is in seconds, so clips stop at 180 seconds.
                    intentCameraCapture.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 20971520L);
                    intentCameraCapture.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 180);
                    startActivityForResult(intentCameraCapture, CAPTURE_VIDEO_INTENT);
                }
            }
        }
    }
// ======================= Voice Recording Handling ======================================================================
    private void handleVoiceRecording(final MessageSendingView.RecordStatus status) {

        // Every status needs the record-audio permission; without it the permission is requested
        // and the event does nothing. START begins recording, RECORDING and CANCELING toggle the
        // notification view, and STOPPED and CANCELED end the recording with or without sending.
        if(checkVoiceRecordingPermission()) {
            switch (status) {
                case START:
                    // Resets both timestamps so durations from an earlier recording do not carry
                    // over.
                    startRecordingMillis = stopRecordingMillis = 0;
                    mVoiceRecordingNotificationView.setVisibilityForRecording(View.VISIBLE);
                    // Show ToolTip-like instruction
                    showVoiceRecordingTooltip(getResources().getString(R.string.voice_recording_tooltip_text), mMessageSendingView, 100);
                    startRecording();
                    break;
                case RECORDING:
                    mVoiceRecordingNotificationView.toggleView(true);
                    break;
                case CANCELING:
                    mVoiceRecordingNotificationView.toggleView(false);
                    break;
                case STOPPED:
                    // Both endings close the tooltip after 300 ms; stopRecording's argument says
                    // whether to discard the recording.
                    hideVoiceRecordingTooltip(300);
                    stopRecording(false);
                    break;
                case CANCELED:
                    hideVoiceRecordingTooltip(300);
                    stopRecording(true);
                    break;
                default:
            }
        }
    }

    private boolean checkVoiceRecordingPermission() {
        if(RuntimePermissionManagement.hasRuntimePermission() && !RuntimePermissionManagement.hasGroupPermission(getActivity(), RuntimePermissionManagement.PERMS_RECORD_AUDIO)) {
            RuntimePermissionManagement.requestCustomPermissions(getActivity(), RuntimePermissionManagement.PERMS_RECORD_AUDIO, RuntimePermissionManagement.PERMS_REQ_RECORD_AUDIO);
            return false;
        }
        return true;
    }
    private void showVoiceRecordingTooltip(String text, final View view, final long delayMillis){
        // The tooltip is built now and shown after the delay; the null check covers a manager
        // destroyed in the meantime.
        final ToolTip toolTip = new ToolTip()
                .withText(text)
                .withTextColor(ContextCompat.getColor(getContext(), R.color.text_color_white))
                .withColor(ContextCompat.getColor(getContext(), R.color.text_setup_color))
                .withAnimationType(ToolTip.AnimationType.FROM_MASTER_VIEW)
                .withShadow();
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mToolTipsManager != null) mToolTipsManager.showToolTip(toolTip, view);
            }
        }, delayMillis);
    }

    private void hideVoiceRecordingTooltip(final long delayMillis) {
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Closes the tooltip after the delay if the manager still exists.
                if(mToolTipsManager != null) mToolTipsManager.closeTooltipImmediately();
            }
        }, delayMillis);
    }
    
    /**
     * Routes every input bar event to a fragment method; picking a gallery photo also requires an
     * authenticated session, and each voice gesture maps to one RecordStatus.
     */
    private final class MessageSendingEventListener implements MessageSendingView.MessageSendingListeners {

        @Override
        public void onSendingMessage(String message) {
            sendMessage(message);
        }

        @Override
        public void onSendingLocationMessage() {
            sendLocationAddress();
        }

        @Override
        public void onSendingCameraPhoto() {
            sendCameraPhoto();
        }

        @Override
        public void onSendingCameraVideo() {
            sendCameraVideo();
        }

        @Override
        public void onSendingPhoto() {
            if (BralalioManager.getInstance().isAuthenticated())
                choosePhotoIntent();
        }

        @Override
        public void onStartVoiceRecording() {
            // Show the tooltip instruction and start recording.
            handleVoiceRecording(MessageSendingView.RecordStatus.START);
        }

        @Override
        public void onEndAndSendVoiceRecording() {
            handleVoiceRecording(MessageSendingView.RecordStatus.STOPPED);
        }

        @Override
        public void onCancelVoiceRecording() {
            handleVoiceRecording(MessageSendingView.RecordStatus.CANCELED);
        }

        @Override
        public void onRecording() {
            handleVoiceRecording(MessageSendingView.RecordStatus.RECORDING);
        }

        @Override
        public void onCanceling() {
            handleVoiceRecording(MessageSendingView.RecordStatus.CANCELING);
        }

    }

// ========================================================================= Upload File Task =========================================================================
    /**
     * Uploads the file of a message to the account's server.
     * @param uploadedMessage the message whose file is uploaded
     * @param isResendMessage whether the message is being resent
     * @param sendLocation whether to send the location after the upload
     */
    private void uploadFileToServer(XMPPChatMessage uploadedMessage, boolean isResendMessage, boolean sendLocation) {

        // Uploads only when the account has a domain. A message with a non-blank URL naming a
        // missing file is only logged and keeps its status; otherwise the file goes to the
        // account's server over plain HTTP.
        XMPPSharedPreferences account = XMPPSharedPreferences.instance(getActivity());
        // Get the account information for the user.
        if (null != account.getAccountDomain() ) {
            // Upload the recording file and get available url from server.
            if (null != uploadedMessage.getUrl() && uploadedMessage.getUrl().trim().length() > 0 &&
                    !FileUtils.isFileExist(uploadedMessage.getUrl())) {
                Timber.e("Uploaded File is not existed");
            } else {
                String uploadingFilePath = uploadedMessage.getUrl();
                String serverHttpUrl = "http://" + account.getAccountDomain();
                uploadFileTask(uploadedMessage, account.getAccountID(), account.getAccountPW(), serverHttpUrl, uploadingFilePath, sendLocation);
            }
        }
    }

    /**
     * Upload a message's file to the server and send the message once uploaded.
     * @param message the message whose file is uploaded
     * @param accountId the account id
     * @param accountPassword the account password
     * @param serverHttpUrl the server url
     * @param uploadingFilePath the local path of the file
     * @param isSendLocation whether to send the location after the upload
     */
    private void uploadFileTask(XMPPChatMessage message, String accountId, String accountPassword, final String serverHttpUrl, final String uploadingFilePath, final boolean isSendLocation) {
        // Upload file by AsyncTask API
        final String messagePid = message.getPid();
        // A fresh task is built for each upload, and its listener closes over this message's pid,
        // path and location flag.
        UploadRecordingFileTask uploadTask = UploadRecordingFileTask.newInstance();
        uploadTask.setUploadedListener(new UploadRecordingFileTask.UploadedListener() {
            @Override
            public void onUploaded(String url) {
                // Send response to message service to send message to particular person
                if (null != url && BralalioManager.isInstanciated()) {
                    // The server returns a path that is appended to serverHttpUrl to form the link
                    // sent to the peer; a null result or a missing BralalioManager counts as
                    // failure.
                    switch (message.getType()) {
                        case XMPPChatConstants.TYPE_IMAGE:
                            String uploadedUrl = serverHttpUrl + url;
                            // Images are marked DS_ACKED and voice and video DS_SENT_OR_READ, each
                            // keeping the local file path in the database.
                            updateXMPPMessageToDB(messagePid, XMPPChatConstants.DS_ACKED, uploadingFilePath);
                            // A camera photo is not sent yet: it waits with sendMessage true until
                            // the location dialog sends it, with the address on OK or with an
                            // empty address on cancel.
                            if (isSendLocation) {
                                mMessageWaitingForLocation = new MessageWaitingForLocation();
                                mMessageWaitingForLocation.packetId = messagePid;
                                mMessageWaitingForLocation.contact = mChatRoom.getStrChatContact();
                                mMessageWaitingForLocation.fileUrl = uploadedUrl;
                                mMessageWaitingForLocation.type = XMPPContactBase.Type.values()[mChatRoom.getIntType()];
                                mMessageWaitingForLocation.sendMessage = true;
                                // Launch location sending
                                sendLocationAddress();
                            } else {
                                // A gallery photo is sent at once with an empty address.
                                BralalioManager.getInstance().sendPhotoMessage(messagePid, mChatRoom.getStrChatContact(), uploadedUrl, "",
                                        XMPPContactBase.Type.values()[mChatRoom.getIntType()]);
                            }
                            break;
                        case XMPPChatConstants.TYPE_VOICE:
                            updateXMPPMessageToDB(messagePid, XMPPChatConstants.DS_SENT_OR_READ, uploadingFilePath);
                            sendVoiceMessage(messagePid, serverHttpUrl + url);
                            break;
                        case XMPPChatConstants.TYPE_VIDEO:
                            updateXMPPMessageToDB(messagePid, XMPPChatConstants.DS_SENT_OR_READ, uploadingFilePath);
                            sendVideoMessage(messagePid, serverHttpUrl + url);
                            break;
                        default:break;
                    }
                } else {
                    // Should pop error msg here to indicate the error.
                    Timber.e("Fail to upload file");
                    // Mark the message as failed and keep the local 'uploadingFilePath'
                    updateXMPPMessageToDB(messagePid, XMPPChatConstants.DS_FAILED, uploadingFilePath);
                    // A failed camera photo still asks for a location, with the local path and
                    // sendMessage false, so OK only stores the location with the failed message
                    // and nothing is sent.
                    if (isSendLocation) {
                        mMessageWaitingForLocation = new MessageWaitingForLocation();
                        mMessageWaitingForLocation.packetId = messagePid;
                        mMessageWaitingForLocation.contact = mChatRoom.getStrChatContact();
                        mMessageWaitingForLocation.fileUrl = uploadingFilePath;
                        mMessageWaitingForLocation.type = XMPPContactBase.Type.values()[mChatRoom.getIntType()];
                        mMessageWaitingForLocation.sendMessage = false;// Send location only w/o sending photo message.
                        // Launch location sending
                        sendLocationAddress();
                    }
                }
            }
        });

        // Get file mime type
        String fileType = getMimeType(uploadingFilePath);
        // A path with no known MIME type is uploaded as "*".
        if ( fileType == null) {
            fileType = "*";
        }
        // Get filename from filepath
        String fileName = FileUtils.getFileName(uploadingFilePath);
        // Images are decoded from mOutputFileUri, downsampled by ImageResizer and re-encoded as
        // JPEG before upload; other files go from their path. If no bytes come out, nothing is
        // uploaded and the listener never runs.
        if (message.getType() == XMPPChatConstants.TYPE_IMAGE) {
            // Resize the Bitmap for file size optimization.
            try {
                byte[] bitmapByte = bitmapToByteArrayFromUri(mOutputFileUri);
                if (bitmapByte == null) {
                    Timber.e("Cannot generate bitmap byte array from uri, something is wrong.");
                } else {
                    uploadTask.setLoginAccount(accountId, accountPassword)
                            .setUploadingServerUrl(serverHttpUrl)
                            .setUploadingFileInfo(fileName, fileType)
                            .setUploadingFileInByteArray(bitmapByte).execute();
                }
            } catch (IOException e) {
                Timber.e(e.getMessage());
            }
        } else {
            // Upload file using AsyncTask Mechanism
            uploadTask.setLoginAccount(accountId, accountPassword)
                    .setUploadingServerUrl(serverHttpUrl)
                    .setUploadingFileInfo(fileName, fileType)
                    .setUploadingFileInPath(uploadingFilePath).execute();
        }
    }

    /**
     * Convert uri to bitmap then to byte[]
     * @param fileUri local path uri of the bitmap
     * @return byte[] of the bitmap
     * @throws IOException
     */
    private byte[] bitmapToByteArrayFromUri(Uri fileUri) throws IOException {
        byte[] bitmapByte;
        // Opens the image read-only through the content resolver; a null descriptor gives a null
        // result.
        ParcelFileDescriptor parcelFileDescriptor =  getActivity().getContentResolver().openFileDescriptor(fileUri, "r");
        if (parcelFileDescriptor == null) {
             return null;
        }
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap bitmap = ImageResizer.decodeSampledBitmapFromDescriptor(fileDescriptor);
        // Convert resized bitmap to byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Quality 90 is the JPEG setting for the resized bitmap, whose bytes are returned in
        // memory.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
        bitmapByte = bos.toByteArray();
        bos.close();
        return bitmapByte;
    }

    private String getMimeType(String filePath) {
        // getFileExtensionFromUrl returns an empty string when no extension is found, and the
        // lookup then gives null; extensions are lowercased first, so "JPG" maps like "jpg".
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    private void sendVideoMessage(String messageId, String url) {
        // Send the uploaded video to the current contact.
        BralalioManager.getInstance().sendVideoMessage(messageId, mChatRoom.getStrChatContact(),
                url, XMPPContactBase.Type.values()[mChatRoom.getIntType()]);
    }

    /**
     * Update the message content and it's delivery status
     * @param messagePid the index of the being updated message
     * @param deliveryStatus the delivery status for message
     * @param fileUrl the file path stored with the message
     */
    private void updateXMPPMessageToDB(String messagePid, int deliveryStatus, String fileUrl) {
        // Stores the new delivery status and local file path for the message with this pid.
        BralalioManager.getInstance().updateMessageAfterUpload(messagePid, deliveryStatus, fileUrl);
    }

    /**
     * Send a voice message which has been updated its file location to remote server
     * @param packetId the id of packet which has been sent.
     * @param recordingFilePath the url of the uploaded recording file
     */
    private void sendVoiceMessage(final String packetId, String recordingFilePath) {
        // Sends the uploaded voice file's URL to the room's contact with the room type.
        BralalioManager.getInstance().sendVoiceMessage(packetId, mChatRoom.getStrChatContact(),
                recordingFilePath, XMPPContactBase.Type.values()[mChatRoom.getIntType()]);
    }


    // ================================================================= Voice Recorder Dealing
    /**
     * Access the SDCard's Directory for media storage
     * @param fileType the media sub directory, e.g. audio, photo or video
     */
    private File accessExternalStorage(String fileType) {
        // Returns the folder bralalio/<fileType>/ on external storage, or null when storage is not
        // mounted or the folder cannot be made; mkdirs returns false for a folder that already
        // exists, hence the exists test.
        File file = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String dataFolderName = "bralalio", fullFolderName = "/" + dataFolderName + "/" + fileType +"/";
            file = new File(Environment.getExternalStorageDirectory(),fullFolderName);
            if (!file.mkdirs() && !file.exists()) {
                Timber.e(
                        "Failed to created %s dir at %s",
                        fileType,
                        file.getAbsolutePath());
                file = null;
            }
        } else {
            Timber.w("External storage is not mounted!");
        }
        return file;
    }

    private File createTemporaryFile(String fileType, String part, String suffix) throws IOException {
        File tempDir = accessExternalStorage(fileType);
        // Produces a prefix such as "AUDIO_yyyyMMdd_HHmmss"; createTempFile adds random digits and
        // the suffix, and with a null directory it uses the default temporary-file folder.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String fileName = part.toUpperCase() + "_" + timeStamp;
        return File.createTempFile(fileName, suffix, tempDir);
    }

    private void startRecording() {
        try {
            initializeMediaRecorder();
        } catch (IOException ioE) {
            Timber.e("Cannot initialize Media Record");
            ioE.printStackTrace();
            return;
        } finally {
            startRecordingMillis = startMediaRecorder();
        }
    }

    /**
     * Hides the recording view at once and stops the recorder 500 ms later on the handler. A
     * result of -1 means stop failed and the file is deleted. Canceled recordings are always
     * deleted, with a warning under one second. Stopped ones are sent only above one second: start
     * 10000 and stop 10800 give 800 ms, which is too short, and exactly 1000 ms is too short as
     * well.
     */
    private void stopRecording(boolean isCanceled) {
        mVoiceRecordingNotificationView.setVisibilityForRecording(View.GONE);
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                stopRecordingMillis = stopMediaRecord();
                if (stopRecordingMillis == -1) {
                    removeRecordingLocalFile();
                }
                else {
                    float recordDuration = ((float)(stopRecordingMillis - startRecordingMillis)); /* in ms*/
                    if (isCanceled) {
                        // Warn when the recording was shorter than one second
                        if (recordDuration/1000.0f < 1.0f) {
                            mVoiceRecordingNotificationView.setVisibilityForWarning(getResources().getString(R.string.recording_time_too_short));
                        }
                        removeRecordingLocalFile();
                    } else {
                        // Done for recording, there are two steps for composing voice message
                        // 1. insert one message and upload recording file simultaneously
                        // 2. send message and add the recording file url to remote peer.
                        if (recordDuration/1000.0f > 1.0f) {
                            // The file now belongs to the message, so the field is cleared and a
                            // later removeRecordingLocalFile leaves it alone.
                            composeVoiceMessage(mVoiceOutputFile.getPath());
                            // The file now belongs to the message, so a later cancel must not remove it.
                            mVoiceOutputFile = null;
                        } else {
                            // Notify the user that the recording time is too short.
                            mVoiceRecordingNotificationView.setVisibilityForWarning(getResources().getString(R.string.recording_time_too_short));
                            removeRecordingLocalFile();
                        }
                    }
                }
            }
        }, 500);

    }

    /**
     * Creates the voice message in the database and shows it; with a session it uploads without a
     * location step, and without one it is marked DS_FAILED, keeping the recording's path.
     */
    private void composeVoiceMessage(String recordingPath) {
        // Check whether this recording string is occupied or not.
        if (null == recordingPath) {
            Timber.e("Cannot send video message with an null URI, please select another Camera App");
        } else {
            XMPPChatMessage uploadMsg = BralalioManager.getInstance().createXMPPVoiceMessage(mChatRoom.getStrChatContact(), recordingPath);// insert into DB.
            // Add message into current window
            addMessageToMessageList(uploadMsg);
            if (BralalioManager.getInstance().isAuthenticated()) {
                uploadFileToServer(uploadMsg, NOT_RESEND_MESSAGE, NOT_SEND_LOCATION);
            } else {
                updateXMPPMessageToDB(uploadMsg.getPid(), XMPPChatConstants.DS_FAILED, recordingPath);
            }
        }
    }

    /**
     * Same flow as composeVoiceMessage for a video file: database message, list entry, then upload
     * or a DS_FAILED mark with the path kept.
     */
    private void composeVideoMessage(String videoPath) {
        // Check whether this recording string is occupied or not.
        if (null == videoPath) {
            Timber.e("Cannot send video message with an null URI, please select another Camera App");
        } else {
            XMPPChatMessage uploadMsg = BralalioManager.getInstance().createXMPPVideoMessage(mChatRoom.getStrChatContact(), videoPath);// insert into DB.
            // Add message into current window
            addMessageToMessageList(uploadMsg);
            if (BralalioManager.getInstance().isAuthenticated()) {
                uploadFileToServer(uploadMsg, NOT_RESEND_MESSAGE, NOT_SEND_LOCATION);
            } else {
                updateXMPPMessageToDB(uploadMsg.getPid(), XMPPChatConstants.DS_FAILED, videoPath);
            }
        }
    }

    private void removeRecordingLocalFile() {
        // Does nothing when there is no file or it no longer exists; the field is cleared only
        // after a successful delete, so a failed delete keeps the reference.
        if (null == mVoiceOutputFile || !mVoiceOutputFile.exists()) /* do nothing */;
        else {
            if (mVoiceOutputFile.delete())  mVoiceOutputFile = null;
            else {
                Timber.w("Canceling Voice Recording is fail, cannot delete the recording file!");
            }
        }
    }

    /**
     * Initializing Step:
     *      0 startRecording doing ->  1 MediaRecorder prepare -> 2 MediaRecorder start -> 3 MediaRecorder stop -> 4 MediaRecorder release -> 5 stopRecording done.
     * @throws IOException
     */
    private void initializeMediaRecorder() throws IOException {
        // Create the output file and set the operation attributes for media recorder.
        mVoiceOutputFile = createTemporaryFile("audio", "AUDIO", ".aac");
        // Initialize the MediaRecorder Object e.g. like step 0
        mRecorder = new MediaRecorder();
        // MediaRecorder needs the audio source before the output format and the format before the
        // encoder and output file: the microphone, an MPEG-4 container with AAC, 16000 bits per
        // second, one channel; prepare and start follow in startMediaRecorder.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mRecorder.setAudioEncodingBitRate(16000);
        mRecorder.setAudioChannels(1);
        mRecorder.setOutputFile(mVoiceOutputFile.getAbsolutePath());
    }

    /**
     * Prepares and starts the recorder and returns the uptime at start, or -1 when there is no
     * recorder or prepare or start throws, for example IllegalStateException when the recorder is
     * in the wrong state.
     */
    private long startMediaRecorder() {
        if (null == mRecorder) {
            Timber.e("MediaRecorder has not initialized yet!");
        } else {
            try {
                mRecorder.prepare();
                mRecorder.start();
                // Get into non-idle status;
                return SystemClock.uptimeMillis();
            } catch (IOException ioEx) {
                Timber.e("Cannot perform voice record via MediaRecorder.");
                ioEx.printStackTrace();
            } catch (IllegalStateException illEx) {
                Timber.e("Should prevent the progressive touch, %s", illEx);
            }
        }
        return -1;
    }


    private long stopMediaRecord() {
        long value = 0;
        if (mRecorder != null) {
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid data was captured,
                // such as a stop right after start; the recorder is then released and -1 tells
                // stopRecording to delete the file.
                mRecorder.stop();
            } catch (RuntimeException runtimeEx) {
                Timber.e("Error when stop recording %s", runtimeEx.getMessage());
                mRecorder.release();
                mRecorder = null;
                return -1;
            }
            // operation is over.
            mRecorder.release();
            mRecorder = null;
            // Returns the uptime after a clean stop, or 0 when no recorder exists.
            value = SystemClock.uptimeMillis();
        }
        return value;
    }

// ==================================== Variable definitions ===========================================================================================================
/**
 * Holds the information for delivering packet when location was specified
 */
    private class MessageWaitingForLocation {
        /**
         * Pid of the waiting photo message; contact is the room JID; fileUrl is the uploaded URL
         * when the upload succeeded or the local path when it failed, which sendMessage records as
         * true or false; type is the room type used for sending.
         */
        public String       packetId;
        public String       contact;
        public String       fileUrl;
        public boolean      sendMessage;
        public XMPPContactBase.Type type;
    }
}
