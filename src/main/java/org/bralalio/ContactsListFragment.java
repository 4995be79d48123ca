/*
 * A fragment listing the address book's contacts by name. onCreateView reads the "EditOnClick"
 * argument and loads every contact through ContactsManager.getContacts into mContacts. It then
 * shows their names through an ArrayAdapter in the same order. Because each list position equals
 * an index in mContacts, onItemClick picks the tapped contact by position and sends it to the
 * editor or to the detail screen. onResume highlights the contacts tab and shows the menu bar.
 */
package org.bralalio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The address book: its contacts by name, and a button to create one. Tapping a contact shows it,
 * or opens it in the editor when the screen was opened with "EditOnClick".
 */
public class ContactsListFragment extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Holds the contacts in the order their names are shown; it is the link from a tapped position
	 * back to a Contact.
	 */
	private final List<Contact> mContacts = new ArrayList<>();
	private boolean mEditOnClick;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contacts_list, container, false);
		// A missing argument bundle means tapping only displays.
		mEditOnClick = getArguments() != null && getArguments().getBoolean("EditOnClick", false);
		view.findViewById(R.id.newContact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null contact opens the editor for a new contact.
				LinphoneActivity.instance().editContact(null);
			}
		});
		ListView list = (ListView) view.findViewById(R.id.contactsList);
		list.setOnItemClickListener(this);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, loadContactNames()));
		return view;
	}

	private List<String> loadContactNames() {
		// Cleared before the refill, so a recreated view does not append a second copy and shift
		// the position mapping.
		mContacts.clear();
		mContacts.addAll(ContactsManager.getInstance().getContacts(getActivity().getContentResolver()));
		List<String> names = new ArrayList<>();
		for (Contact contact : mContacts) {
			names.add(contact.getName());
		}
		return names;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mEditOnClick) {
			LinphoneActivity.instance().editContact(mContacts.get(position));
		} else {
			LinphoneActivity.instance().displayContact(mContacts.get(position), false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked first, because LinphoneActivity.instance() throws when the activity does not
		// exist.
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.CONTACTS);
			LinphoneActivity.instance().hideMenu(false);
		}
	}
}
