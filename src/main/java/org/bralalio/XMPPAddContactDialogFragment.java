/*
 * Dialog that adds a roster contact or, when built with a contact ID, subscribes to that contact.
 * The user gives an ID, an optional alias and a group, picked from a spinner or typed as a new
 * group. Text watchers keep the add button enabled only while the required fields are filled. On
 * submit, onClick completes the ID and alias, calls BralalioManager, tells the
 * DialogSubmitListener, closes the dialog and links the contact in LinphoneActivity. onCreate sets
 * the style, then onCreateView runs initView and setupView in that order.
 */
package org.bralalio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.jxmpp.util.XmppStringUtils;

import timber.log.Timber;

public class XMPPAddContactDialogFragment extends AppCompatDialogFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener {
	private EditText mETContactID, mETContactAlias, mETNewGroup;
	private Spinner mSpinGroupList;
	private Button mBTAddContact, mBTCancel;
	/**
	 * Called on a successful submit without a null check, so it has to be set before the user can
	 * press add.
	 */
	private DialogSubmitListener mListener;
	/**
	 * Non-empty only when the second constructor is used; it switches the dialog into subscribe
	 * mode and locks the ID field.
	 */
	private String mContactID;

	public interface DialogSubmitListener{
		public void onDialogSubmitListener(int gotoPage);
	}



	/**
	 * Empty constructor is required for DialogFragment
	 */
	public XMPPAddContactDialogFragment() {
	}
	
	@SuppressLint("ValidFragment")
	public XMPPAddContactDialogFragment(String contactID) {
		mContactID = contactID;
	}
	
	public void setDialogSubmitListener(DialogSubmitListener listener) {
		mListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// inflate the layout for this fragment
		View view = inflater.inflate(R.layout.xmpp_contact_add_dialog, container, false);
		initView(view);
		setupView();
		
		getDialog().setTitle(getResources().getString(R.string.contact_dialog_header));
		return view;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, R.style.CustomDialog);
	}


	void initView(View view) {
		mETContactID = (EditText) view.findViewById(R.id.contact_id);
		mETContactAlias = (EditText) view.findViewById(R.id.contact_alias);
		mSpinGroupList = (Spinner) view.findViewById(R.id.contact_group);
		mETNewGroup = (EditText) view.findViewById(R.id.new_group);
		mBTAddContact = (Button) view.findViewById(R.id.add_contact_button);
		mBTCancel = (Button) view.findViewById(R.id.cancel_button);
	}
	
	void setupView() {
		// With a given ID the add button starts enabled, and no ID watcher is attached because the
		// field cannot be edited.
		if(mContactID != null && mContactID.trim().length() > 0) {
			mETContactID.setText(mContactID);
			mETContactID.setEnabled(false);
			mETContactAlias.setText(XmppStringUtils.parseLocalpart(mContactID));
			mBTAddContact.setEnabled(true);
		}
		else {
			mETContactID.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// The alias hint previews the default alias that onClick will use: for
					// "user1@host" the hint is "user1", and for "user1" it is the whole text.
					String userID = s.toString().trim();
					if(userID.isEmpty()) {
						mETContactAlias.setHint(getString(R.string.contact_dialog_alias_hint));
						mETContactID.setError(getString(R.string.validation_required));
					}
					else if(userID.contains("@")) {
						mETContactAlias.setHint(XmppStringUtils.parseLocalpart(userID));
					}
					else {
						mETContactAlias.setHint(userID);
					}
					// The add button is re-evaluated after every edit of the ID.
					resetAddButton();
				}
			});
		}
		
		mETNewGroup.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String newGroup = s.toString();
				// This only flags the error; whether the field counts is decided by resetAddButton
				// through the field's enabled state.
				if(newGroup.trim().length() == 0) {
					mETNewGroup.setError(getString(R.string.validation_required));
				}
				
				resetAddButton();
			}
		});
		
		mBTAddContact.setOnClickListener(this);
		mBTCancel.setOnClickListener(this);
		
		// get group name list from XMPP group table
		List<String> groups = XMPPDatabaseProvider
				.getInstance()
				.getXMPPGroupDAO()
				.getListOfDefaultGroupName(ProfileManager.getInstance(getActivity()).getCurrentProfile().profileId);

		// The list is wrapped so that position 0 is the default group and the last position opens
		// the new-group field; when the DAO returns entries, its list is changed in place.
		if(groups != null && groups.size() != 0) {
			// add the first element
			groups.add( 0, getString(R.string.pref_linphone_friend_title) );

			// the last element to create a new group
			groups.add( getString(R.string.xmpp_roster_group_create_new));
		} else {
			groups = new ArrayList<String>();

			// add the first element
			groups.add( 0, getString(R.string.pref_linphone_friend_title) );
			// the last element to create a new group
			groups.add( getString(R.string.xmpp_roster_group_create_new));
		}
		
		// remove the subscription request group from the choices
		if(groups.contains(getString(R.string.xmpp_roster_subscribeb_request))) {
			// Removing this entry leaves the first and last positions as they are.
			groups.remove(getString(R.string.xmpp_roster_subscribeb_request));
		}
		// fill the data into spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, groups);
		
		mSpinGroupList.setAdapter(adapter);
		mSpinGroupList.setOnItemSelectedListener(this);
	}

	private void resetAddButton(){
		// Example: ID "user1" with the new-group field enabled but blank gives false, and typing a
		// group name makes it true. While the field is disabled, only the ID counts.
		boolean buttonStatus = mETContactID.getText().toString().trim().length() > 0;
		if(mETNewGroup.isEnabled()) {
			buttonStatus = buttonStatus && mETNewGroup.getText().toString().trim().length() > 0;
		}
		mBTAddContact.setEnabled(buttonStatus);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// True only for the last item, the create-new entry; with four items that is position 3.
		// The spinner's first selection of item 0 also arrives here and hides the field.
		if (position+1 == mSpinGroupList.getAdapter().getCount()) {
			fadeInToShow(mETNewGroup);
		} else {
			fadeOutToHide(mETNewGroup);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.cancel_button:
			getDialog().dismiss();
			break;
		case R.id.add_contact_button:
			// Without a running BralalioManager, pressing add does nothing and the dialog stays
			// open.
			if (BralalioManager.isInstanciated()) {
				String userID = mETContactID.getText().toString().trim();
				String alias = mETContactAlias.getText().toString().trim();
				// Example: "user1" with own login "me@host" becomes "user1@host", and the alias
				// becomes "user1" when left blank.
				if(userID.contains("@")) {
					// full ID and default alias
					if(alias.length() == 0) {
						// use local part of the ID as default
						alias = XmppStringUtils.parseLocalpart(userID);											
					}
				}
				else {
					// only local part and default alias
					
					if(alias.length() == 0) {
						// use input user name above as default alias
						alias = userID;
					}
					// add the domain to ID, use the own login id domain as default
					userID = userID + "@" + XmppStringUtils.parseDomain( BralalioManager.getInstance().getUserName() );
				}
				
				// An empty group means the default one, used when position 0 is selected; a typed
				// group name is used as typed, without trimming.
				String group = "";
				if (mETNewGroup.isEnabled()) {
					group = mETNewGroup.getText().toString();
				} else if (mSpinGroupList.getSelectedItemPosition() > 0) {
					group = mSpinGroupList.getSelectedItem().toString();
				}
				try {
					// A preset ID leads to a subscription request; otherwise the contact is added.
					if(mContactID != null && mContactID.trim().length() > 0) {
						BralalioManager.getInstance().tryToSubscribeToContact(userID, alias, group);
					}
					else {
						BralalioManager.getInstance().addContact(userID, alias, group);
					}
					mListener.onDialogSubmitListener(0);
					getDialog().dismiss();
					Activity activity = getActivity();
					if(activity instanceof LinphoneActivity) {
						((LinphoneActivity)activity).linkXmppContact(alias, userID, null);
					}
				} catch (Exception e) {
					// On any failure the dialog closes without notifying the listener or linking
					// the contact.
					Timber.e("cannot add new contact %s", userID);
					
					getDialog().dismiss();
				}
			}
			break;
		}
	}

	private void fadeOutToHide(View v) {
		Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
		v.startAnimation(animFadeOut);
		// Visibility and the enabled state change at once and the animation is only visual;
		// resetAddButton and onClick test the enabled flag.
		v.setVisibility(View.GONE);
		v.setEnabled(false);
	}

	private void fadeInToShow(View v) {
		Animation animFadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
		v.startAnimation(animFadeIn);
		v.setVisibility(View.VISIBLE);
		v.setEnabled(true);
	}
}
