package org.bralalio.xmpp;

/**
 * XMPP connection state enumeration
 *
 */
public enum XMPPConnectionState {
	/** New connection creation, this is the first state*/
	Offline,
	/** Trying to connect to XMPP server state */
	Connecting,
	/** Successfully connected to XMPP server state */
	Connected,
	/**
	 * Ordinals follow declaration order, so inserting a constant shifts every later one.
	 */
	Online,
	Disconnecting,
	Disconnected,
	WaitingForNetwork,
	WaitingForRetry,
	None;
}
