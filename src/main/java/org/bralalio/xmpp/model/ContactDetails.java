/*
 * Holds a titled, serializable list of Detail entries that share one kind, where the kind is one
 * of the CONTACT_DETAILS_TYPE codes. The list is edited in place by add, update and remove.
 */
package org.bralalio.xmpp.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactDetails implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The no-argument constructor defaults type to CONTACT_DETAILS_TYPE_PHONE.
     */
    public static final int CONTACT_DETAILS_TYPE_PHONE = 0;
    public static final int CONTACT_DETAILS_TYPE_SIP = 1;
    public static final int CONTACT_DETAILS_TYPE_MAIL = 2;
    public static final int CONTACT_DETAILS_TYPE_IM_XMPP = 3;

    private String title;
    private int type;
    private List<Detail> details;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> childs) {
        this.details = childs;
    }
    
    public void setDetails(ArrayList<Detail> childs) {
        this.details = childs;
    }

    public void addDetail(Detail newDetail) {
        details.add(newDetail);
    }

    /**
     * Replaces an entry at the same position. With three entries and posDetail 2, removal leaves
     * size 2, which equals posDetail, so the new entry is appended back at index 2. With posDetail
     * 0 it is inserted at the front. An index outside the list makes remove throw.
     */
    public void updateDetail(int posDetail, Detail newDetail) {
        details.remove(posDetail);
        if (posDetail == details.size()) {
            details.add(newDetail);
        } else {
            details.add(posDetail, newDetail);
        }
    }

    public void removeDetail(Detail detail) {
        details.remove(detail);
    }

    public ContactDetails() {
        type = CONTACT_DETAILS_TYPE_PHONE;
        title = "";
        details = new ArrayList<Detail>();
    }

    /**
     * Keeps the caller's list itself rather than a copy, and leaves title null, unlike the
     * no-argument constructor.
     */
    public ContactDetails(int type, ArrayList<Detail> details) {
        super();
        this.type = type;
        this.details = details;
    }


}
