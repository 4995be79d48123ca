/*
 * A chat input bar that inflates its own layout, binds its child views and reports each user
 * action to a MessageSendingListeners callback. Text goes out through the send button or the
 * keyboard's send action. A toggle swaps the text field for a hold-to-record voice button, and an
 * options button expands or collapses a panel of attachment buttons with a height animation.
 * Recording runs as a small state machine in mCurrentRecordStatus, which both the touch listener
 * and a delayed runnable on the shared Handler update.
 */
package org.bralalio.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnEditorAction;

import org.bralalio.R;

public class MessageSendingView extends LinearLayout {
    @BindView(R.id.xmpp_chat_button_send)
    Button mButtonSendMessage;

    @BindView(R.id.xmpp_chat_text)
    EditText mTextMessage;

    @BindView(R.id.btn_send_options)
    ImageView mButtonChatOptions;

    @BindView(R.id.button_to_exchange_keyboard_voice)
    ImageView mButtonExchangeKeyboardVoice;

    @BindView(R.id.button_to_record_voice)
    TextView mButtonRecordVoice;

    @BindView(R.id.chat_options_wrapper)
    TableLayout mLayoutChatOptions;

    @BindView(R.id.btn_send_photo)
    TextView mButtonSendPhoto;

    @BindView(R.id.btn_send_location)
    TextView mButtonSendLocation;

    @BindView(R.id.btn_send_camera_photo)
    TextView mButtonSendCameraPhoto;

    @BindView(R.id.btn_send_camera_video)
    TextView mButtonSendCameraVideo;

    /**
     * Must be set through setMessageSendingListeners before the user touches the bar, because
     * every handler calls it directly.
     */
    MessageSendingListeners mListeners;

    /**
     * Null until the first press on the record button. ACTION_DOWN sets START, the delayed
     * runnable moves it to RECORDING, sliding toggles RECORDING and CANCELING, and a release
     * always leaves STOPPED.
     */
    RecordStatus mCurrentRecordStatus;

    /**
     * Created in the constructor, so it posts to the looper of the thread that built the view; it
     * carries the recording delay, the record button's re-enable and the options toggle.
     */
    Handler mHandler;

    /**
     * For one hold of the record button, onStartVoiceRecording comes once the hold reaches 500 ms,
     * then alternating onCanceling and onRecording as the finger slides, then exactly one of
     * onEndAndSendVoiceRecording or onCancelVoiceRecording on release. A shorter hold yields only
     * onCancelVoiceRecording.
     */
    public interface MessageSendingListeners{
        void onSendingMessage(String message);

        void onSendingLocationMessage();

        void onSendingPhoto();

        void onSendingCameraVideo();

        void onSendingCameraPhoto();

        void onStartVoiceRecording();

        void onRecording();

        void onEndAndSendVoiceRecording();

        void onCancelVoiceRecording();

        void onCanceling();
    }

    public enum RecordStatus{
        START,
        RECORDING,
        CANCELING,
        STOPPED,
        CANCELED;
    }

    /**
     * Fields are bound before setupViews because setupViews dereferences mButtonSendMessage and
     * mButtonRecordVoice.
     */
    public MessageSendingView(Context context, AttributeSet attrSet) {
        super(context, attrSet);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.xmpp_message_sending_view, this);

        ButterKnife.bind(this, view);

        mHandler = new Handler();

        setupViews();
    }

    public void setMessageSendingListeners(MessageSendingListeners listeners) {
        mListeners = listeners;
    }

    /**
     * Each of these setters takes a View visibility constant (VISIBLE, INVISIBLE or GONE) and
     * applies it to one option button.
     */
    public void setSendPhotoVisibility(int visibility) {
        mButtonSendPhoto.setVisibility(visibility);
    }

    public void setSendLocationVisibility(int visibility) {
        mButtonSendLocation.setVisibility(visibility);
    }

    public void setSendCameraPhotoVisibility(int visibility) {
        mButtonSendCameraPhoto.setVisibility(visibility);
    }

    /**
     * Only after this has run does a release send the recording instead of cancelling it.
     */
    Runnable startRecordingRunnable = new Runnable() {
        @Override
        public void run() {
            mListeners.onStartVoiceRecording();
            mCurrentRecordStatus = RecordStatus.RECORDING;
        }
    };

    private void setupViews() {
        mButtonSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        mButtonRecordVoice.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    mCurrentRecordStatus = RecordStatus.START;
                    v.setPressed(true);
                    // A tap shorter than 500 ms leaves the status at START, which the release
                    // branch treats as a cancel.
                    mHandler.postDelayed(startRecordingRunnable, 500);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // A gesture taken away by the system ends as a release above the button:
                    // the recording, started or pending, is cancelled.
                    mCurrentRecordStatus = RecordStatus.CANCELING;
                // ACTION_CANCEL falls through into this branch after setting CANCELING.
                case MotionEvent.ACTION_UP:
                    // Removing the pending start here keeps a recording from beginning after the
                    // finger is already up.
                    mHandler.removeCallbacks(startRecordingRunnable);
                    // A disabled view does not pass touches to its touch listener, so a new press
                    // within 500 ms of a release is ignored.
                    mButtonRecordVoice.setEnabled(false);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mButtonRecordVoice.setEnabled(true);
                        }
                    }, 500);
                    v.setPressed(false);
                    // RECORDING here means the delayed start ran and the finger was not slid away;
                    // START and CANCELING both lead to a cancel.
                    if (mCurrentRecordStatus == RecordStatus.RECORDING) {
                        mListeners.onEndAndSendVoiceRecording();
                    } else {
                        mListeners.onCancelVoiceRecording();
                    }

                    mCurrentRecordStatus = RecordStatus.STOPPED;

                    break;

                case MotionEvent.ACTION_MOVE:
                    // Sliding the finger up past the button cancels the recording
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    // location[1] is the button's top edge on screen and getRawY the finger's
                    // screen Y. With the top at 1800 px and the finger at 1760 px the gap is 40,
                    // which is over the 30 px threshold.
                    if (location[1] - (int)event.getRawY() > 30) {
                        // Only an active recording can become CANCELING, so sliding up before the
                        // 500 ms start changes nothing.
                        if (mCurrentRecordStatus == RecordStatus.RECORDING) {
                            mCurrentRecordStatus = RecordStatus.CANCELING;
                            mListeners.onCanceling();
                        }
                    } else {
                        // Moving back within 30 px reverses the cancel.
                        if (mCurrentRecordStatus == RecordStatus.CANCELING) {
                            mCurrentRecordStatus = RecordStatus.RECORDING;
                            mListeners.onRecording();
                        }

                    }

                    break;

                }
                // Consuming every event, ACTION_DOWN included, keeps the later MOVE and UP events
                // coming to this listener.
                return true;
            }

        });
    }

    /**
     * Returns true only for IME_ACTION_SEND, so other editor actions keep their default handling.
     */
    @OnEditorAction(R.id.xmpp_chat_text)
    public boolean sendMessageFromAction(int actionId) {
        boolean consumed = false;

        if (actionId == EditorInfo.IME_ACTION_SEND) {
            sendMessage();
            consumed = true;
        }

        return consumed;
    }

    /**
     * The trimmed text decides whether to send, but the untrimmed text is what is sent: "  hi "
     * goes out as "  hi ", while "   " is not sent and stays in the field.
     */
    private void sendMessage() {
        if (mTextMessage.getText().toString().trim().length() > 0) {
            mListeners.onSendingMessage(mTextMessage.getText().toString());
            mTextMessage.getText().clear();
        } else {
            mTextMessage.setFocusable(true);
        }

    }

    @OnClick(R.id.btn_send_options)
    public void touchChatOptions() {
        toggleSendOption();
    }

    @OnClick(R.id.button_to_exchange_keyboard_voice)
    public void exchangeKeyboardVoice() {
        // A GONE text field marks voice mode, so this branch switches to text input.
        if (mTextMessage.getVisibility() == GONE) {
            mTextMessage.setVisibility(VISIBLE);
            mTextMessage.setFocusable(true);
            mTextMessage.requestFocus();
            // Delayed 100 ms so the request comes after the field was made visible and asked for
            // focus.
            mTextMessage.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mTextMessage, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 100);
            mButtonRecordVoice.setVisibility(View.GONE);
            mButtonExchangeKeyboardVoice.setImageResource(R.drawable.ic_speaking);
        } else {
            mTextMessage.setVisibility(GONE);
            mTextMessage.post(new Runnable() {

                @Override
                public void run() {
                    mTextMessage.clearFocus();

                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not shown by an
                    // explicit request, matching the SHOW_IMPLICIT request above.
                    imm.hideSoftInputFromWindow(mTextMessage.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                }

            });
            mButtonRecordVoice.setVisibility(View.VISIBLE);
            mButtonExchangeKeyboardVoice.setImageResource(R.drawable.ic_keyboard);
        }
    }

    @OnClick(R.id.btn_send_location)
    public void sendLocationMessage() {
        mListeners.onSendingLocationMessage();
    }

    @OnClick(R.id.btn_send_photo)
    public void sendPhoto() {
        mListeners.onSendingPhoto();
    }

    @OnClick(R.id.btn_send_camera_video)
    public void sendCameraVideo() {
        mListeners.onSendingCameraVideo();
    }

    @OnClick(R.id.btn_send_camera_photo)
    public void sendCameraPhoto() {
        mListeners.onSendingCameraPhoto();
    }

    /**
     * The current visibility of the panel chooses between expanding and collapsing it.
     */
    private void toggleSendOption() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mLayoutChatOptions.getVisibility() == VISIBLE) {
                    // collapse
                    final int initialHeight = mLayoutChatOptions.getMeasuredHeight();

                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            if (interpolatedTime == 1) {
                                mLayoutChatOptions.setVisibility(View.GONE);
                            } else {
                                // Shrinks linearly: with initialHeight 300 px the panel is 150 px
                                // high at interpolatedTime 0.5, and at 1 it is set GONE instead.
                                mLayoutChatOptions.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                                mLayoutChatOptions.requestLayout();
                            }
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return false;
                        }
                    };

                    // The duration in ms equals the height in dp, about 1 dp per ms: 300 px at
                    // density 2.0 gives 150 ms.
                    a.setDuration((int) (initialHeight / mLayoutChatOptions.getContext().getResources().getDisplayMetrics().density));
                    mLayoutChatOptions.startAnimation(a);

                    mButtonChatOptions.setImageResource(R.drawable.ic_add_square);
                } else {
                    // expand
                    final int targetHeight = mLayoutChatOptions.getMeasuredHeight();

                    // Height is zeroed before the panel becomes VISIBLE so it does not first
                    // appear at full height.
                    mLayoutChatOptions.getLayoutParams().height = 0;
                    mLayoutChatOptions.setVisibility(View.VISIBLE);

                    Animation a = new Animation()
                    {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            // The panel grows linearly, for example to 120 px at 0.5 of a 240 px
                            // target. The last frame restores WRAP_CONTENT so the panel sizes
                            // itself again.
                            mLayoutChatOptions.getLayoutParams().height = interpolatedTime == 1
                                    ? LayoutParams.WRAP_CONTENT
                                    : (int)(targetHeight * interpolatedTime);
                            mLayoutChatOptions.requestLayout();
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return true;
                        }
                    };

                    a.setDuration((int) (targetHeight / mLayoutChatOptions.getContext().getResources().getDisplayMetrics().density));
                    mLayoutChatOptions.setAnimation(a);

                    mButtonChatOptions.setImageResource(R.drawable.ic_minus_square);
                }
            }

        });
    }


}
