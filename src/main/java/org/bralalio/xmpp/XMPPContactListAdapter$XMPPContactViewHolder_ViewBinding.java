/*
 * Binds the views of a contact row to the fields of an XMPPContactListAdapter view holder and
 * releases them again. The constructor looks up each view by id. unbind sets every field and the
 * target back to null so that the row's views can be freed.
 */
package org.bralalio.xmpp;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import org.bralalio.R;

public class XMPPContactListAdapter$XMPPContactViewHolder_ViewBinding<T extends XMPPContactListAdapter.XMPPContactViewHolder>
		implements Unbinder {
	protected T target;

	@UiThread
	public XMPPContactListAdapter$XMPPContactViewHolder_ViewBinding(T target, View source) {
		this.target = target;

		// Throws if the id is missing from the row layout or belongs to a view of another type;
		// the quoted field name goes into the error message.
		target.mItemLayout = Utils.findRequiredViewAsType(source, R.id.contact_item_layout,
				"field 'mItemLayout'", LinearLayout.class);
		target.mCheckbox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'mCheckbox'",
				CheckBox.class);
		target.mIcon = Utils.findRequiredViewAsType(source, R.id.icon_avatar, "field 'mIcon'",
				ImageView.class);
		target.mStatus = Utils.findRequiredViewAsType(source, R.id.text_contact_status,
				"field 'mStatus'", TextView.class);
		target.mName = Utils.findRequiredViewAsType(source, R.id.text_contact_name, "field 'mName'",
				TextView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		// A second unbind call fails here because the first call cleared the target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.mItemLayout = null;
		target.mCheckbox = null;
		target.mIcon = null;
		target.mStatus = null;
		target.mName = null;

		this.target = null;
	}
}
