package org.bralalio.xmpp.DAO;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.bralalio.xmpp.model.XMPPConference;
import org.bralalio.xmpp.model.XMPPContactBase;
import org.bralalio.xmpp.model.XMPPGroup;
import org.bralalio.xmpp.model.XMPPRoster;

import timber.log.Timber;

/**
 * Provide functions of getting the groups of the contacts
 */
public class XMPPGroupDAO
{
	private static final String ROSTER_TABLE_NAME = "contact";
	
	private static XMPPGroupDAO instance;
	public static final XMPPGroupDAO getInstance(){
		// The constructor stores itself in instance, so only the first call creates an object.
		return instance == null ?new XMPPGroupDAO():instance;
	}
	
	private XMPPGroupDAO(){
		instance = this;
	}
	
	/**
	 * Get All Group with Rosters information
	 * Getting XMPPGROUP name List firstly and using this list as the reference to
	 * search all rosters and add them to the XMPPGroup
	 * @return the groups, or null if there is none
	 */
	public List<XMPPGroup> getAllXMPPGroups(int profileId){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		List<XMPPGroup> groups = new ArrayList<XMPPGroup>();
		// DESC applies to contact_group only; type is sorted ascending.
		Cursor c = db.query(ROSTER_TABLE_NAME, new String[]{"type","contact_group"},
				"profileid" + " = " + Integer.toString(profileId), null,"type"+", " + "contact_group", 
				null,"type"+", " +"contact_group"+" DESC");

		while(c.moveToNext())
		{
			try{
				String groupName = c.getString(c.getColumnIndex("contact_group"));
				int type = c.getInt(c.getColumnIndex("type"));
				//System group goes to the top of the list
				if(type==XMPPContactBase.Type.SYSTEM.ordinal())
					groups.add(0,getXMPPGroupByTypeAndName(type, groupName, profileId));
				else
					groups.add(getXMPPGroupByTypeAndName(type, groupName, profileId));
			}
			catch(SQLException e)
			{
				Timber.e("get XMPPRoster groupName list %s", e.getMessage());
			}
			catch(IndexOutOfBoundsException e)
			{
				Timber.e("XMPP Group out of bound \n %s",e.getMessage());
			}
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();

		// Callers get null rather than an empty list.
		if(groups.size()==0)
			groups = null;
		return groups;
	}
	
	/**
	 * Get All Group with Rosters information, keyed by type and group name
	 * Getting XMPPGROUP name List firstly and using this list as the reference to
	 * search all rosters and add them to the XMPPGroup
	 * The conference group is added when there are conferences
	 * @return the groups, or null if there is none
	 */
	public TreeMap<String, XMPPGroup> getXMPPFriendGroupTreeMap(int profileId){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Conferences are fetched separately and added after the roster groups, and only when
		// there is at least one.
		ArrayList<XMPPConference> conferenceList = XMPPConferenceDAO.getInstance().getConferences(profileId);
		TreeMap<String, XMPPGroup> xmppFriendGroups = new TreeMap<String, XMPPGroup>();
		Cursor c = db.query(ROSTER_TABLE_NAME, new String[]{"type","contact_group"},
				"profileid"+" = " + Integer.toString(profileId), null,"type"+", " + "contact_group", 
				null,"type"+" ASC" + " , " +"contact_group");
		
		
		while(c.moveToNext())
		{
			try{
				String key = null;
				String groupName = c.getString(c.getColumnIndex("contact_group"));
				int type = c.getInt(c.getColumnIndex("type"));
				XMPPGroup tempGroup;
				/* Create key for XMPPGroup */
				switch (XMPPContactBase.Type.values()[type]) {
				case NORMAL_CHAT:
					// Normal groups are keyed by type ordinal plus name, e.g. ordinal 0 and
					// "Friends" give "0Friends". TreeMap orders these keys as strings, not
					// numbers.
					key = type+groupName;
					break;
				case SUBSCRIBING:
					// Every subscribing row maps to one key, so a later group of this type
					// replaces an earlier one in the map.
					key = type+"subscribing";
					break;
				case SYSTEM:
					key = type+"system";
					break;
				default:
					break;
				}
				tempGroup = getXMPPGroupByTypeAndName(type, groupName, profileId);
				/* Add XMPPGroup to map */
				if(tempGroup!=null)
					xmppFriendGroups.put(key, tempGroup);
			}
			catch(SQLException e)
			{
				Timber.e("get XMPPRoster groupName list %s", e.getMessage());
			}
			catch(IndexOutOfBoundsException e)
			{
				Timber.e("XMPP Group out of bound \n %s",e.getMessage());
			}
		}
		c.close();
		
		//add conference group
		if(conferenceList!=null && conferenceList.size()>0){
			XMPPGroup xmppConferenceGroup = new XMPPGroup(XMPPContactBase.Type.CONFERENCE, "conference");
			xmppConferenceGroup.setGroupChild(conferenceList);
			xmppFriendGroups.put(xmppConferenceGroup.getKey(), xmppConferenceGroup);
		}
		
		DatabaseManager.getInstance().closeDatabase();
		if(xmppFriendGroups.keySet().size()<=0)
			xmppFriendGroups = null;
		return xmppFriendGroups;
	}
	
	/**
	 * Getting XMPPGROUP name List
	 * @return the groups without rosters, or null if there is none
	 */
	public List<XMPPGroup> getAllXMPPGroupName(int profileId){
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		List<XMPPGroup> groups = new ArrayList<XMPPGroup>();
		// Grouping by contact_group alone gives one entry per name, even when that name exists
		// under several types.
		Cursor c = db.query(ROSTER_TABLE_NAME, new String[]{"type","contact_group"},
				"profileid" + " = " + Integer.toString(profileId), null, "contact_group", 
				null,"type"+", " +"contact_group"+" DESC");
		while(c.moveToNext())
		{
			try{
				String groupName = c.getString(c.getColumnIndex("contact_group"));
				int type = c.getInt(c.getColumnIndex("type"));
				groups.add(new XMPPGroup(type, groupName));
			}
			catch(SQLException e)
			{
				Timber.e("get XMPPRoster groupName list %s", e.getMessage());
			}
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		if(groups == null || groups.size()==0)
			groups = null;
		return groups;
	}
	
	/**
	 * Get XMPPGroup with rosters by parameters of XMPPGroup name and type,
	 * rosters ordered by last chat time
	 * @param groupType		ordinal of {@link XMPPContactBase.Type}
	 * @param groupName 	{@link String}
	 * @return the group, or null if it has no roster
	 */
	public XMPPGroup getXMPPGroupByTypeAndName(int groupType,String groupName, int profileId){		
		List<String> rosterIds = new LinkedList<String>();//roster ID List, prevent duplicated rid 
		List<XMPPRoster> rosters = new LinkedList<XMPPRoster>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// The outer join yields one row per chat entry, so a roster can appear several times.
		// Sorting by time DESC puts its latest chat first. SQLite sorts NULL times last, so
		// rosters with no chat come after those with chats, ordered by alias.
		Cursor c = db.query(ROSTER_TABLE_NAME + " r LEFT OUTER JOIN "+ "chat"+ " m ON (r."+"rid"+" = "+"m."+"rid"+" AND r."+"profileid"+" = "+"m."+"profileid"+")", new String[]{
				"r."+"rid",
				"r."+"alias",
				"r."+"contact_group",
				"r."+"status_mode",
				"r."+"status_message",
				"r."+"enable",
				"r."+"type",
				"m."+"time"
		}, 
		"r."+"type"+ "="+groupType+" AND " + "r."+"contact_group" + " LIKE ?"+ " AND "+"r."+"profileid"+" = "+Integer.toString(profileId), new String[]{String.valueOf(groupName)}, null, null,"m."+"time"+" DESC, "+"r."+"alias"+" ASC");

		while(c.moveToNext())
		{
			try{
				String id = c.getString(c.getColumnIndex("rid"));			
				// Only the first row per rid is kept, which is the one with the newest chat time.
				// This keeps each roster once and preserves the recency order.
				if(!rosterIds.contains(id))
				{
					String alias = c.getString(c.getColumnIndex("alias"));
					String group = c.getString(c.getColumnIndex("contact_group"));
					int statusMode = c.getInt(c.getColumnIndex("status_mode"));
					String statusMessage = c.getString(c.getColumnIndex("status_message"));
					int enable = c.getInt(c.getColumnIndex("enable"));
					int type = c.getInt(c.getColumnIndex("type"));
					XMPPRoster temp = new XMPPRoster(id, alias, statusMode, statusMessage, group, (enable == XMPPRosterConstants.ENABLE_ROSTER),type);
					rosterIds.add(id);
					rosters.add(temp);
				}
				
			}
			catch(SQLException e)
			{
				Timber.e("Get Roster List from Database \n %s", e.getMessage());
			}
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return rosters!=null&&rosters.size()>0? new XMPPGroup(groupName, rosters, groupType):null;
	}
		
	
	public List<String> getListOfDefaultGroupName(int profileId) {
		List<String> groups = new ArrayList<String>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor c = db.query(ROSTER_TABLE_NAME, new String[] { "contact_group" },"type"+"="+XMPPContactBase.Type.NORMAL_CHAT.ordinal()+" AND " +"profileid"+" = " + Integer.toString(profileId),							
													null, "contact_group", null, "type");
		while (c.moveToNext()) {
			try {
				String groupName = c.getString(c.getColumnIndex("contact_group"));
				// Empty group names are left out of the result.
				if (groupName.length() > 0)
					groups.add(groupName);
			} catch (SQLException e) {
				Timber.e("get XMPPRoster groupName list \n %s",e.getMessage());
			}
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return groups;
	}
	
	/**
	 * Get XMPPGroup with rosters by parameter of XMPPGroup name
	 * @param groupName 	{@link String}
	 * @return the group, or null if it has no roster
	 */
	public XMPPGroup getXMPPGroupByGroupName(String groupName, int profileId){		
		List<XMPPRoster> rosters = new ArrayList<XMPPRoster>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// This fetches every column and, unlike the join query, does no rid de-duplication or
		// ordering.
		Cursor c = db.query(ROSTER_TABLE_NAME, null, "contact_group" + " LIKE ?"+ " AND "+"profileid"+" = "+Integer.toString(profileId), new String[]{String.valueOf(groupName)}, null, null, null);
		while(c.moveToNext())
		{
			try{
				String id = c.getString(c.getColumnIndex("rid"));
				String alias = c.getString(c.getColumnIndex("alias"));
				String group = c.getString(c.getColumnIndex("contact_group"));
				int statusMode = c.getInt(c.getColumnIndex("status_mode"));
				String statusMessage = c.getString(c.getColumnIndex("status_message"));
				int enable = c.getInt(c.getColumnIndex("enable"));
				int type = c.getInt(c.getColumnIndex("type"));
				XMPPRoster temp = new XMPPRoster(id, alias, statusMode, group, (enable == XMPPRosterConstants.ENABLE_ROSTER),type);
				rosters.add(temp);
			}
			catch(SQLException e)
			{
				Timber.e("Get Roster List from Database \n %s", e.getMessage());
			}
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return rosters!=null && rosters.size()>0 ? new XMPPGroup(groupName,rosters):null;
	}
}
