/*
 * Finds the child views of a MessageSendingView by id, checks each one's type and stores it in the
 * target's fields. It also attaches listeners that pass editor actions and clicks to the target's
 * methods. Each view that gets a listener is also kept in a field of its own so that unbind can
 * detach it. unbind clears the target's fields and listeners and can succeed only once. A second
 * call throws IllegalStateException.
 */
package org.bralalio.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import org.bralalio.R;

public class MessageSendingView_ViewBinding<T extends MessageSendingView> implements Unbinder {
  /**
   * Becomes null after unbind, which is how a repeated unbind is detected.
   */
  protected T target;

  /**
   * This field and the six below hold the views that received listeners, for unbind to detach;
   * only the constructor sets them.
   */
  private View view2131624527;

  private View view2131624523;

  private View view2131624525;

  private View view2131624464;

  private View view2131624465;

  private View view2131624462;

  private View view2131624463;

  @UiThread
  public MessageSendingView_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with an exception quoting the description string when the id is
    // absent or the view has the wrong type.
    target.mButtonSendMessage = Utils.findRequiredViewAsType(source, R.id.xmpp_chat_button_send, "field 'mButtonSendMessage'", Button.class);
    // A view that is both a field and a listener source is looked up once, then cast with
    // castView.
    view = Utils.findRequiredView(source, R.id.xmpp_chat_text, "field 'mTextMessage' and method 'sendMessageFromAction'");
    target.mTextMessage = Utils.castView(view, R.id.xmpp_chat_text, "field 'mTextMessage'", EditText.class);
    view2131624527 = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // Only the action id is passed on, and the returned boolean tells the framework whether
        // the action was handled.
        return target.sendMessageFromAction(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_send_options, "field 'mButtonChatOptions' and method 'touchChatOptions'");
    target.mButtonChatOptions = Utils.castView(view, R.id.btn_send_options, "field 'mButtonChatOptions'", ImageView.class);
    view2131624523 = view;
    // DebouncingOnClickListener drops a click that arrives before the re-enable posted after the
    // previous debounced click has run, so a quick double tap calls touchChatOptions once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.touchChatOptions();
      }
    });
    target.mLayoutChatOptions = Utils.findRequiredViewAsType(source, R.id.chat_options_wrapper, "field 'mLayoutChatOptions'", TableLayout.class);
    view = Utils.findRequiredView(source, R.id.button_to_exchange_keyboard_voice, "field 'mButtonExchangeKeyboardVoice' and method 'exchangeKeyboardVoice'");
    target.mButtonExchangeKeyboardVoice = Utils.castView(view, R.id.button_to_exchange_keyboard_voice, "field 'mButtonExchangeKeyboardVoice'", ImageView.class);
    view2131624525 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.exchangeKeyboardVoice();
      }
    });
    // Like the send button, the record button gets no listener here; MessageSendingView attaches
    // both in setupViews.
    target.mButtonRecordVoice = Utils.findRequiredViewAsType(source, R.id.button_to_record_voice, "field 'mButtonRecordVoice'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_send_photo, "field 'mButtonSendPhoto' and method 'sendPhoto'");
    target.mButtonSendPhoto = Utils.castView(view, R.id.btn_send_photo, "field 'mButtonSendPhoto'", TextView.class);
    view2131624464 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendPhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_send_location, "field 'mButtonSendLocation' and method 'sendLocationMessage'");
    target.mButtonSendLocation = Utils.castView(view, R.id.btn_send_location, "field 'mButtonSendLocation'", TextView.class);
    view2131624465 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendLocationMessage();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_send_camera_photo, "field 'mButtonSendCameraPhoto' and method 'sendCameraPhoto'");
    target.mButtonSendCameraPhoto = Utils.castView(view, R.id.btn_send_camera_photo, "field 'mButtonSendCameraPhoto'", TextView.class);
    view2131624462 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendCameraPhoto();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_send_camera_video, "field 'mButtonSendCameraVideo' and method 'sendCameraVideo'");
    target.mButtonSendCameraVideo = Utils.castView(view, R.id.btn_send_camera_video, "field 'mButtonSendCameraVideo'", TextView.class);
    view2131624463 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendCameraVideo();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mButtonSendMessage = null;
    target.mTextMessage = null;
    target.mButtonChatOptions = null;
    target.mLayoutChatOptions = null;
    target.mButtonExchangeKeyboardVoice = null;
    target.mButtonRecordVoice = null;
    target.mButtonSendPhoto = null;
    target.mButtonSendLocation = null;
    target.mButtonSendCameraPhoto = null;
    target.mButtonSendCameraVideo = null;

    ((TextView) view2131624527).setOnEditorActionListener(null);
    view2131624527 = null;
    view2131624523.setOnClickListener(null);
    view2131624523 = null;
    view2131624525.setOnClickListener(null);
    view2131624525 = null;
    view2131624464.setOnClickListener(null);
    view2131624464 = null;
    view2131624465.setOnClickListener(null);
    view2131624465 = null;
    view2131624462.setOnClickListener(null);
    view2131624462 = null;
    view2131624463.setOnClickListener(null);
    view2131624463 = null;

    // Cleared last, so the whole unbind runs only once.
    this.target = null;
  }
}
