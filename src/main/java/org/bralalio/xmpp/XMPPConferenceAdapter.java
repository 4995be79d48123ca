/*
 * Shows the user's conference rooms as a single expandable group whose header reads the groups
 * label with the room count, and each child row shows one room name. The adapter holds the list
 * passed to its constructor and refreshes it in place through reloadConferenceList, which then
 * notifies the list view. Child rows are recycled through a view holder kept in the view tag.
 */
package org.bralalio.xmpp;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bralalio.ProfileManager;
import org.bralalio.R;
import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.model.XMPPConference;

public class XMPPConferenceAdapter extends BaseExpandableListAdapter implements DialogInterface.OnClickListener {

    private FragmentActivity context;
    private ArrayList<XMPPConference> conference;
    private HashMap<String, Integer> mUnreadCounter;

    public XMPPConferenceAdapter(FragmentActivity _context, ArrayList<XMPPConference> _conference) {
        context = _context;
        conference = _conference;
    }

    /**
     * One header group exists while there is at least one room; a null or empty list shows
     * nothing.
     */
    @Override
    public int getGroupCount() {
        if (conference != null && conference.size() > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Every room belongs to the single group, so groupPosition is not consulted.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if (conference != null && conference.size() > 0) {
            return conference.size();
        } else {
            return 0;
        }
    }

    /**
     * The header has no backing object; its view is built from the room count alone.
     */
    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return conference.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.xmpp_chat_list_group_item, parent, false);
        }
        TextView item = (TextView) convertView.findViewById(R.id.xmpp_chat_contact_group);
        item.setTypeface(null, Typeface.BOLD);
        // E.g. with three rooms the header shows the groups label followed by "(3)".
        item.setText(context.getResources().getString(R.string.groups) + "(" + getChildrenCount(0) + ")");

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final XMPPConference child = (XMPPConference) getChild(groupPosition, childPosition);
        final XMPPConferenceViewHolder viewHolder;
        LayoutInflater inflater = context.getLayoutInflater();

        // Inflates a row and tags it with a holder only when nothing is recycled; a recycled row
        // reuses its holder, and only the room name is bound again.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.xmpp_chat_list_conference_item, parent, false);
            viewHolder = new XMPPConferenceViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (XMPPConferenceViewHolder) convertView.getTag();
        }

        viewHolder.mTVConferenceRoom.setText(child.getRoomName());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Asks the message DAO for per-room unread counters scoped to the current profile's id.
     */
    private HashMap<String, Integer> getUnreadMessagesCount() {

        return XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().getConferenceUnreadMessageCounters(ProfileManager.getInstance(context).getCurrentProfile().profileId);
    }

    /**
     * Refills the same list instance the adapter was created with, so the contents of the
     * constructor argument change too, then redraws.
     */
    public void reloadConferenceList(List<XMPPConference> conferenceList) {
        conference.clear();
        conference.addAll(conferenceList);

        notifyDataSetChanged();
    }

    /**
     * Caches the icon, room-name and unread-count views found in a conference row.
     */
    class XMPPConferenceViewHolder {

        public ImageView mIVIcon;
        public TextView mTVConferenceRoom;
        public TextView mTVUnreadMessages;

        public XMPPConferenceViewHolder(View v) {
            mIVIcon = (ImageView) v.findViewById(R.id.xmpp_conference_item_icon);
            mTVConferenceRoom = (TextView) v.findViewById(R.id.xmpp_conference_name);
            mTVUnreadMessages = (TextView) v.findViewById(R.id.xmpp_conference_unreadmessage);

        }
    }

}
