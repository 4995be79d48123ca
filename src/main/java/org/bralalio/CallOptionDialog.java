/*
 * Dialog fragment in which the user picks the call type, the action (call or add to contacts) and
 * an optional prefix and extension for a number, then hands the result to LinphoneActivity on OK.
 * Callers use the public setters, usually before the view exists. The setters store values in
 * fields and update widgets only when those exist, and setupView pushes every stored value into
 * the widgets once onCreateView has bound them. Changing the call type swaps in that type's
 * default prefix unless the user has typed something else. The checkboxes enable or disable the
 * prefix and extension fields, and onClick reads that enabled state to build the final number.
 */
package org.bralalio;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Dialog to choose the call type, prefix and extension before calling a number
 * or adding it to the contacts.
 */
public class CallOptionDialog extends DialogFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {

    public enum CallType {
        CALL_TYPE_SIP,
        CALL_TYPE_PSTN,
        CALL_TYPE_PSTN_VIA_SIP,
    }

    private TextView tvPhoneNumber;
    private TextView tvDisplayName;
    private RadioGroup call_type_radio_group;
    private RadioGroup action_type_radio_group;
    private CheckBox add_prefix_checkbox;
    private CheckBox add_extension_checkbox;
    private EditText etPrefix;
    private EditText etExtension;
    private Button ok_button;
    private Button cancel_button;

    private String mPhoneNumber = "";
    private String mPrefix = "";
    private String mExtension = "";
    private String mDisplayName = "";
    /**
     * Defaults to SIP; shouldMakeCall defaults to false, so OK adds to contacts unless
     * setActionType(true, …) is called.
     */
    private CallType mCallType = CallType.CALL_TYPE_SIP;
    private boolean callTypeUiHidden;
    private boolean shouldMakeCall;
    private boolean actionTypeUiHidden;

    // Public setters.
    public void setPhoneNumber(String number) {
        // We don't want sip in a phone number.
        mPhoneNumber = number.replace("sip:", "").replace("tel:", "").trim();
        // Before onCreateView the widget is null; the value is kept and applied later by
        // setupView.
        if (tvPhoneNumber != null) {
            tvPhoneNumber.setText(mPhoneNumber);
        }
    }

    public void setPrefix(String prefix) {
        // It is "[PREFIX]" in "+CC[UP]-[PREFIX]".
        mPrefix = prefix;
        // An empty prefix leaves the checkbox and field untouched, so this setter never unchecks
        // the box.
        if (!mPrefix.isEmpty()) {
            if (add_prefix_checkbox != null && etPrefix != null) {
                add_prefix_checkbox.setChecked(true);
                etPrefix.setText(mPrefix);
            }
        }
    }

    public void setExtension(String extensionNumber) {
        // The extensionNumber SHOULD NOT contain the extension separator.
        mExtension = extensionNumber;
        if (!mExtension.isEmpty()) {
            if (add_extension_checkbox != null && etExtension != null) {
                add_extension_checkbox.setChecked(true);
                etExtension.setText(mExtension);
            }
        }
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
        if (tvDisplayName != null) {
            tvDisplayName.setText(mDisplayName);
            // The name is hidden only when it is empty or blank; a null name keeps the view
            // visible.
            int visibility = (mDisplayName == null || (mDisplayName != null && mDisplayName.trim().length() > 0))? View.VISIBLE : View.GONE;
            tvDisplayName.setVisibility(visibility);
        }
    }

    public void setCallType(CallType callType, boolean hidden) {
        mCallType = callType;
        callTypeUiHidden = hidden;
        if (call_type_radio_group != null) {
            // Maps the enum to its radio button; anything other than SIP or PSTN selects PSTN via
            // SIP.
            int checkedId = (mCallType == CallType.CALL_TYPE_SIP)? R.id.call_type_sip: (mCallType == CallType.CALL_TYPE_PSTN? R.id.call_type_pstn: R.id.call_type_pstn_via_sip);
            call_type_radio_group.check(checkedId);
            call_type_radio_group.setVisibility((callTypeUiHidden)? View.GONE: View.VISIBLE);
        }
    }

    public void setActionType(boolean makeCall, boolean hidden) {
        shouldMakeCall = makeCall;
        actionTypeUiHidden = hidden;
        if (action_type_radio_group != null) {
            int checkedId = shouldMakeCall? R.id.action_type_make_call: R.id.action_type_add_or_merge_contact;
            action_type_radio_group.check(checkedId);
            action_type_radio_group.setVisibility((actionTypeUiHidden)? View.GONE: View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before setupView, which dereferences every widget that initView binds.
        View view = inflater.inflate(R.layout.call_option_dialog, container, false);
        initView(view);
        setupView();
        getDialog().setTitle(R.string.call_option_dialog_title);

        return view;
    }

    private void initView(View view) {
        tvPhoneNumber = (TextView) view.findViewById(R.id.phone_number);
        tvDisplayName = (TextView) view.findViewById(R.id.display_name);
        call_type_radio_group = (RadioGroup) view.findViewById(R.id.call_type_radio_group);
        action_type_radio_group = (RadioGroup) view.findViewById(R.id.action_type_radio_group);
        add_prefix_checkbox = (CheckBox) view.findViewById(R.id.add_prefix_checkbox);
        add_extension_checkbox = (CheckBox) view.findViewById(R.id.add_extension_checkbox);
        etPrefix = (EditText) view.findViewById(R.id.etPrefix);
        etExtension = (EditText) view.findViewById(R.id.etExtension);
        cancel_button = (Button) view.findViewById(R.id.cancel_button);
        ok_button = (Button) view.findViewById(R.id.ok_button);
    }

    private void setupView() {
        setPhoneNumber(mPhoneNumber);
        setPrefix(mPrefix);
        setExtension(mExtension);
        setDisplayName(mDisplayName);
        setCallType(mCallType, callTypeUiHidden);
        // The radio groups are checked here before their listeners are attached below, so this
        // initial check neither calls replacePrefix nor changes shouldMakeCall.
        setActionType(shouldMakeCall, actionTypeUiHidden);

        // Auto fill in prefix if the user haven't changed anything.
        if (etPrefix.getText().toString().trim().isEmpty()) {
            // Passing the same type twice fills an empty field with the current type's default
            // prefix and checks the box only if that default is not empty.
            replacePrefix(mCallType, mCallType);
        }

        call_type_radio_group.setOnCheckedChangeListener(this);
        action_type_radio_group.setOnCheckedChangeListener(this);
        add_prefix_checkbox.setOnCheckedChangeListener(this);
        add_extension_checkbox.setOnCheckedChangeListener(this);
        // The checkbox listeners were attached only after setPrefix and setExtension may have
        // checked the boxes, so the fields' enabled state is synced explicitly here.
        etPrefix.setEnabled(add_prefix_checkbox.isChecked());
        etExtension.setEnabled(add_extension_checkbox.isChecked());
        cancel_button.setOnClickListener(this);
        ok_button.setOnClickListener(this);
    }

    private String getDefaultPrefix(CallType calltype) {
        String defaultPrefix = "";

        switch (calltype) {
            case CALL_TYPE_SIP:
                defaultPrefix = LinphonePreferences.instance().getPrefix(0);
                // In case there's no default prefix from the server yet. Let's not set anything.
                defaultPrefix = (defaultPrefix == null)? "": defaultPrefix;
                break;
            case CALL_TYPE_PSTN_VIA_SIP:
                // Both PSTN-related defaults come from the XMPP shared preferences rather than
                // from LinphonePreferences.
                defaultPrefix = XMPPSharedPreferences.instance(getActivity()).getPstnViaSipPrefix();
                break;
            case CALL_TYPE_PSTN:
                defaultPrefix = XMPPSharedPreferences.instance(getActivity()).getPstnPrefix();
                break;
        }

        return defaultPrefix;
    }

    private void replacePrefix(CallType oldCallType, CallType newCallType) {
        String oldCallTypePrefix = getDefaultPrefix(oldCallType);
        String newCallTypePrefix = getDefaultPrefix(newCallType);
        String currentPrefix = etPrefix.getText().toString().trim();

        // Not replacing the prefix if the user added something else than the default one.
        // User can choose to create call at the callpad that has no prefix, and change the call type
        // afterward.
        if (currentPrefix.isEmpty() || currentPrefix.equals(oldCallTypePrefix)) {
            etPrefix.setText(newCallTypePrefix);
            // Unchecking the box here also disables the field through onCheckedChanged, so an
            // empty default is never sent.
            add_prefix_checkbox.setChecked(!newCallTypePrefix.isEmpty());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_button:
                dismiss();
                break;
            case R.id.ok_button:
                if (LinphoneActivity.isInstanciated()) {
                    // Get the final phone number.
                    String completeNumber = mPhoneNumber + (etExtension.isEnabled()? LinphoneUtils.getExtensionSeparator() + etExtension.getText().toString().trim(): "");

                    if (shouldMakeCall) {
                        // For a call the prefix is attached with no separator. Both SIP-routed
                        // types go to requestPhoneCall after stripPhoneNumber, and plain PSTN goes
                        // to makeGSMCall as a tel: URI.
                        completeNumber = (etPrefix.isEnabled()? etPrefix.getText().toString().trim(): "") + completeNumber;
                        if (mCallType == CallType.CALL_TYPE_SIP || mCallType == CallType.CALL_TYPE_PSTN_VIA_SIP) {
                            LinphoneActivity.instance().requestPhoneCall(ContactsManager.stripPhoneNumber(completeNumber), mDisplayName);
                        } else {
                            completeNumber = "tel:" + completeNumber;
                            LinphoneActivity.instance().makeGSMCall(completeNumber);
                        }
                    } else {
                        // When adding to contacts, the prefix separator is placed between prefix
                        // and number, and the SIP flag is true for both SIP-routed types.
                        completeNumber = (etPrefix.isEnabled()? etPrefix.getText().toString().trim() + LinphoneUtils.getPrefixSeparator(): "") + completeNumber;
                        LinphoneActivity.instance().addNumberOrAddressToContacts(completeNumber,
                                mCallType == CallType.CALL_TYPE_SIP || mCallType == CallType.CALL_TYPE_PSTN_VIA_SIP,
                                null);
                    }
                }
                // The dialog closes even when LinphoneActivity is not instantiated, in which case
                // nothing is dispatched.
                dismiss();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both radio groups share this listener; their button ids are distinct, so one switch
        // serves both.
        switch (checkedId) {
            case R.id.call_type_sip:
                // The previous type is saved before mCallType is overwritten so that replacePrefix
                // can tell whether the field still holds the old default.
                CallType oldCallType = mCallType;
                mCallType = CallType.CALL_TYPE_SIP;
                replacePrefix(oldCallType, mCallType);
                break;
            case R.id.call_type_pstn_via_sip:
                oldCallType = mCallType;
                mCallType = CallType.CALL_TYPE_PSTN_VIA_SIP;
                replacePrefix(oldCallType, mCallType);
                break;
            case R.id.call_type_pstn:
                oldCallType = mCallType;
                mCallType = CallType.CALL_TYPE_PSTN;
                replacePrefix(oldCallType, mCallType);
                break;
            case R.id.action_type_make_call:
                shouldMakeCall = true;
                break;
            case R.id.action_type_add_or_merge_contact:
                shouldMakeCall = false;
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the field's enabled state changes here; its text is kept, and onClick ignores a
        // disabled field.
        switch (buttonView.getId()) {
            case R.id.add_prefix_checkbox:
                etPrefix.setEnabled(isChecked);
                break;
            case R.id.add_extension_checkbox:
                etExtension.setEnabled(isChecked);
                break;
        }
    }
}
