/*
 * Plain serializable bean with no checks: any string field may be null, and valueType is never
 * range-checked.
 */
package org.bralalio.xmpp.model;

import java.io.Serializable;

/**
 * One address-book detail of a contact. valueType is 0 for a phone number, 1 for a SIP address,
 * 2 for an e-mail address and 3 for an IM (XMPP) address. oldValue is the value loaded from the
 * address book, null for a detail that is not stored yet. type is the label shown with the value.
 */
public class Detail implements Serializable {

    /**
     * The serialVersionUID is fixed, so serialized details stay readable while the fields keep
     * compatible shapes.
     */
    private static final long serialVersionUID = 1L;

    private String value;
    private String oldValue;
    private int valueType;
    private String type;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
