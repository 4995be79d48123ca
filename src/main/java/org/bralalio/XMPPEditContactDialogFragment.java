/*
 * Lets the user rename a roster contact, move it to an existing or new group, delete it, or clear
 * its chat history. The XMPPRoster is read from the ARG_CURRENT_ROSTER argument in onCreateView,
 * and the title, setup and every handler use it, so the fragment requires that argument. For
 * SYSTEM contacts the form, the button wrapper and delete are hidden, and only clear history is
 * wired. For other contacts, both the group spinner and the alias text toggle the edit button.
 * Edit sends the JID, the alias and the chosen or newly typed group to
 * BralalioManager.editContact.
 */
package org.bralalio;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.model.XMPPContactBase;
import org.bralalio.xmpp.model.XMPPRoster;

public class XMPPEditContactDialogFragment extends AppCompatDialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, TextWatcher {
    public static final String ARG_CURRENT_ROSTER = "arg_current_roster";
    private Button mBTCancel, mBTEditContact;
    private TextView mBTDeleteContact, mBTClearChatMessages;
    private EditText mETContactID, mETContactName, mETNewGroup;
    private Spinner mSpinGroupList;
    /**
     * Set from the arguments in onCreateView and dereferenced everywhere after that.
     */
    private XMPPRoster mCurrentRoster;
    private RelativeLayout mRLFormWrapper;
    private LinearLayout mLLButtonWrapper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() != null) {
            mCurrentRoster = (XMPPRoster) getArguments().get(ARG_CURRENT_ROSTER);
        }
        View view = inflater.inflate(R.layout.xmpp_contact_edit_dialog, container);
        // The title is the fixed label followed directly by the JID, with no separator added here.
        getDialog().setTitle(getResources().getString(R.string.contact_dialog_edit_title) + mCurrentRoster.getJid());
        initView(view);
        setupView();
        Window window = getDialog().getWindow();
        if (window != null) {
            // Keeps the soft keyboard hidden when the dialog opens, even though the form has
            // editable fields.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        return view;
    }

    private void initView(View view) {
        mETContactID = ((EditText) view.findViewById(R.id.contact_id));
        mETContactName = ((EditText) view.findViewById(R.id.contact_alias));
        mETNewGroup = ((EditText) view.findViewById(R.id.new_group));
        mSpinGroupList = (Spinner) view.findViewById(R.id.contact_group);
        mBTEditContact = ((Button) view.findViewById(R.id.edit_contact_button));
        mBTCancel = ((Button) view.findViewById(R.id.cancel_button));
        mBTDeleteContact = ((TextView) view.findViewById(R.id.delete_contact_button));
        mBTClearChatMessages = ((TextView) view.findViewById(R.id.clear_history_button));
        mRLFormWrapper = (RelativeLayout) view.findViewById(R.id.form_wrapper);
        mLLButtonWrapper = (LinearLayout) view.findViewById(R.id.button_wrapper);
    }

    private void setupView() {
        // SYSTEM contacts get no listeners on edit, cancel or delete; only clear history responds.
        if(mCurrentRoster.getType() == XMPPContactBase.Type.SYSTEM){
            mRLFormWrapper.setVisibility(View.GONE);
            mLLButtonWrapper.setVisibility(View.GONE);
            mBTDeleteContact.setVisibility(View.GONE);
            mBTClearChatMessages.setOnClickListener(this);
        }else{
            mETContactID.setText(mCurrentRoster.getJid());
            if (LinphoneActivity.isInstanciated()) {
                InputMethodManager inputMM = ((InputMethodManager) LinphoneActivity.instance().getSystemService(Context.INPUT_METHOD_SERVICE));
                inputMM.hideSoftInputFromInputMethod(mETContactID.getWindowToken(), 0);
            }
            mETContactName.setText(mCurrentRoster.getAlias());
            mBTEditContact.setOnClickListener(this);
            mBTCancel.setOnClickListener(this);
            mBTDeleteContact.setOnClickListener(this);
            mBTClearChatMessages.setOnClickListener(this);
            mETContactName.addTextChangedListener(this);
            // Lists "no group", the current profile's groups, then appends the "create new" entry last.
            // onItemSelected relies on that entry being the final position.
            ArrayAdapter<String> groupAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, XMPPDatabaseProvider.getInstance().getXMPPGroupDAO()
                    .getListOfDefaultGroupName(ProfileManager.getInstance(getActivity()).getCurrentProfile().profileId));
            groupAdapter.insert(getString(R.string.pref_linphone_friend_title), 0);
            groupAdapter.add(getString(R.string.xmpp_roster_group_create_new));
            mSpinGroupList.setAdapter(groupAdapter);
            mSpinGroupList.setOnItemSelectedListener(this);
            // Preselects the contact's current group, or "no group" when the group is not in the list.
            mSpinGroupList.setSelection(Math.max(0, groupAdapter.getPosition(mCurrentRoster.getGroupName())));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_button:
                getDialog().dismiss();
                break;
            case R.id.edit_contact_button:
                if (BralalioManager.isInstanciated()) {
                    // fadeInToShow and fadeOutToHide enable and disable this field as they show
                    // and hide it, so an enabled field means the create-new entry is selected. An
                    // empty new-group name is sent as "", the same value used for the no-group
                    // entry.
                    if (mETNewGroup.isEnabled()) {
                        if (mETNewGroup.getText().toString().isEmpty()) {
                            BralalioManager.getInstance().editContact(mCurrentRoster.getJid(), mETContactName.getText().toString(),
                                    "");
                        } else {
                            BralalioManager.getInstance().editContact(mCurrentRoster.getJid(), mETContactName.getText().toString(),
                                    mETNewGroup.getText().toString());
                        }
                    } else {
                        // Otherwise the group chosen in the spinner is sent, "" for the "no group" entry.
                        BralalioManager.getInstance().editContact(mCurrentRoster.getJid(), mETContactName.getText().toString(),
                                mSpinGroupList.getSelectedItemPosition() > 0 ? (String) mSpinGroupList.getSelectedItem() : "");
                    }
                }
                // The dialog is dismissed even when BralalioManager is not running, so in that
                // case the edit is dropped without notice.
                getDialog().dismiss();
                break;
            // The contact is deleted only if BralalioManager exists, but its history is cleared
            // either way.
            case R.id.delete_contact_button:
                if (BralalioManager.isInstanciated()) {
                    BralalioManager.getInstance().deleteContact(mCurrentRoster.getJid());
                }
                // deleting a contact also clears its chat history
            case R.id.clear_history_button:
                LinphoneActivity.instance().clearChatHistory(mCurrentRoster.getJid());
                dismiss();
                break;
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Disables edit when the selected entry equals the contact's current group, for example
        // when it is reselected. The alias watcher can enable the button again, so the button
        // reflects whichever control changed last.
        if (mSpinGroupList.getAdapter().getItem(position).equals(mCurrentRoster.getGroupName())) {
            mBTEditContact.setEnabled(false);
        } else {
            mBTEditContact.setEnabled(true);
        }

        // The last position is the create-new entry appended in setupView. Selecting it shows the
        // new-group field, and any other entry hides it.
        if (position + 1 == mSpinGroupList.getAdapter().getCount()) {
            fadeInToShow(mETNewGroup);
        } else {
            fadeOutToHide(mETNewGroup);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void fadeOutToHide(View view) {
        Animation out = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
        view.startAnimation(out);
        view.setVisibility(View.GONE);
        // Disabling matters as much as hiding, because onClick checks isEnabled, not visibility,
        // to decide whether to use the new-group name.
        view.setEnabled(false);
    }

    private void fadeInToShow(View view) {
        Animation in = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
        view.startAnimation(in);
        view.setVisibility(View.VISIBLE);
        view.setEnabled(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The trimmed text is compared with the stored alias as it is. For example, an alias "Bob"
        // edited to "Bob " still counts as unchanged and disables edit.
        if (s.toString().trim().equals(mCurrentRoster.getAlias())) {
            mBTEditContact.setEnabled(false);
        } else {
            mBTEditContact.setEnabled(true);
        }
    }

}
