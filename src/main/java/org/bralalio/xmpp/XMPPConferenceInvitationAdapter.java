/*
 * Feeds a list view with pending conference invitations, one row per invitation showing the room
 * and the inviter. The adapter keeps its own copy of the invitations. The constructor fills it,
 * and reloadConferenceInvitations replaces it and then tells the single registered observer to
 * redraw. getView inflates a row only when no recycled view is given, and it keeps the looked-up
 * child views in a holder stored as the view's tag, so recycled rows skip the findViewById
 * lookups.
 */
package org.bralalio.xmpp;

import android.database.DataSetObserver;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.bralalio.BralalioManager;
import org.bralalio.R;

public class XMPPConferenceInvitationAdapter implements ListAdapter {
	private FragmentActivity mContext;
	/**
	 * Holds a copy of the caller's list. Later changes to the caller's list are not seen until
	 * reloadConferenceInvitations is called.
	 */
	private List<BralalioManager.ConferenceInvitationInfo> mConferenceInvitations = new ArrayList<BralalioManager.ConferenceInvitationInfo>();
	/**
	 * Only one observer is held at a time, unlike adapters that keep a list of them.
	 */
	private DataSetObserver mDataSetObserver;

	public XMPPConferenceInvitationAdapter(FragmentActivity context, List<BralalioManager.ConferenceInvitationInfo> conferenceInvitations) {
		mContext = context;
		if (conferenceInvitations != null)
			mConferenceInvitations.addAll(conferenceInvitations);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// A new registration replaces the old observer, and the old one is told its data is
		// invalid first.
		if (mDataSetObserver != null) {
			mDataSetObserver.onInvalidated();
		}

		mDataSetObserver = observer;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Clears the field only when the given observer is the current one, so unregistering an
		// already replaced observer does nothing.
		if (mDataSetObserver == observer) {
			mDataSetObserver = null;
		}
	}

	@Override
	public int getCount() {
		return mConferenceInvitations.size();
	}

	@Override
	public Object getItem(int position) {
		return mConferenceInvitations.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = mContext.getLayoutInflater();
		XMPPConferenceInvitationViewHolder viewHolder;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.xmpp_chat_list_conference_invitation_item, parent, false);
			viewHolder = new XMPPConferenceInvitationViewHolder(convertView);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (XMPPConferenceInvitationViewHolder) convertView.getTag();
		}

		BralalioManager.ConferenceInvitationInfo conferenceInvitationInfo = (BralalioManager.ConferenceInvitationInfo) getItem(position);
		// A null entry leaves the row showing whatever a recycled view held before.
		if (conferenceInvitationInfo != null) {
			viewHolder.mTVConferenceName.setText(conferenceInvitationInfo.ROOM);
			viewHolder.mTVInviter.setText(conferenceInvitationInfo.INVITER);
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return mConferenceInvitations.isEmpty();
	}

	class XMPPConferenceInvitationViewHolder {
		public ImageView mIVContactIcon;
		public TextView	 mTVConferenceName;
		public TextView  mTVInviter;

		public XMPPConferenceInvitationViewHolder(View view) {
			mIVContactIcon 	  = (ImageView) view.findViewById(R.id.xmpp_conference_invitation_icon);
			mTVConferenceName = (TextView) view.findViewById(R.id.xmpp_conference_invitation_name);
			mTVInviter		  = (TextView) view.findViewById(R.id.xmpp_conference_invitation_inviter);
		}
	}
	
	/**
	 * Replaces all invitations at once. The list passed here must not be null, because addAll
	 * throws on null, unlike the constructor, which accepts null.
	 */
	public void reloadConferenceInvitations(List<BralalioManager.ConferenceInvitationInfo> conferenceInvitations) {
		mConferenceInvitations.clear();
		mConferenceInvitations.addAll(conferenceInvitations);
		if (mDataSetObserver != null)
			mDataSetObserver.onChanged();
	}
}
