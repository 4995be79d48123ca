/*
 * Kinds of network connection, with NONE and UNKNOWN for absent or undetermined.
 */
package org.bralalio.xmpp;

/**
 * Network types.
 */
public enum NetworkType {
	WIFI,
	ETHERNET,
	WIMAX,
	MOBILE,
	VPN,
	OTHER,
	NONE,
	UNKNOWN
}
