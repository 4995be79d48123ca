/*
 * Defines the read-only view of a chat message, its delivery State type and a listener for state
 * changes. State has exactly four shared instances, and each registers itself in a static list
 * from its constructor. formInt maps a stored int back to that same instance, so states round-trip
 * through toInt and formInt and can be compared with ==.
 */
package org.bralalio.xmpp;

import java.util.Vector;

public interface BralalioXMPPChatMessage {
	
	/**
	 * Chat message status.
	 * Idle, Delivering, Delivered, NotDelivered
	 */
	public static class State {

		/**
		 * Must stay above the constants: static initializers run in text order, and the
		 * constructors would add to a null list otherwise.
		 */
		private static Vector<State> mStateList = new Vector<State>();

		public static final State Idle = new State(0, "Idle");
		public static final State Delivering = new State(1, "Delivering");
		public static final State Delivered = new State(2, "Delivered");
		public static final State NotDelivered = new State(3, "NotDelivered");

		private final int mValue;
		private final String mStringValue;

		/**
		 * @return The int value of the State object.
		 */
		public final int value() {
			return mValue;
		}

		private State(int value, String stringValue) {

			mValue = value;
			mStringValue = stringValue;
			mStateList.addElement(this);
		}

		/**
		 * Returns the state object given its int value.
		 * 
		 * @return The state object
		 */
		public static State formInt(int value) {

			// Linear scan over the four registered states; an unknown value such as 4 throws a
			// RuntimeException rather than returning null.
			for (int i = 0; i < mStateList.size(); i++) {

				State tempState = mStateList.elementAt(i);
				if (tempState.mValue == value) {
					return tempState;
				}
			}
			throw new RuntimeException("XMPP Message Status not found with value : [" + value + "]");
		}

		/**
		 * @return The String value of the state.
		 */
		public String toString() {
			return mStringValue;
		}

		/**
		 * @return The int value of the state.
		 */
		public int toInt() {
			// Same number as value().
			return mValue;
		}
	}
	
	/**
	 * BralalioXMPPChatMessage state change listener.
	 */
	interface StateListener {
		void onXMPPChatMessageStateChanged(BralalioXMPPChatMessage message, State state);
	}
	
	/**
	 * Returns a parsed string from the body element of the message.
	 * 
	 * @return a {@link String} 
	 */
	String getText();
	
	String getExternalBodyUrl();
	
	/**
	 * Returns the two letter code representing the message's language.
	 * 
	 * @return The two letter code for the message's language.
	 */
	String getLanguage();
}
