/*
 * Lists roster contacts with avatar, name and presence status, and each row carries a checkbox so
 * the user can pick several contacts. Selection is kept in two places: a boolean per position,
 * which restores the checkbox when a recycled row is bound, and a list of the chosen XMPPRoster
 * objects, which getSelectedContacts hands out. Tapping anywhere on the row toggles its checkbox
 * and updates both. Avatars come from one shared Glide request builder, so every row load reuses
 * the same placeholder and animation settings.
 */
package org.bralalio.xmpp;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.bralalio.R;
import org.bralalio.xmpp.model.XMPPRoster;

public class XMPPContactListAdapter extends BaseAdapter {
	private Activity mContext;
	private ArrayList<XMPPRoster> mContactList;
	/**
	 * Built once per adapter. Each load(contact) makes a new request from it, with the contact
	 * itself as the model.
	 */
	private final DrawableRequestBuilder<XMPPRoster> mGlideBuilder;
	/**
	 * One slot per contact present at construction time, indexed by position.
	 */
	private final boolean[] mCheckBoxState;
	private final List<XMPPRoster> mSelectedContact;
	
	public XMPPContactListAdapter(Activity context, ArrayList<XMPPRoster> contactList){
		mContext = context;
		mContactList = contactList;
		mGlideBuilder = Glide
				.with(context)
				.from(XMPPRoster.class)
				.dontAnimate()
				.placeholder(R.drawable.icon_avatar_default);
		mSelectedContact = new ArrayList<XMPPRoster>();
		mCheckBoxState = new boolean[mContactList.size()];
	}
	
	public List<XMPPRoster> getSelectedContacts() {
		// Returns the live list rather than a copy, so it changes as the user taps rows.
		return mSelectedContact;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (getCount() == 0) {
            return null;
        } else {
            // If we don't have a View that we can reuse create one and setup it's ViewHolder
            if (convertView == null) {
                LayoutInflater li = mContext.getLayoutInflater();
                convertView = li.inflate(R.layout.xmpp_contact_list_item, parent, false);
                XMPPContactViewHolder viewHolder = new XMPPContactViewHolder(convertView);
                convertView.setTag(viewHolder);
            }

            // We can now be sure that our View has a ViewHolder
            // So we will update it
            final XMPPContactViewHolder holder = (XMPPContactViewHolder) convertView.getTag();
            // Captured as final for the click listener. The listener is replaced on every bind, so
            // a recycled row always acts on its current position.
            final int index = position;
            final XMPPRoster contact = (XMPPRoster) getItem(index);

            // Bind the contact's name, status and avatar
            holder.mName.setText(contact.getAlias());
            holder.mStatus.setText(getStatusText(mContext, contact.getStatusMode()));
            // The default avatar shows until the image loads, and dontAnimate keeps recycled rows
            // from fading between avatars.
            mGlideBuilder.load(contact).into(holder.mIcon);

            // Check the checkbox itself
            holder.mCheckbox.setChecked(mCheckBoxState[index]);

            // ..but also make the whole row clickable
            holder.mItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posting defers the toggle to a later pass of the UI message queue instead of
                    // running it inside the click callback.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            holder.mCheckbox.toggle();
                            boolean isChecked = holder.mCheckbox.isChecked();
                            // Writes the state back by position so that it survives recycling. The
                            // contact is added to the selection list on each check and removed on
                            // each uncheck.
                            mCheckBoxState[index] = isChecked;
                            if (isChecked)
                                mSelectedContact.add(contact);
                            else
                                mSelectedContact.remove(contact);
                        }
                    });
                }
            });
        }

        return convertView;
	}
	
	@Override
	public int getCount() {
		return (mContactList == null ?  0 : mContactList.size());
	}

	@Override
	public Object getItem(int position) {
		// Only a null list gives null; an out-of-range position throws from ArrayList.get.
		return (mContactList == null ?  null : mContactList.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	private Spanned getStatusText(Context context, int statusMode) {
        SpannableStringBuilder ssb;
        String status = "";
        // statusMode is an ordinal of XMPPStatusMode. The subscribe mode gets no text, only its
        // icon.
        if (statusMode != XMPPStatusMode.subscribe.ordinal())
            status = context.getResources().getString(XMPPStatusMode.values()[statusMode].getTextId());
        // The leading space is where the icon span goes, so the status text starts at index 1.
        ssb = new SpannableStringBuilder(" " + status);

        //Status icon
        ssb.setSpan(new ImageSpan(context, XMPPStatusMode.values()[statusMode].getDrawableId()), 0, 1,
        		Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssb;
    }
	
	static class XMPPContactViewHolder {

		@BindView(R.id.icon_avatar) ImageView mIcon;
		@BindView(R.id.text_contact_status) TextView mStatus;
		@BindView(R.id.text_contact_name) TextView mName;
		@BindView(R.id.checkbox) CheckBox mCheckbox;
		@BindView(R.id.contact_item_layout) LinearLayout mItemLayout;
		
		XMPPContactViewHolder(View v) {
			// Fills the @BindView fields through the matching ViewBinding class for this holder.
			// The returned Unbinder is not kept.
			ButterKnife.bind(this, v);
		}
		
	}
}
