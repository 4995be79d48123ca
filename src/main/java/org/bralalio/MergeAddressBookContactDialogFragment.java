/*
 * Shows a dialog listing a "new contact" entry followed by every address book contact, and opens
 * EditContactDetailFragment in R.id.fragmentContainer for the chosen one. It passes either the
 * display name (new contact) or the chosen Contact, along with the XMPP address under "NewXMPPId".
 * The name and jid travel in the fragment arguments and survive recreation, but the listener is a
 * plain field and does not.
 */
package org.bralalio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Links an XMPP address to the address book: it is added to a contact chosen from the list, or
 * to a new contact, in the contact editor.
 */
public class MergeAddressBookContactDialogFragment extends DialogFragment {
	private static final String ARG_NAME = "name";
	private static final String ARG_JID = "jid";

	public interface MergeAddressListener {
		/**
		 * Called right after the editor transaction is committed, not when the editor saves the
		 * contact.
		 */
		void onAddressMergeComplete();
	}

	private MergeAddressListener mListener;

	public static MergeAddressBookContactDialogFragment newInstance(String name, String jid) {
		MergeAddressBookContactDialogFragment fragment = new MergeAddressBookContactDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_NAME, name);
		args.putString(ARG_JID, jid);
		fragment.setArguments(args);
		return fragment;
	}

	public void setMergeAddressListener(MergeAddressListener listener) {
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String name = getArguments().getString(ARG_NAME);
		final String jid = getArguments().getString(ARG_JID);
		// Loaded once per dialog; list item i + 1 is contacts.get(i), because item 0 is the
		// new-contact entry.
		final List<Contact> contacts = ContactsManager.getInstance().getContacts(getActivity().getContentResolver());
		List<String> items = new ArrayList<>();
		items.add(getString(R.string.merge_new_contact));
		for (Contact contact : contacts) {
			items.add(contact.getName());
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.merge_contact_title, jid))
				.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Bundle extras = new Bundle();
						// Tapping the fourth item (which == 3) picks contacts.get(2); which == 0
						// fills only a display name.
						if (which == 0) {
							extras.putString("DisplayName", name);
						} else {
							extras.putSerializable("Contact", contacts.get(which - 1));
						}
						extras.putString("NewXMPPId", jid);
						EditContactDetailFragment editor = new EditContactDetailFragment();
						editor.setArguments(extras);
						getActivity().getSupportFragmentManager().beginTransaction()
								.replace(R.id.fragmentContainer, editor, "edit_contact")
								.addToBackStack("edit_contact")
								.commitAllowingStateLoss();
						if (mListener != null) {
							mListener.onAddressMergeComplete();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
