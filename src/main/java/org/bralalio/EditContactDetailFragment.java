/*
 * Edits one address-book contact, either a new one or an existing one passed in the arguments,
 * with two name fields, an avatar and an expandable list of detail groups for phone, SIP, email
 * and XMPP. The adapter's text watchers write edits straight into the contact's Detail objects.
 * Delete buttons queue ContentProviderOperations into the shared ops list at once. On OK, the
 * create or update operations are appended to that list and everything is applied as one
 * ContactsContract batch, after which the contact list is reloaded and the fragment is popped.
 * When no photo exists and an XMPP id is given, an avatar is fetched through an intent service and
 * kept for saving with a new contact.
 */
package org.bralalio;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.bralalio.compatibility.Compatibility;
import org.bralalio.services.FetchUserAvatarIntentService;
import org.bralalio.ui.AvatarWithShadow;
import org.bralalio.util.ImageResizer;
import org.bralalio.xmpp.model.ContactDetails;
import org.bralalio.xmpp.model.Detail;
import org.linphone.mediastream.Version;

import timber.log.Timber;

/**
 * Arguments decide the mode. A serializable "Contact" means edit mode, and optional "DisplayName",
 * "NewPhoneNumber", "NewSipAdress" and "NewXMPPId" strings prefill the form. Nothing reaches the
 * address book until OK is pressed.
 */
public class EditContactDetailFragment extends Fragment {

	/**
	 * For an existing contact this is parsed from contact.getID(). createNewContact sets it to 0,
	 * where it serves as the back-reference index of the RawContacts insert rather than a row ID.
	 */
	private int contactID;
	/**
	 * Comes from the arguments, or is created by initNewView. Its list of detail groups is the
	 * same list the adapter edits.
	 */
	private Contact contact;
	private ContactDetailAdapter contactDetailAdapter;
	/**
	 * Cleared only when a Contact argument is present. It chooses between initNewView and
	 * initUpdateView, and between the create and update paths on save.
	 */
	private boolean isNewContact = true;
	private ExpandableListView contactDetailListView;
	private EditText lastName, firstName;
	private AvatarWithShadow contactPicture;
	/**
	 * newDisplayNameToAdd is read only for new contacts. The other three become new details in
	 * their matching groups, and newXMPPIdToAdd also triggers the avatar fetch.
	 */
	private String newXMPPIdToAdd, newDisplayNameToAdd, newSipToAdd, newPhoneNumberToAdd;
	/**
	 * Enabled or disabled by the name watchers, so a save needs at least one non-empty name field.
	 */
	private TextView ok;
	/**
	 * One batch shared by the delete buttons and the OK handler and applied in a single applyBatch
	 * call. It is recreated on every onCreateView, so operations queued by an earlier view are
	 * dropped.
	 */
	private ArrayList<ContentProviderOperation> ops;
	
	/**
	 * Set by AvatarResultReceiver and written to the address book only through
	 * insertNewContactAvatar, which runs only when a new contact is created.
	 */
	private Bitmap mAvatarPhoto;

	public EditContactDetailFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Reset on every view creation so a recreated view starts with no contact and an empty
		// batch.
		contact = null;
		ops = new ArrayList<ContentProviderOperation>();

		if (getArguments() != null) {
			contact = (Contact) getArguments().getSerializable("Contact");
			if (contact != null) {
				isNewContact = false;
				// Integer.parseInt throws NumberFormatException if the contact's ID is not a
				// decimal number.
				contactID = Integer.parseInt(contact.getID());
				contact.loadContactDetailsForUpdate(getActivity());
			}
			if(isNewContact){
				if(getArguments().getString("DisplayName")!=null){
					newDisplayNameToAdd = getArguments().getString("DisplayName");
				}
			}
			// Unlike the display name, these prefills apply in both new and edit mode.
			if(getArguments().getString("NewPhoneNumber")!=null){
				newPhoneNumberToAdd = getArguments().getString("NewPhoneNumber");
			}
			if(getArguments().getString("NewSipAdress")!=null){
				newSipToAdd = getArguments().getString("NewSipAdress");
			}
			if(getArguments().getString("NewXMPPId")!=null){
				newXMPPIdToAdd = getArguments().getString("NewXMPPId");
			}
		}

		View view = inflater.inflate(R.layout.contact_detail_edit, container, false);

		TextView cancel = (TextView) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving through the back press never reaches applyBatch, so any deletions
				// already queued in ops are discarded and the address book stays unchanged.
				getActivity().onBackPressed();
			}
		});
		
		ok = (TextView) view.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//Set contactDetails
				contact.setContactDetails(contactDetailAdapter.contactDetails);
				
				//Update and new contact : 
				if(isNewContact){
					
					//Fetch if the option forbid_empty_new_contact_in_editor is set to true to forbid blank new contact
					if(getResources().getBoolean(R.bool.forbid_empty_new_contact_in_editor)){
						// Only detail values are checked, not the name fields, so with this flag
						// set a new contact that has a name but no details is discarded. For
						// example, groups holding "  " and "" count as empty, while any group
						// holding "123" does not. The inner break ends only the current group's
						// scan.
						boolean areAllFieldsEmpty = true;
						//Check if all the fields are empty
						for(ContactDetails c : contact.getContactDetails()){
							for(Detail d : c.getDetails()){
								if(d.getValue() != null && !d.getValue().trim().equals("")){
									areAllFieldsEmpty = false;
									break;
								}
							}
						}
						//If all field are empty, discard
						if(areAllFieldsEmpty){
							// Pops without applying ops, so nothing is written.
							getFragmentManager().popBackStackImmediate();
							return;
						}
					}
					
					//Create the new Contact
					createNewContact();
					//Create each detail
					for(ContactDetails c : contact.getContactDetails()){
						for(Detail d : c.getDetails()){
							// addNewContact skips blank values, so the empty trailing row each
							// group carries is not inserted.
							addNewContact(d);
						}
					}
				}
				//Update an existing contact
				else{
					// The name update is queued before the detail updates and inserts. All of them
					// select by contact ID rather than by back reference, so their order within
					// the batch does not matter.
					updateExistingContact();
					updateContact();
				}

				try {
					// Every operation runs in one batch. Any exception is only printed: the
					// contact reload is skipped, and the fragment still pops below.
					getActivity().getContentResolver().applyBatch(
							ContactsContract.AUTHORITY, ops);
					//Reload the contacts
					ContactsManager.getInstance().prepareContactsInBackground();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Reached both after a successful batch and after a failed one.
				getFragmentManager().popBackStackImmediate();
			}
		});

		lastName = (EditText) view.findViewById(R.id.contactLastName);
		// Below Honeycomb, tapping the last-name field forces the soft keyboard open.
		if (Version.sdkStrictlyBelow(Version.API11_HONEYCOMB_30)) {
			lastName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((InputMethodManager) LinphoneActivity.instance().getSystemService(
							Context.INPUT_METHOD_SERVICE)).toggleSoftInput(
									InputMethodManager.SHOW_FORCED, 0);
				}
			});
		}
		lastName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// OK is enabled while at least one name field has text. Both watchers use the same
				// test, so typing in either field updates the button. Before any setText call, the
				// button keeps whatever state the layout gives it.
				if (lastName.getText().length() <= 0
						&& firstName.getText().length() <= 0) {
					ok.setEnabled(false);
				} else {
					ok.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// firstName is assigned after the lastName watcher is registered. That watcher reads
		// firstName only on a text change, and the first change comes from the setText calls
		// below, after this assignment.
		firstName = (EditText) view.findViewById(R.id.contactFirstName);	
		firstName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (firstName.getText().length() <= 0
						&& lastName.getText().length() <= 0) {
					ok.setEnabled(false);
				} else {
					ok.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		if (!isNewContact) {
			Timber.i("Edit Contact name %s ",contact.getName());
			
			// Both names come from the contact's StructuredName row. If there is no family name,
			// the whole display name goes into the last-name field; for example, "Ann Lee" with no
			// structured name shows an empty first name and "Ann Lee" as the last name.
			String fn = findContactFirstName(String.valueOf(contactID));
			String ln = findContactLastName(String.valueOf(contactID));
			if (fn != null) {
				firstName.setText(fn);
			} else {
				firstName.setText("");
			}
			if (ln != null) {
				lastName.setText(ln);
			} else {
				lastName.setText(contact.getName());
			}


		} else {
			//Set the known display name.
			if(newDisplayNameToAdd != null){
				// On a new contact the whole known display name goes into the first-name field.
				// This setText also fires the watcher that enables OK.
				firstName.setText(newDisplayNameToAdd);
			}
		}

		contactPicture = (AvatarWithShadow) view
				.findViewById(R.id.contactPicture);
		// The placeholder is shown whenever no stored photo exists, and the fetched avatar
		// replaces it later.
		if (contact == null || contact.getPhotoUri() == null) {
			contactPicture.setImageResource(R.drawable.unknown_small);
			// Retrieve User Avatar
	        if (newXMPPIdToAdd != null && newXMPPIdToAdd.length() > 0) {
	            // The Handler is created on the thread running onCreateView, so the receiver's
	            // callback runs on that thread. The service replies asynchronously, possibly after
	            // the user has already saved.
	            AvatarResultReceiver avatarResultReceiver = new AvatarResultReceiver(new Handler());
	            Intent intent = new Intent(getActivity(), FetchUserAvatarIntentService.class);
	            intent.putExtra("org.bralalio.FRIEND_XMPP_JID", newXMPPIdToAdd);
	            intent.putExtra("org.bralalio.RECEIVER", avatarResultReceiver);
	            getActivity().startService(intent);
	        }
		} else {
			// The stored photo is read through Compatibility. BitmapFactory.decodeStream returns
			// null for data it cannot decode.
			InputStream input = Compatibility.getContactPictureInputStream(
					getActivity().getContentResolver(), contact.getID());
			contactPicture.setImageBitmap(BitmapFactory
					.decodeStream(input));
		}

		contactDetailListView = (ExpandableListView) view
				.findViewById(R.id.contact_detail_list);

		// Returning true consumes group clicks, so a tap on a header never collapses a group. The
		// groups are expanded once in initNewView or initUpdateView and stay open.
		contactDetailListView.setGroupIndicator(null);
		contactDetailListView
		.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent,
					View v, int groupPosition, long id) {
				return true;
			}
		});

		// Both branches assign contactDetailAdapter, which the OK handler depends on.
		if (isNewContact) {
			initNewView();
		} else {
			initUpdateView();
		}

		lastName.requestFocus();

		return view;
	}

	@SuppressLint("DefaultLocale")
	private void updateContact() {

		for (ContactDetails c : contact.getContactDetails()) {
			for (Detail d : c.getDetails()) {
				if (d.getOldValue() != null && d.getOldValue().length() != 0) {
					if (!d.getValue().trim().equalsIgnoreCase(d.getOldValue().toLowerCase())) {
						updateContactDetail(d);
					}
				} else {
					addNewDetailToExistingContact(d);
				}

			}
		}

	}

	/**
	 * Each update locates the row by contact ID, MIME type and the exact old value, then
	 * overwrites the value column. If no row matches that old string, the update changes zero
	 * rows.
	 */
	private void updateContactDetail(Detail detail) {

		switch (detail.getValueType()) {
		case ContactDetails.CONTACT_DETAILS_TYPE_PHONE:
			Timber.i("Update Phone Number From : %s to %s",detail.getOldValue(),detail.getValue());
			String[] args = new String[] { contact.getID(), detail.getOldValue() };
			ops.add(ContentProviderOperation
					.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(
							ContactsContract.Data.CONTACT_ID
							+ "=? AND "
							+ ContactsContract.Data.MIMETYPE
							+ "='"
							+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
							+ "'" + " AND " + Phone.NUMBER + "=?", args)

							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
									.withValue(Phone.NUMBER, detail.getValue()).build());
			break;

		// The SIP row lookup and update are delegated to Compatibility, which appends to the same
		// batch.
		case ContactDetails.CONTACT_DETAILS_TYPE_SIP:
			Timber.i("Update Sip Number From : %s to %s",detail.getOldValue(),detail.getValue());

			Compatibility.updateSipAddressForContact(ops, detail.getOldValue(), detail.getValue(), contact.getID());
			break;

		case ContactDetails.CONTACT_DETAILS_TYPE_MAIL:
			// The email row is matched and updated the same way, with the old address as the
			// second selection argument.
			String[] args2 = new String[] { contact.getID(), detail.getOldValue() };
			ops.add(ContentProviderOperation
					.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(
							ContactsContract.Data.CONTACT_ID
							+ "=? AND "
							+ ContactsContract.Data.MIMETYPE
							+ "='"
							+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
							+ "'" + " AND " + Phone.NUMBER + "=?",
							args2)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
									.withValue(Email.ADDRESS,
											detail.getValue()).build());
			break;

		// The protocol test limits the match to Jabber IM rows, so other IM entries with the same
		// text are left untouched.
		case ContactDetails.CONTACT_DETAILS_TYPE_IM_XMPP:
			String[] args3 = new String[] { contact.getID(), detail.getOldValue() };
			ops.add(ContentProviderOperation
					.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(
							ContactsContract.Data.CONTACT_ID
							+ "=? AND "
							+ ContactsContract.Data.MIMETYPE
							+ "='"
							+ ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
							+ "'" + " AND " + Im.DATA
							+ "=? AND "
							+ Im.PROTOCOL+"='"
							+ Im.PROTOCOL_JABBER +"'",
							args3)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
									.withValue(Im.DATA, detail.getValue()).build());
			break;

		// Any other value type queues nothing.
		default:
			break;
		}

	}

	/**
	 * New rows attach to the first raw contact found for this aggregate contact. That lookup is a
	 * provider query run for every call, even before the blank check, and it yields null when no
	 * raw contact exists.
	 */
	private void addNewDetailToExistingContact(Detail detail) {
		String rawID = findRawContactID(String.valueOf(contactID));
		if(detail.getValue() == null || detail.getValue().length() == 0){
			return;
		}
		switch (detail.getValueType()) {
		case ContactDetails.CONTACT_DETAILS_TYPE_PHONE:			
			Compatibility.addPhoneNumberToContact(getActivity(), ops, detail.getValue(), rawID);
			break;

		case ContactDetails.CONTACT_DETAILS_TYPE_SIP:
			if (detail.getValue().startsWith("sip:")) {
				detail.setValue(detail.getValue().substring(4));
			}

			Compatibility.addSipAddressToContact(getActivity(), ops, detail.getValue(), rawID);
			break;

		// New email rows are stored as work addresses labelled with the app's address-book label.
		case ContactDetails.CONTACT_DETAILS_TYPE_MAIL:
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawID)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
							.withValue(Email.ADDRESS, detail.getValue())
							.withValue(Email.TYPE, Email.TYPE_WORK)
							.withValue(Email.LABEL,
									getString(R.string.addressbook_label))
									.build());
			break;

		case ContactDetails.CONTACT_DETAILS_TYPE_IM_XMPP:
			Compatibility.addXmppAddressToContact(getActivity(), ops, detail.getValue(), rawID);
			break;

		default:
			break;
		}

	}


	/**
	 * rawID is an index into ops for withValueBackReference, not a database ID. createNewContact
	 * passes 0, the RawContacts insert. Nothing is queued when no avatar has arrived.
	 */
	private void insertNewContactAvatar(int rawID) {

		ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();

		if (mAvatarPhoto != null) {
			// The bitmap is encoded as PNG; the quality argument does not affect PNG, which is
			// lossless. IS_SUPER_PRIMARY set to 1 makes this row the contact's default photo.
			mAvatarPhoto.compress(Bitmap.CompressFormat.PNG, 100, bOutputStream);
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, rawID)
					.withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
							bOutputStream.toByteArray()).build());
		}

		try {
			bOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void addNewContact(Detail detail) {
		if(detail.getValue() == null || detail.getValue().length() == 0){
			return;
		}
		// Index 0 is a back reference to the first queued operation. That is the RawContacts
		// insert queued by createNewContact, so createNewContact must run before any call here
		// while the list holds nothing else.
		switch (detail.getValueType()) {
		// Phone numbers of new contacts are saved as company-main numbers carrying the app label.
		case ContactDetails.CONTACT_DETAILS_TYPE_PHONE:
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(Phone.NUMBER, detail.getValue())
							.withValue(Phone.TYPE, Phone.TYPE_COMPANY_MAIN)
							.withValue(Phone.LABEL,
									getString(R.string.addressbook_label))
									.build());
			break;

		case ContactDetails.CONTACT_DETAILS_TYPE_SIP:
			if (detail.getValue().startsWith("sip:")) {
				detail.setValue(detail.getValue().substring(4));
			}
			// Strips "sip:" as in addNewDetailToExistingContact, but calls the Compatibility
			// overload without a raw ID.
			Compatibility.addSipAddressToContact(getActivity(), ops, detail.getValue());
			break;

		case ContactDetails.CONTACT_DETAILS_TYPE_MAIL:
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
							.withValue(Email.ADDRESS, detail.getValue())
							.withValue(Email.TYPE, Email.TYPE_WORK)
							.withValue(Email.LABEL,
									getString(R.string.addressbook_label))
									.build());
			break;

		case ContactDetails.CONTACT_DETAILS_TYPE_IM_XMPP:
			// XMPP ids are stored as custom-type Jabber IM rows with the app label.
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, 0)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
							.withValue(Im.DATA, detail.getValue())
							.withValue(Im.TYPE, Im.TYPE_CUSTOM)
							.withValue(Im.PROTOCOL, Im.PROTOCOL_JABBER)
							.withValue(Im.LABEL,
									getString(R.string.addressbook_label))
									.build());
			break;

		default:
			break;
		}
	}

	/**
	 * Called from the adapter's delete button, so the operation is queued immediately but applied
	 * only when OK runs the batch. Rows are matched by the old value, meaning the value as loaded,
	 * not as edited.
	 */
	private void deleteContactDetail(Detail detail) {
		switch (detail.getValueType()) {
		case ContactDetails.CONTACT_DETAILS_TYPE_PHONE:
			Timber.i("Running this code");
			// The phone case uses the contactID field while the other cases use contact.getID().
			// In edit mode both hold the same ID.
			String[] args = new String[] { String.valueOf(contactID), detail.getOldValue() };
			ops.add(ContentProviderOperation
					.newDelete(ContactsContract.Data.CONTENT_URI)
					.withSelection(Phone.CONTACT_ID + "=? AND "
							+ ContactsContract.Data.MIMETYPE + "='"
							+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
							+ "'" + " AND " + Phone.NUMBER + "=?", args).build());
			break;

		case ContactDetails.CONTACT_DETAILS_TYPE_SIP:
			Compatibility.deleteSipAddressFromContact(ops, detail.getOldValue(), contact.getID());
			break;

		case ContactDetails.CONTACT_DETAILS_TYPE_MAIL:
			String[] args2 = new String[] { contact.getID(), detail.getOldValue() };
			ops.add(ContentProviderOperation
					.newDelete(ContactsContract.Data.CONTENT_URI)
					.withSelection(
							ContactsContract.Data.CONTACT_ID
							+ "=? AND "
							+ ContactsContract.Data.MIMETYPE
							+ "='"
							+ ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
							+ "'"
							+ " AND "
							+ ContactsContract.CommonDataKinds.Email.DATA
							+ "=?", args2).build());
			break;
		case ContactDetails.CONTACT_DETAILS_TYPE_IM_XMPP:
			String[] args3 = new String[] { contact.getID(), detail.getOldValue() };
			ops.add(ContentProviderOperation
					.newDelete(ContactsContract.Data.CONTENT_URI)
					.withSelection(
							ContactsContract.Data.CONTACT_ID
							+ "=? AND "
							+ ContactsContract.Data.MIMETYPE
							+ "='"
							+ ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE
							+ "'"
							+ " AND "
							+ Im.DATA
							+ "=?"
							+ " AND "
							+ Im.PROTOCOL
							+ "='"
							+ Im.PROTOCOL_JABBER +"'",
							args3).build());
			break;

		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the status bar when the app is configured to show it only on the dialer.
		if (LinphoneActivity.isInstanciated() && getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
			LinphoneActivity.instance().hideStatusBar();
		}
	}

	private void initUpdateView() {
		// An existing contact with no details falls back to the blank groups, added to the
		// loaded contact.
		if (contact.getContactDetails().size() == 0) {
			initNewView();
		} else {
			// A given new phone number, SIP or XMPP address becomes a new detail of its group,
			// which the save inserts.
			String[] newValues = { newPhoneNumberToAdd, newSipToAdd, null, newXMPPIdToAdd };
			// group.getType() is used as an index into this four-element array, in the order
			// phone, SIP, mail, XMPP. Email is never prefilled. Unlike addEmptyContactDetails, no
			// blank row is appended here.
			for (ContactDetails group : contact.getContactDetails()) {
				if (newValues[group.getType()] != null && newValues[group.getType()].length() > 0) {
					Detail d = new Detail();
					d.setValueType(group.getType());
					d.setValue(newValues[group.getType()]);
					group.addDetail(d);
				}
			}
			contactDetailAdapter = new ContactDetailAdapter(
					contact.getContactDetails());
			contactDetailListView.setAdapter(contactDetailAdapter);
			// Every group is expanded because header clicks are consumed and could not expand
			// them.
			for (int i = 0; i < contactDetailAdapter.getGroupCount(); i++)
				contactDetailListView.expandGroup(i);
		}
	}

	/**
	 * Used for new contacts and for existing contacts without details. The blank groups are
	 * appended to whatever contact exists.
	 */
	private void initNewView() {
		if (contact == null) {
			contact = new Contact();
		}
		addEmptyContactDetails();

		contactDetailAdapter = new ContactDetailAdapter(
				contact.getContactDetails());
		contactDetailListView.setAdapter(contactDetailAdapter);
		for (int i = 0; i < contactDetailAdapter.getGroupCount(); i++)
			contactDetailListView.expandGroup(i);
	}

	/**
	 * Returns "first last" when both fields have text, otherwise the one non-empty field,
	 * otherwise null. For example, "Ann" and "Lee" give "Ann Lee", and "" with "Lee" gives "Lee".
	 * Lengths are taken untrimmed, so a field holding only spaces counts as filled. Callers skip
	 * the name row on null.
	 */
	private String getDisplayName() {
		String displayName = null;
		if (firstName.getText().length() > 0 && lastName.getText().length() > 0)
			displayName = firstName.getText().toString() + " "
					+ lastName.getText().toString();
		else if (firstName.getText().length() > 0)
			displayName = firstName.getText().toString();
		else if (lastName.getText().length() > 0)
			displayName = lastName.getText().toString();
		return displayName;
	}

	/**
	 * The RawContacts insert must be the first operation in ops, because the name row, the avatar
	 * row and every row from addNewContact refer back to index 0.
	 */
	private void createNewContact() {

		contactID = 0;

		// Both account columns are null, so the raw contact is not tied to any account.
		ops.add(ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
				.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
				.build());
		if (getDisplayName() != null) {
			// Both name columns are written even when one field is empty, in which case that
			// column is stored as an empty string.
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, contactID)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
									firstName.getText().toString())
									.withValue(
											ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
											lastName.getText().toString()).build());
		}
		// The contact's one photo row, when an avatar has been received.
		insertNewContactAvatar(contactID);
	}

	/**
	 * Overwrites the existing StructuredName row of this contact. If the contact has no such row,
	 * the update matches nothing and no name row is created.
	 */
	private void updateExistingContact() {
		if (getDisplayName() != null) {
			String select = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID
					+ "=? AND "
					+ ContactsContract.Data.MIMETYPE
					+ "='"
					+ ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";
			String[] args = new String[] { contact.getID() };
			ops.add(ContentProviderOperation
					.newUpdate(ContactsContract.Data.CONTENT_URI)
					.withSelection(select, args)
					.withValue(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
									firstName.getText().toString())
									.withValue(
											ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
											lastName.getText().toString()).build());
		}
	}

	/**
	 * Returns the _ID of the first raw contact under the given contact ID, or null when the cursor
	 * is null or empty. The cursor is always closed before returning.
	 */
	private String findRawContactID(String contactID) {
		String selection = ContactsContract.RawContacts.CONTACT_ID + "=?";
		String[] selectionArgs = new String[] { contactID };
		Cursor c = getActivity().getContentResolver().query(
				ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID }, selection,
				selectionArgs, null);
		String id = null;
		if (c != null) {
			if (c.moveToFirst()) {
				id = c.getString(c.getColumnIndex(ContactsContract.RawContacts._ID));
			}
			c.close();
		}

		return id;
	}

	/**
	 * Appends four groups in a fixed order: phone, SIP, mail, XMPP. Each group ends with one blank
	 * Detail for typing, and any prefilled phone, SIP or XMPP value is placed before that blank
	 * row. The email group never receives a prefill.
	 */
	private void addEmptyContactDetails() {

		ContactDetails temp = new ContactDetails();
		Detail detailTemp = new Detail();

		// First Group
		temp.setTitle(getResources().getString(R.string.contact_phone_number));
		temp.setType(ContactDetails.CONTACT_DETAILS_TYPE_PHONE);
		if(newPhoneNumberToAdd !=null && newPhoneNumberToAdd.length() > 0){
			Detail d = new Detail();
			d.setValueType(ContactDetails.CONTACT_DETAILS_TYPE_PHONE);
			d.setValue(newPhoneNumberToAdd);
			temp.addDetail(d);
		}
		detailTemp.setValueType(ContactDetails.CONTACT_DETAILS_TYPE_PHONE);		
		temp.addDetail(detailTemp);
		contact.getContactDetails().add(temp);

		// Second Group
		temp = new ContactDetails();
		temp.setTitle(getResources().getString(R.string.contact_sip_number));
		temp.setType(ContactDetails.CONTACT_DETAILS_TYPE_SIP);
		if(newSipToAdd  !=null && newSipToAdd.length() > 0){
			Detail d = new Detail();
			d.setValueType(ContactDetails.CONTACT_DETAILS_TYPE_SIP);
			d.setValue(newSipToAdd);
			temp.addDetail(d);
		}
		detailTemp = new Detail();
		detailTemp.setValueType(ContactDetails.CONTACT_DETAILS_TYPE_SIP);
		temp.addDetail(detailTemp);
		contact.getContactDetails().add(temp);

		// Third Group
		temp = new ContactDetails();
		detailTemp = new Detail();
		temp.setTitle(getResources().getString(R.string.contact_email_address));
		temp.setType(ContactDetails.CONTACT_DETAILS_TYPE_MAIL);
		detailTemp.setValueType(ContactDetails.CONTACT_DETAILS_TYPE_MAIL);
		temp.addDetail(detailTemp);
		contact.getContactDetails().add(temp);

		// Fourth Group
		temp = new ContactDetails();
		detailTemp = new Detail();
		temp.setTitle(getResources().getString(R.string.contact_im_address));
		temp.setType(ContactDetails.CONTACT_DETAILS_TYPE_IM_XMPP);
		if(newXMPPIdToAdd  !=null && newXMPPIdToAdd.length() > 0){
			Detail d = new Detail();
			d.setValueType(ContactDetails.CONTACT_DETAILS_TYPE_IM_XMPP);
			d.setValue(newXMPPIdToAdd);
			temp.addDetail(d);
		}
		detailTemp.setValueType(ContactDetails.CONTACT_DETAILS_TYPE_IM_XMPP);
		temp.addDetail(detailTemp);
		contact.getContactDetails().add(temp);

	}

	/**
	 * Reads GIVEN_NAME from the first StructuredName row of the contact, or returns null when
	 * there is none.
	 */
	private String findContactFirstName(String contactID) {
		String selection = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID
				+ "=? AND "
				+ ContactsContract.Data.MIMETYPE
				+ "=?";
		String[] selectionArgs = new String[] {
				contactID,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };
		Cursor c = getActivity().getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME },
				selection, selectionArgs, null);
		String name = null;
		if (c != null) {
			if (c.moveToFirst()) {
				name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
			}
			c.close();
		}

		return name;
	}

	/**
	 * Same query as findContactFirstName, reading FAMILY_NAME instead.
	 */
	private String findContactLastName(String contactID) {
		String selection = ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID
				+ "=? AND "
				+ ContactsContract.Data.MIMETYPE
				+ "=?";
		String[] selectionArgs = new String[] {
				contactID,
				ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
		Cursor c = getActivity().getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME },
				selection, selectionArgs, null);
		String name = null;
		if (c != null) {
			if (c.moveToFirst()) {
				name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
			}
			c.close();
		}

		return name;
	}

	/**
	 * Group rows are titled headers with a plus icon that appends a blank detail. Child rows are
	 * editable values with a delete icon. The adapter holds the contact's own list, so every
	 * change lands in the contact directly.
	 */
	class ContactDetailAdapter extends BaseExpandableListAdapter implements View.OnClickListener {

		private List<ContactDetails> contactDetails;

		ContactDetailAdapter(List<ContactDetails> list) {
			this.contactDetails = list;
		}

		@Override
		public int getGroupCount() {
			return contactDetails.size();

		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Zero children for a missing list or a missing group, so a null entry renders as an
			// empty group.
			return(contactDetails == null || contactDetails.get(groupPosition)== null)?0:contactDetails.get(groupPosition).
					getDetails().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return contactDetails.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return contactDetails.get(groupPosition).getDetails().get(childPosition);
		}

		/**
		 * IDs are plain positions, so they change when rows are added or removed.
		 */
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

		/**
		 * The plus icon is tagged with its group position, and onClick reads that tag back. The
		 * listener is the adapter itself, shared by every group.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			ContactDetails group = contactDetails.get(groupPosition);
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.contact_detail_group_item, parent, false);
			}

			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setTypeface(null, Typeface.BOLD);
			title.setText(group.getTitle());

			ImageView image = (ImageView) convertView.findViewById(R.id.plus);
			image.setVisibility(View.VISIBLE);

			image.setTag(groupPosition);
			image.setOnClickListener(this);
			convertView.setEnabled(false);

			return convertView;
		}

		/**
		 * Rows are recycled, so the holder's positions are rewritten on every bind, and the
		 * watcher reads them at edit time rather than capturing them.
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			final ContactDetails group = contactDetails.get(groupPosition);
			final Detail child = group.getDetails().get(childPosition);

			final ViewHolder holder;
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.contact_detail_edit_row, parent, false);
				holder = new ViewHolder();
				holder.editText = (EditText) convertView.findViewById(R.id.value);
				holder.prefixLabel = (TextView) convertView.findViewById(R.id.prefix_label);
				holder.prefixEditText = (EditText) convertView.findViewById(R.id.prefix_value);
				holder.extensionLabel = (TextView) convertView.findViewById(R.id.extension_label);
				holder.extensionEditText = (EditText) convertView.findViewById(R.id.extension_value);
				holder.button = (ImageView) convertView.findViewById(R.id.delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.groupPosition = groupPosition;
			holder.childPosition = childPosition;

			// The previous binding's watcher is removed before setText. Otherwise, filling in this
			// row's text would fire that watcher and write it into whichever Detail the row showed
			// before.
			if (holder.editText.getTag() != null) {
				holder.editText.removeTextChangedListener((TextWatcher) holder.editText.getTag());
			}
			if (holder.prefixEditText.getTag() != null) {
				holder.prefixEditText.removeTextChangedListener((TextWatcher) holder.prefixEditText.getTag());
			}
			if (holder.extensionEditText.getTag() != null) {
				holder.extensionEditText.removeTextChangedListener((TextWatcher) holder.extensionEditText.getTag());
			}

			// Phone and SIP values are split into prefix, number and extension through
			// LinphoneUtils, and each part gets its own field. Other types show the whole value in
			// one field and hide the extra fields.
			if (child.getValueType() == ContactDetails.CONTACT_DETAILS_TYPE_SIP || child.getValueType() == ContactDetails.CONTACT_DETAILS_TYPE_PHONE) {
				Log.d("editcontactdetail", String.format("value: %s", child.getValue()));
				holder.editText.setText(LinphoneUtils.stripExtensionFromAddress(LinphoneUtils.stripPrefixFromAddress(child.getValue())));

				holder.prefixEditText.setText(LinphoneUtils.getPrefixFromAddress(child.getValue()));
				holder.prefixLabel.setVisibility(View.VISIBLE);
				holder.prefixEditText.setVisibility(View.VISIBLE);

				holder.extensionEditText.setText(LinphoneUtils.getExtensionFromAddress(child.getValue()));
				holder.extensionLabel.setVisibility(View.VISIBLE);
				holder.extensionEditText.setVisibility(View.VISIBLE);
			} else {
				holder.editText.setText(child.getValue());

				holder.prefixLabel.setVisibility(View.GONE);
				holder.prefixEditText.setVisibility(View.GONE);
				holder.extensionLabel.setVisibility(View.GONE);
				holder.extensionEditText.setVisibility(View.GONE);
			}

			// The same watcher goes on all three fields and rebuilds the full value from them
			// after any edit. A trimmed prefix "33", number "612" and empty extension give "33",
			// then the prefix separator, then "612". An empty prefix or extension contributes no
			// separator, and hidden fields count as empty.
			TextWatcher textWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					ContactDetails group = contactDetails.get(holder.groupPosition);
					List<Detail> childs = group.getDetails();
					Detail child = childs.get(holder.childPosition);

					String prefix = "";
					if (holder.prefixEditText.getVisibility() == View.VISIBLE) {
						prefix = holder.prefixEditText.getText().toString().trim();
					}

					String number = holder.editText.getText().toString().trim();

					String extension = "";
					if (holder.extensionEditText.getVisibility() == View.VISIBLE) {
						extension = holder.extensionEditText.getText().toString().trim();
					}

					String value = "";
					if (!prefix.isEmpty()) {
						value = prefix + LinphoneUtils.getPrefixSeparator();
					}
					value += number;
					if (!extension.isEmpty()) {
						value += LinphoneUtils.getExtensionSeparator() + extension;
					}

					child.setValue(value);
					// The list is the group's own list, so set and setDetails store the same
					// Detail back into it.
					childs.set(holder.childPosition, child);
					group.setDetails(childs);
				}
			};

			// The watcher is stored as each field's tag so the next bind can remove it.
			holder.editText.addTextChangedListener(textWatcher);
			holder.editText.setTag(textWatcher);
			holder.prefixEditText.addTextChangedListener(textWatcher);
			holder.prefixEditText.setTag(textWatcher);
			holder.extensionEditText.addTextChangedListener(textWatcher);
			holder.extensionEditText.setTag(textWatcher);

			holder.button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Positions come from the holder, so they are the ones set by the latest bind
					// of this row.
					deleteItem(holder.groupPosition,holder.childPosition);
					notifyDataSetChanged();
				}
			});

			// The hint follows the group's type.
			switch (group.getType()) {
			case ContactDetails.CONTACT_DETAILS_TYPE_PHONE:
				holder.editText.setHint(getResources().getString(R.string.contact_phone_number));
				break;
			case ContactDetails.CONTACT_DETAILS_TYPE_SIP:
				holder.editText.setHint(getResources().getString(R.string.contact_sip_number));
				break;
			case ContactDetails.CONTACT_DETAILS_TYPE_MAIL:
				holder.editText.setHint(getResources().getString(R.string.contact_email_address));
				break;
			case ContactDetails.CONTACT_DETAILS_TYPE_IM_XMPP:
				holder.editText.setHint(getResources().getString(R.string.contact_im_address));
				break;
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public void onClick(View v) {
			// The tag was set to the group position in getGroupView.
			int groupPosition = Integer.valueOf(v.getTag().toString());
			addItem(groupPosition);
			notifyDataSetChanged();

		}

		/**
		 * Appends a blank Detail of the group's type at the end. It is saved only if the user
		 * types a value into it.
		 */
		private void addItem(int groupPosition) {
			ContactDetails group = contactDetails.get(groupPosition);
			List<Detail> childs = group.getDetails();
			Detail d = new Detail();
			d.setValueType(group.getType());
			childs.add(childs.size(), d);
			group.setDetails(childs);
		}

		/**
		 * Only a detail with an old value, meaning one loaded from the address book, queues a
		 * delete operation. A row added in this session is simply removed. Later rows shift down
		 * one position and get correct positions from the rebind that notifyDataSetChanged
		 * triggers.
		 */
		private void deleteItem(int groupPosition, int childPosition){

			ContactDetails group = contactDetails.get(groupPosition);
			List<Detail> childrens = group.getDetails();
			Detail child = childrens.get(childPosition);

			// Only null is tested here, so a detail whose old value is an empty string also queues
			// a delete.
			if(child.getOldValue() != null){
				deleteContactDetail(child);
			}
			childrens.remove(childPosition);
			group.setDetails(childrens);

		}

		/**
		 * Caches the row's views, plus the positions the row currently shows, for the watcher and
		 * the delete button to read.
		 */
		private class ViewHolder {
			int groupPosition;
			int childPosition;
			EditText editText;
			TextView prefixLabel;
			EditText prefixEditText;
			TextView extensionLabel;
			EditText extensionEditText;
			ImageView button;
		}
	}

	/**
	 * A subclass of ResultReceiver that will receive the result from the IntentService
	 * and set the user avatar.
	 */
	class AvatarResultReceiver extends ResultReceiver {

		AvatarResultReceiver(Handler handler) {
			super(handler);
		}

		/**
		 * @see android.os.ResultReceiver#onReceiveResult(int, android.os.Bundle)
		 */
		@Override
		protected void onReceiveResult(int resultCode, final Bundle resultData) {
			// When the service returns avatar bytes, they are decoded down to a square of
			// contact_photo_size pixels and kept for saving. Missing bytes leave the placeholder
			// in place.
			super.onReceiveResult(resultCode, resultData);
			byte[] avatarBytes = resultData.getByteArray("org.bralalio.XMPP_AVATAR");
			if (avatarBytes != null) {
				int width = getResources().getDimensionPixelSize(R.dimen.contact_photo_size);
				int height = getResources().getDimensionPixelSize(R.dimen.contact_photo_size);
				mAvatarPhoto = ImageResizer.decodeSampledBitmapFromByteArray(avatarBytes, width, height, null);
				// The image is set on a later pass of the handler's thread, and the view is
				// updated with whatever mAvatarPhoto holds at that moment.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						contactPicture.setImageBitmap(mAvatarPhoto);
					}
				});
			}
		}
	}

}
