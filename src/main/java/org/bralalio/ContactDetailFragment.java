/*
 * Shows one contact as a picture, a name and an expandable list of detail groups, and turns each
 * detail row into an action. onCreate builds an avatar image fetcher, onCreateView reads the
 * contact from the arguments and inflates the layout, and onResume reloads the contact's details
 * before displayContact binds a fresh ContactDetailAdapter. The adapter picks a row's behaviour by
 * value type: phone rows place a GSM call, SIP rows dial through the Linphone core, mail rows get
 * a mail button, and XMPP rows get a start-chat or add-friend button. Edit and delete go through
 * onClick, and the add-friend dialog reports back through onDialogSubmitListener, which refreshes
 * through onResume.
 */
package org.bralalio;

import android.content.ContentProviderOperation;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bralalio.compatibility.Compatibility;
import org.bralalio.ui.AvatarWithShadow;
import org.bralalio.util.Helper;
import org.bralalio.util.ImageCache;
import org.bralalio.util.ImageFetcher;
import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.model.ContactDetails;
import org.bralalio.xmpp.model.Detail;
import org.bralalio.xmpp.model.XMPPChatRoom;
import org.bralalio.xmpp.model.XMPPRoster;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;

import timber.log.Timber;

public class ContactDetailFragment extends Fragment implements
		View.OnClickListener, XMPPAddContactDialogFragment.DialogSubmitListener {

	/**
	 * Subdirectory name handed to ImageCacheParams in onCreate for the avatar cache.
	 */
	private static final String AVATAR_CACHE_DIR = "avatars";

	private View view;
	/**
	 * Read from the "Contact" argument in onCreateView and replaced by changeDisplayedContact;
	 * displayContact, the listeners and onClick all read this current value.
	 */
	private Contact contact;
	private ExpandableListView detailList;

	/**
	 * Pixel size from the avatar_size dimension, used as the fetcher's target image size.
	 */
	protected int mImageSize;
	/**
	 * Built in onCreate and used only by startChatListener to load the two avatars of a new chat
	 * room.
	 */
	private ImageFetcher mImageFetcher;

	/**
	 * The row tag holds the raw detail value. With a default proxy config, the prefix and
	 * extension are stripped, a SIP address is cut at "@", the rest is normalized by the proxy,
	 * and the prefix and extension are put back with their separators. With no proxy config the
	 * tag is dialled unchanged.
	 */
	private View.OnClickListener dialListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (LinphoneActivity.isInstanciated()) {
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				if (lc != null) {
					String to;
					LinphoneProxyConfig lpc = lc.getDefaultProxyConfig();
					if (lpc != null) {
						String address = v.getTag().toString();
						// For "alice@host" only "alice" is passed to normalizePhoneNumber, so the
						// host part never reaches the dialled number.
						if (address.contains("@")) {
							to = lpc.normalizePhoneNumber(LinphoneUtils.stripExtensionFromAddress(LinphoneUtils.stripPrefixFromAddress(address))
									.split("@")[0]);
						} else {
							to = lpc.normalizePhoneNumber(LinphoneUtils.stripExtensionFromAddress(LinphoneUtils.stripPrefixFromAddress(address)));
						}
						// When normalization returns null, no prefix or extension is appended and
						// null is what gets passed on.
						if (to != null) {
							String prefix = LinphoneUtils.getPrefixFromAddress(address);
							String extension = LinphoneUtils.getExtensionFromAddress(address);
							if (prefix != null && !prefix.isEmpty()) {
								to = prefix + LinphoneUtils.getPrefixSeparator() + to;
							}
							if (extension != null && !extension.isEmpty()) {
								to += LinphoneUtils.getExtensionSeparator() + LinphoneUtils.getExtensionFromAddress(address);
							}
						}
					} else {
						to = v.getTag().toString();
					}
					// With the call-options preference the dialog receives the finished number
					// split again into number, prefix and extension with the SIP call type;
					// otherwise the dialer is called at once with the contact's name and photo.
					if (LinphonePreferences.instance().shouldShowCallOptionsDialog()) {
						// The Runnable needs an effectively final variable, and to is assigned in
						// several branches, so it is copied here first.
						final String finalizedTo = to;
						LinphoneActivity.instance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								CallOptionDialog optionDialog = new CallOptionDialog();
								optionDialog.setPhoneNumber(LinphoneUtils.stripExtensionFromAddress(LinphoneUtils.stripPrefixFromAddress(finalizedTo)));
								optionDialog.setPrefix(LinphoneUtils.getPrefixFromAddress(finalizedTo));
								optionDialog.setExtension(LinphoneUtils.getExtensionFromAddress(finalizedTo));
								optionDialog.setCallType(CallOptionDialog.CallType.CALL_TYPE_SIP, true);
								optionDialog.setActionType(true, true);
								FragmentManager fm = LinphoneActivity.instance()
										.getSupportFragmentManager();
								optionDialog.show(fm, "call_option_d");
							}
						});
					} else {
						LinphoneActivity.instance().setAddressGoToDialerAndCall(to, contact.getName(), contact.getPhotoUri());
					}
				}
			}
		}
	};

	/**
	 * The tag is the XMPP address. The roster entry is looked up for the current profile, and a
	 * chat room is filled from it with the sharing and GPS flags from the XMPP preferences, the
	 * alias, the jid and the type's ordinal, plus two avatar bitmaps, before the chat opens.
	 */
	private View.OnClickListener startChatListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String address = String.valueOf(v.getTag());
			if (LinphoneActivity.isInstanciated()) {
				XMPPSharedPreferences xmppPrefs = XMPPSharedPreferences.instance(LinphoneActivity.instance());

				//Creating default XMPP Chatroom
				XMPPChatRoom chatRoom = new XMPPChatRoom();
				// Each flag is set to 1 only when its preference is on; otherwise the room keeps
				// its default.
				if (xmppPrefs.isXMPPFileSharingEnabled())
					chatRoom.setFileSharingEnabled(1);
				if (xmppPrefs.isGPSLocationEnabled())
					chatRoom.setGPSLocationEnabled(1);
				//Adding the Roster Details
				XMPPRoster normalChat = XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().getRosterByID(address, ProfileManager.getInstance(LinphoneActivity.instance()).getCurrentProfile().profileId);
				chatRoom.setStrName(normalChat.getAlias());
				chatRoom.setStrChatContact(normalChat.getJid());
				chatRoom.setIntType(normalChat.getType().ordinal());
				//Adding the avatar images
				ImageView imageView = new ImageView(LinphoneActivity.instance());
				mImageFetcher.loadImage(xmppPrefs.getAccountID(), imageView);
				chatRoom.setDraSelfIcon(Helper.drawableToBitmap(imageView.getDrawable()));
				mImageFetcher.loadImage(normalChat.getJid(), imageView);
				chatRoom.setDraChatContact(Helper.drawableToBitmap(imageView.getDrawable()));

				LinphoneActivity.instance().backToXMPPChatListFragment();
				LinphoneActivity.instance().displayXMPPChat(chatRoom);
			}
		}
	};

	/**
	 * Passes the row's XMPP address to openAddFriendDialog.
	 */
	private View.OnClickListener addFriendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String address = String.valueOf(v.getTag());
			openAddFriendDialog(address);
		}
	};

	/**
	 * The tag is the plain phone number. With the call-options preference it opens the dialog with
	 * the PSTN call type; otherwise the number gets a "tel:" scheme, so "0612" becomes "tel:0612",
	 * and goes to makeGSMCall.
	 */
	private View.OnClickListener gsmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final String number = String.valueOf(v.getTag());
			if (LinphonePreferences.instance().shouldShowCallOptionsDialog()) {
				LinphoneActivity.instance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CallOptionDialog optionDialog = new CallOptionDialog();
						optionDialog.setPhoneNumber(LinphoneUtils.stripExtensionFromAddress(LinphoneUtils.stripPrefixFromAddress(number)));
						optionDialog.setPrefix(LinphoneUtils.getPrefixFromAddress(number));
						optionDialog.setExtension(LinphoneUtils.getExtensionFromAddress(number));
						optionDialog.setCallType(CallOptionDialog.CallType.CALL_TYPE_PSTN, false);
						optionDialog.setActionType(true, true);
						FragmentManager fm = LinphoneActivity.instance()
								.getSupportFragmentManager();
						optionDialog.show(fm, "call_option_d");
					}
				});
			} else if (LinphoneActivity.isInstanciated()) {
				LinphoneActivity.instance().makeGSMCall("tel:" + number);
			}
		}
	};

	/**
	 * The tag is the e-mail address, handed to the activity's default mail client.
	 */
	private View.OnClickListener sendMailListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String mail = String.valueOf(v.getTag());
			if (LinphoneActivity.isInstanciated()) {
				LinphoneActivity.instance().sendEmailFromDefaultClient(mail);
			}
		}
	};

	/**
	 * Sets up the fetcher: the cache may use 60 percent of the memory cache budget, the default
	 * avatar shows while loading, nothing is downloaded from the server and images appear without
	 * a fade. Any exception during setup is only logged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Timber.tag(getClass().getName());
		try {
			mImageSize = getResources().getDimensionPixelSize(R.dimen.avatar_size);
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(),AVATAR_CACHE_DIR);
			cacheParams.setMemCacheSizePercent(0.6f);
			mImageFetcher = new ImageFetcher(getActivity(), mImageSize);
			mImageFetcher.setLoadingImage(R.drawable.icon_avatar_default);
			mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
			mImageFetcher.setDownloadFromServer(false);
			mImageFetcher.setImageFadeIn(false);
		} catch(Exception e) {
			Timber.e("Create Cache, when start the Contact Detail Fragment %s", e.getMessage());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The arguments must hold a serializable "Contact"; the inflated view and the detail list
		// are kept in fields because displayContact and changeDisplayedContact use them later.
		contact = (Contact) getArguments().getSerializable("Contact");
		view = inflater.inflate(R.layout.contact_detail, container, false);

		TextView editContact = (TextView) view.findViewById(R.id.editContact);
		editContact.setOnClickListener(this);

		TextView deleteContact = (TextView) view.findViewById(R.id.deleteContact);
		deleteContact.setOnClickListener(this);

		detailList = (ExpandableListView) view.findViewById(R.id.contact_detail_list);

		return view;
	}
	
	/**
	 * Needs onCreateView to have run, since it redraws into the stored view after reloading the
	 * new contact's details.
	 */
	public void changeDisplayedContact(Contact newContact) {
		contact = newContact;
		contact.loadContactDetails(getActivity());
		displayContact(view);
	}

	/**
	 * Called on every resume and contact change; each call builds a new adapter from the contact's
	 * current details.
	 */
	private void displayContact(View view) {

		AvatarWithShadow contactPicture = (AvatarWithShadow) view.findViewById(R.id.contactPicture);

		// With a photo URI the picture is read by contact ID and decoded, and the stream is closed
		// after decoding; without one the unknown_small placeholder is shown.
		if (contact.getPhotoUri() != null) {
			InputStream input = Compatibility.getContactPictureInputStream(LinphoneActivity.instance().getContentResolver(), contact.getID());
			contactPicture.setImageBitmap(BitmapFactory.decodeStream(input));
			try {
				if (input != null) input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			contactPicture.setImageResource(R.drawable.unknown_small);
		}

		TextView contactName = (TextView) view.findViewById(R.id.contactName);
		contactName.setText(contact.getName());

		ContactDetailAdapter contactAdapter = new ContactDetailAdapter(contact.getContactDetails());
		detailList.setAdapter(contactAdapter);
		// Each group index is expanded after the adapter is set so that every detail row is
		// visible.
		for (int i=0; i<contactAdapter.getGroupCount(); i++) {
			detailList.expandGroup(i);
		}

		// Groups always stay expanded
		detailList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Returning true consumes the click so the list never toggles the group.
				return true;
			}
		});
	}

	/**
	 * Registers this fragment as the submit listener, so the dialog's result arrives in
	 * onDialogSubmitListener.
	 */
	private void openAddFriendDialog(String address) {
		if (LinphoneActivity.isInstanciated()) {
			XMPPAddContactDialogFragment addContactDialog = new XMPPAddContactDialogFragment(address);
			addContactDialog.setDialogSubmitListener(this);
			addContactDialog.show(getFragmentManager(), "add_contact_dialog");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.CONTACT);
			if (getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
				LinphoneActivity.instance().hideStatusBar();
			}
			LinphoneActivity.instance().hideMenu(false);
		}
		contact.loadContactDetails(getActivity());

		if (contact.getName()==null || contact.getName().equals("")) {
			// Contact has been deleted
			LinphoneActivity.instance().displayContacts(false);
		}
		displayContact(view);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.editContact) {
			LinphoneActivity.instance().editContact(contact);
		} else if (id == R.id.deleteContact) {
			deleteExistingContact();
			ContactsManager.getInstance().removeContactFromLists(getActivity().getContentResolver(), contact);
			LinphoneActivity.instance().displayContacts(false);
		}
	}

	private void deleteExistingContact() {
		// Every raw contact with this CONTACT_ID is deleted in one batch operation, which removes
		// their Data rows and the contact too.
		String select = ContactsContract.RawContacts.CONTACT_ID + " = ?";
		// One argument fills the single "?" placeholder with the contact's ID.
		String[] args = new String[] {
				contact.getID()
		};

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI)
						.withSelection(select,args)
						.build()
		);

		try {
			// A failed batch is only logged, and onClick still removes the contact from the lists
			// and navigates away.
			getActivity().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Timber.w(e.getMessage() + ":" +e.getStackTrace());
		}
	}

	@Override
	public void onDialogSubmitListener(int dialogType) {

		if (dialogType == 0) {
			// Refresh the contact details
			onResume();
		}
	}

	/**
	 * Groups are the contact's ContactDetails, and each group's children are its Detail entries;
	 * ids are plain positions, so child ids repeat across groups.
	 */
	private class ContactDetailAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

		private List<ContactDetails> contactDetails;

		ContactDetailAdapter(List<ContactDetails> contactDetails) {
			this.contactDetails = contactDetails;
			
		}

		@Override
		public int getGroupCount() {
			return contactDetails.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A null list or a null group counts as a group with no children.
			if (contactDetails == null || contactDetails.get(groupPosition) == null) {
				return 0;
			}
			return contactDetails.get(groupPosition).getDetails().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return contactDetails.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return contactDetails.get(groupPosition).getDetails().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
		                         ViewGroup parent) {
			ContactDetails group = contactDetails.get(groupPosition);
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.contact_detail_group_item, parent, false);
			}
			TextView title = ((TextView) convertView.findViewById(R.id.title));
			title.setTypeface(null, Typeface.BOLD);
			title.setText(group.getTitle());
			
			convertView.setEnabled(false);

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
		                         View convertView, ViewGroup parent) {

			// Rows are recycled across value types, so every visibility and listener below is set
			// again on each call.
			ContactDetails group = (ContactDetails) getGroup(groupPosition);
			Detail child = group.getDetails().get(childPosition);
			if (convertView == null) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				convertView = inflater.inflate(R.layout.contact_detail_child_item, parent, false);
			}

			TextView label = (TextView) convertView.findViewById(R.id.label);
			TextView value = (TextView) convertView.findViewById(R.id.value);

			View prefixWrapper = convertView.findViewById(R.id.prefix_wrapper);
			TextView prefixValue = (TextView) convertView.findViewById(R.id.prefix_value);

			View extensionWrapper = convertView.findViewById(R.id.extension_wrapper);
			TextView extensionValue = (TextView) convertView.findViewById(R.id.extension_value);

			label.setText(child.getType());
			// Value types: 0 = GSM number, 1 = dialable address, 2 = e-mail, 3 = XMPP
			if (child.getValueType() == ContactDetails.CONTACT_DETAILS_TYPE_PHONE
					|| child.getValueType() == ContactDetails.CONTACT_DETAILS_TYPE_SIP) {
				value.setText(LinphoneUtils
								.stripExtensionFromAddress(LinphoneUtils.stripPrefixFromAddress(child.getValue())));
				prefixValue.setText(LinphoneUtils.getPrefixFromAddress(child.getValue()));
				prefixWrapper.setVisibility(View.VISIBLE);
				extensionValue.setText(LinphoneUtils.getExtensionFromAddress(child.getValue()));
				extensionWrapper.setVisibility(View.VISIBLE);
			} else {
				value.setText(child.getValue());
				prefixWrapper.setVisibility(View.GONE);
				extensionWrapper.setVisibility(View.GONE);
			}
			// The full raw value, prefix and extension included, is the row tag that gsmListener
			// and dialListener read.
			convertView.setTag(child.getValue());

			LinearLayout wrapper = (LinearLayout) convertView.findViewById(R.id.button_wrapper);
			// A recycled number or address row keeps its call listener until it is cleared here.
			convertView.setOnClickListener(null);
			// Setting a click listener makes a view clickable again, so only phone and SIP rows
			// end up clickable; mail and XMPP rows act only through their button.
			convertView.setClickable(false);

			switch(child.getValueType()) {
				case ContactDetails.CONTACT_DETAILS_TYPE_PHONE:
					// Phone and SIP rows hide the button bar and use the whole row as the call
					// target.
					wrapper.setVisibility(View.GONE);
					convertView.setOnClickListener(gsmListener);
					break;
				case ContactDetails.CONTACT_DETAILS_TYPE_SIP:
					wrapper.setVisibility(View.GONE);
					convertView.setOnClickListener(dialListener);
					break;

				case ContactDetails.CONTACT_DETAILS_TYPE_MAIL:
					setEmailRow(wrapper, child.getValue());
					break;

				case ContactDetails.CONTACT_DETAILS_TYPE_IM_XMPP:
					setXmppRow(wrapper,child.getValue());
					break;

				default:
					break;
			}

			return convertView;
		}

		/**
		 * Shows button1 with the mail icon and its separator, tagged with the address that
		 * sendMailListener reads.
		 */
		private void setEmailRow(View wrapper, String address) {
			ImageView button1 = (ImageView) wrapper.findViewById(R.id.button1);
			View splitter1 = wrapper.findViewById(R.id.button1_separator);
			splitter1.setVisibility(View.VISIBLE);
			button1.setVisibility(View.VISIBLE);
			button1.setTag(address);
			button1.setImageResource(R.drawable.ic_mail);
			button1.setOnClickListener(sendMailListener);
			wrapper.setVisibility(View.VISIBLE);
		}

		/**
		 * The friend-list check picks between starting a chat and adding a friend; both buttons
		 * carry the address as their tag. Without the activity the button bar is left as it was.
		 */
		private void setXmppRow(View wrapper, String address) {
			if (LinphoneActivity.isInstanciated()) {
				if(LinphoneActivity.instance().isAlreadyInFriendList(address)){
					//Starting a new chat session is possible
					ImageView button1 = (ImageView) wrapper.findViewById(R.id.button1);
					View splitter1 = wrapper.findViewById(R.id.button1_separator);
					button1.setVisibility(View.VISIBLE);
					button1.setTag(address);
					button1.setImageResource(R.drawable.ic_action_start_chat);
					button1.setOnClickListener(startChatListener);
					splitter1.setVisibility(View.VISIBLE);
				}else{
					//Adding a new chat session is possible
					ImageView button1 = (ImageView) wrapper.findViewById(R.id.button1);
					View splitter1 = wrapper.findViewById(R.id.button1_separator);
					button1.setVisibility(View.VISIBLE);
					button1.setTag(address);
					button1.setImageResource(R.drawable.ic_add_friend);
					button1.setOnClickListener(addFriendListener);
					splitter1.setVisibility(View.VISIBLE);
				}
				wrapper.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Every child row can be selected, whatever its value type.
			return true;
		}

		@Override
		public void onClick(View v) {

		}

	}

}
