/*
 * Create-button validation runs only after a text change in the name or alias field, so the
 * button's state before the first edit comes from the layout. All four inputs are read only when
 * create is pressed. The three text fields are trimmed and passed with the checkbox state to the
 * room-creation call. The dialog is dismissed before the listener hears of a successful creation.
 * That listener is called without a null check, so it has to be set through
 * setCreatedConferenceListener before a creation can succeed.
 */
package org.bralalio;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Dialog collecting a room name, password, alias and persistence flag. It asks BralalioManager to
 * create the conference room.
 */
public class XMPPCreateConferenceFragmentDialog extends AppCompatDialogFragment implements View.OnClickListener, TextWatcher {
    private Button mBTCreate, mBTCancel;
    private CheckBox mCBPersistent;
    private EditText mETConferenceName;
    private EditText mETPassword;
    private EditText mETAlias;
    /**
     * Notified only when room creation reports success.
     */
    private ConferenceCreatedListener mConferenceCreatedListener;

    public void setCreatedConferenceListener(ConferenceCreatedListener listener) {
        this.mConferenceCreatedListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate because setStyle has to be applied before the dialog itself is
        // created.
        setStyle(STYLE_NORMAL, R.style.CustomDialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.xmpp_conference_add_dialog, container);
        getDialog().setTitle(getResources().getString(R.string.xmpp_create_conference_dialog_label));
        initView(view);
        setupView();
        return view;
    }

    private void initView(View view) {
        mETConferenceName = (EditText) view.findViewById(R.id.conference_name);
        mETPassword = (EditText) view.findViewById(R.id.password);
        mETAlias = (EditText) view.findViewById(R.id.alias);
        mBTCreate = (Button) view.findViewById(R.id.btn_create);
        mBTCancel = (Button) view.findViewById(R.id.btn_cancel);
        mCBPersistent = (CheckBox) view.findViewById(R.id.persistent);

    }

    private void setupView() {
        mBTCancel.setOnClickListener(this);
        mBTCreate.setOnClickListener(this);
        mETConferenceName.addTextChangedListener(this);
        mETAlias.addTextChangedListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_create:
                String conference_name = mETConferenceName.getText().toString().trim();
                // The password is trimmed as well, so leading and trailing spaces are not part of
                // it.
                String password = mETPassword.getText().toString().trim();
                String alias = mETAlias.getText().toString().trim();
                boolean persistency = mCBPersistent.isChecked();

                // Evaluates to false without any attempt when BralalioManager isn't instantiated.
                boolean isCreated = BralalioManager.isInstanciated() && BralalioManager.getInstance().tryToCreatedConferenceRoom(conference_name, password, alias, persistency);
                // Dismissed whatever the result, so a failed creation closes the dialog without
                // any message.
                getDialog().dismiss();
                if (isCreated) {
                    mConferenceCreatedListener.onConferenceCreated();
                }
                break;

            case R.id.btn_cancel:
                getDialog().dismiss();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The name is checked first and the alias only when the name is filled in, so at most one
        // field is flagged at a time. For example, with both fields empty only the name shows the
        // error. The password is never validated.
        boolean isValid = true;
        if (mETConferenceName.getText().toString().trim().length() == 0) {
            mETConferenceName.setError(getResources().getString(R.string.validation_required));
            isValid = false;
            mETConferenceName.setFocusable(true);
        } else if (mETAlias.getText().toString().trim().length() == 0) {
            mETAlias.setError(getResources().getString(R.string.validation_required));
            isValid = false;
            mETAlias.setFocusable(true);
        }
        // Create is enabled only when both the trimmed name and the trimmed alias are non-empty.
        mBTCreate.setEnabled(isValid);
    }

    public interface ConferenceCreatedListener {
        void onConferenceCreated();

    }
}
