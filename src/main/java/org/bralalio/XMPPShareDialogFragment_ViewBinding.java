/*
 * Binds four views from a dialog layout onto the fields of an XMPPShareDialogFragment, and later
 * clears them. The constructor fills the fields from the given root view, and unbind nulls them
 * and drops the target, so each binding can be unbound only once.
 */
package org.bralalio;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class XMPPShareDialogFragment_ViewBinding<T extends XMPPShareDialogFragment> implements Unbinder {
  protected T target;

  @UiThread
  public XMPPShareDialogFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws, with a message naming the field, if the id is missing from source or the
    // view is not of the stated class, so after construction none of the four fields is null.
    target.mSelectedContact = Utils.findRequiredViewAsType(source, R.id.btn_select_contact, "field 'mSelectedContact'", TextView.class);
    target.mSendButton = Utils.findRequiredViewAsType(source, R.id.btn_send, "field 'mSendButton'", TextView.class);
    target.mMessage = Utils.findRequiredViewAsType(source, R.id.message, "field 'mMessage'", EditText.class);
    target.mFileThumbnailLayout = Utils.findRequiredViewAsType(source, R.id.file_thumbnail_layout, "field 'mFileThumbnailLayout'", FrameLayout.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mSelectedContact = null;
    target.mSendButton = null;
    target.mMessage = null;
    target.mFileThumbnailLayout = null;

    this.target = null;
  }
}
