/*
 * The dialer screen, an AddressText field with a call button. The button trims the typed text and,
 * if any is left, asks LinphoneActivity to call it with the field's displayed name. onResume
 * highlights the dialer tab and shows the menu bar.
 */
package org.bralalio;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.bralalio.ui.AddressText;

/**
 * The dialer: an address field that offers matching contacts, and a call button.
 */
public class DialerFragment extends Fragment {
	private AddressText mAddress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialer, container, false);
		mAddress = (AddressText) view.findViewById(R.id.address);
		view.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String address = mAddress.getText().toString().trim();
				// Text made only of whitespace trims to nothing, and the button then does nothing.
				if (address.length() > 0) {
					LinphoneActivity.instance().requestPhoneCall(address, mAddress.getDisplayedName());
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.DIALER);
			LinphoneActivity.instance().hideMenu(false);
		}
	}
}
