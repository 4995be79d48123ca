package org.bralalio.ui;

/**
 * Allows the "delegating class" to change the address property of this target
 */
public interface AddressAware {
    /**
     * Hands this target the AddressText whose address the delegating class changes.
     */
    void setAddressWidget(AddressText address);
}
