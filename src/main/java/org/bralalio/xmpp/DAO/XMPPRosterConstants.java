/*
 * Names the roster table's columns and the two values of its enable column, with a helper listing
 * the columns that roster rows require.
 */
package org.bralalio.xmpp.DAO;

import android.provider.BaseColumns;

import java.util.ArrayList;

public final class XMPPRosterConstants implements BaseColumns {
    /**
     * The private constructor keeps this holder of constants from being instantiated; _ID comes
     * from BaseColumns.
     */
    private XMPPRosterConstants() {
    }

    public static final String RID = "rid";
    public static final String ALIAS = "alias";
    public static final String TYPE = "type";
    public static final String PROFILE_ID = "profileid";
    public static final String GROUP = "contact_group";
    public static final String ENABLE = "enable";
    public static final String STATUS_MODE = "status_mode";
    public static final String STATUS_MESSAGE = "status_message";

    /**
     * Values stored in the ENABLE column.
     */
    public static final int DISABLE_ROSTER = 0;
    public static final int ENABLE_ROSTER = 1;

    /**
     * Get REQUIRED COLUMNS of roster table
     *
     * @return the required columns of roster table
     */
    public static ArrayList<String> getRequiredColumns() {
        // Builds a new list on each call, so callers may change it; it holds RID, ALIAS, GROUP and
        // TYPE in that order.
        ArrayList<String> tmpList = new ArrayList<>();
        tmpList.add(RID);
        tmpList.add(ALIAS);
        tmpList.add(GROUP);
        tmpList.add(TYPE);
        return tmpList;
    }
}
