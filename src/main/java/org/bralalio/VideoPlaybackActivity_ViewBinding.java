/*
 * The constructor looks up R.id.video_view in the source view and stores it in the activity's
 * mVideoView field; unbind nulls that field and the target. Binding once and unbinding once is the
 * only valid sequence.
 */
package org.bralalio;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

/**
 * Butter Knife binding for VideoPlaybackActivity. ButterKnife.bind(activity) passes the window's
 * decor view as the source.
 */
public class VideoPlaybackActivity_ViewBinding<T extends VideoPlaybackActivity> implements Unbinder {
  protected T target;

  @UiThread
  public VideoPlaybackActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Throws if the view is missing or is not a VideoView, so the layout must contain this id.
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'mVideoView'", VideoView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target was nulled by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mVideoView = null;

    this.target = null;
  }
}
