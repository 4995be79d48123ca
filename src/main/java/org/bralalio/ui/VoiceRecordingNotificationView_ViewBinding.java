/*
 * Finds the icon and text views of a VoiceRecordingNotificationView by id, checks their types and
 * stores them in the target's fields. No listeners are attached, so unbind only clears both fields
 * and the target.
 */
package org.bralalio.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import org.bralalio.R;

public class VoiceRecordingNotificationView_ViewBinding<T extends VoiceRecordingNotificationView> implements Unbinder {
  protected T target;

  @UiThread
  public VoiceRecordingNotificationView_ViewBinding(T target, View source) {
    this.target = target;

    target.mImageNotificationIcon = Utils.findRequiredViewAsType(source, R.id.image_notification_icon, "field 'mImageNotificationIcon'", ImageView.class);
    target.mTextNotificationContent = Utils.findRequiredViewAsType(source, R.id.text_notification_content, "field 'mTextNotificationContent'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one nulls target at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mImageNotificationIcon = null;
    target.mTextNotificationContent = null;

    this.target = null;
  }
}
