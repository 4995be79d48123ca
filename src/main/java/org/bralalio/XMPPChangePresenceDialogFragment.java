/*
 * Shows a dialog whose spinner lists each XMPPStatusMode with its label and icon, next to a
 * free-text status message field. onCreateView finds the views and creates the preferences object,
 * and onResume then fills the spinner and the field from the stored values, so that order of
 * lifecycle calls is required. Submit stores the chosen mode as its ordinal together with the
 * message text. It then asks BralalioManager to publish them and passes the status, read back from
 * the preferences, to the optional DialogPresenceEditListener. Cancel only dismisses the dialog.
 */
package org.bralalio;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.bralalio.xmpp.XMPPStatusMode;

/**
 * Dialog for picking a presence status and status message. Both are saved to the XMPP preferences,
 * and BralalioManager is asked to publish them.
 */
public class XMPPChangePresenceDialogFragment extends DialogFragment implements View.OnClickListener,AdapterView.OnItemSelectedListener {
	private Button mBTSubmit, mBTCancel;
	private EditText mETStatusMessage;
	private Spinner mSpinPresenceStatus;
	/**
	 * Optional and may stay null; submit then skips the callback but still saves and publishes.
	 */
	private DialogPresenceEditListener mListener;
	/**
	 * Created in onCreateView and used by onResume and onClick, which both depend on it already
	 * existing.
	 */
	private XMPPSharedPreferences mXMPPPrefs;

	public void setPresenceChangedListener(DialogPresenceEditListener listener) {
		this.mListener = listener;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.xmpp_presence_change_dialog, container);
		mXMPPPrefs = XMPPSharedPreferences.instance(LinphoneManager.getInstance().getContext());

		getDialog().setTitle(getResources().getString(R.string.contact_dialog_presence_title));
		initView(view);
		setupView();
		return view;
	}

	private void initView(View view) {
		mSpinPresenceStatus = (Spinner) view.findViewById(R.id.contact_presence_status);
		mETStatusMessage = (EditText) view.findViewById(R.id.contact_status_message);
		mBTSubmit = (Button) view.findViewById(R.id.submit_presence_button);
		mBTCancel = (Button) view.findViewById(R.id.cancel_button);
	}

	private void setupView() {
		mBTSubmit.setOnClickListener(this);
		mBTCancel.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is rebuilt on every resume. Each time the dialog returns to the foreground
		// the selection and message are reset from the stored values, so a choice that was not
		// submitted is lost.
		PresenceAdapter adapter = new PresenceAdapter(getActivity(), R.layout.xmpp_presence_status_spinner_item, XMPPStatusMode.toList());
		mSpinPresenceStatus.setAdapter(adapter);
		mSpinPresenceStatus.setOnItemSelectedListener(this);
		// The stored status string is mapped back to a mode by fromString, and that mode's index
		// in the adapter selects the matching row.
		mSpinPresenceStatus.setSelection(adapter.getPosition(XMPPStatusMode.fromString(mXMPPPrefs.getPresenceStatus())));
		mETStatusMessage.setText(mXMPPPrefs.getPresenceStatusMessage());
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}


	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.cancel_button:
				getDialog().dismiss();
				break;
			case R.id.submit_presence_button:
				// The mode is stored by ordinal, not by name, so a saved value depends on the
				// declaration order of the XMPPStatusMode constants.
				mXMPPPrefs.setPresenceStatus(((XMPPStatusMode) mSpinPresenceStatus.getSelectedItem()).ordinal());
				mXMPPPrefs.setPresenceStatusMessage(mETStatusMessage.getText().toString());
				// Both values are already saved at this point. If BralalioManager isn't running, the
				// change is kept but the listener is not told.
				if (BralalioManager.isInstanciated()) {
					BralalioManager.getInstance().changePresenceStatus();
					if (mListener != null) {
						// The listener receives the status as read back from the preferences, not
						// the spinner's mode object.
						mListener.onPresenceChanged(mXMPPPrefs.getPresenceStatus());
					}
				}
				getDialog().dismiss();
				break;
		}
	}


	public interface DialogPresenceEditListener {
		void onPresenceChanged(String status);
	}

	/**
	 * Spinner adapter that draws every XMPPStatusMode as a localized label with its icon on the
	 * left, used for both the closed spinner and its drop-down list.
	 */
	private class PresenceAdapter extends ArrayAdapter<XMPPStatusMode> {
		Activity mContext;
		int mResourceView;

		PresenceAdapter(Activity context, int textViewResourceId, List<XMPPStatusMode> objects) {
			super(context, textViewResourceId, objects);
			this.mContext = context;
			this.mResourceView = textViewResourceId;
		}

		/**
		 * Reuses convertView when the spinner supplies one and inflates the item layout only
		 * otherwise. A null item leaves a recycled row showing its previous text and icon.
		 */
		View getCustomView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = mContext.getLayoutInflater();
			if (convertView == null) {
				convertView = inflater.inflate(mResourceView, parent, false);
			}
			TextView statusItem = (TextView) convertView.findViewById(R.id.contact_presence_status_item);
			XMPPStatusMode xmppStatusMode = this.getItem(position);
			if (xmppStatusMode != null) {
				statusItem.setText(mContext.getResources().getString(xmppStatusMode.getTextId()));
				// Only the left drawable is set; the zeros mean no drawable on the top, right or
				// bottom.
				statusItem.setCompoundDrawablesWithIntrinsicBounds(xmppStatusMode.getDrawableId(), 0, 0, 0);
			}
			return convertView;
		}

		@Override
		public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
	}
}
