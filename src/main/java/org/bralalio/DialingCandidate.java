/*
 * An immutable pair of a contact and one of its numbers or addresses, shown as a two-line entry:
 * the name, then the number.
 */
package org.bralalio;

/**
 * A contact's number or address offered to the dialer for what has been typed.
 */
public class DialingCandidate {
	private final Contact contact;
	private final String numberOrAddress;

	public DialingCandidate(Contact contact, String numberOrAddress) {
		this.contact = contact;
		this.numberOrAddress = numberOrAddress;
	}

	public Contact getContact() {
		return contact;
	}

	public String getNumberOrAddress() {
		return numberOrAddress;
	}

	/** The text shown in the list of candidates. */
	@Override
	public String toString() {
		// The contact must not be null; a contact with no name shows as "null" on the first line.
		return contact.getName() + "\n" + numberOrAddress;
	}
}
