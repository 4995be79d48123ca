/*
 * Holds an address string and its int kind as an immutable pair, set once by the constructor;
 * neither value is checked, so any int or a null address is kept.
 */
package org.bralalio.compatibility;

/**
 * A contact address with its kind: 0 for a phone number, 1 for a SIP address.
 */
public class TypedAddress {
    private final int type;
    private final String address;

    public TypedAddress(int type, String address) {
        this.type = type;
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }
}
