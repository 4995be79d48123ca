/*
 * Checked exception for errors while connecting to the XMPP server; its constructors mirror
 * Exception's, taking a message, a cause, both or neither.
 */
package org.bralalio.xmpp.exception;

/**
 *  Used to represent any errors when Connect to the XMPP Server
 *
 */
public class BralalioXMPPException extends Exception {

	private static final long serialVersionUID = 1L;

	public BralalioXMPPException() {
		super();
	}

	public BralalioXMPPException(String detailMessage) {
		super(detailMessage);
	}

	public BralalioXMPPException(Throwable throwable) {
		super(throwable);
	}

	public BralalioXMPPException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
