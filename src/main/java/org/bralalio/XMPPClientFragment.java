/*
 * Shows the XMPP account's own avatar and presence, the contacts and conferences as a grouped list
 * whose groups stay expanded, and pending conference invitations, and turns taps on them into chat
 * screens, dialogs or activity launches. onCreateView takes its settings from saved state first,
 * then from the arguments, then from defaults, and builds the list only when the account is
 * enabled. onResume checks or restores the server connection, reloads the roster from the database
 * on a background task and applies the connection state to the status line. A tap on a roster
 * child fills the shared mChatRoom, which initChatRoom must create first, and hands it to the host
 * activity. An avatar change chains three activity results: the picker or camera, then a crop that
 * writes to mCurrentPhotoPath, then a downsampled decode that is shown and uploaded.
 */
package org.bralalio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.zxing.client.android.CaptureActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.bralalio.util.Helper;
import org.bralalio.util.ImageResizer;
import org.bralalio.util.Utils;
import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.XMPPConferenceInvitationAdapter;
import org.bralalio.xmpp.XMPPConnectionState;
import org.bralalio.xmpp.XMPPRosterAdapter;
import org.bralalio.xmpp.XMPPStatusMode;
import org.bralalio.xmpp.model.XMPPChatRoom;
import org.bralalio.xmpp.model.XMPPConference;
import org.bralalio.xmpp.model.XMPPContactBase;
import org.bralalio.xmpp.model.XMPPGroup;
import org.bralalio.xmpp.model.XMPPRoster;
import org.bralalio.xmpp.ui.XMPPCustomProgressDialog;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.roster.Roster;
import org.jxmpp.util.XmppStringUtils;
import org.linphone.core.LinphoneCore;

import timber.log.Timber;

/**
 * XMPP Client Fragment
 * shows the XMPP roster, conferences and conference invitations.
 */

public class XMPPClientFragment extends Fragment implements View.OnClickListener, ExpandableListView.OnChildClickListener,
		XMPPAddContactDialogFragment.DialogSubmitListener,
		XMPPChangePresenceDialogFragment.DialogPresenceEditListener,
		AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener,
		XMPPJoinConferenceFragmentDialog.ConferenceJoinListener,
		XMPPCreateConferenceFragmentDialog.ConferenceCreatedListener {

	/**
	 * Tag given to Timber once, in the static initializer below.
	 */
	private static final String TAG = "XMPPClientFragment";
	/**
	 * These keys serve both as fragment argument names and as saved-state keys, so onCreateView
	 * can read the same five values from either source.
	 */
	public static final String ARG_IS_ACCOUNT_ENABLED = "is_xmpp_account_enabled";
	public static final String ARG_IS_GPS_ENABLED = "is_gps_enabled";
	public static final String ARG_IS_FILE_SHARING_ENABLED = "is_file_sharing_enabled";
	public static final String ARG_XMPP_ACCOUNT_ID = "xmpp_account_id";
	public static final String ARG_XMPP_ACCOUNT_STATUS = "xmpp_account_status";
	/**
	 * Codes understood by showDialog; any other value opens nothing.
	 */
	private static final int DIALOG_TYPE_ADD_CONTACT = 1;
	private static final int DIALOG_TYPE_EDIT_CONTACT = 2;
	private static final int DIALOG_TYPE_CHANGE_PRESENCE = 3;
	private static final int DIALOG_TYPE_ADD_CONFERENCE = 4;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, so the
	 * picker, crop and scanner results can be told apart.
	 */
	private static final int PICK_IMAGE_ACTIVITY = 111;
	private static final int CROP_ACTIVITY = 112;
	private static final int QR_CODE_ACTIVITY = 456;

	private ImageView mIVUserIcon;
	private TextView mTVUserName, mTVUserStatus;
	private ImageView mIVProfileSwitchIcon;
	private ListView mLVConferenceInvitationList;
	private ExpandableListView mELVChatList;
	private XMPPRosterAdapter mXMPPRosterAdapter;
	private XMPPConferenceInvitationAdapter mXMPPConferenceInvitationAdapter;
	/**
	 * Replaced on each loadContactFromDB and handed to the roster adapter; TreeMap keeps the keys
	 * in natural String order.
	 */
	private TreeMap<String, XMPPGroup> mXMPPGroupTreeMap;

	private boolean mIsAccountEnabled;
	private boolean mIsGPSEnabled;
	private boolean mIsFileSharingEnabled;
	/**
	 * Account JID, shown as the user name; its local part becomes the nickname when joining a
	 * conference. Defaults to "You" when no JID is given.
	 */
	private String mXMPPAccountId;
	/**
	 * Presence text that XMPPStatusMode.fromString parses whenever the online status line is
	 * drawn; onPresenceChanged replaces it.
	 */
	private String mXMPPAccountStatus;
	/**
	 * Path of the file the crop activity writes to. Null after a failed file setup, which makes
	 * onActivityResult ignore the crop result.
	 */
	private String mCurrentPhotoPath;
	/**
	 * Camera output file shared by every capture intent of one picker round. It is the crop input
	 * when the camera was used, and also the crop output before KitKat.
	 */
	private Uri mOutputFileUri;

	/**
	 * Cancelled in onStop if it is still running, so no progress dialog outlives the visible
	 * fragment.
	 */
	private XMPPCustomProgressDialog progressDialogTask;

	/**
	 * Bound to the looper of the thread that constructs the fragment; the status and roster
	 * refreshes are posted through it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * current opened chat roomScreen
	 */
	private XMPPChatRoom mChatRoom;

	static {
		Timber.tag(TAG);
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// All five settings are stored so that, on recreation, onCreateView restores them in
		// preference to the original arguments.
		outState.putBoolean(ARG_IS_ACCOUNT_ENABLED, mIsAccountEnabled);
		outState.putBoolean(ARG_IS_GPS_ENABLED, mIsGPSEnabled);
		outState.putBoolean(ARG_IS_FILE_SHARING_ENABLED, mIsFileSharingEnabled);
		outState.putString(ARG_XMPP_ACCOUNT_ID, mXMPPAccountId);
		outState.putString(ARG_XMPP_ACCOUNT_STATUS, mXMPPAccountStatus);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.xmpp_chat_list, container, false);
		if (savedInstanceState != null) { // Fragment is restored from rotation or from back in history
			mIsAccountEnabled = savedInstanceState.getBoolean(ARG_IS_ACCOUNT_ENABLED);
			mIsGPSEnabled = savedInstanceState.getBoolean(ARG_IS_GPS_ENABLED);
			mIsFileSharingEnabled = savedInstanceState.getBoolean(ARG_IS_FILE_SHARING_ENABLED);
			mXMPPAccountId = savedInstanceState.getString(ARG_XMPP_ACCOUNT_ID);
			mXMPPAccountStatus = savedInstanceState.getString(ARG_XMPP_ACCOUNT_STATUS);
		} else if (getArguments() != null) { // Fragment is created from scratch
			// Missing keys fall back to a disabled account, no GPS, no file sharing, the name
			// "You" and the offline status.
			mIsAccountEnabled = getArguments().getBoolean(ARG_IS_ACCOUNT_ENABLED, false);
			mIsGPSEnabled = getArguments().getBoolean(ARG_IS_GPS_ENABLED, false);
			mIsFileSharingEnabled = getArguments().getBoolean(ARG_IS_FILE_SHARING_ENABLED, false);
			mXMPPAccountId = getArguments().getString(ARG_XMPP_ACCOUNT_ID, "You");
			mXMPPAccountStatus = getArguments().getString(ARG_XMPP_ACCOUNT_STATUS, XMPPStatusMode.offline.toString());
		} else { // Default values
			mIsAccountEnabled = false;
			mIsGPSEnabled = false;
			mIsFileSharingEnabled = false;
			mXMPPAccountId = "You";
			mXMPPAccountStatus = XMPPStatusMode.offline.toString();
		}

		// With the account disabled only the notice is shown: initView never runs, so the view
		// fields stay null and no options menu is offered. The null checks elsewhere in this class
		// rely on that.
		if (!mIsAccountEnabled) {
			view.findViewById(R.id.no_xmpp_account).setVisibility(View.VISIBLE);
		} else {
			// initView must bind the views before setupContentView attaches listeners to them.
			initView(view);
			setupContentView();
			setHasOptionsMenu(true);
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_chat_list, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other item goes to the superclass.
		boolean back = true;
		int id = item.getItemId();
		switch (id) {
			case R.id.action_add_xmpp_contact:
				showDialog(DIALOG_TYPE_ADD_CONTACT, null);
				break;
			case R.id.action_qrcode_reader:
				startQRCodeScanner();
				break;
			case R.id.action_add_xmpp_conference:
				showDialog(DIALOG_TYPE_ADD_CONFERENCE, null);
				break;
			case R.id.action_refresh_conferences:
				// When the manager is missing or not authenticated the refresh is skipped
				// silently, but the item still counts as handled.
				if (BralalioManager.isInstanciated()
						&& BralalioManager.getInstance().isAuthenticated()) {
					BralalioManager.getInstance().tryToReloadConferenceList();
				}
				break;
			default:
				back = super.onOptionsItemSelected(item);
				break;
		}

		return back;
	}

	private void initToolbar(View view) {
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.xmpp_chat_list_toolbar);
		toolbar.setTitle(getString(R.string.xmpp_chat_list_title));

		(((AppCompatActivity) getActivity())).setSupportActionBar(toolbar);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// A running task is cancelled and dropped on stop so it is not resumed against a hidden
		// fragment.
		if(progressDialogTask != null && progressDialogTask.getIsRunning()) {
			progressDialogTask.cancel(true);
			progressDialogTask = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the chat list as the selected menu entry and hands this instance to the host
		// activity.
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.CHATLIST);
			LinphoneActivity.instance().hideMenu(false);
			LinphoneActivity.instance().updateXMPPChatListFragment(this);

			if (getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
				LinphoneActivity.instance().hideStatusBar();
			}
		}

		if (mIsAccountEnabled) {
			if (BralalioManager.isInstanciated()) {
				// An existing connection is only verified by a ping; any other state triggers a
				// reconnect.
				if (BralalioManager.getInstance().getXMPPConnectionState() == XMPPConnectionState.Online) {
					BralalioManager.getInstance().pingServerToVerifyConnection();
				} else {
					BralalioManager.getInstance().reconnectToXMPPServer();
				}
			}

			(new ContactLoadingFromBackground()).execute();
			changeUI();


			Bundle bundle = getArguments();
			if (bundle != null) {
				// The chat id is cleared once read, so the chat opens on this resume only.
				String chatId = bundle.getString("ChatId", "");
				bundle.remove("ChatId");
				// The empty default means no chat was requested.
				if (!chatId.isEmpty()) {

					XMPPRoster roster = XMPPDatabaseProvider.getInstance().getXMPPRosterDAO()
							.getRosterByID(chatId, ProfileManager.getInstance(LinphoneActivity.instance()).getCurrentProfile().profileId);
					// An id that has no roster entry for the current profile leaves the list
					// showing.
					if(roster != null) {
						// startNormalChat writes into mChatRoom, so a fresh room must be built
						// first.
						initChatRoom();
						startNormalChat(roster);
					}
				}

			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * load data from Database
	 */
	private void loadContactFromDB() {
		// A chat list replaced before this background load ran has no activity any more.
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// A null result from the DAO becomes an empty map, so the adapter always receives a map.
		mXMPPGroupTreeMap = XMPPDatabaseProvider.getInstance().getXMPPGroupDAO()
				.getXMPPFriendGroupTreeMap(ProfileManager.getInstance(activity).getCurrentProfile().profileId);
		if (mXMPPGroupTreeMap == null) {
			mXMPPGroupTreeMap = new TreeMap<>();
		}
		// The query above ran on the calling thread; only the adapter and list changes are moved
		// to the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A fragment replaced since the load was asked for has no activity any more.
				if (mELVChatList != null && getActivity() != null) {
					// The first load creates the adapter; later loads reuse it and only swap its
					// group data.
					if (mELVChatList.getExpandableListAdapter() != null) {
						((XMPPRosterAdapter)mELVChatList.getExpandableListAdapter()).reLoadGroupList(mXMPPGroupTreeMap);
					} else {
						mXMPPRosterAdapter = new XMPPRosterAdapter(getActivity(), mXMPPGroupTreeMap);
						mELVChatList.setAdapter(mXMPPRosterAdapter);
					}

					// Every group is expanded after each load, matching the group click handler
					// below that never lets a group collapse.
					for (int i = 0; i < mXMPPRosterAdapter.getGroupCount(); ++i) {
						mELVChatList.expandGroup(i);
					}
				}
			}
		});

	}

	private void initView(View view) {
		initToolbar(view);

		mIVUserIcon = (ImageView) view.findViewById(R.id.xmpp_user_icon);
		mTVUserName = (TextView) view.findViewById(R.id.xmpp_user_name);
		mTVUserStatus = (TextView) view.findViewById(R.id.xmpp_user_status);
		mIVProfileSwitchIcon = (ImageView) view.findViewById(R.id.xmpp_profile_switcher_button);
		mLVConferenceInvitationList = (ListView) view.findViewById(R.id.xmpp_conference_invitations_listview);
		mELVChatList = (ExpandableListView) view.findViewById(R.id.xmpp_chatlist);
		// Null removes the expand/collapse arrow, since groups cannot be collapsed.
		mELVChatList.setGroupIndicator(null);
		mELVChatList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
			                            int groupPosition, long id) {
				// groups always stay expanded
				mELVChatList.expandGroup(groupPosition);
				// Returning true consumes the click, so the list's default toggle never runs.
				return true;
			}
		});
		// The status line reflects the connection state as soon as the views exist.
		changeUI();
	}

	private void setupContentView() {
		// Lets long presses on the roster open a context menu when onItemLongClick does not
		// consume them.
		registerForContextMenu(mELVChatList);
		mTVUserName.setText(mXMPPAccountId);
		if (mIsAccountEnabled) {
			XMPPRoster self = new XMPPRoster();
			// Glide is given a roster object that carries only the account JID. The default avatar
			// is shown while it loads and when loading fails.
			self.setJid(mXMPPAccountId);
			Glide.with(getContext())
					.from(XMPPRoster.class)
					.fitCenter()
					.diskCacheStrategy(DiskCacheStrategy.SOURCE)
					.dontAnimate()
					.placeholder(R.drawable.icon_avatar_default)
					.error(R.drawable.icon_avatar_default)
					.load(self)
					.into(mIVUserIcon);
		}
		mIVUserIcon.setOnClickListener(this);
		mTVUserStatus.setOnClickListener(this);

		LinphoneCore lc = LinphoneManager.getLc();
		// The profile switcher appears only when profile support is on, a core exists and no call
		// is in progress.
		if ((LinphonePreferences.instance().isProfileSupportEnabled()) && (lc != null && !lc.isIncall())) {
			mIVProfileSwitchIcon.setOnClickListener(this);
			mIVProfileSwitchIcon.setVisibility(View.VISIBLE);
		} else {
			mIVProfileSwitchIcon.setVisibility(View.GONE);
		}

		mLVConferenceInvitationList.setOnItemClickListener(this);
		mELVChatList.setLongClickable(true);
		mELVChatList.setOnItemLongClickListener(this);
		mELVChatList.setOnChildClickListener(this);
	}

	/**
	 * Online shows the stored presence, offline always shows the offline text. The enum ordinal
	 * serves as the index for getStatusText.
	 */
	private void setupUserStatus(boolean online) {
		XMPPStatusMode status;
		if (online) {
			status = XMPPStatusMode.fromString(mXMPPAccountStatus);
		} else {
			status = XMPPStatusMode.offline;
		}
		Activity activity = getActivity();
		// Skipped while detached or when the views were never bound because the account is
		// disabled.
		if(activity != null && mTVUserStatus != null) {
			mTVUserStatus.setText(XMPPStatusMode.getStatusText(activity, status.ordinal()));
		}
	}

	private void offlineView() {
		setupUserStatus(false);
	}

	private void onlineView() {
		setupUserStatus(true);
	}

	/**
	 * dialog opener
	 * add, edit, change presence, add conference...
	 *
	 * @param dialogType dialog type
	 * @param value additional data
	 */
	private void showDialog(int dialogType, Object value) {
		// The dialogs report back through this fragment's listener methods, which then refresh the
		// list or update the status.
		FragmentManager fm = getFragmentManager();

		switch (dialogType) {
			case DIALOG_TYPE_ADD_CONTACT: {
				XMPPAddContactDialogFragment addContactDialog = new XMPPAddContactDialogFragment();
				addContactDialog.setDialogSubmitListener(this);
				addContactDialog.show(fm, "add_contact_dialog");
				break;
			}
			case DIALOG_TYPE_EDIT_CONTACT: {
				XMPPEditContactDialogFragment editContactDialog = new XMPPEditContactDialogFragment();
				Bundle bundle = new Bundle();
				// Only the edit dialog uses value, and it must be an XMPPRoster.
				bundle.putParcelable("arg_current_roster", (XMPPRoster)value);
				editContactDialog.setArguments(bundle);
				editContactDialog.show(fm, "edit_contact_dialog");
				break;
			}
			case DIALOG_TYPE_CHANGE_PRESENCE: {
				XMPPChangePresenceDialogFragment changePresenceDialog = new XMPPChangePresenceDialogFragment();
				changePresenceDialog.setPresenceChangedListener(this);
				changePresenceDialog.show(fm, "change_presence_dialog");
				break;
			}
			case DIALOG_TYPE_ADD_CONFERENCE: {
				XMPPCreateConferenceFragmentDialog addConferenceDialog = new XMPPCreateConferenceFragmentDialog();
				addConferenceDialog.setCreatedConferenceListener(this);
				addConferenceDialog.show(fm, "add_conference_dialog");
				break;
			}
		}
	}

	/**
	 * Needs an attached fragment, since the work goes through getActivity(). Without a manager
	 * instance the invitation list is shown empty.
	 */
	public void refreshConferenceInvitations() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mLVConferenceInvitationList != null) {
					if (mLVConferenceInvitationList.getAdapter() != null) {
						((XMPPConferenceInvitationAdapter)mLVConferenceInvitationList.getAdapter()).reloadConferenceInvitations(BralalioManager.isInstanciated() ? BralalioManager.getInstance().getConferenceInvitations() : new ArrayList<BralalioManager.ConferenceInvitationInfo>());
					} else {
						mXMPPConferenceInvitationAdapter = new XMPPConferenceInvitationAdapter(getActivity(), BralalioManager.isInstanciated() ? BralalioManager.getInstance().getConferenceInvitations() : new ArrayList<BralalioManager.ConferenceInvitationInfo>());
						mLVConferenceInvitationList.setAdapter(mXMPPConferenceInvitationAdapter);
					}
				}
			}
		});
	}

	/**
	 * Invitations are refreshed first, then the roster query runs on the caller's thread.
	 */
	public void refreshGroupList() {
		refreshConferenceInvitations();
		loadContactFromDB();
	}

	/**
	 * Both arguments are ignored; the call always does a full refresh.
	 */
	public void refreshGroupList(String id, int groupId) {
		refreshGroupList();
	}

	@Override
	public void onClick(View v) {
		// The profile switcher works whatever the connection state; the second switch needs an
		// online connection.
		switch (v.getId()) {
		case R.id.xmpp_profile_switcher_button:
			LinphoneActivity.instance().displaySelectProfileDialog(new SelectProfileDialog.ProfileListChangedListener() {
				@Override
				public void onProfileCreated() {
					LinphoneActivity.instance().displaySettings();
				}

				@Override
				public void onProfileSelected() {
					LinphoneActivity.instance().backToXMPPChatListFragment();
				}

				@Override
				public void onProfileDeleted() {
					LinphoneActivity.instance().backToXMPPChatListFragment();
				}
			});
			break;
		}

		if (BralalioManager.isInstanciated() && BralalioManager.getInstance().getXMPPConnectionState() == XMPPConnectionState.Online) {
			switch (v.getId()) {
				case R.id.xmpp_user_icon:
					displayImageGallery();
					break;
				case R.id.xmpp_user_status:
					showDialog(DIALOG_TYPE_CHANGE_PRESENCE, null);
					break;
				default:
					break;
			}
		} else {
			// The toast is shown for any click made while not online, the profile switcher
			// included.
			LinphoneActivity.instance().displaySimpleToast(getResources().getString(R.string.cannot_connect_to_server), Toast.LENGTH_SHORT);
		}
	}


	/**
	 * The flags are set to 1 only when enabled; otherwise they keep the chat room's defaults.
	 */
	private void initChatRoom() {
		mChatRoom = new XMPPChatRoom();

		if (mIsFileSharingEnabled) {
			mChatRoom.setFileSharingEnabled(1);
		}

		if (mIsGPSEnabled) {
			mChatRoom.setGPSLocationEnabled(1);
		}
	}

	/**
	 * The caller must have prepared mChatRoom. The self icon is a bitmap of whatever avatar
	 * drawable is currently shown.
	 */
	private void startNormalChat(XMPPRoster normalChat) {
		mChatRoom.setStrName(normalChat.getAlias());
		mChatRoom.setStrChatContact(normalChat.getJid());
		mChatRoom.setIntType(normalChat.getType().ordinal());
		mChatRoom.setDraSelfIcon(Helper.drawableToBitmap(mIVUserIcon.getDrawable()));
		LinphoneActivity.instance().displayXMPPChat(mChatRoom);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
								long id) {
		// A fresh room on every click keeps fields from a previous chat out of the next one.
		initChatRoom();

		if (LinphoneActivity.isInstanciated() && v != null) {
			switch (parent.getId()) {
				case R.id.xmpp_chatlist: {
					XMPPContactBase selectedChildBase = mXMPPRosterAdapter.getChild(groupPosition,
									childPosition);
					switch (selectedChildBase.getType()) {
						case CONFERENCE: {
							XMPPConference conference = (XMPPConference)mXMPPRosterAdapter.getChild(groupPosition,
											childPosition);
							if (BralalioManager.isInstanciated()) {
								// The room JID is lowercased for the lookup. Status 21 opens the
								// chat at once, 22 shows the join dialog, and any other value does
								// nothing.
								int joinedStatus = BralalioManager.getInstance().isJoinedConferenceRoom(conference.getRoomJID().toLowerCase());
								if (joinedStatus == 21) {
									mChatRoom.setStrChatContact(conference.getRoomJID());
									mChatRoom.setStrName(conference.getRoomName());
									mChatRoom.setIntType(conference.getType().ordinal());
									mChatRoom.setDraChatContact(null);
									mChatRoom.setDraSelfIcon(Helper.drawableToBitmap(mIVUserIcon.getDrawable()));
									LinphoneActivity.instance().displayXMPPChat(mChatRoom);
								} else if (joinedStatus == 22) {
									FragmentManager fm = getFragmentManager();
									XMPPJoinConferenceFragmentDialog joinConference = new XMPPJoinConferenceFragmentDialog();
									Bundle bundle = new Bundle();
									bundle.putParcelable("arg_current_conference", conference);
									joinConference.setArguments(bundle);
									joinConference.setNickname(XmppStringUtils
													.parseLocalpart(mXMPPAccountId));
									// After a successful join the dialog calls onConferenceJoined,
									// which opens the chat.
									joinConference.setJoinedListener(this);
									joinConference.show(fm, "join_conference_room");
								}
							}
							break;
						}
						case SUBSCRIBING:
						case NORMAL_CHAT:
						case SYSTEM: {
							// the item is a NormalChat
							XMPPRoster normalChat = (XMPPRoster)mXMPPRosterAdapter.getChild(groupPosition,
											childPosition);
							// The contact icon is taken from the tapped row itself, so the chat
							// shows the same picture the list showed.
							CircleImageView contactIcon = (CircleImageView)v.findViewById(R.id.xmpp_chatlist_item_icon);

							// DEBUG
							Timber.i("***Join a Chat***");
							Timber.i("Contact Icon Description: %s", contactIcon.getContentDescription().toString());
							mChatRoom.setDraChatContact(Helper.drawableToBitmap(contactIcon.getDrawable()));

							startNormalChat(normalChat);
							break;
						}
					}
					break;
				}
			}
		}
		// Always true, so child clicks are consumed even when nothing opened.
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		if (parent.getId() == R.id.xmpp_conference_invitations_listview) {
			BralalioManager.ConferenceInvitationInfo conferenceInvitationInfo = (BralalioManager.ConferenceInvitationInfo)parent.getAdapter().getItem(position);
			// The invitation fields are packed in a fixed order (room, inviter, reason, password,
			// message) that the dialog reads by index.
			ArrayList<String> invitationInfo = new ArrayList<>(5);
			invitationInfo.add(0, conferenceInvitationInfo.ROOM);
			invitationInfo.add(1, conferenceInvitationInfo.INVITER);
			invitationInfo.add(2, conferenceInvitationInfo.REASON);
			invitationInfo.add(3, conferenceInvitationInfo.PASSWORD);
			invitationInfo.add(4, conferenceInvitationInfo.MESSAGE);
			LinphoneActivity.instance().displayCustomRequestDialog(invitationInfo, 1);
		}
	}

	private void startQRCodeScanner() {
		// The scanner activity is started explicitly, with history saving off and only QR codes
		// accepted; the result arrives in onActivityResult.
		Intent intent = new Intent(getActivity().getApplicationContext(), CaptureActivity.class);
		intent.setAction("com.google.zxing.client.android.SCAN");
		intent.putExtra("SAVE_HISTORY", false);
		intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
		startActivityForResult(intent, QR_CODE_ACTIVITY);
	}

	@Override
	public void onDialogSubmitListener(int dialogType) {
		// Every dialog type leads to the same full refresh.
		refreshGroupList();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean back = false;
		// The id is a packed position; group rows return false, leaving them to the default
		// long-click handling.
		int itemType = ExpandableListView.getPackedPositionType(id);
		if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			int groupPos = ExpandableListView.getPackedPositionGroup(id);
			int childPos = ExpandableListView.getPackedPositionChild(id);
			XMPPContactBase selected = mXMPPRosterAdapter.getChild(groupPos, childPos);
			// Conference and pending subscription rows cannot be edited; every other child opens
			// the edit dialog.
			if (selected.getType() != XMPPContactBase.Type.CONFERENCE
							&& selected.getType() != XMPPContactBase.Type.SUBSCRIBING) {
				XMPPRoster chatItem = (XMPPRoster)mXMPPRosterAdapter.getChild(groupPos, childPos);
				showDialog(DIALOG_TYPE_EDIT_CONTACT, chatItem);
				back = true;
			}
		}
		return back;
	}

	@Override
	public void onPresenceChanged(final String status) {
		// Posting lets the dialog report from any thread. A new presence is always shown as
		// online.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mXMPPAccountStatus = status;
				setupUserStatus(true);
			}
		});

	}

	/**
	 * change UI to off line view.
	 * posted to the UI thread handler.
	 */
	private void changeToOfflineView() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				offlineView();
				notifyFriendListToChange();
			}
		});
	}

	/**
	 * notify the roster adapter that its data changed,
	 * unless it is empty.
	 */
	private void notifyFriendListToChange() {
		// The notification is skipped when the adapter is missing or empty.
		if (mXMPPRosterAdapter != null) {
			if (!mXMPPRosterAdapter.isEmpty()) {
				mXMPPRosterAdapter.notifyDataSetChanged();
			}
		}
	}

	private void changeToOnlineView() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onlineView();

				notifyFriendListToChange();
			}
		});
	}

	public void changeUI() {
		if (BralalioManager.isInstanciated()) {
			Timber.i("->Change Status to: " + BralalioManager.getInstance()
							.getXMPPConnectionState().toString());
			// Online and Offline/Disconnected switch the view; any other state leaves the status
			// line unchanged.
			switch (BralalioManager.getInstance().getXMPPConnectionState()) {
			case Online:
				changeToOnlineView();
				break;
			case Offline:
			case Disconnected:
				changeToOfflineView();
				break;
			default:
				break;

			}
		}
	}

	/**
	 * The file is named IMG_ plus the local date and time, and createTempFile adds random digits
	 * and ".jpg". If getAlbumDir returns null, the default temporary directory is used.
	 */
	private File createTempImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat(
				"yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		String imageFileName = "IMG_" + timeStamp;
		File album = getAlbumDir();
		return File.createTempFile(imageFileName, ".jpg", album);
	}

	/**
	 * Records the path so the crop result can be decoded from it.
	 */
	private File setUpPhotoFile() throws IOException {
		File f = createTempImageFile();
		mCurrentPhotoPath = f.getAbsolutePath();

		return f;
	}

	/**
	 * Set in onActivityResult before performCrop, which reads it to choose the crop output.
	 */
	boolean isUseCamera;

	public void displayImageGallery() {
		final Intent galleryIntent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

		// The chooser offers the gallery pick plus one explicit capture intent for each camera
		// activity found.
		final Intent chooserIntent = Intent.createChooser(galleryIntent, getResources().getString(R.string.choose_photo));

		List<Intent> cameraIntents = new ArrayList<>();

		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		List<ResolveInfo> listCam = getActivity().getPackageManager()
				.queryIntentActivities(captureIntent, 0);
		// Cleared so each picker round gets its own camera file.
		mOutputFileUri = null;
		for (ResolveInfo res : listCam) {
			String packageName = res.activityInfo.packageName;
			Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);

			// Every camera app gets the same temp file, made for the first one, so the result is
			// read from the file that the chosen app wrote.
			try {
				if (mOutputFileUri == null) {
					File f = createTempImageFile();
					mCurrentPhotoPath = f.getAbsolutePath();
					mOutputFileUri = Uri.fromFile(f);
				}
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
				cameraIntents.add(intent);
			} catch (Exception e) {
				e.printStackTrace();
				// After a failure the URI stays null, so the next camera app tries to create the
				// file again.
				mCurrentPhotoPath = null;
				mOutputFileUri = null;
			}
		}
		if (cameraIntents.size() > 0) {
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
		}

		startActivityForResult(chooserIntent, PICK_IMAGE_ACTIVITY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == PICK_IMAGE_ACTIVITY ) {
			if (resultCode == Activity.RESULT_OK) {
				// A null result counts as a camera capture, as does an intent whose action is
				// image capture; otherwise the image URI is taken from the returned data.
				if (intent == null) {
					isUseCamera = true;
				} else {
					String action = intent.getAction();
					isUseCamera = action != null
							&& action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
				}

				try {
					Uri selectedImageUri = null;
					if (isUseCamera) {
						selectedImageUri = mOutputFileUri;
					} else {
						selectedImageUri = intent.getData();
					}
					if (selectedImageUri != null) {
						performCrop(selectedImageUri);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == CROP_ACTIVITY) {
			// A null path means the output file could not be set up, so there is nothing to
			// decode. The file is decoded with the small avatar dimension as both target width and
			// height.
			if (resultCode == Activity.RESULT_OK && mCurrentPhotoPath != null) {
				int size = getResources().getDimensionPixelSize(
						R.dimen.avatar_small_size);
				final Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(
						mCurrentPhotoPath, size, size, null);
				// The bitmap is set on the view through the UI dispatcher, while the upload is
				// started from the current thread.
				UIThreadDispatcher.dispatch(new Runnable() {
					@Override
					public void run() {
						mIVUserIcon.setImageBitmap(bitmap);
					}
				});
				LinphoneActivity.instance().uploadAvatar(bitmap);
			}
		} else if (requestCode == QR_CODE_ACTIVITY) {
			if (resultCode == Activity.RESULT_OK) {
				String scanContent = intent.getStringExtra("SCAN_RESULT");
				// a contact QR code is "!@#" followed by the JID
				if (scanContent != null && scanContent.length() >= 3
						&& scanContent.substring(0, 3).equalsIgnoreCase("!@#")) {
					String jid = scanContent.substring(3);
					if (BralalioManager.isInstanciated()) {
						// Subscribes with the JID's local part as the display name, then links the
						// contact only when the host is a LinphoneActivity.
						BralalioManager.getInstance().tryToSubscribeToContact(jid, XmppStringUtils.parseLocalpart(jid), "");
						Activity activity = getActivity();
						if (activity instanceof LinphoneActivity)
							((LinphoneActivity)activity).linkXmppContact(XmppStringUtils.parseLocalpart(jid), jid, null);
					}
				}
			} else {
				Timber.i("Scan Unsuccessfully!");
			}
		}
	}

	/**
	 * Resolves to a named folder under the shared public Pictures directory.
	 */
	private File getAlbumStorageDir(String albumName) {
		return new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				albumName);
	}

	private File getAlbumDir() {
		File storageDir = null;
		if ("mounted".equals(Environment.getExternalStorageState())) {
			storageDir = getAlbumStorageDir("PhotoCrop");
			// mkdirs also returns false when the folder already exists, so exists() tells that
			// case apart from a real failure. The result is null when storage is not mounted or
			// the folder could not be created.
			if(!storageDir.mkdirs()) {
				if(!storageDir.exists()) {
					Timber.d("failed to created directory");
					storageDir = null;
				} else {
					Timber.d("Crate directory : %s", storageDir.getAbsolutePath());
				}
			}

		} else {
			Timber.d("External storage is not mounted READ/WRITE");
		}
		return storageDir;
	}

	/**
	 * Crop image from its origin url
	 *
	 * @param imageUri image url
	 */
	private void performCrop(Uri imageUri) {
		// Asks for a square 256 by 256 crop that is written to a file instead of being returned as
		// data.
		Intent cropIntent = new Intent("com.android.camera.action.CROP");
		cropIntent.setDataAndType(imageUri, "image/*");

		cropIntent.putExtra("crop", true);
		// aspect ratio
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);

		cropIntent.putExtra("outputX", 256);
		cropIntent.putExtra("outputY", 256);

		cropIntent.putExtra("return-data", false);
		cropIntent.putExtra("scale", true);
		// A gallery image always gets a new output file. A camera image gets one on KitKat and
		// later; before that the crop overwrites the camera file, whose path is already in
		// mCurrentPhotoPath.
		if (!isUseCamera) {
			try {
				File f = setUpPhotoFile();
				mCurrentPhotoPath = f.getAbsolutePath();
				cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(f));
			} catch (Exception e) {
				e.printStackTrace();
				// A null path makes onActivityResult ignore the crop result.
				mCurrentPhotoPath = null;
			}


		} else {
			if (Utils.hasKitKat()) {
				try {
					File f = setUpPhotoFile();
					mCurrentPhotoPath = f.getAbsolutePath();
					cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(f));
				} catch (Exception e) {
					e.printStackTrace();
					mCurrentPhotoPath = null;
				}
			} else {
				cropIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						mOutputFileUri);
			}
		}
		startActivityForResult(cropIntent, CROP_ACTIVITY);
	}

	@Override
	public void onConferenceJoined(String conferenceJID) {
		// The room is built here only if no tap prepared it earlier, with the same flags as
		// initChatRoom.
		if (mChatRoom == null) {
			mChatRoom = new XMPPChatRoom();
			if (mIsFileSharingEnabled) {
				mChatRoom.setFileSharingEnabled(1);
			}
			if (mIsGPSEnabled) {
				mChatRoom.setGPSLocationEnabled(1);
			}
		}

		mChatRoom.setStrChatContact(conferenceJID);
		// The room type is forced to conference and no contact icon is set, as in the direct-open
		// path of onChildClick.
		mChatRoom.setIntType(XMPPContactBase.Type.CONFERENCE.ordinal());
		mChatRoom.setDraChatContact(null);
		mChatRoom.setDraSelfIcon(Helper.drawableToBitmap(mIVUserIcon.getDrawable()));
		LinphoneActivity.instance().displayXMPPChat(mChatRoom);
	}

	@Override
	public void onConferenceCreated() {
		// refresh roster
		refreshGroupList();
	}

	/**
	 * Does the database load on a worker thread. It then asks the server to reload the roster when
	 * online, or reconnects when not.
	 */
	class ContactLoadingFromBackground extends AsyncTask<Object, Object, Object> {
		@Override
		protected Void doInBackground(Object... params) {
			loadContactFromDB();
			if (BralalioManager.isInstanciated()) {
				if (BralalioManager.getInstance().getXMPPConnectionState() == XMPPConnectionState.Online) {
					try {
						Roster roster = BralalioManager.getInstance().getRoster();
						if(roster != null) {
							roster.reload();
						}
					} catch (NullPointerException | SmackException.NotLoggedInException | SmackException.NotConnectedException e) {
						Timber.e(e, e.getMessage());
					}
				} else {
					BralalioManager.getInstance().reconnectToXMPPServer();
				}
			}
			return null;
		}
	}

}
