/*
 * Stores the activity, address and listener until displayDialog creates and shows a support
 * AlertDialog. The address becomes the message, and the two buttons map to onOkClick and
 * onCancelClick.
 */
package org.bralalio;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Shows the address found for the current location and asks whether to send it. Built with
 * build(activity), then the chained setters, then displayDialog().
 */
public class XMPPSendLocationDialog {
	/**
	 * The dialog is built and shown on this activity, so it must still be running when
	 * displayDialog is called.
	 */
	private final Activity mActivity;
	private String mAddress;
	/**
	 * Must be set before either button is tapped, since both handlers call it without a check.
	 */
	private SendLocationButtonListener mListener;

	public interface SendLocationButtonListener {
		void onOkClick();

		void onCancelClick();
	}

	private XMPPSendLocationDialog(Activity activity) {
		mActivity = activity;
	}

	public static XMPPSendLocationDialog build(Activity activity) {
		return new XMPPSendLocationDialog(activity);
	}

	public XMPPSendLocationDialog setAddress(String address) {
		mAddress = address;
		return this;
	}

	public XMPPSendLocationDialog setSendLocationButtonListener(SendLocationButtonListener listener) {
		mListener = listener;
		return this;
	}

	/**
	 * The dialog cannot be cancelled with back or an outside touch, so the listener always gets
	 * one of its two answers.
	 */
	public void displayDialog() {
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.xmpp_send_location_dialog_title)
				.setMessage(mAddress)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The field is read at click time, so a listener set after displayDialog
						// but before the tap is the one that gets called.
						mListener.onOkClick();
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mListener.onCancelClick();
					}
				})
				.show();
	}
}
