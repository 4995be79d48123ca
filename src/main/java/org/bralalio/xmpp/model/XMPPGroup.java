/*
 * Holds a named contact group made of a name, a contact type and a list of children, and getKey
 * combines the type and name into one string. The constructors that take an int use it as an index
 * into XMPPContactBase.Type.values().
 */
package org.bralalio.xmpp.model;

import java.util.ArrayList;
import java.util.List;

public class XMPPGroup
{
    private String groupName;
    private XMPPContactBase.Type type;
    /**
     * Because of the wildcard, this can hold a List<XMPPRoster> or a list of another
     * XMPPContactBase subtype. Elements read as XMPPContactBase, but only null can be added
     * through this type.
     */
    private List<? extends XMPPContactBase> groupChild;

    public XMPPGroup()
    {
        groupName = "Default";
        type = XMPPContactBase.Type.NORMAL_CHAT;
        groupChild = new ArrayList<XMPPContactBase>();
    }

    /**
     * Leaves groupChild null, as the int-type constructor does too. The list-only constructor
     * leaves type null instead.
     */
    public XMPPGroup( XMPPContactBase.Type _type,String _groupName )
    {
        type = _type;
        groupName = _groupName;
    }

    public XMPPGroup( int _type,String _groupName )
    {
        // An index outside the enum's range throws ArrayIndexOutOfBoundsException.
        type = XMPPContactBase.Type.values()[_type];
        groupName = _groupName;
    }

    public XMPPGroup( String _groupName, List<? extends XMPPContactBase> _groupChild )
    {
        groupName = _groupName;
        groupChild = _groupChild;
    }

    public XMPPGroup( String _groupName, List<XMPPRoster> _groupChild,
                      XMPPContactBase.Type _type )
    {
        groupName = _groupName;
        groupChild = _groupChild;
        type = _type;
    }

    public XMPPGroup( String _groupName, List<XMPPRoster> _groupChild,
                      int _type )
    {
        groupName = _groupName;
        groupChild = _groupChild;
        type = XMPPContactBase.Type.values()[_type];
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName( String groupName )
    {
        this.groupName = groupName;
    }

    public List<? extends XMPPContactBase> getGroupChild()
    {
        return groupChild;
    }

    public void setGroupChild( List<? extends XMPPContactBase> groupChild )
    {
        this.groupChild = groupChild;
    }

    public boolean isExisted( String _groupName )
    {
        return groupName.equals( _groupName );
    }

    public XMPPContactBase.Type getType()
    {
        return type;
    }

    public void setType( XMPPContactBase.Type type )
    {
        this.type = type;
    }

    public String getKey()
    {
        // Adding an int to a String concatenates them, so ordinal 0 with the name "Default" gives
        // "0Default".
        return type.ordinal() + groupName;
    }
}
