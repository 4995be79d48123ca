/*
 * Feeds an ExpandableListView from a list snapshot of a TreeMap's groups, rebuilt by
 * reLoadGroupList. Every notifyDataSetChanged reloads both unread counter maps for the current
 * profile before the list redraws, so the counts and the groups stay in step. Children come in two
 * view types, so a recycled view is only reused for a row of the same kind. Roster rows load their
 * avatars through Glide with the XMPPRoster as the model.
 */
package org.bralalio.xmpp;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bralalio.ProfileManager;
import org.bralalio.R;
import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.model.XMPPConference;
import org.bralalio.xmpp.model.XMPPContactBase;
import org.bralalio.xmpp.model.XMPPGroup;
import org.bralalio.xmpp.model.XMPPRoster;
import org.jxmpp.util.XmppStringUtils;

/**
 * The chat list: roster and conference groups in the key order of the map, each child with its
 * unread message count. Roster rows show avatar, name and presence; conference rows the room name.
 */
public class XMPPRosterAdapter extends BaseExpandableListAdapter {
	private static final int CHILD_TYPE_ROSTER = 0;
	private static final int CHILD_TYPE_CONFERENCE = 1;

	private final Activity mContext;
	/**
	 * Built once with a placeholder and no animation, so each row only adds load and into.
	 */
	private final DrawableRequestBuilder<XMPPRoster> mGlideBuilder;
	private List<XMPPGroup> mGroupList;
	private HashMap<String, Integer> mUnreadCounters;
	private HashMap<String, Integer> mConferenceUnreadCounters;

	public XMPPRosterAdapter(Activity context, TreeMap<String, XMPPGroup> groups) {
		mContext = context;
		mGlideBuilder = Glide
				.with(context)
				.from(XMPPRoster.class)
				.dontAnimate()
				.placeholder(R.drawable.icon_avatar_default);
		// This goes through notifyDataSetChanged, so the counter maps are filled before the first
		// draw.
		reLoadGroupList(groups);
	}

	public void reLoadGroupList(TreeMap<String, XMPPGroup> groups) {
		// A copy of the values in key order. Later changes to the map show only after the next
		// reLoadGroupList.
		mGroupList = new ArrayList<>(groups.values());
		notifyDataSetChanged();
	}

	/**
	 * The unread counters are read again from the database on every change.
	 */
	@Override
	public void notifyDataSetChanged() {
		// Both maps are replaced as a whole, on the calling thread, each time the data changes.
		int profileId = ProfileManager.getInstance(mContext).getCurrentProfile().profileId;
		mUnreadCounters = XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().getUnreadMessageCounters(profileId);
		mConferenceUnreadCounters = XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().getConferenceUnreadMessageCounters(profileId);
		super.notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return mGroupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mGroupList.get(groupPosition).getGroupChild().size();
	}

	@Override
	public XMPPGroup getGroup(int groupPosition) {
		return mGroupList.get(groupPosition);
	}

	@Override
	public XMPPContactBase getChild(int groupPosition, int childPosition) {
		return mGroupList.get(groupPosition).getGroupChild().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions and hasStableIds is false, so the list keeps no row identity
		// across data changes.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public int getChildTypeCount() {
		// Must match the two child type constants, which run from 0 as the recycler needs.
		return 2;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return getChild(groupPosition, childPosition).getType() == XMPPContactBase.Type.CONFERENCE
				? CHILD_TYPE_CONFERENCE : CHILD_TYPE_ROSTER;
	}

	/**
	 * Contacts without a group are listed under the "no group" name the add dialog uses.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(R.layout.xmpp_chat_list_group_item, parent, false);
		}
		XMPPGroup group = getGroup(groupPosition);
		String name = group.getGroupName();
		// A conference group always shows the fixed groups title, whatever name it stores.
		if (group.getType() == XMPPContactBase.Type.CONFERENCE) {
			name = mContext.getString(R.string.groups);
		} else if (name == null || name.isEmpty()) {
			name = mContext.getString(R.string.pref_linphone_friend_title);
		}
		TextView item = (TextView) convertView.findViewById(R.id.xmpp_chat_contact_group);
		item.setTypeface(null, Typeface.BOLD);
		item.setText(name);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		XMPPContactBase child = getChild(groupPosition, childPosition);
		// The type picks both the layout and the cast below. A conference child must be an
		// XMPPConference, and any other child must be an XMPPRoster.
		if (getChildType(groupPosition, childPosition) == CHILD_TYPE_CONFERENCE) {
			if (convertView == null) {
				convertView = mContext.getLayoutInflater().inflate(R.layout.xmpp_chat_list_conference_item, parent, false);
			}
			XMPPConference conference = (XMPPConference) child;
			((TextView) convertView.findViewById(R.id.xmpp_conference_name)).setText(conference.getRoomName());
			setUnreadCount((TextView) convertView.findViewById(R.id.xmpp_conference_unreadmessage),
					mConferenceUnreadCounters, conference.getRoomJID());
		} else {
			if (convertView == null) {
				convertView = mContext.getLayoutInflater().inflate(R.layout.xmpp_chat_list_roster_item, parent, false);
			}
			XMPPRoster roster = (XMPPRoster) child;
			CircleImageView icon = (CircleImageView) convertView.findViewById(R.id.xmpp_chatlist_item_icon);
			// The chat list reads the description when the row is opened.
			icon.setContentDescription(roster.getJid());
			// The roster itself is the load model, so the request needs a Glide loader for
			// XMPPRoster. The placeholder shows until the load is done.
			mGlideBuilder.load(roster).into(icon);
			((TextView) convertView.findViewById(R.id.xmpp_chatlist_item_name)).setText(roster.getAlias());
			((TextView) convertView.findViewById(R.id.xmpp_chatlist_item_status)).setText(getStatusText(roster.getStatusMode()));
			setUnreadCount((TextView) convertView.findViewById(R.id.xmpp_chatlist_item_unread),
					mUnreadCounters, roster.getJid());
		}
		return convertView;
	}

	/**
	 * The presence icon followed by its text. Pending subscriptions show the icon only.
	 */
	private Spanned getStatusText(int statusMode) {
		// statusMode is an XMPPStatusMode ordinal. A value outside 0 to 6 throws
		// ArrayIndexOutOfBoundsException.
		XMPPStatusMode status = XMPPStatusMode.values()[statusMode];
		String text = (status == XMPPStatusMode.subscribe) ? "" : mContext.getString(status.getTextId());
		// The leading space is the slot the ImageSpan replaces at 0 to 1, so the icon comes before
		// the text. For subscribe the result is the icon alone.
		SpannableStringBuilder ssb = new SpannableStringBuilder(" " + text);
		ssb.setSpan(new ImageSpan(mContext, status.getDrawableId()), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ssb;
	}

	/**
	 * Counters are keyed by the message's JID, which for conferences carries the sender's nickname
	 * as resource, so all entries of the bare JID are added up. The view is hidden at zero.
	 */
	private void setUnreadCount(TextView view, HashMap<String, Integer> counters, String jid) {
		int count = 0;
		// A null map counts as zero unread.
		if (counters != null) {
			for (Map.Entry<String, Integer> counter : counters.entrySet()) {
				// Compared with the row's JID ignoring case. For example, counters room@conf/a=2
				// and room@conf/b=3 give 5 for room@conf.
				if (XmppStringUtils.parseBareJid(counter.getKey()).equalsIgnoreCase(jid)) {
					count += counter.getValue();
				}
			}
		}
		view.setText(String.valueOf(count));
		// GONE rather than INVISIBLE, so the row's layout closes the gap.
		view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
