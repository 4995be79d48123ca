/*
 * Shows the occupants of a conference room, one row with avatar, nickname and JID for each entry
 * of the array passed to the constructor. The array is held as given and counts as empty when
 * null. getView reuses recycled rows through a view holder kept in the tag. Avatars load only once
 * an ImageFetcher has been supplied through setImageFetcher.
 */
package org.bralalio.xmpp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.bralalio.R;
import org.bralalio.util.ImageFetcher;
import org.jivesoftware.smackx.muc.Occupant;
import org.jxmpp.util.XmppStringUtils;

public class XMPPConferenceParticipantListAdapter extends BaseAdapter{
	private ImageFetcher mImageFetcher;
	private Activity mContext;
	private Occupant[] mOccupantArray;
	
	public XMPPConferenceParticipantListAdapter(Activity _context, Occupant[] _occupantArray){
		mContext = _context;
		mOccupantArray = _occupantArray;
	}
	
	@Override
	public int getCount() {
		return (mOccupantArray == null? 0:mOccupantArray.length);
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null rather than throwing; negative positions are not
		// checked.
		if (mOccupantArray == null || (position >= mOccupantArray.length))
            return null;
        else
            return mOccupantArray[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View contentView = null;		
		// With no occupants nothing is inflated, and contentView stays null.
		if (getCount() == 0) {

        } else {
                LayoutInflater li = mContext.getLayoutInflater();

                XMPPConferenceParticipantViewHolder holder;
        
                if (convertView == null) {
                	contentView = li.inflate(R.layout.xmpp_conference_participant_list_item, parent, false);
                	holder = new XMPPConferenceParticipantViewHolder(contentView);
            		contentView.setTag(holder);
                } else {
                	contentView = convertView;
                	holder = (XMPPConferenceParticipantViewHolder) contentView.getTag();
                }
    
                Occupant occupant = (Occupant) getItem(position);
                // Avatars load only after setImageFetcher has been called, and only where the room
                // shows the real JID. Otherwise the icon keeps whatever the layout or a recycled row shows.
                if (mImageFetcher != null && occupant.getJid() != null) {
                	// Load the contact into the avatar holder
            		mImageFetcher.loadImage(XmppStringUtils.parseBareJid(occupant.getJid()), holder.mIcon);
                }
                // A null nickname becomes an empty string so that a recycled row does not keep an
                // old name.
                holder.mName.setText((occupant.getNick() == null? "" : occupant.getNick()));
                // The JID line is empty when the room hides real JIDs, since TextView shows null
                // as empty text.
                holder.mJid.setText(occupant.getJid());
        }	
		return contentView;
	}
	
	/**
	 * Can be called after the adapter is attached. Rows drawn before that keep their icon until
	 * they are bound again.
	 */
	public void setImageFetcher(ImageFetcher imageFetcher) {
		mImageFetcher = imageFetcher;
	}
	
	class XMPPConferenceParticipantViewHolder {
		public ImageView mIcon;
		public TextView	 mJid;
		public TextView  mName;

		public XMPPConferenceParticipantViewHolder(View v) {
			mIcon 	= (ImageView) v.findViewById(R.id.icon);
			mJid 	= (TextView) v.findViewById(R.id.xmpp_id);
			mName	= (TextView) v.findViewById(R.id.name);
			
		}
	}
}
