/*
 * Shows each roster entry's alias, JID and avatar; the avatar is loaded through an optional
 * ImageFetcher. On every bind the checkbox is set from mSelectedList first, and then a listener is
 * attached that adds or removes that row's JID.
 */
package org.bralalio.xmpp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.bralalio.R;
import org.bralalio.util.ImageFetcher;
import org.bralalio.xmpp.model.XMPPRoster;

/**
 * Checkable roster list. The row's checkbox is toggled by the list's item click; its state is
 * kept as the list of selected JIDs.
 */
public class XMPPRosterListAdapter extends BaseAdapter {
	private final Activity mContext;
	private final ArrayList<XMPPRoster> mRosterList;
	/**
	 * getSelectedList hands out this list itself, so a caller's changes alter the selection the
	 * rows show.
	 */
	private final ArrayList<String> mSelectedList = new ArrayList<>();
	private ImageFetcher mImageFetcher;

	public XMPPRosterListAdapter(Activity context, ArrayList<XMPPRoster> rosterList) {
		mContext = context;
		mRosterList = rosterList;
	}

	public void setImageFetcher(ImageFetcher imageFetcher) {
		mImageFetcher = imageFetcher;
	}

	/**
	 * The JIDs of the checked rows, in the order they were checked.
	 */
	public ArrayList<String> getSelectedList() {
		return mSelectedList;
	}

	@Override
	public int getCount() {
		return mRosterList.size();
	}

	@Override
	public Object getItem(int position) {
		return mRosterList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mContext.getLayoutInflater().inflate(R.layout.xmpp_roster_list_item, parent, false);
		}
		final XMPPRoster roster = mRosterList.get(position);
		((TextView) convertView.findViewById(R.id.name)).setText(roster.getAlias());
		((TextView) convertView.findViewById(R.id.xmpp_id)).setText(roster.getJid());
		if (mImageFetcher != null) {
			// loadImage records the view's latest JID, so a recycled row drops a late avatar meant
			// for its former entry.
			mImageFetcher.loadImage(roster.getJid(), (ImageView) convertView.findViewById(R.id.icon));
		}

		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
		// The listener is removed first, so restoring a recycled row's state changes no selection.
		checkBox.setOnCheckedChangeListener(null);
		// contains scans the list, so each bind takes time linear in the number of selected JIDs.
		checkBox.setChecked(mSelectedList.contains(roster.getJid()));
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Adds on check and removes the first equal entry on uncheck, so the list
					// keeps the order in which rows were checked.
					mSelectedList.add(roster.getJid());
				} else {
					mSelectedList.remove(roster.getJid());
				}
			}
		});
		return convertView;
	}
}
