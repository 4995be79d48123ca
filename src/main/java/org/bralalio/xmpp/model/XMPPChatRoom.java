/*
 * Describes one chat: its contact, display name, kind (NORMAL or GROUP), two icons, two 0/1
 * feature flags and optional phone and SIP address lists. It can be written to and rebuilt from an
 * Android Parcel. writeToParcel and readFromParcel must handle the fields in the same order,
 * because a Parcel is read positionally. Each address list travels as a key string followed by its
 * addresses joined with "|". convertTypedAddressStringToArray rebuilds the list with a fixed
 * address type per entry.
 */
package org.bralalio.xmpp.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bralalio.compatibility.TypedAddress;

public class XMPPChatRoom implements Parcelable {

    private String strChatContact;
    private String strName;
    private int intType;

    /**
     * Intended values for intType. The setter accepts any int without checking.
     */
    public static final int NORMAL = 1;
    public static final int GROUP = 2;

    /**
     * Only the value 1 reads as enabled, so any other value, not just 0, reads as disabled.
     */
    private int intFileSharingEnabled = 0;
    private int intGPSLocationEnabled = 0;

    private Bitmap draSelfIcon;
    private Bitmap draChatContact;


    /**
     * Each entry pairs a key with its addresses. Only the key and the address strings survive
     * parceling, not the addresses' own types.
     */
    private Map.Entry<String, TypedAddress[]> phoneEntry;
    private Map.Entry<String, TypedAddress[]> sipAddressEntry;

    /**
     * @return the strChatContact
     */
    public String getStrChatContact() {
        return strChatContact;
    }

    /**
     * @param strChatContact the strChatContact to set
     */
    public void setStrChatContact(String strChatContact) {
        this.strChatContact = strChatContact;
    }

    /**
     * @return the intType
     */
    public int getIntType() {
        return intType;
    }

    /**
     * @param intType the intType to set
     */
    public void setIntType(int intType) {
        this.intType = intType;
    }

    /**
     * @return the draSelfIcon
     */
    public Bitmap getDraSelfIcon() {
        return draSelfIcon;
    }

    /**
     * @param draSelfIcon the draSelfIcon to set
     */
    public void setDraSelfIcon(Bitmap draSelfIcon) {
        this.draSelfIcon = draSelfIcon;
    }

    /**
     * @return the draChatContact
     */
    public Bitmap getDraChatContact() {
        return draChatContact;
    }

    /**
     * @param draChatContact the draChatContact to set
     */
    public void setDraChatContact(Bitmap draChatContact) {
        this.draChatContact = draChatContact;
    }

    /**
     * @param intFileSharingEnabled 1: enabled, 0: disabled
     */
    public void setFileSharingEnabled(int intFileSharingEnabled) {
        this.intFileSharingEnabled = intFileSharingEnabled;
    }

    public boolean isFileSharingEnabled() {
        return this.intFileSharingEnabled == 1;
    }

    /**
     * @param intGPSLocationEnabled 1: enabled, 0: disabled
     */
    public void setGPSLocationEnabled(int intGPSLocationEnabled) {
        this.intGPSLocationEnabled = intGPSLocationEnabled;
    }

    public boolean isGPSLocationEnabled() {
        return this.intGPSLocationEnabled == 1;
    }


    /**
     * @return the strName
     */
    public String getStrName() {
        return strName;
    }

    /**
     * @param strName the strName to set
     */
    public void setStrName(String strName) {
        this.strName = strName;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * createFromParcel delegates to the Parcel constructor, which reads the fields back in write
     * order.
     */
    public static final Parcelable.Creator<XMPPChatRoom> CREATOR = new Creator<XMPPChatRoom>() {

        @Override
        public XMPPChatRoom[] newArray(int size) {
            return new XMPPChatRoom[size];
        }

        @Override
        public XMPPChatRoom createFromParcel(Parcel in) {
            return new XMPPChatRoom(in);
        }
    };

    /**
     * @return the phoneEntry
     */
    public Map.Entry<String, TypedAddress[]> getPhoneEntry() {
        return phoneEntry;
    }

    /**
     * @param phoneEntry the phoneEntry to set
     */
    public void setPhoneEntry(Map.Entry<String, TypedAddress[]> phoneEntry) {
        this.phoneEntry = phoneEntry;
    }

    public Map.Entry<String, TypedAddress[]> getSipAddressEntry() {
        return sipAddressEntry;
    }

    public void setSipAddressEntry(Map.Entry<String, TypedAddress[]> sipAddressEntry) {
        this.sipAddressEntry = sipAddressEntry;
    }

    public XMPPChatRoom() {
    }

    public XMPPChatRoom(Parcel in) {
        super();
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.intType);
        dest.writeString(this.strChatContact);
        dest.writeString(this.strName);

        // writeValue records the value's kind along with it, so readValue can rebuild the Bitmap,
        // and a null icon round-trips as null.
        dest.writeValue(this.draSelfIcon);
        dest.writeValue(this.draChatContact);
        dest.writeInt(this.intFileSharingEnabled);
        dest.writeInt(this.intGPSLocationEnabled);

        // A null entry is written as a single null string. A present entry writes its key and then
        // the joined addresses, so the reader reads a second string only after a non-null key.
        if (this.phoneEntry != null) {
            dest.writeString(this.phoneEntry.getKey());
            dest.writeString(this.convertTypedAddressArrayToString(this.phoneEntry.getValue()));

        } else {
            dest.writeString(null);
        }

        if (this.sipAddressEntry != null) {
            dest.writeString(this.sipAddressEntry.getKey());
            dest.writeString(this.convertTypedAddressArrayToString(this.sipAddressEntry.getValue()));

        } else {
            dest.writeString(null);
        }

    }


    private void readFromParcel(Parcel in) {
        this.intType = in.readInt();
        this.strChatContact = in.readString();
        this.strName = in.readString();
        // Must read in exactly the order writeToParcel wrote. Adding a field on one side without
        // the other shifts every later read.
        this.draSelfIcon = (Bitmap) in.readValue(Bitmap.class.getClassLoader());
        this.draChatContact = (Bitmap) in.readValue(Bitmap.class.getClassLoader());
        this.intFileSharingEnabled = in.readInt();
        this.intGPSLocationEnabled = in.readInt();

        String key;
        //Phone Number (address type 0)
        key = in.readString();
        if (key == null) {
            this.phoneEntry = null;
        } else {
            // Phone addresses come back with address type 0, whatever type they had when written.
            this.phoneEntry = new AbstractMap.SimpleEntry<String, TypedAddress[]>(
                    key, this.convertTypedAddressStringToArray(
                    0, in.readString()));
        }

        //SIP Address (address type 1)
        key = in.readString();
        if (key == null) {
            this.sipAddressEntry = null;
        } else {
            // SIP addresses come back with address type 1.
            this.sipAddressEntry = new AbstractMap.SimpleEntry<String, TypedAddress[]>(
                    key, this.convertTypedAddressStringToArray(
                    1, in.readString()));
        }

    }

    /**
     * Joins addresses with "|", so addresses a, b and c become "a|b|c". A null array gives null,
     * which the reader turns back into a null array. The first element is read directly, so a
     * non-null array needs at least one element.
     */
    private String convertTypedAddressArrayToString(TypedAddress[] typedAddresses) {
        String result;

        if (typedAddresses == null) {
            result = null;

        } else {
            result = typedAddresses[0].getAddress();
            for (int i = 1; i < typedAddresses.length; i++) {
                result += "|" + typedAddresses[i].getAddress();
            }
        }

        return result;
    }

    /**
     * Splits on a literal "|", escaped because split takes a regex, and wraps each piece in a
     * TypedAddress of addressType, so "a|b" gives two entries. String.split drops trailing empty
     * pieces, so "a|" gives one.
     */
    private TypedAddress[] convertTypedAddressStringToArray(int addressType, String typedAddressesString) {
        TypedAddress[] addresses;

        if (typedAddressesString == null) {
            addresses = null;

        } else {
            List<TypedAddress> typedAddresses = new ArrayList<TypedAddress>();
            for (String address : typedAddressesString.split("\\|")) {
                typedAddresses.add(new TypedAddress(addressType, address));
            }
            addresses = typedAddresses.toArray(new TypedAddress[0]);
        }

        return addresses;
    }
}
