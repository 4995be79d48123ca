package org.bralalio.xmpp.DAO;

import android.provider.BaseColumns;

import java.util.ArrayList;

/**
 * Defines the schema of the chat table.
 */
public final class XMPPChatConstants implements BaseColumns {
	/**
	 * Values of the type column. Rows inserted without a type get 0, TYPE_CHAT.
	 */
	public static final int TYPE_CHAT = 0;
	public static final int TYPE_LOCATION = 1;
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_VOICE = 3;
	public static final int TYPE_IMOJI = 4;
	public static final int TYPE_VIDEO = 5;
	public static final int TYPE_FILE = 6;

	/**
	 * Values of DELIVERY_STATUS, which is stored in the column named "read".
	 */
	public static final int DS_NEW = 0;
	public static final int DS_SENT_OR_READ = 1;
	public static final int DS_ACKED = 2;
	public static final int DS_FAILED = 3;
	public static final int DS_RECEIVED = 4;
	public static final int DS_READ = 5;

	/**
	 * Values of the DIRECTION column.
	 */
	public static final int OUTGOING = 0;
	public static final int INCOMING = 1;

	/** Identifies the time that the chat occurred. NUMERIC */
	public static final String TIME = "time";

	/** The chat message. TEXT */
	public static final String MESSAGE = "message";

	/** Location message. TEXT */
	public static final String IMAGE_URL = "url";

	/** The Chat Remote ID. TEXT */
	public static final String RID = "rid";

	/** The direction of the message. INT */
	public static final String DIRECTION = "direction";

	/** Potential image or voice item */
	public static final String IMAGE = "image";

	/** delivery status */
	public static final String DELIVERY_STATUS = "read";

	/** resend status */
	public static final String STATUS = "status";

	/** packet id */
	public static final String PACKET_ID = "pid";

	public static final String TYPE = "type";

	/**
	 * For location messages upgraded from version 17, this holds what used to be in the url
	 * column.
	 */
	public static final String LOG_STRING = "logstring";

	/** Profile ID */
	public static final String PROFILE_ID = "profileid";

	/**
	 * This class cannot be instantiated
	 */
	private XMPPChatConstants() {
	}

	/**
	 * Returns a new list on each call, so callers may modify it.
	 */
	public static ArrayList<String> getRequiredColumns() {
		ArrayList<String> tmpList = new ArrayList<String>();
		tmpList.add(RID);
		tmpList.add(DIRECTION);
		tmpList.add(MESSAGE);
		tmpList.add(TIME);
		tmpList.add(TYPE);
		return tmpList;
	}
}
