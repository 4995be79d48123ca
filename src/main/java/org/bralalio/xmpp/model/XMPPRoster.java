/*
 * A roster contact that extends XMPPContactBase with an alias, a status mode and message, a group
 * name and an enabled flag. It can travel between Android components as a Parcel, which CREATOR
 * rebuilds through the Parcel constructor. Two rosters are equal when their jids match.
 */
package org.bralalio.xmpp.model;

import android.os.Parcel;
import android.os.Parcelable;

public class XMPPRoster extends XMPPContactBase implements Parcelable
{
    private String alias;
    private int statusMode;
    private String statusMessage;
    private String groupName;
    private boolean enable;

    public XMPPRoster()
    {
        super();
        statusMode = 0;
    }

    public XMPPRoster( String jid, String alias, int statusMode, String statusMessage,
                       String groupName, boolean enable,
                       int type )
    {
        // type is an index into XMPPContactBase.Type.values(), and an out-of-range value throws
        // before any field here is assigned.
        super( jid, XMPPContactBase.Type.values()[type] );
        this.alias = alias;
        this.statusMode = statusMode;
        this.statusMessage = statusMessage;
        this.groupName = groupName;
        this.enable = enable;
    }

    public XMPPRoster( String jid, String alias, int statusMode, String groupName, boolean enable,
                       int type )
    {
        super( jid, XMPPContactBase.Type.values()[type] );
        this.alias = alias;
        this.groupName = groupName;
        this.statusMode = statusMode;
        // This constructor takes no status message, so it stores "unknown" instead.
        this.statusMessage = "unknown";
        this.enable = enable;
    }

    public XMPPRoster( Parcel in ) {
        readFromParcel( in );
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // This order is the parcel layout, and readFromParcel reads the same seven values in
        // exactly this sequence. Adding or moving a field needs the same change in both methods.
        dest.writeString( jid );
        dest.writeString( alias );
        dest.writeInt( statusMode );
        dest.writeString( statusMessage );
        dest.writeString( groupName );
        // The flag travels as 1 or 0, and it reads back as true only for 1.
        dest.writeInt( enable  ? 1: 0);
        // The enum is sent as its ordinal, so reordering the Type constants changes how a parcel
        // written before the change decodes.
        dest.writeInt( type.ordinal() );
    }

    private void readFromParcel( Parcel in )
    {
        jid = in.readString();
        alias = in.readString();
        statusMode = in.readInt();
        statusMessage = in.readString();
        groupName = in.readString();
        enable = in.readInt() == 1;
        type = XMPPContactBase.Type.values()[in.readInt()];
    }

    public static final Parcelable.Creator<XMPPRoster> CREATOR =
            new Parcelable.Creator<XMPPRoster>()
            {
                @Override
                public XMPPRoster createFromParcel( Parcel source )
                {
                    return new XMPPRoster( source );
                }

                @Override
                public XMPPRoster[] newArray( int size )
                {
                    return new XMPPRoster[size];
                }
            };

    public String getAlias()
    {
        return alias;
    }

    public void setAlias( String alias )
    {
        this.alias = alias;
    }

    public int getStatusMode()
    {
        return statusMode;
    }

    public void setStatusMode( int statusMode )
    {
        this.statusMode = statusMode;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public void setStatusMessage( String statusMessage )
    {
        this.statusMessage = statusMessage;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName( String groupName )
    {
        this.groupName = groupName;
    }

    public boolean isEnable()
    {
        return enable;
    }

    public void setEnable( boolean enable )
    {
        this.enable = enable;
    }

    @Override
    public boolean equals( Object obj )
    {
        boolean equals = false;

        // Only the jid is compared, so same-jid rosters with different aliases or groups are
        // equal. A non-roster or null argument gives false.
        if ( obj instanceof XMPPRoster )
        {
            XMPPRoster tempRoster = (XMPPRoster) obj;

            if ( this.jid.equals( tempRoster.getJid() ) )
            {
                equals = true;
            }
        }
        return equals;
    }
}
