/*
 * Pairs each presence state with a string resource and an icon resource. A state is looked up by
 * ordinal when shown, or by constant name through fromString. toList offers neither offline nor
 * subscribe.
 */
package org.bralalio.xmpp;

import android.content.Context;

import org.bralalio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Presence states shown to the user. The names of the selectable modes equal Smack's
 * Presence.Mode names; the ordinal is stored as a contact's status, so the order is fixed.
 */
public enum XMPPStatusMode {
	offline(R.string.status_offline, R.drawable.status_offline),
	dnd(R.string.status_dnd, R.drawable.status_dnd),
	xa(R.string.status_xa, R.drawable.status_xa),
	away(R.string.status_away, R.drawable.status_away),
	available(R.string.status_available, R.drawable.status_available),
	chat(R.string.status_chat, R.drawable.status_chat),
	subscribe(R.string.status_subscribe, R.drawable.status_subscribe);

	private final int textId;
	private final int drawableId;

	XMPPStatusMode(int textId, int drawableId) {
		this.textId = textId;
		this.drawableId = drawableId;
	}

	public int getTextId() {
		return textId;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public static XMPPStatusMode fromString(String status) {
		// valueOf is case-sensitive. It throws IllegalArgumentException for an unknown name and
		// NullPointerException for null.
		return valueOf(status);
	}

	public static CharSequence getStatusText(Context context, int ordinal) {
		return context.getString(values()[ordinal].getTextId());
	}

	/** The modes a user can choose for his own presence. */
	public static List<XMPPStatusMode> toList() {
		List<XMPPStatusMode> modes = new ArrayList<>();
		// Built in a fixed order from chat down to dnd, which is not the ordinal order.
		modes.add(chat);
		modes.add(available);
		modes.add(away);
		modes.add(xa);
		modes.add(dnd);
		return modes;
	}
}
