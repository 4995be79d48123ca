/*
 * Binds views once, at construction: it finds two views under the source root and writes them into
 * the target's fields. unbind clears those fields and the stored target, so it can run only once.
 * The binding is expected to be created and cleared on the UI thread.
 */
package org.bralalio.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import org.bralalio.R;

/**
 * Binds the content frame and the progress bar of MessageEntryContentView. Neither view gets a
 * listener, so unbind only clears fields.
 */
public class MessageEntryContentView_ViewBinding<T extends MessageEntryContentView> implements Unbinder {
  protected T target;

  @UiThread
  public MessageEntryContentView_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException, with the quoted field name in its
    // message, when the view is missing or has another type.
    target.mMessageContentFrame = Utils.findRequiredViewAsType(source, R.id.message_content_frame, "field 'mMessageContentFrame'", FrameLayout.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind fails here, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mMessageContentFrame = null;
    target.mProgressBar = null;

    this.target = null;
  }
}
